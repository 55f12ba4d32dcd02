/*
 * Models the A-ASSOCIATE-RQ PDU and provides the length sum, the wire layout and the parser that
 * A_ASSOCIATE_AC reuses. getLength adds each item's size and item header to the 68 fixed bytes.
 * The static getSerializable writes the fixed fields and then the items. CommonParser is a
 * composite parser driven as a chain. It first runs five fixed-field parsers in wire order. It
 * then loops: nextItem picks an item header parser, ItemHeaderListener subtracts the item from
 * bytesRemaining and picks a body parser by item type, and each body listener calls nextItem
 * again. The loop ends when exactly zero bytes remain. Title decodes each 16-byte AE title field,
 * either strictly or leniently.
 */
package oracle.ord.dicom.net.association.pdu;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.association.PDUType;
import oracle.ord.dicom.net.association.pdu.item.AbstractAssociationItem;
import oracle.ord.dicom.net.association.pdu.item.ApplicationContextItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextRQItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.ProtocolVersion;
import oracle.ord.dicom.net.message.MessageDataPlaceholder;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ByteBufferParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * The A-ASSOCIATE-RQ PDU (PS3.8 9.3.2): after the header, the protocol
 * version, 2 reserved bytes, the called and the calling AE titles (16 bytes
 * each, space padded), 32 reserved bytes, then the variable items: one
 * Application Context item, one or more Presentation Context items and one
 * User Information item.
 */
public final class A_ASSOCIATE_RQ extends AbstractAssociationMessage {
  
  /** The fixed fields after the PDU header. */
  static final int FIXED_SIZE = 68;
  /**
   * A 2-byte protocol version, together with 2 + 16 + 16 + 32 bytes, gives FIXED_SIZE 68.
   */
  static final int RESERVED1_SIZE = 2;
  static final int TITLE_SIZE = 16;
  static final int RESERVED2_SIZE = 32;
  /** Item type (1), reserved (1), item length (2). */
  static final int ITEM_HEADER_SIZE = 4;
  /**
   * Titles are encoded and decoded as US-ASCII in both directions.
   */
  static final Charset TITLE_CHARSET = Constants.US_ASCII;
  
  private final ProtocolVersion version;
  private final ApplicationEntityTitle calling;
  private final ApplicationEntityTitle called;
  private final ApplicationContextItem appContext;
  /**
   * An unmodifiable list, filled in newInstance from a copy of the caller's list.
   */
  private final List<PresentationContextRQItem> presentationContexts;
  private final UserInfoItem userInfo;
  
  private A_ASSOCIATE_RQ(Header header, ProtocolVersion version, ApplicationEntityTitle calling,
      ApplicationEntityTitle called, ApplicationContextItem appContext,
      List<PresentationContextRQItem> presentationContexts, UserInfoItem userInfo) {
    super(PDUType.A_ASSOCIATE_RQ, header);
    this.version = version;
    this.calling = calling;
    this.called = called;
    this.appContext = appContext;
    this.presentationContexts = presentationContexts;
    this.userInfo = userInfo;
  }
  
  public static A_ASSOCIATE_RQ newInstance(ProtocolVersion version, ApplicationEntityTitle calling,
      ApplicationEntityTitle called, ApplicationContextItem appContext,
      List<PresentationContextRQItem> presentationContexts, UserInfoItem userInfo) {
    // At least one presentation context is required, matching checkItems on the parsing side.
    if (version == null || calling == null || called == null || appContext == null ||
        presentationContexts == null || presentationContexts.isEmpty() || userInfo == null) {
      throw new IllegalArgumentException();
    }
    final List<AbstractAssociationItem> items = new ArrayList<AbstractAssociationItem>();
    items.add(appContext);
    items.addAll(presentationContexts);
    items.add(userInfo);
    // The header length comes from the items here, so it always agrees with what getSerializable
    // writes.
    return new A_ASSOCIATE_RQ(new Header(PDUType.A_ASSOCIATE_RQ, getLength(items)), version, calling, called,
        appContext, Collections.unmodifiableList(new ArrayList<PresentationContextRQItem>(presentationContexts)),
        userInfo);
  }
  
  /** The PDU length: the fixed fields and the items, each with its item header. */
  static NumberValue<?> getLength(List<AbstractAssociationItem> items) {
    // Example: an application context of size 21, one presentation context of size 46 and user
    // information of size 58 give 68 + 25 + 50 + 62 = 205.
    NumberValue<?> ret = IntegerValue.valueOf(FIXED_SIZE);
    for (AbstractAssociationItem item : items) {
      // Each item's getSize is taken as its body alone, which is why the 4-byte item header is
      // added for each one.
      ret = NumberUtil.add(ret, NumberUtil.add(item.getSize(), IntegerValue.valueOf(ITEM_HEADER_SIZE)));
    }
    return ret;
  }
  
  public ProtocolVersion getProtocolVersion() {
    return version;
  }
  
  public ApplicationEntityTitle getCallingEntity() {
    return calling;
  }
  
  public ApplicationEntityTitle getCalledEntity() {
    return called;
  }
  
  public ApplicationContextItem getApplicationContext() {
    return appContext;
  }
  
  public List<PresentationContextRQItem> getPresentationContexts() {
    // The list is unmodifiable, so callers cannot change the PDU through it.
    return presentationContexts;
  }
  
  public UserInfoItem getUserInfo() {
    return userInfo;
  }
  
  public ByteBufferSerializable getSerializable() {
    // Note the called-before-calling argument order here, which differs from the constructor.
    return getSerializable(getHeader(), version, called, calling, appContext, presentationContexts, userInfo);
  }
  
  /** The PDU: header, fixed fields, then the items in order. */
  static ByteBufferSerializable getSerializable(final Header header, final ProtocolVersion version,
      final ApplicationEntityTitle called, final ApplicationEntityTitle calling,
      final ApplicationContextItem appContext, final List<? extends AbstractAssociationItem> presentationContexts,
      final UserInfoItem userInfo) {
    // The captured arguments are read each time getElementsToSerialize runs.
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
      public Iterator<ByteBufferSerializable> getElementsToSerialize() {
        List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
        ret.add(header.getSerializable());
        ret.add(version.getSerializable());
        // allocate returns zeros, so both reserved blocks go out as zero bytes.
        ret.add(SerializationUtil.getSerializable(ByteBuffer.allocate(RESERVED1_SIZE)));
        // On the wire the called title comes before the calling title.
        ret.add(getTitleSerializable(called));
        ret.add(getTitleSerializable(calling));
        ret.add(SerializationUtil.getSerializable(ByteBuffer.allocate(RESERVED2_SIZE)));
        ret.add(appContext.getSerializable());
        // The list is typed with a wildcard, so it takes both RQ and AC presentation-context
        // items.
        for (AbstractAssociationItem pc : presentationContexts) {
          ret.add(pc.getSerializable());
        }
        ret.add(userInfo.getSerializable());
        return ret.iterator();
      }
    };
  }
  
  /** The title padded with spaces to 16 bytes; 16 spaces for none. */
  private static ByteBufferSerializable getTitleSerializable(ApplicationEntityTitle title) {
    // A null title comes from a lenient parse of an AC that held no valid title. It is written
    // back as 16 spaces, so the field keeps its size.
    if (title == null) {
      final byte[] spaces = new byte[TITLE_SIZE];
      Arrays.fill(spaces, (byte) ' ');
      return SerializationUtil.getSerializable(ByteBuffer.wrap(spaces));
    }
    // padTo fills the title out to the full 16-byte field.
    return title.padTo(TITLE_SIZE).getSerializable();
  }
  
  public String toString() {
    StringBuilder ret = new StringBuilder();
    // Each "[]" stands for a reserved field.
    ret.append(getHeader()).append(" | ").append(version).append(" | [] | ").append(called).append(" | ")
        .append(calling).append(" | [] | ").append(appContext);
    for (PresentationContextRQItem pc : presentationContexts) {
      ret.append(" | ").append(pc);
    }
    ret.append(" | ").append(userInfo).append(" ]");
    return ret.toString();
  }
  
  public static class Parser extends CommonParser<A_ASSOCIATE_RQ, PresentationContextRQItem> {
    
    public Parser(Header header) {
      // With true, a title field that is not a valid AE title fails the parse through Title.Cast.
      super(header, true);
    }
    
    protected ParserUnit<?, ?, ?, ?, CommonParser<A_ASSOCIATE_RQ, PresentationContextRQItem>>
      newPresentationContextParser(AbstractAssociationItem.Header itemHeader) {
      // Presentation-context items of the RQ kind go to the shared listener that collects them.
      return new ParserUnit<>(new PresentationContextRQItem.Parser(itemHeader), getPresentationContextListener());
    }
    
    protected A_ASSOCIATE_RQ getCompositeMessage() throws MessageParseException {
      checkItems();
      // The LinkedList filled while parsing is wrapped, not copied.
      return new A_ASSOCIATE_RQ(header, version, calling, called, appContext,
          Collections.unmodifiableList(presentationContexts), userInfo);
    }
  }
  
  /**
   * What parses A-ASSOCIATE-RQ and A-ASSOCIATE-AC PDUs after their header:
   * the fixed fields, then items until the PDU length is used up. Items of
   * other types are skipped.
   * 
   * @param <M> the PDU
   * @param <I> the Presentation Context item
   */
  abstract static class CommonParser<M extends AbstractAssociationMessage, I extends AbstractAssociationItem>
    extends AbstractCompositeParser<M, MessageParseException, CommonParser<M, I>> {
    
    /**
     * These fields are filled by the listeners as parsing goes on. They are package-private so
     * that the subclasses' getCompositeMessage can read them.
     */
    final Header header;
    ProtocolVersion version = null;
    ApplicationEntityTitle called = null;
    ApplicationEntityTitle calling = null;
    ApplicationContextItem appContext = null;
    final List<I> presentationContexts = new LinkedList<I>();
    UserInfoItem userInfo = null;
    
    /**
     * This must be set before newFixedParsers runs, because the two title parsers are created with
     * its value.
     */
    private final boolean titlesTested;
    /**
     * An iterator over the five fixed-field parsers in wire order. getNextParser uses them up
     * before it returns any item parser.
     */
    private final Iterator<ParserUnit<?, ?, ?, ?, CommonParser<M, I>>> fixed;
    private final ItemHeaderListener itemHeader_instance = new ItemHeaderListener();
    private final PresentationContextListener pc_instance = new PresentationContextListener();
    /**
     * The part of the PDU length still left for items. It starts at header length minus 68 and
     * drops by each item's length plus 4.
     */
    private NumberValue<?> bytesRemaining;
    /**
     * Set only by nextItem, when bytesRemaining reaches exactly zero. From then on hasNextParser
     * reports false.
     */
    private boolean done = false;
    /**
     * The item-level parser, replaced by nextItem and by ItemHeaderListener each time a step
     * finishes.
     */
    private ParserUnit<?, ?, ?, ?, CommonParser<M, I>> parser = null;
    
    /**
     * @param titlesTested whether the AE title fields must hold AE titles
     * (else a field that does not is taken as none)
     */
    CommonParser(Header header, boolean titlesTested) {
      this.header = header;
      this.titlesTested = titlesTested;
      // Example: a header length of 205 leaves 205 − 68 = 137 bytes for items.
      this.bytesRemaining = NumberUtil.subtract(header.length, IntegerValue.valueOf(FIXED_SIZE));
      // A header length below 68 cannot even hold the fixed fields, so construction fails.
      if (NumberCompare.compare(bytesRemaining, ZeroValue.instance) < 0) {
        throw new IllegalArgumentException("Invalid " + header.type + " length: " + header.length.getValue());
      }
      // The fixed parsers are created last, after header, titlesTested and bytesRemaining are all
      // set.
      this.fixed = newFixedParsers().iterator();
    }
    
    protected abstract ParserUnit<?, ?, ?, ?, CommonParser<M, I>>
      newPresentationContextParser(AbstractAssociationItem.Header itemHeader);
    
    /**
     * A single listener instance serves every presentation-context item.
     */
    ParseListener<I, MessageParseException, CommonParser<M, I>> getPresentationContextListener() {
      return pc_instance;
    }
    
    /** @throws MessageParseException unless the mandatory items were all found */
    void checkItems() throws MessageParseException {
      // Duplicate application context and user information items are already rejected by their
      // listeners, so this check only has to catch missing items.
      if (appContext == null || presentationContexts.isEmpty() || userInfo == null) throw
        new MessageParseException(header.type +
            " lacks an Application Context, Presentation Context or User Information item!");
    }
    
    protected CommonParser<M, I> getContext() {
      return this;
    }
    
    protected boolean hasNextParser() {
      // This stays true until nextItem finds the item area used up.
      return !done;
    }
    
    protected ParserUnit<?, ?, ?, ?, CommonParser<M, I>> getNextParser() {
      // Once the fixed iterator is empty, this returns the item parser most recently stored by
      // nextItem or ItemHeaderListener.
      if (fixed.hasNext()) return fixed.next();
      return parser;
    }
    
    private List<ParserUnit<?, ?, ?, ?, CommonParser<M, I>>> newFixedParsers() {
      final List<ParserUnit<?, ?, ?, ?, CommonParser<M, I>>> ret =
        new ArrayList<ParserUnit<?, ?, ?, ?, CommonParser<M, I>>>(5);
      class VersionListener implements ParseListener<ProtocolVersion, MessageParseException, CommonParser<M, I>> {
        public void parseEvent(CommonParser<M, I> p, ProtocolVersion message, ByteBuffer rest) {
          // Each local listener stores what it parsed into the enclosing parser's fields.
          version = message;
        }
        public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
      }
      ret.add(new ParserUnit<>(new ProtocolVersion.Parser(), new VersionListener()));
      // The 2 reserved bytes are read and discarded; NullListener does nothing with them.
      ret.add(new ParserUnit<>(new MessageDataPlaceholder.Parser(IntegerValue.valueOf(RESERVED1_SIZE)),
          new NullListener()));
      class CalledListener implements ParseListener<Title, MessageParseException, CommonParser<M, I>> {
        public void parseEvent(CommonParser<M, I> p, Title message, ByteBuffer rest) {
          called = message.title;
        }
        public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
      }
      // The called title is parsed first, as the wire order requires.
      ret.add(new ParserUnit<>(new Title.Parser(titlesTested), new CalledListener()));
      class CallingListener implements ParseListener<Title, MessageParseException, CommonParser<M, I>> {
        public void parseEvent(CommonParser<M, I> p, Title message, ByteBuffer rest) {
          calling = message.title;
        }
        public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
      }
      ret.add(new ParserUnit<>(new Title.Parser(titlesTested), new CallingListener()));
      class Reserved2Listener
        implements ParseListener<MessageDataPlaceholder, MessageParseException, CommonParser<M, I>> {
        public void parseEvent(CommonParser<M, I> p, MessageDataPlaceholder message, ByteBuffer rest) {
          // The end of the fixed fields starts the item loop. If the PDU length was exactly 68,
          // nextItem sets done at once and checkItems then fails.
          nextItem();
        }
        public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
      }
      ret.add(new ParserUnit<>(new MessageDataPlaceholder.Parser(IntegerValue.valueOf(RESERVED2_SIZE)),
          new Reserved2Listener()));
      return ret;
    }
    
    /** Goes on with the next item header, or is done when the PDU length is used up. */
    private void nextItem() {
      // There are three cases: nothing left (done), too little left for an item header (error), or
      // enough for another item header.
      final int cmp = NumberCompare.compare(bytesRemaining, ZeroValue.instance);
      if (cmp == 0) {
        done = true;
      } else if (NumberCompare.compare(bytesRemaining, IntegerValue.valueOf(ITEM_HEADER_SIZE)) < 0) {
        throw new IllegalStateException("Item overruns the " + header.type + " PDU!");
      } else {
        // A fresh header parser is made for each item.
        parser = new ParserUnit<>(new AbstractAssociationItem.Header.Parser(), itemHeader_instance);
      }
    }
    
    private class ItemHeaderListener
      implements ParseListener<AbstractAssociationItem.Header, MessageParseException, CommonParser<M, I>> {
      public void parseEvent(CommonParser<M, I> p, AbstractAssociationItem.Header message, ByteBuffer rest) {
        // Example: with 137 bytes left, an item of length 21 leaves 137 − 25 = 112.
        bytesRemaining = NumberUtil.subtract(bytesRemaining,
            NumberUtil.add(message.length, IntegerValue.valueOf(ITEM_HEADER_SIZE)));
        // An item that claims more bytes than the PDU has left stops the parse.
        if (NumberCompare.compare(bytesRemaining, ZeroValue.instance) < 0) {
          throw new IllegalStateException("Item overruns the " + header.type + " PDU!");
        }
        // A zero-length item of any type gets no body parser and is never stored. An empty
        // mandatory item therefore counts as missing in checkItems.
        if (NumberCompare.compare(message.length, ZeroValue.instance) == 0) {
          // an empty item: nothing to parse
          nextItem();
          return;
        }
        switch (message.type) {
          case APPLICATION_CONTEXT:
            parser = new ParserUnit<>(new ApplicationContextItem.Parser(message), new AppContextListener());
            return;
          case PRESENTATION_CONTEXT_RQ:
          case PRESENTATION_CONTEXT_AC:
            // A presentation-context item of the other PDU's kind, such as an AC item inside a
            // request, falls through and is skipped.
            if (isPresentationContext(message)) {
              parser = newPresentationContextParser(message);
              return;
            }
            break;
          case USER_INFORMATION:
            parser = new ParserUnit<>(new UserInfoItem.Parser(message), new UserInfoListener());
            return;
          // Every other item type falls through to the skipping parser.
          default:
        }
        // an item of another type is skipped
        parser = new ParserUnit<>(new MessageDataPlaceholder.Parser(message.length), new SkipListener());
      }
      public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
    }
    
    /** Whether the item is the Presentation Context item of this PDU. */
    private boolean isPresentationContext(AbstractAssociationItem.Header itemHeader) {
      // A request expects RQ items and every other PDU type expects AC items.
      return itemHeader.type == (header.type == PDUType.A_ASSOCIATE_RQ ?
          ItemType.PRESENTATION_CONTEXT_RQ : ItemType.PRESENTATION_CONTEXT_AC);
    }
    
    private class AppContextListener
      implements ParseListener<ApplicationContextItem, MessageParseException, CommonParser<M, I>> {
      public void parseEvent(CommonParser<M, I> p, ApplicationContextItem message, ByteBuffer rest) {
        // A second application context item stops the parse instead of replacing the first.
        if (appContext != null) throw new IllegalStateException("Duplicate Application Context item!");
        appContext = message;
        nextItem();
      }
      public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
    }
    
    private class PresentationContextListener
      implements ParseListener<I, MessageParseException, CommonParser<M, I>> {
      public void parseEvent(CommonParser<M, I> p, I message, ByteBuffer rest) {
        // Any number of items are kept, in the order they arrive.
        presentationContexts.add(message);
        nextItem();
      }
      public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
    }
    
    private class UserInfoListener
      implements ParseListener<UserInfoItem, MessageParseException, CommonParser<M, I>> {
      public void parseEvent(CommonParser<M, I> p, UserInfoItem message, ByteBuffer rest) {
        // A second user information item stops the parse.
        if (userInfo != null) throw new IllegalStateException("Duplicate User Information item!");
        userInfo = message;
        nextItem();
      }
      public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
    }
    
    private class SkipListener
      implements ParseListener<MessageDataPlaceholder, MessageParseException, CommonParser<M, I>> {
      public void parseEvent(CommonParser<M, I> p, MessageDataPlaceholder message, ByteBuffer rest) {
        // The body of an unrecognized item is read and dropped, and parsing goes on with the next
        // item.
        nextItem();
      }
      public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
    }
    
    private class NullListener
      implements ParseListener<MessageDataPlaceholder, MessageParseException, CommonParser<M, I>> {
      /**
       * This does not call nextItem, so the fixed-field iterator continues with the next field.
       */
      public void parseEvent(CommonParser<M, I> p, MessageDataPlaceholder message, ByteBuffer rest) {}
      public void parseError(CommonParser<M, I> p, MessageParseException ex) {}
    }
  }
  
  /**
   * An AE title field: 16 bytes, space padded. When the field is not tested
   * one that holds no AE title (e.g. only spaces) is taken as none.
   */
  static final class Title {
    /**
     * Null only when the field was parsed leniently and held no valid AE title.
     */
    final ApplicationEntityTitle title;
    
    private Title(ApplicationEntityTitle title) {
      this.title = title;
    }
    
    static class Parser extends FilterParser<Title, MessageParseException, ArrayList<ByteBuffer>, ParseException> {
      Parser(boolean tested) {
        // The title field is read as exactly 16 bytes.
        super(new ByteBufferParser.Array(TITLE_SIZE), new Cast(tested),
            MessageParseException.OfParseException.<ParseException>getInstance());
      }
    }
    
    private static class Cast implements CastUtility<Title, ArrayList<ByteBuffer>> {
      private final boolean tested;
      
      private Cast(boolean tested) {
        this.tested = tested;
      }
      
      public Title cast(ArrayList<ByteBuffer> v) throws ClassCastException {
        // This gathers up to 16 bytes from the buffers into one array.
        final byte[] bytes = new byte[TITLE_SIZE];
        int pos = 0;
        for (ByteBuffer b : v) {
          // duplicate and rewind read each buffer from position 0 up to its limit without moving
          // the original buffer's position.
          final ByteBuffer d = b.duplicate();
          d.rewind();
          // The count is capped so bytes never go past the 16-byte array, whatever the buffers
          // hold.
          final int n = Math.min(d.remaining(), TITLE_SIZE - pos);
          d.get(bytes, pos, n);
          pos += n;
        }
        // Only the pos bytes actually copied are decoded, so if the buffers held fewer than 16
        // bytes the string is shorter.
        final String s = new String(bytes, 0, pos, TITLE_CHARSET);
        try {
          // The ApplicationEntityTitle constructor refuses a string it does not accept, such as
          // all spaces, with IllegalArgumentException.
          return new Title(new ApplicationEntityTitle(s, TITLE_CHARSET, TITLE_SIZE));
        } catch (IllegalArgumentException e) {
          // In tested mode that refusal becomes a ClassCastException and fails the parse. In
          // untested mode the field is taken as having no title.
          if (tested) throw new ClassCastException("Invalid AE title: '" + s + "'");
          return new Title(null);
        }
      }
    }
  }
}
