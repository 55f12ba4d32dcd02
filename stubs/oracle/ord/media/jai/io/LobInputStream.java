/*
 * Part of the stand-in for the imaging library's LOB streams (outside code, not available
 * here): the random-access reading shared by BlobInputStream and BfileInputStream. Bytes are
 * fetched from the LOB a window at a time.
 */
package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.sql.SQLException;

import oracle.ord.media.io.SeekableInputStream;

abstract class LobInputStream extends SeekableStream implements SeekableInputStream {

  static final int DEFAULT_BUFFER = 64 * 1024;

  private final byte[] buf;
  private long bufStart = 0L;   // 0-based LOB offset of buf[0]
  private int bufLen = 0;       // valid bytes in buf
  private long pointer = 0L;
  private final long length;
  private boolean closed = false;

  LobInputStream(long length, int bufferSize) {
    this.length = length;
    this.buf = new byte[bufferSize > 0 ? bufferSize : DEFAULT_BUFFER];
  }

  /** Up to len bytes from the 1-based LOB position pos. */
  abstract byte[] fetch(long pos, int len) throws SQLException;

  /** Releases what the stream holds of the LOB. */
  void release() throws SQLException {
  }

  public long length() {
    return length;
  }

  public long getFilePointer() throws IOException {
    return pointer;
  }

  public void seek(long pos) throws IOException {
    checkOpen();
    if (pos < 0) {
      throw new IOException("invalid seek position " + pos);
    }
    pointer = pos;
  }

  /** Makes the buffer hold the byte at the pointer; false at the end of the LOB. */
  private boolean fill() throws IOException {
    checkOpen();
    if (pointer >= bufStart && pointer < bufStart + bufLen) {
      return true;
    }
    if (pointer >= length) {
      return false;
    }
    int want = (int) Math.min(buf.length, length - pointer);
    byte[] data;
    try {
      data = fetch(pointer + 1, want);
    } catch (SQLException e) {
      throw new IOException("cannot read LOB at offset " + pointer + ": " + e.getMessage(), e);
    }
    if (data == null || data.length == 0) {
      return false;
    }
    System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
    bufStart = pointer;
    bufLen = Math.min(data.length, buf.length);
    return true;
  }

  public int read() throws IOException {
    if (!fill()) {
      return -1;
    }
    int c = buf[(int) (pointer - bufStart)] & 0xff;
    pointer++;
    return c;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }
    int done = 0;
    while (done < len && fill()) {
      int at = (int) (pointer - bufStart);
      int n = Math.min(len - done, bufLen - at);
      System.arraycopy(buf, at, b, off + done, n);
      done += n;
      pointer += n;
    }
    return done == 0 ? -1 : done;
  }

  public long skip(long n) throws IOException {
    checkOpen();
    if (n <= 0 || pointer >= length) {
      return 0;
    }
    long k = Math.min(n, length - pointer);
    pointer += k;
    return k;
  }

  public int available() throws IOException {
    checkOpen();
    return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, length - pointer));
  }

  public void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;
    try {
      release();
    } catch (SQLException e) {
      throw new IOException("cannot close LOB: " + e.getMessage(), e);
    }
  }

  private void checkOpen() throws IOException {
    if (closed) {
      throw new IOException("stream closed");
    }
  }
}
