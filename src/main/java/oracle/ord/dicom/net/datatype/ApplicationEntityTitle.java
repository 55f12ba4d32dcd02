/*
 * Holds a DICOM application entity title as both the padded text, as received or built, and a
 * trimmed view without leading and trailing spaces, each kept as characters and as encoded bytes.
 * Every public construction path leads to the constructor taking bytes, characters and charset,
 * which finds the trimmed span with a regex and slices both buffers to it. Encoded length and
 * serialization use the padded bytes, while equality, hashing and toString use the trimmed text.
 * On Java serialization, writeReplace swaps in a wrapper holding the padded bytes plus a thunk
 * that rebuilds a parser.
 */
package oracle.ord.dicom.net.datatype;

import java.io.ObjectStreamException;
import java.io.Serializable;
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
import oracle.ord.dicom.util.cast.SerializableCastUtility;
import oracle.ord.dicom.util.lazy.SerializableThunk;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.StringParser;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializableWrapper;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class ApplicationEntityTitle implements PaddedValue<ApplicationEntityTitle>, Canonizable<ApplicationEntityTitle>, Serializable {
	/**
	 * Group 1 spans from the first to the last non-space character; a blank or empty string cannot
	 * match, so such titles are rejected.
	 */
	private static final Pattern appEntityPattern = Pattern.compile("[ ]*(.*[^ ])[ ]*");
	private static final char spaceChar = '\u0020';
	private static final Logger s_logger = Logger.getLogger(ApplicationEntityTitle.class.getCanonicalName());
	private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
	private final String CLASS_NAME = getClass().getName();
	private final ByteBuffer paddedTitle_bytes;
	private final CharBuffer paddedTitle;

	private final ByteBuffer title_bytes;
	private final CharBuffer title;
	private final Charset charset;

	private final boolean isPadded;

	/**
	 * Pads s with trailing spaces to padto characters and encodes it with c; throws
	 * IllegalArgumentException if s is longer than padto.
	 */
	public ApplicationEntityTitle(String s, Charset c, int padto) {
		this(getCharBuffer(s, padto), c);
	}

	private ApplicationEntityTitle(CharBuffer cbuf, Charset c) {
		this(new ByteBufferOfCharBuffer(c).cast(cbuf), cbuf, c);
	}

	public ApplicationEntityTitle(StringParser.Result s) {
		this(s.getByteBuffer(), s.getCharBuffer(), s.getCharset());
	}

	private ApplicationEntityTitle(ByteBuffer bbuf, CharBuffer cbuf, Charset c) {
		charset = c;
	
		paddedTitle_bytes = bbuf;
		paddedTitle = cbuf;

		// Example: "  AE1  " (7 chars) gives start 2, end 5 and length 3, so title is "AE1" and
		// isPadded is true.
		Matcher m = appEntityPattern.matcher(paddedTitle);
		if (! m.matches() )
			throw new IllegalArgumentException();

		// Puts the position back at zero so the duplicate below measures start from the buffer's
		// beginning.
		paddedTitle.rewind();

		int start = m.start(1);
		int end = m.end(1);
		int length = end - start;

		CharBuffer cb = paddedTitle.duplicate();
		cb.position(start);
		title = cb.slice();
		title.limit(length);

        isPadded = start != 0 || end != paddedTitle.limit();

        int s = 0;
        try {
        	s = CharUtil.sizeOf(Character.valueOf(spaceChar), c);
        } catch(CharacterCodingException e) {
        	throw new IllegalArgumentException();
        }
        int spaceCharSize = s;

        // The byte offsets assume each stripped character is a space of spaceCharSize bytes; with
        // US-ASCII and the example above, the slice starts at byte 2 and its limit becomes 5 - (7
        // - 5) = 3.
        ByteBuffer b = paddedTitle_bytes.duplicate();
		b.position(start * spaceCharSize);
        title_bytes = b.slice();
        title_bytes.limit(title_bytes.limit() - ((paddedTitle.limit() - end)*spaceCharSize));
	}

	private ApplicationEntityTitle(CharBuffer title, ByteBuffer title_bytes, CharBuffer paddedTitle, ByteBuffer paddedTitle_bytes, Charset charset, boolean isPadded) {
		this.title = title;
		this.title_bytes = title_bytes;
		this.paddedTitle = paddedTitle;
		this.paddedTitle_bytes = paddedTitle_bytes;
		this.charset = charset;
		this.isPadded = isPadded;
	}

	public CharSequence getTitle() {
		return title.asReadOnlyBuffer();
	}

	public boolean isCanonical() {
		return !isPadded();
	}

	public ApplicationEntityTitle canonize() {
		return trimPadding();
	}

	public boolean isPadded() {
		return isPadded;
	}

    public ApplicationEntityTitle trimPadding() {
    	if (!isPadded())
    		return this;
    	// The trimmed buffers become the padded ones too, so byteLength and getSerializable of the
    	// result cover only the trimmed bytes.
    	return new ApplicationEntityTitle(title, title_bytes, title, title_bytes, charset, false);
    }

    /**
     * Re-encodes the trimmed text with trailing spaces up to len characters; a len shorter than
     * the trimmed title throws IllegalArgumentException.
     */
    public ApplicationEntityTitle padTo(int len) {
    	return new ApplicationEntityTitle(trimPadding().title.toString(), charset, len);
    }

	public NumberValue<?> byteLength() {
		return IntegerValue.valueOf(paddedTitle_bytes.limit());
	}

	public ByteBufferSerializable getSerializable() {
		return SerializationUtil.getSerializable(paddedTitle_bytes);
	}

	/**
	 * Hashing and equality use only the trimmed title, so "AE" and " AE " are equal whatever their
	 * padding.
	 */
	public int hashCode() {
		return title.hashCode();
	}

	public boolean equals(Object o) {
		if (!(o instanceof ApplicationEntityTitle))
			return false;
		ApplicationEntityTitle aet = (ApplicationEntityTitle) o;
		return title.equals(aet.title);
	}

	public String toString() {
		return "AET:"+title.toString();
	}

	private static CharBuffer getCharBuffer(String s, int padto) {
		int length = s.length();

		if (length > padto)
			throw new IllegalArgumentException();

		// Appends one space per pass until the length reaches padto; for example, "AE" with padto
		// 4 becomes "AE  ".
		while(length < padto) {
			s = s + " ";
			length++;
		}
		CharBuffer b = CharBuffer.allocate(length);
		b.put(s);
		// Setting the limit to the written end and rewinding leaves a buffer whose readable
		// content is exactly the padded string.
		b.limit(b.position());
		b.rewind();
		return b;
	}

	public static class AETofString implements CastUtility<ApplicationEntityTitle, StringParser.Result> {
		public static final AETofString instance = new AETofString();
		private AETofString() {}
		/**
		 * Logs the construction failure, such as a blank title, and rethrows it as
		 * ClassCastException.
		 */
		public ApplicationEntityTitle cast(StringParser.Result s) throws ClassCastException {
			try {
				return new ApplicationEntityTitle(s);
			} catch(Throwable t) {
				s_logger.log(Level.WARNING, "Internal error", t);
				throw new ClassCastException();
			}
		}
	}

	public static class Parser extends FilterParser<ApplicationEntityTitle, MessageParseException, StringParser.Result, StringParser.StringParseException> {
		public Parser(int length, Charset c) {
			super(new StringParser(length, c), AETofString.instance, MessageParseException.OfParseException.getInstance());
		}
	}

    protected Object writeReplace() throws ObjectStreamException {
    	final int length = paddedTitle_bytes.remaining();
    	// The charset is stored by name because Charset objects are not Serializable; ST looks it
    	// up again when forced.
    	final String charset = this.charset.name();

    	return SerializableWrapper.newInstance(
    			this,
    			SCU.instance,
    			new ST(length, charset),
    			16);
    }

    private static class SCU implements SerializableCastUtility<ByteBufferSerializable, ApplicationEntityTitle> {
    	private static final SCU instance = new SCU();

    	public ByteBufferSerializable cast(ApplicationEntityTitle v) {
    		return v.getSerializable();
    	}
    }

    @SuppressWarnings("serial")
	private static class ST implements SerializableThunk<Parser> {
    	private final int length; private final String charset;

    	private ST(int length, String charset) {
    		this.length = length;
    		this.charset = charset;
    	}

    	public Parser force() {
    		return new Parser(length, Charset.forName(charset));
    	}
    }
}
