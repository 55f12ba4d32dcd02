/*
 * Stand-in for the Oracle JDBC driver's CLOB type (outside code, not available here): a
 * character large object kept in memory. Positions are 1-based as in java.sql.Clob. Writing past
 * the end fills the gap with spaces. A CLOB made by createTemporary is temporary and is released
 * by freeTemporary; after that (or free()) every access throws SQLException. The ASCII streams
 * and position, which nothing calls, throw SQLFeatureNotSupportedException.
 */
package oracle.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

public class CLOB implements Clob {

  // Largest content an in-memory LOB can hold (array size limit).
  private static final int MAX_LENGTH = Integer.MAX_VALUE - 8;

  private char[] m_data = new char[64];
  private int m_len = 0;
  private boolean m_freed = false;
  private final boolean m_temporary;

  /** Creates an empty, non-temporary CLOB. */
  public CLOB() {
    this(false);
  }

  private CLOB(boolean temporary) {
    m_temporary = temporary;
  }

  /**
   * Creates an empty temporary CLOB for the session of conn. cache and duration are the
   * server's buffering and lifetime hints; an in-memory CLOB lives until freed or collected.
   */
  public static CLOB createTemporary(Connection conn, boolean cache, int duration)
      throws SQLException {
    return new CLOB(true);
  }

  /** Frees the given temporary CLOB; a null CLOB is ignored. */
  public static void freeTemporary(CLOB clob) throws SQLException {
    if (clob != null)
      clob.freeTemporary();
  }

  /** Frees this temporary CLOB. */
  public synchronized void freeTemporary() throws SQLException {
    checkUsable();
    if (!m_temporary)
      throw new SQLException("CLOB is not a temporary LOB");
    release();
  }

  public synchronized boolean isTemporary() throws SQLException {
    return m_temporary;
  }

  public synchronized long length() throws SQLException {
    checkUsable();
    return m_len;
  }

  /**
   * Returns up to length characters starting at the 1-based position pos; fewer at the end of
   * the content, none when pos is just past the end.
   */
  public synchronized String getSubString(long pos, int length) throws SQLException {
    checkUsable();
    checkReadPos(pos);
    if (length < 0)
      throw new SQLException("negative length " + length);
    int start = (int) (pos - 1);
    int n = Math.min(length, m_len - start);
    return new String(m_data, start, n);
  }

  public Reader getCharacterStream() throws SQLException {
    checkUsable();
    return new LobReader(0, Long.MAX_VALUE);
  }

  public Reader getCharacterStream(long pos, long length) throws SQLException {
    synchronized (this) {
      checkUsable();
      checkReadPos(pos);
      if (length < 0 || pos - 1 + length > m_len)
        throw new SQLException("range " + pos + "+" + length + " is outside the CLOB of length "
                               + m_len);
    }
    return new LobReader(pos - 1, length);
  }

  public InputStream getAsciiStream() throws SQLException {
    throw new SQLFeatureNotSupportedException("CLOB.getAsciiStream is not supported here");
  }

  public long position(String searchstr, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("CLOB.position is not supported here");
  }

  public long position(Clob searchstr, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("CLOB.position is not supported here");
  }

  public int setString(long pos, String str) throws SQLException {
    if (str == null)
      throw new SQLException("null string");
    return setString(pos, str, 0, str.length());
  }

  /** Writes len characters of str from offset at the 1-based position pos; returns len. */
  public synchronized int setString(long pos, String str, int offset, int len)
      throws SQLException {
    checkUsable();
    if (str == null)
      throw new SQLException("null string");
    if (offset < 0 || len < 0 || len > str.length() - offset)
      throw new SQLException("invalid offset " + offset + " / length " + len);
    if (pos < 1)
      throw new SQLException("invalid position " + pos);
    long end = pos - 1 + len;
    if (end > MAX_LENGTH)
      throw new SQLException("CLOB would exceed " + MAX_LENGTH + " characters");
    int start = (int) (pos - 1);
    ensureCapacity((int) end);
    if (start > m_len)
      Arrays.fill(m_data, m_len, start, ' ');
    str.getChars(offset, offset + len, m_data, start);
    if (end > m_len)
      m_len = (int) end;
    return len;
  }

  /** Returns a writer that writes into this CLOB from the 1-based position pos on. */
  public Writer setCharacterStream(long pos) throws SQLException {
    synchronized (this) {
      checkUsable();
      if (pos < 1)
        throw new SQLException("invalid position " + pos);
    }
    return new LobWriter(pos);
  }

  public OutputStream setAsciiStream(long pos) throws SQLException {
    throw new SQLFeatureNotSupportedException("CLOB.setAsciiStream is not supported here");
  }

  /** Cuts the content to len characters. */
  public synchronized void truncate(long len) throws SQLException {
    checkUsable();
    if (len < 0 || len > m_len)
      throw new SQLException("cannot truncate CLOB of length " + m_len + " to " + len);
    m_len = (int) len;
  }

  /** Releases the content; the CLOB cannot be used afterwards. */
  public synchronized void free() throws SQLException {
    release();
  }

  private void release() {
    m_freed = true;
    m_data = null;
    m_len = 0;
  }

  private void checkUsable() throws SQLException {
    if (m_freed)
      throw new SQLException("CLOB has been freed");
  }

  private void checkReadPos(long pos) throws SQLException {
    if (pos < 1 || pos > (long) m_len + 1)
      throw new SQLException("invalid position " + pos + " for CLOB of length " + m_len);
  }

  private void ensureCapacity(int needed) {
    if (needed > m_data.length) {
      long newCap = Math.max((long) m_data.length * 2, needed);
      m_data = Arrays.copyOf(m_data, (int) Math.min(newCap, MAX_LENGTH));
    }
  }

  // Reads the live content from a 0-based offset, at most limit characters.
  private class LobReader extends Reader {
    private long m_pos;
    private long m_remaining;

    LobReader(long pos, long limit) {
      m_pos = pos;
      m_remaining = limit;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
      if (off < 0 || len < 0 || len > cbuf.length - off)
        throw new IndexOutOfBoundsException();
      if (len == 0)
        return 0;
      synchronized (CLOB.this) {
        if (m_freed)
          throw new IOException("CLOB has been freed");
        long avail = Math.min(m_remaining, m_len - m_pos);
        if (avail <= 0)
          return -1;
        int n = (int) Math.min(len, avail);
        System.arraycopy(m_data, (int) m_pos, cbuf, off, n);
        m_pos += n;
        m_remaining -= n;
        return n;
      }
    }

    public void close() {
    }
  }

  // Writes into the CLOB from a 1-based position on, overwriting or extending it.
  private class LobWriter extends Writer {
    private long m_pos;

    LobWriter(long pos) {
      m_pos = pos;
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
      try {
        m_pos += setString(m_pos, new String(cbuf, off, len));
      } catch (SQLException e) {
        throw new IOException(e.getMessage(), e);
      }
    }

    public void write(String str, int off, int len) throws IOException {
      try {
        m_pos += setString(m_pos, str, off, len);
      } catch (SQLException e) {
        throw new IOException(e.getMessage(), e);
      }
    }

    public void flush() {
    }

    public void close() {
    }
  }
}
