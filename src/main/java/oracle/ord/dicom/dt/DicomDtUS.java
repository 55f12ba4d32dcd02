/*
 * Holds unsigned 16-bit values: stream reads go through readUnsignedShorts, and string reads
 * accept one integer that readInt limits to the range 0 through 65535.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

/**
 * Unsigned Short (2 Bytes) - the data type for unsigned shorts.
 */
public class DicomDtUS extends DicomDtNumber
{
  /**
  * Constructor
  */
  public DicomDtUS()
  {
    super(26, 2, 2);
  }

  /*
   * the default implementation 
   */
  void read(DicomInputStream stream, int length) throws DicomException
  {
    readUnsignedShorts(stream, length);
  }

  /**
   * read the value from a string.
   * @param value the string representation.
   * @throws DicomException, if any errors occur.
   */

	public void read(String value) throws DicomException 
	{
		// Invalidating first leaves the object invalid if the value is rejected.
		invalidate();
		assertNotNull(value);

    readInt(value, 0, 65535);
	}
}
