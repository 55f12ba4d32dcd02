/*
 * Holds raw bytes of unknown type as one byte array that counts as a single value, with m_count
 * set to the byte count. Numeric getters and XML node input are refused; string input and XML
 * output both use Base64, so text written by writeToXML has the form that read(String) decodes.
 */
package oracle.ord.dicom.dt;

import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.DicomUtil;

import org.w3c.dom.NodeList;

/**
 * Unknown (1 Byte) - the data type for unknown bytes.
 */
public class DicomDtUN extends DicomDtNumber
{
  /**
  * Constructor
  */
  public DicomDtUN()
  {
    super(25, 1, 1);
  } 
  
  /**
   * The length comes back unchanged, so any byte count is accepted without being turned into a
   * count of fixed-size values.
   */
  int checkFixedLength(int length)
  {
    return length;
  }
  
  /**
   * Bytes of unknown type have no numeric reading, so every numeric getter throws.
   */
  public int getAsInt(int i)
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsInt", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), 53599);
  }

  public long getAsLong(int i)
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsLong", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), 53599);  
  }

  public float getAsFloat(int i)
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsFloat", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), 53599);  
  }

  public double getAsDouble(int i)
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsDouble", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), 53599);  
  }

  /*
   * the default implementation 
   */
  void read(DicomInputStream stream, int length)
  {
    readBytes(stream, length); 
  }
  
  /**
   * read the value from a string.
   * Unlike other types, the given string is expected to be
   * Base64 encoded.
   * @param value the string representation.
   * @throws DicomException, if any errors occur.
   */
  public void read(String value) throws DicomException
  {
    invalidate();
    assertNotNull(value);

    // Leading and trailing whitespace is trimmed before decoding.
    byte[] bytes = DicomUtil.decodeBase64(value.trim());
    // Input that decodes to no bytes is rejected with a runtime exception and leaves the object
    // invalid.
    if (bytes.length == 0)
    {
      s_log.logp(Level.FINE, getDtClass(), "read(String)", 
                 "empty input");
      throw new DicomRuntimeException("invalid value", 53472);
    }
    m_data = bytes;
    m_count = bytes.length;
    m_valid = true;
  }

  public boolean read(NodeList n_list) throws DicomException
  {
   s_log.logp(Level.FINE, getDtClass(), "read(NodeList)", 
               "not supported");
   throw new DicomAssertion("not supported", 53592);
  }    

  // override default implementation for bytes
  void writeToXML(DicomPrintWriter xmlpw, int pos) throws DicomException
  {
    assertValid("write");
    assertNotNull(xmlpw);

    // The whole byte array is one value, so 0 is the only index allowed.
    if (pos != 0)
      throw new DicomException("DT index invalid", 53013);

    // The cast relies on m_data holding bytes, which is what both read methods store.
    xmlpw.printTextValue(DicomUtil.encodeBase64((byte[])m_data), false);
  }

  public int compareTo(Object obj)
  {
      throw new DicomAssertion("not implemented", 53592);
  }
}
