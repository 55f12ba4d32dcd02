/*
 * Models the SOP Class Common Extended Negotiation sub-item and converts it to and from bytes. The
 * item holds a header, a SOP class UID, a service class UID, and a list of related general SOP
 * class UIDs. Every UID travels as a big-endian 16-bit length followed by its bytes. The related
 * UIDs are preceded by one more 16-bit field that gives their combined encoded length. newInstance
 * and getSize share byteLength to compute the header length, and getSerializable writes fields in
 * the same order the nested Parser reads them. The Parser is a state machine in which each
 * listener consumes one field, subtracts it from the bytes remaining in the item, and installs the
 * next parser unit and state.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.message.MessageDataPlaceholder;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedShortParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * This class represents the DICOM Associate Negotiation
 * SOP Class Common Extended Negotiation sub item.
 */
public class SopClassCommonExtendedNegotiationItem extends AbstractAssociationItem
{
  //-------------------------------------member variables-------------------------------------------

  private final AbstractAssociationItem.Header header;
  /**
   * Each UID's byteLength also becomes the 16-bit length prefix written before its bytes.
   */
  private final NumericUID sopClassUID;
  private final NumericUID serviceClassUID;
  /**
   * These UIDs are serialized in list order, each with its own length prefix. An empty list writes
   * only a zero related-length field.
   */
  private final List<NumericUID> relatedGeneralSopClasses;

  //-----------------------------------------------------------------------------------------------

  //-----------------------------------------constructors-------------------------------------------

  private SopClassCommonExtendedNegotiationItem(
    final AbstractAssociationItem.Header header,
    final NumericUID sopClassUID,
    final NumericUID serviceClassUID,
    final List<NumericUID> relatedGeneralSopClasses)
  {
    this.header = header;
    this.sopClassUID = sopClassUID;
    this.serviceClassUID = serviceClassUID;
    this.relatedGeneralSopClasses = relatedGeneralSopClasses;
  }

  //-----------------------------------------------------------------------------------------------

  //------------------------------------------getters----------------------------------------------

  public static SopClassCommonExtendedNegotiationItem newInstance(
    final NumericUID sopClassUID,
    final NumericUID serviceClassUID,
    final List<NumericUID> relatedGeneralSopClasses)
  {
    // The header length is derived from the contents, so it matches the byte count getSerializable
    // writes after the header.
    final NumberValue<?> itemSize = byteLength(sopClassUID, serviceClassUID,
                                               relatedGeneralSopClasses);
    return new SopClassCommonExtendedNegotiationItem(
      new AbstractAssociationItem.Header(ItemType.SOP_COMMON_EXTENDED_NEGOTIATION, itemSize),
      sopClassUID, serviceClassUID, relatedGeneralSopClasses);
  }

  public NumericUID getSopClassUID()
  {
    return this.sopClassUID;
  }

  public NumericUID getServiceClassUID()
  {
    return this.serviceClassUID;
  }

  //-----------------------------------------------------------------------------------------------

  //-----------------------------------------utilities---------------------------------------------

  private static NumberValue<?> byteLength(final NumericUID sopClassUID,
                                           final NumericUID serviceClassUID,
                                           final List<NumericUID> relatedGeneralSopClasses)
  {
    //SOP UID length + SOP UID + SERVICE UID length + SERVICE UID + Related Gen.UID length(2)
    final NumberValue<?> itemSize = NumberUtil.add(IntegerValue.valueOf(2 + 4),
      NumberUtil.add(sopClassUID.byteLength(),
      NumberUtil.add(serviceClassUID.byteLength(), LongValue.valueOf(
      byteLength(relatedGeneralSopClasses)))));
    // Example: a 20-byte SOP UID, an 18-byte service UID and related UIDs of 10 and 12 bytes give
    // 6 + 20 + 18 + (2 + 10) + (2 + 12) = 70.
    return itemSize;
  }

  //-----------------------------------------------------------------------------------------------

  //-------------------------------------ByteBufferSerializable------------------------------------

  @Override
  public ByteBufferSerializable getSerializable()
  {
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
    {
      @Override
      public Iterator<ByteBufferSerializable> getElementsToSerialize()
      {
        final List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();

        // Wire order is header, SOP UID, service UID, related length, then the related UIDs;
        // Parser reads fields in this same order.
        ret.add(header.getSerializable());
        addUID(ret, sopClassUID);
        addUID(ret, serviceClassUID);
        // Add related general sop classes length
        ret.add(SerializationUtil.getSerializable(
          (short)byteLength(relatedGeneralSopClasses), ByteOrder.BIG_ENDIAN));
        // Each related UID carries its own 2-byte length prefix, and these prefixes are counted
        // inside the related length written above.
        for(final NumericUID uid : relatedGeneralSopClasses)
        {
          addUID(ret, uid);
        }
        return ret.iterator();
      }

      // Writes a big-endian 16-bit length taken from the low 16 bits of byteLength, followed by
      // the UID bytes.
      private void addUID(final List<ByteBufferSerializable> ret, final NumericUID uid)
      {
        ret.add(SerializationUtil.getSerializable(uid.byteLength().getValue().shortValue(),
                                    ByteOrder.BIG_ENDIAN));
        ret.add(uid.getSerializable());
      }
    };
  }

  //-----------------------------------------------------------------------------------------------

  //---------------------------------------ParsableMessage----------------------------------------

  @Override
  public NumberValue<?> getSize()
  {
    // After a parse that met trailing bytes, the parser has already shrunk the header length by
    // those bytes, bringing it in line with this computed size.
    return byteLength(sopClassUID, serviceClassUID, relatedGeneralSopClasses);
  }

  //-----------------------------------------------------------------------------------------------

  /**
   * This class parses a SOPClassCommonExtendedNegotiationItem from an encoded bytebuffer.
   */
  public static class Parser
    extends AbstractCompositeParser<SopClassCommonExtendedNegotiationItem, MessageParseException,
            Parser>
  {
    //-------------------------------------member variables-------------------------------------------
    private enum State
    {
      /**
       * SOP and SERVICE each read a length and then a UID. RELATED loops over length/UID pairs
       * after the block length. RESERVED consumes leftover bytes, and DONE ends parsing.
       */
      SOP, SERVICE, RELATED, RESERVED, DONE
    }

    /**
     * This field is not final because it is replaced when trailing reserved bytes are consumed, so
     * the built item's header length excludes them.
     */
    private AbstractAssociationItem.Header header = null;
    /**
     * Holds the item bytes not yet consumed. It starts at the header length and drops by 2 for
     * each length field and by each UID's byteLength. Example: a header length of 70 with a
     * 20-byte SOP UID and an 18-byte service UID goes 68, 48, 46, 28, then 26 after the related
     * length field.
     */
    private NumberValue<?> rem = null;
    /**
     * Holds the unit that getNextParser hands out next. It starts as the SOP UID length reader,
     * each listener replaces it after its event, and it becomes null at DONE.
     */
    private ParserUnit<?, ?, ?, ?, Parser> parser = new ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException,
      UnsignedShortParser, LENL, Parser>(new UnsignedShortParser(ByteOrder.BIG_ENDIAN),
      lenl_instance);
    private NumericUID sopClassUID = null;
    private NumericUID serviceClassUID = null;
    /**
     * Stays null until the related block's total length is read, which is how the length listener
     * tells the block length from a per-UID length. After that it counts the block bytes still
     * unread.
     */
    private NumberValue<?> relatedGeneralSopClassesLength = null;
    private final List<NumericUID> relatedGeneralSopClasses = new LinkedList<NumericUID>();
    private State state = State.SOP;

    //-----------------------------------------------------------------------------------------------

    //-----------------------------------------constructors-------------------------------------------

    public Parser(AbstractAssociationItem.Header header)
    {
      this.header = header;
      this.rem = header.length;
    }

    //-----------------------------------------------------------------------------------------------

    //-------------------------------------Compositeparser-------------------------------------------

    private interface LENL extends
      ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser>
    {
    }

    private interface UIDL extends
      ParseListener<NumericUID, ParseException, Parser>
    {
    }

    private interface MDPL extends
      ParseListener<MessageDataPlaceholder, MessageParseException, Parser>
    {
    }

    @Override
    protected boolean hasNextParser()
    {
      // Parsing continues until a listener moves the state to DONE.
      switch(state)
      {
      case SOP:
      case SERVICE:
      case RELATED:
      case RESERVED:
        return true;
      case DONE:
        return false;
      default:
        throw new IllegalStateException();
      }
    }

    @Override
    protected ParserUnit<?, ?, ?, ?, Parser>
    getNextParser()
    {
      // Returns the unit most recently installed by a listener, so each call depends on the
      // previous field's event having run.
      return parser;
    }

    @Override
    protected Parser getContext()
    {
      return this;
    }

    @Override
    protected SopClassCommonExtendedNegotiationItem
    getCompositeMessage() throws MessageParseException, ParseException
    {
      // Uses the header as possibly reduced by the reserved-bytes listener, together with the
      // related list this parser filled.
      return new SopClassCommonExtendedNegotiationItem(this.header, this.sopClassUID,
                                                       this.serviceClassUID,
                                                       this.relatedGeneralSopClasses);
    }

    //-------------------------------------------------------------------------------------------

    //-----------------------------------------ParserListeners-----------------------------------

    private static final LENL lenl_instance = new LENL()
    {
      // Handles every 16-bit length field. Which field it is comes from the state and from whether
      // relatedGeneralSopClassesLength has been set yet.
      @SuppressWarnings("unchecked")
      @Override
      public void parseEvent(final Parser parser, NumberValue<?> message, ByteBuffer rest)
      {
        parser.rem = NumberUtil.subtract(parser.rem, IntegerValue.valueOf(2)); // length (2 bytes)
        switch(parser.state)
        {
        case SOP:
        case SERVICE:
          // A UID length greater than the remaining item bytes throws IllegalStateException.
          if(NumberCompare.compare(parser.rem, message) < 0)
          {
            throw new IllegalStateException();
          }
          parser.parser = new ParserUnit<NumericUID, ParseException, NumericUID.Parser,
            Parser.UIDL, Parser>(new NumericUID.Parser(message.getValue().intValue(), Constants.US_ASCII),
                               uidl_instance);
          break;
        case RELATED:
          // The first length read in RELATED is the size of the whole related block, and it must
          // fit within the remaining item bytes.
          if(parser.relatedGeneralSopClassesLength == null)
          {
            if(NumberCompare.compare(parser.rem, message) < 0)
            {
              throw new IllegalStateException();
            }
            parser.relatedGeneralSopClassesLength = message;
            // A positive block size means per-UID length fields follow; a zero block goes straight
            // to handling any leftover bytes.
            if(NumberCompare.compare(parser.relatedGeneralSopClassesLength,
                                     ZeroValue.instance) > 0)
            {
              parser.parser = new ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException,
              UnsignedShortParser, Parser.LENL, Parser>(new UnsignedShortParser(ByteOrder.BIG_ENDIAN),
                lenl_instance);
            }
            else
            {
              // Any bytes left after the fields go to a placeholder parser that consumes them in
              // RESERVED; with none left, parsing ends with no next unit.
              if(NumberCompare.compare(parser.rem, ZeroValue.instance) > 0)
              {
                  parser.parser = new ParserUnit<MessageDataPlaceholder, MessageParseException,
                  MessageDataPlaceholder.Parser,  Parser.MDPL, Parser>(
                    new MessageDataPlaceholder.Parser(parser.rem), mdpl_instance);
                  parser.state = State.RESERVED;
              }
              else
              {
                parser.parser = null;
                parser.state = State.DONE;
              }
            }
          }
          else
          {
            // Later lengths in RELATED are per-UID lengths. The block count drops by 2 for the
            // length field, and a UID larger than what then remains of the block throws.
            parser.relatedGeneralSopClassesLength = NumberUtil.subtract(
              parser.relatedGeneralSopClassesLength, IntegerValue.valueOf(2)); // length (2 bytes)
            if(NumberCompare.compare(parser.relatedGeneralSopClassesLength,
                                     message) < 0)
            {
              throw new IllegalStateException();
            }
            // Example: a block of 26 holding UIDs of 10 and 12 bytes goes 26 to 24 to 14 on the
            // first length, then 12 to 0 on the second.
            parser.relatedGeneralSopClassesLength = NumberUtil.subtract(
              parser.relatedGeneralSopClassesLength, message);
            parser.parser = new ParserUnit<NumericUID, ParseException,
            NumericUID.Parser, Parser.UIDL, Parser>(
            new NumericUID.Parser(message.getValue().intValue(), Constants.US_ASCII),
            uidl_instance);
          }
          break;
        default:
          throw new IllegalStateException();
        }
      }

      @Override
      public void parseError(Parser parser, SimpleParser.SimpleParseException ex)
      {
      }
    };

    private static final UIDL uidl_instance = new UIDL()
    {
          // Subtracts the UID bytes from rem, stores the UID according to the state, and installs
          // the length parser for the field that follows.
          @SuppressWarnings("unchecked")
      @Override
      public void parseEvent(final Parser parser, NumericUID message, ByteBuffer rest)
      {
        parser.rem = NumberUtil.subtract(parser.rem, message.byteLength());
        switch(parser.state)
        {
        case SOP:
          parser.sopClassUID = message;
          parser.state = State.SERVICE;
          parser.parser = new ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException,
          UnsignedShortParser, Parser.LENL, Parser>(new UnsignedShortParser(ByteOrder.BIG_ENDIAN),
            lenl_instance);
          break;
        case SERVICE:
          parser.serviceClassUID = message;
          parser.state = State.RELATED;
          parser.parser = new ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException,
          UnsignedShortParser, Parser.LENL, Parser>(new UnsignedShortParser(ByteOrder.BIG_ENDIAN),
            lenl_instance);
          break;
        case RELATED:
          parser.relatedGeneralSopClasses.add(message);
          // Remaining block bytes mean another length/UID pair follows. Otherwise the parser makes
          // the same leftover-or-done choice as for an empty block.
          if(NumberCompare.compare(parser.relatedGeneralSopClassesLength,
                                   ZeroValue.instance) > 0)
          {
            parser.parser = new ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException,
            UnsignedShortParser, Parser.LENL, Parser>(new UnsignedShortParser(ByteOrder.BIG_ENDIAN),
              lenl_instance);
          }
          else
          {
            if(NumberCompare.compare(parser.rem, ZeroValue.instance) > 0)
            {
                parser.parser = new ParserUnit<MessageDataPlaceholder, MessageParseException,
                MessageDataPlaceholder.Parser,  Parser.MDPL, Parser>(
                  new MessageDataPlaceholder.Parser(parser.rem), mdpl_instance);
                parser.state = State.RESERVED;
            }
            else
            {
              parser.parser = null;
              parser.state = State.DONE;
            }

          }
          break;
        default:
          throw new IllegalStateException();
        }

      }

      @Override
      public void parseError(Parser parser, ParseException ex)
      {
      }
    };

    private static final MDPL mdpl_instance = new MDPL()
    {
      @Override
      public void parseEvent(final Parser parser, MessageDataPlaceholder message, ByteBuffer rest)
      {
        // Consumes the reserved trailing bytes and shrinks the header length by their size. For
        // example, a header length of 74 holding 70 bytes of fields yields an item header length
        // of 70.
        parser.rem = NumberUtil.subtract(parser.rem, message.getSize());
        switch(parser.state)
        {
        case RESERVED:
          parser.header = new AbstractAssociationItem.Header(parser.header.type,
            NumberUtil.subtract(parser.header.length, message.getSize()));
          parser.parser = null;
          parser.state = State.DONE;
          break;
        default:
          throw new IllegalArgumentException();
        }
      }

      @Override
      public void parseError(Parser parser, MessageParseException ex)
      {
      }
    };

    //-----------------------------------------------------------------------------------------------
  }
  //---------------------------------------helpers---------------------------------------------------

  private static long byteLength(final List<NumericUID> uids)
  {
    // Each UID costs its 2-byte length prefix plus its bytes: UIDs of 10 and 12 bytes give 26, and
    // an empty list gives 0.
    long ret = 0;
    for(final NumericUID uid : uids)
      ret = (ret + 2) + (uid.byteLength().getValue().intValue());
    return ret;
  }

  //-------------------------------------------------------------------------------------------------

}
