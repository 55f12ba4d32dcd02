/*
 * Part of the stand-in for the imaging library's codecs (outside code, not available here):
 * the common base of the codecs that hand on to javax.imageio plug-ins. Decoding reads the
 * stream from its start with the format's reader; encoding first converts the image (with
 * CvtOps) to pixels the writer takes, then writes it to the output stream, which is left open.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.imageio.IIOImage;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Node;

import oracle.ord.media.img.CvtOps;

abstract class ImageIOCodec extends ImageCodec {

  // CvtOps codes
  static final int LUT = 0;
  static final int DIRECT = 1;
  static final int ALPHA_FULL = 0;
  static final int ALPHA_PIXEL = 1;
  static final int ALPHA_NONE = 2;

  private final String name;
  private final String ioFormat;

  ImageIOCodec(String name, String ioFormat) {
    this.name = name;
    this.ioFormat = ioFormat;
  }

  public String getFormatName() {
    return name;
  }

  public Class getDecodeParamClass() {
    return Object.class;
  }

  public Class getEncodeParamClass() {
    return Object.class;
  }

  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param) {
    return im != null && im.getSampleModel() != null && im.getColorModel() != null
        && (param == null || getEncodeParamClass().isInstance(param));
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param) {
    return new Decoder(src, param);
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param) {
    return new Encoder(dst, param);
  }

  /** The image with pixels of a kind the writer takes. */
  abstract RenderedImage prepare(RenderedImage im, ImageEncodeParam param) throws IOException;

  /** Write parameters for the writer, from the encode parameter. */
  ImageWriteParam writeParam(ImageWriter w, RenderedImage im, ImageEncodeParam param)
      throws IOException {
    return w.getDefaultWriteParam();
  }

  /** Image metadata to write, or null for the writer's default. */
  IIOMetadata metadata(ImageWriter w, RenderedImage im, ImageWriteParam wp,
                       ImageEncodeParam param) throws IOException {
    return null;
  }

  /**
   * The "compression" property of a decoded image in the processing command's terms, from
   * the standard metadata's compression type name (null when not known) or the stream's first
   * bytes; null when there is nothing to say.
   */
  String compressionName(String standardName, SeekableStream src) throws IOException {
    return null;
  }

  /** Decoder of one image (page) of the stream, read from the stream's start. */
  final class Decoder extends ImageDecoderImpl {

    Decoder(SeekableStream src, ImageDecodeParam param) {
      super(src, param);
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException {
      ImageReader reader = ImageIOAdapter.getImageReaderByFormat(ioFormat);
      if (reader == null) {
        throw new IOException("no image reader for " + ioFormat + " on the class path");
      }
      SeekableImageInputStream iis = new SeekableImageInputStream(input, 0L);
      try {
        reader.setInput(iis, false, false);
        BufferedImage bi = reader.read(page, readParam(reader));
        DecodedImage im = new DecodedImage(bi.getRaster(), bi.getColorModel());
        String std = null;
        try {
          std = standardCompression(reader.getImageMetadata(page));
        } catch (IOException | RuntimeException e) {
          std = null;
        }
        String c = compressionName(std, input);
        if (c != null) {
          im.setProperty("compression", c);
        }
        return im;
      } catch (IndexOutOfBoundsException e) {
        throw new IOException(name + ": no image " + page + " in the stream", e);
      } finally {
        reader.dispose();
        iis.close();
      }
    }
  }

  /** Read parameters for the reader (null: its defaults). */
  ImageReadParam readParam(ImageReader reader) {
    return null;
  }

  /** Encoder through the format's javax.imageio writer. */
  final class Encoder extends ImageEncoderImpl {

    Encoder(OutputStream dst, ImageEncodeParam param) {
      super(dst, param);
    }

    public void encode(RenderedImage im) throws IOException {
      if (im == null) {
        throw new IOException(name + ": no image to encode");
      }
      RenderedImage ready = prepare(im, param);
      ImageWriter w = ImageIOAdapter.getImageWriterByFormat(ioFormat);
      if (w == null) {
        throw new IOException("no image writer for " + ioFormat + " on the class path");
      }
      try {
        write(w, ready, output, writeParam(w, ready, param), param);
      } finally {
        w.dispose();
      }
    }
  }

  /** Writes the image with the writer to out (flushed, not closed). */
  final void write(ImageWriter w, RenderedImage im, OutputStream out, ImageWriteParam wp,
                   ImageEncodeParam param) throws IOException {
    RenderedImage img = toBuffered(im);
    MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
    try {
      w.setOutput(ios);
      IIOMetadata meta = metadata(w, img, wp, param);
      w.write(null, new IIOImage(img, null, meta), wp);
      ios.flush();
    } finally {
      ios.close();
    }
    out.flush();
  }

  // helpers for the subclasses

  /** The image as a BufferedImage sharing its raster where possible. */
  static RenderedImage toBuffered(RenderedImage im) {
    if (im instanceof BufferedImage) {
      return im;
    }
    ColorModel cm = im.getColorModel();
    Raster r = im.getData();
    try {
      WritableRaster wr;
      if (r instanceof WritableRaster) {
        wr = (WritableRaster) r;
      } else {
        wr = r.createCompatibleWritableRaster();
        wr.setRect(r);
      }
      if (wr.getMinX() != 0 || wr.getMinY() != 0) {
        wr = wr.createWritableTranslatedChild(0, 0);
      }
      return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), new Hashtable<Object, Object>());
    } catch (RuntimeException e) {
      return im;
    }
  }

  static String standardCompression(IIOMetadata meta) {
    if (meta == null || !meta.isStandardMetadataFormatSupported()) {
      return null;
    }
    Node root = meta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if ("Compression".equals(n.getNodeName())) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
          if ("CompressionTypeName".equals(c.getNodeName()) && c.getAttributes() != null) {
            Node v = c.getAttributes().getNamedItem("value");
            return v == null ? null : v.getNodeValue();
          }
        }
      }
    }
    return null;
  }

  static boolean isIndexed(RenderedImage im) {
    return im.getColorModel() instanceof IndexColorModel
        && im.getSampleModel().getNumBands() == 1;
  }

  /** One band of one bit, two levels. */
  static boolean isBinary(RenderedImage im) {
    return im.getSampleModel().getNumBands() == 1 && im.getSampleModel().getSampleSize(0) == 1
        && (!(im.getColorModel() instanceof IndexColorModel)
            || ((IndexColorModel) im.getColorModel()).getMapSize() <= 2);
  }

  static boolean isGray(RenderedImage im) {
    if (isIndexed(im)) {
      IndexColorModel icm = (IndexColorModel) im.getColorModel();
      for (int i = 0; i < icm.getMapSize(); i++) {
        if (icm.getRed(i) != icm.getGreen(i) || icm.getRed(i) != icm.getBlue(i)) {
          return false;
        }
      }
      return true;
    }
    ColorModel cm = im.getColorModel();
    int colors = cm != null ? cm.getNumColorComponents() : im.getSampleModel().getNumBands();
    return colors < 3;
  }

  static boolean hasAlpha(RenderedImage im) {
    ColorModel cm = im.getColorModel();
    return !isIndexed(im) && cm != null && cm.hasAlpha();
  }

  /** Largest sample size of the image's bands. */
  static int maxBits(RenderedImage im) {
    int bits = 0;
    for (int b = 0; b < im.getSampleModel().getNumBands(); b++) {
      bits = Math.max(bits, im.getSampleModel().getSampleSize(b));
    }
    return bits;
  }

  /** Gray of 8 bits, or 16 when keepDeep and the source is deeper; alpha kept if asked. */
  static RenderedImage gray(RenderedImage im, boolean keepDeep, boolean keepAlpha) {
    int bits = keepDeep && !isIndexed(im) && maxBits(im) > 8 ? 16 : 8;
    return CvtOps.enforceGray(im, bits, DIRECT,
                              keepAlpha && hasAlpha(im) ? ALPHA_FULL : ALPHA_NONE);
  }

  /** RGB of 8 bits per channel (16 when keepDeep and deeper); alpha kept if asked. */
  static RenderedImage rgb(RenderedImage im, boolean keepDeep, boolean keepAlpha) {
    boolean deep = keepDeep && !isIndexed(im) && maxBits(im) > 8;
    boolean alpha = keepAlpha && hasAlpha(im);
    int bits = deep ? (alpha ? 64 : 48) : (alpha ? 32 : 24);
    return CvtOps.enforceRGB(im, bits, DIRECT, alpha ? ALPHA_FULL : ALPHA_NONE);
  }
}
