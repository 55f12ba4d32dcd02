/*
 * Stand-in for the imaging library's PNG codec (outside code, not available here), handing on
 * to the JDK's javax.imageio PNG reader and writer. Gray and RGB keep 16-bit depth and alpha;
 * a PNGEncodeParam bit depth below 8 reduces gray or palette images to it.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;

import oracle.ord.media.img.CvtOps;

public class PNGCodec extends ImageIOCodec {

  private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a};

  public PNGCodec() {
    super("png", "png");
  }

  public Class getEncodeParamClass() {
    return PNGEncodeParam.class;
  }

  public int getNumHeaderBytes() {
    return SIGNATURE.length;
  }

  public boolean isFormatRecognized(byte[] header) {
    if (header.length < SIGNATURE.length) {
      return false;
    }
    for (int i = 0; i < SIGNATURE.length; i++) {
      if (header[i] != SIGNATURE[i]) {
        return false;
      }
    }
    return true;
  }

  String compressionName(String std, SeekableStream src) {
    return "deflate";
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param) {
    int depth = param instanceof PNGEncodeParam ? ((PNGEncodeParam) param).getBitDepth() : 0;
    int bits = im.getSampleModel().getSampleSize(0);
    boolean reduce = depth > 0 && depth < 8 && bits > depth && !hasAlpha(im);
    if (isIndexed(im)) {
      return reduce ? CvtOps.enforceRGB(im, depth, LUT, ALPHA_NONE) : im;
    }
    if (isBinary(im)) {
      return CvtOps.enforceMonochrome(im);
    }
    if (isGray(im)) {
      if (reduce) {
        return CvtOps.enforceGray(im, depth, LUT, ALPHA_NONE);
      }
      return gray(im, true, true);
    }
    return rgb(im, true, true);
  }
}
