package oracle.ord.dicom.util.buffer;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.ref.ObjectRef;

/**
 * Utility class for partitioning buffers
 */
public class BufferPartitioner {

  /**
   * Represents a partition within a list of buffers.
   *
   * @param <T> The implementation of the buffer container used.
   * @see BufferPartitioner#partition(Iterator, Iterator)
   */
  public interface Partition<T extends Collection<ByteBuffer>> {

    /**
     * Retrieve the collection receiving the buffers of this partition.
     */
    public T collection();

    /**
     * Retrieve the capacity remaining in this partition.
     */
    public NumberValue<?> capacity ();

    /**
     * Notify this partition of the number of bytes added to its collection.
     *
     * @param used   the 'used' limit reported by the call to partition.
     */
    public void setLimit(NumberValue<?> used);
  }

  /**
   * Partition the byte buffer source into chunks.
   *
   * @param source             The source of byte buffers.
   * @param partitionFactory   The source of partitions to fill.
   * @return                   The iterator representing the partitions.
   * @see #partition(ByteBuffer, Iterator, Collection, NumberValue, ObjectRef)
   */
  public static <T extends Collection<ByteBuffer>, P extends Partition<T>>
      Iterator<P> partition(final Iterator<ByteBuffer> source, final Iterator<P> partitionFactory) {

    return new Iterator<P> () {

      private ByteBuffer buf = null;
      private final ObjectRef<NumberValue<?> > used = new ObjectRef<NumberValue<?> >(null);

      public boolean hasNext () {
        boolean last = (null == buf || !buf.hasRemaining()) && !source.hasNext();
        return !last;
      }

      public P next () {
        if (!hasNext()) { throw new NoSuchElementException (); }
        final P partition = partitionFactory.next();
        final T dest = partition.collection();
        final NumberValue<?> limit = partition.capacity();
        used.set(null);
        buf = partition (buf, source, dest, limit, used);
        partition.setLimit(used.get()) ;
        return partition;
      }

      public void remove () {
        throw new UnsupportedOperationException ();
      }
    };
  }

  /**
   * Partition the given list of ByteBuffers in a single partition.
   *
   * @param rest      First buffer to put in this partition (<code>null</code> if none)
   * @param iter      Source of bytebuffers
   * @param dest      Destination collection of the partition's buffers
   * @param maxLen    The maximum number of bytes to include.
   * @param added     An object-reference. On return, will set `added.get()` to
   *                  the number of bytes consumed by this operation.
   *
   * @return         The remainder of the buffers containing bytes outside of the partition.
   */
  public static ByteBuffer partition(ByteBuffer rest, Iterator<ByteBuffer> iter, Collection<ByteBuffer> dest, NumberValue<?> maxLen, ObjectRef<NumberValue<?> > added) {

    NumberValue<?> remaining = maxLen;
    rest = nextNonemptyBuffer (rest, iter);
    if (null == rest) {
      added.set(ZeroValue.instance);
      return null;
    }

    while (true) {
      NumberValue<?> buflen = IntegerValue.valueOf(rest.remaining());
      rest = addBuffer (rest, dest, remaining);
      NumberValue<?> used = (rest == null) ? buflen : remaining;
      remaining = NumberUtil.subtract(remaining, used);
      if (NumberCompare.compare(remaining, ZeroValue.instance) <= 0) {
        break;
      }
      if (rest != null) {
        continue;
      }
      rest = nextNonemptyBuffer (null, iter);
      if (null == rest) {
        break;
      }
    }

    added.set(NumberUtil.subtract (maxLen, remaining));
    return rest;
  }

  private static ByteBuffer nextNonemptyBuffer (ByteBuffer buf, Iterator<ByteBuffer> iter) {
    while ((buf == null || !buf.hasRemaining()) && iter.hasNext()) {
      buf = iter.next();
    }
    return (buf == null || !buf.hasRemaining()) ? null : buf.slice();
  }


  /**
   * Add the given buffer to the list.
   * If some portion of the buffer will extend past `maxLen`, then the first `maxLen` bytes are 
   * added to the list, and the second part is returned as the remainder to be handled.
   * Else, null is returned.
   *
   * @param toAdd      The ByteBuffer to add to `dest`.
   * @param dest       The destination list of bytebuffers.
   * @param maxLen     The maximum number of bytes of `toAdd` to add.
   * @return           The unadded remainder, or `null` if nothing left over.
   */
  public static ByteBuffer addBuffer (ByteBuffer toAdd, Collection<ByteBuffer> dest, NumberValue<?> maxLen) {
    toAdd = toAdd.slice();
    ByteBuffer rest = null;
    final NumberValue<?> toAdd_len = IntegerValue.valueOf(toAdd.remaining());
    if (NumberCompare.compare(maxLen, toAdd_len) < 0) {
      int msgLen = maxLen.getValue().intValue();
      rest = toAdd.asReadOnlyBuffer();
      toAdd.limit(msgLen);
      rest.position(msgLen) ;
      rest = rest.slice();
    }
    dest.add (toAdd);
    return rest;
  }

}
