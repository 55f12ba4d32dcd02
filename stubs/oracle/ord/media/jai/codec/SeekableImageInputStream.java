/*
 * Part of the stand-in for the imaging library's codecs (outside code, not available here): an
 * ImageInputStream over a SeekableStream, from a base offset on, for the javax.imageio readers.
 * Closing it leaves the SeekableStream open.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

final class SeekableImageInputStream extends ImageInputStreamImpl {

  private final SeekableStream src;
  private final long base;

  SeekableImageInputStream(SeekableStream src, long base) {
    this.src = src;
    this.base = base;
  }

  private void position() throws IOException {
    long want = base + streamPos;
    if (src.getFilePointer() != want) {
      src.seek(want);
    }
  }

  public int read() throws IOException {
    checkClosed();
    bitOffset = 0;
    position();
    int c = src.read();
    if (c >= 0) {
      streamPos++;
    }
    return c;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    checkClosed();
    if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    bitOffset = 0;
    if (len == 0) {
      return 0;
    }
    position();
    int n = src.read(b, off, len);
    if (n > 0) {
      streamPos += n;
    }
    return n;
  }

  public void close() throws IOException {
    super.close();
  }
}
