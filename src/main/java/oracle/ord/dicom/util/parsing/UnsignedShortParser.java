package oracle.ord.dicom.util.parsing;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.cast.SafeCast;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * A parser for unsigned short values.
 * 
 * 
 */
public class UnsignedShortParser
    extends
    FilterParser<NumberValue<?>, SimpleParser.SimpleParseException, IntegerValue,
    SimpleParser.SimpleParseException> {
  /**
   * The number of bytes in a short.
   */
  public static final int SIZE = 2;

  /**
   * Default constructor uses little endian byte ordering.
   */
  public UnsignedShortParser() {
    this(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Constructs and initializes a IntegerParser that parses bytes in the given
   * <code>order</code>.
   * 
   * @param order
   *          The byte order of the short to be read
   */
  public UnsignedShortParser(final ByteOrder order) {
    super(new IntegerParser(SIZE, order), SafeCast.getSafeCast(),
        USEofSPE.instance);
  }

  /**
   * UnsignedShortParseException.
   * 
   */
  public static class UnsignedShortParseException
      extends SimpleParser.SimpleParseException {
    /**
     * Initializes with a cause exception.
     * 
     * @param cause
     *          An Exception indicating the root cause
     */
    public UnsignedShortParseException(final Exception cause) {
      super(cause);
    }
  }

  /**
   * CastUtility to wrap ParseException in UnsignedShortParseException.
   * 
   */
  private static class USEofSPE
      implements CastUtility<SimpleParser.SimpleParseException,
      ParseException> {
    private static final USEofSPE instance = new USEofSPE();

    @Override
    public SimpleParser.SimpleParseException cast(final ParseException ex) {
      return new UnsignedShortParseException(ex);
    }
  }
}
