/*
 * Stand-in for the imaging library's TIFF codec (outside code, not available here), handing on
 * to the JDK's javax.imageio TIFF reader and writer, with the compression, predictor, tiling
 * and JPEG quality of a TIFFEncodeParam. CCITT compressions make the image one-bit; JPEG
 * compression makes it 8-bit gray or RGB.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;

import oracle.ord.media.img.CvtOps;

public class TIFFCodec extends ImageIOCodec {

  public TIFFCodec() {
    super("tiff", "tiff");
  }

  public Class getEncodeParamClass() {
    return TIFFEncodeParam.class;
  }

  public int getNumHeaderBytes() {
    return 4;
  }

  public boolean isFormatRecognized(byte[] header) {
    if (header.length < 4) {
      return false;
    }
    return (header[0] == 'I' && header[1] == 'I' && header[2] == 42 && header[3] == 0)
        || (header[0] == 'M' && header[1] == 'M' && header[2] == 0 && header[3] == 42);
  }

  String compressionName(String std, SeekableStream src) {
    if (std == null) {
      return null;
    }
    String s = std.toLowerCase(Locale.US);
    if (s.equals("none") || s.equals("uncompressed")) {
      return "none";
    }
    if (s.equals("lzw")) {
      return "lzw";
    }
    if (s.equals("zlib") || s.equals("deflate")) {
      return "deflate";
    }
    if (s.equals("packbits")) {
      return "packbits";
    }
    if (s.equals("ccitt rle")) {
      return "huffman3";
    }
    if (s.equals("ccitt t.4")) {
      return "fax3";
    }
    if (s.equals("ccitt t.6")) {
      return "fax4";
    }
    if (s.contains("jpeg")) {
      return "jpeg";
    }
    return null;
  }

  private static int compression(ImageEncodeParam param) {
    return param instanceof TIFFEncodeParam ? ((TIFFEncodeParam) param).getCompression() : 1;
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param) {
    int c = compression(param);
    if (c == 2 || c == 3 || c == 4) {
      return CvtOps.enforceMonochrome(im);
    }
    if (c == 7) {
      return isGray(im) ? CvtOps.enforceGray(im, 8, DIRECT, ALPHA_NONE) : rgb(im, false, false);
    }
    if (isIndexed(im) || isBinary(im)) {
      return im;
    }
    return isGray(im) ? gray(im, true, true) : rgb(im, true, true);
  }

  ImageWriteParam writeParam(ImageWriter w, RenderedImage im, ImageEncodeParam param)
      throws IOException {
    ImageWriteParam wp = w.getDefaultWriteParam();
    int c = compression(param);
    String type;
    switch (c) {
    case 1:
      type = null;
      break;
    case 2:
      type = "CCITT RLE";
      break;
    case 3:
      type = "CCITT T.4";
      break;
    case 4:
      type = "CCITT T.6";
      break;
    case 5:
      type = "LZW";
      break;
    case 7:
      type = "JPEG";
      break;
    case 32773:
      type = "PackBits";
      break;
    case 32946:
      type = "Deflate";
      break;
    default:
      throw new IOException("TIFF: compression " + c + " is not supported");
    }
    if (type == null) {
      wp.setCompressionMode(ImageWriteParam.MODE_DISABLED);
    } else {
      wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      wp.setCompressionType(type);
      float q = param instanceof TIFFEncodeParam
          ? ((TIFFEncodeParam) param).getCompressionQuality() : -1f;
      if (c == 7 && q >= 0f) {
        wp.setCompressionQuality(Math.min(q, 1f));
      }
    }
    if (param instanceof TIFFEncodeParam && ((TIFFEncodeParam) param).getWriteTiled()) {
      wp.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
      wp.setTiling(256, 256, 0, 0);
    }
    return wp;
  }

  IIOMetadata metadata(ImageWriter w, RenderedImage im, ImageWriteParam wp,
                       ImageEncodeParam param) throws IOException {
    int c = compression(param);
    if (!(param instanceof TIFFEncodeParam) || !((TIFFEncodeParam) param).getHDiffPredictor()
        || (c != 5 && c != 32946)) {
      return null;
    }
    IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(im),
                                                 wp);
    TIFFDirectory dir = TIFFDirectory.createFromMetadata(meta);
    BaselineTIFFTagSet base = BaselineTIFFTagSet.getInstance();
    dir.addTIFFField(new TIFFField(base.getTag(BaselineTIFFTagSet.TAG_PREDICTOR),
                                   BaselineTIFFTagSet.PREDICTOR_HORIZONTAL_DIFFERENCING));
    return dir.getAsMetadata();
  }
}
