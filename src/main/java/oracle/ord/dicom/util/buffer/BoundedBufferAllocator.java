package oracle.ord.dicom.util.buffer;

import java.nio.ByteBuffer;
import java.util.HashSet;

import oracle.ord.dicom.util.hash.HashWrapper;

/**
 * An allocator for ByteBuffers that has a 'capacity' that decreases as buffers are allocated.
 * If a requested buffer would exceed the capacity, a buffer of a smaller size is returned.
 * If no more space is available in the buffer, no buffer is returned.
 */
public class BoundedBufferAllocator {

  private long remaining;

  private final HashSet<HashWrapper<ByteBuffer> > buffers;

  /** 
   * Construct a BoundedBufferAllocator with the given capacity.
   *
   * @param maxCapacity  The maximum number of bytes that can be allocated by this buffer.
   */
  public BoundedBufferAllocator (long maxCapacity) {
    buffers = new HashSet<HashWrapper<ByteBuffer> > ();
    remaining = maxCapacity;
  }

  /**
   * Compute the number of bytes remaining that can be allocated.
   *
   * @return the number of bytes remaining.
   */
  public long remaining () {
    return remaining;
  }

  /**
   * Allocate a buffer of the given size.
   *
   * @param rsize   The requested size of the buffer.
   * @return        A buffer of length no more than the specified limit.
   */
  public ByteBuffer allocate (int rsize) {
    if (0 == remaining) { return null; }
    long size = Math.min (remaining, rsize);
    ByteBuffer ret = ByteBuffer.allocate ((int)size);
    remaining -= size;
    buffers.add (HashWrapper.wrap(ret));
    return ret;
  }

  /**
   * Allocate a buffer of exactly the given size, if possible.
   *
   * @param size    The requested size of the buffer.
   * @return        The ByteBuffer, or null if capacity was insufficient.
   */
  public ByteBuffer allocateExact (int size) {
    if (size > remaining) { return null; }
    return allocate (size);
  }

  /**
   * Return the given buffer to the allocator, allowing additional allocations.
   *
   * @param buffer    The given buffer.
   * @throws IllegalArgumentException If the buffer was not allocated by this.
   */
  public void reclaim (ByteBuffer buffer) {
    HashWrapper<ByteBuffer> wrapper = HashWrapper.wrap(buffer);
    if (!buffers.contains (wrapper)) {
      throw new IllegalArgumentException ();
    }
    remaining += buffer.capacity();
    buffers.remove (wrapper);
  }

}
