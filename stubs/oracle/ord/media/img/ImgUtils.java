/*
 * Stand-in for the imaging library's utilities (outside code, not available here): LOB input
 * streams opened with privileges, format detection through the codec registry, image
 * properties, checks and diagnostics.
 */
package oracle.ord.media.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Vector;

import javax.media.jai.RenderedOp;

import oracle.ord.media.jai.codec.SimpleRenderedImage;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;

public class ImgUtils {

  private ImgUtils() {
  }

  public static BlobInputStream getPrivilegedInputStream(final BLOB blob)
      throws IOException, SQLException {
    return privileged(new PrivilegedExceptionAction<BlobInputStream>() {
      public BlobInputStream run() throws SQLException {
        return new BlobInputStream(blob);
      }
    });
  }

  /** bufferSize: bytes fetched from the BLOB at a time. */
  public static BlobInputStream getPrivilegedInputStream(final BLOB blob, final int bufferSize)
      throws IOException, SQLException {
    return privileged(new PrivilegedExceptionAction<BlobInputStream>() {
      public BlobInputStream run() throws SQLException {
        return new BlobInputStream(blob, bufferSize);
      }
    });
  }

  public static BfileInputStream getPrivilegedInputStream(final BFILE bfile)
      throws IOException, SQLException {
    return privileged(new PrivilegedExceptionAction<BfileInputStream>() {
      public BfileInputStream run() throws IOException, SQLException {
        return new BfileInputStream(bfile);
      }
    });
  }

  @SuppressWarnings("removal")
  private static <T> T privileged(PrivilegedExceptionAction<T> action)
      throws IOException, SQLException {
    try {
      return AccessController.doPrivileged(action);
    } catch (PrivilegedActionException e) {
      Exception x = e.getException();
      if (x instanceof IOException) {
        throw (IOException) x;
      }
      if (x instanceof SQLException) {
        throw (SQLException) x;
      }
      throw new IOException(x);
    }
  }

  /** Names of the registered codecs that recognize the stream's format. */
  public static String[] getDecoderNames(SeekableStream src) throws IOException {
    if (src == null) {
      throw new IllegalArgumentException("null input stream");
    }
    return ImageCodec.getDecoderNames(src);
  }

  /**
   * Sets a property on the image. An image that keeps properties of its own (an operation
   * node, or a SimpleRenderedImage such as a decoded DICOM image) is changed and returned
   * itself; any other image is returned wrapped in an operation node that carries the property.
   */
  public static RenderedImage setProperty(RenderedImage im, String name, Object value) {
    if (im instanceof SimpleRenderedImage) {
      ((SimpleRenderedImage) im).setProperty(name, value);
      return im;
    }
    if (im instanceof RenderedOp) {
      ((RenderedOp) im).setProperty(name, value);
      return im;
    }
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im);
    RenderedOp op = new RenderedOp("null", pb, im);
    op.setProperty(name, value);
    return op;
  }

  /** Checks that the image has a size, a sample model and a color model that fit each other. */
  public static void verifyImageFields(RenderedImage im) throws ImgException {
    if (im == null) {
      throw new ImgException("no image", 705);
    }
    if (im.getWidth() <= 0 || im.getHeight() <= 0) {
      throw new ImgException("image has no valid size (" + im.getWidth() + " x "
                             + im.getHeight() + ")", 705);
    }
    SampleModel sm = im.getSampleModel();
    ColorModel cm = im.getColorModel();
    if (sm == null) {
      throw new ImgException("image has no sample model (unsupported pixel layout)", 705);
    }
    if (cm == null) {
      throw new ImgException("image has no color model (unsupported color space)", 705);
    }
    if (!cm.isCompatibleSampleModel(sm)) {
      throw new ImgException("image color model does not fit its sample model", 705);
    }
  }

  /** Logs the chain of operations that makes the image, one line per node. */
  public static void printProcessChain(RenderedImage im, String title) {
    if (!DebugPrinter.staticWillDebugPrint()) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    if (title != null) {
      sb.append(title).append('\n');
    }
    describe(im, 0, sb);
    DebugPrinter.staticDebugPrint(sb.toString());
  }

  private static void describe(RenderedImage im, int depth, StringBuilder sb) {
    for (int i = 0; i < depth; i++) {
      sb.append("  ");
    }
    if (im instanceof RenderedOp) {
      sb.append(((RenderedOp) im).getOperationName());
    } else {
      sb.append(im.getClass().getSimpleName());
    }
    sb.append(" [").append(im.getWidth()).append('x').append(im.getHeight());
    if (im.getSampleModel() != null) {
      sb.append(", ").append(im.getSampleModel().getNumBands()).append(" band(s), ")
        .append(imBitDepth(im)).append(" bit(s)");
    }
    sb.append("]\n");
    if (depth > 32) {
      return;
    }
    Vector<RenderedImage> srcs = im.getSources();
    if (srcs != null) {
      for (RenderedImage s : srcs) {
        if (s != null && s != im) {
          describe(s, depth + 1, sb);
        }
      }
    }
  }

  /** Bits per pixel: the sample sizes of all bands added up. */
  public static int imBitDepth(RenderedImage im) {
    SampleModel sm = im.getSampleModel();
    if (sm == null) {
      return 0;
    }
    int bits = 0;
    for (int b = 0; b < sm.getNumBands(); b++) {
      bits += sm.getSampleSize(b);
    }
    return bits;
  }
}
