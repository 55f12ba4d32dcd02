/*
 * Collects exactly size bytes from successive buffers and returns them as a list of ByteBuffers.
 * add copies the needed part of each buffer into the list, counts it against remaining, and on
 * completion passes the list through processBuffer and then cleanupBuffer; Array returns a clone
 * of the list and clears the original, so the result survives the cleanup.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.ref.ObjectRef;

public class ByteBufferParser<L extends List<ByteBuffer> & Cloneable>
  implements Parser<L, ParseException>
{
  private final static NumberValue<?> ZERO= IntegerValue.valueOf(0);

  private final L buf_l;
  private final NumberValue<?> size;
  /**
   * Counts down from size and is never reset, so an instance yields one message; a size of zero
   * makes every add return false.
   */
  private NumberValue<?> remaining;

  public ByteBufferParser(NumberValue<?> size, L buf_l)
  {
    if(NumberCompare.compare(size, ZERO) < 0)
      throw(new IllegalArgumentException());
    this.size= size;
    this.remaining= size;
    this.buf_l= buf_l;
  }

  public NumberValue<?> getRemaining()
  {
    return remaining;
  }

  protected void updateRemaining(IntegerValue added)
  {
    // Taking more than remains is rejected; add never asks for more, since it limits each piece to
    // remaining.
    if(NumberCompare.compare(remaining, added) < 0)
      throw(new IllegalArgumentException());
    remaining= NumberUtil.subtract(remaining, added);
  }

  protected L processBuffer(L buffer) throws ParseException
  {
    return buffer;
  }

  protected void cleanupBuffer(L buffer)
  {
    // NOOP
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public boolean add(ByteBuffer buf, ObjectRef<? super L> message, ObjectRef<ByteBuffer> rest) throws ParseException
  {
    NumberValue<?> remaining= getRemaining();
    if(remaining.compareTo(ZeroValue.instance) <= 0)
      return false; // Ignore everything!!!!
    buf.rewind();
    int size= buf.remaining();
    int cmp= IntegerValue.valueOf(size).compareTo(remaining);
    boolean done= cmp >= 0; // size >= remaining
    ByteBuffer dup= buf.asReadOnlyBuffer();
    // Get the first 'size' amount of data from the beginning of the buffer
    if(done)
    {
      // After the rewind the position is 0, so endpos equals remaining: 3 bytes needed from an
      // 8-byte buffer keeps bytes 0 to 2 and gives a 5-byte rest.
      int endpos= dup.position() + remaining.getValue().intValue();
      dup.mark();
      // On an exact fit there are no leftover bytes and rest is not set here.
      if(cmp != 0)
      {
        // The rest of the buffer that should be given to the next thingy!
        dup.position(endpos);
        rest.set(dup.slice());
      }
      dup.reset();
      dup.limit(endpos);
    }
    ByteBuffer toAdd= dup.slice();
    // The copy means later writes to the caller's buffer do not alter the collected data.
    ByteBuffer toAdd_clone= ByteBuffer.allocate(toAdd.remaining());
    toAdd_clone.put(toAdd);
    toAdd_clone.flip();
    updateRemaining(IntegerValue.valueOf(toAdd_clone.remaining()));
    buf_l.add(toAdd_clone);
    if(done)
      try
      {
        // WARNING: The buf_l is used as a return type so it is intended for this parser to process and then
        //  clean up the information added to the buf_l.
        message.set(processBuffer(buf_l));
      }
      catch(ParseException ex)
      {
        rest.set(null); // Prevent confusion
        throw(ex);
      }
      finally
      {
        cleanupBuffer(buf_l);
      }
    return done;
  }


  public static class Array
    extends ByteBufferParser<ArrayList<ByteBuffer>>
  {
    public Array(NumberValue<?> size)
    {
      super(size, new ArrayList<ByteBuffer>());

    }

    public Array(int size)
    {
      this(IntegerValue.valueOf(Integer.valueOf(size)));
    }


    @Override
    protected ArrayList<ByteBuffer> processBuffer(ArrayList<ByteBuffer> buffer) throws ParseException
    {
      // A shallow clone, taken before cleanupBuffer clears the shared list; the ByteBuffers inside
      // are shared between both lists.
      return (ArrayList<ByteBuffer>)buffer.clone();
    }

    @Override
    protected void cleanupBuffer(ArrayList<ByteBuffer> buffer)
    {
      buffer.clear();
    }
  }
}
