/*
 * Builds parsers that turn raw bytes into association-layer PDU objects. Each Parser runs as a
 * small state machine. It first reads the header; the header listener then swaps in the body
 * parser matching the PDU type and passes the header along. When that body parser finishes, a
 * shared listener stores the message and marks the state DONE. getCompositeMessage hands out the
 * message and resets everything, so the same Parser can read the next PDU. The two cast utilities
 * are held only to pass to the P-DATA-TF body parser.
 */
package oracle.ord.dicom.net.association.pdu;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * Factory class for creating new parsers of Association Layer PDUs.
 * 
 * <p>The parser for the general message constructs the parsers for the
 * subclasses, passing the casting utilities through to them.
 */
public class AssociationMessageFactory {
  
  /**
   * Holds only static members; the constructor throws, so no instance can be created.
   */
  private AssociationMessageFactory() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * T is the payload representation chosen by the caller. The two casts convert it from a list of
   * byte buffers and to a serializable form.
   */
  public static <T> Parser<T> newParser(
      CastUtility<T,ArrayList<ByteBuffer>> ofByteBuffer,
      CastUtility<ByteBufferSerializable,T> toByteBufferSerializable) {
    return new Parser<T>(ofByteBuffer, toByteBufferSerializable);
  }
  
  public static class Parser<T>
    extends AbstractCompositeParser<AbstractAssociationMessage,MessageParseException,Parser<T>> {
    
    private enum State {
      HEADER,
      ITEM,
      DONE
    }
    
    private final CastUtility<T,ArrayList<ByteBuffer>> ofByteBuffer;
    private final CastUtility<ByteBufferSerializable,T> toByteBufferSerializable;
    
    private AbstractAssociationMessage.Header header = null;
    private AbstractAssociationMessage message = null;
    /**
     * Drives hasNextParser: HEADER and ITEM keep the composite parser running, while DONE ends the
     * current PDU.
     */
    private State state = State.HEADER;
    
    /**
     * One header listener is reused for every header parser this instance creates.
     */
    private final HeaderListener header_instance = new HeaderListener();
    
    /**
     * The unit currently in use. It starts as a header parser, HeaderListener replaces it with the
     * body parser, and getCompositeMessage resets it.
     */
    private AbstractCompositeParser.ParserUnit<?,?,?,?,Parser<T>> parser =
        newHeaderParser();
    
    public Parser(CastUtility<T,ArrayList<ByteBuffer>> ofByteBuffer,
        CastUtility<ByteBufferSerializable,T> toByteBufferSerializable) {
      this.ofByteBuffer = ofByteBuffer;
      this.toByteBufferSerializable = toByteBufferSerializable;
    }

    protected Parser<T> getContext() { return this; }

    /**
     * Returns the stored message and restores the initial state, so the next PDU starts again with
     * a fresh header parser. Before a body has been parsed, the stored message is null and null is
     * returned.
     */
    protected AbstractAssociationMessage 
      getCompositeMessage() throws MessageParseException, ParseException {
      AbstractAssociationMessage ret = message;
      state = State.HEADER;
      header = null;
      message = null;
      parser = newHeaderParser();
      return ret;
    }

    protected boolean hasNextParser() {
      switch (state) {
        case HEADER:
          return true;
        case ITEM:
          return true;
        case DONE:
          return false;
        default:
          throw new IllegalStateException();
      }
    }

    /**
     * Returns the current unit, which only the listeners and getCompositeMessage replace.
     */
    protected
    AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser<T>> getNextParser() {      
      return parser;
    }
    
    private AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser<T>> newHeaderParser() {
      return new AbstractCompositeParser.ParserUnit<AbstractAssociationMessage.Header, MessageParseException, AbstractAssociationMessage.Header.Parser, HeaderListener, Parser<T>>
      (new AbstractAssociationMessage.Header.Parser(), header_instance);
    }
    
    private class HeaderListener 
      implements ParseListener<AbstractAssociationMessage.Header,MessageParseException,Parser<T>> {
      public void parseEvent(Parser<T> parser, AbstractAssociationMessage.Header message, ByteBuffer rest) {
        // Each body parser receives the header, so it can use the type and length already read.
        // For example, a header of type P_DATA_TF selects P_DATA_TF.Parser, which also receives
        // the two cast utilities.
        parser.state = State.ITEM;
        switch (message.type) {
          case A_ASSOCIATE_RQ: {
            parser.parser =
                new AbstractCompositeParser.ParserUnit<A_ASSOCIATE_RQ, MessageParseException, A_ASSOCIATE_RQ.Parser, AAMListener<A_ASSOCIATE_RQ>, Parser<T>>
                (new A_ASSOCIATE_RQ.Parser(message), parser.<A_ASSOCIATE_RQ>getAAMLInstance());
            break;
          }
          case A_ASSOCIATE_AC: {
            parser.parser = 
                new AbstractCompositeParser.ParserUnit<A_ASSOCIATE_AC, MessageParseException, A_ASSOCIATE_AC.Parser, AAMListener<A_ASSOCIATE_AC>, Parser<T>>
                (new A_ASSOCIATE_AC.Parser(message), parser.<A_ASSOCIATE_AC>getAAMLInstance());
             break;
          }
          case A_ASSOCIATE_RJ: {
            parser.parser =
                new AbstractCompositeParser.ParserUnit<A_ASSOCIATE_RJ,MessageParseException,A_ASSOCIATE_RJ.Parser,AAMListener<A_ASSOCIATE_RJ>,Parser<T>>
                (new A_ASSOCIATE_RJ.Parser(message), parser.<A_ASSOCIATE_RJ>getAAMLInstance());
            break;
          }
          case P_DATA_TF: {
            parser.parser = 
                new AbstractCompositeParser.ParserUnit<P_DATA_TF<T>,MessageParseException,P_DATA_TF.Parser<T>,AAMListener<P_DATA_TF<T>>,Parser<T>>
                (new P_DATA_TF.Parser<T>(message, ofByteBuffer, toByteBufferSerializable), parser.<P_DATA_TF<T>>getAAMLInstance());
            break;
          }
          case A_RELEASE_RQ: {
            parser.parser =
                new AbstractCompositeParser.ParserUnit<A_RELEASE_RQ,MessageParseException,A_RELEASE_RQ.Parser,AAMListener<A_RELEASE_RQ>,Parser<T>>
                (new A_RELEASE_RQ.Parser(message), parser.<A_RELEASE_RQ>getAAMLInstance());
            break;
          }
          case A_RELEASE_RP: {
            parser.parser = 
                new AbstractCompositeParser.ParserUnit<A_RELEASE_RP,MessageParseException,A_RELEASE_RP.Parser,AAMListener<A_RELEASE_RP>,Parser<T>>
                (new A_RELEASE_RP.Parser(message), parser.<A_RELEASE_RP>getAAMLInstance());
            break;
          }
          case A_ABORT: {
            parser.parser =
                new AbstractCompositeParser.ParserUnit<A_ABORT,MessageParseException,A_ABORT.Parser,AAMListener<A_ABORT>,Parser<T>>
                (new A_ABORT.Parser(message), parser.<A_ABORT>getAAMLInstance());
            break;
          }
          default:
            // Any header type not listed above has no body parser and ends with
            // IllegalStateException.
            throw new IllegalStateException();
        }
      }
      /**
       * Header errors are not handled here, so the state and the current parser stay unchanged.
       */
      public void parseError(Parser<T> parser, MessageParseException ex) {
      }
    }
    
    /**
     * Completes one PDU by recording the parsed body and moving to DONE, so hasNextParser returns
     * false.
     */
    private class AAMListener<Ty extends AbstractAssociationMessage> 
    implements ParseListener<Ty,MessageParseException,Parser<T>> {
      public void parseEvent(Parser<T> parser, Ty message, ByteBuffer rest) {
        parser.state = State.DONE;
        parser.message = message;
      }
      public void parseError(Parser<T> parser, MessageParseException ex) {
      }
    }
    
    /**
     * A single listener serves every PDU type. Its body does not depend on Ty, so getAAMLInstance
     * can cast it to any message type.
     */
    private final AAMListener<?> aam_instance = new AAMListener<A_ASSOCIATE_RQ>();

    @SuppressWarnings("unchecked")
    private <Ty extends AbstractAssociationMessage> AAMListener<Ty> getAAMLInstance() {
      return (AAMListener<Ty>)aam_instance;
    } 
    
  }

}
