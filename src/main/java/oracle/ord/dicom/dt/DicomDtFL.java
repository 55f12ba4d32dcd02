/*
 * Reads DICOM single-precision values: stream decoding is left to readFloats, and text parsing of
 * one value is left to readFloat after the object is invalidated.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

/**
 * Represents a DICOM "Floating Point Single" (4 bytes) data type.
 */
public class DicomDtFL extends DicomDtNumber
{
    public DicomDtFL()
    {
        super(8, 6, 4);
    }

    @Override
    void read(DicomInputStream stream, int length) throws DicomException
    {
        assertNotNull(stream);
        readFloats(stream, length);
    }

    @Override
    public void read(String text) throws DicomException
    {
        invalidate();
        assertNotNull(text);
        readFloat(text);
    }
}
