/*
 * Stand-in for the imaging library's PCX codec (outside code, not available here), handing on
 * to jai-imageio-core's PCX reader and writer. Gray images are written with a gray palette.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;

import oracle.ord.media.img.CvtOps;

public class PCXFCodec extends ImageIOCodec {

  public PCXFCodec() {
    super("pcx", "pcx");
  }

  public int getNumHeaderBytes() {
    return 4;
  }

  /** Manufacturer 10, a known version, RLE encoding, 1, 2, 4 or 8 bits per plane. */
  public boolean isFormatRecognized(byte[] header) {
    if (header.length < 4 || header[0] != 0x0a || header[2] != 1) {
      return false;
    }
    int version = header[1];
    int bits = header[3];
    return (version == 0 || version == 2 || version == 3 || version == 4 || version == 5)
        && (bits == 1 || bits == 2 || bits == 4 || bits == 8);
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param) {
    if (isBinary(im)) {
      return CvtOps.enforceMonochrome(im);
    }
    if (isIndexed(im)) {
      return im.getSampleModel().getSampleSize(0) == 8 ? im
          : CvtOps.enforceRGB(im, 8, LUT, ALPHA_NONE);
    }
    if (isGray(im)) {
      return CvtOps.enforceGray(im, 8, LUT, ALPHA_NONE);
    }
    return rgb(im, false, false);
  }
}
