/*
 * Stores 4-byte floats (type 6). Binary input goes through readFloats, while text input yields
 * exactly one value through readFloat. XML output and comparison throw.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;

public class DicomDtOF extends DicomDtNumber
{
  public DicomDtOF()
  {
    super(14, 6, 4);
  }

  @Override
  void read(DicomInputStream stream, int length) throws DicomException
  {
    readFloats(stream, length);
  }

  @Override
  public void read(String dataIn) throws DicomException
  {
    invalidate();
    readFloat(dataIn);
  }

  @Override
  void writeToXML(DicomPrintWriter os, int index) throws DicomException
  {
    throw new DicomAssertion("not implemented", 53592);
  }

  @Override
  public int compareTo(Object arg0)
  {
    throw new DicomAssertion("not implemented", 53592);
  }
}
