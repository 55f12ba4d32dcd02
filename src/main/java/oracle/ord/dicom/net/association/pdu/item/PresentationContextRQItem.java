/*
 * Models the presentation context item sent in an association request, and builds, validates,
 * serializes and parses it. newInstance wraps one abstract syntax and a list of transfer syntaxes
 * into sub-items and sums the item length. The constructor is used both by newInstance and by
 * Parser. It checks which sub-items are present and sorts them into the typed aSyn and tSyns
 * views. getSerializable writes the header, the four-byte Prefix and the sub-items in list order,
 * while parsing runs through PresentationContextACItem.CommonParser with Prefix.Parser reading the
 * ID and skipping three placeholder bytes.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.message.MessageDataPlaceholder;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.NullParseListener;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * This item corresponds to the Presentation Context item of an
 * association request.
 */
public class PresentationContextRQItem
  extends AbstractAssociationItem
{
  /**
   * Built by the caller; the constructor takes it as given and does not compare its length with
   * size.
   */
  private final Header header;
  private final Prefix prefix;
  /**
   * Sub-items in wire order; serialization and toString walk this list, not aSyn and tSyns.
   */
  private final List<AbstractAssociationItem> subItems;
  /**
   * Length as summed by newInstance: 4 for the prefix plus each sub-item's size and its 4-byte
   * sub-item header.
   */
  private final NumberValue<?> size;

  //
  // note: despite the fact that the value of subItems is mandated 
  // to be typed List<AbstractAssociationItem> above, we can
  // type its accessor items more specifically
  //
  private final AbstractSyntaxItem aSyn;
  /**
   * Filled by the constructor in the order the transfer syntax items appear in subItems.
   */
  private final List<TransferSyntaxItem> tSyns =
    new LinkedList<TransferSyntaxItem>();

  public PresentationContextRQItem(Header header,
                                   Prefix prefix,
                                   List<AbstractAssociationItem> subItems,
                                   NumberValue<?> size)
  {
    this.header    = header;
    this.prefix    = prefix;
    this.subItems  = subItems;
    this.size      = size;

    // A second abstract syntax item, or any item of another type, fails with
    // IllegalArgumentException, so parsed input with such items fails here rather than as a
    // MessageParseException.
    final Iterator<AbstractAssociationItem> iter = subItems.iterator();
    AbstractSyntaxItem aSyn = null;
    while (iter.hasNext()) {
      final AbstractAssociationItem item = iter.next();
      if (item instanceof AbstractSyntaxItem) {
        if (aSyn != null) throw new IllegalArgumentException();
        aSyn = (AbstractSyntaxItem) item;
      } else if (item instanceof TransferSyntaxItem) {
        this.tSyns.add((TransferSyntaxItem) item);
      } else {
        throw new IllegalArgumentException();
      }
    }
    this.aSyn = aSyn;

    // Exactly one abstract syntax and at least one transfer syntax are required; newInstance with
    // an empty tsyns list throws here.
    if (this.aSyn == null   ||
        this.tSyns.isEmpty()  ) {
      throw new IllegalArgumentException();
    }
  }

  public static PresentationContextRQItem
    newInstance(PresentationContextID pcid,
                AbstractSyntax        asyn,
                List<TransferSyntax>  tsyns)
  {
    final List<AbstractAssociationItem> subItems =
      new LinkedList<AbstractAssociationItem>();

    // size starts at 4 for the Prefix, and headerSize is added for every sub-item on top of its
    // own size. Example: an abstract syntax item of size 10 and two transfer syntax items of size
    // 20 give 4 + (10+4) + (20+4) + (20+4) = 66.
    NumberValue<?> headerSize = IntegerValue.valueOf(4);
    NumberValue<?> size       = IntegerValue.valueOf(4);

    final AbstractSyntaxItem asi = AbstractSyntaxItem.newInstance(asyn);
    subItems.add(asi);
    size = NumberUtil.add(size, asi.getSize());
    size = NumberUtil.add(size, headerSize);

    final Iterator<TransferSyntax> iter = tsyns.iterator();
    while (iter.hasNext()) {
      final TransferSyntax tsyn = iter.next();
      final TransferSyntaxItem tsi = TransferSyntaxItem.newInstance(tsyn);
      subItems.add(tsi);
      size = NumberUtil.add(size, tsi.getSize());
      size = NumberUtil.add(size, headerSize);
    }

    // The same summed size goes into the Header and into the size field.
    return
      new PresentationContextRQItem(
        new Header(ItemType.PRESENTATION_CONTEXT_RQ, size),
        new Prefix(pcid),
        subItems,
        size);
  }

  public ByteBufferSerializable getSerializable()
  {
    // Each run of getElementsToSerialize builds a fresh list, and its order (header, prefix, then
    // subItems) is the order the bytes are written.
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
    {
      public Iterator<ByteBufferSerializable> getElementsToSerialize()
      {
        final List<ByteBufferSerializable> ret =
            new LinkedList<ByteBufferSerializable>();
        ret.add(PresentationContextRQItem.this.header.getSerializable());
        ret.add(PresentationContextRQItem.this.prefix.getSerializable());
        final Iterator<AbstractAssociationItem> iter =
          PresentationContextRQItem.this.subItems.iterator();
        while (iter.hasNext()) {
          ret.add(iter.next().getSerializable());
        }
        return ret.iterator();
      }
    };
  }

  public AbstractSyntaxItem getAbstractSyntax() {
    return this.aSyn;
  }

  /**
   * Returns the internal list itself, not a copy; it is separate from subItems, so changing it
   * does not change what is serialized.
   */
  public List<TransferSyntaxItem> getTransferSyntaxes() {
    return this.tSyns;
  }

  /**
   * The ID lives in the prefix, not in the header.
   */
  public PresentationContextID getPCID() {
    return this.prefix.pCtx;
  }

  @SuppressWarnings("unchecked")
  public NumberValue getSize() {
    return this.size;
  }

  @Override
  public String toString()
  {
    String ret = new String();
    ret += this.header + " | " + this.prefix;
    final Iterator<AbstractAssociationItem> iter = this.subItems.iterator();
    while (iter.hasNext()) ret += " | " + iter.next();
    ret += " ]";
    return ret;
  }

  /**
   * The bytes between the item header and the sub-items: the presentation context ID followed by
   * three one-byte placeholders that are written as placeholders and skipped on parsing.
   */
  public static class Prefix
  {
    private static final int PLACEHOLDER1_SIZE = 1;
    private static final int PLACEHOLDER2_SIZE = 1;
    private static final int PLACEHOLDER3_SIZE = 1;

    public final PresentationContextID pCtx;

    public Prefix(PresentationContextID pCtx)
    {
      this.pCtx = pCtx;
    }

    public ByteBufferSerializable getSerializable()
    {
      return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
      {
        public Iterator<ByteBufferSerializable> getElementsToSerialize()
        {
          final List<ByteBufferSerializable> ret =
            new LinkedList<ByteBufferSerializable>();
          ret.add(Prefix.this.pCtx.getSerializable());
          ret.add(SerializationUtil.getPlaceholder(PLACEHOLDER1_SIZE));
          ret.add(SerializationUtil.getPlaceholder(PLACEHOLDER2_SIZE));
          ret.add(SerializationUtil.getPlaceholder(PLACEHOLDER3_SIZE));
          return ret.iterator();
        }
      };
    }

    @Override
    public String toString()
    {
      return
        "" + this.pCtx + " | [] | [] | []";
    }

    /**
     * Runs four units in order: the ID, then three one-byte placeholders whose values go to
     * NullParseListener and are dropped.
     */
    public static class Parser
      extends AbstractCompositeParser.WithList<Prefix,
                                               MessageParseException,
                                                Parser>
    {
      public  static final int SIZE = 4;

      private PresentationContextID pCtx = null;

      public Parser()
      {
        super(getParsers());
      }

      private static
        List<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>> getParsers()
      {
        final ArrayList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>
          ret = new ArrayList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>(3);

        // Stores the parsed ID on the parser passed in as context; parseError does nothing, so a
        // failed ID leaves pCtx null for getCompositeMessage to reject.
        class PCtxListener implements
          ParseListener<PresentationContextID, MessageParseException, Parser>
        {
          public void parseEvent(Parser             parser,
                                 PresentationContextID message,
                                 ByteBuffer         rest)
          {
            parser.pCtx = message;
          }
          public void parseError(Parser             parser,
                                 MessageParseException ex) {}
        }
        ret.add(
          new AbstractCompositeParser.ParserUnit<>(
            new PresentationContextID.Parser(),
            new PCtxListener()));

        ret.add(
          new AbstractCompositeParser.ParserUnit<>(
            new MessageDataPlaceholder.Parser(IntegerValue.valueOf(Integer.valueOf(PLACEHOLDER1_SIZE))),
            NullParseListener.<MessageDataPlaceholder,
                               MessageParseException,
                               Parser>getInstance()));

        ret.add(
          new AbstractCompositeParser.ParserUnit<>(
            new MessageDataPlaceholder.Parser(IntegerValue.valueOf(Integer.valueOf(PLACEHOLDER2_SIZE))),
            NullParseListener.<MessageDataPlaceholder,
                               MessageParseException,
                               Parser>getInstance()));

        ret.add(
          new AbstractCompositeParser.ParserUnit<>(
            new MessageDataPlaceholder.Parser(IntegerValue.valueOf(Integer.valueOf(PLACEHOLDER3_SIZE))),
            NullParseListener.<MessageDataPlaceholder,
                               MessageParseException,
                               Parser>getInstance()));

        return ret;
      }

      @Override
      protected Parser getContext() { return this; }

      @Override
      protected Prefix getCompositeMessage() throws MessageParseException
      {
        if (this.pCtx == null) {
          throw new MessageParseException(
            "The Presentation Context ID field must be non-null!");
        }
        return new Prefix(this.pCtx);
      }
    }
  }

  /**
   * Reuses PresentationContextACItem.CommonParser; this subclass supplies the prefix parser, the
   * prefix size and the final construction.
   */
  public static class Parser
    extends PresentationContextACItem.CommonParser<PresentationContextRQItem, Parser, Prefix, Prefix.Parser>
  {
    public Parser(Header header)
    {
      super(header);
    }

    @Override
    protected PresentationContextRQItem getCompositeMessage()
      throws MessageParseException, ParseException
    {
      // Reads the header, prefix, sub-items and size collected by CommonParser through a variable
      // of that type; the constructor then checks the sub-items and may throw
      // IllegalArgumentException.
      final PresentationContextACItem.CommonParser<
                          PresentationContextRQItem,
                          Parser,
                          Prefix,
                          Prefix.Parser
                        > common = this;
      return new PresentationContextRQItem(
        common.header, common.prefix, common.subItems, common.size);
    }

    @Override
    protected Parser getParser() { return this; }

    @Override
    protected Prefix.Parser newPrefixParser() { return new Prefix.Parser(); }

    @Override
    protected int getPrefixSize() { return Prefix.Parser.SIZE; }

    @Override
    protected boolean parseVariableField() { return true; }
  }
}
