/*
 * Builds, sizes, writes and parses a user identity request item, whose body is a type byte, a byte
 * flag for whether a positive response is wanted, then a big-endian two-byte length and bytes for
 * a primary field and the same for a secondary field. The abstract base writes the header, type
 * and flag, and each of the four nested subclasses appends its own length and field elements
 * through serialize. Parser reads the type, flag and both lengths in fixed order and adds a byte
 * reader for a field only when its length is above zero. When parsing ends, getCompositeMessage
 * picks the subclass from the parsed type. Its listeners are stateless shared instances that store
 * each parsed value into the Parser passed to them as context.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.buffer.BufferUtil;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.cast.SafeCast;
import oracle.ord.dicom.util.cast.StringOfByteBuffers;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ByteBufferParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedByteParser;
import oracle.ord.dicom.util.parsing.UnsignedShortParser;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;
import oracle.ord.dicom.util.serialization.SizedByteBufferSerializable;

public abstract class UserIdentityRQItem extends AbstractAssociationItem {
  /**
   * The flag is written as exactly one of these two bytes, and ResponseRequestedListener rejects
   * any other byte when parsing.
   */
  private static final byte REQUESTED = 1;
  private static final byte NOT_REQUESTED = 0;
  
  /**
   * Each constant carries the byte written on the wire, and valueOf maps that byte back to the
   * constant.
   */
  public static enum IDType {
    Username((byte) 1), UsernamePassword((byte) 2), Kerberos((byte) 3), SAML(
        (byte) 4);
    
    private final byte value;
    
    IDType(final byte value) {
      this.value = value;
    }
    
    /**
     * Throws NoSuchElementException for any byte other than 1 to 4, so a parsed type outside that
     * range never becomes an IDType.
     */
    private static IDType valueOf(final byte b) {
      switch (b) {
        case 0x01:
          return Username;
        case 0x02:
          return UsernamePassword;
        case 0x03:
          return Kerberos;
        case 0x04:
          return SAML;
        default:
          throw new NoSuchElementException();
      }
    }
    
    /**
     * Writes the single type byte that follows the header.
     */
    private ByteBufferSerializable getSerializable() {
      return SerializationUtil.getSerializable(value);
    }
    
    /**
     * Reads one unsigned byte and passes it through OfByte, so parsing fails for a byte that
     * valueOf does not know.
     */
    private static oracle.ord.dicom.util.parsing.Parser<IDType, ParseException> parser() {
      return new FilterParser<>(
          new UnsignedByteParser(), OfByte.instance, SafeCast.getIdentity());
    }
    
    private static class OfByte implements CastUtility<IDType, NumberValue<?>> {
      private static final OfByte instance = new OfByte();
      
      @SuppressWarnings("boxing")
      @Override
      public IDType cast(final NumberValue<?> v) {
        // The parsed unsigned value is narrowed to a byte before lookup; for example a parsed 2
        // gives UsernamePassword.
        return IDType.valueOf(v.getValue().byteValue());
      }
    }
  }
  
  /**
   * Written first by getSerializable, ahead of the type byte.
   */
  protected final Header header;
  private final IDType type;
  /**
   * Stored as a boolean, written as REQUESTED or NOT_REQUESTED.
   */
  private final boolean posResponseRequested;
  
  public UserIdentityRQItem(final Header header, final IDType type,
      final boolean posResponseRequested) {
    this.header = header;
    this.type = type;
    this.posResponseRequested = posResponseRequested;
  }
  
  public IDType getType() {
    return type;
  }
  
  public boolean getPositiveResponseRequested() {
    return posResponseRequested;
  }
  
  @SuppressWarnings("boxing")
  @Override
  public ByteBufferSerializable getSerializable() {
    // Elements are gathered only when the serializer asks for them, so the subclass fields are
    // read at write time, not when this method is called.
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
      @Override
      public Iterator<ByteBufferSerializable> getElementsToSerialize() {
        // Order matters and matches the parser: header, type byte, flag byte, then whatever the
        // subclass appends.
        List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
        ret.add(header.getSerializable());
        ret.add(type.getSerializable());
        ret.add(SerializationUtil
            .getSerializable((posResponseRequested ? REQUESTED : NOT_REQUESTED)));
        // The subclass appends its length prefixes and field bytes after the three common
        // elements.
        UserIdentityRQItem.this.serialize(ret);
        return ret.iterator();
      }
    };
  }
  
  /**
   * Implementations must append primary length, primary bytes and a secondary length, plus
   * secondary bytes where present, to keep the body size equal to getSize.
   */
  protected abstract void serialize(
      List<ByteBufferSerializable> serializable);
  
  /**
   * Returns only the byte count of the variable fields, without the six fixed bytes.
   */
  protected abstract NumberValue<?> getSizeInternal();
  
  @Override
  public NumberValue<?> getSize() {
    // The six fixed bytes are the type byte, the flag byte and two 2-byte lengths; for example a
    // three-byte username gives 6 + 3 = 9.
    return NumberUtil.add(IntegerValue.valueOf(6), getSizeInternal());
  }
  
  /**
   * Carries only a primary field, the username encoded as UTF-8, and writes a zero secondary
   * length.
   */
  public static class Username extends UserIdentityRQItem {
    private final String username;
    
    public Username(final Header header, final boolean posResponseRequested,
        final String username) {
      super(header, IDType.Username, posResponseRequested);
      this.username = username;
    }
    
    /**
     * The header length is computed the same way as getSize, six plus the UTF-8 byte count of the
     * username.
     */
    public static Username newInstance(final boolean posResponseRequested,
        final String username) {
      return new Username(
          new Header(
              ItemType.USER_IDENTITY_NEGOTIATION_RQ,
              NumberUtil
                  .add(
                      IntegerValue.valueOf(6),
                      SerializationUtil.getSerializable(username,
                          Constants.UTF_8).byteLengthRemaining())),
          posResponseRequested, username);
    }
    
    public String getUsername() {
      return username;
    }
    
    /**
     * Counts UTF-8 bytes, not characters, so a name with multi-byte characters is longer than its
     * String length.
     */
    @Override
    protected NumberValue<?> getSizeInternal() {
      @SuppressWarnings("boxing")
      NumberValue<?> ret = SerializationUtil.getSerializable(username,
          Constants.UTF_8).byteLengthRemaining();
      return ret;
    }
    
    /**
     * Writes primary length, username bytes, then a zero secondary length, giving 2 + n + 2 bytes
     * after the type and flag.
     */
    @SuppressWarnings("boxing")
    @Override
    protected void serialize(final List<ByteBufferSerializable> ret) {
      SizedByteBufferSerializable username = SerializationUtil.getSerializable(
          this.username, Constants.UTF_8);
      
      // The byte length is narrowed to a short and written big-endian as the two-byte primary
      // length.
      ret.add(SerializationUtil.getSerializable(username.byteLengthRemaining()
          .getValue().shortValue(), ByteOrder.BIG_ENDIAN));
      ret.add(username);
      // A zero secondary length keeps the layout the parser expects, which always reads a second
      // length after the first.
      ret.add(SerializationUtil.getSerializable((short) 0, ByteOrder.BIG_ENDIAN));
    }
  }
  
  /**
   * Carries the username as the primary field and the password as the secondary field, both
   * encoded as UTF-8.
   */
  public static class UsernamePassword extends UserIdentityRQItem {
    private final String username;
    private final String password;
    
    public UsernamePassword(final Header header,
        final boolean posResponseRequested, final String username,
        final String password) {
      super(header, IDType.UsernamePassword, posResponseRequested);
      this.username = username;
      this.password = password;
    }
    
    /**
     * Header length is six plus both encoded lengths; for example "ab" and "xyz" give 6 + 2 + 3 =
     * 11.
     */
    public static UsernamePassword newInstance(
        final boolean posResponseRequested, final String username,
        final String password) {
      return new UsernamePassword(
          new Header(ItemType.USER_IDENTITY_NEGOTIATION_RQ, NumberUtil
              .add(
                  IntegerValue.valueOf(6),
                  NumberUtil.add(
                      SerializationUtil.getSerializable(username,
                          Constants.UTF_8).byteLengthRemaining(),
                      SerializationUtil.getSerializable(password,
                          Constants.UTF_8).byteLengthRemaining()))),
          posResponseRequested, username, password);
    }
    
    public String getUsername() {
      return username;
    }
    
    public String getPassword() {
      return password;
    }
    
    /**
     * Sums the UTF-8 byte counts of both strings, matching the byte count used in newInstance.
     */
    @Override
    protected NumberValue<?> getSizeInternal() {
      @SuppressWarnings("boxing")
      NumberValue<?> ret = NumberUtil.add(SerializationUtil.getSerializable(
          username, Constants.UTF_8).byteLengthRemaining(), SerializationUtil
          .getSerializable(password, Constants.UTF_8).byteLengthRemaining());
      return ret;
    }
    
    /**
     * No trailing zero is written here because the password length itself fills the secondary
     * length slot.
     */
    @SuppressWarnings("boxing")
    @Override
    protected void serialize(final List<ByteBufferSerializable> ret) {
      SizedByteBufferSerializable username = SerializationUtil.getSerializable(
          this.username, Constants.UTF_8);
      SizedByteBufferSerializable password = SerializationUtil.getSerializable(
          this.password, Constants.UTF_8);
      
      ret.add(SerializationUtil.getSerializable(username.byteLengthRemaining()
          .getValue().shortValue(), ByteOrder.BIG_ENDIAN));
      ret.add(username);
      // The password length is written between the username bytes and the password bytes, as the
      // second two-byte length.
      ret.add(SerializationUtil.getSerializable(password.byteLengthRemaining()
          .getValue().shortValue(), ByteOrder.BIG_ENDIAN));
      ret.add(password);
    }
  }
  
  /**
   * Holds the ticket as a list of buffers whose combined remaining length is the primary field
   * length.
   */
  @SuppressWarnings("boxing")
  public static class Kerberos extends UserIdentityRQItem {
    private final List<ByteBuffer> ticket;
    
    public Kerberos(final Header header, final boolean posResponseRequested,
        final List<ByteBuffer> ticket) {
      super(header, IDType.Kerberos, posResponseRequested);
      this.ticket = ticket;
    }
    
    /**
     * Header length is six plus the summed length of all ticket buffers.
     */
    public static Kerberos newInstance(final boolean posResponseRequested,
        final List<ByteBuffer> ticket) {
      return new Kerberos(
          new Header(ItemType.USER_IDENTITY_NEGOTIATION_RQ, NumberUtil.add(
              IntegerValue.valueOf(6), LongValue.valueOf(BufferUtil
                  .length(ticket)))), posResponseRequested, ticket);
    }
    
    public List<ByteBuffer> getKerberosTicket() {
      return ticket;
    }
    
    @Override
    protected NumberValue<?> getSizeInternal() {
      return LongValue.valueOf(BufferUtil.length(ticket));
    }
    
    @Override
    protected void serialize(final List<ByteBufferSerializable> ret) {
      // The combined buffer length is cast to a short and written big-endian as the primary
      // length.
      ret.add(SerializationUtil.getSerializable((short) BufferUtil
          .length(ticket), ByteOrder.BIG_ENDIAN));
      ret.add(SerializationUtil.getSerializable(ticket));
      // The secondary field is unused for this type, so its length is written as zero.
      ret.add(SerializationUtil.getSerializable((short) 0, ByteOrder.BIG_ENDIAN));
    }
  }
  
  /**
   * Same layout as Kerberos, with the assertion buffers as the primary field and a zero secondary
   * length.
   */
  @SuppressWarnings("boxing")
  public static class SAML extends UserIdentityRQItem {
    private final List<ByteBuffer> assertion;
    
    public SAML(final Header header, final boolean posResponseRequested,
        final List<ByteBuffer> assertion) {
      super(header, IDType.SAML, posResponseRequested);
      this.assertion = assertion;
    }
    
    public static SAML newInstance(final boolean posResponseRequested,
        final List<ByteBuffer> assertion) {
      return new SAML(
          new Header(ItemType.USER_IDENTITY_NEGOTIATION_RQ, NumberUtil.add(
              IntegerValue.valueOf(6), LongValue.valueOf(BufferUtil
                  .length(assertion)))), posResponseRequested, assertion);
    }
    
    public List<ByteBuffer> getSAMLAssertion() {
      return assertion;
    }
    
    @Override
    protected NumberValue<?> getSizeInternal() {
      return LongValue.valueOf(BufferUtil.length(assertion));
    }
    
    /**
     * Writes the primary length, the assertion buffers, then a zero secondary length.
     */
    @Override
    protected void serialize(final List<ByteBufferSerializable> ret) {
      ret.add(SerializationUtil.getSerializable((short) BufferUtil
          .length(assertion), ByteOrder.BIG_ENDIAN));
      ret.add(SerializationUtil.getSerializable(assertion));
      ret.add(SerializationUtil.getSerializable((short) 0, ByteOrder.BIG_ENDIAN));
    }
  }
  
  /**
   * A parser instance holds the state of one parse, filled in by the listeners and read by
   * getCompositeMessage.
   */
  public static class Parser extends
      AbstractCompositeParser.WithLazyList<UserIdentityRQItem, MessageParseException, Parser> {
    /**
     * Matches the six fixed body bytes added in getSize: type, flag and the two lengths.
     */
    public static final int STATIC_SIZE = 6;
    private final Header header;
    private IDType type = null;
    private boolean posResponseRequested = false;
    /**
     * Null until the primary length listener runs, and also read lazily by the field reader that
     * listener adds.
     */
    private NumberValue<?> priFieldLen = null;
    /**
     * Stays null when the primary length is zero, because no reader is added for that field.
     */
    private List<ByteBuffer> priField = null;
    private NumberValue<?> secFieldLen = null;
    private List<ByteBuffer> secField = null;
    
    @SuppressWarnings("synthetic-access")
    public Parser(final Header header) {
      // Starts with an empty reference that the private constructor fills in.
      this(header, new ObjectRef<UserIdentityRQItem.Parser>(null));
    }
    
    @SuppressWarnings("synthetic-access")
    private Parser(final Header header, final ObjectRef<Parser> parserRef) {
      super(newParser(parserRef));
      // The reference can only be set after the superclass constructor returns, since this cannot
      // be used before super.
      parserRef.set(this);
      this.header = header;
    }
    
    /**
     * Stores the parsed type; an unknown byte never reaches here because IDType.valueOf throws
     * first.
     */
    private static class TypeListener implements
        ParseListener<IDType, ParseException, Parser> {
      @Override
      public void parseEvent(final Parser parser, final IDType message,
          final ByteBuffer rest) {
        parser.type = message;
      }
      
      @SuppressWarnings("unused")
      @Override
      public void parseError(final Parser parser, final ParseException ex) {
      }
    }
    
    private static final TypeListener typeListener = new TypeListener();
    
    /**
     * Turns the flag byte into a boolean, rejecting bytes other than 0 and 1.
     */
    private static class ResponseRequestedListener
        implements
        ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser> {
      @Override
      public void parseEvent(final Parser parser, final NumberValue<?> message,
          final ByteBuffer rest) {
        byte b = message.getValue().byteValue();
        switch (b) {
          case NOT_REQUESTED:
            parser.posResponseRequested = false;
            break;
          case REQUESTED:
            parser.posResponseRequested = true;
            break;
          default:
            // A flag byte such as 2 aborts parsing with IllegalArgumentException instead of being
            // read as true.
            throw new IllegalArgumentException();
        }
      }
      
      @SuppressWarnings("unused")
      @Override
      public void parseError(final Parser parser,
          final SimpleParser.SimpleParseException ex) {
      }
    }
    
    private static final ResponseRequestedListener responseRequestedListener = new ResponseRequestedListener();
    
    /**
     * Stores the primary length and, only when it is above zero, adds a unit that reads that many
     * bytes into priField.
     */
    private static class PriFieldLenListener
        implements
        ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser> {
      @Override
      public void parseEvent(final Parser parser, final NumberValue<?> message,
          final ByteBuffer rest) {
        parser.priFieldLen = message;
        if (NumberCompare.compare(message, ZeroValue.instance) > 0) {
          parser
              .addParser(new LazyValue<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>() {
                @Override
                public AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser> get() {
                  // The length is read from the parser when the lazy unit is built, not captured
                  // when the listener ran.
                  NumberValue<?> len = parser.priFieldLen;
                  return new AbstractCompositeParser.ParserUnit<>(
                      new ByteBufferParser.Array(len), priFieldListener);
                }
              });
        }
      }
      
      @SuppressWarnings("unused")
      @Override
      public void parseError(final Parser parser,
          final SimpleParser.SimpleParseException ex) {
      }
    }
    
    private static final PriFieldLenListener priFieldLenListener = new PriFieldLenListener();
    
    /**
     * Stores the buffers read for the primary field.
     */
    private static class PriFieldListener
        implements
        ParseListener<ArrayList<ByteBuffer>, ParseException, Parser> {
      @Override
      public void parseEvent(final Parser parser,
          final ArrayList<ByteBuffer> message, final ByteBuffer rest) {
        parser.priField = message;
      }
      
      @SuppressWarnings("unused")
      @Override
      public void parseError(final Parser parser, final ParseException ex) {
      }
    }
    
    private static final PriFieldListener priFieldListener = new PriFieldListener();
    
    /**
     * Same as the primary length listener, but for the secondary field; a zero length adds no
     * reader.
     */
    private static class SecFieldLenListener
        implements
        ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser> {
      @Override
      public void parseEvent(final Parser parser, final NumberValue<?> message,
          final ByteBuffer rest) {
        parser.secFieldLen = message;
        if (NumberCompare.compare(message, ZeroValue.instance) > 0) {
          parser
              .addParser(new LazyValue<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>() {
                @Override
                public AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser> get() {
                  NumberValue<?> len = parser.secFieldLen;
                  return new AbstractCompositeParser.ParserUnit<>(
                      new ByteBufferParser.Array(len), secFieldListener);
                }
              });
        }
      }
      
      @SuppressWarnings("unused")
      @Override
      public void parseError(final Parser parser,
          final SimpleParser.SimpleParseException ex) {
      }
    }
    
    private static final SecFieldLenListener secFieldLenListener = new SecFieldLenListener();
    
    /**
     * Stores the buffers read for the secondary field, used only when building UsernamePassword.
     */
    private static class SecFieldListener
        implements
        ParseListener<ArrayList<ByteBuffer>, ParseException, Parser> {
      @Override
      public void parseEvent(final Parser parser,
          final ArrayList<ByteBuffer> message, final ByteBuffer rest) {
        parser.secField = message;
      }
      
      @SuppressWarnings("unused")
      @Override
      public void parseError(final Parser parser, final ParseException ex) {
      }
    }
    
    private static final SecFieldListener secFieldListener = new SecFieldListener();
    
    /**
     * Called after all units have run; picks the subclass from type and reuses the header the
     * parser was given.
     */
    @Override
    protected UserIdentityRQItem getCompositeMessage()
        throws MessageParseException {
      switch (type) {
        case Username:
          // Only the primary field is decoded, as UTF-8, for a username item.
          return new Username(header, posResponseRequested,
              stringOfByteBuffers(priField));
        case UsernamePassword:
          return new UsernamePassword(header, posResponseRequested,
              stringOfByteBuffers(priField), stringOfByteBuffers(secField));
        case Kerberos:
          // Kerberos and SAML keep the raw primary buffers rather than decoding them.
          return new Kerberos(header, posResponseRequested, priField);
        case SAML:
          return new SAML(header, posResponseRequested, priField);
        default:
          // Reached for a type value that has no case above.
          throw new MessageParseException("Unknown User-Identity-Type");
      }
    }
    
    /**
     * Returning this makes each listener receive this parser as its first argument, which is how
     * the static listeners reach its fields.
     */
    @Override
    protected Parser getContext() {
      return this;
    }
    
    /**
     * Sums the buffer lengths and passes them, narrowed to int, to the UTF-8 decoder with the
     * buffers.
     */
    private static String stringOfByteBuffers(final List<ByteBuffer> bufs) {
      long length = BufferUtil.length(bufs);
      return new StringOfByteBuffers(Constants.UTF_8, (int) length).cast(bufs);
    }
    
    /**
     * Builds the fixed prefix of the parse in wire order: type byte, flag byte, primary length,
     * secondary length.
     */
    private static List<Lazy<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>> newParser(
        final ObjectRef<Parser> parserRef) {
      List<Lazy<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>> ret = new LinkedList<Lazy<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>>();
      ret.add(Eager
          .newInstance(new AbstractCompositeParser.ParserUnit<>(
              IDType.parser(), typeListener)));
      ret.add(
          Eager
              .newInstance(new AbstractCompositeParser.ParserUnit<>(
                  new UnsignedByteParser(), responseRequestedListener)));
      // Both lengths are read as unsigned big-endian shorts, so each lies between 0 and 65535.
      ret.add(
          Eager
              .newInstance(new AbstractCompositeParser.ParserUnit<>(
                  new UnsignedShortParser(ByteOrder.BIG_ENDIAN),
                  priFieldLenListener)));
      // The secondary length is always read, which is why every subclass writes one, even as zero.
      ret.add(
          Eager
              .newInstance(new AbstractCompositeParser.ParserUnit<>(
                  new UnsignedShortParser(ByteOrder.BIG_ENDIAN),
                  secFieldLenListener)));
      return ret;
    }
  }
}
