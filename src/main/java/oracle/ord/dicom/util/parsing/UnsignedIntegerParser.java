package oracle.ord.dicom.util.parsing;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.cast.SafeCast;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * A parser for unsigned integer values.
 * 
 * 
 */
public class UnsignedIntegerParser
    extends
    FilterParser<NumberValue<?>, SimpleParser.SimpleParseException, LongValue,
    SimpleParser.SimpleParseException> {
  /**
   * The number of bytes in an int.
   */
  public static final int SIZE = 4;

  /**
   * Default constructor uses little endian byte ordering.
   */
  public UnsignedIntegerParser() {
    this(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Constructs and initializes a LongParser that parses bytes in the given
   * <code>order</code>.
   * 
   * @param order
   *          The byte order of the integer to be read
   */
  public UnsignedIntegerParser(final ByteOrder order) {
    super(new LongParser(SIZE, order), SafeCast.getSafeCast(),
        UIEofSPE.instance);
  }

  /**
   * UnsignedIntegerParseException.
   * 
   */
  public static class UnsignedIntegerParseException
      extends SimpleParser.SimpleParseException {
    /**
     * Initializes with a cause exception.
     * 
     * @param cause
     *          An Exception indicating the root cause
     */
    public UnsignedIntegerParseException(final Exception cause) {
      super(cause);
    }
  }

  /**
   * CastUtility to wrap ParseException in UnsignedIntegerParseException.
   * 
   */
  private static class UIEofSPE implements
      CastUtility<SimpleParser.SimpleParseException,
      ParseException> {
    private static final UIEofSPE instance = new UIEofSPE();

    @Override
    public SimpleParser.SimpleParseException cast(final ParseException ex) {
      return new UnsignedIntegerParseException(ex);
    }
  }
}
