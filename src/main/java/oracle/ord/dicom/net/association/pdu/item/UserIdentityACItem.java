/*
 * Models the user identity item that an association acceptor returns, as four typed variants plus
 * an untyped Unknown, and reads that item from bytes. Each variant writes its header, then a
 * two-byte big-endian length field, then any response bytes; getSize counts the two length bytes
 * plus the payload. The Parser reads only the length and then, if it is positive, that many bytes.
 * It therefore yields an Unknown, and the caller passes the identity type it asked for to
 * responseForType to get the concrete variant.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.buffer.BufferUtil;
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
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedShortParser;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public abstract class UserIdentityACItem extends AbstractAssociationItem {
  
  /**
   * Item type and length, written first during serialization; responseForType passes the same
   * instance on to the variant it builds.
   */
  protected final Header header;
  
  protected UserIdentityACItem(Header header) {
    this.header = header;
  }

  protected abstract void serialize(List<ByteBufferSerializable> ret);
  
  protected abstract NumberValue<?> getSizeInternal();
  
  /**
   * The 2 is the length field itself, so a Kerberos item with 10 response bytes reports 12, the
   * same value newInstance puts in its header.
   */
  public NumberValue<?> getSize() {
    return NumberUtil.add(IntegerValue.valueOf(2), getSizeInternal());
  }
  
  public ByteBufferSerializable getSerializable() {
    // Wire order is the header, then whatever the subclass appends; each call to
    // getElementsToSerialize builds a new list.
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
      @Override
      public Iterator<ByteBufferSerializable> getElementsToSerialize() {
        List<ByteBufferSerializable> ret = new LinkedList<>();
        ret.add(UserIdentityACItem.this.header.getSerializable());
        UserIdentityACItem.this.serialize(ret);
        return ret.iterator();
      }
    };
  }
  
  
  public static class Username extends UserIdentityACItem {
    
    public Username(Header header) {
      super(header);
    }
    
    /**
     * The header length of 2 covers only the zero length field, since this variant carries no
     * response bytes.
     */
    public static Username newInstance() {
      return new Username(new Header(ItemType.USER_IDENTITY_NEGOTIATION_AC, IntegerValue.valueOf(2)));
    }
    
    @Override
    protected NumberValue<?> getSizeInternal() {
      return IntegerValue.valueOf(0);
    }

    @Override
    protected void serialize(List<ByteBufferSerializable> ret) {
      // Writes the two-byte length field as zero, and nothing follows it.
      ret.add(SerializationUtil.getSerializable((short)0, ByteOrder.BIG_ENDIAN));
    }

  }

  public static class UsernamePassword extends UserIdentityACItem {
    
    public UsernamePassword(Header header) {
      super(header);
    }
    
    public static UsernamePassword newInstance() {
      // As with Username, the length of 2 is just the empty length field.
      return new UsernamePassword(new Header(ItemType.USER_IDENTITY_NEGOTIATION_AC, IntegerValue.valueOf(2)));
    }
    
    @Override
    protected NumberValue<?> getSizeInternal() {
      return IntegerValue.valueOf(0);
    }

    @Override
    protected void serialize(List<ByteBufferSerializable> ret) {
      ret.add(SerializationUtil.getSerializable((short)0, ByteOrder.BIG_ENDIAN));
    }

  }

  public static class Kerberos extends UserIdentityACItem {
    
    private final List<ByteBuffer> ticket;
    
    public Kerberos(Header header, List<ByteBuffer> ticket) {
      super(header);
      this.ticket = ticket;
    }
    
    public static Kerberos newInstance(List<ByteBuffer> ticket) {
      // The header length is 2 plus the summed length of all buffers, e.g. buffers of 4 and 6
      // bytes give 12.
      return new Kerberos(new Header(ItemType.USER_IDENTITY_NEGOTIATION_AC,
          NumberUtil.add(IntegerValue.valueOf(2), LongValue.valueOf(BufferUtil.length(ticket)))), ticket);
    }
    
    public List<ByteBuffer> getKerberosTicket() {
      return ticket;
    }

    @Override
    protected NumberValue<?> getSizeInternal() {
      return LongValue.valueOf(BufferUtil.length(ticket));
    }

    @Override
    protected void serialize(List<ByteBufferSerializable> ret) {
      // The summed buffer length is written as a big-endian short, then the buffers are written in
      // list order.
      ret.add(SerializationUtil.getSerializable((short)(int)BufferUtil.length(ticket), ByteOrder.BIG_ENDIAN));
      ret.add(SerializationUtil.getSerializable(ticket));
    }

  }

  public static class SAML extends UserIdentityACItem {
    
    private final List<ByteBuffer> response;
    
    public SAML(Header header, List<ByteBuffer> response) {
      super(header);
      this.response = response;
    }
    
    public static SAML newInstance(List<ByteBuffer> response) {
      // Same sizing as Kerberos: 2 plus the total bytes in the response buffers.
      return new SAML(new Header(ItemType.USER_IDENTITY_NEGOTIATION_AC,
          NumberUtil.add(IntegerValue.valueOf(2), LongValue.valueOf(BufferUtil.length(response)))), response);
    }
    
    public List<ByteBuffer> getSAMLResponse() {
      return response;
    }

    @Override
    protected NumberValue<?> getSizeInternal() {
      return LongValue.valueOf(BufferUtil.length(response));
    }

    @Override
    protected void serialize(List<ByteBufferSerializable> ret) {
      ret.add(SerializationUtil.getSerializable((short)(int)BufferUtil.length(response), ByteOrder.BIG_ENDIAN));
      ret.add(SerializationUtil.getSerializable(response));
    }

  }

  public static class Unknown extends UserIdentityACItem {
    
    private final List<ByteBuffer> response;
    
    /**
     * Private, so only the Parser builds these, with a response that is null when the parsed
     * length was zero.
     */
    private Unknown(Header header, List<ByteBuffer> response) {
      super(header);
      this.response = response;
    }
    
    
    /**
     * Keeps the same header for the requested type. Username and UsernamePassword drop the
     * response bytes, while Kerberos and SAML keep them. Any other type value throws
     * IllegalStateException.
     */
    public UserIdentityACItem responseForType(UserIdentityRQItem.IDType type) {
      switch (type) {
      case Username:
        return new Username(header);
      case UsernamePassword:
        return new UsernamePassword(header);
      case Kerberos:
        return new Kerberos(header, response);
      case SAML:
        return new SAML(header, response);
      default:
        throw new IllegalStateException();
      }
    }
    
    @Override
    protected NumberValue<?> getSizeInternal() {
      // A null response counts as zero bytes, so getSize then returns 2.
      return LongValue.valueOf(response == null ? 0 : BufferUtil.length(response));
    }

    @Override
    protected void serialize(List<ByteBufferSerializable> ret) {
      // an empty response is parsed as null
      ret.add(SerializationUtil.getSerializable((short)(int)(response == null ? 0 : BufferUtil.length(response)), ByteOrder.BIG_ENDIAN));
      // With no response, only the zero length field is written.
      if (response != null) {
        ret.add(SerializationUtil.getSerializable(response));
      }
    }
    
  }
  
  /**
   * Parses the item body that follows an already-read header. A fixed unit reads the length, and a
   * second unit is added at parse time only when that length is positive.
   */
  public static class Parser extends AbstractCompositeParser.WithLazyList<UserIdentityACItem, MessageParseException, Parser> {
    
    public static final int STATIC_SIZE = 2; // header not included
    
    private final Header header;
    
    /**
     * Set by the length listener and read when the byte-array unit is built, so it is null until
     * the first unit completes.
     */
    private NumberValue<?> responseLen = null;
    /**
     * Stays null when the length field is zero, because no array unit is added then.
     */
    private List<ByteBuffer> responseField = null;
    
    public Parser(Header header) {
      this(header, new ObjectRef<Parser>(null));
    }
    
    private Parser(Header header, ObjectRef<Parser> holder) {
      super(newParser(holder));
      // The holder gets this parser only after the superclass constructor has received the unit
      // list.
      holder.set(this);
      this.header = header;
    }
    
    private static class RLL implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser> {
      
      private final List<Lazy<ParserUnit<?, ?, ?, ?, Parser>>> parsers;
      
      private RLL(List<Lazy<ParserUnit<?, ?, ?, ?, Parser>>> parsers) {
        this.parsers = parsers;
      }
      
      public void parseEvent(final Parser parser, NumberValue<?> message, ByteBuffer rest) {
        parser.responseLen = message;
        // Adds the array unit only for a positive length. With bytes 00 00 the parse ends after
        // the length and responseField stays null. With 00 03 followed by three bytes, the added
        // unit reads exactly those three bytes.
        if (NumberCompare.compare(message, ZeroValue.instance) > 0) {
          parser.addParser(new LazyValue<ParserUnit<?, ?, ?, ?, Parser>>() {
            @Override
            public ParserUnit<?, ?, ?, ?, Parser> get() {
              // The length is read from the parser when the unit is built, which is after this
              // event has stored it.
              NumberValue<?> len = parser.responseLen;
              return new ParserUnit<>(new ByteBufferParser.Array(len), rl_instance);
            }
          });
        }
      }

      /**
       * No state is recorded on a length error, so responseLen is left as it was.
       */
      public void parseError(Parser parser, SimpleParser.SimpleParseException ex) {}
    }
    
    private static class RL implements ParseListener<ArrayList<ByteBuffer>, ParseException, Parser> {

      public void parseEvent(Parser parser, ArrayList<ByteBuffer> message, ByteBuffer rest) {
        // Keeps the bytes read for getCompositeMessage to wrap in an Unknown.
        parser.responseField = message;
      }

      public void parseError(Parser parser, ParseException ex) {}

    }
    
    /**
     * RL has no fields and writes into the parser it is given, so one shared instance serves every
     * parser.
     */
    private static final RL rl_instance = new RL();
    
    @Override
    protected UserIdentityACItem getCompositeMessage() throws MessageParseException {
      // Only a length and bytes are read, so the result is an Unknown; responseField is null when
      // the length was zero.
      return new Unknown(header, responseField);
    }

    @Override
    protected Parser getContext() {
      // Listeners get this parser as their context, which is how RLL and RL reach responseLen and
      // responseField.
      return this;
    }
    
    private static List<Lazy<ParserUnit<?, ?, ?, ?, Parser>>> newParser(final ObjectRef<Parser> holder) {
      LinkedList<Lazy<ParserUnit<?, ?, ?, ?, Parser>>> ret = new LinkedList<>();
      // The list starts with one eager unit that reads the big-endian unsigned short length; RLL
      // appends the byte-array unit during parsing.
      ret.add(Eager.newInstance(new ParserUnit<>(new UnsignedShortParser(ByteOrder.BIG_ENDIAN), new RLL(ret))));
      return ret;
    }
  }

}
