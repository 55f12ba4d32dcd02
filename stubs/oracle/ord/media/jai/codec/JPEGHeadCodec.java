/*
 * Stand-in for the imaging library's JPEG codec (outside code, not available here). Decoding
 * gives a JPEGHeadImage; encoding hands on to the JDK's javax.imageio JPEG writer (baseline
 * DCT) with the quality, chroma subsampling and IPTC data of a JPEGHeadEncodeParam. Lossless
 * JPEG and JPEG-LS encoding are refused with an IOException: no available codec writes them.
 * Also converts packed-int images to interleaved bytes.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

import oracle.ord.media.img.CvtOps;

/**
 * Encoding passes through three hooks. prepare refuses the JPEG-LS and lossless compress types,
 * unpacks packed-int pixels into interleaved bytes, and then makes the image gray or RGB.
 * writeParam sets an explicit compression quality, capped at 1, only when the quality is not
 * negative. metadata acts only when subsampling is set on an image of three or more bands, or when
 * IPTC data is given. It then rewrites the writer's default JPEG tree: each subsampling becomes a
 * sampling factor relative to the largest one (subsampling 1, 2, 2 gives factors 2, 1, 1), and the
 * IPTC bytes go into an APP13 segment placed before the other markers.
 */
public class JPEGHeadCodec extends ImageIOCodec {

  private static final String JPEG_METADATA = "javax_imageio_jpeg_image_1.0";

  public JPEGHeadCodec() {
    super("jpeg", "jpeg");
  }

  public Class getEncodeParamClass() {
    return JPEGHeadEncodeParam.class;
  }

  public int getNumHeaderBytes() {
    return 3;
  }

  public boolean isFormatRecognized(byte[] header) {
    return header.length >= 3 && (header[0] & 0xff) == 0xff && (header[1] & 0xff) == 0xd8
        && (header[2] & 0xff) == 0xff;
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param) {
    return new ImageDecoderImpl(src, param) {
      public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        if (page != 0) {
          throw new IOException("jpeg: a JPEG stream has one image only");
        }
        input.seek(0L);
        return new JPEGHeadImage(input, "jpeg", 0, 0);
      }
    };
  }

  RenderedImage prepare(RenderedImage im, ImageEncodeParam param) throws IOException {
    if (param instanceof JPEGHeadEncodeParam) {
      int type = ((JPEGHeadEncodeParam) param).getCompressType();
      if (type == JPEGHeadEncodeParam.COMPRESS_JPEGLS) {
        throw new IOException("jpeg: JPEG-LS encoding is not supported (no available codec "
                              + "writes JPEG-LS)");
      }
      if (type == JPEGHeadEncodeParam.COMPRESS_LOSSLESS) {
        throw new IOException("jpeg: lossless JPEG encoding is not supported (no available "
                              + "codec writes lossless JPEG)");
      }
    }
    if (isJpegPacked(im)) {
      im = packedIntToInterleavedByte(im, true);
    }
    if (isGray(im)) {
      return CvtOps.enforceGray(im, 8, DIRECT, ALPHA_NONE);
    }
    return rgb(im, false, false);
  }

  ImageWriteParam writeParam(ImageWriter w, RenderedImage im, ImageEncodeParam param) {
    ImageWriteParam wp = w.getDefaultWriteParam();
    if (param instanceof JPEGHeadEncodeParam) {
      float q = ((JPEGHeadEncodeParam) param).getQuality();
      if (q >= 0f) {
        wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        wp.setCompressionQuality(Math.min(q, 1f));
      }
    }
    return wp;
  }

  IIOMetadata metadata(ImageWriter w, RenderedImage im, ImageWriteParam wp,
                       ImageEncodeParam param) throws IOException {
    if (!(param instanceof JPEGHeadEncodeParam)) {
      return null;
    }
    JPEGHeadEncodeParam p = (JPEGHeadEncodeParam) param;
    boolean subsampling = p.isSubsamplingSet() && im.getSampleModel().getNumBands() >= 3;
    if (!subsampling && p.getIPTC() == null) {
      return null;
    }
    IIOMetadata meta = w.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(im),
                                                 wp);
    IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(JPEG_METADATA);
    IIOMetadataNode seq = child(root, "markerSequence");
    if (seq == null) {
      return null;
    }
    if (subsampling) {
      IIOMetadataNode sof = child(seq, "sof");
      if (sof != null) {
        int hmax = 1;
        int vmax = 1;
        for (int c = 0; c < 3; c++) {
          hmax = Math.max(hmax, p.getHorizontalSubsampling(c));
          vmax = Math.max(vmax, p.getVerticalSubsampling(c));
        }
        int c = 0;
        for (Node n = sof.getFirstChild(); n != null && c < 3; n = n.getNextSibling()) {
          if ("componentSpec".equals(n.getNodeName())) {
            IIOMetadataNode spec = (IIOMetadataNode) n;
            spec.setAttribute("HsamplingFactor",
                Integer.toString(factor(hmax, p.getHorizontalSubsampling(c))));
            spec.setAttribute("VsamplingFactor",
                Integer.toString(factor(vmax, p.getVerticalSubsampling(c))));
            c++;
          }
        }
      }
    }
    if (p.getIPTC() != null) {
      IIOMetadataNode app13 = new IIOMetadataNode("unknown");
      app13.setAttribute("MarkerTag", "237");
      app13.setUserObject(p.getIPTC().getAPP13Data());
      seq.insertBefore(app13, seq.getFirstChild());
    }
    meta.setFromTree(JPEG_METADATA, root);
    return meta;
  }

  /** Sampling factor of a component from its subsampling relative to the largest one. */
  private static int factor(int max, int subsampling) {
    int s = Math.max(1, subsampling);
    return Math.max(1, Math.min(4, max / s));
  }

  private static IIOMetadataNode child(Node parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (name.equals(n.getNodeName())) {
        return (IIOMetadataNode) n;
      }
    }
    return null;
  }

  /** Whether the image keeps each pixel packed in one int (e.g. 0xRRGGBB). */
  public static boolean isJpegPacked(RenderedImage im) {
    SampleModel sm = im.getSampleModel();
    return sm instanceof SinglePixelPackedSampleModel
        && sm.getDataType() == DataBuffer.TYPE_INT;
  }

  /** The packed-int image as bytes interleaved in band order (R, G, B[, A]), one tile. */
  public static RenderedImage packedIntToInterleavedByte(RenderedImage im) {
    return packedIntToInterleavedByte(im, false);
  }

  /**
   * The packed-int image as bytes interleaved in band order, one tile; with dropAlpha the
   * result has the color bands only.
   */
  public static RenderedImage packedIntToInterleavedByte(RenderedImage im, boolean dropAlpha) {
    Raster src = im.getData();
    SampleModel sm = src.getSampleModel();
    ColorModel cm = im.getColorModel();
    boolean alpha = cm != null && cm.hasAlpha() && !dropAlpha;
    int colors = cm != null ? cm.getNumColorComponents() : Math.min(3, sm.getNumBands());
    int nb = colors + (alpha ? 1 : 0);
    int w = im.getWidth();
    int h = im.getHeight();
    WritableRaster dst = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, nb, null);
    for (int b = 0; b < nb; b++) {
      int sb = b < colors ? b : sm.getNumBands() - 1;
      int[] v = src.getSamples(im.getMinX(), im.getMinY(), w, h, sb, (int[]) null);
      int bits = sm.getSampleSize(sb);
      if (bits != 8) {
        double f = 255.0 / ((1L << bits) - 1);
        for (int i = 0; i < v.length; i++) {
          v[i] = (int) Math.round(v[i] * f);
        }
      }
      dst.setSamples(0, 0, w, h, b, v);
    }
    int[] sizes = new int[nb];
    java.util.Arrays.fill(sizes, 8);
    ColorSpace cs = colors == 1 ? ColorSpace.getInstance(ColorSpace.CS_GRAY)
                                : ColorSpace.getInstance(ColorSpace.CS_sRGB);
    ColorModel out = new ComponentColorModel(cs, sizes, alpha, false,
        alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    DecodedImage result = new DecodedImage(dst, out);
    String[] names = im.getPropertyNames();
    if (names != null) {
      for (String n : names) {
        Object v = im.getProperty(n);
        if (v != null && v != Image.UndefinedProperty) {
          result.setProperty(n, v);
        }
      }
    }
    return result;
  }
}
