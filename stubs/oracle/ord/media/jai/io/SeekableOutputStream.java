/*
 * Stand-in for the imaging library's seekable output stream (outside code, not available here):
 * an OutputStream that can report, move and cut its write position. Writing after a backward seek
 * overwrites what was there.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.io.OutputStream;

public abstract class SeekableOutputStream extends OutputStream {

  public SeekableOutputStream() {
  }

  public abstract long getFilePointer() throws IOException;

  public abstract void seek(long pos) throws IOException;

  public abstract long length() throws IOException;

  public abstract void truncate(long len) throws IOException;
}
