/*
 * Holds DICOM signed short values as a short[]. The stream read turns the byte length into a value
 * count via checkFixedLength and reads that many shorts. The string read parses exactly one value.
 * getAsInts widens the shorts to ints without changing their signs.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * SS (signed short) data type class.
 */
public class DicomDtSS extends DicomDtNumber {

  public DicomDtSS() {
    super(20, 3, 2);
  }

  /**
   * Reads in "length" bytes from the given DicomInputStream.
   */
  void read(DicomInputStream in, final int length)
  {
    try {
      // A negative count means checkFixedLength rejected the length; it is logged and thrown
      // before anything is read.
      int count = checkFixedLength(length);
      if( count < 0 ){
        s_log.logp(Level.FINE, getDtClass(),
          "read", new Lazy<String>(){
            public String force(){
              return "invalid length: " + length;
            }
        });
        throw new DicomRuntimeException("invalid length", 53470);
      }
  
      // Values are read one by one with readShort; state is only replaced after every value has
      // been read.
      short[] data = new short[count];
      for(int i = 0; i < count; i++)
        data[i] = in.readShort();
  
      m_data = data;
      m_count = count;
      m_valid = true;
    } /* end of try */
    catch (IOException e) {
      s_log.logp(Level.FINE, getDtClass(), "read", "IOException: ", e);
      throw new DicomRuntimeException(e, 53480);
    }
  }

  /**
   * Reads the value specified in the string param, which must be
   * parsable to a short.
   */
  public void read(String value)
  {
    try {
      // Invalidated first, so a null or unparsable string leaves the value invalid.
      invalidate();
  
      if( value == null) {
       s_log.logp(Level.FINE, getDtClass(),
               "read(String)", "NULL input");
        throw new DicomRuntimeException(new NullPointerException(), 53990);
      }
  
      value = value.trim();
      // Whitespace around the number is allowed, e.g. " -12 " gives -12; text outside the short
      // range such as "40000" raises NumberFormatException, reported as 53472.
      short val = Short.parseShort(value);
      m_data = new short[]{ val };
      m_count = 1;
      m_valid = true;
    } /* end of try */
    catch (NumberFormatException nfe) {
      throw new DicomRuntimeException(nfe, 53472);
    }
  }

  /**
   * Returns the short values widened to ints.
   */
  public int[] getAsInts(){
    assertValid("getAsInts");
    short[] sdata = (short[]) m_data;
    int[] data = new int[sdata.length];
    for(int i = 0; i < sdata.length; i++)
      data[i] = sdata[i];
    return data;
  }

}
