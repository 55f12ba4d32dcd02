/*
 * Stand-in for the Oracle JDBC driver's BLOB type (outside code, not available here): a binary
 * large object kept in memory. Positions are 1-based as in java.sql.Blob. Writing past the end
 * fills the gap with zero bytes. After free() every access throws SQLException. position, which
 * nothing calls, throws SQLFeatureNotSupportedException.
 */
package oracle.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

public class BLOB implements Blob {

  // Largest content an in-memory LOB can hold (array size limit).
  private static final int MAX_LENGTH = Integer.MAX_VALUE - 8;

  private byte[] m_data = new byte[64];
  private int m_len = 0;
  private boolean m_freed = false;

  /** Creates an empty BLOB. */
  public BLOB() {
  }

  public synchronized long length() throws SQLException {
    checkUsable();
    return m_len;
  }

  /**
   * Returns up to length bytes starting at the 1-based position pos; fewer at the end of the
   * content, none when pos is just past the end.
   */
  public synchronized byte[] getBytes(long pos, int length) throws SQLException {
    checkUsable();
    checkReadPos(pos);
    if (length < 0)
      throw new SQLException("negative length " + length);
    int start = (int) (pos - 1);
    int n = Math.min(length, m_len - start);
    return Arrays.copyOfRange(m_data, start, start + n);
  }

  public InputStream getBinaryStream() throws SQLException {
    checkUsable();
    return new LobInputStream(0, Long.MAX_VALUE);
  }

  public InputStream getBinaryStream(long pos, long length) throws SQLException {
    synchronized (this) {
      checkUsable();
      checkReadPos(pos);
      if (length < 0 || pos - 1 + length > m_len)
        throw new SQLException("range " + pos + "+" + length + " is outside the BLOB of length "
                               + m_len);
    }
    return new LobInputStream(pos - 1, length);
  }

  public long position(byte[] pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("BLOB.position is not supported here");
  }

  public long position(Blob pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("BLOB.position is not supported here");
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException {
    if (bytes == null)
      throw new SQLException("null byte array");
    return setBytes(pos, bytes, 0, bytes.length);
  }

  /** Writes len bytes of bytes from offset at the 1-based position pos; returns len. */
  public synchronized int setBytes(long pos, byte[] bytes, int offset, int len)
      throws SQLException {
    checkUsable();
    if (bytes == null)
      throw new SQLException("null byte array");
    if (offset < 0 || len < 0 || len > bytes.length - offset)
      throw new SQLException("invalid offset " + offset + " / length " + len);
    if (pos < 1)
      throw new SQLException("invalid position " + pos);
    long end = pos - 1 + len;
    if (end > MAX_LENGTH)
      throw new SQLException("BLOB would exceed " + MAX_LENGTH + " bytes");
    int start = (int) (pos - 1);
    ensureCapacity((int) end);
    if (start > m_len)
      Arrays.fill(m_data, m_len, start, (byte) 0);
    System.arraycopy(bytes, offset, m_data, start, len);
    if (end > m_len)
      m_len = (int) end;
    return len;
  }

  /** Returns a stream that writes into this BLOB from the 1-based position pos on. */
  public OutputStream setBinaryStream(long pos) throws SQLException {
    synchronized (this) {
      checkUsable();
      if (pos < 1)
        throw new SQLException("invalid position " + pos);
    }
    return new LobOutputStream(pos);
  }

  /** Cuts the content to len bytes. */
  public synchronized void truncate(long len) throws SQLException {
    checkUsable();
    if (len < 0 || len > m_len)
      throw new SQLException("cannot truncate BLOB of length " + m_len + " to " + len);
    m_len = (int) len;
  }

  /** Releases the content; the BLOB cannot be used afterwards. */
  public synchronized void free() throws SQLException {
    m_freed = true;
    m_data = null;
    m_len = 0;
  }

  /**
   * Ends use of the LOB by the caller. An in-memory LOB holds no database resources, so the
   * content stays readable; only a freed BLOB is refused.
   */
  public synchronized void close() throws SQLException {
    checkUsable();
  }

  private void checkUsable() throws SQLException {
    if (m_freed)
      throw new SQLException("BLOB has been freed");
  }

  private void checkReadPos(long pos) throws SQLException {
    if (pos < 1 || pos > (long) m_len + 1)
      throw new SQLException("invalid position " + pos + " for BLOB of length " + m_len);
  }

  private void ensureCapacity(int needed) {
    if (needed > m_data.length) {
      long newCap = Math.max((long) m_data.length * 2, needed);
      m_data = Arrays.copyOf(m_data, (int) Math.min(newCap, MAX_LENGTH));
    }
  }

  // Reads the live content from a 0-based offset, at most limit bytes.
  private class LobInputStream extends InputStream {
    private long m_pos;
    private long m_remaining;
    private long m_mark;
    private long m_markRemaining;

    LobInputStream(long pos, long limit) {
      m_pos = pos;
      m_remaining = limit;
    }

    public int read() throws IOException {
      synchronized (BLOB.this) {
        checkOpen();
        if (m_remaining <= 0 || m_pos >= m_len)
          return -1;
        m_remaining--;
        return m_data[(int) m_pos++] & 0xff;
      }
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (off < 0 || len < 0 || len > b.length - off)
        throw new IndexOutOfBoundsException();
      if (len == 0)
        return 0;
      synchronized (BLOB.this) {
        checkOpen();
        long avail = Math.min(m_remaining, m_len - m_pos);
        if (avail <= 0)
          return -1;
        int n = (int) Math.min(len, avail);
        System.arraycopy(m_data, (int) m_pos, b, off, n);
        m_pos += n;
        m_remaining -= n;
        return n;
      }
    }

    public long skip(long n) throws IOException {
      synchronized (BLOB.this) {
        checkOpen();
        long k = Math.max(0, Math.min(n, Math.min(m_remaining, m_len - m_pos)));
        m_pos += k;
        m_remaining -= k;
        return k;
      }
    }

    public int available() throws IOException {
      synchronized (BLOB.this) {
        checkOpen();
        return (int) Math.max(0, Math.min(m_remaining, m_len - m_pos));
      }
    }

    public boolean markSupported() {
      return true;
    }

    public synchronized void mark(int readlimit) {
      m_mark = m_pos;
      m_markRemaining = m_remaining;
    }

    public synchronized void reset() {
      m_pos = m_mark;
      m_remaining = m_markRemaining;
    }

    private void checkOpen() throws IOException {
      if (m_freed)
        throw new IOException("BLOB has been freed");
    }
  }

  // Writes into the BLOB from a 1-based position on, overwriting or extending it.
  private class LobOutputStream extends OutputStream {
    private long m_pos;

    LobOutputStream(long pos) {
      m_pos = pos;
    }

    public void write(int b) throws IOException {
      write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      try {
        m_pos += setBytes(m_pos, b, off, len);
      } catch (SQLException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
  }
}
