/*
 * A fixed-capacity FIFO byte buffer over one array, where firstPos marks the head, addPos the next
 * free slot and size the element count. Every index step goes through inc, which wraps modulo the
 * array length. Adds write at addPos and advance it with incAddPos, while removes and drops
 * advance firstPos with incFirstPos; both helpers also adjust size, so the three fields always
 * move together and addPos stays equal to (firstPos + size) modulo capacity. Bulk transfers are
 * split into the run up to the array end and a wrapped remainder copied from index 0. The peek and
 * replace methods read or overwrite in place without moving the head, and out-of-range requests
 * raise QueueSizeException.
 */
package oracle.ord.dicom.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
  * Implements a simple circular byte array, wrapping byte[].
  *  <p/>
  *  This is simply a FIFO Queue which internally handles
  *  wrap-around. Elements can be peeked at any offset without
  *  copying them out of the queue, and removed later in one chunk.
  */


public class CircularArrayQueue
{

    /**
     *  Creates a queue backed by an array of the given size.
     */
    public CircularArrayQueue(int size)
    {
        // The array length is the fixed capacity; nothing ever reallocates it, so a full queue
        // refuses single adds and truncates bulk adds.
        array = new byte[size];
    }

    /**
     * Length of the backing array.
     */
    public int getCapacity()
    {
        return (array.length);
    }

    /**
     *  Free Space
     */
    public int remainingCapacity()
    {
        // Always between 0 and capacity, because size is never pushed past the array length by the
        // add paths.
        return (getCapacity() - getSize());
    }

    /**
     *  Is it full?
     */
    public boolean isFull()
    {
        return ((size) == getCapacity());
    }

    /**
     *  Anything in it?
     */
    public boolean isEmpty()
    {
        return (size == 0);
    }

    /**
     *  Number of real elements in it.
     */
    public int getSize()
    {
        return (size);
    }

    /**
     *  <p>
     *    Look at the element at the front of the queue, without
     *    removing it.
     *  </p>
     *  <p>
     *    If the queue is empty, a QueueSizeException is thrown.
     *  </p>
     *
     *  @return  the head of the queue.
     **/
    public byte peek()
    {
        return(peek(0));
    }

    /**
     *  <p>
     *    Look at the element at the specified index within the
     *    queue, without removing it.  peek(0)
     *    is equivalent to peek().
     *  </p>
     *  <p>
     *    if the specified position is beyond the bounds of the
     *    queue, a QueueSizeException is thrown.
     *  </p>
     *
     *  @param  offset  offset to begin peeking.
     *  @return  the element at the specified position in this queue.
     **/
    public byte peek(int offset)
    {
        ensureSize(offset + 1);
        // The logical offset is mapped to a physical slot, e.g. capacity 8, firstPos 6, offset 3
        // gives (6+3)%8 = 1.
        return array[inc(firstPos, offset)];
    }

    /**
     *  <p>
     *    Replace the element at the specified position in this queue,
     *    with the specified element.
     *  </p>
     *  <p>
     *    If the specified position is beyond the bounds of the
     *    queue, a QueueSizeException is thrown.
     *  </p>
     *  @param  offset  index of the element to be replaced.
     *  @param  element  the new element.
     **/
    public void replace(int offset, byte element)
    {
        ensureSize(offset + 1);
        // Overwrites in place; neither size nor the head changes, so replace only touches elements
        // already in the queue.
        array[inc(firstPos, offset)] = element;
    }

    /**
     *  <p>
     *    Remove and return an element from the head of the queue.
     *  </p>
     *  <p>
     *    If the queue is empty, a QueueSizeException is thrown.
     *  </p>
     *
     *  @return  the head of the queue.
     **/
    public byte remove()
    {
        // peek throws on an empty queue before incFirstPos runs, so a failed remove leaves the
        // head and size unchanged.
        byte o = peek();
        incFirstPos(1);
        return o;
    }

    /**
     *  <p>
     *    Behaves in the same fashion as peek(),
     *    except that it will attempt to copy multiple elements from
     *    the queue into the specified array; returning the number of objects
     *    copied. If fewer than the requested number of elements are
     *    available after the offset, only those are copied.
     *    (remainder of the destination array untouched)
     *  </p>
     *
     *  @param  offset  
     *    least index of the queue from which the source data begins.
     *  @param  dest  the destination array.
     *  @param  destOffset
     *    least index of the destination array from which 
     *    the destination data begins.
     *  @param  sizeRequested  number of objects to be copied.
     *  @return  the number of elements copied.
     **/
    public int peek(int offset, byte [] dest, int destOffset, int sizeRequested)
    {
        // Only offset itself must exist, not offset+1, so offset equal to getSize() is accepted
        // and copies nothing.
        ensureSize(offset);
        int start = inc(firstPos, offset);

        // Limit to what the queue holds, then to what lies before the end of the array
        final int requested = Math.min(sizeRequested, getSize() - offset);
        // Example: capacity 8, firstPos 6, size 5, offset 0, request 10 gives requested 5 and
        // actual 2 (slots 6 and 7), so the next copy takes 3 bytes from slots 0 to 2.
        final int actual = Math.min(requested, getElementsToEnd(start));
        System.arraycopy(array, start, dest, destOffset, actual);

        // Copy the wrapped-around remainder from the start of the array.
        if ((requested-actual) > 0)
        {
            System.arraycopy(array, 0, dest, destOffset+actual,
                    requested-actual);
        }

        // Returns the full clamped count, covering both the pre-wrap and wrapped parts.
        return requested;
    }

    /**
     *  <p>
     *    Same as peek(0, dest, destOffset, sizeRequested).
     *  </p>
     *
     *  @param  dest  the destination array.
     *  @param  destOffset
     *    least index of the destination array from which
     *    the destination data begins.
     *  @param  sizeRequested  number of objects to be copied.
     *  @return  the number of elements copied.
     **/
    public int peek(byte [] dest, int destOffset, int sizeRequested)
    {
        return(peek(0, dest, destOffset, sizeRequested));
    }

    /**
     *  <p>
     *    Behaves in the same fashion as peek(),
     *    except that it will attempt to copy multiple elements from
     *    the queue into the specified stream; returning the number of objects
     *    copied. If fewer than the requested number of elements are
     *    available after the offset, only those are written.
     *  </p>
     *
     *  @param  offset
     *    least index of the queue from which the source data begins.
     *  @param  s  the destination stream.
     *  @param  sizeRequested  number of objects to be copied.
     *  @return  the number of elements copied.
     **/
    public int peek(int offset, OutputStream s, int sizeRequested)
        throws IOException
    {
        // Same bounds rule and split as the array peek, but each part goes to the stream as one
        // write call.
        ensureSize(offset);
        int start = inc(firstPos, offset);

        // Limit to what the queue holds, then to what lies before the end of the array
        final int requested = Math.min(sizeRequested, getSize() - offset);
        final int actual = Math.min(requested, getElementsToEnd(start));
        // The stream receives the bytes before the end of the array first and the wrapped bytes
        // second, preserving queue order.
        s.write(array, start, actual);

        // Write the wrapped-around remainder from the start of the array.
        if ((requested-actual) > 0)
        {
            s.write(array, 0, requested-actual);
        }

        return requested;
    }

    /**
     * Replace/Overwrite elements at the given index
     */
    public int replace(int offset, byte [] src, int srcPos, int length)
    {
        // Only slots already occupied are overwritten; bytes of src beyond getSize() - offset are
        // ignored, and size does not grow.
        ensureSize(offset);
        int start = inc(firstPos, offset);

        // Limit to what the queue holds, then to what lies before the end of the array
        final int requested = Math.min(length, getSize() - offset);
        final int actual = Math.min(requested, getElementsToEnd(start));
        System.arraycopy(src, srcPos, array, start, actual);

        // Copy the wrapped-around remainder into the start of the array.
        if ((requested-actual) > 0)
        {
            System.arraycopy(src, srcPos+actual, array, 0, requested-actual);
        }

        return requested;
    }


    /**
     *  <p>
     *    Behaves in the same way as peek(byte [],int,int),
     *    but also removes the data peeked from the head of the queue.
     *  </p>
     *  @param  dest  the destination array.
     *  @param  destOffset
     *    least index of the destination array from which
     *    the destination data begins.
     *  @param  sizeRequested  number of objects to be copied.
     *  @return  the number of elements copied.
     **/
    public int remove(byte[] dest, int destOffset, int sizeRequested)
    {
        // The head advances by the count actually copied, which may be less than sizeRequested
        // when the queue holds fewer bytes.
        int size = peek(dest, destOffset, sizeRequested);
        incFirstPos(size);
        return size;
    }

    /**
     *  <p>
     *    Behaves in the same way as peek(0, OutputStream, int),
     *    but also removes the data peeked from the head of the queue.
     *  </p>
     *  @param  dest the destination stream.
     *  @param  sizeRequested  number of objects to be copied.
     *  @return  the number of elements copied.
     **/
    public int remove(OutputStream dest, int sizeRequested)
        throws IOException
    {
        // If the stream write throws, incFirstPos is never reached, so the bytes stay queued.
        int size = peek(0, dest, sizeRequested);
        incFirstPos(size);
        return size;
    }


    /**
     * Drops up to the given number of elements from the head of the queue.
     *  @return  the number of elements dropped and removed.
     */
    public int drop(int length)
    {
        // Clamping to getSize() keeps size from going negative on an oversized request.
        final int size = Math.min(length, getSize());
        incFirstPos(size);
        return size;
    }

    /**
     *  Drops all elements of the queue.
     */
    public void empty()
    {
        // After this, firstPos equals addPos and size is 0; the array contents are left as they
        // are.
        drop(getSize());
    }

    /**
     *  Adds a single element to this circular queue.
     */
    public void add(byte b)
    {
        // Throws when full before writing, so a failed add never clobbers the head.
        ensureAvailable(1);
        array[addPos] = b;
        incAddPos(1);
    }

    /**
     *  <p>
     *    Copies as much info as possible from a given byte
     *    array (internally, System.arraycopy)
     *  </p>
     *
     *  @param  source the source array.
     *  @param  off
     *    least index of the source array from which
     *    the source data begins.
     *  @param  length  number of objects to be copied. If
     *     length is greater than the remaining capacity of this queue,
     *     only the remaining capacity is copied.
     *  @return  the number of elements copied.
     **/
    public int add(byte [] source, int off, int length)
    {
        // Excess input is silently cut at the free space; the caller learns how much went in from
        // the return value.
        final int requested = Math.min(length, remainingCapacity());
        final int actual = Math.min(requested, getElementsToEnd(addPos));

        System.arraycopy(source, off, array, addPos, actual);

        // Again, did we copy everything? So then, we have to wrap and
        //  copy it again.
        if ((requested-actual) > 0)
        {
            // The wrapped part lands at index 0, which is free because requested never exceeds the
            // remaining capacity.
            System.arraycopy(source, off+actual, array, 0, requested-actual);
        }

        // incAddPos both wraps addPos and raises size by the full count copied.
        incAddPos(requested);
        return requested;
    }


    /**
     *  <p>
     *    Reads the contents of the given input stream into this queue.
     *  </p>
     *  @param  source the source stream.
     *  @param  length  number of objects to be read.
     *  @param  fillToCapacity  if true, up to the full capacity is read
     *     and the oldest elements are overwritten as needed.
     *  @return  the number of elements read, or -1 at end of stream.
     **/
    public int add(InputStream source, int length, boolean fillToCapacity)
        throws IOException
    {
        // Read up to the end of the array; a second, recursive call
        //  reads the wrapped-around rest into the start of the array.
        final int remaining = remainingCapacity();
        // With fillToCapacity the read may cover up to a whole array's worth, overwriting the
        // oldest bytes; otherwise only free space is used.
        final int requested = Math.min(length,
                                       fillToCapacity ? getCapacity() : remaining);

        final int actual = Math.min(requested, getElementsToEnd(addPos));

        // A single read fills only up to the array end, so one call never needs to handle wrapping
        // itself.
        final int read = source.read(array, addPos, actual);

        if (read == -1)
            return -1;
        else if (fillToCapacity && ( read > remaining))
        {
            // The oldest elements were overwritten: drop them from the head.
            incFirstPos(read-remaining);
            // Example: capacity 10, size 8 (remaining 2), read 5; incFirstPos(3) leaves size 5,
            // this line sets it to 5, then incAddPos(5) brings it to 10, a full queue whose head
            // has moved past the overwritten bytes.
            size = getCapacity() - read;
        }

        incAddPos(read);

        // A short read stops here without trying the wrapped part, returning only what this call
        // placed in the array.
        if (read != actual)
            return read;

        // An EOF in the wrapped-around part still counts what was already read.
        if ((requested-actual) > 0)
        {
            // The recursive call recomputes remaining capacity, since the first read may have used
            // it all.
            final int added = add(source, (requested-actual), fillToCapacity);
            if (added == -1)
                return actual;
            return actual + added;
        }

        return requested;
    }


    ////////////////////////////////////////////////////
    //
    // INTERNAL HELPERS
    //
    ////////////////////////////////////////////////////
    protected void incFirstPos(int inc)
    {
        // Moves the head and shrinks size by the same amount; callers keep inc within the current
        // size.
        firstPos = inc(firstPos, inc);
        size -= inc;
    }

    protected void incAddPos(int inc)
    {
        // Moves the write position and grows size by the same amount; callers clamp inc to the
        // free or overwritten space.
        addPos = inc(addPos, inc);
        size += inc;
    }

    protected int inc(int pos, int inc)
    {
        // Wraps any forward step back into the array, e.g. capacity 8, position 7, step 3 gives 2.
        return((pos+inc) % array.length);
    }

    protected void ensureSize(int length)
    {
        // Used with a needed element count, so peek(offset) asks for offset + 1 elements.
        if (length > getSize())
            throw new QueueSizeException("The queue does not have enough elements (" + length + " > " + getSize() + ")");
    }

    protected void ensureAvailable(int avail)
    {
        if (avail > remainingCapacity())
            throw new QueueSizeException("The queue does not have enough remaining capacity (" + avail + " > " + remainingCapacity() + ")");
    }

    protected int getElementsToEnd(int pos)
    {
        // Counts the slots from pos through the last array index, the longest copy possible before
        // wrapping.
        return (getCapacity() - pos);
    }

    ///////////////////////////////////////////////////////////
    //
    //  FIELDS
    //
    ///////////////////////////////////////////////////////////
    protected byte [] array;

    /**
     * Number of queued bytes, kept between 0 and the array length by the increment helpers.
     */
    protected int size;
    /**
     * Physical index of the oldest byte, the one peek() returns.
     */
    protected int firstPos;
    /**
     * Physical index where the next added byte goes; equal to firstPos both when empty and when
     * full, so size tells those apart.
     */
    protected int addPos;
}
