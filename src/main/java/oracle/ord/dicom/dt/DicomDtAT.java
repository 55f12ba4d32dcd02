/*
 * Stores DICOM attribute tags as pairs of numbers in one flat int array, with the group at slot 2i
 * and the element at slot 2i+1 for value i, so m_count is half the array length. Stream input
 * reads the pairs directly, string input parses one eight-digit hexadecimal tag, and merge appends
 * another object's pairs. The string getters turn each pair back into eight upper-case hex digits.
 * The numeric getters all refuse with a DicomAssertion.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * Attribute Tag (AT) Data Type
 * <p>
 * Each value is a pair of 16-bit unsigned values, the group and the element,
 * that make up a 32 bit DICOM tag.
 * </p>
 */
public class DicomDtAT extends DicomDtNumber
{

    /**
     * Constructor.
     */
    public DicomDtAT()
    {
        super(3, 2, 4);
    }


    void read(final DicomInputStream in, final int length) 
    {

        try
        {
            // The result is used as the number of tags, and a negative result marks a length that
            // cannot be split into whole tags. A result of 3 reads six unsigned shorts, which is
            // 12 bytes.
            final int numValues = checkFixedLength(length);
            if (numValues < 0)
            {
                s_log.logp(Level.FINE, getDtClass(),
                           "read(stream)", new Lazy<String>()
                           {
                               @Override
                               public String force()
                               {
                                   return "invalid length: " + length;
                               }
                           });
                throw new DicomRuntimeException("invalid length", 53470);
            }
            else
            {
                final int ints = 2*numValues;
                int[] vals = new int[ints];
                // Values are read in stream order and alternate group, element, group, element.
                for (int i = 0; i < ints; i++)
                    vals[i] = in.readUnsignedShort();
                m_data = vals;
                m_count = numValues;
                m_valid = true;
            }
        }
        catch (IOException e)
        {
            throw new DicomRuntimeException(e, 53480);
        }
    }


    /**
     * Parses the argument and sets this data type value accordingly. The
     * structure of this string should be GGGGEEEE where GGGG is the group
     * value and EEEE is the element value in hexadecimal.
     * 
     * @param string
     *            a non-<code>null</code> string.
     */
    public void read(final String string) 
    {
        try
        {
            invalidate();
            assertNotNull(string);
            final String valueStr = string.trim();
            // Exactly eight characters are required after trimming. The leading-minus test rejects
            // text such as "-0010010", which parseInt would otherwise accept as a negative group.
            if (8 != valueStr.length())
                throw new DicomRuntimeException(new NumberFormatException(), 53472);
            else if(valueStr.charAt(0) == '-' || valueStr.charAt(4) == '-')
                throw new DicomRuntimeException(new NumberFormatException(), 53472);
            int[] vals = new int[2];
            // "0010001F" gives group 0x0010 = 16 and element 0x001F = 31.
            vals[0] = Integer.parseInt(valueStr.substring(0, 4), 16);
            vals[1] = Integer.parseInt(valueStr.substring(4), 16);
            m_data = vals;
            m_count = 1;
            m_valid = true;
        }
        catch (NumberFormatException e)
        {
            throw new DicomRuntimeException(e, 53472);
        }
    }


    /**
     * A tag has no single numeric value, so this getter and the three below always throw a
     * DicomAssertion that wraps a ClassCastException.
     */
    public int getAsInt(int i)
    {
        throw new DicomAssertion(new ClassCastException(), 53592);
    }


    public long getAsLong(int i)
    {
        throw new DicomAssertion(new ClassCastException(), 53592);
    }


    public float getAsFloat(int i)
    {
        throw new DicomAssertion(new ClassCastException(), 53592);
    }


    public double getAsDouble(int i)
    {
        throw new DicomAssertion(new ClassCastException(), 53592);
    }


    public String getAsString(int i)
    {
        assertValid("getAsString");
        assertIndex(0, m_count - 1, i, "getAsString(index)");

        final int[] vals = (int[]) m_data;
        // Value i is read from the pair at slots 2i and 2i+1.
        return makeATString(vals[2 * i], vals[2 * i + 1]);
    }


    public String[] getAsStrings()
    {
        assertValid("getAsStrings");

        String[] rc = new String[m_count];

        final int[] vals = (int[]) m_data;
        for (int i = 0; i < m_count; i++)
            rc[i] = makeATString(vals[2 * i], vals[2 * i + 1]);
        return (rc);
    }


    /**
     * Merge the given object to this object.
     * 
     * @param arg a <code>DicomDt</code> to merge
     * @return <code>true</code> on success, else 
     *         <code>false</code>
     */
    public boolean merge(final DicomDt arg)
    {
        try
        {
            // Nothing changes and false is returned unless both objects are valid and have the
            // same data type.
            if (m_valid && arg.isValid() && m_dtType == arg.getDtType())
            {
                final int[] val1 = (int[]) m_data;
                final int[] val2 = arg.getAsInts();
                // The combined array holds this object's pairs first and then arg's, and m_count
                // is recomputed as half its length. Two tags merged with one gives 6 ints and
                // m_count 3.
                final int num = val1.length + val2.length;
                int[] temp = new int[num];
                int i = 0;
                for (; i < val1.length; i++)
                    temp[i] = val1[i];
                for (int j = 0; j < val2.length; j++)
                    temp[i+j] = val2[j];
                m_count = num/2;
                m_data = temp;
                return (true);
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new DicomAssertion(e, 53592);
        }
        catch (ClassCastException e)
        {
            throw new DicomAssertion(e, 53592);
        }
        return (false);
    }


    /**
     * Utility method to calculate the string representation of the attribute
     * 
     * @param group  the group id
     * @param element the element id
     * @return the string representation of the AT type.
     */
    private String makeATString(int group, int element)
    {
        String gStr, eStr;
        // Prefixing four zeros and keeping the last four characters pads each part to exactly four
        // hex digits. Group 16 becomes "0010" and element 31 becomes "001F", joined as "0010001F".
        gStr = "0000" + Integer.toHexString(group).toUpperCase(Locale.US);
        eStr = "0000" + Integer.toHexString(element).toUpperCase(Locale.US);
        return (gStr.substring(gStr.length() - 4) + eStr.substring(eStr.length() - 4));
    }
    

    /**
     * Compares this data type with a specified object for order.  
     * 
     * @param arg an object to be compared
     * @return the value <code>0</code> if the argument is a 
     *           data type equal to this object.
     *         a value less than <code>0</code> if this 
     *         DT is numerically less than the argument; 
     *         and a value greater than <code>0</code> if 
     *         this DT is numerically greater than the 
     *         argument
     */
    public int compareTo(Object arg)
    {
        assertNotNull(arg);
        DicomDtAT tmp = (DicomDtAT) arg;
        if (1 == getNumEntry() && 1 == tmp.getNumEntry())
        {

            int[] vals1 = getAsInts();
            int[] vals2 = tmp.getAsInts();
            
            // Tags are ordered by group first and then by element. The result is a raw difference,
            // not -1, 0 or 1.
            final int b1 = vals1[0] - vals2[0];
            return (0 == b1) ? (vals1[1] - vals2[1]) : b1;
        }

        throw new DicomAssertion(
                "comparing non-scalar DTs",
                53592);
    }
}
