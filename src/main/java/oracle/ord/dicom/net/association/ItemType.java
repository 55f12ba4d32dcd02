/*
 * Maps each association item type to its one-byte code and back. typeOfByte decodes through an
 * explicit switch and throws NoSuchElementException for any other code. ItemTypeOfByte turns that
 * error into a ClassCastException, and Parser joins a single-byte parser with that cast and a
 * converter from parse errors to MessageParseException.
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

public enum ItemType
{
  APPLICATION_CONTEXT((byte) 0x10),
  PRESENTATION_CONTEXT_RQ((byte) 0x20),
  PRESENTATION_CONTEXT_AC((byte) 0x21),
  ABSTRACT_SYNTAX((byte) 0x30),
  TRANSFER_SYNTAX((byte) 0x40),
  USER_INFORMATION((byte) 0x50),
  MAXIMUM_LENGTH((byte) 0x51),
  IMPLEMENTATION_CLASS_UID((byte) 0x52),
  ASYNC_OPERATIONS_WINDOW((byte) 0x53),
  ROLE_SELECTION((byte) 0x54),
  IMPLEMENTATION_VERSION_NAME((byte) 0x55),
  SOP_EXTENDED_NEGOTIATION((byte) 0x56),
  SOP_COMMON_EXTENDED_NEGOTIATION((byte) 0x57),
  USER_IDENTITY_NEGOTIATION_RQ((byte) 0x58),
  USER_IDENTITY_NEGOTIATION_AC((byte) 0x59);

  private static final ItemType[] map = new ItemType[] {
    APPLICATION_CONTEXT
  };

  /**
   * Holds the code boxed as a Byte, so byteValue in getSerializable returns the same code.
   */
  public final Number value;
  private ItemType(byte value) { this.value = value; }

  public ByteBufferSerializable getSerializable()
  {
    // Serializes just the single code byte.
    return SerializationUtil.getSerializable(value.byteValue());
  }

  public static final ItemType typeOfByte(byte code)
  {
    switch(code)
    {
      case 0x10: return APPLICATION_CONTEXT;
      case 0x20: return PRESENTATION_CONTEXT_RQ;
      case 0x21: return PRESENTATION_CONTEXT_AC;
      case 0x30: return ABSTRACT_SYNTAX;
      case 0x40: return TRANSFER_SYNTAX;
      case 0x50: return USER_INFORMATION;
      case 0x51: return MAXIMUM_LENGTH;
      case 0x52: return IMPLEMENTATION_CLASS_UID;
      case 0x53: return ASYNC_OPERATIONS_WINDOW;
      case 0x54: return ROLE_SELECTION;
      case 0x55: return IMPLEMENTATION_VERSION_NAME;
      case 0x56: return SOP_EXTENDED_NEGOTIATION;
      case 0x57: return SOP_COMMON_EXTENDED_NEGOTIATION;
      case 0x58: return USER_IDENTITY_NEGOTIATION_RQ;
      case 0x59: return USER_IDENTITY_NEGOTIATION_AC;
      // The message is the code in decimal, so 0x60 gives "96", and bytes above 0x7F print as
      // negative numbers.
      default: throw new NoSuchElementException(code+"");
    }
  }

  public static class ItemTypeOfByte implements CastUtility<ItemType, ByteValue>
  {
    public static final ItemTypeOfByte instance = new ItemTypeOfByte();
    private ItemTypeOfByte() { }
    @Override public ItemType cast(ByteValue value) throws ClassCastException
    {
      // The decimal code carried in the NoSuchElementException message is kept in the
      // ClassCastException.
      try { return typeOfByte(value.getValue().byteValue()); }
      catch (NoSuchElementException e) { throw new ClassCastException(e.getMessage()); }
    }
  }

  /**
   * Wraps a parse error as the cause of a MessageParseException.
   */
  private static class MpeOfSpe implements CastUtility<MessageParseException,ParseException>
  {
    public static final MpeOfSpe instance = new MpeOfSpe();
    @Override public MessageParseException cast(ParseException ex)
    {
      return new MessageParseException(ex);
    }
  }

  public static class Parser extends FilterParser<ItemType, MessageParseException, ByteValue, SimpleParser.SimpleParseException>
  {
    /**
     * An item type occupies exactly one byte.
     */
    public static final int SIZE = 1;
    public Parser()
    {
      // Gives FilterParser a ByteParser, the ItemTypeOfByte decoder and the MpeOfSpe error
      // converter.
      super(new ByteParser(), ItemTypeOfByte.instance, MpeOfSpe.instance);
    }
  }
}
