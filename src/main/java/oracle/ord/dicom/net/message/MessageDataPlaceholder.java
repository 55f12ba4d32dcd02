/*
 * Models a message data slot of a given size that carries no real content. The placeholder
 * serializes through SerializationUtil.getPlaceholder using the int value of its size. Parser
 * builds a FilterParser from three parts: a UnitParser of that size, a cast that maps the parsed
 * UnitType to a placeholder, and a cast that wraps parse errors as MessageParseException.
 */
package oracle.ord.dicom.net.message;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnitParser;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;
import oracle.ord.dicom.util.type.UnitType;

public class MessageDataPlaceholder
{
  private final NumberValue size;

  private MessageDataPlaceholder(NumberValue size)
  {
    this.size = size;
  }

  public NumberValue getSize()
  {
    return size;
  }
    
  public ByteBufferSerializable getSerializable()
  {
    return SerializationUtil.getPlaceholder(
      this.size.getValue().intValue());
  }

  public static class MessageDataPlaceholderOfUnitType
    implements CastUtility<
      MessageDataPlaceholder, 
      UnitType>
  {
    /**
     * Built once in the constructor; cast returns this same instance whatever UnitType it
     * receives, so all casts through one instance give the same placeholder.
     */
    private final MessageDataPlaceholder v;

    private MessageDataPlaceholderOfUnitType(
            NumberValue size)
    {
      this.v = new MessageDataPlaceholder(size);
    }

    @Override
    public MessageDataPlaceholder cast(UnitType v)
    {
      return this.v;
    }
  }

  private static class MpeOfSpe
    implements CastUtility<
        MessageParseException,
        ParseException>
  {
    public static final MpeOfSpe instance = new MpeOfSpe();

    @Override
    public MessageParseException cast(ParseException ex)
    {
      // The original parse exception is kept as the cause.
      return new MessageParseException(ex);
    }
  }

  public static class Parser
    extends FilterParser<
      MessageDataPlaceholder,
      MessageParseException,
      UnitType,
      SimpleParser.SimpleParseException>
  {
    public Parser(NumberValue size)
    {
      super(new UnitParser(size.getValue().intValue()), 
        new MessageDataPlaceholderOfUnitType(size),
        MpeOfSpe.instance);
    }
  }  
}
