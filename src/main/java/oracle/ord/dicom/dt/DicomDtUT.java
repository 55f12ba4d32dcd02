/*
 * Holds a single text value: stream input and string input each store exactly one string, with no
 * splitting on backslashes, after checkDefaultLength checks its length, and XML node input is
 * refused.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

import org.w3c.dom.NodeList;

/**
 * Unlimited Text - text data type with a large length limit.
 */
public class DicomDtUT extends DicomDtString
{
  /**
  * Constructor
  */
  public DicomDtUT()
  {
    super(27, 65536);
  }

  String checkValue(String str) throws DicomException
  {
    return checkTextValue(str);
  }

	/*
	 * the default implementation 
	 */
  void read(DicomInputStream stream, int length) throws DicomException
  {
    // The declared length is checked before any bytes are read from the stream.
    checkDefaultLength(length);
    m_data = new String[]{readTextString(stream, length)}; 
    m_count = 1;
    m_valid = true;
  }
  
  public void read(String value) throws DicomException
  {
    invalidate();
    assertNotNull(value);
    String v = checkValue(value);
    // The length is checked on the result of checkTextValue, not on the raw input.
    checkDefaultLength(v.length());
    m_data = new String[]{v};
    m_count = 1;
    m_valid = true;
  }

  public boolean read(NodeList n_list) throws DicomException
  {
    throw new DicomAssertion("not allowed", 53592);
  }        
}
