package oracle.ord.dicom.util.serialization;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.ref.ObjectRef;

public class SerializationUtil
{
  public static ByteBufferSerializable getSerializable(byte n)
  {
    return new SimpleByteBufferSerializable()
    {
      @Override
      public final int getSize()
      {
        return 1;
      }

      @Override
      public void serializeToBuffer(ByteBuffer buffer)
      {
        buffer.put(n);
      }
    };
  }

  public static ByteBufferSerializable getSerializable(final int n, final ByteOrder order)
  {
    return new SimpleByteBufferSerializable()
    {
      @Override
      public final int getSize()
      {
        return 4;
      }

      @Override
      public void serializeToBuffer(ByteBuffer buffer)
      {
        buffer.order(order.nio);
        buffer.putInt(n);
      }
    };
  }

  /**
   * Gets a {@link ByteBufferSerializable} implementation that serializes the
   * given value as bytes in the given order.
   * 
   * @param n
   *          the value to serialize
   * @param order
   *          the byte order to use
   * @return the serializable view.
   */
  public static ByteBufferSerializable getSerializable(final short n,
      final ByteOrder order)
  {
    return new SimpleByteBufferSerializable()
    {
      @Override
      public final int getSize()
      {
        return 2;
      }

      @Override
      public void serializeToBuffer(ByteBuffer buffer)
      {
        buffer.order(order.nio);
        buffer.putShort(n);
      }
    };
  }

  /**
   * Gets a {@link ByteBufferSerializable} implementation that serializes the
   * given value as bytes in the given order.
   * 
   * @param n
   *          the value to serialize
   * @param order
   *          the byte order to use
   * @return the serializable view.
   */
  public static ByteBufferSerializable getSerializable(final float n,
      final ByteOrder order)
  {
    return new SimpleByteBufferSerializable()
    {
      @Override
      public final int getSize()
      {
        return 4;
      }

      @Override
      public void serializeToBuffer(ByteBuffer buffer)
      {
        buffer.order(order.nio);
        buffer.putFloat(n);
      }
    };
  }

  /**
   * Gets a {@link ByteBufferSerializable} implementation that serializes the
   * given value as bytes in the given order.
   * 
   * @param n
   *          the value to serialize
   * @param order
   *          the byte order to use
   * @return the serializable view.
   */
  public static ByteBufferSerializable getSerializable(final double n,
      final ByteOrder order)
  {
    return new SimpleByteBufferSerializable()
    {
      @Override
      public final int getSize()
      {
        return 8;
      }

      @Override
      public void serializeToBuffer(ByteBuffer buffer)
      {
        buffer.order(order.nio);
        buffer.putDouble(n);
      }
    };
  }

  /**
   * Gets a {@link ByteBufferSerializable} implementation that serializes the
   * given value as bytes in the given order.
   * 
   * @param n
   *          the value to serialize
   * @param order
   *          the byte order to use
   * @return the serializable view.
   */
  public static ByteBufferSerializable getSerializable(final long n,
      final ByteOrder order)
  {
    return new SimpleByteBufferSerializable()
    {
      @Override
      public final int getSize()
      {
        return 8;
      }

      @Override
      public void serializeToBuffer(ByteBuffer buffer)
      {
        buffer.order(order.nio);
        buffer.putLong(n);
      }
    };
  }

  public static SizedByteBufferSerializable getSerializable(String s, Charset c)
  {
    return getSerializable(ByteBuffer.wrap(s.getBytes(c)));
  }

  /**
   * Gets a {@link SizedByteBufferSerializable} that emits the given
   * {@link ByteBuffer}'s content from its start up to its limit when
   * serialized. The {@link ByteBuffer}'s position is not used. The content is
   * read through a read-only view, so it is read at the time of serialization.
   * 
   * @param b
   *          {@link ByteBuffer} to convert.
   * 
   * @return {@link SizedByteBufferSerializable} that wraps the given
   *         {@link ByteBuffer}.
   */
  public static SizedByteBufferSerializable getSerializable(ByteBuffer b)
  {
    final ByteBuffer ro_b = b.asReadOnlyBuffer();
    ro_b.rewind();
    return new SizedByteBufferSerializable()
    {
      private ByteBuffer toWrite = ro_b;

      @Override
      public NumberValue<?> byteLengthRemaining()
      {
        return IntegerValue.valueOf(this.toWrite.remaining());
      }

      @Override
      public boolean serializeToBuffer(ByteBuffer buffer,
          ObjectRef<ByteBuffer> rest)
      {
        final int remaining = buffer.remaining();
        final int toWriteSize = this.toWrite.remaining();
        if (toWriteSize <= remaining)
        {
          /*
           * Get all of this.toWrite's contents.
           */
          buffer.put(this.toWrite);
          rest.set(buffer.slice());
          return true;
        }

        if (remaining == 0)
        {
          rest.set(null);
          return false;
        }

        /*
         * fill buffer with this.toWrite's first remaining bytes, and update
         * toWrite to contain the rest.
         */
        ByteBuffer head;
        head = this.toWrite.asReadOnlyBuffer();
        head.limit(remaining);
        buffer.put(head);
        this.toWrite.position(remaining);
        this.toWrite = this.toWrite.slice();
        rest.set(null);
        return false;
      }
    };
  }

  public static ByteBufferSerializable getSerializable(
      final List<ByteBuffer> bufs)
  {
    return getSerializable(bufs.iterator());
  }

  /**
   * Returns a {@link ByteBufferSerializable} that sequentially writes the
   * {@link ByteBuffer}s provided by biter.
   * 
   * @param biter
   *          the contents of the returned serializable
   * @return a serializable representing biter
   */
  public static ByteBufferSerializable getSerializable(
      final Iterator<ByteBuffer> biter)
  {
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
    {
      @Override
      protected Iterator<ByteBufferSerializable> getElementsToSerialize()
      {
        return new Iterator<ByteBufferSerializable>()
        {
          public boolean hasNext()
          {
            return biter.hasNext();
          }

          public ByteBufferSerializable next()
          {
            return getSerializable(biter.next());
          }

          public void remove()
          {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  public static ByteBufferSerializable getPlaceholder(final int toSkip)
  {
    return new ByteBufferSerializable()
    {
      private int skipRem = toSkip;

      public boolean serializeToBuffer(ByteBuffer buffer,
          ObjectRef<ByteBuffer> rest)
      {
        final int remaining = buffer.remaining();
        if (this.skipRem <= remaining)
        {
          buffer.position(buffer.position() + this.skipRem);
          this.skipRem = 0;
          rest.set(buffer.slice());
          return true;
        }
        if (remaining == 0)
        {
          rest.set(null);
          return false;
        }

        buffer.position(buffer.limit());
        this.skipRem -= remaining;
        rest.set(null);
        return false;
      }
    };

  }

  /**
   * Returns a serializable consisting of the minimum number of bytes required
   * to write <code>b</code> with zero-padding until the number of
   * written bytes is at least <code>padTo</code>.
   * 
   * @param b
   *          the {@link BitSet} to serialize
   * @param padTo
   *          the minimum number of bytes to write
   * 
   * @return a {@link ByteBufferSerializable} representing <code>b</code>
   */
  public static ByteBufferSerializable getSerializable(final BitSet b,
      final int padTo)
  {
    return new ByteBufferSerializable()
    {
      private int prev = -1;
      private int i = getNextByteIndex(this.prev);
      private int j = this.i - (this.prev + 1);
      private int added = 0;

      @Override
      public boolean serializeToBuffer(ByteBuffer buffer,
          ObjectRef<ByteBuffer> rest)
      {
        for (; this.i >= 0; this.prev = this.i, this.i = getNextByteIndex(this.prev), this.j = this.i
            - (this.prev + 1))
        {
          while (this.j > 0)
          {
            if (!buffer.hasRemaining())
            {
              rest.set(null);
              return false;
            }

            buffer.put((byte) 0);
            this.added++;
            this.j--;
          }

          if (!buffer.hasRemaining())
          {
            rest.set(null);
            return false;
          }

          byte res = getByte(this.i);
          buffer.put(res);
          this.added++;
        }

        while (this.added < padTo)
        {
          if (!buffer.hasRemaining())
          {
            rest.set(null);
            return false;
          }

          buffer.put((byte) 0);
          this.added++;
        }

        rest.set(buffer.slice());
        return true;
      }

      private int getNextByteIndex(int prev)
      {
        final int search = (prev + 1) * 8;
        final int res = b.nextSetBit(search);
        if (res < 0)
        {
          return res;
        }
        return res / 8;
      }

      private byte getByte(int index)
      {
        index *= 8;
        b.get(index, index + 8);
        byte ret = 0;
        for (int i = 0; i < 8; i++)
        {
          final boolean set = b.get(index + i);
          ret |= (set ? 1 : 0) << i;
        }
        return ret;
      }
    };
  }

  /**
   * This function is equivalent to
   * {@link #serializeFully(ByteBufferSerializable, List, ByteBufferAllocator)}
   * where the third argument is a new {@link ByteBufferAllocator} with the
   * given buffer size.
   * 
   * @param toSerialize
   *          The object to serialize
   * @param res_l
   *          the list to populate with the resulting buffers
   * @param buf_size
   *          the buffer size to pass to {@link ByteBufferAllocator}.
   * @return true iff the {@link ByteBufferSerializable} has been fully
   *         serialized.
   */
  public static boolean serializeFully(ByteBufferSerializable toSerialize,
      final List<ByteBuffer> res_l, final int buf_size)
  {
    return serializeFully(toSerialize, res_l, new ByteBufferAllocator(buf_size));
  }

  /**
   * Convenience function for populating the given {@link List} with the entirety of the contents of
   * the given {@link ByteBufferSerializable} and finalizing the given {@link ByteBufferAllocator} so
   * that it can be reused, without reallocating any of the added {@link ByteBuffer}s.
   * 
   * @param toSerialize
   *          The object to serialize
   * @param res_l
   *          the list to populate with the resulting buffers.
   * @param bufAlloc
   *          The source {@link ByteBuffer}s.
   * @return true iff <code>toSerialize</code> was fully serialized.
   */
  public static boolean serializeFully(ByteBufferSerializable toSerialize,
      final List<ByteBuffer> res_l, final ByteBufferAllocator bufAlloc)
  {
    boolean res = serializeFully(toSerialize, res_l, (Iterator<ByteBuffer>) bufAlloc);
    bufAlloc.done();
    return res;
  }


  /**
   * Populates the given {@link List} with the contents of the given
   * {@link ByteBufferSerializable}, using fresh {@link ByteBuffer}s provided
   * by the given {@link Iterator}.
   * 
   * @param toSerialize
   *          The object to serialize
   * @param res_l
   *          the list to populate with the resulting buffers.
   * @param bufAlloc
   *          The source {@link ByteBuffer}s.
   * @return true iff <code>toSerialize</code> was fully serialized.
   */
  public static boolean serializeFully(ByteBufferSerializable toSerialize,
      final List<ByteBuffer> res_l, final Iterator<ByteBuffer> bufAlloc)
  {
    ObjectRef<ByteBuffer> buf_r = new ObjectRef<>(null);
    while (bufAlloc.hasNext())
    {
      ByteBuffer b = bufAlloc.next();
      res_l.add(b);
      buf_r.set(b);
      while (b.hasRemaining())
      {
        ByteBuffer buf = buf_r.get();
        buf_r.set(null);
        boolean res = toSerialize.serializeToBuffer(buf, buf_r);
        ByteBuffer remaining = buf_r.get();
        int rem = remaining == null ? 0 : remaining.remaining();
        // Record the number of serialized bytes.
        b.position(b.limit() - rem);
        if (res)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Populates the buffer <code>cur</code> with the contents of the given
   * {@link ByteBufferSerializable}. Continues from <code>cur</code>'s
   * current position.
   * 
   * @param toSerialize
   *          The object to serialize.
   * @param cur
   *          The {@link ByteBuffer} to populate.
   * @param rest
   *          set to the unused remainder of <code>cur</code>, if any.
   * @return true iff <code>toSerialize</code> was fully serialized.
   */
  public static boolean serializeFully(ByteBufferSerializable toSerialize,
      final ByteBuffer cur, final ObjectRef<ByteBuffer> rest)
  {
    boolean ret = false;
    rest.set(cur);
    while (true)
    {
      ByteBuffer b = rest.get();
      if (b == null || !b.hasRemaining())
      {
        break;
      }
      rest.set(null);
      final boolean res = toSerialize.serializeToBuffer(b, rest);
      if (res)
      {
        ret = true;
        break;
      }
    }
    ByteBuffer r = rest.get();
    int rem = r == null ? 0 : r.remaining();
    cur.position(cur.limit() - rem);
    return ret;
  }

  public static class ByteBufferAllocator implements Iterator<ByteBuffer>
  {
    private final int buffer_size;

    public ByteBufferAllocator(int buffer_size)
    {
      this.buffer_size = buffer_size;
    }

    private ByteBuffer prev = null;

    public boolean hasNext()
    {
      return true;
    }

    public ByteBuffer next()
    {
      done();
      ByteBuffer ret = ByteBuffer.allocate(this.buffer_size);
      this.prev = ret;
      return ret;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public void done()
    {
      if (this.prev == null)
      {
        return;
      }
      this.prev.flip();
      this.prev = null;
    }
  }

  public static class LimitedByteBufferAllocator implements Iterator<ByteBuffer>
  {
    private static final NumberValue<?> ZERO = IntegerValue.valueOf(0);
    private final NumberValue<?> totalSize;
    private final NumberValue<?> maxLen;
    private final int maxLenInt;
    private NumberValue<?> rem;

    public LimitedByteBufferAllocator(NumberValue<?> totalSize,
        NumberValue<?> maxLen)
    {
      this.totalSize = totalSize;
      this.maxLen = maxLen;
      this.maxLenInt = maxLen.getValue().intValue();
      this.rem = totalSize;
    }

    public boolean hasNext()
    {
      return NumberCompare.compare(this.rem, ZERO) > 0;
    }

    public ByteBuffer next()
    {
      if (!(hasNext()))
      {
        throw new NoSuchElementException();
      }

      if (NumberCompare.compare(this.rem, this.maxLen) > 0)
      {
        ByteBuffer ret = ByteBuffer.allocate(this.maxLenInt);
        this.rem = NumberUtil.subtract(this.rem, this.maxLen);
        return ret;
      }
      ByteBuffer ret = ByteBuffer.allocate(this.rem.getValue().intValue());
      this.rem = ZERO;
      return ret;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  private static abstract class SimpleByteBufferSerializable implements
      ByteBufferSerializable
  {
    public abstract int getSize();

    private ByteBuffer prev = null;

    private boolean serializeDirect(ByteBuffer buffer, ObjectRef<ByteBuffer> rest)
    {
      final int size = getSize();
      final int remaining = buffer.remaining();
      if (size <= remaining)
      {
        serializeToBuffer(buffer);
        rest.set(buffer.slice());
        return true;
      }
      if (remaining == 0)
      {
        rest.set(null);
        return false;
      }

      this.prev = buffer.slice();
      buffer.position(buffer.limit());
      rest.set(null);
      return false;
    }

    private boolean serializeSplit(ByteBuffer next, ObjectRef<ByteBuffer> rest)
    {
      final int size = getSize();
      final int remaining = this.prev.remaining();

      if (next.remaining() < size)
        throw new UnsupportedOperationException();

      ByteBuffer view = next.slice();
      serializeToBuffer(view);
      ByteBuffer fragment = view.asReadOnlyBuffer();
      fragment.rewind();
      fragment.limit(remaining);

      this.prev.put(fragment);
      view.position(remaining);
      view.limit(size);
      view.compact();

      clearRemaining(view, remaining, size);

      this.prev = null;

      next.position(next.position() + size - remaining);
      rest.set(next.slice());
      return true;
    }

    private static void clearRemaining(ByteBuffer buf, int remaining, int size)
    {
      ByteBuffer b = buf.duplicate();
      b.position(size - remaining);
      b.limit(size);
      while (b.hasRemaining())
      {
        b.put((byte) 0);
      }
    }

    public boolean serializeToBuffer(ByteBuffer buffer, ObjectRef<ByteBuffer> rest)
    {
      if (this.prev == null)
        return serializeDirect(buffer, rest);

      return serializeSplit(buffer, rest);
    }

    public abstract void serializeToBuffer(ByteBuffer buffer);
  }

  /**
   * Serializes the given {@link ByteBufferSerializable} to the given
   * {@link WritableByteChannel}.
   * 
   * @param b
   *          The data to serialize.
   * @param out
   *          The target {@link WritableByteChannel}.
   * @throws Exception
   *           is thrown if there is an exception writing to out.
   */
  public static void serializeToChannel(ByteBufferSerializable b,
      WritableByteChannel out, int bufsize) throws Exception
  {
    List<ByteBuffer> bytes = new LinkedList<>();
    SerializationUtil.serializeFully(b, bytes, bufsize);
    for (ByteBuffer bb : bytes)
    {
      out.write(bb.asReadOnlyBuffer());
    }
  }

  /**
   * Serializes the given {@link ByteBufferSerializable} to the given
   * {@link java.io.File}.
   * 
   * @param b
   *          The data to serialize.
   * @param f
   *          The target {@link File}.
   * @throws Exception
   *           is thrown if there is an exception writing to the file.
   */
  public static void serializeToFile(ByteBufferSerializable b, File f,
      int bufsize) throws Exception
  {
    WritableByteChannel out = Channels.newChannel(new FileOutputStream(f));
    try
    {
      serializeToChannel(b, out, bufsize);
    }
    finally
    {
      out.close();
    }
  }

  public static class SerializeArray implements
      CastUtility<ByteBufferSerializable, ArrayList<ByteBuffer>>
  {
    private SerializeArray()
    {
    }

    public static SerializeArray instance = new SerializeArray();

    public ByteBufferSerializable cast(ArrayList<ByteBuffer> toSerialize)
    {
      return SerializationUtil.getSerializable(toSerialize.iterator());
    }
  }
}
