/*
 * Validates and stores DICOM Application Entity strings from three sources: a binary stream, a
 * plain string and an XML element. Stream and string input go through readMulti, which splits on
 * backslashes and runs each token through checkValue and then the inherited default length check.
 * XML input goes through readSingle and always yields exactly one value. Every path assigns
 * m_data, m_count and m_valid only after all values have passed, so a rejected value never leaves
 * a partly filled array behind.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.regex.Pattern;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.parsing.RegexTokenizer;

import org.w3c.dom.Element;

/** 
 * Application Entity Data Type (AE).
 * An AE value is a string of printable ASCII characters (excluding the 
 * backslash) of length 1 to 16 after trimming. Multiple values are separated
 * by a backslash (\).
 */

public class DicomDtAE extends DicomDtString
{

    /**
     * Separator in the DICOM AE type.
     */
    private static final Pattern sep = Pattern.compile("\\\\");
    
    
    /**
     * Constructor; Creates an instance of this class in an invalid state.
     */
    public DicomDtAE()
    {
        super(1, 16);
    }


    /**
     * Every raw character, padding included, must be printable ASCII other than backslash.
     * Trimming happens only after that scan, so "  AB " is stored as "AB", while a value made only
     * of spaces trims to empty and is rejected.
     */
    String checkValue(String str) throws DicomException
    {
        int i;
        int l = str.length();
        for (i=0; i<l; i++)
        {
            char ch = str.charAt(i);
            if (ch < 0x20 || ch > 0x7E || ch == '\\')
                throw new DicomException("illegal character", 53476);
        }

        String rc = str.trim();
        if (0 == rc.length())
            throw new DicomException("invalid value", 53472);

        return (rc);
    }

    void read(DicomInputStream in, int dataLen) throws DicomException
    {
        try
        {
            String str = in.readStringDefault(dataLen);
            readMulti(str);
        }
        catch (IOException e)
        {
            throw new DicomException(e, 53480);
        }
    }


    /**
     * invalidate runs first so that a rejected string leaves the object invalid rather than still
     * holding its previous values.
     */
    public void read(String argv) throws DicomException
    {
        invalidate();
        assertNotNull(argv);
        readMulti(argv);
    }


    /**
     * Reads a single value from the text of an XML element.
     * 
     * @param arg
     *            an XML <code>Element</code>, non-<code>null</code>
     * @exception oracle.ord.dicom.engine.DicomException
     * 
     * @return <code>true</code> when the value was assigned.
     */
    public boolean read(Element arg) throws DicomException
    {
        invalidate(); // we want exception-safe behavior.
        assertNotNull(arg);

        assertTagName(arg.getLocalName(), "read(Element)");
        String str = DicomUtil.getTextNodeValue(arg);
        readSingle(str);
        return (true);
    }


    /*
     * Utility method to read multiple values
     */
    private void readMulti(String str) throws DicomException
    {
        // Each backslash-separated token is checked on its own, and the first bad token aborts the
        // whole read before any field is assigned.
        RegexTokenizer rt = RegexTokenizer.newInstance(CharBuffer.wrap(str), sep);
        ArrayList<String> tmp = new ArrayList<String>(2);
        while (rt.hasMoreTokens())
        {
            str = checkValue((rt.nextToken()).toString());
            checkDefaultLength(str.length());
            tmp.add(str);
        }
        // m_count always equals the array length, which is the number of tokens accepted.
        m_count = tmp.size();
        m_data = tmp.toArray(new String[m_count]);
        m_valid = true;
    }


    /*
     * Utility method to read single value
     */
    private void readSingle(String str) throws DicomException
    {
        str = checkValue(str);
        checkDefaultLength(str.length());
        m_count = 1;
        m_data = new String[] { str };
        m_valid = true;
    }
}
