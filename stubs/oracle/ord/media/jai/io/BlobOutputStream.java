/*
 * Stand-in for the imaging library's LOB output stream (outside code, not available here): a
 * seekable output stream writing into a java.sql.Blob, from offset 0 on. Writes are gathered in
 * a buffer and stored with Blob.setBytes on flush, seek, truncate, close or when the buffer is
 * full. Writing after a backward seek overwrites; a seek past the end leaves zero bytes.
 * Closing the stream does not close or free the Blob.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobOutputStream extends SeekableOutputStream {

  private static final int BUF_SIZE = 32 * 1024;

  private final Blob m_blob;
  private final byte[] m_buf = new byte[BUF_SIZE];
  private int m_bufLen = 0;      // bytes waiting in m_buf
  private long m_bufStart = 0;   // 0-based Blob offset of m_buf[0]; the position when empty
  private long m_blobLen;        // length of the Blob itself
  private boolean m_closed = false;

  public BlobOutputStream(Blob blob) throws SQLException {
    if (blob == null)
      throw new SQLException("null Blob");
    m_blob = blob;
    m_blobLen = blob.length();
  }

  public void write(int b) throws IOException {
    checkOpen();
    if (m_bufLen == BUF_SIZE)
      flushBuffer();
    m_buf[m_bufLen++] = (byte) b;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    checkOpen();
    if (off < 0 || len < 0 || len > b.length - off)
      throw new IndexOutOfBoundsException();
    if (len >= BUF_SIZE) {
      flushBuffer();
      store(b, off, len);
      return;
    }
    while (len > 0) {
      if (m_bufLen == BUF_SIZE)
        flushBuffer();
      int n = Math.min(len, BUF_SIZE - m_bufLen);
      System.arraycopy(b, off, m_buf, m_bufLen, n);
      m_bufLen += n;
      off += n;
      len -= n;
    }
  }

  public long getFilePointer() throws IOException {
    return m_bufStart + m_bufLen;
  }

  public void seek(long pos) throws IOException {
    checkOpen();
    if (pos < 0)
      throw new IOException("invalid seek position " + pos);
    flushBuffer();
    m_bufStart = pos;
  }

  public long length() throws IOException {
    return Math.max(m_blobLen, m_bufStart + m_bufLen);
  }

  /** Cuts the Blob to len bytes; the position moves back to len if it was beyond. */
  public void truncate(long len) throws IOException {
    checkOpen();
    if (len < 0)
      throw new IOException("invalid length " + len);
    flushBuffer();
    if (len < m_blobLen) {
      try {
        m_blob.truncate(len);
      } catch (SQLException e) {
        throw new IOException("cannot truncate Blob: " + e.getMessage(), e);
      }
      m_blobLen = len;
    }
    if (m_bufStart > len)
      m_bufStart = len;
  }

  public void flush() throws IOException {
    if (!m_closed)
      flushBuffer();
  }

  public void close() throws IOException {
    if (m_closed)
      return;
    flushBuffer();
    m_closed = true;
  }

  private void flushBuffer() throws IOException {
    if (m_bufLen == 0)
      return;
    int n = m_bufLen;
    m_bufLen = 0;
    store(m_buf, 0, n);
  }

  // Writes len bytes at m_bufStart and moves m_bufStart past them.
  private void store(byte[] b, int off, int len) throws IOException {
    try {
      if (m_bufStart > m_blobLen) {
        byte[] zeros = new byte[(int) Math.min(BUF_SIZE, m_bufStart - m_blobLen)];
        while (m_blobLen < m_bufStart) {
          int k = (int) Math.min(zeros.length, m_bufStart - m_blobLen);
          m_blob.setBytes(m_blobLen + 1, zeros, 0, k);
          m_blobLen += k;
        }
      }
      if (len > 0)
        m_blob.setBytes(m_bufStart + 1, b, off, len);
    } catch (SQLException e) {
      throw new IOException("cannot write Blob: " + e.getMessage(), e);
    }
    m_bufStart += len;
    if (m_bufStart > m_blobLen)
      m_blobLen = m_bufStart;
  }

  private void checkOpen() throws IOException {
    if (m_closed)
      throw new IOException("stream is closed");
  }
}
