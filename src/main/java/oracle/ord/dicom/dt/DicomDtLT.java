/*
 * Holds one DICOM long-text value, read either raw from a stream or from text through
 * checkTextValue. Both paths check length with checkDefaultLength, and node-list input is refused.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

import org.w3c.dom.NodeList;

public class DicomDtLT extends DicomDtString
{
    public DicomDtLT()
    {
        super(12, 10240);
    }

    @Override
    String checkValue(String value) throws DicomException
    {
        return checkTextValue(value);
    }

    @Override
    void read(DicomInputStream stream, int length) throws DicomException
    {
        // Here the stream's byte length is checked before reading, whereas read(String) checks the
        // length of the value after checkValue.
        checkDefaultLength(length);
        String[] strings = new String[1];
        strings[0] = readTextString(stream, length);
        m_data = strings;
        m_count = 1;
        m_valid = true;
    }

    @Override
    public void read(String text) throws DicomException
    {
        invalidate();
        assertNotNull(text);
        String temp = checkValue(text);
        checkDefaultLength(temp.length());
        m_data = new String[1];
        ((String[]) m_data)[0] = temp;
        m_count = 1;
        m_valid = true;
    }

    @Override
    public boolean read(NodeList nodes) throws DicomException
    {
        // Throws on every call, so XML node lists can never fill this type.
        throw new DicomAssertion("not allowed", 53592);
    }
}
