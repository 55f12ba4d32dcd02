/*
 * Reads a single byte from the collected buffers, skipping any that are empty, and wraps it as a
 * ByteValue.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import oracle.ord.dicom.util.number.ByteValue;

public class ByteParser
  extends SimpleParser<ByteValue>
{
  public static class ByteParseException
    extends SimpleParseException
  { }

  public static final int SIZE= 1;

  public ByteParser()
  {
    super(SIZE, SIZE);
  }

  @Override
  protected ByteValue processBuffer(ArrayList<ByteBuffer> buffer) throws SimpleParseException
  {
    byte ret= 0;
    Iterator<ByteBuffer> iter= buffer.iterator();
    if(!iter.hasNext())
      throw(new ByteParseException());
    ByteBuffer b= iter.next();
    // Rewinding makes each buffer read from its start, whatever its position.
    b.rewind();

    for(int i= 0; i < SIZE; ++i)
    {
      try
      {
        ret= b.get();
      }
      catch(BufferUnderflowException e)
      {
        // An empty buffer is passed over by retrying the same index on the next one; with no
        // buffers left ByteParseException is thrown.
        if(!iter.hasNext())
          throw(new ByteParseException());
        b= iter.next();
        b.rewind();
        --i;
      }
    }
    return ByteValue.valueOf(ret);
  }
}
