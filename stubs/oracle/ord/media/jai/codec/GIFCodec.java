/*
 * Stand-in for the imaging library's GIF codec (outside code, not available here), handing on
 * to the JDK's javax.imageio GIF reader and writer. Images that are not palette images are
 * reduced to 256 colors (or gray levels) first, by the image's quantize method.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;

import oracle.ord.media.img.CvtOps;

public class GIFCodec extends ImageIOCodec {

  public GIFCodec() {
    super("gif", "gif");
  }

  public int getNumHeaderBytes() {
    return 4;
  }

  public boolean isFormatRecognized(byte[] header) {
    return header.length >= 4 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F'
        && header[3] == '8';
  }

  String compressionName(String std, SeekableStream src) {
    return "giflzw";
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param) {
    if (isIndexed(im)) {
      return im;
    }
    if (isBinary(im)) {
      return CvtOps.enforceMonochrome(im);
    }
    if (isGray(im) && !hasAlpha(im)) {
      return CvtOps.enforceGray(im, 8, LUT, ALPHA_NONE);
    }
    return CvtOps.enforceRGB(im, 8, LUT, hasAlpha(im) ? ALPHA_PIXEL : ALPHA_NONE);
  }
}
