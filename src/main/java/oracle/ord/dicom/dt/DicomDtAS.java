/*
 * Validates and stores DICOM Age String values, each three digits followed by one unit letter D,
 * W, M or Y, and converts them to day counts for XML output and ordering. Stream input may carry
 * several backslash-separated values, while string and XML input carry exactly one. checkValue is
 * the single gate for the format, and ageInDays assumes its input has already passed it. Because
 * comparisons use day counts, "001M" (31 days) ranks after "004W" (28 days).
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.DicomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Age String Data Type (AS).
 * <p>
 * The Age String is a string character code, positive decimal integer, and a 
 * character denoting units of the Age corresponding to that age code.
 * The age codes and age units are:
 * <ul>
 * <li>nnnD = age in days</li>
 * <li>nnnW = age in weeks</li>
 * <li>nnnM = age in months</li>
 * <li>nnnY = age in years</li>
 * </ul>
 */

public class DicomDtAS extends DicomDtString
{

    /**
     * Constructor; Creates an instance of this class in an invalid state.
     */
    public DicomDtAS()
    {
        super(2, 4);
    }

    /**
     * Utility method to calculate the given age in days considering 1 month as
     * 31 days.
     * 
     * @param str
     *            A non -<code>null</code> string, valid age value.
     * 
     * @return the age converted to days
     */
    private int ageInDays(String str)
    {
        // The first three characters are the count and the fourth is the unit; "012W" gives 12 * 7
        // = 84 days and "002Y" gives 2 * 365 = 730. A month is taken as 31 days and a year as 365,
        // so M and Y results are approximations.
        int rc = 0;
        int age = Integer.parseInt((str.substring(0, 3))); // age
        switch (str.charAt(3))
        {
        case 'D':
            rc = age;
            break;
        case 'M':
            rc = age * 31;
            break; // assume 1 month == 31 days
        case 'W':
            rc = age * 7;
            break;
        case 'Y':
            rc = age * 365;
            break;
        default:
            throw new DicomRuntimeException("unknown age code", 53592);
        }
        return (rc);
    }


    String checkValue(String str) throws DicomException
    {
        try
        {
            int i;
            // The length check runs before any character is indexed. An IndexOutOfBoundsException
            // from a string shorter than four characters is turned into a DicomAssertion by the
            // catch below.
            checkFixedLength(str.length(), m_defLength);
            for (i=0;i<3;i++) // first 3 characters must be digits
            {
                char ch = str.charAt(i);
                if (ch < '0' || ch > '9')
                    throw new DicomException("illegal character", 53476);
            }
            char code = str.charAt(3);
            // Only upper-case unit letters are accepted, so "030d" is rejected.
            if ('D' != code && 'W' != code && 'M' != code && 'Y' != code)
                throw new DicomException("illegal character", 53476);
            return (str);
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new DicomAssertion(e, 53592);
        }
    }


    void read(DicomInputStream in, int dataLen) throws DicomException
    {

        try
        {
            String str = in.readStringDefault(dataLen);
            // The -1 limit keeps trailing empty strings, so "030Y\" yields two values, and the
            // empty second one then fails checkValue.
            String[] tmp = str.split("\\\\", -1);
            // l marks the index of the last value. With a single value l becomes -1, so no index
            // matches and a lone value is never trimmed here.
            int l = tmp.length - 1;
            if (0 == l)
                l = -1;
            for (int i=0;i<tmp.length;i++)
            {
                // Only a last value of exactly five characters is trimmed, which drops one pad
                // character as in "030Y "; every other value must already be exactly four
                // characters.
                if (i == l && tmp[i].length() == this.m_defLength + 1)
                    tmp[i] = tmp[i].trim(); // drop padding on the last value
                tmp[i] = checkValue(tmp[i]);
            }
            m_data = tmp;
            m_count = tmp.length;
            m_valid = true;
        }
        catch (IOException e)
        {
            s_log.logp(Level.FINEST, getDtClass(), "read", "IOException: ", e);
            throw new DicomRuntimeException(e, 53480);
        }
    }


    /**
     * Returns a copy of the tag as a string.
     * 
     * @param i
     *            the value index
     * @param field
     *            User Attr Tag s Attr Field : NONE, AgeInDays and AgeString
     * 
     * @return a <code>String</code> value, or <code>null</code> if none.
     */
    public String getAsString(int i, UserAttrTag.TAG_FIELD field)
    {
        // An index at or beyond m_count returns null instead of raising an error.
        if (i >= m_count)
            return null;
        // Only NONE, AgeString and AgeInDays are accepted; any other field ends in a
        // DicomAssertion.
        if (field == UserAttrTag.TAG_FIELD.AgeInDays || field == UserAttrTag.TAG_FIELD.AgeString
                || field == UserAttrTag.TAG_FIELD.NONE)
        {
        }
        else
            throw new DicomAssertion(
                    "Invalid code path, invalid field tag for AS type.",
                    53599);
        String[] tmp = (String[]) m_data;
        String asString = tmp[i];
        // NONE and AgeString return the stored text such as "012W", while AgeInDays returns its
        // day count as text, "84".
        if (field == UserAttrTag.TAG_FIELD.AgeString || field == UserAttrTag.TAG_FIELD.NONE) return asString;
        return Integer.toString(ageInDays(asString));
    }


    /**
     * Parses the argument and sets this data type value accordingly.
     * 
     * @param arg
     *            a non-<code>null</code>, valid string
     */
    public void read(String arg) throws DicomException
    {
        invalidate();
        assertNotNull(arg);
        // Surrounding whitespace is trimmed before the fixed-length check, so " 030Y " is accepted
        // and stored as "030Y".
        String str = checkValue(arg.trim());
        m_data = new String[] { str };
        m_count = 1;
        m_valid = true;
    }


    /**
     * Reads the value from the single "VALUE" child of an XML element.
     * 
     * @param arg
     *            a non-<code>null</code> XML <code>Element</code>  
     *            for the DICOM Value that possesses a tag "<VALUE>"
     * 
     * @throws oracle.ord.dicom.engine.DicomException on invalid character
     *             or when there is not exactly one VALUE tag
     * 
     * @return <code>true</code> when the value was assigned.
     */
    public boolean read(Element arg) throws DicomException
    {
        invalidate(); // we want exception-safe behavior.

        assertNotNull(arg);

        assertTagName(arg.getLocalName(), "read(element)");
        // The namespace wildcard matches VALUE elements in any namespace at any depth below arg.
        // Zero matches or more than one match are rejected.
        NodeList nl = arg.getElementsByTagNameNS("*", "VALUE");
        if (1 != nl.getLength())
            throw new DicomException("improper VALUE tag", 53472);
        // Delegates to read(String), which invalidates again and applies the same trimming and
        // format check.
        read(DicomUtil.getTextNodeValue((Element)nl.item(0)));
        return (true);
    }


    /**
     * Writes the value at the given index, and its age in days, as XML.
     * 
     * @param writer
     *              a <code>DicomPrintWriter</code> formated stream
     * @param index
     *              the value index, non-negative
     * 
     * @throws DicomException
     *             on this object's state.
     */
    void writeToXML(DicomPrintWriter writer, int index) throws DicomException
    {
        assertValid("write(PrintWriter, int");
        String str = getAsString(index);

        // Each value is written as two sibling elements, VALUE with the stored text and
        // AGE_IN_DAYS with its day count; for example "002Y" is followed by "730".
        writer.printStartElement("VALUE", true);
        writer.printTextValue(str, false);
        writer.printEndElementLn("VALUE");

        writer.printStartElement("AGE_IN_DAYS", true);
        writer.printTextValue(Integer.toString(ageInDays(str)), false);
        writer.printEndElementLn("AGE_IN_DAYS");
    }


    /**
     * Compares this object with the integer value.  This object must be valid.
     * 
     * @param arg
     *            an integer to compare
     * 
     * @return a negative integer, zero, or a positive integer as this
     * object is less than, equal to, or greater than the specified
     * object.
     * 
     */
    int _compareTo(int arg)
    {
        assertValid("_compareTo");
        // Returns the raw difference in days, not its sign; compareTo normalises it.
        return (ageInDays(getAsString(0)) - arg);
    }


    public int compareTo(Object arg)
    {
        assertValid("compareTo");
        assertNotNull(arg);
        DicomDtAS tmp = (DicomDtAS) arg;
        // Only single-valued objects can be ordered; anything else ends in a DicomAssertion.
        if (1 == getNumEntry() && 1 == tmp.getNumEntry())
        {
            int age1 = ageInDays(getAsString(0));
            // tmp._compareTo(age1) yields the other age minus this one, so negating it and taking
            // the signum gives -1, 0 or 1 for this against the other. Comparing "001M" with "004W"
            // gives signum(-(28 - 31)) = 1.
            return (Integer.signum(-1 * tmp._compareTo(age1)));
        }
        throw new DicomAssertion(
                "comparing non-scalar DTs",
                53592);
    }
}
