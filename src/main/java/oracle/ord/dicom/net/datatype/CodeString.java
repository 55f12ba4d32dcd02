/*
 * Holds a DICOM code string as both padded text and a trimmed view without leading and trailing
 * spaces, each kept as characters and as encoded bytes. Construction mirrors the application
 * entity title: every path reaches the constructor taking bytes, characters and charset, which
 * locates the trimmed span by regex and slices both buffers. Unlike titles, a blank value is
 * accepted and yields an empty trimmed string. Encoded length and serialization use the padded
 * bytes, getValue and toString use the trimmed text, and ordering uses the padded text.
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

public class CodeString implements Comparable<CodeString>, Canonizable<CodeString>, PaddedValue<CodeString> {
	/**
	 * The second alternative lets an empty or all-space string match, so blank code strings are
	 * allowed.
	 */
	private static final Pattern codeStringPattern = Pattern.compile("[ ]*(.*[^ ])[ ]*|[ ]*");
	private static final char spaceChar = '\u0020';
	private static final Logger s_logger = Logger.getLogger(CodeString.class.getCanonicalName());
	private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
	private final String CLASS_NAME = getClass().getName();
	private final ByteBuffer paddedString_bytes;
	private final CharBuffer paddedString;

	private final ByteBuffer string_bytes;
	private final CharBuffer string;
	private final Charset charset;

	private final boolean isPadded;

	public CodeString(String s, Charset c, int padto) {
		this(getCharBuffer(s, padto), c);
	}

	private CodeString(CharBuffer cbuf, Charset c) {
		this(new ByteBufferOfCharBuffer(c).cast(cbuf), cbuf, c);
	}

	public CodeString(StringParser.Result s) {
		this(s.getByteBuffer(), s.getCharBuffer(), s.getCharset());
	}

	private CodeString(ByteBuffer bbuf, CharBuffer cbuf, Charset c) {
		charset = c;
	
		paddedString_bytes = bbuf;
		paddedString = cbuf;

		Matcher m = codeStringPattern.matcher(paddedString);
		// Rewinds before building the message so toString renders the whole buffer in the
		// exception text.
		if (! m.matches() ) {
			paddedString.rewind();
			throw new IllegalArgumentException("'"+paddedString.toString()+"'");
		}

		paddedString.rewind();

		int start = m.start(1);
		int end = m.end(1);
		// a blank string matches the second alternative, leaving group 1 unset
		if (start < 0) {
			start = 0;
			end = 0;
		}
		int length = end - start;

		CharBuffer cb = paddedString.duplicate();
		cb.position(start);
		string = cb.slice();
		string.limit(length);

        // Example: "    " (4 chars) matches as blank, giving start and end 0, an empty string, and
        // isPadded true because end differs from the limit 4.
        isPadded = start != 0 || end != paddedString.limit();

        int s = 0;
        try {
        	s = CharUtil.sizeOf(Character.valueOf(spaceChar), c);
        } catch(CharacterCodingException e) {
        	throw new IllegalArgumentException();
        }
        int spaceCharSize = s;

        ByteBuffer b = paddedString_bytes.duplicate();
		b.position(start * spaceCharSize);
        string_bytes = b.slice();
        // Drops the bytes of the trailing spaces; for the blank example in US-ASCII the limit
        // becomes 4 - (4 - 0) * 1 = 0.
        string_bytes.limit(string_bytes.limit() - ((paddedString.limit() - end)*spaceCharSize));
	}

	private CodeString(CharBuffer string, ByteBuffer string_bytes, CharBuffer paddedString, ByteBuffer paddedString_bytes, Charset charset, boolean isPadded) {
		this.string = string;
		this.string_bytes = string_bytes;
		this.paddedString = paddedString;
		this.paddedString_bytes = paddedString_bytes;
		this.charset = charset;
		this.isPadded = isPadded;
	}

	public boolean isCanonical() {
		return !isPadded();
	}

	public CodeString canonize() {
		return trimPadding();
	}

	public boolean isPadded() {
		return isPadded;
	}

    public CodeString trimPadding() {
    	if (!isPadded())
    		return this;
    	// The trimmed buffers stand in for the padded ones, so the result's byteLength and
    	// serialized bytes drop the padding.
    	return new CodeString(string, string_bytes, string, string_bytes, charset, false);
    }

	public ByteBufferSerializable getSerializable() {
		return SerializationUtil.getSerializable(paddedString_bytes);
	}

	public String getValue() {
		return string.toString();
	}

	public String toString() {
		return "CS:"+string.toString();
	}

	/**
	 * Compares the padded text, so padding affects order: "A" sorts before "A " because it is a
	 * prefix of it.
	 */
	public int compareTo(CodeString s) {
		return paddedString.compareTo(s.paddedString);
	}

	public NumberValue<?> byteLength() {
		return IntegerValue.valueOf(paddedString_bytes.limit());
	}

	/**
	 * Pads s with trailing spaces to padto characters, throwing IllegalArgumentException when s is
	 * already longer.
	 */
	private static CharBuffer getCharBuffer(String s, int padto) {
		int length = s.length();

		if (length > padto)
			throw new IllegalArgumentException();

		while(length < padto) {
			s = s + " ";
			length++;
		}
		CharBuffer b = CharBuffer.allocate(length);
		b.put(s);
		b.limit(b.position());
		b.rewind();
		return b;
	}

	public static class CSofString implements CastUtility<CodeString, StringParser.Result> {
		public static final CSofString instance = new CSofString();
		private CSofString() {}
		/**
		 * Logs the failure and rethrows it as ClassCastException, the error the cast contract
		 * declares.
		 */
		public CodeString cast(StringParser.Result s) throws ClassCastException {
			try {
				return new CodeString(s);
			} catch(Throwable t) {
				s_logger.log(Level.WARNING, "Internal error", t);
				throw new ClassCastException();
			}
		}
	}

	/**
	 * Reads a string of the given length in charset c with StringParser and converts it through
	 * CSofString, mapping parse exceptions with MessageParseException.OfParseException.
	 */
	public static class Parser extends FilterParser<CodeString, MessageParseException, StringParser.Result, StringParser.StringParseException> {
		public Parser(int length, Charset c) {
			super(new StringParser(length, c), CSofString.instance, MessageParseException.OfParseException.getInstance());
		}
	}
}
