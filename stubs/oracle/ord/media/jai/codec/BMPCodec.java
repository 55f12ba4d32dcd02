/*
 * Stand-in for the imaging library's BMP codec (outside code, not available here), handing on
 * to the JDK's javax.imageio BMP reader and writer. Gray images are written with a gray
 * palette; run-length encoding needs (and makes) a 4- or 8-bit palette image.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.bmp.BMPImageWriteParam;

import oracle.ord.media.img.CvtOps;

public class BMPCodec extends ImageIOCodec {

  public BMPCodec() {
    super("bmp", "bmp");
  }

  public Class getEncodeParamClass() {
    return BMPEncodeParam.class;
  }

  public int getNumHeaderBytes() {
    return 2;
  }

  public boolean isFormatRecognized(byte[] header) {
    return header.length >= 2 && header[0] == 'B' && header[1] == 'M';
  }

  String compressionName(String std, SeekableStream src) {
    if (std == null) {
      return null;
    }
    return std.startsWith("BI_RLE") ? "bmprle" : "none";
  }

  private static boolean compressed(ImageEncodeParam param) {
    return param instanceof BMPEncodeParam && ((BMPEncodeParam) param).isCompressed();
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param) throws IOException {
    int bits = im.getSampleModel().getSampleSize(0);
    if (compressed(param)) {
      if (isIndexed(im) && (bits == 4 || bits == 8)) {
        return im;
      }
      if (isIndexed(im) && bits < 4) {
        return CvtOps.enforceRGB(im, 4, LUT, ALPHA_NONE);
      }
      return isGray(im) ? CvtOps.enforceGray(im, 8, LUT, ALPHA_NONE)
                        : CvtOps.enforceRGB(im, 8, LUT, ALPHA_NONE);
    }
    if (isBinary(im)) {
      return isIndexed(im) ? im : CvtOps.enforceMonochrome(im);
    }
    if (isIndexed(im)) {
      if (bits == 8) {
        // a short palette would make the writer pack 8-bit indices as 4-bit ones: give it all 256
        IndexColorModel icm = (IndexColorModel) im.getColorModel();
        byte[][] c = new byte[3][256];
        icm.getReds(c[0]);
        icm.getGreens(c[1]);
        icm.getBlues(c[2]);
        return new BufferedImage(new IndexColorModel(8, 256, c[0], c[1], c[2]), im.copyData(null),
                                 false, null);
      }
      return bits == 2 ? CvtOps.enforceRGB(im, 4, LUT, ALPHA_NONE) : im;
    }
    if (isGray(im)) {
      return CvtOps.enforceGray(im, 8, LUT, ALPHA_NONE);
    }
    return rgb(im, false, false);
  }

  ImageWriteParam writeParam(ImageWriter w, RenderedImage im, ImageEncodeParam param) {
    ImageWriteParam wp = w.getDefaultWriteParam();
    if (compressed(param)) {
      wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      wp.setCompressionType(im.getSampleModel().getSampleSize(0) == 4 ? "BI_RLE4" : "BI_RLE8");
    }
    if (param instanceof BMPEncodeParam && wp instanceof BMPImageWriteParam) {
      ((BMPImageWriteParam) wp).setTopDown(((BMPEncodeParam) param).isTopDown());
    }
    return wp;
  }
}
