/*
 * Holds DICOM integer strings normalized to Java's int form: checkValue trims the value, checks
 * its length, drops a leading '+', parses it with Integer.valueOf and rewrites it with
 * Integer.toString. Stream input is split into backslash-separated values that are checked one by
 * one, while text input holds one value. getAsInt, getAsLong and compareTo parse the stored
 * strings back.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;

public class DicomDtIS extends DicomDtString
{    
    public DicomDtIS()
    {
        super(10, 12);
    }
    
    @Override
    String checkValue(String value) throws DicomException
    {
        try
        {
            assertNotNull(value);
            value = value.trim();
            int vlen = value.length();
            // The length is checked after trimming but before the '+' is dropped; a lone "+" is
            // kept and then fails parsing.
            checkDefaultLength(vlen);
            if (vlen > 1 && value.charAt(0) == '+')
               value = value.substring(1);
            // Example: " +007 " becomes "+007", then "007", then 7, and is stored as "7". A value
            // outside the int range throws NumberFormatException and is reported with code 53472.
            int ires = Integer.valueOf(value).intValue();
            return Integer.toString(ires);
        }
        catch (NumberFormatException e)
        {
            throw new DicomException(e, 53472);
        }
    }

    @Override
    void read(DicomInputStream stream, int length) throws DicomException
    {
        /*
         * values in IS data type are single valued
         * elements or multi-valued backslash separated values
         */
        try
        {
            String data = stream.readStringDefault(length);
            String[] strings = data.split("\\\\", -1);
            int last = strings.length-1;
            if (0 == last)
                last = -1;
            for (int i=0; i < strings.length; i++)
            {
                // Only the last of several values has its length checked one character short; a
                // single value gets the full check.
                if (i != last)
                    checkDefaultLength(strings[i].length());
                else
                    checkDefaultLength(strings[i].length()-1);
                strings[i] = checkValue(strings[i]);
            }
            m_data = strings;
            m_count = strings.length;
            m_valid = true;
        }
        catch (IOException e)
        {
            throw new DicomRuntimeException(e, 53480);
        }
    }

    @Override
    public void read(String text) throws DicomException
    {
        invalidate();
        assertNotNull(text);
        String temp = checkValue(text.trim());
        m_data = new String[1];
        ((String[]) m_data)[0] = temp;
        m_count = 1;
        m_valid = true;
    }

    @Override
    void writeToXML(DicomPrintWriter hOut, int index) throws DicomException
    {
        String xml = getAsString(index);
        hOut.printTextValue(xml, false);
    }

    @Override
    public int getAsInt(int index)
    {
       assertValid("getAsInt");
       assertIndex(0, m_count-1, index, "getAsInt");
       // Stored values are already canonical int text, so this parse reads back exactly what
       // checkValue produced.
       return Integer.parseInt(((String[]) m_data)[index]);
    }

    @Override
    public long getAsLong(int index)
    {
      assertValid("getAsLong");
      assertIndex(0, m_count-1, index, "getAsLong");
      return Long.parseLong(((String[]) m_data)[index]);
    }

    int _compareTo(int other)
    {
        return Integer.compare(this.getAsInt(0), other);
    }

    public int compareTo(Object other)
    {
        assertNotNull(other);
        DicomDtIS that = (DicomDtIS)other;
        // only compare scalar values
        if (this.getNumEntry() != 1 || that.getNumEntry() != 1)
            throw new DicomAssertion("comparing non-scalar DTs", 53592);
        int temp = that._compareTo(this.getAsInt(0));
        // that._compareTo gives the sign of that against this, and negating it gives this against
        // that. Example: with this 5 and that 3, Integer.compare(3, 5) is -1, so the result is 1.
        return (Integer.signum(-1*temp));
    }

}
