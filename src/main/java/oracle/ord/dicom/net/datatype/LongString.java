/*
 * Holds a space-padded text value in two forms at once: the text and its bytes in a given charset.
 * It keeps the padded form and a trimmed view, and both use the same backing buffers. A value is
 * built either from a Java string, padded with spaces to a fixed width and then encoded, or from a
 * StringParser.Result. Both paths end in the buffer constructor, which validates the text, slices
 * out the trimmed chars and bytes, and records whether any padding was present. Serialization,
 * byte length and ordering use the padded form, while getValue returns the trimmed text.
 */
package oracle.ord.dicom.net.datatype;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.CharUtil;
import oracle.ord.dicom.util.cast.ByteBufferOfCharBuffer;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.StringParser;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class LongString implements Comparable<LongString>, Canonizable<LongString> {

  /**
   * The first alternative captures everything from the first non-space to the last non-space in
   * group 1. The all-space alternative leaves group 1 unmatched. Because '.' does not match line
   * terminators, a line break inside the text makes the match fail. Example: "  ab " gives group 1
   * "ab" at 2..4.
   */
  private static final Pattern longStringPattern = Pattern.compile("[ ]*(.*[^ ])[ ]*|[ ]*");
  private static final char spaceChar = ' ';
  private static final Logger s_logger = Logger.getLogger(LongString.class.getCanonicalName());

  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  @SuppressWarnings("unused")
  private final String CLASS_NAME = getClass().getName();

  private final ByteBuffer paddedString_bytes;
  private final CharBuffer paddedString;
  private final ByteBuffer string_bytes;
  private final CharBuffer string;
  private final Charset charset;
  private final boolean isPadded;

  /**
   * Pads s with trailing spaces to exactly padto characters before encoding, so the stored bytes
   * always have that width.
   */
  public LongString(String s, Charset c, int padto) {
    this(getCharBuffer(s, padto), c);
  }

  private LongString(CharBuffer cbuf, Charset c) {
    this(new ByteBufferOfCharBuffer(c).cast(cbuf), cbuf, c);
  }

  public LongString(StringParser.Result s) {
    this(s.getByteBuffer(), s.getCharBuffer(), s.getCharset());
  }

  /**
   * The buffers are expected to start at position 0, since the char indices from the matcher are
   * reused as absolute positions in both buffers.
   */
  private LongString(ByteBuffer bbuf, CharBuffer cbuf, Charset c) {
    charset = c;

    paddedString_bytes = bbuf;
    paddedString = cbuf;
    
    Matcher m = longStringPattern.matcher(paddedString);
        
    if(!m.matches()) {
      paddedString.rewind();
      throw new IllegalArgumentException("Illegal value: '" + paddedString.toString() + "'");
    }
    
    paddedString.rewind();
    
    paddedString.rewind();
    // When only the all-space alternative matched, group 1 reports -1, so start and end both
    // become 0 and the trimmed string is empty. For example, "   " gives length 0 and counts as
    // padded, because end 0 differs from limit 3.
    int start = m.start(1) < 0 ? 0 : m.start(1);
    int end = m.end(1) < 0 ? 0 : m.end(1);
    int length = end - start;
    
    // The slice shares content with the padded buffer, so no characters are copied. For "  ab ",
    // start 2 and length 2 give "ab".
    CharBuffer cb = paddedString.duplicate();
    cb.position(start);
    string = cb.slice();
    string.limit(length);
    
    isPadded = (start != 0) || (end != paddedString.limit());
    
    int size = 0;
    try {
      // Byte offsets are computed as character counts times the size of one space. This is valid
      // because every trimmed character at either end is a space.
      size = CharUtil.sizeOf(Character.valueOf(spaceChar), c);
    } catch(CharacterCodingException e) {
      throw new IllegalArgumentException();
    }
    int spaceCharSize = size;

    ByteBuffer b = paddedString_bytes.duplicate();
    b.position(start * spaceCharSize);
    string_bytes = b.slice();
    // Drops the trailing spaces' bytes from the limit. In US-ASCII, "  ab " has 5 bytes, and after
    // skipping 2 and dropping 1, 2 bytes remain.
    string_bytes.limit(string_bytes.limit() - ((paddedString.limit() - end) * spaceCharSize) );

  }

  /**
   * Reuses existing buffers without matching again; only trimPadding uses it.
   */
  private LongString(CharBuffer string, ByteBuffer string_bytes, CharBuffer paddedString, ByteBuffer paddedString_bytes, Charset charset, boolean isPadded) {
    this.string = string;
    this.string_bytes = string_bytes;
    this.paddedString = paddedString;
    this.paddedString_bytes = paddedString_bytes;
    this.charset = charset;
    this.isPadded = isPadded;
  }

  /**
   * Writes the padded bytes, so a value is sent exactly as it was received or padded.
   */
  public ByteBufferSerializable getSerializable() {
    return SerializationUtil.getSerializable(paddedString_bytes);
  }

  public boolean isCanonical() {
    return !isPadded();
  }

  public LongString canonize() {
    return trimPadding();
  }

  public boolean isPadded() {
    return isPadded;
  }

  public LongString trimPadding() {
    if(!isPadded())
      return this;

    // The trimmed buffers fill the padded fields as well, so the result serializes and measures
    // without padding.
    return new LongString(string, string_bytes, string, string_bytes, charset, false);    
  }
  
  public String getValue() {
    return string.toString();
  }

  public String toString() {
    return "LO:" + getValue();
  }

  /**
   * Compares the padded characters, so "ab" and "ab " differ and the shorter one orders first.
   */
  public int compareTo(LongString s) {
    return paddedString.compareTo(s.paddedString);
  }

  public NumberValue<?> byteLength() {
    return IntegerValue.valueOf(paddedString_bytes.limit());
  }

  private static CharBuffer getCharBuffer(String s, int padto) {
    int length = s.length();
    if(length > padto)
      throw new IllegalArgumentException();
    // Appends one space per missing character; for "ab" with padto 4 the buffer holds "ab  ".
    for(; length < padto; length++) {
      s = s + spaceChar;
    }
    CharBuffer b = CharBuffer.allocate(length);
    b.put(s);
    b.limit(b.position());
    b.rewind();
    return b;
  }

  public static class LOofString implements CastUtility<LongString, StringParser.Result> {
    public static final LOofString instance = new LOofString();

    private LOofString() {}

    /**
     * Any failure, including a pattern mismatch, is logged and rethrown as a ClassCastException
     * without the original cause.
     */
    public LongString cast(StringParser.Result s) throws ClassCastException {
      try {
        return new LongString(s);
      } catch(Throwable t) {
        s_logger.log(Level.WARNING, "Internal error", t);
        throw new ClassCastException();
      }
    }
  }

  /**
   * Reads length bytes as text in charset c, converts the result with LOofString and maps string
   * parse errors through MessageParseException.OfParseException.
   */
  public static class Parser extends FilterParser<LongString, oracle.ord.dicom.net.message.MessageParseException, StringParser.Result, StringParser.StringParseException> {
    public Parser(int length, Charset c) {
      super(new StringParser(length, c), LOofString.instance, oracle.ord.dicom.net.message.MessageParseException.OfParseException.getInstance());
    }
  }

}
