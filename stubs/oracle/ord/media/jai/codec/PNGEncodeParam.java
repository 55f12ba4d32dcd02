/*
 * Stand-in for the imaging library's PNG encode parameter (outside code, not available here).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;

public class PNGEncodeParam implements ImageEncodeParam {

  private int bitDepth = 0;

  public PNGEncodeParam() {
  }

  /** A parameter that writes the image as it is: its own bit depth per sample. */
  public static PNGEncodeParam getDefaultEncodeParam(RenderedImage im) {
    PNGEncodeParam p = new PNGEncodeParam();
    int bits = 0;
    for (int b = 0; b < im.getSampleModel().getNumBands(); b++) {
      bits = Math.max(bits, im.getSampleModel().getSampleSize(b));
    }
    p.bitDepth = bits <= 8 ? bits : 16;
    return p;
  }

  /** Bits per sample: 1, 2, 4, 8 or 16 (palette and gray images may be reduced). */
  public void setBitDepth(int bitDepth) {
    this.bitDepth = bitDepth;
  }

  public int getBitDepth() {
    return bitDepth;
  }
}
