package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.TimeZone;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.DicomCalendar;

/**
  This class represents the Dicom Time data.

  <pre>TM : hhmmss.mmmmmm
     hh: 00 .. 23
     mm: 00 .. 59.
     ss: 00 .. 59.
     mmmmmm: 0 .. 999999
   </pre>
 */
public class DicomDtTM extends DicomDtString
{
  /** flag when read value from XML source */
  private boolean _xmlSrc = false;


  /**
    Constructor.
    @see DicomDtString#DicomDtString
   */
  public DicomDtTM()
  {
    super(22, 16);
  }


  /**
    Check if aValue represents a time value.

    @param aValue insure the value for TM.
    @return the normalized value in hhmmss.mmmmmm format.
    @exception DicomException isuue an DicomException if not
               a valid time value.
   */
  String checkValue(String aValue)
    throws DicomException
  {
    int len = aValue.length();
    if (0 == len)
    {
      throw new DicomException("invalid value", 53478);
    }
    try
    {
      boolean timeZone = false;

      DicomCalendar dc = new DicomCalendar();
      dc.clearCal();

      if(_xmlSrc)
      {
        int time_z_pos = aValue.lastIndexOf('+');
        if( time_z_pos == - 1 )
          time_z_pos = aValue.lastIndexOf('-');
        if( time_z_pos != -1 )
        {
          len = time_z_pos;
          TimeZone tz = TimeZone.getTimeZone("GMT" + aValue.substring(time_z_pos));
          if(!"GMT".equals(tz.getID()))
          {
            dc.setTimeZone(tz);
            timeZone = true;
          }

        }
      }

      int count = parseTM(dc, aValue, 0, len, ':');
      if( count < len )
        throw new DicomRuntimeException("invalid value", 53472);
      
      if(timeZone)
      {

        dc = new DicomCalendar(dc);
      }

      StringBuilder sb = new StringBuilder(16);
      formatTM(dc, sb);
      return sb.toString();
    }
    catch (RuntimeException e)
    {
      throw new DicomException("invalid value", 53472);
    }
  }

    /**
     * Reads input stream into data. Each input segment is a time string
     * in format of hhmmss. Each segment should not exceed the default
     * length.
     *
     * @param in      the input stream with data in the format of hhmmss
     *                separated by '\'.
     * @param length  the length of the input stream.
     *
     * @exception DicomException invalid value (see checkValue)
     */
    void read(DicomInputStream in, int length)
            throws DicomException
    {
        try
        {
            _xmlSrc = false;
            String aValue = in.readStringDefault(length);
            String[] items = aValue.split("\\\\", -1);

            // attribute item may end with null instead of space
            int lastItem; // -1 if no last item
            if (0 == (lastItem = items.length - 1))
            {
                lastItem = -1;
            }

            // check each item
            for (int i = 0; i < items.length; i++)
            {
                if (i != lastItem) // not last item
                {
                    checkDefaultLength(items[i].length());
                }
                else
                {
                    checkDefaultLength(items[i].length() - 1);
                }

                items[i] = checkValue(items[i].trim());
            }

            // set data, count
            m_data = items;
            m_count = items.length;
            m_valid = true;
        }
        catch (IOException e)
        {
            throw new DicomRuntimeException(e, 53480);
        }
    }

    /**
     * Parse the input String as a single TM value.
     *
     * This method is created for XML driven processing.
     *
     * @param aValue a time string with format hh:mm:ss, optionally with a
     *               time zone offset
     */
    public void read( String aValue )
            throws DicomException
    {
        invalidate();
        assertNotNull(aValue);
        // xml value specific
        _xmlSrc = true;
        // single value
        m_data = new String[] { checkValue(aValue.trim()) };
        m_count = 1;
        m_valid = true;
    }

    /**
     * write the element value to formatted xml stream using time format
     * hh:mm:ss.mmmmmm
     *
     * @param idx index of value to write
     */
    void writeToXML(DicomPrintWriter ps, int idx)
            throws DicomException
    {
        String val = getAsString(idx);
        StringBuilder sb = new StringBuilder(16);
        formatXmlTime(val, 0, sb);
        ps.printTextValue(sb.toString(), false);
    }

  /**
    Compare this object with o.

    @param o an object that is assigned to the same class as this object.

    @return the result of comparing the two times.
    @exception DicomAssertion if o is not of the same class or if either
               object does not have exact one entry.
   */
  public int compareTo(Object o)
  {
    assertNotNull(o);

    DicomDtTM dt = (DicomDtTM) o;
    if (getNumEntry() == 1 && dt.getNumEntry() == 1)
    {
      try
      {
        String s1 = getAsString(0);
        String s2 = dt.getAsString(0);
        DicomCalendar dc_1 = new DicomCalendar();
        dc_1.clearCal();
        parseTM(dc_1, s1, 0, s1.length(), (char) 0xffff);
        DicomCalendar dc_2 = new DicomCalendar();
        dc_2.clearCal();
        parseTM(dc_2, s2, 0, s2.length(), (char) 0xffff);

        return dc_1.compareTo(dc_2);
      }
      catch (RuntimeException re)
      {
        throw new DicomRuntimeException("invalid times", re,
          53594);
      }
    }
    else
    {
      throw new DicomAssertion("comparing non-scalar DTs",
        53592);
    }
  }
}
