/*
 * Stand-in for the imaging library's in-memory seekable output stream (outside code, not
 * available here). Everything written lands in the given ByteArrayOutputStream at once, with no
 * flush or close needed, so the caller can read toByteArray() at any time. Bytes already in it
 * count as written, and writing starts at its end. Appends go straight through; writing after a
 * backward seek rebuilds the ByteArrayOutputStream from a copy of the whole content, because it
 * can only be appended to or emptied.
 */
package oracle.ord.media.jai.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ByteArraySeekableOutputStream extends SeekableOutputStream {

  private static final int MAX_LENGTH = Integer.MAX_VALUE - 8;

  private final ByteArrayOutputStream m_out;
  private byte[] m_data;   // copy of the content of m_out
  private int m_len;       // content length
  private int m_pos;       // write position
  private boolean m_closed = false;

  public ByteArraySeekableOutputStream(ByteArrayOutputStream out) {
    m_out = out;
    m_data = out.toByteArray();
    m_len = m_data.length;
    m_pos = m_len;
  }

  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    checkOpen();
    if (off < 0 || len < 0 || len > b.length - off)
      throw new IndexOutOfBoundsException();
    long end = (long) m_pos + len;
    if (end > MAX_LENGTH)
      throw new IOException("stream would exceed " + MAX_LENGTH + " bytes");
    ensureCapacity((int) end);
    if (m_pos > m_len) {
      // a seek past the end leaves a gap of zero bytes
      Arrays.fill(m_data, m_len, m_pos, (byte) 0);
      m_out.write(m_data, m_len, m_pos - m_len);
      m_len = m_pos;
    }
    System.arraycopy(b, off, m_data, m_pos, len);
    if (m_pos == m_len) {
      m_out.write(b, off, len);
      m_len = (int) end;
    } else {
      if (end > m_len)
        m_len = (int) end;
      m_out.reset();
      m_out.write(m_data, 0, m_len);
    }
    m_pos = (int) end;
  }

  public long getFilePointer() throws IOException {
    return m_pos;
  }

  public void seek(long pos) throws IOException {
    checkOpen();
    if (pos < 0 || pos > MAX_LENGTH)
      throw new IOException("invalid seek position " + pos);
    m_pos = (int) pos;
  }

  public long length() throws IOException {
    return m_len;
  }

  /** Cuts the content to len bytes; the position moves back to len if it was beyond. */
  public void truncate(long len) throws IOException {
    checkOpen();
    if (len < 0)
      throw new IOException("invalid length " + len);
    if (len < m_len) {
      m_len = (int) len;
      m_out.reset();
      m_out.write(m_data, 0, m_len);
    }
    if (m_pos > len)
      m_pos = (int) len;
  }

  public void flush() throws IOException {
    m_out.flush();
  }

  public void close() throws IOException {
    m_closed = true;
  }

  private void checkOpen() throws IOException {
    if (m_closed)
      throw new IOException("stream is closed");
  }

  private void ensureCapacity(int needed) {
    if (needed > m_data.length) {
      long newCap = Math.max(Math.max((long) m_data.length * 2, needed), 64);
      m_data = Arrays.copyOf(m_data, (int) Math.min(newCap, MAX_LENGTH));
    }
  }
}
