/*
 * Closeable whose input side can be shut down and queried on its own.
 */
package oracle.ord.dicom.util.io;

import java.io.Closeable;
import java.io.IOException;

public interface InputCloseable extends Closeable {
  public boolean isInputShutdown();
  public void shutdownInput() throws IOException;
}
