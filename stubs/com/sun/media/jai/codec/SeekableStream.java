/*
 * Stand-in for the JAI codec library's seekable input stream (outside code, not available here):
 * an InputStream that can move its read position back and forth, with the DataInput readers
 * (big endian) and the little-endian reader the callers use.
 */
package com.sun.media.jai.codec;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An abstract InputStream built on seek and getFilePointer, from which mark, reset, skip and the
 * DataInput readers follow: multi-byte values are combined from single-byte reads, big endian
 * except readUnsignedIntLE, and the fixed-size readers throw EOFException when the stream ends
 * early.
 */
public abstract class SeekableStream extends InputStream implements DataInput {

  private long markPos = -1L;

  protected SeekableStream() {
  }

  /**
   * Wraps a plain stream. The bytes read from it are kept in memory, so the result can seek
   * back to any position already read and forward to any position the stream reaches.
   */
  public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) {
    // The canSeekBackwards argument is ignored in this stub: any stream that is not already a
    // SeekableStream goes into the memory cache, whereas JAI gives a forward-only stream when the
    // argument is false.
    if (is instanceof SeekableStream) {
      return (SeekableStream) is;
    }
    return new MemoryCacheSeekableStream(is);
  }

  public abstract long getFilePointer() throws IOException;

  public abstract void seek(long pos) throws IOException;

  public abstract int read() throws IOException;

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    int n = 0;
    while (n < len) {
      int c = read();
      if (c < 0) {
        break;
      }
      b[off + n++] = (byte) c;
    }
    return n == 0 ? -1 : n;
  }

  public long skip(long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    seek(getFilePointer() + n);
    return n;
  }

  public boolean markSupported() {
    return true;
  }

  public synchronized void mark(int readLimit) {
    try {
      markPos = getFilePointer();
    } catch (IOException e) {
      markPos = -1L;
    }
  }

  public synchronized void reset() throws IOException {
    if (markPos < 0) {
      throw new IOException("reset without mark");
    }
    seek(markPos);
  }

  // DataInput

  public final void readFully(byte[] b) throws IOException {
    readFully(b, 0, b.length);
  }

  public final void readFully(byte[] b, int off, int len) throws IOException {
    int n = 0;
    while (n < len) {
      int count = read(b, off + n, len - n);
      if (count < 0) {
        throw new EOFException();
      }
      n += count;
    }
  }

  public int skipBytes(int n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    return (int) skip(n);
  }

  public final boolean readBoolean() throws IOException {
    return readUnsignedByte() != 0;
  }

  public final byte readByte() throws IOException {
    return (byte) readUnsignedByte();
  }

  public final int readUnsignedByte() throws IOException {
    int c = read();
    if (c < 0) {
      throw new EOFException();
    }
    return c;
  }

  public final short readShort() throws IOException {
    return (short) readUnsignedShort();
  }

  public final int readUnsignedShort() throws IOException {
    int c1 = readUnsignedByte();
    int c2 = readUnsignedByte();
    return (c1 << 8) | c2;
  }

  public final char readChar() throws IOException {
    return (char) readUnsignedShort();
  }

  public final int readInt() throws IOException {
    int c1 = readUnsignedByte();
    int c2 = readUnsignedByte();
    int c3 = readUnsignedByte();
    int c4 = readUnsignedByte();
    return (c1 << 24) | (c2 << 16) | (c3 << 8) | c4;
  }

  public final long readLong() throws IOException {
    long hi = readInt() & 0xffffffffL;
    long lo = readInt() & 0xffffffffL;
    return (hi << 32) | lo;
  }

  public final float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }

  public final double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  public final String readLine() throws IOException {
    StringBuilder sb = new StringBuilder();
    int c = read();
    if (c < 0) {
      return null;
    }
    while (c >= 0 && c != '\n') {
      if (c == '\r') {
        long pos = getFilePointer();
        if (read() != '\n') {
          seek(pos);
        }
        break;
      }
      sb.append((char) c);
      c = read();
    }
    return sb.toString();
  }

  public final String readUTF() throws IOException {
    return DataInputStream.readUTF(this);
  }

  /** Reads four bytes, least significant first, as an unsigned value. */
  public final long readUnsignedIntLE() throws IOException {
    long c1 = readUnsignedByte();
    long c2 = readUnsignedByte();
    long c3 = readUnsignedByte();
    long c4 = readUnsignedByte();
    return (c4 << 24) | (c3 << 16) | (c2 << 8) | c1;
  }
}
