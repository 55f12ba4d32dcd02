/*
 * Holds DICOM long strings: stream input comes back from readStringsExtended as the stored array,
 * and text input is trimmed and passed through checkStringValue as one value.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

public class DicomDtLO extends DicomDtString
{
    public DicomDtLO()
    {
        super(11, 64);
    }

    @Override
    String checkValue(String value) throws DicomException
    {
        return checkStringValue(value);
    }

    @Override
    void read(DicomInputStream stream, int length) throws DicomException
    {
        String[] strings = readStringsExtended(stream, length);
        m_data = strings;
        m_count = strings.length;
        m_valid = true;
    }

    @Override
    public void read(String text) throws DicomException
    {
        invalidate();
        assertNotNull(text);
        // checkStringValue sees the trimmed text, not the raw input.
        text = text.trim();
        String temp = checkValue(text);
        m_data = new String[1];
        ((String[]) m_data)[0] = temp;
        m_count = 1;
        m_valid = true;
    }
}
