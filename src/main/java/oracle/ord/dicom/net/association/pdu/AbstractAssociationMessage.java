/*
 * Defines the base for association-layer PDUs and their six-byte header: a type byte, one reserved
 * placeholder byte and a big-endian length. Header.Parser chains three sub-parsers whose listeners
 * store the type and the length, then builds a Header once both are set. Header.getSerializable
 * writes the same three fields back in the same order. Subclasses receive the parsed Header
 * through the package-private constructor, and getLength reads the length from it.
 */
package oracle.ord.dicom.net.association.pdu;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.PDUType;
import oracle.ord.dicom.net.message.AbstractMessage;
import oracle.ord.dicom.net.message.MessageDataPlaceholder;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.NullParseListener;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedIntegerParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * Top-level class of the Association Layer PDU hierarchy.
 * 
 * <p>This class should not be subclassed directly, instead look for the subclasses 
 * defined in this package!
 *
 */
public abstract class AbstractAssociationMessage extends AbstractMessage<PDUType> {
  
  public static class Header {
    
    public static class Parser extends 
      AbstractCompositeParser.WithList<Header,MessageParseException,Parser> {
      
      /**
       * Header size in bytes: 6 = 1 type byte + PLACEHOLDER_SIZE (1) + 4 length bytes.
       */
      public static final int SIZE = 6;
      
      /**
       * Set by the listeners as each sub-parser finishes. Both stay null until their field has
       * been read.
       */
      private PDUType type = null;
      private NumberValue<?> length = null;
      
      public Parser() { super(getParsers()); }
      
      /**
       * Unit order is the wire order: type, then placeholder, then length. Reordering this list
       * would misread every header.
       */
      private static List<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>> getParsers() {
        ArrayList<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>> ret =
            new ArrayList<AbstractCompositeParser.ParserUnit<?,?,?,?,Parser>>(3);
        {
          class PDUTypeListener 
            implements ParseListener<PDUType,MessageParseException,Parser> {
            @Override
            public void parseEvent(Parser parser, PDUType message, ByteBuffer rest) {
              parser.type = message;
            }
            @Override
            public void parseError(Parser parser, MessageParseException ex) { }
          }
          ret.add(new AbstractCompositeParser.ParserUnit<PDUType, MessageParseException, PDUType.Parser, PDUTypeListener, Parser>
              (new PDUType.Parser(), new PDUTypeListener()));
        } ret.add(new AbstractCompositeParser.ParserUnit<MessageDataPlaceholder, MessageParseException, MessageDataPlaceholder.Parser, NullParseListener<MessageDataPlaceholder,MessageParseException,Parser>, Parser>
          (new MessageDataPlaceholder.Parser(IntegerValue.valueOf(PLACEHOLDER_SIZE)), NullParseListener.getInstance()));
        {
          class PDULengthListener 
            implements ParseListener<NumberValue<?>,SimpleParser.SimpleParseException,Parser> {
            @Override
            public void parseEvent(Parser parser, NumberValue<?> message, ByteBuffer rest) {
              parser.length = message;
            }
            @Override
            public void parseError(Parser parser, SimpleParser.SimpleParseException ex) { }
          }
          ret.add(new AbstractCompositeParser.ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException, UnsignedIntegerParser, PDULengthListener, Parser>
              (new UnsignedIntegerParser(ByteOrder.BIG_ENDIAN), new PDULengthListener()));
        }
        return ret;
      }

      protected Parser getContext() {
        return this;
      }

      protected Header getCompositeMessage() 
        throws MessageParseException {
        if (type == null || length == null) {
          throw new MessageParseException("The type and length fields must be non-null!");
        } else {
          return new Header(type, length);
        }
      }
      
    }
    
    /**
     * Number of reserved bytes between the type and the length. The parser skips them, and
     * SerializationUtil.getPlaceholder writes them when serializing.
     */
    private static final int PLACEHOLDER_SIZE = 1;
    
    public final PDUType type;
    /**
     * Public and final, so the serializer and getLength read the parsed values directly.
     */
    public final NumberValue<?> length;
    
    public Header(PDUType type, NumberValue<?> length) {
      this.type = type;
      this.length = length;
    }
        
    /**
     * The element list is rebuilt each time getElementsToSerialize is called, in the same order
     * the parser reads the fields.
     */
    public ByteBufferSerializable getSerializable() {
      return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
        public Iterator<ByteBufferSerializable> getElementsToSerialize() {
          List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
          ret.add(type.getSerializable());
          ret.add(SerializationUtil.getPlaceholder(PLACEHOLDER_SIZE));
          // Length -- the PDU length is currently limited to a 32-bit unsigned value
          ret.add(
              SerializationUtil.getSerializable(length.getValue().intValue(), ByteOrder.BIG_ENDIAN));
          return ret.iterator();
        }          
      };
    }    
    
    public String toString() {
      return "[ " + type + " | [] | " + length.getValue();
    }
    
  }
  
  private static final long HEADER_SIZE = 6;
  private static final int MESSAGE_LENGTH_OFFSET = 2;
  
  private final Header header;
  
  /**
   * Used by subclass parsers to attach the header they were parsed with. The header may be null,
   * in which case getLength cannot be used.
   */
  AbstractAssociationMessage(PDUType t, Header header) {    
    super(t);
    this.header = header;
  }
  
  /**
   * Leaves the header null, so messages built this way have no length to report through getLength.
   */
  public AbstractAssociationMessage(PDUType t) {
    this(t, null);
  }
  
  Header getHeader() {
    return header;
  }
  
  public Number getLength() {
    return header.length.getValue();
  }
  
}
