/*
 * Maps each PDU type to its one-byte code and back, decoding through an array indexed by code
 * minus one. PDUTypeOfByte reports unknown codes as ClassCastException, and Parser gives
 * FilterParser a byte parser, that cast and a converter from parse errors to
 * MessageParseException.
 */
package oracle.ord.dicom.net.association;

import java.util.NoSuchElementException;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.ByteValue;
import oracle.ord.dicom.util.parsing.ByteParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public enum PDUType
{
  A_ASSOCIATE_RQ((byte) 0x01),
  A_ASSOCIATE_AC((byte) 0x02),
  A_ASSOCIATE_RJ((byte) 0x03),
  P_DATA_TF((byte) 0x04),
  A_RELEASE_RQ((byte) 0x05),
  A_RELEASE_RP((byte) 0x06),
  A_ABORT((byte) 0x07);

  /**
   * Ordered so that index code-1 holds the type with that code, which works because codes 0x01 to
   * 0x07 are contiguous.
   */
  private static final PDUType[] map = new PDUType[] {
      A_ASSOCIATE_RQ, A_ASSOCIATE_AC,
      A_ASSOCIATE_RJ, P_DATA_TF,
      A_RELEASE_RQ, A_RELEASE_RP,
      A_ABORT
  };

  public final Number value;
  private PDUType(byte value) { this.value = value; }

  public ByteBufferSerializable getSerializable()
  {
    return SerializationUtil.getSerializable(value.byteValue());
  }

  public static final PDUType typeOfByte(byte code)
  {
    try
    {
      // Example: 0x04 reads map[3], which is P_DATA_TF. Codes of 0 or below, or of 8 or above,
      // fall outside the array and become NoSuchElementException.
      final PDUType ret = map[code-1];
      if(ret == null) throw new NoSuchElementException();
      return ret;
    } catch (ArrayIndexOutOfBoundsException e) { throw new NoSuchElementException(); }
  }

  public static class PDUTypeOfByte implements CastUtility<PDUType, ByteValue>
  {
    public static final PDUTypeOfByte instance = new PDUTypeOfByte();
    private PDUTypeOfByte() { }
    @Override public PDUType cast(ByteValue value) throws ClassCastException
    {
      try { return typeOfByte(value.getValue().byteValue()); }
      catch (NoSuchElementException e) { throw new ClassCastException(); }
    }
  }

  private static class MpeOfSpe implements CastUtility<MessageParseException,ParseException>
  {
    public static final MpeOfSpe instance = new MpeOfSpe();
    @Override public MessageParseException cast(ParseException ex)
    {
      return new MessageParseException(ex);
    }
  }

  public static class Parser extends FilterParser<PDUType, MessageParseException, ByteValue, SimpleParser.SimpleParseException>
  {
    /**
     * A PDU type occupies exactly one byte.
     */
    public static final int SIZE = 1;
    public Parser()
    {
      super(new ByteParser(), PDUTypeOfByte.instance, MpeOfSpe.instance);
    }
  }
}
