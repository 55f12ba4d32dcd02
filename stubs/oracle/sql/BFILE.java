/*
 * Stand-in for the Oracle JDBC driver's BFILE type (outside code, not available here): a
 * read-only handle on a file outside the database. Here the file is a local file; the
 * "directory alias" is its parent directory. Positions are 1-based. Reads work whether or not
 * openFile was called; openFile keeps the file open for getBytes until closeFile.
 */
package oracle.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class BFILE {

  private final File m_file;
  private RandomAccessFile m_open = null;

  public BFILE(File file) {
    if (file == null)
      throw new NullPointerException("file");
    m_file = file;
  }

  public BFILE(String path) {
    this(new File(path));
  }

  /** Returns the file name without its directory. */
  public String getName() throws SQLException {
    return m_file.getName();
  }

  /** Returns the directory the file is in. */
  public String getDirAlias() throws SQLException {
    File dir = m_file.getAbsoluteFile().getParentFile();
    return dir == null ? null : dir.getPath();
  }

  public boolean fileExists() throws SQLException {
    return m_file.isFile();
  }

  public synchronized void openFile() throws SQLException {
    if (m_open != null)
      throw new SQLException("BFILE " + m_file + " is already open");
    try {
      m_open = new RandomAccessFile(m_file, "r");
    } catch (IOException e) {
      throw new SQLException("cannot open BFILE " + m_file + ": " + e.getMessage(), e);
    }
  }

  public synchronized boolean isFileOpen() throws SQLException {
    return m_open != null;
  }

  public synchronized void closeFile() throws SQLException {
    if (m_open == null)
      throw new SQLException("BFILE " + m_file + " is not open");
    try {
      m_open.close();
    } catch (IOException e) {
      throw new SQLException("cannot close BFILE " + m_file + ": " + e.getMessage(), e);
    } finally {
      m_open = null;
    }
  }

  public long length() throws SQLException {
    checkExists();
    return m_file.length();
  }

  /** Returns a stream over the whole file. */
  public InputStream getBinaryStream() throws SQLException {
    checkExists();
    try {
      return new FileInputStream(m_file);
    } catch (IOException e) {
      throw new SQLException("cannot read BFILE " + m_file + ": " + e.getMessage(), e);
    }
  }

  /** Returns a stream over the file from the 1-based position pos on. */
  public InputStream getBinaryStream(long pos) throws SQLException {
    if (pos < 1)
      throw new SQLException("invalid position " + pos);
    InputStream in = getBinaryStream();
    try {
      long toSkip = pos - 1;
      while (toSkip > 0) {
        long k = in.skip(toSkip);
        if (k <= 0)
          break;
        toSkip -= k;
      }
      return in;
    } catch (IOException e) {
      try {
        in.close();
      } catch (IOException ignored) {
      }
      throw new SQLException("cannot read BFILE " + m_file + ": " + e.getMessage(), e);
    }
  }

  /**
   * Returns up to length bytes from the 1-based position pos; fewer at the end of the file,
   * none when pos is past the end.
   */
  public synchronized byte[] getBytes(long pos, int length) throws SQLException {
    if (pos < 1)
      throw new SQLException("invalid position " + pos);
    if (length < 0)
      throw new SQLException("negative length " + length);
    checkExists();
    RandomAccessFile raf = m_open;
    try {
      if (raf == null)
        raf = new RandomAccessFile(m_file, "r");
      try {
        long avail = Math.max(0, raf.length() - (pos - 1));
        byte[] buf = new byte[(int) Math.min(length, avail)];
        raf.seek(pos - 1);
        raf.readFully(buf);
        return buf;
      } finally {
        if (raf != m_open)
          raf.close();
      }
    } catch (IOException e) {
      throw new SQLException("cannot read BFILE " + m_file + ": " + e.getMessage(), e);
    }
  }

  private void checkExists() throws SQLException {
    if (!m_file.isFile())
      throw new SQLException("BFILE " + m_file + " does not exist");
  }
}
