/*
 * Holds one or more unsigned 32-bit integers in a long array, because values up to UL_MAX do not
 * fit in an int. Stream reads take their count from checkFixedLength and read each value with
 * readUnsignedInt; string reads accept one decimal value checked against UL_MIN and UL_MAX.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * Unsigned Long (4 Bytes) - the data type for unsigned longs.
 */
public class DicomDtUL extends DicomDtNumber
{
  private static final long UL_MIN =  0l;
  /**
   * Two to the 32nd power minus one, 4294967295, is the largest value read(String) accepts.
   */
  private static final long UL_MAX = (1l << 32) - 1l;

  /**
  * Constructor
  */
  public DicomDtUL()
  {
    super(24, 4, 4);
  }

  /*
   * the default implementation 
   */
  void read(DicomInputStream stream, final int length) throws DicomException
  {
    try
    {
      // The result serves as the number of values, and a negative result means the length was
      // rejected.
      int num = checkFixedLength(length);
      if (num < 0)
      {
        s_log.logp(Level.FINE, getDtClass(), "read(stream)",
                   new Lazy<String>()  {
                       public String force() {
                           return  "invalid length: " + length;
                       }
                   });
        throw new DicomException("invalid length", 53470);
      }

      long[] data = new long[num];
      for (int i=0; i<num; i++)
      {
        data[i] = stream.readUnsignedInt();
      }
      // The fields are set only after every value is read, so a failed read leaves the earlier
      // data in place.
      m_data = data;
      m_count = num;
      m_valid = true;
    }
    catch (IOException e)
    {
      s_log.logp(Level.FINE, getDtClass(), "read(Stream)",
                   "IOException: ", e);
      throw new DicomException(e, 53480);
    }
  }

  /**
   * read the value from a string.
   * @param value the string representation.
   * @throws DicomException, if any errors occur.
   */

  public void read(String value) throws DicomException
  {
    try
    {
      invalidate();
      assertNotNull(value);
      long v = Long.parseLong(value.trim());
      // Parsing as a long lets values outside int range through, so "-1" and "4294967296" both
      // parse and then fail here.
      if ((v < UL_MIN) || (v > UL_MAX)) 
      {
        s_log.logp(Level.FINE, getDtClass(), "read(String)", 
                    "value out of range");
        throw new DicomRuntimeException(new NumberFormatException(),
                                        53472);
      }
      m_data = new long[]{v};
      m_count = 1;
      m_valid = true;
    }
    catch (NumberFormatException e)
    {
      // Non-numeric text such as "12a" ends up here as a DicomException.
      throw new DicomException(e, 53472);
    }
  }
}
