/*
 * Models the A-ASSOCIATE-RJ PDU for both sending and receiving. It has a 4-byte body: one zero
 * reserved byte, then result, source and reason codes. Reason codes repeat across sources, so each
 * Reason carries the Source it belongs to. newInstance rejects a pair that does not match, and
 * Cast decodes the reason only after the source so it can search within that source. Unknown codes
 * never fail the parse: each enum has a fallback value.
 */
package oracle.ord.dicom.net.association.pdu;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.PDUType;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.parsing.ByteBufferParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * The A-ASSOCIATE-RJ PDU (PS3.8 9.3.4): after the header, a reserved byte,
 * the result, the source and the reason/diagnostic.
 */
public final class A_ASSOCIATE_RJ extends AbstractAssociationMessage {
  
  /**
   * The body length: reserved (1) + result (1) + source (1) + reason (1) = 4. It is also the
   * smallest header length the parser accepts.
   */
  private static final int LENGTH = 4;
  /**
   * With one reserved byte, result, source and reason sit at body offsets 1, 2 and 3.
   */
  private static final int RESERVED_SIZE = 1;
  
  public enum Result {
    REJECTED_PERMANENT((byte) 1),
    REJECTED_TRANSIENT((byte) 2);
    
    private final byte value;
    
    private Result(byte value) {
      this.value = value;
    }
    
    /** An unknown code is taken as a permanent rejection. */
    private static Result ofByte(byte b) {
      // Only 2 decodes as transient. Codes 0, 1, 3 and every other value decode as permanent.
      return b == REJECTED_TRANSIENT.value ? REJECTED_TRANSIENT : REJECTED_PERMANENT;
    }
  }
  
  public enum Source {
    DICOM_UL_SERVICE_USER((byte) 1),
    DICOM_UL_SERVICE_PROVIDER_ACSE((byte) 2),
    DICOM_UL_SERVICE_PROVIDER_PRESENTATION((byte) 3);
    
    private final byte value;
    
    private Source(byte value) {
      this.value = value;
    }
    
    /** An unknown code is taken as the service user. */
    private static Source ofByte(byte b) {
      // This is a linear search over the three codes. Example: 0 or 4 match nothing and give
      // DICOM_UL_SERVICE_USER.
      for (Source s : values()) {
        if (s.value == b) return s;
      }
      return DICOM_UL_SERVICE_USER;
    }
  }
  
  /**
   * The reasons, each meaningful with one source only.
   */
  public enum Reason {
    /**
     * Codes repeat across sources: value 1 is NO_REASON_GIVEN, ACSE_NO_REASON_GIVEN or
     * TEMPORARY_CONGESTION depending on the source. The reason byte alone is therefore ambiguous.
     */
    NO_REASON_GIVEN(Source.DICOM_UL_SERVICE_USER, (byte) 1),
    APPLICATION_CONTEXT_NAME_NOT_SUPPORTED(Source.DICOM_UL_SERVICE_USER, (byte) 2),
    CALLING_AE_TITLE_NOT_RECOGNIZED(Source.DICOM_UL_SERVICE_USER, (byte) 3),
    CALLED_AE_TITLE_NOT_RECOGNIZED(Source.DICOM_UL_SERVICE_USER, (byte) 7),
    ACSE_NO_REASON_GIVEN(Source.DICOM_UL_SERVICE_PROVIDER_ACSE, (byte) 1),
    PROTOCOL_VERSION_NOT_SUPPORTED(Source.DICOM_UL_SERVICE_PROVIDER_ACSE, (byte) 2),
    TEMPORARY_CONGESTION(Source.DICOM_UL_SERVICE_PROVIDER_PRESENTATION, (byte) 1),
    LOCAL_LIMIT_EXCEEDED(Source.DICOM_UL_SERVICE_PROVIDER_PRESENTATION, (byte) 2);
    
    private final Source source;
    private final byte value;
    
    private Reason(Source source, byte value) {
      this.source = source;
      this.value = value;
    }
    
    /** An unknown code is taken as the first reason of the source. */
    private static Reason ofByte(Source source, byte b) {
      // Only reasons whose source matches are looked at. Example: ACSE with byte 5 gives
      // ACSE_NO_REASON_GIVEN, and presentation with byte 2 gives LOCAL_LIMIT_EXCEEDED. Each Source
      // has at least one Reason, so first is set before the loop ends.
      Reason first = null;
      for (Reason r : values()) {
        if (r.source != source) continue;
        if (r.value == b) return r;
        if (first == null) first = r;
      }
      return first;
    }
  }
  
  private final Result result;
  private final Source source;
  private final Reason reason;
  
  private A_ASSOCIATE_RJ(Header header, Result result, Source source, Reason reason) {
    super(PDUType.A_ASSOCIATE_RJ, header);
    this.result = result;
    this.source = source;
    this.reason = reason;
  }
  
  /**
   * @throws IllegalArgumentException if the reason does not go with the source
   */
  public static A_ASSOCIATE_RJ newInstance(Result result, Source source, Reason reason) {
    if (result == null || source == null || reason == null) throw new IllegalArgumentException();
    // Example: PROTOCOL_VERSION_NOT_SUPPORTED given with DICOM_UL_SERVICE_USER is refused, since
    // only the reason's code byte goes on the wire and it would be read back under a different
    // source.
    if (reason.source != source) throw new IllegalArgumentException(reason + " is no reason of " + source);
    // The header length is always the constant 4.
    return new A_ASSOCIATE_RJ(new Header(PDUType.A_ASSOCIATE_RJ, IntegerValue.valueOf(LENGTH)), result, source, reason);
  }
  
  public ByteBufferSerializable getSerializable() {
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
      public Iterator<ByteBufferSerializable> getElementsToSerialize() {
        List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
        ret.add(getHeader().getSerializable());
        // The zero-filled buffer supplies the reserved byte.
        ret.add(SerializationUtil.getSerializable(ByteBuffer.allocate(RESERVED_SIZE)));
        ret.add(SerializationUtil.getSerializable(result.value));
        ret.add(SerializationUtil.getSerializable(source.value));
        // Only the code byte of the reason is sent; the source byte before it is what lets a
        // receiver decode it.
        ret.add(SerializationUtil.getSerializable(reason.value));
        return ret.iterator();
      }
    };
  }
  
  public String toString() {
    return getHeader() + " | [] | " + result + " | " + source + " | " + reason + " ]";
  }
  
  /**
   * Parses the PDU after its header.
   */
  public static class Parser
    extends FilterParser<A_ASSOCIATE_RJ, MessageParseException, ArrayList<ByteBuffer>, ParseException> {
    
    public Parser(Header header) {
      // A header length below 4 fails with IllegalArgumentException when the parser is
      // constructed.
      super(new ByteBufferParser.Array(checkLength(header)), new Cast(header),
          MessageParseException.OfParseException.<ParseException>getInstance());
    }
    
    private static int checkLength(Header header) {
      final int ret = header.length.getValue().intValue();
      if (ret < LENGTH) throw new IllegalArgumentException("Invalid A-ASSOCIATE-RJ length: " + ret);
      return ret;
    }
    
    private static class Cast implements CastUtility<A_ASSOCIATE_RJ, ArrayList<ByteBuffer>> {
      private final Header header;
      
      private Cast(Header header) {
        this.header = header;
      }
      
      public A_ASSOCIATE_RJ cast(ArrayList<ByteBuffer> v) {
        // The result is the byte right after the reserved byte.
        final Result result = Result.ofByte(byteAt(v, RESERVED_SIZE));
        final Source source = Source.ofByte(byteAt(v, RESERVED_SIZE + 1));
        // This must follow the source decoding, because Reason.ofByte searches only the reasons of
        // that source.
        final Reason reason = Reason.ofByte(source, byteAt(v, RESERVED_SIZE + 2));
        return new A_ASSOCIATE_RJ(header, result, source, reason);
      }
    }
  }
  
  /** The byte at the index of the buffers taken as one. */
  private static byte byteAt(List<ByteBuffer> bufs, int index) {
    // This walks the buffers as one array, using each buffer's limit as its size. Example: with
    // limits 2 and 2, index 3 returns byte 1 of the second buffer.
    for (ByteBuffer b : bufs) {
      if (index < b.limit()) return b.get(index);
      index -= b.limit();
    }
    // An index past the end fails the conversion with a ClassCastException raised from cast.
    throw new ClassCastException("Too few bytes");
  }
}
