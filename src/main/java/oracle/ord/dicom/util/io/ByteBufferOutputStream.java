/*
 * Collects written bytes into a list of ByteBuffers taken from an allocator iterator, filling each
 * buffer before taking the next and flipping it once full so it is ready for reading. After
 * close(), the caller can take the list, the unused tail of the last buffer and the allocator, and
 * continue writing into the same storage with a new stream. Those getters throw until the stream
 * is closed.
 */
package oracle.ord.dicom.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.util.ref.ObjectRef;

public class ByteBufferOutputStream extends OutputStream {

  private long length = 0;
  private boolean closed = false;
  private final List<ByteBuffer> bufs;
  private final Iterator<ByteBuffer> alloc;
  /**
   * Buffer being filled; null until a write needs space, so a new buffer is only allocated when a
   * byte actually arrives.
   */
  private ByteBuffer current = null;
  /**
   * Set by close to the unwritten part of the last buffer, so that space can be handed on.
   */
  private ByteBuffer remaining = null;
  
  public ByteBufferOutputStream(List<ByteBuffer> bufDest, Iterator<ByteBuffer> alloc) {
    this.bufs = bufDest;
    this.alloc = alloc;
  }
  
  public ByteBufferOutputStream(List<ByteBuffer> bufDest, int size) {
    this(bufDest, new Allocator(size));
  }
  
  public ByteBufferOutputStream(List<ByteBuffer> bufDest) {
    this(bufDest, Allocator.DEFAULT);
  }
  
  public ByteBufferOutputStream(int size) {
    this(new LinkedList<ByteBuffer>(), size);
  }
  
  public ByteBufferOutputStream() {
    this(new LinkedList<ByteBuffer>());
  }
  
  /**
   * Endless source of new heap buffers of one fixed size.
   */
  public static class Allocator implements Iterator<ByteBuffer> {

    private final int size;
    public static final Allocator DEFAULT = new Allocator(1024);
    
    public Allocator(int size) {
      this.size = size;
    }
    
    public boolean hasNext() {
      return true;
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    public ByteBuffer next() {
      return ByteBuffer.allocate(size);
    }
  }
  
  public long length() {
    return length;
  }
  
  @Override
  public void close() throws IOException {
    if(closed)
      return;
    closed = true;
    if(current != null) {
      if(current.hasRemaining()) {
        // slice() covers position to limit, i.e. the unused bytes, so it must come before
        // clearCurrent, whose flip lowers the limit to the bytes written.
        ByteBuffer rest = current.slice();
        remaining = rest;
      }
      clearCurrent();
    }
  }

  public List<ByteBuffer> getBuffer() {
    if(!closed)
      throw new IllegalStateException();
    return bufs;
  }

  public ByteBuffer getRemaining() {
    if(!closed)
      throw new IllegalStateException();
    return remaining;
  }
  
  public Iterator<ByteBuffer> getAllocator() {
    if(!closed)
      throw new IllegalStateException();
    return alloc;
  }
  
  @Override
  public void write(byte[] b, int off, int blen) throws IOException {
    checkClosed();
    if(blen == 0)
      return;

    ObjectRef<ByteBuffer> head = new ObjectRef<ByteBuffer>(null);
    ObjectRef<ByteBuffer> tail = new ObjectRef<ByteBuffer>(null);
    // The wrapped input is cut to fit each target buffer's free space, e.g. 3000 bytes into empty
    // 1024-byte buffers go in as 1024, 1024 and 952.
    ByteBuffer buf = ByteBuffer.wrap(b, off, blen).asReadOnlyBuffer();
    while(true) {
      int len = buf.remaining();
      ByteBuffer current = current();
      int remaining = current.remaining();
      if(len <= remaining) {
        current.put(buf);
        length += len;
        if(!current.hasRemaining())
          clearCurrent();
        return;
      }

      ByteBufferUtil.split(buf, remaining, head, tail);
      current.put(head.get());
      length += remaining;
      buf = tail.get();
      clearCurrent();
      head.set(null);
      tail.set(null);
    }
  }
  
  @Override
  public void write(int b) throws IOException {
    checkClosed();
    ByteBuffer current = current();
    current.put((byte)b);
    length += 1;
    if(!current.hasRemaining())
      clearCurrent();
  }
  
  private void clearCurrent() {
    current.flip();
    current = null;
  }
  
  private ByteBuffer current() {
    if(current == null) {
      current = alloc.next();
      // An allocated buffer must be empty at position 0 and have room, because flip later treats
      // everything before the position as written data.
      if(current == null || !current.hasRemaining() || current.position() != 0)
        throw new IllegalStateException();
      bufs.add(current);
    }
    return current;
  }
  
  private void checkClosed() throws IOException {
    if(closed)
      throw new IOException("The stream is closed!");
  }
}
