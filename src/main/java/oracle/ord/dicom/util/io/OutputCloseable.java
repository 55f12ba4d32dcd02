/*
 * Closeable whose output side can be shut down and queried on its own.
 */
package oracle.ord.dicom.util.io;

import java.io.Closeable;
import java.io.IOException;

public interface OutputCloseable extends Closeable {
  
  public boolean isOutputShutdown();
  public void shutdownOutput() throws IOException;
}
