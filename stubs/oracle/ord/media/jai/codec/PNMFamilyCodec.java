/*
 * Part of the stand-in for the imaging library's codecs (outside code, not available here):
 * the portable anymap formats (PBM, PGM, PPM and PNM for any of them), handing on to the PNM
 * reader and writer of jai-imageio-core. Each codec recognizes its own magic numbers and makes
 * the image one-bit, gray or RGB before writing; PNMEncodeParam chooses binary or ASCII.
 */
package oracle.ord.media.jai.codec;

import com.github.jaiimageio.plugins.pnm.PNMImageWriteParam;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import oracle.ord.media.img.CvtOps;

abstract class PNMFamilyCodec extends ImageIOCodec {

  static final int ANY = 0;
  static final int BITMAP = 1;
  static final int GRAYMAP = 2;
  static final int PIXMAP = 3;

  private final int kind;
  private final String magics;

  PNMFamilyCodec(String name, int kind, String magics) {
    super(name, "pnm");
    this.kind = kind;
    this.magics = magics;
  }

  public Class getEncodeParamClass() {
    return PNMEncodeParam.class;
  }

  public int getNumHeaderBytes() {
    return 3;
  }

  public boolean isFormatRecognized(byte[] header) {
    return header.length >= 3 && header[0] == 'P' && magics.indexOf((char) header[1]) >= 0
        && Character.isWhitespace((char) header[2]);
  }

  String compressionName(String std, SeekableStream src) throws IOException {
    long pos = src.getFilePointer();
    try {
      src.seek(1L);
      int c = src.read();
      return c >= '1' && c <= '3' ? "ascii" : "raw";
    } finally {
      src.seek(pos);
    }
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param) {
    int k = kind;
    if (k == ANY) {
      k = isBinary(im) ? BITMAP : (isGray(im) ? GRAYMAP : PIXMAP);
    }
    if (k == BITMAP) {
      return CvtOps.enforceMonochrome(im);
    }
    if (k == GRAYMAP) {
      return gray(im, true, false);
    }
    return rgb(im, true, false);
  }

  ImageWriteParam writeParam(ImageWriter w, RenderedImage im, ImageEncodeParam param) {
    ImageWriteParam wp = w.getDefaultWriteParam();
    boolean raw = !(param instanceof PNMEncodeParam) || ((PNMEncodeParam) param).getRaw();
    if (wp instanceof PNMImageWriteParam) {
      ((PNMImageWriteParam) wp).setRaw(raw);
    }
    return wp;
  }
}
