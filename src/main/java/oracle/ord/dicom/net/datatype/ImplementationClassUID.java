/*
 * Wraps a NumericUID as an implementation class UID, delegating encoded length, serialization and
 * canonical form to the UID. The nested Parser reads a NumericUID in US-ASCII and wraps it through
 * OfNUID, turning any wrapping failure into ClassCastException.
 */
package oracle.ord.dicom.net.datatype;

import java.nio.charset.Charset;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public class ImplementationClassUID implements Canonizable<ImplementationClassUID> {
	private final NumericUID nuid;

	public ImplementationClassUID(NumericUID nuid) {
		this.nuid = nuid;
	}

	public NumberValue<?> byteLength() {
		return nuid.byteLength();
	}

	public ByteBufferSerializable getSerializable() {
		return nuid.getSerializable();
	}

	public boolean isCanonical() {
		return nuid.isCanonical();
	}

	/**
	 * Returns this when the UID is already canonical; otherwise it wraps the canonized UID in a
	 * new instance and leaves this one unchanged.
	 */
	public ImplementationClassUID canonize() {
		if (isCanonical())
			return this;
		return new ImplementationClassUID(nuid.canonize());
	}

	public NumericUID getUID() {
		return nuid;
	}

	public String toString() {
		return "IC:"+getUID().toString();
	}

	public static ImplementationClassUID ofNUID(NumericUID nuid) {
		return new ImplementationClassUID(nuid);
	}

	public static class OfNUID implements CastUtility<ImplementationClassUID, NumericUID> {
		private static OfNUID instance = new OfNUID();
		private OfNUID() {}

		/**
		 * Any failure while wrapping surfaces as ClassCastException, the only error the cast
		 * contract declares.
		 */
		public ImplementationClassUID cast(NumericUID nuid) throws ClassCastException {
			try {
				return ofNUID(nuid);
			} catch(Throwable t) {
				throw new ClassCastException();
			}
		}
	}

	public static class Parser extends FilterParser<ImplementationClassUID, MessageParseException, NumericUID, ParseException> {
		private static final Charset US_ASCII = Charset.forName("US-ASCII");
		/**
		 * The length is passed through to NumericUID.Parser, which decodes with US-ASCII.
		 */
		public Parser(int length) {
			super(new NumericUID.Parser(length, US_ASCII), OfNUID.instance, MessageParseException.OfParseException.getInstance());
		}
	}
}
