/*
 * Stand-in for the JAI codec library's file stream (outside code, not available here):
 * a SeekableStream reading a file through RandomAccessFile.
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a file through a read-only RandomAccessFile whose file pointer is the stream position; a
 * bulk read loops until len bytes are read or the file ends.
 */
public class FileSeekableStream extends SeekableStream {

  private final RandomAccessFile file;

  public FileSeekableStream(File f) throws IOException {
    this.file = new RandomAccessFile(f, "r");
  }

  public long getFilePointer() throws IOException {
    return file.getFilePointer();
  }

  public void seek(long pos) throws IOException {
    file.seek(pos);
  }

  public long length() throws IOException {
    return file.length();
  }

  public int read() throws IOException {
    return file.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int done = 0;
    while (done < len) {
      int n = file.read(b, off + done, len - done);
      if (n < 0) {
        break;
      }
      done += n;
    }
    return done == 0 ? -1 : done;
  }

  public long skip(long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    long pos = file.getFilePointer();
    long target = Math.min(pos + n, file.length());
    if (target <= pos) {
      return 0;
    }
    file.seek(target);
    return target - pos;
  }

  public int available() throws IOException {
    long left = file.length() - file.getFilePointer();
    return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, left));
  }

  public void close() throws IOException {
    file.close();
  }
}
