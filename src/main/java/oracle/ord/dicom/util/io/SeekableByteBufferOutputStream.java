/*
 * Random-access output stream over a ByteBufferOutputStream. seek only records a target, and the
 * move happens on the next write, truncate or close. A move closes the inner stream, keeps the
 * buffers before the target, and chains the later buffers, leftover space and allocator as the
 * allocator of a new inner stream, so later writes overwrite existing bytes in place. pos is where
 * the next byte goes and length is the furthest end written.
 */
package oracle.ord.dicom.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.util.iter.CompositeIterator;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.media.jai.io.SeekableOutputStream;

public class SeekableByteBufferOutputStream extends SeekableOutputStream {

  private boolean closed = false;
  private long length = 0;
  private long pos = 0;
  /**
   * Pending seek target; -1 means none.
   */
  private long seekPos = -1;
  private ByteBufferOutputStream out;
  
  public SeekableByteBufferOutputStream(ByteBufferOutputStream out) {
    this.out = out;
    long length = out.length();
    this.length = length;
    this.pos = length;
  }
  
  public SeekableByteBufferOutputStream(int block_size) {
    this(new ByteBufferOutputStream(block_size));
  }
  
  public SeekableByteBufferOutputStream() {
    this(new ByteBufferOutputStream());
  }
  
  public List<ByteBuffer> getBuffer() {
    if(!closed)
      throw new IllegalStateException();
    return out.getBuffer();
  }
  
  public void close() throws IOException {
    if(closed)
      return;
    doSeek();
    // Applies any pending seek, then moves to the end, so the buffer list ends at the stream's
    // length before the inner stream is closed.
    seek(length);
    doSeek();
    out.close();
    closed = true;
  }

  public long length() throws IOException {
    return length;
  }

  /**
   * A pending seek counts as the pointer even though the inner stream has not moved yet.
   */
  public long getFilePointer() throws IOException {
    if(seekPos >= 0)
      return seekPos;
    return pos;
  }

  public void seek(long newPos) throws IOException {
    checkClosed();
    if(newPos < 0)
      throw new IOException();
    seekPos = newPos;
  }

  private void doSeek() throws IOException {
    if(seekPos < 0)
      return;
    doSeek(seekPos);
    seekPos = -1;
  }
  
  private void doSeek(long newPos) throws IOException {
    if(newPos == pos)
      return;
    
    out.close();

    List<ByteBuffer> bufs = out.getBuffer();
    ByteBuffer r = out.getRemaining();
    Iterator<ByteBuffer> iter = out.getAllocator();
    Iterator<ByteBuffer> alloc;
    if(r == null)
      alloc = iter;
    else
      alloc = CompositeIterator.newInstance(Collections.singletonList(r).iterator(), iter);
    
    long p = 0;
    List<ByteBuffer> newBufs;
    Iterator<ByteBuffer> iter1;
    // Forward moves keep the list and walk on from pos through the upcoming buffers. Backward
    // moves start a new list and walk from offset 0 through all existing buffers, then the
    // allocator.
    if(newPos > pos) {
      p = pos;
      newBufs = bufs;
      iter1 = alloc;
    } else {
      newBufs = new LinkedList<ByteBuffer>();
      iter1 = CompositeIterator.newInstance(bufs.iterator(), alloc);
      if(newPos == 0) {
        pos = 0;
        out = new ByteBufferOutputStream(newBufs, iter1);
        return;
      }
    }

    ByteBuffer buf = null;
    long endPos;
    // Buffers that end before the target are kept whole, e.g. 1024-byte buffers and target 2500
    // keep two and stop in the third with p at 2048.
    while(true) {
      buf = iter1.next().duplicate();
      int remaining = buf.remaining();
      endPos = p + remaining;
      if(endPos >= newPos)
        break;
      else {
        p = endPos;
        newBufs.add(buf);
      }
    }
    
    if(endPos == newPos) {
      newBufs.add(buf);
      pos = newPos;
      length = Math.max(pos, length);
      out = new ByteBufferOutputStream(newBufs, iter1);
      return;
    }
    
    ObjectRef<ByteBuffer> head = new ObjectRef<ByteBuffer>(null);
    ObjectRef<ByteBuffer> tail = new ObjectRef<ByteBuffer>(null);
    long delta = newPos - p;
    if(delta > Integer.MAX_VALUE)
      throw new IllegalStateException();
    // Splits that buffer at the target; the head is kept, and the tail is sliced to position 0,
    // which the new stream's allocator check requires, and becomes its first buffer.
    ByteBufferUtil.split(buf, (int)delta, head, tail);

    newBufs.add(head.get());
    pos = newPos;
    length = Math.max(pos, length);
    out = new ByteBufferOutputStream(newBufs, CompositeIterator.newInstance(Collections.singletonList(tail.get().slice()).iterator(), iter1));
  }

  public void truncate(long len) throws IOException {
    checkClosed();
    if(len < 0 || len > length)
      throw new IOException();
    if(len == length)
      return;
    
    // Saved before seek(len) replaces it; afterwards it is restored, clamped to the new length,
    // e.g. 900 with len 500 becomes 500.
    long orig_pos = getFilePointer();
    seek(len);
    doSeek();
    out.close();
    List<ByteBuffer> bufs = out.getBuffer();
    Iterator<ByteBuffer> alloc = out.getAllocator();
    long diff = length - len;
    while(true) {
      ByteBuffer b = alloc.next();
      int size = b.limit();
  
      if(diff <= size) {
        length = len;
        out = new ByteBufferOutputStream(bufs, alloc);
        long newPos = Math.min(orig_pos, length);
        seek(newPos);
        doSeek();
        return;
      } else {
        diff -= size;
      }
    }
  }
  
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    checkClosed();
    doSeek();
    out.write(b, off, len);
    updatePosAndLength(len);
  }

  @Override
  public void write(int b) throws IOException {
    checkClosed();
    doSeek();
    out.write(b);
    updatePosAndLength(1);
  }

  private void checkClosed() throws IOException {
    if(closed)
      throw new IOException("The stream is closed!");
  }

  /**
   * Only the part of the l bytes written at pos that goes past the old end extends the length,
   * e.g. length 100, pos 90, writing 20 gives length 110 and pos 110.
   */
  private void updatePosAndLength(long l) {
    long diff = length - pos;
    if(l > diff) {
      length += (l - diff);
      pos = length;
    } else {
      pos += l;
      // Otherwise, the length hasn't changed
    }
  }
}
