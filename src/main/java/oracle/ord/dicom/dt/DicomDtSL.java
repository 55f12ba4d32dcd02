/*
 * Signed integer value type: binary input goes to readInts, and text goes to readInt bounded by
 * the full 32-bit int range.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.io.DicomInputStream;

public class DicomDtSL
  extends DicomDtNumber
{
  public DicomDtSL()
  {
    super(18, 5, 4);
  }
  
  void read(DicomInputStream stream, int length)
  {
    readInts(stream, length);
  }
  
  public void read(String value)
  {
    invalidate();
    readInt(value, -2147483648, 2147483647);
  }
}
