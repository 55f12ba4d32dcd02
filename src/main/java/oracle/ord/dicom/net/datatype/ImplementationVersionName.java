/*
 * Holds an implementation version name exactly as given or received, as characters and encoded
 * bytes, with no trimming or padding handling. Strings passed in directly must be 1 to 16
 * characters long, while values from StringParser are wrapped as they are. Encoded length and
 * serialization use the raw bytes, and equality, hashing and toString use the raw characters.
 */
package oracle.ord.dicom.net.datatype;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.ByteBufferOfCharBuffer;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.StringParser;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class ImplementationVersionName {
	private static final char spaceChar = '\u0020';
	private static final Logger s_logger = Logger.getLogger(ImplementationVersionName.class.getCanonicalName());
	private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
	private final String CLASS_NAME = getClass().getName();
	private final ByteBuffer rawName_bytes;
	private final CharBuffer rawName;
	private final Charset charset;

	public ImplementationVersionName(String s, Charset c) {
		this(getCharBuffer(s), c);
	}

	private ImplementationVersionName(CharBuffer cbuf, Charset c) {
		this(new ByteBufferOfCharBuffer(c).cast(cbuf), cbuf, c);
	}

	public ImplementationVersionName(StringParser.Result s) {
		this(s.getByteBuffer(), s.getCharBuffer(), s.getCharset());
	}

	private ImplementationVersionName(ByteBuffer bbuf, CharBuffer cbuf, Charset c) {
		charset = c;
	
		rawName_bytes = bbuf;
		rawName = cbuf;

		// Sets the character position to zero so equals, hashCode and toString see the full name.
		rawName.rewind();
	}

	public NumberValue<?> byteLength() {
		return IntegerValue.valueOf(rawName_bytes.limit());
	}

	public ByteBufferSerializable getSerializable() {
		return SerializationUtil.getSerializable(rawName_bytes);
	}

	/**
	 * Uses the raw characters, so names that differ only in spaces are not equal.
	 */
	public int hashCode() {
		return rawName.hashCode();
	}

	public boolean equals(Object o) {
		if (!(o instanceof ImplementationVersionName))
			return false;
		ImplementationVersionName name = (ImplementationVersionName) o;
		return rawName.equals(name.rawName);
	}

	public String toString() {
		return "IVN:"+rawName.toString();
	}

	private static CharBuffer getCharBuffer(String s) {
		int length = s.length();

		// Only direct construction checks this range; an empty string or one over 16 characters
		// throws IllegalArgumentException.
		if ((length < 1) || (length > 16))
			throw new IllegalArgumentException();

		CharBuffer b = CharBuffer.allocate(length);
		b.put(s);
		// Setting the limit to the written end and rewinding exposes exactly the given characters.
		b.limit(b.position());
		b.rewind();
		return b;
	}

	public static class IVNofString implements CastUtility<ImplementationVersionName, StringParser.Result> {
		public static final IVNofString instance = new IVNofString();
		private IVNofString() {}
		/**
		 * Logs the failure as a warning and rethrows it as ClassCastException.
		 */
		public ImplementationVersionName cast(StringParser.Result s) throws ClassCastException {
			try {
				return new ImplementationVersionName(s);
			} catch(Throwable t) {
				s_logger.log(Level.WARNING, "Internal error", t);
				throw new ClassCastException();
			}
		}
	}

	public static class Parser extends FilterParser<ImplementationVersionName, MessageParseException, StringParser.Result, StringParser.StringParseException> {
		/**
		 * Reads a string with StringParser for the given length and charset, then wraps it through
		 * IVNofString.
		 */
		public Parser(int length, Charset c) {
			super(new StringParser(length, c), IVNofString.instance, MessageParseException.OfParseException.getInstance());
		}
	}
}
