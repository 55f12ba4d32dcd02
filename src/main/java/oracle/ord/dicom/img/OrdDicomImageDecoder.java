package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

/**
 * This is an oracle.ord.dicom specialized decoder for Dicom Images.
 *
 * The decoder converts the decoder param to OrdDicomDecodeParam and
 * calls the constructor for OrdDicomImage.
 */
public class OrdDicomImageDecoder extends ImageDecoderImpl
{
    /**
     * Constructs the DicomImageDecoder.
     *
     * @param src  A SeekableStream to read from.
     * @param param The decode parameter object of class
     *      OrdDicomDecodeParam.
     */
    public OrdDicomImageDecoder(SeekableStream src, ImageDecodeParam param)
    {
        super(src, param);
    }

    /**
     * Produce an OrdDicomImage from the DicomImageDecoder.
     * @param page Must be equal to 0.
     */
    public RenderedImage decodeAsRenderedImage(int page) throws IOException
    {
        if (page != 0)
        {
            throw new RuntimeImgException(560);
        }
        return new OrdDicomImage(input,
                                 (OrdDicomDecodeParam) param);
    }
}
