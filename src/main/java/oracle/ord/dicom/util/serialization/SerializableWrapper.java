/*
 * Wraps a value so that Java serialization stores it through two converters: toSerial turns it
 * into a Serializable form that is written after the converters, fromSerial rebuilds it on read,
 * and readResolve returns the bare value instead of the wrapper. In the chunked factory's form, C
 * writes the value's ByteBufferSerializable bytes as size-prefixed chunks of at most bufSize bytes
 * and parses them back chunk by chunk.
 */
package oracle.ord.dicom.util.serialization;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.lazy.Thunk;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.Parser;
import oracle.ord.dicom.util.parsing.ParserUtil;
import oracle.ord.dicom.util.ref.ObjectRef;

/**
 * Class for smuggling (possibly chunked) {@link ByteBufferSerializable}s into
 * {@link Serializable}s via java's serialization facility. Serializing a
 * SerializableWrapper will be chunked in order to cope with very large values.
 */

public class SerializableWrapper<T, S extends Serializable> implements
    Serializable
{
  private static final long serialVersionUID = 0;
  /**
   * These fields are transient because writeObject writes all three itself, after the default
   * fields.
   */
  private transient T value;
  private transient CastUtility<S, T> toSerial;
  private transient CastUtility<T, S> fromSerial;

  private SerializableWrapper(T value, CastUtility<S, T> toSerial,
      CastUtility<T, S> fromSerial)
  {
    if ((toSerial == null) || (fromSerial == null))
      throw new NullPointerException();
    this.value = value;
    this.toSerial = toSerial;
    this.fromSerial = fromSerial;
  }

  public T get()
  {
    return this.value;
  }

  /**
   * The converters must be Serializable because writeObject writes them into the stream next to
   * the value.
   */
  public static <T, S extends Serializable, ToSerial extends CastUtility<S, T>
      & Serializable, FromSerial extends CastUtility<T, S> & Serializable>
      SerializableWrapper<T, S> newInstance(T value, ToSerial toSerial,
          FromSerial fromSerial)
  {
    return new SerializableWrapper<T, S>(value, toSerial, fromSerial);
  }

  /**
   * Take bufSize 4096 and a value whose chunks fill each buffer: 10000 bytes are written as
   * headers 4096, 4096 and -1808, each followed by that many bytes.
   */
  public static <
      T,
      ToByteBufferSerial extends CastUtility<? extends ByteBufferSerializable, T>
          & Serializable,
      ParserFactory extends Thunk<? extends Parser<T, ?>> & Serializable>
      SerializableWrapper<T, ?> newInstance(T value, ToByteBufferSerial toSerial,
          ParserFactory parserFactory, int bufSize)
  {
    // Written as a sequence of chunks, each prefixed by its size; the last
    // chunk's size is negated.
    class C implements Serializable
    {
      transient Object value;

      C(Object value)
      {
        this.value = value;
      }

      @SuppressWarnings({ "unchecked" })
      private void writeObject(ObjectOutputStream out) throws IOException
      {
        // The default fields are the captured toSerial, parserFactory and bufSize, which is why
        // the two objects are bounded by Serializable.
        out.defaultWriteObject();
        ByteBufferSerializable value = (ByteBufferSerializable) toSerial.cast((T) this.value);
        ByteBuffer b = ByteBuffer.allocate(bufSize);
        ObjectRef<ByteBuffer> b_r = new ObjectRef<>(null);
        for (;;)
        {
          b.clear();
          b_r.set(null);
          boolean done;

          done = SerializationUtil.serializeFully(value, b, b_r);
          b.flip();
          int size = b.remaining();

          // A negative size marks the chunk after which the value is complete, which tells the
          // reader where to stop.
          out.writeInt(done ? -size : size);
          SerializableWrapper.write(out, b);
          if (done)
            break;
        }
      }

      @SuppressWarnings({ "unchecked" })
      private void readObject(ObjectInputStream in) throws IOException,
          ClassNotFoundException
      {
        in.defaultReadObject();
        // One parser carries its state across all chunks, so a message may span chunk boundaries.
        Parser parser = (Parser) parserFactory.force();
        ByteBuffer b;
        ObjectRef<ByteBuffer> rest = new ObjectRef<>(null);
        ObjectRef<? super Object> res = new ObjectRef<>(null);
        for (;;)
        {
          b = ByteBuffer.allocate(bufSize);
          rest.set(null);
          int s = in.readInt();
          int size;
          boolean done;

          if (s < 0)
          {
            size = -s;
            done = true;
          }
          else
          {
            size = s;
            done = false;
          }

          // writeObject never produces a size beyond bufSize, so the stream is rejected before any
          // bytes are read.
          if (size > bufSize)
            throw new StreamCorruptedException();

          SerializableWrapper.read(in, b, size);
          boolean parsingDone = SerializableWrapper.parseFully(parser, b, res,
              rest);
          // The end marker and the parser must agree, and nothing may be left unparsed after the
          // last chunk.
          if (done != parsingDone)
            throw new StreamCorruptedException();
          if (done && b.hasRemaining())
            throw new StreamCorruptedException();

          if (done)
            break;
        }
        this.value = res.get();
      }

      private void readObjectNoData() throws ObjectStreamException
      {
        throw new StreamCorruptedException();
      }
    }
    // ToSerial wraps the value in a C whose writeObject emits the chunks; FromSerial unwraps the
    // value that C's readObject parsed.
    class ToSerial implements CastUtility<C, T>, Serializable
    {
      @Override
      public C cast(T v)
      {
        return new C(v);
      }
    }
    class FromSerial implements CastUtility<T, C>, Serializable
    {
      @Override
      public T cast(C v)
      {
        @SuppressWarnings("unchecked")
        T ret = (T) v.value;
        return ret;
      }
    }
    return SerializableWrapper.newInstance(value, new ToSerial(), new FromSerial());
  }

  /**
   * The write order must match the read order in readObject: the converters first, then the
   * converted value.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    S value = toSerial.cast(this.value);
    out.defaultWriteObject();
    out.writeObject(toSerial);
    out.writeObject(fromSerial);
    out.writeObject(value);
  }

  @SuppressWarnings("unchecked")
  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException
  {
    in.defaultReadObject();
    toSerial = (CastUtility<S, T>) in.readObject();
    fromSerial = (CastUtility<T, S>) in.readObject();
    S value = (S) in.readObject();
    this.value = fromSerial.cast(value);
  }

  private void readObjectNoData() throws ObjectStreamException
  {
    throw new StreamCorruptedException();
  }

  /**
   * Deserialization yields the unwrapped T, so readers of the stream never see a
   * SerializableWrapper.
   */
  private Object readResolve() throws ObjectStreamException
  {
    return this.value;
  }

  /**
   * Uses the backing array, so b must be array-backed, as ByteBuffer.allocate gives; moving
   * position to limit marks the bytes as written.
   */
  static void write(ObjectOutputStream out, ByteBuffer b) throws IOException
  {
    int off = b.position();
    int len = b.limit() - off;
    byte[] arr = b.array();
    out.write(arr, off, len);
    b.position(b.limit());
  }

  static void read(ObjectInputStream in, ByteBuffer b, int len)
      throws IOException
  {
    // The buffers passed here are freshly allocated with position zero, so this rejects a len
    // larger than the buffer's capacity.
    if (b.position() + len > b.remaining())
      throw new StreamCorruptedException();

    byte[] arr = b.array();
    // PERF: is array() pinned?
    in.readFully(arr, b.position(), len);
    // Only the bytes just read are to be parsed.
    b.limit(b.position() + len);
  }

  /**
   * ParseException is wrapped in IOException because readObject may only throw IOException or
   * ClassNotFoundException.
   */
  static <T> boolean parseFully(Parser<T, ?> parser, ByteBuffer cur,
      ObjectRef<? super T> message, ObjectRef<ByteBuffer> rest)
      throws IOException
  {
    try
    {
      return ParserUtil.parseFully(parser, cur, message, rest);
    }
    catch (ParseException e)
    {
      throw new IOException(e);
    }
  }
}
