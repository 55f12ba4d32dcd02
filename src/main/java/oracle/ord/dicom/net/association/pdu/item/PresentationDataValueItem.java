/*
 * Represents one presentation data value item, a generic value T framed by a header that holds a
 * big-endian item length, a presentation context ID and a one-byte message control header. The
 * item length also counts the ID and control bytes. For that reason newInstance, the constructor
 * and Parser.getParserSize all work with the value size as length minus 2. Writing goes through
 * Header.getSerializable, then the caller's CastUtility for T. Reading needs Header.Parser to run
 * first, because the Header it returns is what sizes Parser<T>. Parser<T> then reads that many
 * bytes and casts them to T.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.BitSetParser;
import oracle.ord.dicom.util.parsing.ByteBufferParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedIntegerParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class PresentationDataValueItem<T>
{
  /**
   * Control byte patterns: bit 0 set marks a command set, bit 1 set marks the last fragment, and
   * DATA_FRAGMENT has neither bit set.
   */
  private static final BitSet COMMAND_FRAGMENT = new BitSet(8);
  private static final BitSet COMMAND_END      = new BitSet(8);
  private static final BitSet DATA_FRAGMENT    = new BitSet(8);
  private static final BitSet DATA_END         = new BitSet(8);

  static {
    COMMAND_FRAGMENT.set(0, true);
    COMMAND_END     .set(0, true);
    COMMAND_END     .set(1, true);
    DATA_END        .set(1, true);
  }

  private final Header header;
  private final T value;
  /**
   * Value size only, header.length minus 2; e.g. a length of 102 gives a size of 100.
   */
  @SuppressWarnings("rawtypes")
  private final NumberValue<?> size;
  /**
   * Turns the value back into bytes for getSerializable; parsing passes the same instance through
   * Cast so parsed items can be written again.
   */
  private final CastUtility<ByteBufferSerializable, T> toByteBufferSerializable;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private PresentationDataValueItem(Header header,
                                    T v,
                                    CastUtility<ByteBufferSerializable, T> castUtil)
  {
    this.header   = header;
    this.value    = v;
    this.size     =
      NumberUtil.subtract(
        header.length,
        IntegerValue.valueOf(2));
    this.toByteBufferSerializable = castUtil;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static <T> PresentationDataValueItem<T>
    newInstance(T                          v,
                NumberValue<?>             size,
                PresentationContextID      pcid,
                BitSet                     messageControlHeader,
                CastUtility<ByteBufferSerializable, T> toByteBufferSerializable)
  {
    // The item length adds 2 for the ID and control bytes to the value size, so a 100-byte value
    // gives a length of 102; size is taken as given and not measured from v.
    final NumberValue<?> header_size =
      NumberUtil.add(
        (NumberValue) size,
        (NumberValue) IntegerValue.valueOf(2));
    return
      new PresentationDataValueItem<T>(
        new Header(
          header_size,
          pcid,
          messageControlHeader),
        v, toByteBufferSerializable);
  }

  /**
   * Returns one of the shared static BitSets, not a copy, so a change to the result would alter
   * every later header built from that constant. Example: a last data fragment gets DATA_END, with
   * only bit 1 set.
   */
  public static BitSet getControlHeader(boolean isDataTf,
                                              boolean isLast)
  {
    if (isDataTf) {
      return isLast ? DATA_END : DATA_FRAGMENT;
    } else {
      return isLast ? COMMAND_END : COMMAND_FRAGMENT;
    }
  }

  public PresentationContextID getPCID()  {
    return this.header.presentationContext;
  }
  public T                     getValue() { return this.value; }

  /**
   * Bit 0 of the control byte; true for COMMAND_FRAGMENT and COMMAND_END.
   */
  public boolean               isCommandSet() {
    return this.header.messageControlHeader.get(0);
  }
  /**
   * Bit 1 of the control byte; true for COMMAND_END and DATA_END.
   */
  public boolean               isLastFragment() {
    return this.header.messageControlHeader.get(1);
  }

  /**
   * Writes the header, then the value as converted by toByteBufferSerializable; nothing here
   * checks that the converted value's byte count matches size.
   */
  public ByteBufferSerializable getSerializable()
  {
    return
      new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
      {
        public Iterator<ByteBufferSerializable> getElementsToSerialize()
        {
          final List<ByteBufferSerializable> ret =
              new LinkedList<ByteBufferSerializable>();
          ret.add(PresentationDataValueItem.this.header.getSerializable());
          ret.add(
            PresentationDataValueItem.this
              .toByteBufferSerializable.cast(
                PresentationDataValueItem.this.value));
          return ret.iterator();
        }
      };
  }

  /**
   * Value size excluding the ID and control bytes, unlike header.length.
   */
  @SuppressWarnings("unchecked")
  public NumberValue getSize() { return this.size; }

  /**
   * The closing bracket pairs with the "[ " that Header.toString opens.
   */
  @Override
  public String toString() { return "" + this.header + " | " + this.value + " ]"; }

  public static class Header
  {
    public final NumberValue<?> length;
    public final PresentationContextID presentationContext;
    public final BitSet         messageControlHeader;

    private Header(NumberValue<?>        length,
                   PresentationContextID presentationContext,
                   BitSet          messageControlHeader)
    {
      this.length               = length;
      this.presentationContext = presentationContext;
      this.messageControlHeader = messageControlHeader;
    }

    public ByteBufferSerializable getSerializable()
     {
      return
        new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
        {
          public Iterator<ByteBufferSerializable> getElementsToSerialize()
          {
            final List<ByteBufferSerializable> ret =
                new LinkedList<ByteBufferSerializable>();
            // The length goes out as an int in big-endian order through intValue; Header.Parser
            // limits parsed lengths to fit an int, while headers from newInstance carry whatever
            // size the caller gave.
            ret.add(
              SerializationUtil.getSerializable(
                Header.this.length.getValue().intValue(),
                ByteOrder.BIG_ENDIAN));
            ret.add(Header.this.presentationContext.getSerializable());
            // The control bits are packed into a single byte.
            ret.add(SerializationUtil.getSerializable(
              Header.this.messageControlHeader,
              1));
            return ret.iterator();
          }
        };
    }
    @Override
    public String toString()
    {
      return
        "[ " + this.length.getValue() + " | "
             + this.messageControlHeader + " | "
             + this.presentationContext;
    }

    public static class Parser
      extends AbstractCompositeParser.WithList<Header, MessageParseException, Parser>
    {
      public static final int SIZE = 6;

      private NumberValue<?> length               = null;
      private PresentationContextID presentationContext = null;
      private BitSet                messageControlHeader = null;

      public Parser()
      {
        super(getParsers());
      }

      private static
        List<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>> getParsers()
      {
        final ArrayList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>
          ret = new ArrayList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>(3);

        // Each listener stores its field on the context parser, and their parseError methods do
        // nothing. A field that fails to parse therefore stays null, and getCompositeMessage
        // rejects the header.
        class ItemLengthListener
          implements ParseListener<NumberValue<?>,
                                        SimpleParser.SimpleParseException,
                                        Parser>
        {
          public void parseEvent(Parser listener,
                                 NumberValue<?>         message,
                                 ByteBuffer               rest)
          {
            listener.length = message;
          }
          public void parseError(Parser listener,
                                 SimpleParser.SimpleParseException ex) {}
        }
        // Fields are read in wire order: length, ID, control byte.
        ret.add(
          new AbstractCompositeParser.ParserUnit<>(
            new UnsignedIntegerParser(ByteOrder.BIG_ENDIAN),
            new ItemLengthListener()));

        class PCtxListener
          implements ParseListener<PresentationContextID,
                                        MessageParseException,
                                        Parser>
        {
          public void parseEvent(Parser listener,
                                 PresentationContextID message,
                                 ByteBuffer        rest)
          {
            listener.presentationContext = message;
          }
          public void parseError(Parser listener,
                                 MessageParseException ex) {}
        }
        ret.add(
          new AbstractCompositeParser.ParserUnit<>(
            new PresentationContextID.Parser(),
            new PCtxListener()));

        class MCHListener
          implements ParseListener<BitSet,
                                        SimpleParser.SimpleParseException,
                                        Parser>
        {
          public void parseEvent(Parser listener,
                                 BitSet               message,
                                 ByteBuffer        rest)
          {
            listener.messageControlHeader = message;
          }
          public void parseError(Parser listener,
                                 SimpleParser.SimpleParseException ex) {}
        }
        // Reads one byte, little-endian, into the BitSet whose bits 0 and 1 isCommandSet and
        // isLastFragment read.
        ret.add(
          new AbstractCompositeParser.ParserUnit<>(
            new BitSetParser(
              1,
              ByteOrder.LITTLE_ENDIAN),
            new MCHListener()));

        return ret;
      }

      @Override
      protected Parser getContext() { return this; }

      @Override
      protected Header getCompositeMessage() throws MessageParseException
      {
        if (this.length == null               ||
            this.presentationContext == null ||
            this.messageControlHeader == null) {
          throw
            new MessageParseException(
              "The length and presentationContext fields must be non-null!");
        }
        // A length below 2 would leave a negative value size, and one above Integer.MAX_VALUE
        // could not pass through intValue in getParserSize and getSerializable. Example: a length
        // of 2 is accepted and yields an empty value, and a length of 1 is rejected.
        final long itemLength = this.length.getValue().longValue();
        if (itemLength < 2 || itemLength > Integer.MAX_VALUE) {
          throw
            new MessageParseException(
              "The item length " + itemLength + " is out of range!");
        } else {
          return
            new Header(
              this.length,
              this.presentationContext,
              this.messageControlHeader);
        }
      }
    }
  }

  /**
   * Reads the value bytes for an already parsed Header. ByteBufferParser.Array takes length minus
   * 2 bytes as a list of buffers, and Cast turns them into T and wraps them with the header. Parse
   * errors are mapped through MessageParseException.OfParseException.
   */
  public static class Parser<T>
    extends FilterParser<PresentationDataValueItem<T>,
                           MessageParseException,
                           ArrayList<ByteBuffer>,
                           ParseException>
  {
    public Parser(Header header,
                  CastUtility<T, ArrayList<ByteBuffer>>
                            ofByteBuffer,
                  CastUtility<ByteBufferSerializable, T>
                            toByteBufferSerializable)
    {
      super(
        new ByteBufferParser.Array(getParserSize(header)),
        new Cast<T>(header, ofByteBuffer, toByteBufferSerializable),
        MessageParseException.OfParseException.<ParseException>getInstance());
    }

    private static int getParserSize(Header header)
    {
      final int ret = header.length.getValue().intValue() - 2;
           // the length also counts the presentation context ID and
           // message control header bytes
      return ret;
    }

    /**
     * Keeps toByteBufferSerializable so a parsed item can be serialized again with the same
     * conversion.
     */
    private static class Cast<T>
      implements CastUtility<PresentationDataValueItem<T>, ArrayList<ByteBuffer>>
    {
      private final Header header;
      private final CastUtility<T, ArrayList<ByteBuffer>> ofByteBuffer;
      private final CastUtility<ByteBufferSerializable, T> toByteBufferSerializable;

      private Cast(Header header,
                   CastUtility<T, ArrayList<ByteBuffer>>
                                  ofByteBuffer,
                   CastUtility<ByteBufferSerializable, T>
                                  toByteBufferSerializable)
      {
        this.header                = header;
        this.ofByteBuffer          = ofByteBuffer;
        this.toByteBufferSerializable = toByteBufferSerializable;
      }

      @Override
      public PresentationDataValueItem<T> cast(ArrayList<ByteBuffer> v) {
        // ofByteBuffer receives every buffer read for the value; the new item keeps the header
        // given to the parser, so that header's length decides getSize.
        final T casted = this.ofByteBuffer.cast(v);
        return
          new PresentationDataValueItem<T>(
            this.header, casted, this.toByteBufferSerializable);
      }
    }
  }
}
