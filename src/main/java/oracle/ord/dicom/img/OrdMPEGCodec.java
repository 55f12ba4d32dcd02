/*
 * Lets JAI recognize MPEG data by its first four bytes, but it never decodes or encodes: the
 * decoder and encoder factories return null and canEncodeImage refuses every image. The static
 * helpers let the DICOM image code test whether a stream holds MPEG data and pass the compressed
 * image bytes through unchanged.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;

public final class OrdMPEGCodec extends ImageCodec
{
    public String getFormatName()
    {
        return "mpeg";
    }

    public int getNumHeaderBytes()
    {
        return 4;
    }

    public boolean isFormatRecognized(byte[] header)
    {
        // Fewer than four bytes is treated as a caller error and throws, instead of returning
        // false.
        if (header.length < getNumHeaderBytes())
        {
            throw new RuntimeException("< 4 bytes passed to MPEG decoder");
        }

        // Java bytes are signed, so 0xB3 and 0xBA are compared as -77 and -70; any other fourth
        // byte is not recognized.
        if (header[0] == 0 &&
            header[1] == 0 &&
            header[2] == 1 &&
            (header[3] == -77 || // 0xB3
             header[3] == -70))  // 0xBA
        {
            return true;
        }
        return false;
    }

    public Class getDecodeParamClass()
    {
        return Object.class;
    }

    protected ImageDecoder createImageDecoder(SeekableStream input,
                                              ImageDecodeParam param)
    {
        // Null means JAI gets no decoder from this codec.
        return null;
    }

    public Class getEncodeParamClass()
    {
        return Object.class;
    }

    public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param)
    {
        return false;
    }

    protected ImageEncoder createImageEncoder(OutputStream dst, 
                                              ImageEncodeParam param)
    {
        return null;
    }

    static void copyMPEGstream(SeekableStream src,
                               DicomImageMetadataProvider imdp,
                               OutputStream dst)
    {
        try
        {
            // Any IOException is logged and rethrown unchecked with code 703.
            OrdDicomImage.copyStreamFull(OrdDicomImage.getSegmentedStream
                                         (imdp.getCompressedImage(), src), dst);
        }
        catch(IOException e)
        {
            DebugPrinter.staticPrint(1, e);
            throw new RuntimeImgException("Error reading DICOM Image data.", 703);
        }
    }
    static boolean isMPEGStream(SeekableStream src) throws IOException
    {
        OrdMPEGCodec mpegCodec = new OrdMPEGCodec();
        int num_header_bytes = mpegCodec.getNumHeaderBytes();
        // The position is saved and restored, so the caller's read point does not move; readFully
        // fails on streams shorter than four bytes.
        long oldMarkPos = src.getFilePointer();
        src.seek(0);
        byte[] buffer = new byte[num_header_bytes];
        src.readFully(buffer);
        src.seek(oldMarkPos);
        return (mpegCodec.isFormatRecognized(buffer));
    }
}
