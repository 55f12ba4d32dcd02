/*
 * Wraps a NumericUID that names a transfer syntax, and passes byte length, serialization and
 * canonical form through to it. Two UIDs are built as US-ASCII constants, with the implicit
 * little-endian one as the default. The nested Parser reads a fixed-length US-ASCII NumericUID and
 * wraps it through OfNUID, mapping parse errors with MessageParseException.OfParseException.
 */
package oracle.ord.dicom.net.datatype;

import java.nio.charset.Charset;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public class TransferSyntax implements Canonizable<TransferSyntax> {

  private static final Charset US_ASCII = Charset.forName("US-ASCII");

  /**
   * Built without a trailing NUL, so these are canonical; their byte lengths are 17 and 19.
   */
  public static final TransferSyntax IMPLICIT_VR_LITTLE_ENDIAN = new TransferSyntax(new NumericUID("1.2.840.10008.1.2", US_ASCII));
  public static final TransferSyntax EXPLICIT_VR_LITTLE_ENDIAN = new TransferSyntax(new NumericUID("1.2.840.10008.1.2.1", US_ASCII));

  public static final TransferSyntax DICOM_DEFAULT = IMPLICIT_VR_LITTLE_ENDIAN;

  private final NumericUID nuid;

  public TransferSyntax(NumericUID nuid) {
    this.nuid = nuid;
  }

  public NumberValue<?> byteLength() {
    return nuid.byteLength();
  }

  public ByteBufferSerializable getSerializable() {
    return nuid.getSerializable();
  }

  @Override
  public boolean isCanonical() {
    return nuid.isCanonical();
  }

  @Override
  public TransferSyntax canonize() {
    // Returns this when the UID has no NUL, and otherwise a new wrapper around the trimmed UID.
    if(isCanonical())
      return this;
    return new TransferSyntax(nuid.canonize());
  }

  public NumericUID getUID() {
    return nuid;
  }
  
  @Override
  public String toString() {
    return "TS:" + getUID().toString();
  }
  
  @Override
  public int hashCode() {
    return 0;
  }
  
  @Override
  public boolean equals(Object o) {
    if(!(o instanceof TransferSyntax))
      return false;
    // NumericUID equality ignores the trailing NUL, so padded and unpadded forms of one UID are
    // equal.
    return getUID().equals(((TransferSyntax)o).getUID());
  }

  public static TransferSyntax ofNUID(NumericUID nuid) {
    return new TransferSyntax(nuid);
  }

  public static class OfNUID implements CastUtility<TransferSyntax, NumericUID> {

    private static OfNUID instance = new OfNUID();

    private OfNUID() {
    }

    public TransferSyntax cast(NumericUID nuid) throws ClassCastException {
      try {
        return ofNUID(nuid);
      } catch(Throwable t) {
        throw new ClassCastException();
      }
    }
  }

  public static class Parser extends FilterParser<TransferSyntax, MessageParseException, NumericUID, ParseException> {

    private static final Charset US_ASCII = Charset.forName("US-ASCII");

    /**
     * length is the byte count of the UID field, which is read as US-ASCII text.
     */
    public Parser(int length) {
      super(new NumericUID.Parser(length, US_ASCII), OfNUID.instance, MessageParseException.OfParseException.getInstance());
    }

  }

}
