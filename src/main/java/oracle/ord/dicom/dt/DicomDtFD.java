/*
 * Reads DICOM double-precision values. The stream form converts the byte length to an entry count
 * with checkFixedLength and reads that many doubles. The text form parses one value with
 * Double.parseDouble.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * Represents a DICOM "Floating Point Double" (8 bytes) data type.
 */
public class DicomDtFD extends DicomDtNumber
{

    public DicomDtFD()
    {
        super(9, 7, 8);
    }

    @Override
    void read(DicomInputStream stream, final int length) throws DicomException
    {
        try
        {
            final int ndata = checkFixedLength(length);
            // A negative count from checkFixedLength means the length is not usable. The log
            // message is wrapped in a Lazy, so its string is built in force().
            if (ndata < 0)
            {
                s_log.logp(Level.FINE, getDtClass(), "read(Stream)", new Lazy<String>(){
                    public String force()
                    {
                        return "invalid length: " + length;
                    }});
                throw new DicomRuntimeException("invalid length", 53470);

            }
            double[] data = new double[ndata];
            for (int i = 0; i < ndata; i++)
            {
                data[i] = stream.readDouble();
            }
            m_data = data;
            m_count = ndata;
            m_valid = true;
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // An index overrun while filling the array is reported as an internal assertion with
            // code 53592, not as bad input.
            throw new DicomAssertion(e, 53592);
        }
        catch (IOException e)
        {
            s_log.logp(Level.FINE, "DicomDtFD", "read", "IOException: ", e);
            throw new DicomRuntimeException(e, 53480);
        }
    }

    @Override
    public void read(String text) throws DicomException
    {
        try
        {
            invalidate();
            assertNotNull(text);
            // Double.parseDouble also accepts forms such as "NaN", "Infinity" and hex literals;
            // other unparsable text becomes a DicomException with code 53472.
            double temp = Double.parseDouble(text.trim());
            m_data = new double[1];
            ((double[]) m_data)[0] = temp;
            m_count = 1;
            m_valid = true;
        }
        catch (NumberFormatException e)
        {
            throw new DicomException(e, 53472);
        }
    }
}
