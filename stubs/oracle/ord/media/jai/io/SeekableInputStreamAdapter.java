/*
 * Stand-in for the imaging library's stream adapter (outside code, not available here): shows a
 * SeekableStream as a SeekableInputStream. Reads and seeks go to the stream itself, so both
 * views share one position. Closing the view leaves the stream open for its owner, who may
 * still read it (a DicomObjectService parses and then converts the same stream).
 */
package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.InputStream;

import oracle.ord.media.io.SeekableInputStream;

public class SeekableInputStreamAdapter extends InputStream implements SeekableInputStream {

  private final SeekableStream stream;

  private SeekableInputStreamAdapter(SeekableStream stream) {
    this.stream = stream;
  }

  public static SeekableInputStream getSeekableInputStream(SeekableStream stream) {
    if (stream instanceof SeekableInputStream) {
      return (SeekableInputStream) stream;
    }
    return new SeekableInputStreamAdapter(stream);
  }

  public int read() throws IOException {
    return stream.read();
  }

  /** Reads len bytes unless the stream ends first. */
  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int done = 0;
    while (done < len) {
      int n = stream.read(b, off + done, len - done);
      if (n < 0) {
        break;
      }
      done += n;
    }
    return done == 0 ? -1 : done;
  }

  public long skip(long n) throws IOException {
    return stream.skip(n);
  }

  public void seek(long pos) throws IOException {
    stream.seek(pos);
  }

  public long getFilePointer() throws IOException {
    return stream.getFilePointer();
  }

  public int available() throws IOException {
    return stream.available();
  }

  public void close() throws IOException {
  }
}
