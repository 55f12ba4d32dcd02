/*
 * Stand-in for the imaging library's operation registration (outside code, not available
 * here). Registering makes sure the image I/O plug-ins on the class path (the PNM, PCX and
 * JPEG 2000 readers and writers the codecs hand on to) are known to javax.imageio.
 */
package oracle.ord.media.img;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;

public class Operations {

  private static boolean loaded = false;

  private Operations() {
  }

  public static JAI getDefaultJAIInstance() {
    return JAI.getDefaultInstance();
  }

  public static synchronized boolean isLoaded() {
    return loaded;
  }

  /** bMinimal: the client-side (in-JVM) set; both sets are the same here. */
  public static synchronized void registerOps(boolean bMinimal) {
    if (loaded) {
      return;
    }
    if (!ImageIO.getImageReadersByFormatName("jpeg2000").hasNext()
        || !ImageIO.getImageWritersByFormatName("pnm").hasNext()) {
      ImageIO.scanForPlugins();
    }
    loaded = true;
  }
}
