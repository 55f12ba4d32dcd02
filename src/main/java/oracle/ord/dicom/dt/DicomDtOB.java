/*
 * Keeps a byte sequence as a byte[] (type 1, one byte per value). Binary input is read verbatim
 * through readBytes, text input is decoded from Base64, and XML output is the whole array
 * re-encoded as Base64 at index 0. Per-element numeric getters, NodeList input and comparison all
 * throw.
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

public class DicomDtOB extends DicomDtNumber
{
  public DicomDtOB()
  {
    super(13, 1, 1);
  }

  @Override
  void read(DicomInputStream stream, int length)
  {
    readBytes(stream, length);
  }

  /**
   * Decode value from Base64 string to a byte array
   */
  @Override
  public void read(String data) throws DicomException
  {
    invalidate();
    assertNotNull(data);
    // Surrounding whitespace is trimmed before decoding. Input that decodes to no bytes is
    // rejected, so a valid OB always holds at least one byte.
    byte[] bytes = DicomUtil.decodeBase64(data.trim());
    if (bytes.length == 0)
    {
      s_log.logp(Level.FINE, getDtClass(), "read(String)", "empty input");
      throw new DicomRuntimeException("invalid value", 53472);
    }
    m_data = bytes;
    m_count = bytes.length;
    m_valid = true;
  }

  @Override
  public boolean read(NodeList nodes) throws DicomException
  {
    s_log.logp(Level.FINE, getDtClass(), "read(NodeList)", "not supported");
    throw new DicomAssertion("not supported", 53592);
  }

  /**
   * Overridden to throw for every index, even though the parent's getAsInt handles byte[] values.
   */
  @Override
  public int getAsInt(int index)
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsInt", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), 53599);
  }

  @Override
  public long getAsLong(int index)
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsLong", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), 53599);
  }

  @Override
  public float getAsFloat(int index)
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsFloat", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), 53599);
  }

  @Override
  public double getAsDouble(int index)
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsDouble", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), 53599);
  }

  @Override
  void writeToXML(DicomPrintWriter os, int index) throws DicomException
  {
    assertValid("write");
    // The whole array is one Base64 text value, so 0 is the only index accepted.
    if (index != 0)
      throw new DicomException("DT index invalid", 53013);
    os.printTextValue(DicomUtil.encodeBase64((byte[])m_data), false);
  }

  @Override
  public int compareTo(Object arg0)
  {
    throw new DicomAssertion("not implemented", 53592);
  }
}
