/*
 * Decodes up to four bytes from the collected buffers into an int in little- or big-endian order,
 * little-endian unless an order is given.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;

public class IntegerParser
  extends SimpleParser<IntegerValue>
{
  public static class IntegerParseException
    extends SimpleParseException
  { }

  private final static int SIZE=4;
  private final int size;
  private final ByteOrder order;

  public IntegerParser(int size)
  {
    this(size, ByteOrder.LITTLE_ENDIAN);
  }

  public IntegerParser(int size, ByteOrder order)
  {
    super(size, size);
    // More than four bytes cannot fit an int; four bytes with a top byte of 0x80 or more give a
    // negative value.
    if(size > SIZE)
      throw(new IllegalArgumentException("Size too large (" + size + ">" + SIZE + ")!"));
    this.size= size;
    this.order= order;
  }

  public IntegerParser()
  {
    this(SIZE);
  }

  @Override
  protected IntegerValue processBuffer(ArrayList<ByteBuffer> buffer) throws SimpleParseException
  {
    int ret= 0;
    Iterator<ByteBuffer> iter= buffer.iterator();
    if(!iter.hasNext())
      throw(new IntegerParseException());
    ByteBuffer b= iter.next();
    b.rewind();
    switch(order)
    {
      case LITTLE_ENDIAN:
        for(int i= 0; i < size; ++i)
        {
          try
          {
            // The mask stops a negative byte from sign-extending, and byte i lands at bits 8i:
            // bytes 0x34, 0x12 with size 2 give 0x1234.
            int in= b.get() & 0x000000FF;
            int next= (in << (i * 8));
            ret= ret | next;
          }
          catch(BufferUnderflowException e)
          {
            // An exhausted buffer is replaced by the next one and the same byte retried; with no
            // buffer left IntegerParseException is thrown.
            if(!iter.hasNext())
              throw(new IntegerParseException());
            b= iter.next();
            b.rewind();
            --i;
          }
        }
        break;
      case BIG_ENDIAN:
        // Counting i down makes the first byte the most significant: bytes 0x12, 0x34 with size 2
        // give 0x1200 | 0x34 = 0x1234.
        for(int i= size - 1; i >= 0; --i)
        {
          try
          {
            int in= b.get() & 0x000000FF;
            int next= (in << (i * 8));
            ret= ret | next;
          }
          catch(BufferUnderflowException e)
          {
            if(!iter.hasNext())
              throw(new IntegerParseException());
            b= iter.next();
            b.rewind();
            ++i;
          }
        }
        break;
      default:
        // NO-OP
    }
    return IntegerValue.valueOf(ret);
  }
}
