/*
 * Short-text string type that always holds exactly one value. Both reads check the length with
 * checkDefaultLength and store a one-element String[]; the string read first passes the value
 * through checkTextValue. A NodeList read is rejected, since only one value is allowed.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

import org.w3c.dom.NodeList;

public class DicomDtST extends DicomDtString {

  public DicomDtST() {
    super(21, 1024);
  }

  /**
   * @throw Exception if invalid DicomDt value.
   */
  String checkValue(String value)
    throws DicomException
  {
    // The returned string, not the input, is what read(String) stores and measures.
    return checkTextValue(value);
  }

  /**
   * Reads values in the given stream with length given. Resulting data
   * are stored into m_data array, count indicator and validity indicators
   * are both set.
   *
   * @throw DicomException if length is too long.
   */
  void read(DicomInputStream in,
            int length)
    throws DicomException
  {
    // The length is checked before any bytes are read, so an overlong value fails without using
    // the stream.
    checkDefaultLength(length);

    String[] array = new String[1];
    array[0] = readTextString(in, length);

    m_data = array;
    m_count = 1;
    m_valid = true;
  }

  /**
   * Reads the value from the given string. Resulting data
   * are stored into m_data array, count indicator and validity indicators
   * are both set.
   *
   * @throw DicomException if the value is too long.
   */
  public void read(String value)
    throws DicomException
  {
    // Invalidated first, so a null, bad or too-long value leaves the type invalid.
    invalidate();

    assertNotNull(value);
    value = checkValue(value);
    // The length is checked on the value checkValue returned, not on the original input.
    checkDefaultLength(value.length());

    String[] array = new String[1];
    array[0] = value;

    m_data = array;
    m_count = 1;
    m_valid = true;
  }

  public boolean read(NodeList elems)
    throws DicomException
  {
    // Several elements would mean several values, which this single-value type rejects.
    throw new  DicomAssertion("not allowed", 53592);
  }

}
