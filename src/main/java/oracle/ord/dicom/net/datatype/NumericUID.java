/*
 * Holds a dotted numeric identifier in two forms: as chars and as bytes in a given charset. The
 * identifier may end in one NUL padding character. The padded buffers and a view without the
 * trailing NUL share content. Serialization and byteLength use the padded bytes, while toString,
 * length, equals and hashCode use the unpadded text. Values are built from a Java string or from a
 * StringParser.Result, and the nested Parser chains a StringParser into NUIDofString.
 */
package oracle.ord.dicom.net.datatype;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.ord.dicom.util.CharUtil;
import oracle.ord.dicom.util.cast.ByteBufferOfCharBuffer;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.StringParser;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class NumericUID implements PaddedValue<NumericUID>, Canonizable<NumericUID> {

  private static final char nullChar = (char) 0;
  /**
   * Requires at least two digit groups joined by single dots and allows one trailing NUL. "1.2"
   * and "1.2\0" pass; "1", "1..2" and "1.2\0\0" fail.
   */
  private static final Pattern uidPattern = Pattern.compile("[0-9]+(\\.[0-9]+)+[\0]?");

  private static final Logger s_logger = Logger.getLogger(NumericUID.class.getCanonicalName());

  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  @SuppressWarnings("unused")
  private final String CLASS_NAME = getClass().getName();

  private final ByteBuffer nuid_bytes;
  private final CharBuffer nuid;
  private final ByteBuffer nuid_bytes_padded;
  private final CharBuffer nuid_padded;
  private final Charset charset;
  private final boolean isPadded;

  public NumericUID(String s, Charset c) {
    this(getCharBuffer(s), c);
  }

  private NumericUID(CharBuffer cbuf, Charset c) {
    this(new ByteBufferOfCharBuffer(c).cast(cbuf), cbuf, c);
  }
  
  public NumericUID(StringParser.Result s) {
    this(s.getByteBuffer(), s.getCharBuffer(), s.getCharset());
  }

  private NumericUID(ByteBuffer bbuf, CharBuffer cbuf, Charset charset) {
    // The whole remaining content must match, and a failed check reports the offending text.
    if(!uidPattern.matcher(cbuf.asReadOnlyBuffer()).matches())
      throw new IllegalArgumentException("'" + cbuf.toString() + "'");

    nuid_bytes_padded = bbuf;
    nuid_padded = cbuf;

    // Duplicates share content but keep their own limits, so shortening them below leaves the
    // padded buffers whole.
    nuid_bytes = bbuf.duplicate();
    nuid = cbuf.duplicate();
    this.charset = charset;

    // The pattern guarantees at least three characters, so reading the last one is always in
    // range.
    isPadded = ((cbuf.get(cbuf.limit() - 1)) == nullChar); 
    if(isPadded) {
      try {
        // Removes one character and that character's byte size. In US-ASCII, "1.2\0" has 4 padded
        // bytes and 3 unpadded.
        int nullCharSize = CharUtil.sizeOf(Character.valueOf(nullChar), charset);
        nuid.limit(nuid.limit() - 1);
        nuid_bytes.limit(nuid_bytes.limit() - nullCharSize);
      } catch(CharacterCodingException c) {
        throw new IllegalArgumentException();
      }
    }
  }

  private NumericUID(ByteBuffer nuid_bytes, CharBuffer nuid, ByteBuffer nuid_bytes_padded, CharBuffer nuid_padded, Charset charset, boolean isPadded) {
    this.nuid_bytes_padded = nuid_bytes_padded;
    this.nuid_padded = nuid_padded;
    this.nuid_bytes = nuid_bytes;
    this.nuid = nuid;
    this.charset = charset;
    this.isPadded = isPadded;
  }

  public boolean isCanonical() {
    return !isPadded();
  }

  public NumericUID canonize() {
    return trimPadding();
  }

  public boolean isPadded() {
    return isPadded;
  }

  public NumericUID trimPadding() {
    if(!isPadded())
      return this;
    
    // Both field pairs get the unpadded buffers, so the result serializes without the NUL.
    return new NumericUID(nuid_bytes, nuid, nuid_bytes, nuid, charset, false);
  }

  public ByteBufferSerializable getSerializable() {
    return SerializationUtil.getSerializable(nuid_bytes_padded);
  }

  public int length() {
    return nuid.length();
  }

  public NumberValue<?> byteLength() {
    return IntegerValue.valueOf(nuid_bytes_padded.limit());
  }

  public String toString() {
    return nuid.toString();
  }

  /**
   * Hashes the unpadded text, matching equals, so "1.2" and "1.2\0" are equal and hash alike.
   */
  public int hashCode() {
    return toString().hashCode();
  }

  public boolean equals(Object o) {
    if(!(o instanceof NumericUID))
      return false;
    NumericUID uid = (NumericUID) o;
    return ((nuid == null) && (uid.nuid == null)) || (nuid.toString().equals(uid.nuid.toString()));
  }

  private static CharBuffer getCharBuffer(String s) {
    CharBuffer b = CharBuffer.allocate(s.length());
    b.put(s);
    b.limit(b.position());
    b.rewind();
    return b;
  }

  public static class NUIDofString implements CastUtility<NumericUID, StringParser.Result> {
    public static final NUIDofString instance = new NUIDofString();

    private NUIDofString() {}

    /**
     * A failed pattern check or encoding lookup is logged and turned into a ClassCastException.
     */
    public NumericUID cast(StringParser.Result s) throws ClassCastException {
      try {
        return new NumericUID(s);
      } catch(Throwable t) {
        s_logger.log(Level.WARNING, "Internal error", t);
        throw new ClassCastException();
      }
    }
  }

  /**
   * Passes parse exceptions through unchanged, so Parser reports StringParser errors as they are.
   */
  private static class PeOfSpe implements CastUtility<ParseException, ParseException> {
    public static final PeOfSpe instance = new PeOfSpe();

    public ParseException cast(ParseException ex) {
      return ex;
    }
  }

  public static class Parser extends FilterParser<NumericUID, ParseException, StringParser.Result, StringParser.StringParseException> {
    public Parser(int length, Charset c) {
      super(new StringParser(length, c), NUIDofString.instance, PeOfSpe.instance);
    }
  }

}
