/*
 * Stand-in for the imaging library's WBMP codec (outside code, not available here), handing on
 * to the JDK's javax.imageio WBMP reader and writer. Images are made one-bit first.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;

import oracle.ord.media.img.CvtOps;

public class WBMPCodec extends ImageIOCodec {

  public WBMPCodec() {
    super("wbmp", "wbmp");
  }

  public int getNumHeaderBytes() {
    return 12;
  }

  /** Type 0, fixed header 0, then a width and a height (multi-byte integers) above zero. */
  public boolean isFormatRecognized(byte[] header) {
    if (header.length < 4 || header[0] != 0 || header[1] != 0) {
      return false;
    }
    int pos = 2;
    for (int k = 0; k < 2; k++) {
      long v = 0;
      int n = 0;
      int c;
      do {
        if (pos >= header.length || ++n > 4) {
          return false;
        }
        c = header[pos++] & 0xff;
        v = (v << 7) | (c & 0x7f);
      } while ((c & 0x80) != 0);
      if (v <= 0 || v > 65535) {
        return false;
      }
    }
    return true;
  }

  String compressionName(String std, SeekableStream src) {
    return "none";
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param) {
    return CvtOps.enforceMonochrome(im);
  }
}
