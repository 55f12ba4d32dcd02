/*
 * Wraps a NumericUID as an abstract syntax value whose encoded length and serialized form come
 * straight from the UID. Equality follows the wrapped UID. The nested Parser reads a NumericUID in
 * US-ASCII and turns it into an AbstractSyntax through OfNUID.
 */
package oracle.ord.dicom.net.datatype;

import java.nio.charset.Charset;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public class AbstractSyntax {
	private final NumericUID nuid;

	public AbstractSyntax(NumericUID nuid) {
		this.nuid = nuid;
	}

	public NumberValue<?> byteLength() {
		return nuid.byteLength();
	}
	public ByteBufferSerializable getSerializable() {
		return nuid.getSerializable();
	}

	public NumericUID getUID() {
		return nuid;
	}

	public String toString() {
		return "AS:"+getUID().toString();
	}

	/**
	 * Every instance returns the same value, which keeps the hash consistent with equality by UID;
	 * hashed collections then rely on equals to tell instances apart.
	 */
	public int hashCode() {
		return 0;
	}

	public boolean equals(Object o) {
		if (!(o instanceof AbstractSyntax))
			return false;
		return this.getUID().equals(((AbstractSyntax)o).getUID());
	}

	public static AbstractSyntax ofNUID(NumericUID nuid) {
		return new AbstractSyntax(nuid);
	}

	public static class OfNUID implements CastUtility<AbstractSyntax, NumericUID> {
		private static OfNUID instance = new OfNUID();
		private OfNUID() {}

		/**
		 * Any failure while wrapping is reported as a bare ClassCastException, the failure type
		 * the CastUtility contract declares.
		 */
		public AbstractSyntax cast(NumericUID nuid) throws ClassCastException {
			try {
				return ofNUID(nuid);
			} catch(Throwable t) {
				throw new ClassCastException();
			}
		}
	}

	public static class Parser extends FilterParser<AbstractSyntax, MessageParseException, NumericUID, ParseException> {
		private static final Charset US_ASCII = Charset.forName("US-ASCII");
		public Parser(int length) {
			super(new NumericUID.Parser(length, US_ASCII), OfNUID.instance, MessageParseException.OfParseException.getInstance());
		}
	}
}
