/*
 * Close and shutdown helpers that swallow any Throwable and report success as a boolean, plus a
 * wrapper that closes a stream when it is finalized.
 */
package oracle.ord.dicom.util.io;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.InputStream;

public class IOUtil {

  public static boolean safeClose(Closeable c) {
    try {
      c.close();
      return true;
    } catch(Throwable t) {
      return false;
    }
  }

  public static boolean safeShutdownInput(InputCloseable c) {
    try {
      c.shutdownInput();
      return true;
    } catch(Throwable t) {
      return false;
    }
  }

  public static boolean safeShutdownOutput(OutputCloseable c) {
    try {
      c.shutdownOutput();
      return true;
    } catch(Throwable t) {
      return false;
    }
  }

  /**
   * The returned filter closes itself, and thus in, from finalize when the garbage collector
   * reclaims it.
   */
  public static InputStream autoClose(InputStream in) {
    return new FilterInputStream(in) {

      @Override
      protected void finalize() throws Throwable {
        safeClose(this);
        super.finalize();
      }
    };
  }
}
