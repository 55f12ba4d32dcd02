/*
 * Short-string value type: binary input is read by readStringsExtended and every returned string
 * is kept, while text input is trimmed, passed through checkStringValue and stored as one value.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

public class DicomDtSH
  extends DicomDtString
{
  public DicomDtSH()
  {
    super(17, 16);
  }
  
  String checkValue(String value)
    throws DicomException
  {
    return checkStringValue(value);
  }
  
  void read(DicomInputStream stream, int length)
    throws DicomException
  {
    String[] strings = readStringsExtended(stream, length);
    
    this.m_data = strings;
    this.m_count = strings.length;
    this.m_valid = true;
  }
  
  public void read(String value)
    throws DicomException
  {
    invalidate();
    assertNotNull(value);
    
    String str = checkValue(value.trim());
    this.m_data = new String[] { str };
    this.m_count = 1;
    this.m_valid = true;
  }
}
