/*
 * Decoder for AVI streams that produces no image: page 0 yields null, and any other page raises
 * RuntimeImgException with code 560.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

public class OrdAVIVideoDecoder extends ImageDecoderImpl
{
  public OrdAVIVideoDecoder( SeekableStream input, ImageDecodeParam param )
  {
    super( input, param );
  }

  public RenderedImage decodeAsRenderedImage( int page )
    throws IOException
  {
    if( page != 0 )
      throw new RuntimeImgException( 560 );

    return null;
  }
}
