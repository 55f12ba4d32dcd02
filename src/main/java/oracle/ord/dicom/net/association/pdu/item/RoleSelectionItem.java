/*
 * Models the role selection sub-item of DICOM association negotiation and converts it to and from
 * bytes. The item holds an item header, a SOP class UID and two role flags, one for SCU and one
 * for SCP. Outgoing items are built by newInstance, which sizes the header. getSerializable then
 * writes them as the header, a big-endian UID length, the UID bytes, and one byte for each role
 * flag. Incoming items are read by the nested Parser. Its ordered list of parser units fills the
 * parser's fields through shared static listeners, and getCompositeMessage then assembles the
 * item. The UID unit is created lazily because its size comes from the length field parsed just
 * before it.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedByteParser;
import oracle.ord.dicom.util.parsing.UnsignedShortParser;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * This class represents the role selection item from the DICOM Association Negotiation.
 */
public class RoleSelectionItem extends AbstractAssociationItem
{
  //----------------------------------static variables---------------------------------------------

  private static final byte SUPPORTED = 1;
  /**
   * Together with SUPPORTED, the only flag bytes the parser maps to a value; serialization writes
   * 1 for a true flag and 0 for a false one.
   */
  private static final byte UNSUPPORTED = 0;

  //-----------------------------------------------------------------------------------------------

  //-------------------------------------member variables-------------------------------------------

  private final AbstractAssociationItem.Header header;
  /**
   * Its byteLength drives both the header length and the 16-bit length field written just before
   * the UID bytes.
   */
  private final NumericUID sopClassUID;
  /**
   * Each role flag is serialized as a single byte.
   */
  private final boolean scu;
  private final boolean scp;

  //-----------------------------------------------------------------------------------------------

  //-----------------------------------------constructors-------------------------------------------

  private RoleSelectionItem(
    final AbstractAssociationItem.Header header,
    final NumericUID sopClassUID,
    final boolean scu,
    final boolean scp
  )
  {
    // The constructor is private, so items come from newInstance, which derives the header length,
    // or from Parser, which reuses the header it was given.
    this.header = header;
    this.sopClassUID = sopClassUID;
    this.scu = scu;
    this.scp = scp;
  }

  //-----------------------------------------------------------------------------------------------

  //------------------------------------------getters----------------------------------------------

  public static RoleSelectionItem newInstance(NumericUID sopClassUID, boolean scu, boolean scp)
  {
    // The header length counts everything after the header: 2 bytes of UID length, the UID bytes,
    // and 2 flag bytes. A UID with byteLength 26 therefore gives a header length of 30.
    return new RoleSelectionItem(
        new AbstractAssociationItem.Header(ItemType.ROLE_SELECTION, IntegerValue.valueOf(
            4 + sopClassUID.byteLength().getValue().intValue())), sopClassUID, scu, scp
    );
  }

  public NumericUID getSopClassUID()
  {
    return sopClassUID;
  }

  public boolean isSCU()
  {
    return scu;
  }

  public boolean isSCP()
  {
    return scp;
  }

  //-----------------------------------------------------------------------------------------------

  //-------------------------------------ByteBufferSerializable------------------------------------

  @Override
  public ByteBufferSerializable getSerializable()
  {
    // Elements are emitted in wire order, and Parser consumes fields in this same order, so the
    // two must change together.
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
    {
      @Override
      public Iterator<ByteBufferSerializable> getElementsToSerialize()
      {
        final List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
        ret.add(header.getSerializable());

        // The UID length is written as a big-endian 16-bit field; shortValue keeps only the low 16
        // bits of the byte length.
        ret.add(
            SerializationUtil.getSerializable(
                sopClassUID.byteLength().getValue().shortValue(), ByteOrder.BIG_ENDIAN
            )
        );

        ret.add(sopClassUID.getSerializable());
        ret.add(SerializationUtil.getSerializable(scu ? SUPPORTED : UNSUPPORTED));
        ret.add(SerializationUtil.getSerializable(scp ? SUPPORTED : UNSUPPORTED));

        return ret.iterator();
      }
    };
  }

  //-----------------------------------------------------------------------------------------------

  //---------------------------------------ParsableMessage----------------------------------------

  @Override
  public NumberValue<?> getSize()
  {
    // Uses the same formula as the header length in newInstance; for a parsed item it is
    // recomputed from the parsed UID, not read from the header.
    return IntegerValue.valueOf(4 + sopClassUID.byteLength().getValue().intValue());
  }

  //-----------------------------------------------------------------------------------------------

  //---------------------------------------parsing-----------------------------------------------

  /**
   * This class parses a RoleSelectionItem from an encoded bytebuffer.
   */
  public static class Parser
    extends
    AbstractCompositeParser.WithLazyList<RoleSelectionItem, MessageParseException, Parser>
  {
    //----------------------------------static variables-------------------------------------------

    public static final int STATIC_SIZE = 4;

    //---------------------------------------------------------------------------------------------

    //----------------------------------member variables-----------------------------------------

    private final AbstractAssociationItem.Header header;
    /**
     * Each of these fields is set by its listener once that field is parsed. The lazy UID unit
     * reads sopClassUIDLength, so the length unit must run before that unit is created.
     */
    private NumberValue<?> sopClassUIDLength;
    private NumericUID sopClassUID;
    /**
     * Both flags start false; only a byte of exactly 1 sets one, and any value other than 0 or 1
     * leaves it unchanged.
     */
    private boolean scu;
    private boolean scp;

    //-------------------------------------------------------------------------------------------

    //----------------------------------------constructors-------------------------------------------

    public Parser(AbstractAssociationItem.Header header)
    {
      // The ObjectRef starts empty because the unit list has to be passed to super before this
      // object exists to be referenced.
      this(header, new ObjectRef<Parser>(null));
    }

    private Parser(AbstractAssociationItem.Header header, final ObjectRef<Parser> contextRef)
    {
      // newParser only captures contextRef; its lazy unit dereferences it later, by which time
      // contextRef.set below has stored this parser.
      super(newParser(contextRef));
      this.sopClassUIDLength = null;
      this.sopClassUID = null;
      this.scu = false;
      this.scp = false;
      contextRef.set(this);

      this.header = header;
    }

    //-------------------------------------------------------------------------------------------

    //--------------------------------------ParserListeners------------------------------------------

    private static class UIDLL implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser>
    {
      /**
       * Records the parsed 16-bit UID length for the lazy UID unit; parse errors are not acted on
       * here.
       */
      @Override
      public void parseEvent(final Parser parser, NumberValue<?> message, ByteBuffer rest)
      {
        parser.sopClassUIDLength = message;
      }

      @Override
      public void parseError(Parser parser, SimpleParser.SimpleParseException ex)
      {
      }
    }

    /**
     * The listeners keep no state of their own and write into the Parser passed to them, so one
     * static instance serves every parser.
     */
    private static final UIDLL uidll_instance = new UIDLL();

    private static class UIDL implements ParseListener<NumericUID, ParseException, Parser>
    {
      @Override
      public void parseEvent(final Parser parser, NumericUID message, ByteBuffer rest)
      {
        parser.sopClassUID = message;
      }

      @Override
      public void parseError(Parser parser, ParseException ex)
      {
      }
    }

    private static final UIDL uidl_instance = new UIDL();

    private static class SCUL implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser>
    {
      @Override
      public void parseEvent(final Parser parser, NumberValue<?> message, ByteBuffer rest)
      {
        // Only the low byte of the parsed value is compared: 1 sets scu, 0 clears it, and any
        // other value leaves scu as it was.
        final byte s = message.getValue().byteValue();
        switch(s)
        {
        case SUPPORTED:
          parser.scu = true;
          break;
        case UNSUPPORTED:
          parser.scu = false;
          break;
        default:
          break;
        }
      }

      @Override
      public void parseError(Parser parser, SimpleParser.SimpleParseException ex)
      {
      }
    }

    private static final SCUL scul_instance = new SCUL();

    private static class SCPL implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser>
    {
      @Override
      public void parseEvent(final Parser parser, NumberValue<?> message, ByteBuffer rest)
      {
        // Same mapping as for scu: 1 sets scp, 0 clears it, and any other byte changes nothing.
        final byte s = message.getValue().byteValue();
        switch(s)
        {
        case SUPPORTED:
          parser.scp = true;
          break;
        case UNSUPPORTED:
          parser.scp = false;
          break;
        default:
          break;
        }
      }

      @Override
      public void parseError(Parser parser, SimpleParser.SimpleParseException ex)
      {
      }
    }

    private static final SCPL scpl_instance = new SCPL();

    //-------------------------------------------------------------------------------------------

    //--------------------------------------CompositeParserDefs----------------------------------

    @Override
    protected RoleSelectionItem getCompositeMessage() throws MessageParseException
    {
      // Reuses the header read before this parser was constructed, together with whatever UID and
      // flags the listeners stored.
      return new RoleSelectionItem(
          header, this.sopClassUID, this.scu, this.scp
      );
    }

    @Override
    protected Parser getContext()
    {
      // Returning this is how the static listeners reach this parser's fields, since the context
      // is what they receive.
      return this;
    }

    //-------------------------------------------------------------------------------------------

    //----------------------------------makeParser-----------------------------------------------

    private static List<Lazy<ParserUnit<?, ?, ?, ?, Parser>>> newParser(
      final ObjectRef<Parser> contextRef
    )
    {
      // Units run in list order: UID length, UID, SCU flag, SCP flag.
      final LinkedList<Lazy<ParserUnit<?, ?, ?, ?, Parser>>> ret
        = new LinkedList<Lazy<ParserUnit<?, ?, ?, ?, Parser>>>();

      //TODO Check for uid length >64
      ret.add(
          Eager.newInstance(
              new ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException, UnsignedShortParser, UIDLL,
              Parser>(new UnsignedShortParser(ByteOrder.BIG_ENDIAN), uidll_instance)
          )
      );

      // the UID length is only known once the preceding length field has been parsed
      ret.add(
        new LazyValue<ParserUnit<?, ?, ?, ?, Parser>>()
        {
          @SuppressWarnings("unchecked")
          @Override
          public ParserUnit<?, ?, ?, ?, Parser> get()
          {
            // get runs only when the composite parser reaches this unit, after the length listener
            // has stored sopClassUIDLength.
            final Parser context = contextRef.get();
            // Rejects a UID length larger than the header length minus the 4 fixed bytes. With a
            // header length of 30, a UID length of 26 passes and 27 throws IllegalStateException.
            if(NumberCompare.compare(context.sopClassUIDLength,
                                     NumberUtil.subtract(context.header.length,
                                                         IntegerValue.valueOf(STATIC_SIZE))) > 0)
            {
              throw new IllegalStateException();
            }
            // The UID parser reads exactly uidLen bytes, decoded as US-ASCII.
            final int uidLen = context.sopClassUIDLength.getValue().intValue();
            return new ParserUnit<NumericUID, ParseException, NumericUID.Parser, UIDL, Parser>(
              new NumericUID.Parser(uidLen, Constants.US_ASCII), uidl_instance
            );
          }
        }
      );

      // The SCU flag byte comes first and the SCP flag byte second, matching the order
      // getSerializable writes.
      ret.add(
          Eager.newInstance(
              new ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException, UnsignedByteParser, SCUL,
              Parser>(new UnsignedByteParser(), scul_instance)
          )
      );

      ret.add(
          Eager.newInstance(
              new ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException, UnsignedByteParser, SCPL,
              Parser>(new UnsignedByteParser(), scpl_instance)
          )
      );

      return ret;
    }

    //-------------------------------------------------------------------------------------------
  }

  //-----------------------------------------------------------------------------------------------
}
