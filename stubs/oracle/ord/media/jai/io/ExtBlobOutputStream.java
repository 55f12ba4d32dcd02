/*
 * Stand-in for the imaging library's extended BLOB output stream (outside code, not available
 * here): a seekable output stream writing into a BLOB from offset 0 on, through
 * java.sql.Blob.setBytes, with a write buffer of the hinted size. Writing after a backward seek
 * overwrites (the encoders patch lengths that way). Closing flushes; the BLOB stays usable.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class ExtBlobOutputStream extends SeekableOutputStream {

  private final BLOB blob;
  private final byte[] buf;
  private long bufStart = 0L;   // 0-based BLOB offset of buf[0]; the position when empty
  private int bufLen = 0;
  private long blobLen;
  private boolean closed = false;

  public ExtBlobOutputStream(BLOB blob, int bufHint) throws IOException {
    if (blob == null) {
      throw new IOException("null BLOB");
    }
    this.blob = blob;
    this.buf = new byte[bufHint > 0 ? bufHint : 32 * 1024];
    try {
      this.blobLen = blob.length();
    } catch (SQLException e) {
      throw new IOException("cannot get BLOB length: " + e.getMessage(), e);
    }
  }

  /** The BLOB written to, with everything written so far stored. */
  public BLOB getBlob() throws IOException {
    if (!closed) {
      flushBuffer();
    }
    return blob;
  }

  public void write(int b) throws IOException {
    checkOpen();
    if (bufLen == buf.length) {
      flushBuffer();
    }
    buf[bufLen++] = (byte) b;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    checkOpen();
    if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    if (len >= buf.length) {
      flushBuffer();
      store(b, off, len);
      bufStart += len;
      return;
    }
    while (len > 0) {
      if (bufLen == buf.length) {
        flushBuffer();
      }
      int n = Math.min(len, buf.length - bufLen);
      System.arraycopy(b, off, buf, bufLen, n);
      bufLen += n;
      off += n;
      len -= n;
    }
  }

  public long getFilePointer() throws IOException {
    return bufStart + bufLen;
  }

  public void seek(long pos) throws IOException {
    checkOpen();
    if (pos < 0) {
      throw new IOException("invalid seek position " + pos);
    }
    flushBuffer();
    bufStart = pos;
  }

  public long length() throws IOException {
    return Math.max(blobLen, bufStart + bufLen);
  }

  /** Cuts the BLOB to len bytes; the position moves back to len if it was beyond. */
  public void truncate(long len) throws IOException {
    checkOpen();
    if (len < 0) {
      throw new IOException("invalid length " + len);
    }
    flushBuffer();
    try {
      if (len < blob.length()) {
        blob.truncate(len);
      }
      blobLen = blob.length();
    } catch (SQLException e) {
      throw new IOException("cannot truncate BLOB: " + e.getMessage(), e);
    }
    if (bufStart > len) {
      bufStart = len;
    }
  }

  public void flush() throws IOException {
    checkOpen();
    flushBuffer();
  }

  public void close() throws IOException {
    if (closed) {
      return;
    }
    flushBuffer();
    closed = true;
  }

  private void flushBuffer() throws IOException {
    if (bufLen == 0) {
      return;
    }
    store(buf, 0, bufLen);
    bufStart += bufLen;
    bufLen = 0;
  }

  /** Writes bytes at bufStart, filling any gap past the BLOB's end with zeros. */
  private void store(byte[] b, int off, int len) throws IOException {
    try {
      if (bufStart > blobLen) {
        byte[] zeros = new byte[(int) Math.min(bufStart - blobLen, 64 * 1024)];
        long at = blobLen;
        while (at < bufStart) {
          int n = (int) Math.min(zeros.length, bufStart - at);
          blob.setBytes(at + 1, zeros, 0, n);
          at += n;
        }
      }
      blob.setBytes(bufStart + 1, b, off, len);
      blobLen = Math.max(blobLen, bufStart + len);
    } catch (SQLException e) {
      throw new IOException("cannot write BLOB at offset " + bufStart + ": " + e.getMessage(), e);
    }
  }

  private void checkOpen() throws IOException {
    if (closed) {
      throw new IOException("stream closed");
    }
  }
}
