package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.AbstractList;

import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.ZeroValue;

/**
 * A parser for a Character string.
 * 
 * 
 */
public class StringParser extends AbstractParser<StringParser.Result,
    StringParser.StringParseException, StringParser.BufList, IntegerValue> {
  private final int length;
  private int remaining;
  private final Charset charset;
  private final CharsetDecoder decoder;

  /**
   * CharBuffer used to accumulate the contents of buffer after each read.
   */
  private final CharBuffer output;

  /**
   * ByteBuffer used to accumulate the unique contents of buffer after each
   * read.
   */
  private final ByteBuffer byte_output;

  /**
   * Initializer.
   * 
   * @param length
   *          The number of bytes in the string.
   * @param charset
   *          The character set to use for encoding/transcoding.
   */
  public StringParser(final int length, final Charset charset) {
    super(new BufList());
    ((BufList) this.getBufferList()).setParser(this);
    this.length = length;
    this.remaining = length;
    this.charset = charset;
    if (!charset.canEncode()) {
      throw new IllegalArgumentException();
    }
    this.decoder = charset.newDecoder();
    this.decoder.reset();

    final double lb_max_chars = Math.ceil(this.decoder.maxCharsPerByte()
        * (double) length);
    final int max_chars = (int) lb_max_chars;
    if (max_chars != lb_max_chars) {
      throw new IllegalArgumentException();
    }

    this.byte_output = ByteBuffer.allocate(length);
    this.output = CharBuffer.allocate(max_chars);
  }

  @Override
  public IntegerValue getRemaining() {
    return IntegerValue.valueOf(this.remaining);
  }

  @Override
  protected void updateRemaining(final IntegerValue added) {
    this.remaining -= added.getValue().intValue();
  }

  @Override
  protected Result processBuffer(
      final StringParser.BufList buffer) throws StringParseException {
    // throw exception if parse failed.
    final StringParseException ex = buffer.getException();
    if (ex != null) {
      throw ex;
    }
    final Result ret = new Result(this.byte_output, this.output, this.charset);
    return ret;
  }

  @Override
  protected void cleanupBuffer(final BufList buffer) {
    this.output.clear();
  }

  /**
   * Operate on buffer as necessary to process new data.
   * 
   * @param buf
   *          The buffer to operate on.
   * @throws StringParseException
   *           If parsing fails.
   */
  private void add(final ByteBuffer buf) throws StringParseException {
    // Flush on last partial read.
    final boolean done = (NumberCompare.compare(this.getRemaining(),
        ZeroValue.instance)
        == 0);
    /*
     * Fill the buffer.
     */
    this.byte_output.put(buf.asReadOnlyBuffer());
    final CoderResult result = this.decoder.decode(buf, this.output, done);
    if (result.isError()) {
      throw new StringParseException(result.toString());
    }
  }

  /**
   * Processed buffer to return.
   * 
   * 
   */
  public static class Result {
    private final Charset charset;
    private final ByteBuffer byteBuffer;
    private final CharBuffer charBuffer;

    /**
     * Default initializer.
     * 
     * @param charBuffer
     *          The buffer of characters to represent this result.
     * @param charset
     *          The character set used for encoding/transcoding.
     */
    public Result(final CharBuffer charBuffer, final Charset charset) {
      this.charset = charset;

      final CharsetEncoder encoder = charset.newEncoder();

      final int char_limit = charBuffer.position();
      final int byte_limit = (int) Math.ceil(char_limit
          * (double) encoder.maxBytesPerChar());

      // Encode output.
      // Will have to backtrack to create bytestring specific set of bytes.
      this.charBuffer = charBuffer.asReadOnlyBuffer();
      this.charBuffer.limit(char_limit);
      this.charBuffer.rewind();

      final ByteBuffer bbuf = ByteBuffer.allocate(byte_limit);
      encoder.reset();
      encoder.encode(this.charBuffer, bbuf, true);
      this.charBuffer.rewind();

      // Copy bbuf.
      this.byteBuffer = bbuf.asReadOnlyBuffer();
      this.byteBuffer.limit(this.byteBuffer.position());
      this.byteBuffer.rewind();
    }

    /**
     * Constructor used to process both a ByteArray and CharArray.
     * 
     * @param byteBuffer
     *          The buffer of bytes to represent the result.
     * @param charBuffer
     *          The buffer of characters to represent the result.
     * @param charset
     *          The character set used to encode/transcode.
     */
    private Result(final ByteBuffer byteBuffer, final CharBuffer charBuffer,
        final Charset charset) {
      this.charset = charset;

      final int char_limit = charBuffer.position();

      this.charBuffer = charBuffer.asReadOnlyBuffer();
      this.charBuffer.limit(char_limit);
      this.charBuffer.rewind();

      this.byteBuffer = byteBuffer.asReadOnlyBuffer();
      this.byteBuffer.limit(byteBuffer.capacity());
      this.byteBuffer.rewind();
    }

    public Charset getCharset() {
      return this.charset;
    }

    public ByteBuffer getByteBuffer() {
      return this.byteBuffer;
    }

    public CharBuffer getCharBuffer() {
      return this.charBuffer;
    }

    @Override
    public String toString() {
      return this.charBuffer.toString();
    }
  }

  /**
   * A buffer list that forwards inserts to the parser and records the first
   * failure.
   * 
   * 
   */
  protected static class BufList extends AbstractList<ByteBuffer> {
    private StringParser parser = null;
    private StringParseException ex = null;

    /**
     * Default constructor.
     */
    private BufList() {
    }

    @Override
    public ByteBuffer get(final int index) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
      throw new UnsupportedOperationException();
    }

    /**
     * Operate on buffer as necessary to process new data.
     * 
     * @param buf
     *          The buffer to operate on.
     * @return Always true; failures are recorded instead.
     */
    @Override
    public boolean add(final ByteBuffer buf) {
      if (parser == null) {
        throw new IllegalStateException();
      }
      try {
        parser.add(buf);
      } catch (final StringParseException ex) {
        if (this.ex == null) {
          this.ex = ex;
        }
      }
      return true;
    }

    private StringParseException getException() {
      return ex;
    }

    private void setParser(final StringParser parser) {
      this.parser = parser;
    }
  }

  /**
   * Exception class for errors arising in StringParser.
   * 
   */
  public static class StringParseException
      extends ParseException {
    /**
     * Default initializer.
     */
    public StringParseException() {
      super();
    }

    /**
     * Custom error message initializer.
     * 
     * @param message
     *          A String with a custom error message.
     */
    public StringParseException(final String message) {
      super(message);
    }

    /**
     * Custom error exception initializer.
     * 
     * @param cause
     *          An Exception indicating the custom root cause.
     */
    public StringParseException(final Exception cause) {
      super(cause);
    }

    /**
     * Custom error exception and message initializer.
     * 
     * @param message
     *          A String with a custom error message.
     * @param cause
     *          An Exception indicating the custom root cause.
     */
    public StringParseException(final String message, final Exception cause) {
      super(message, cause);
    }
  }
}
