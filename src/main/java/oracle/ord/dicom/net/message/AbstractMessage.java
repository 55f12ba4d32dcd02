/*
 * Base for typed messages that turns a subclass's serializable form into one byte array. getBytes
 * asks getSerializable for the content, serializes it into a list of buffers, then copies them in
 * order into an array sized to their total length.
 */
package oracle.ord.dicom.net.message;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.ord.dicom.util.buffer.BufferUtil;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public abstract class AbstractMessage<T extends Enum<T>>
  implements Message<T>
{
  private final T type;

  public AbstractMessage(T type)
  {
    this.type = type;
  }

  @Override
  public T getType()
  {
    return type;
  }
  
  @Override
  public byte[] getBytes()
  {
    ByteBufferSerializable toSerialize = 
      getSerializable();

    List<ByteBuffer> buffers;
    {
      List<ByteBuffer> byteBuffers = new LinkedList<ByteBuffer>();
      // A failed full serialization is reported as IllegalArgumentException, with no partial
      // result.
      boolean res = 
        SerializationUtil.serializeFully(toSerialize, byteBuffers, 1024);
      if(!res)
      {
        throw new IllegalArgumentException();
      }
      buffers = byteBuffers;
    }
    {
      // An empty buffer list raises NoSuchElementException instead of yielding an empty array.
      if(buffers.isEmpty())
      {
        throw new NoSuchElementException();
      }
      int length = BufferUtil.intLength(buffers);
      byte[] ret = new byte[length];
      ByteBuffer retBuf = ByteBuffer.wrap(ret);
      Iterator<ByteBuffer> iter = buffers.iterator();
      while(iter.hasNext())
      {
        retBuf.put(iter.next());
      }
      // Leftover space means the buffers held fewer bytes than intLength reported; holding more
      // would already have made put throw BufferOverflowException.
      if(retBuf.hasRemaining())
      {
        throw new IllegalStateException();
      }
      return ret;
    }
  }
}
