/*
 * Wraps a BitSet of version flags that is read and written as two little-endian bytes. DICOM_V1 is
 * built with only bit 8 set. The nested Parser reads two bytes through BitSetParser and wraps them
 * through OfBitSet, and getSerializable writes the bits back in two bytes.
 */
package oracle.ord.dicom.net.datatype;

import java.util.BitSet;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.parsing.BitSetParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class ProtocolVersion {

  public static final ProtocolVersion DICOM_V1;

  static {
    BitSet s = new BitSet(9);
    // Only bit 8 is set, so toString gives "Ver:100000000".
    s.set(8);
    DICOM_V1 = new ProtocolVersion(s);
  }

  /**
   * ofBitSet stores the caller's BitSet without copying it, so later changes to it show through.
   */
  private final BitSet bits;

  private ProtocolVersion(BitSet bits) {
    this.bits = bits;
  }

  public ByteBufferSerializable getSerializable() {
    return SerializationUtil.getSerializable(bits, 2);
  }

  public String toString() {
    String ret = new String();
    // Prints from the highest set bit down to bit 0; an empty set prints "Ver:".
    for(int i = bits.length() - 1; i >= 0; i--)
      ret = ret + (bits.get(i) ? 1 : 0);
    return "Ver:" + ret;
  }

  public static ProtocolVersion ofBitSet(BitSet bits) {
    return new ProtocolVersion(bits);
  }

  public static class OfBitSet implements CastUtility<ProtocolVersion, BitSet> {
    private static final OfBitSet instance = new OfBitSet();

    private OfBitSet() {}

    public ProtocolVersion cast(BitSet v) throws ClassCastException {
      try {
        return ProtocolVersion.ofBitSet(v);
      } catch(Throwable t) {
        throw new ClassCastException();
      }
    }
  }

  public static class Parser extends FilterParser<ProtocolVersion, oracle.ord.dicom.net.message.MessageParseException, BitSet, SimpleParser.SimpleParseException> {
    /**
     * Matches the two bytes passed to BitSetParser.
     */
    public static final int SIZE = 2;

    public Parser() {
      super(new BitSetParser(2, ByteOrder.LITTLE_ENDIAN), OfBitSet.instance, oracle.ord.dicom.net.message.MessageParseException.OfParseException.getInstance());
    }
  }

}
