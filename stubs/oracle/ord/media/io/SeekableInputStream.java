/*
 * Stand-in for the imaging library's seekable input stream interface (outside code, not
 * available here): an input stream whose read position can be reported and moved.
 */
package oracle.ord.media.io;

import java.io.IOException;

public interface SeekableInputStream {

  int read() throws IOException;

  int read(byte[] b) throws IOException;

  int read(byte[] b, int off, int len) throws IOException;

  long skip(long n) throws IOException;

  /** Moves the read position to the 0-based offset pos. */
  void seek(long pos) throws IOException;

  /** Returns the 0-based offset of the next byte to read. */
  long getFilePointer() throws IOException;

  void close() throws IOException;
}
