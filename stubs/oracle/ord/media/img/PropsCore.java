/*
 * Stand-in for the imaging library's property finder (outside code, not available here): the
 * content format and compression of an image, as strings in the grammar of the processing
 * command's contentFormat and compressionFormat values.
 */
package oracle.ord.media.img;

import java.awt.image.BandedSampleModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.util.Locale;

public class PropsCore {

  private PropsCore() {
  }

  /**
   * "monochrome" for one-bit images, else
   * &lt;bits&gt;bit[bip|bsq][lut|drct][gray|rgb][a]: bits per pixel (per gray sample for gray),
   * the layout of multi-band images, palette or direct pixels, color space, and "a" for an
   * alpha band.
   */
  public static String findContentFormat(RenderedImage im) throws ImgException {
    if (im == null || im.getSampleModel() == null || im.getColorModel() == null) {
      throw new ImgException("image content cannot be determined", 541);
    }
    PixelData pd = new PixelData(im);
    SampleModel sm = im.getSampleModel();
    if (pd.isBinary()) {
      return "monochrome";
    }
    StringBuilder sb = new StringBuilder();
    if (pd.isIndexed()) {
      int bits = sm.getSampleSize(0);
      sb.append(bits).append("bitlut").append(isGrayPalette(pd) ? "gray" : "rgb");
      return sb.toString();
    }
    if (pd.isGray()) {
      sb.append(pd.bits[0]).append("bitdrctgray");
    } else {
      int bits = 0;
      for (int b = 0; b < pd.bands; b++) {
        bits += pd.bits[b];
      }
      sb.append(bits).append("bit");
      if (sm instanceof BandedSampleModel) {
        sb.append("bsq");
      } else if (sm instanceof ComponentSampleModel) {
        sb.append("bip");
      }
      sb.append("drctrgb");
    }
    if (pd.alpha) {
      sb.append('a');
    }
    return sb.toString();
  }

  private static boolean isGrayPalette(PixelData pd) {
    for (int i = 0; i < pd.icm.getMapSize(); i++) {
      int r = pd.icm.getRed(i);
      if (r != pd.icm.getGreen(i) || r != pd.icm.getBlue(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The image's "compression" property in the command's terms (none, jpeg, jpeg2000,
   * dicomrle, deflate, ...); names the command does not know are passed on in lower case.
   */
  public static String findCompressionFormat(RenderedImage im) throws ImgException {
    Object v = im == null ? null : im.getProperty("compression");
    if (!(v instanceof String) || ((String) v).length() == 0) {
      throw new ImgException("image has no compression property", 543);
    }
    String c = ((String) v).trim().toUpperCase(Locale.US);
    if (c.equals("NONE") || c.equals("UNCOMPRESSED") || c.equals("BI_RGB")) {
      return "none";
    }
    if (c.equals("JPEG") || c.equals("JFIF")) {
      return "jpeg";
    }
    if (c.equals("JPEG2000") || c.equals("JPEG 2000")) {
      return "jpeg2000";
    }
    if (c.equals("RLE")) {
      return "dicomrle";
    }
    if (c.equals("DEFLATED") || c.equals("DEFLATE") || c.equals("ZLIB")) {
      return "deflate";
    }
    if (c.equals("MPEG2_MM")) {
      return "mpeg";
    }
    return c.toLowerCase(Locale.US);
  }
}
