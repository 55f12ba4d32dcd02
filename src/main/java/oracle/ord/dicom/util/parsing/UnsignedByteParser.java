package oracle.ord.dicom.util.parsing;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.cast.SafeCast;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ShortValue;

/**
 * The unsigned version of a byte parser, using Short as the return type since
 * bytes in Java are signed.
 * 
 * 
 */
public class UnsignedByteParser
    extends
    FilterParser<NumberValue<?>, SimpleParser.SimpleParseException, ShortValue,
    SimpleParser.SimpleParseException> {
  /**
   * The number of bytes in a byte.
   */
  public static final int SIZE = 1;

  /**
   * Constructs and initializes an unsigned byte parser.
   */
  public UnsignedByteParser() {
    super(new ShortParser(SIZE), SafeCast.getSafeCast(), USEofSPE.instance);
  }

  /**
   * UnsignedByteParseException.
   * 
   */
  public static class UnsignedByteParseException
      extends SimpleParser.SimpleParseException {
    /**
     * Initializes with a cause exception.
     * 
     * @param cause
     *          An Exception indicating the root cause
     */
    public UnsignedByteParseException(final Exception cause) {
      super(cause);
    }
  }

  /**
   * CastUtility to wrap ParseException in UnsignedByteParseException.
   * 
   */
  private static class USEofSPE
      implements CastUtility<SimpleParser.SimpleParseException,
      ParseException> {
    private static final USEofSPE instance = new USEofSPE();

    @Override
    public SimpleParser.SimpleParseException cast(final ParseException ex) {
      return new UnsignedByteParseException(ex);
    }
  }
}
