/*
 * Decodes up to eight bytes from the collected buffers into a long in little- or big-endian order,
 * little-endian unless an order is given.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.LongValue;

public class LongParser
  extends SimpleParser<LongValue>
{
  public static class LongParseException
    extends SimpleParseException
  { }

  private final static int SIZE=8;
  private final int size;
  private final ByteOrder order;

  public LongParser(int size)
  {
    this(size, ByteOrder.LITTLE_ENDIAN);
  }

  public LongParser(int size, ByteOrder order)
  {
    super(size, size);
    // More than eight bytes cannot fit a long; eight bytes with a top byte of 0x80 or more give a
    // negative value.
    if(size > SIZE)
      throw(new IllegalArgumentException("Size too large (" + size + ">" + SIZE + ")!"));
    this.size= size;
    this.order= order;
  }

  public LongParser()
  {
    this(SIZE);
  }

  @Override
  protected LongValue processBuffer(ArrayList<ByteBuffer> buffer) throws SimpleParseException
  {
    long ret= 0L;
    Iterator<ByteBuffer> iter= buffer.iterator();
    if(!iter.hasNext())
      throw(new LongParseException());
    ByteBuffer b= iter.next();
    b.rewind();
    switch(order)
    {
      case LITTLE_ENDIAN:
        for(int i= 0; i < size; ++i)
        {
          try
          {
            // The mask keeps a negative byte from sign-extending before it is shifted to bits 8i,
            // so bytes 0xFF, 0x01 little-endian with size 2 give 0x1FF.
            long in= b.get() & 0x00000000000000FFl;
            long next= (in << (i * 8));
            ret= ret | next;
          }
          catch(BufferUnderflowException e)
          {
            // An exhausted buffer is replaced by the next one and the same byte read again;
            // running out of buffers raises LongParseException.
            if(!iter.hasNext())
              throw(new LongParseException());
            b= iter.next();
            b.rewind();
            --i;
          }
        }
        break;
      case BIG_ENDIAN:
        // Starting at size-1 makes the first byte the most significant: bytes 0x01, 0xFF with size
        // 2 give 0x1FF.
        for(int i= size-1; i >= 0; --i)
        {
          try
          {
            long in= b.get() & 0x00000000000000FFl;
            long next= (in << (i * 8));
            ret= ret | next;
          }
          catch(BufferUnderflowException e)
          {
            if(!iter.hasNext())
              throw(new LongParseException());
            b= iter.next();
            b.rewind();
            ++i;
          }
        }
        break;
      default:
        // NO-OP
    }
    return LongValue.valueOf(ret);
  }
}
