/*
 * Represents an identifier limited to odd values from 1 to 255, stored as a ShortValue. Instances
 * come from ofShort or from the nested Parser, which reads one unsigned byte and casts it through
 * OfNumber. Equality, ordering and hashing all derive from the numeric value, and serialization
 * writes that value back as one byte.
 */
package oracle.ord.dicom.net.datatype;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ShortValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedByteParser;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class PresentationContextID implements Comparable<PresentationContextID> {

  private final NumberValue<?> id;

  /**
   * Rejects values outside 0..255 and then even values. So 0 and 2 fail, 1 and 255 pass.
   */
  private PresentationContextID(short b) {
    if((b > 0xFF) || (b < 0))
      throw new IllegalArgumentException();
    if(isEven(b))
      throw new IllegalArgumentException();
    id = ShortValue.valueOf(b);
  }

  public ByteBufferSerializable getSerializable() {
    // Values 128 to 255 become negative Java bytes but keep their bit pattern; for example, 255 is
    // written as 0xFF.
    return SerializationUtil.getSerializable(id.getValue().byteValue());
  }

  public String toString() {
    return "PCID:" + id.getValue().toString();
  }

  public boolean equals(Object o) {
    if(!(o instanceof PresentationContextID))
      return false;
    return (compareTo((PresentationContextID) o) == 0);
  }

  public int hashCode() {
    // Uses the value itself, which is consistent with equals because equals compares the values.
    return id.getValue().intValue();
  }

  public int compareTo(PresentationContextID pcID) {
    return NumberCompare.compare(id, pcID.id);
  }

  public static PresentationContextID ofShort(short b) {
    return new PresentationContextID(b);
  }

  public static class OfNumber implements CastUtility<PresentationContextID, NumberValue<?>> {
    private static final OfNumber instance = new OfNumber();
    
    private OfNumber() {}

    public PresentationContextID cast(NumberValue<?> v) throws ClassCastException {
      try {
        // An even or out-of-range byte makes the constructor throw, and that is reported here as a
        // ClassCastException.
        return PresentationContextID.ofShort(v.getValue().shortValue());
      } catch(Throwable t) {
        throw new ClassCastException();
      }
    }
  }

  public static class Parser extends FilterParser<PresentationContextID, oracle.ord.dicom.net.message.MessageParseException, NumberValue<?>, SimpleParser.SimpleParseException> {
    public static final int SIZE = 1;
    
    public Parser() {
      super(new UnsignedByteParser(), OfNumber.instance, oracle.ord.dicom.net.message.MessageParseException.OfParseException.getInstance());
    }
  }

  private static boolean isEven(short b) { return ((b % 2) == 0); }

}
