/*
 * Static helpers that treat an array or list of ByteBuffers as one byte sequence addressed by
 * absolute offsets. Offsets run from index 0 of each buffer up to its limit, and reads use
 * absolute get, so buffer positions are not changed. getUInt and getByte pass the shared get loop
 * a write-only list that packs the incoming bytes into their result.
 */
package oracle.ord.dicom.util.io;

import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.ord.dicom.util.ref.ByteRef;
import oracle.ord.dicom.util.ref.LongRef;
import oracle.ord.dicom.util.ref.ObjectRef;

public class ByteBufferUtil {

  public static long length(ByteBuffer[] bufs) {
    return length(Arrays.asList(bufs));
  }
  
  public static long length(List<ByteBuffer> bufs) {
    long size = 0;
    Iterator<ByteBuffer> iter = bufs.iterator();
    while(iter.hasNext()) {
      int s = size(iter.next());
      size += s;
      // The running total is a long; a negative value shows that it has wrapped.
      if(size < 0 || s < 0)
        throw new IllegalArgumentException("Overflow encountered computing buffer length!");
    }
    return size;
  }
  
  /**
   * Uses the limit, not remaining, so a buffer's size ignores its current position.
   */
  public static int size(ByteBuffer buf) {
    return buf.limit();
  }

  public static void get(ByteBuffer[] bufs, final List<Byte> l, int off, int size) {
    get(Arrays.asList(bufs), l, off, size);
  }

  public static void get(List<ByteBuffer> bufs, final List<Byte> l, int off, int size) {
    get(bufs.iterator(), l, off, size);
  }

  private static void get(Iterator<ByteBuffer> bufs, final List<Byte> l, int off, int size) {
    while(size != 0) {
      if(!bufs.hasNext()) {
        // Thrown when the buffers end before size bytes have been collected.
        throw new NoSuchElementException("Insufficient buffer size for get: " + size + " bytes remaining");
      }
      ByteBuffer b = bufs.next();
      int b_size = size(b);
      // Whole buffers before the offset are skipped, e.g. off 10 over buffers of size 4 and 8
      // skips the first and starts at index 6 of the second.
      if(off >= b_size) {
        off -= b_size;
      } else {
        // Takes as much as this buffer holds past the offset; the rest of size comes from the
        // following buffers.
        int max_get = Math.min(size, b_size - off);
        int end_pos = max_get + off;
        for(int i = off; i < end_pos; i++)
          l.add(b.get(i));
        size -= max_get;
        // the following buffer is read from its start
        off = 0;
      }
    }
  }

  public static long getUInt(ByteBuffer[] bufs, int off) {
    return getUInt(Arrays.asList(bufs), off);
  }

  /**
   * Reads 4 bytes at off as an unsigned little-endian 32-bit value, e.g. bytes 01 02 03 04 give
   * 0x04030201.
   */
  public static long getUInt(List<ByteBuffer> bufs, int off) {
    LongRef l = new LongRef(0l);
    get(bufs, new AbstractList<Byte>() {

      private int index = 0;

      @Override
      public boolean add(Byte b) {
        if(index > 3)
          throw new IllegalStateException();
        long v = l.get();
        long input = b & 0xFF;
        // Each byte is shifted by 8 times its arrival index, so the first byte ends up least
        // significant.
        l.set(v | (input << (8 * index)));
        index++;
        return true;
      }

      public int size() { throw new UnsupportedOperationException(); }
      public Byte get(int i) { throw new UnsupportedOperationException(); }
    }, off, 4);

    return l.get();
  }

  public static byte getByte(ByteBuffer[] bufs, int off) {
    return getByte(Arrays.asList(bufs), off);
  }

  public static byte getByte(List<ByteBuffer> bufs, int off) {
    ByteRef l = new ByteRef((byte)0);
    get(bufs, new AbstractList<Byte>() {

      private boolean done = false;

      @Override
      public boolean add(Byte b) {
        // The list accepts exactly one byte, matching the size of 1 passed to get.
        if(done)
          throw new IllegalStateException();
        l.set(b);
        done = true;
        return true;
      }
      
      public int size() { throw new UnsupportedOperationException(); }
      public Byte get(int i) { throw new UnsupportedOperationException(); }
    }, off, 1);

    return l.get();
  }
  
  /**
   * Splits b's remaining bytes at len into two duplicates that share its content: head covers
   * position to position+len and tail the rest, while b itself is left unchanged. E.g. 10
   * remaining with len 4 gives a 4-byte head and a 6-byte tail.
   */
  public static void split(ByteBuffer b, int len, ObjectRef<ByteBuffer> head, ObjectRef<ByteBuffer> tail) {
    if(b.remaining() < len)
      throw new IllegalArgumentException();

    ByteBuffer h = b.duplicate();
    ByteBuffer t = b.duplicate();
    h.limit(h.position() + len);
    t.position(t.position() + len);
    head.set(h);
    tail.set(t);
  }
  
  public static void rewind(ByteBuffer[] bufs) {
    rewind(Arrays.asList(bufs));
  }
  
  /**
   * Sets each position back to 0 so the buffers can be read again from the start.
   */
  public static void rewind(List<ByteBuffer> bufs) {
    for(ByteBuffer b : bufs)
      b.rewind();
  }
}
