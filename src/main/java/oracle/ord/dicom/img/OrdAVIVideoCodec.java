/*
 * Plugs AVI support into the JAI codec registry: it recognizes an AVI stream from its first 12
 * bytes and hands decoding and encoding to OrdAVIVideoDecoder and OrdAVIVideoEncoder. Both
 * parameter classes are reported as Object and canEncodeImage accepts any image, so no image or
 * parameter type is filtered out before the encoder is created.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.OutputStream;

import oracle.ord.media.img.RuntimeImgException;

public final class OrdAVIVideoCodec
  extends ImageCodec
{
  public OrdAVIVideoCodec()
  {
  }

  public String getFormatName()
  {
    return "avi";
  }

  public int getNumHeaderBytes()
  {
    return 12;
  }

  /**
   * A header shorter than 12 bytes raises RuntimeImgException with code 705 instead of returning
   * false. Bytes 0 to 7 are not checked.
   */
  public boolean isFormatRecognized( byte[] header )
  {
    if( header.length < getNumHeaderBytes())
      throw new RuntimeImgException("< 12 bytes passed to AVI decoder",
                                    705 );

    // RIFF form type "AVI " at bytes 8..11
    return (header[8] == 'A') && (header[9] == 'V') &&
           (header[10] == 'I') && (header[11] == ' ');
  }

  public Class getDecodeParamClass()
  {
    return java.lang.Object.class;
  }

  protected ImageDecoder createImageDecoder( SeekableStream stream,
                                             ImageDecodeParam param )
  {
    return new OrdAVIVideoDecoder( stream, param );
  }


  public Class getEncodeParamClass()
  {
    return java.lang.Object.class;
  }

  public boolean canEncodeImage( RenderedImage im, ImageEncodeParam param )
  {
    return true;
  }

  protected ImageEncoder createImageEncoder( OutputStream dst,
                                             ImageEncodeParam param )
  {
    return new OrdAVIVideoEncoder( dst, param );
  }
}
