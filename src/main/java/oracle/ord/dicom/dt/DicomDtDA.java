/*
 * Validates DICOM dates by parsing each value strictly with parseDA and rewriting it through
 * formatDA, so values read from a stream or string are stored in the formatter's form. Input
 * containing '-' is split as a range, and m_isRange then lets an empty open end through. Other
 * input is split on backslashes. _xmlSrc picks the separator that checkValue passes to parseDA:
 * '-' for read(String), '.' otherwise. Both flags are instance state that checkValue reads, so
 * each read path sets them before calling it.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;

/**
 * Date (DA) Data Type.
 * <p>
 * ASCII Format: yyyyMMdd.
 * Example: "19930822" would represent August 22, 1993.
 * A value containing '-' is treated as a date range.
 */

public class DicomDtDA extends DicomDtString
{


    /**
     * <code>true</code> if the value being parsed comes from XML.
     */
    private boolean _xmlSrc = false;

    /**
     * <code>true</code> if date range format is detected.
     */
    private boolean m_isRange = false;


    /**
     * Constructor; Creates an instance of this class in an invalid state.
     */
    public DicomDtDA()
    {
        super(5, 8);
    }
    

    /**
     * Constructor; Create an instance of a DicomDtDA class, 
     * if 'value' is in invalid DA format, a DicomException is thrown out.
     * 
     * @param value a non-<code>null</code> string for an DA attribute value
     * @throws DicomException if 'value' is in invalid DA format
     */
    public DicomDtDA(String value) throws DicomException
    {
        super(5, 18); // a range is up to 18 bytes (PS3.5 DA); getAsString cuts at this length
        
        _xmlSrc = false;
        String[] av = null;
        if (value.indexOf("-") >= 0)
        {
            // Any run of hyphens with optional whitespace counts as one separator. "yyyyMMdd -
            // yyyyMMdd" gives two dates, and a leading hyphen gives an empty first end, which
            // checkValue accepts as "".
            av = value.split("(\\s*-+\\s*)+", -1);
            m_isRange = true;
        }
        else
            av = value.split("\\\\", -1);
        
        // l marks the last element, which gets a one-character length allowance. A single value
        // sets l to -1 and gets the full check.
        int l = av.length - 1;
        if (0 == l)
            l = -1;

        for (int i = 0; i < av.length; i++) 
        {
            if (i != l)
                checkDefaultLength(av[i].length());
            else
                checkDefaultLength(av[i].length() - 1); // eat ending NULL
            av[i] = checkValue(av[i].trim());
        }

        // The constructor stores value exactly as given, as one entry, even for a range. The
        // normalised strings in av serve only to validate it.
        m_data = new String[] { value };
        m_count = 1;
        m_valid = true;
    }
    
    
    /**
     * Replaces the inherited check with a fixed limit of 10 characters. Longer values are passed
     * to DicomException.handleRuntimeException.
     */
    void checkDefaultLength(int dataLen)
    {
        if (dataLen > 10)
        {
            DicomException.handleRuntimeException("invalid length",
                                                  53452,
                                                  s_log);
        }
    }

    String checkValue(String str) throws DicomException
    {
        int l = str.length();
        // An empty value is legal only as an open end of a range, and it is stored as "".
        if (0 == l)
        {
            if (m_isRange)
                return ("");
            throw new DicomException("invalid value", 53478);
        }
        try
        {
            GregorianCalendar tmp = new GregorianCalendar();
            tmp.clear();
            // A non-lenient calendar rejects impossible dates such as month 13 or day 32 instead
            // of rolling them over.
            tmp.setLenient(false);
            int n = parseDA(tmp, str, (_xmlSrc) ? '-' : '.');
            // The value is rejected unless a day was set and n reaches the full length, so
            // trailing characters that parseDA did not use cause a failure.
            if (false == tmp.isSet(Calendar.DATE) || n < l)
                throw new DicomRuntimeException("invalid value", 53472);
            StringBuilder br = new StringBuilder(8);
            formatDA(tmp, br);
            str = br.toString();
        }
        catch (RuntimeException e)
        {
            // Every runtime failure, including the DicomRuntimeException above and calendar range
            // errors, becomes a checked DicomException.
            throw new DicomException("invalid value", 53472);
        }
        return (str);
    }


    void read(DicomInputStream in, int dataLen) throws DicomException
    {
        try
        {
            _xmlSrc = false;

            String arg = in.readStringDefault(dataLen);
            String[] av = null;
            m_isRange = false;
            if (arg.indexOf("-") >= 0)
            {
                av = arg.split("(\\s*-+\\s*)+", -1);
                m_isRange = true;
            }
            else
                av = arg.split("\\\\", -1);
            int l = av.length - 1;
            if (0 == l)
                l = -1;
            for (int i = 0; i < av.length; i++) {
                if (i != l)
                    checkDefaultLength(av[i].length());
                else
                    checkDefaultLength(av[i].length() - 1); // eat ending NULL
                av[i] = checkValue(av[i].trim());
            }
            m_data = av;
            m_count = av.length;
            m_valid = true;
        }
        catch (IOException e)
        {
            throw new DicomRuntimeException(e, 53480);
        }
    }


    public void read(String arg) throws DicomException
    {
        invalidate();
        assertNotNull(arg);
        try
        {
            // read(String) takes one value and never splits it into a range or a list. Setting the
            // flag makes checkValue pass '-' as the separator.
            _xmlSrc = true;
            m_isRange = false;
            arg = checkValue(arg.trim());
            m_data = new String[] { arg };
            m_count = 1;
            m_valid = true;
        }
        catch (RuntimeException e)
        {
            throw new DicomException("invalid value", 53472);
        }
    }


    void writeToXML(DicomPrintWriter writer, int index) throws DicomException
    {
        StringBuilder sb = new StringBuilder(10);
        // formatXmlDate rewrites the stored value into sb. Only the text is printed; no enclosing
        // element is written here.
        formatXmlDate(getAsString(index), sb);
        writer.printTextValue(sb.toString(), false);
    }


    public int compareTo(Object arg)
    {
        assertNotNull(arg);
        DicomDtDA tmp = (DicomDtDA) arg;
        if (1 == getNumEntry() && 1 == tmp.getNumEntry())
        {
            try
            {
                GregorianCalendar date = new GregorianCalendar();
                date.clear();
                String str1 = getAsString(0);
                // Both dates are parsed with Character.MAX_VALUE as the separator, and their order
                // comes from GregorianCalendar.compareTo, so an earlier date gives a negative
                // result.
                parseDA(date, str1, Character.MAX_VALUE);
                GregorianCalendar date2 = new GregorianCalendar();
                date2.clear();
                String str2 = tmp.getAsString(0);
                parseDA(date2, str2, Character.MAX_VALUE);
                return (date.compareTo(date2));
            }
            catch (RuntimeException ex)
            {
                throw new DicomRuntimeException(
                        "invalid dates",
                        ex,
                        53594);
            }
        }

        throw new DicomAssertion(
                "comparing non-scalar DTs",
                53592);
    }
}
