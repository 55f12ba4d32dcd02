/*
 * Part of the stand-in for the JAI codec library (outside code, not available here): the
 * seekable view of a plain InputStream that SeekableStream.wrapInputStream returns. What has
 * been read from the source is kept in memory blocks, so any earlier position can be read again.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class MemoryCacheSeekableStream extends SeekableStream {

  private static final int BLOCK_SHIFT = 16;
  private static final int BLOCK_SIZE = 1 << BLOCK_SHIFT;
  private static final int BLOCK_MASK = BLOCK_SIZE - 1;

  private InputStream src;
  private final List<byte[]> blocks = new ArrayList<byte[]>();
  private long cached = 0L;
  private long pointer = 0L;
  private boolean eof = false;

  MemoryCacheSeekableStream(InputStream src) {
    this.src = src;
  }

  /** Reads from the source until pos bytes are cached or the source ends; returns the cached length. */
  private long cacheUpTo(long pos) throws IOException {
    while (cached < pos && !eof) {
      int blk = (int) (cached >>> BLOCK_SHIFT);
      if (blk == blocks.size()) {
        blocks.add(new byte[BLOCK_SIZE]);
      }
      byte[] block = blocks.get(blk);
      int off = (int) (cached & BLOCK_MASK);
      int n = src.read(block, off, BLOCK_SIZE - off);
      if (n < 0) {
        eof = true;
      } else {
        cached += n;
      }
    }
    return cached;
  }

  public long getFilePointer() {
    return pointer;
  }

  public void seek(long pos) throws IOException {
    if (pos < 0) {
      throw new IOException("negative seek position: " + pos);
    }
    pointer = pos;
  }

  public int read() throws IOException {
    if (cacheUpTo(pointer + 1) <= pointer) {
      return -1;
    }
    byte[] block = blocks.get((int) (pointer >>> BLOCK_SHIFT));
    int c = block[(int) (pointer & BLOCK_MASK)] & 0xff;
    pointer++;
    return c;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    long avail = cacheUpTo(pointer + len) - pointer;
    if (avail <= 0) {
      return -1;
    }
    int n = (int) Math.min(len, avail);
    int done = 0;
    while (done < n) {
      byte[] block = blocks.get((int) (pointer >>> BLOCK_SHIFT));
      int boff = (int) (pointer & BLOCK_MASK);
      int count = Math.min(n - done, BLOCK_SIZE - boff);
      System.arraycopy(block, boff, b, off + done, count);
      done += count;
      pointer += count;
    }
    return n;
  }

  public long skip(long n) throws IOException {
    if (n <= 0) {
      return 0;
    }
    long target = Math.min(pointer + n, cacheUpTo(pointer + n));
    long skipped = Math.max(0L, target - pointer);
    pointer += skipped;
    return skipped;
  }

  public int available() throws IOException {
    long inCache = cached - pointer;
    if (inCache > 0) {
      return (int) Math.min(Integer.MAX_VALUE, inCache);
    }
    return eof || src == null ? 0 : src.available();
  }

  public void close() throws IOException {
    if (src != null) {
      src.close();
      src = null;
    }
    eof = true;
    blocks.clear();
    cached = 0L;
  }
}
