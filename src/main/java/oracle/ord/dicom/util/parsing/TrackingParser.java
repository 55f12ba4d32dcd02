package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;

import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.ref.ObjectRef;

/**
 * A Parser that keeps track of parse progress.
 * 
 * 
 * @param <T>
 *          Result type of the parser
 * @param <X>
 *          Exception thrown on internal error
 * @param <R>
 *          Tracker for this parser.
 */
public class TrackingParser<T, X extends ParseException,
    R extends TrackingParser.Tracker<T>>
    implements Parser<T, X> {
  private final Parser<T, X> parser;
  private final Tracker<T> t;

  /**
   * Tracker interface for TrackingParser.
   * 
   * 
   * @param <T>
   *          Result type of the parser
   */
  public interface Tracker<T> {
    /**
     * Callback before calling contained add.
     * 
     * @param buf
     *          The buffer being passed to add.
     */
    void trackPreAdd(ByteBuffer buf);

    /**
     * Callback after calling contained add.
     * 
     * @param t_message
     *          The result of add
     * @param rrest
     *          The remainder of the buffer after add
     * @param ret
     *          The return value of add(ByteBuffer, ObjectRef, ObjectRef)
     */
    void trackPostAdd(ObjectRef<? super T> t_message,
        ObjectRef<ByteBuffer> rrest, boolean ret);
  }

  /**
   * A simple tracker for remaining length (object -> # of bytes remaining).
   * 
   * 
   * @param <U>
   *          See TrackingParser.
   */
  public static class RemainingLengthTracker<U>
      implements Tracker<U> {
    private NumberValue<?> remaining;
    private NumberValue<?> buflen = null;

    private static final NumberValue<?> ZERO = IntegerValue.valueOf(0);

    /**
     * Initializer.
     * 
     * @param remaining
     *          The number of bytes remaining
     */
    public RemainingLengthTracker(final NumberValue<?> remaining) {
      this.remaining = remaining;
    }

    /**
     * Gets the number of bytes remaining.
     * 
     * @return The number of bytes remaining
     */
    public NumberValue<?> getRemaining() {
      return this.remaining;
    }

    @Override
    public void trackPreAdd(final ByteBuffer buf) {
      this.buflen = IntegerValue.valueOf(buf.remaining());
    }

    @Override
    public void trackPostAdd(final ObjectRef<? super U> t_message,
        final ObjectRef<ByteBuffer> rrest, final boolean ret) {
      final ByteBuffer brest = rrest.get();
      final NumberValue<?> rest;

      if (brest == null) {
        rest = ZERO;
      } else {
        rest = IntegerValue.valueOf(brest.remaining());
      }
      // Update the remaining length
      this.buflen = NumberUtil.subtract(this.buflen, rest);
      // Check for decrementing too fast.
      final boolean err = NumberCompare.compare(this.remaining, this.buflen)
          < 0;
      this.remaining = NumberUtil.subtract(this.remaining, this.buflen);
      if (err) {
        throw new IllegalStateException();
      }
    }
  }

  /**
   * Constructor.
   * 
   * @param parser
   *          The parser to be tracked
   * @param t
   *          The tracker to track this parser
   */
  public TrackingParser(final Parser<T, X> parser, final Tracker<T> t) {
    this.parser = parser;
    this.t = t;
  }

  @Override
  public boolean add(final ByteBuffer buf, final ObjectRef<? super T>
      message, final ObjectRef<ByteBuffer> rest)
      throws X, ParseException {
    this.t.trackPreAdd(buf);
    final boolean ret = this.parser.add(buf, message, rest);
    this.t.trackPostAdd(message, rest, ret);
    return ret;
  }
}
