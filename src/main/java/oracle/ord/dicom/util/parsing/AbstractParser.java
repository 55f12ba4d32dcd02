/*
 * Skeleton for a parser that collects a fixed number of bytes across successive buffers and then
 * turns them into a value. Subclasses track how many bytes are still needed, convert the collected
 * list in processBuffer, and reset it in cleanupBuffer, which runs after every conversion attempt,
 * whether it succeeds or throws.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;
import java.util.List;

import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.ref.ObjectRef;

public abstract class AbstractParser<T, E extends ParseException, L extends List<ByteBuffer>, N extends NumberValue<? extends Number>>
  implements Parser<T, E>
{
  private final L buf_l;

  public AbstractParser(L buffers)
  {
    buf_l= buffers;
  }

  public abstract N getRemaining();

  protected abstract void updateRemaining(IntegerValue added);

  protected abstract T processBuffer(L buffer) throws E;

  protected abstract void cleanupBuffer(L buffer);

  protected L getBufferList()
  {
    return buf_l;
  }

  @SuppressWarnings("unchecked")
  public boolean add(ByteBuffer buf, ObjectRef<? super T> message, ObjectRef<ByteBuffer> rest) throws E, ParseException
  {
    N remaining= getRemaining();
    // With nothing left to read, the buffer is ignored and false returned, so unless a subclass
    // resets its count an instance yields one message.
    if(remaining.compareTo(ZeroValue.instance) <= 0)
      return false; // Already done
    buf.rewind();
    int size= buf.remaining();
    int cmp= IntegerValue.valueOf(size).compareTo(remaining);
    boolean done= cmp >= 0; // size >= remaining
    ByteBuffer dup= buf.asReadOnlyBuffer();
    // Get the first 'size' amount of data from the beginning of the buffer
    if(done)
    {
      // buf was rewound, so endpos equals remaining: with 4 bytes needed and a 10-byte buffer,
      // bytes 4 to 9 become rest and bytes 0 to 3 are kept.
      int endpos= dup.position() + remaining.getValue().intValue();
      dup.mark();
      if(cmp != 0)
      {
        // The rest of the buffer that should be given to the next thingy!
        dup.position(endpos);
        rest.set(dup.slice());
      }
      dup.reset();
      dup.limit(endpos);
    }
    // toAdd is a read-only view sharing the caller's bytes, not a copy of them.
    ByteBuffer toAdd= dup.slice();
    updateRemaining(IntegerValue.valueOf(toAdd.remaining()));
    buf_l.add(toAdd);
    if(done)
      try
      {
      message.set(processBuffer(buf_l));
        }
      catch(ParseException ex)
      {
      rest.set(null);
    throw((E)ex);
      }
      finally
      {
      cleanupBuffer(buf_l);
    }
    return done;
  }

}
