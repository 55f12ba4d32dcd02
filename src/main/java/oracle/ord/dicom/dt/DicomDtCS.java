/*
 * Validates and stores DICOM Code String values. After trimming, each value may hold only
 * upper-case letters, digits, spaces, underscores and backslashes, and it must pass the inherited
 * default length check. Stream input may carry several backslash-separated values, while
 * read(String) stores the whole trimmed string as one value.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;

/**
 * Code String Data Type (CS).
 * <p>
 * A string of upper-case letters, digits, spaces, underscores and backslashes,
 * up to 16 characters after trimming.
 * </p>
 */

public class DicomDtCS extends DicomDtString
{
    /**
     * Constructor; Creates an instance of this class in an invalid state.
     */
    public DicomDtCS()
    {
        super(4, 16);
    }


    String checkValue(String arg) throws DicomException
    {
        // Trimming comes first, so padding spaces never count against the length check. Lower-case
        // letters are always rejected.
        arg = arg.trim();
        int l = arg.length();
        checkDefaultLength(l);
        for (int i=0;i<l;i++)
        {
            char c = arg.charAt(i);
            if ((c < 'A' || c > 'Z') && c != ' ' && c != '_' && c != '\\'
                    && (c < '0' || c > '9'))
                throw new DicomException("illegal character", 53476);
        }
        return (arg);
    }


    /**
     * 
     * @param in
     * @param dataLen
     *            data length of this DT value
     * @throws oracle.ord.dicom.engine.DicomException
     */
    void read(DicomInputStream in, int dataLen) throws DicomException
    {
        try
        {
            String arg = in.readStringDefault(dataLen);
            // Splitting consumes the backslashes, so stream values never contain one. The -1 limit
            // keeps trailing empty values, and an empty value passes checkValue.
            String[] args = arg.split("\\\\", -1);
            int l = args.length - 1;
            if (0 == l)
                l = -1;
            for (int i=0;i<args.length;i++)
            {
                // The last of several values is checked with one character less, which allows one
                // padding byte before checkValue trims it. A lone value, with l forced to -1, gets
                // the full check.
                if (i != l)
                    checkDefaultLength(args[i].length());
                else
                    checkDefaultLength(args[i].length() - 1); // eat ending NULL
                args[i] = checkValue(args[i]);
            }
            m_data = args;
            m_count = args.length;
            m_valid = true;
        }
        catch (IOException e)
        {
            s_log.logp(Level.FINEST, getDtClass(), "read", "IOException: ", e);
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
}
