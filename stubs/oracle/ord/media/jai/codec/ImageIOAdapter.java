/*
 * Stand-in for the imaging library's bridge to javax.imageio (outside code, not available
 * here): readers and writers by format name. Where both the JDK and a plug-in jar serve a
 * format, the JDK's own plug-in is preferred.
 */
package oracle.ord.media.jai.codec;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;

public class ImageIOAdapter {

  private static final String JDK_PLUGINS = "com.sun.imageio.";
  private static boolean rescanned = false;

  private ImageIOAdapter() {
  }

  /** A new reader for the format ("JPEG", "JPEG2000", "png", ...), or null. */
  public static ImageReader getImageReaderByFormat(String format) {
    ImageReader r = pickReader(format);
    if (r == null && rescan()) {
      r = pickReader(format);
    }
    return r;
  }

  /** A new writer for the format ("jpeg", "png", "jpeg2000", ...), or null. */
  public static ImageWriter getImageWriterByFormat(String format) {
    ImageWriter w = pickWriter(format);
    if (w == null && rescan()) {
      w = pickWriter(format);
    }
    return w;
  }

  private static ImageReader pickReader(String format) {
    ImageReader first = null;
    for (Iterator<ImageReader> it = ImageIO.getImageReadersByFormatName(format); it.hasNext();) {
      ImageReader r = it.next();
      if (r.getClass().getName().startsWith(JDK_PLUGINS)) {
        if (first != null) {
          first.dispose();
        }
        return r;
      }
      if (first == null) {
        first = r;
      } else {
        r.dispose();
      }
    }
    return first;
  }

  private static ImageWriter pickWriter(String format) {
    ImageWriter first = null;
    for (Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName(format); it.hasNext();) {
      ImageWriter w = it.next();
      if (w.getClass().getName().startsWith(JDK_PLUGINS)) {
        if (first != null) {
          first.dispose();
        }
        return w;
      }
      if (first == null) {
        first = w;
      } else {
        w.dispose();
      }
    }
    return first;
  }

  /** Registers the class path's plug-ins again (once), e.g. after a cleanup removed them. */
  private static synchronized boolean rescan() {
    if (rescanned) {
      return false;
    }
    rescanned = true;
    ImageIO.scanForPlugins();
    return true;
  }
}
