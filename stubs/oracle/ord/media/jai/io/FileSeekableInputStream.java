/*
 * Stand-in for the imaging library's file input stream (outside code, not available here): a
 * seekable input stream over a file, read through a RandomAccessFile.
 */
package oracle.ord.media.jai.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import oracle.ord.media.io.SeekableInputStream;

public class FileSeekableInputStream extends InputStream implements SeekableInputStream {

  private final RandomAccessFile m_file;

  public FileSeekableInputStream(File file) throws IOException {
    m_file = new RandomAccessFile(file, "r");
  }

  public int read() throws IOException {
    return m_file.read();
  }

  public int read(byte[] b) throws IOException {
    return m_file.read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return m_file.read(b, off, len);
  }

  /** Skips up to n bytes, never past the end of the file. */
  public long skip(long n) throws IOException {
    if (n <= 0)
      return 0;
    long pos = m_file.getFilePointer();
    long newPos = Math.min(pos + n, Math.max(pos, m_file.length()));
    m_file.seek(newPos);
    return newPos - pos;
  }

  public int available() throws IOException {
    long left = m_file.length() - m_file.getFilePointer();
    return (int) Math.max(0, Math.min(left, Integer.MAX_VALUE));
  }

  public void seek(long pos) throws IOException {
    m_file.seek(pos);
  }

  public long getFilePointer() throws IOException {
    return m_file.getFilePointer();
  }

  public void close() throws IOException {
    m_file.close();
  }
}
