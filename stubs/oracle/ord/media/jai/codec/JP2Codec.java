/*
 * Stand-in for the imaging library's JPEG 2000 codec (outside code, not available here),
 * handing on to jai-imageio-jpeg2000's reader and writer. JP2EncodeParam gives the codestream
 * form, the encoding rate (Double.MAX_VALUE with the 5/3 filter is lossless) and the filter.
 * 8- and 16-bit gray and 8-bit RGB pixels are written as they are; other images are made gray
 * or RGB first.
 */
package oracle.ord.media.jai.codec;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;

import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

public class JP2Codec extends ImageIOCodec {

  private static final byte[] JP2_SIGNATURE = {
    0, 0, 0, 0x0c, 'j', 'P', ' ', ' ', 0x0d, 0x0a, (byte) 0x87, 0x0a};

  public JP2Codec() {
    super("jp2", "jpeg2000");
  }

  /** A new JPEG 2000 reader (JP2 files and bare codestreams), or null. */
  public static ImageReader getJPEG2000Decoder() {
    return ImageIOAdapter.getImageReaderByFormat("jpeg2000");
  }

  public Class getEncodeParamClass() {
    return JP2EncodeParam.class;
  }

  public int getNumHeaderBytes() {
    return JP2_SIGNATURE.length;
  }

  /** The JP2 signature box, or the start of a codestream (SOC then SIZ). */
  public boolean isFormatRecognized(byte[] header) {
    if (header.length >= 4 && (header[0] & 0xff) == 0xff && (header[1] & 0xff) == 0x4f
        && (header[2] & 0xff) == 0xff && (header[3] & 0xff) == 0x51) {
      return true;
    }
    if (header.length < JP2_SIGNATURE.length) {
      return false;
    }
    for (int i = 0; i < JP2_SIGNATURE.length; i++) {
      if (header[i] != JP2_SIGNATURE[i]) {
        return false;
      }
    }
    return true;
  }

  String compressionName(String std, SeekableStream src) {
    return "jpeg2000";
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param) {
    int type = im.getSampleModel().getDataType();
    int bands = im.getSampleModel().getNumBands();
    boolean plain = !isIndexed(im) && !hasAlpha(im) && maxBits(im) >= 8;
    if (plain && bands == 1 && (type == DataBuffer.TYPE_BYTE || type == DataBuffer.TYPE_USHORT)) {
      return im;
    }
    if (plain && bands == 3 && type == DataBuffer.TYPE_BYTE) {
      return im;
    }
    return isGray(im) ? gray(im, true, false) : rgb(im, false, false);
  }

  ImageWriteParam writeParam(ImageWriter w, RenderedImage im, ImageEncodeParam param) {
    ImageWriteParam wp = w.getDefaultWriteParam();
    if (!(wp instanceof J2KImageWriteParam)) {
      return wp;
    }
    J2KImageWriteParam jp = (J2KImageWriteParam) wp;
    JP2EncodeParam p = param instanceof JP2EncodeParam ? (JP2EncodeParam) param
                                                        : new JP2EncodeParam();
    jp.setWriteCodeStreamOnly(p.getWriteCodeStreamOnly());
    double rate = p.getEncodingRate();
    String filter = p.getFilter();
    if (filter == null) {
      filter = rate == Double.MAX_VALUE ? JP2EncodeParam.FILTER_53 : JP2EncodeParam.FILTER_97;
    }
    jp.setFilter(filter.equals(JP2EncodeParam.FILTER_97) ? J2KImageWriteParam.FILTER_97
                                                        : J2KImageWriteParam.FILTER_53);
    jp.setLossless(rate == Double.MAX_VALUE && !filter.equals(JP2EncodeParam.FILTER_97));
    jp.setEncodingRate(rate);
    return jp;
  }
}
