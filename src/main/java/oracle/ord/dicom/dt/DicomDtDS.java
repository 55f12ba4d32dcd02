/*
 * Validates and stores DICOM Decimal String values as their trimmed text, and converts them to
 * float or double only when a getter or a comparison asks. A value is accepted only if it ends in
 * a digit or a point, Double.parseDouble accepts it, and it passes the inherited length check.
 * Stream input splits on backslashes and checks each part, while read(String) keeps one value.
 * compareTo orders single values numerically through _compareTo.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;

/**
 * Decimal String Data Type (DS)
 * <p>
 * A string of characters which represent a decimal fixed point 
 * or floating point number.
 * </p>
 */

public class DicomDtDS extends DicomDtString
{

    /**
     * Constructor; Creates an instance of this class in an invalid state.
     */
    public DicomDtDS()
    {
        super(6, 16);
    }


    String checkValue(String argv) throws DicomException
    {
        try
        {
            assertNotNull(argv);

            String str = argv.trim();
            int l = str.length();
            if (l > 0)
            {
                // The last-character test rejects forms that parseDouble would accept, such as
                // "1.5d", "2f", "NaN" and "Infinity", while "1e5" and "3." pass.
                final char ch = str.charAt(l-1);
                if (false == Character.isDigit(ch) && '.' != ch)
                    throw new DicomException(new NumberFormatException(), 53472);
            }
            // The parsed result is discarded; the call only validates. An empty string fails here
            // with a NumberFormatException.
            Double.parseDouble(str);
            checkDefaultLength(str.length());
            return (str);
        }
        catch (NumberFormatException e)
        {
            throw new DicomException(e, 53472);
        }
    }


    void read(DicomInputStream in, int dataLen) throws DicomException
    {
        try
        {
            String str = in.readStringDefault(dataLen);
            String[] tmp = str.split("\\\\", -1);
            int l = tmp.length - 1;
            if (0 == l)
                l = -1;
            for (int i=0;i<tmp.length;i++)
            {
                // Earlier values must fit the limit as read. The last one gets one character of
                // allowance for padding, which checkValue then trims.
                if (i != l)
                    checkDefaultLength(tmp[i].length());
                else
                    checkDefaultLength(tmp[i].length() - 1);
                tmp[i] = checkValue(tmp[i]);
            }
            m_data = tmp;
            m_count = tmp.length;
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
        arg = checkValue(arg.trim());
        m_data = new String[] { arg };
        m_count = 1;
        m_valid = true;
    }


    void writeToXML(DicomPrintWriter writer, int index) throws DicomException
    {
        writer.printTextValue(getAsString(index), false);
    }


    public float getAsFloat(int i)
    {
        assertValid("getAsFloat");
        assertIndex(0, m_count - 1, i, "getAsFloat");
        // The text is parsed as a double and then narrowed, so magnitudes beyond float range
        // become infinity.
        return (Double.valueOf(((String[]) m_data)[i]).floatValue());
    }


    public double getAsDouble(int i) 
    {
        assertValid("getAsDouble");
        assertIndex(0, m_count-1, i, "getAsDouble");
        
        return (Double.parseDouble(((String[])m_data)[i]));
    }


    /**
     * Compares this object with the double value.  This object must be valid.
     * 
     * @param arg
     *            a double to compare
     * 
     * @return a negative integer, zero, or a positive integer as this
     * object is less than, equal to, or greater than the specified
     * object.
     * 
     */
    int _compareTo(double arg)
    {
        assertValid("_compareTo");
        // Double.compare orders -0.0 below 0.0, unlike the == operator.
        return (Double.compare(getAsDouble(0), arg));
    }


    public int compareTo(Object arg)
    {
        assertNotNull(arg);
        DicomDtDS tmp = (DicomDtDS) arg;
        if (1 == getNumEntry() && 1 == tmp.getNumEntry())
        {
            double d1 = getAsDouble(0);
            // tmp._compareTo(d1) compares the other value with this one, so negating it and taking
            // the signum gives this against the other. "2.5" against "10" gives
            // signum(-compare(10, 2.5)) = -1.
            return (Integer.signum(-1 * tmp._compareTo(d1)));
        }
        throw new DicomAssertion(
                    "comparing non-scalar DTs",
                    53592);
    }
}
