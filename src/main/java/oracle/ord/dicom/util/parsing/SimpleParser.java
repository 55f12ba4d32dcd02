package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import oracle.ord.dicom.util.number.IntegerValue;

/**
 * A Parser that fills a list with read buffers and then processes the
 * complete list at once.
 * 
 * 
 * @param <T>
 *          The type returned by the parser
 */
public abstract class SimpleParser<T>
    extends AbstractParser<T, SimpleParser.SimpleParseException,
    ArrayList<ByteBuffer>, IntegerValue> {
  /**
   * Numeric value of SIZE.
   */
  private final int SIZE;

  /**
   * IntegerValue equivalent of SIZE.
   */
  private final IntegerValue INT_SIZE;

  /**
   * The current number of bytes remaining to be read.
   */
  private IntegerValue remaining;

  /**
   * Constructor. Initializes the internal buffer list.
   * 
   * @param size
   *          The number of bytes that must be consumed to return a value.
   * @param list_size
   *          Upper bound on the expected number of ByteBuffers to be put in a
   *          list.
   */
  public SimpleParser(final int size, final int list_size) {
    super(new ArrayList<ByteBuffer>(Math.min(size, list_size)));
    this.SIZE = size;
    this.INT_SIZE = IntegerValue.valueOf(size);
    this.remaining = INT_SIZE;
  }

  @Override
  public IntegerValue getRemaining() {
    return this.remaining;
  }

  @Override
  protected void updateRemaining(final IntegerValue added) {
    if (this.remaining.compareTo(added) < 0) {
      throw new IllegalArgumentException();
    }
    this.remaining = IntegerValue.valueOf(this.remaining.getValue()
        .intValue()
        - added.getValue().intValue());
  }

  @Override
  protected void cleanupBuffer(final ArrayList<ByteBuffer> buffer) {
    buffer.clear();
    this.remaining = INT_SIZE;
  }

  /**
   * Exception class for errors arising in SimpleParser.
   * 
   */
  public static class SimpleParseException
      extends ParseException {
    /**
     * Default initializer.
     */
    public SimpleParseException() {
      super();
    }

    /**
     * Initializer with the given error message.
     * 
     * @param message
     *          A String indicating the custom error message
     */
    public SimpleParseException(final String message) {
      super(message);
    }

    /**
     * Initializer with a cause exception.
     * 
     * @param cause
     *          An Exception indicating the custom root cause
     */
    public SimpleParseException(final Exception cause) {
      super(cause);
    }

    /**
     * Initializer with both a message and a cause.
     * 
     * @param message
     *          A String indicating the custom error message
     * @param cause
     *          An Exception indicating the custom root cause
     */
    public SimpleParseException(final String message, final Exception cause) {
      super(message, cause);
    }
  }
}
