/*
 * Models the A-ABORT PDU for both sending and receiving. newInstance fixes the PDU length at 4
 * bytes. getSerializable writes the header, two zero bytes, the source byte and the reason byte in
 * that order. Parser reads a body sized by the header length, and its Cast decodes the source at
 * body offset 2 and the reason at offset 3 through byteAt, which treats the list of buffers as one
 * array. The reason is held as an Option: it is none whenever the source is the service user, and
 * it is written as 0 in that case.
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
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.parsing.ByteBufferParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * The A-ABORT PDU (PS3.8 9.3.8): after the header, two reserved bytes, the
 * source and the reason/diagnostic.
 */
public final class A_ABORT extends AbstractAssociationMessage {
  
  /**
   * The body length: 2 reserved bytes, then one source byte and one reason byte, 2 + 1 + 1 = 4.
   * The parser also rejects any header length below this.
   */
  private static final int LENGTH = 4;
  /**
   * Because the reserved bytes come first, the source sits at body offset 2 and the reason at
   * offset 3.
   */
  private static final int RESERVED_SIZE = 2;
  
  /**
   * Who initiated the abort.
   */
  public enum Source {
    DICOM_UL_SERVICE_USER((byte) 0),
    DICOM_UL_SERVICE_PROVIDER((byte) 2);
    
    private final byte value;
    
    private Source(byte value) {
      this.value = value;
    }
    
    /** 1 is reserved: only 0 names the service user. */
    private static Source ofByte(byte b) {
      // Byte 0 gives the service user. Every other byte gives the provider, so both 2 and the
      // reserved 1 decode as DICOM_UL_SERVICE_PROVIDER.
      return b == DICOM_UL_SERVICE_USER.value ? DICOM_UL_SERVICE_USER : DICOM_UL_SERVICE_PROVIDER;
    }
  }
  
  /**
   * Why the service provider aborted.
   */
  public enum Reason {
    REASON_NOT_SPECIFIED((byte) 0),
    UNRECOGNIZED_PDU((byte) 1),
    UNEXPECTED_PDU((byte) 2),
    UNRECOGNIZED_PDU_PARAMETER((byte) 4),
    UNEXPECTED_PDU_PARAMETER((byte) 5),
    INVALID_PDU_PARAMETER_VALUE((byte) 6);
    
    private final byte value;
    
    private Reason(byte value) {
      this.value = value;
    }
    
    /** An unknown code is taken as {@link #REASON_NOT_SPECIFIED}. */
    private static Reason ofByte(byte b) {
      // This is a linear search over the six codes. A code that is not listed, such as 3, falls
      // through to the default.
      for (Reason r : values()) {
        if (r.value == b) return r;
      }
      return REASON_NOT_SPECIFIED;
    }
  }
  
  private final Source source;
  /**
   * None when the source is the service user: Cast never reads the reason byte in that case.
   */
  private final Option<Reason> reason;
  
  private A_ABORT(Header header, Source source, Option<Reason> reason) {
    super(PDUType.A_ABORT, header);
    this.source = source;
    this.reason = reason;
  }
  
  /**
   * @param reason the reason, significant with the service provider as source only
   */
  public static A_ABORT newInstance(Source source, Option<Reason> reason) {
    // A reason of some value is accepted even with the service user as source. It is then written
    // as given, but parsing those bytes gives none.
    if (source == null || reason == null) throw new IllegalArgumentException();
    // The header length is the constant 4 whatever the arguments are, because the body has a fixed
    // size.
    return new A_ABORT(new Header(PDUType.A_ABORT, IntegerValue.valueOf(LENGTH)), source, reason);
  }
  
  public Source getSource() {
    return source;
  }
  
  /**
   * @return the reason, none when the service user aborted
   */
  public Option<Reason> getReason() {
    return reason;
  }
  
  public ByteBufferSerializable getSerializable() {
    // The reason is resolved once, when the serializable is made; none is sent as code 0.
    final byte reasonValue = reason.isNone() ? Reason.REASON_NOT_SPECIFIED.value : reason.getValue().value;
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
      public Iterator<ByteBufferSerializable> getElementsToSerialize() {
        List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
        ret.add(getHeader().getSerializable());
        // ByteBuffer.allocate gives zero-filled bytes, so both reserved bytes go out as zeros.
        ret.add(SerializationUtil.getSerializable(ByteBuffer.allocate(RESERVED_SIZE)));
        // Source and reason are written in the order and at the offsets that Cast reads them from.
        ret.add(SerializationUtil.getSerializable(source.value));
        ret.add(SerializationUtil.getSerializable(reasonValue));
        return ret.iterator();
      }
    };
  }
  
  public String toString() {
    // "[]" stands for the reserved field.
    return getHeader() + " | [] | [] | " + source + " | " + reason + " ]";
  }
  
  /**
   * Parses the PDU after its header.
   */
  public static class Parser
    extends FilterParser<A_ABORT, MessageParseException, ArrayList<ByteBuffer>, ParseException> {
    
    public Parser(Header header) {
      // checkLength runs inside the super call, so a header length below 4 fails with
      // IllegalArgumentException before any byte is read. A longer body is accepted, and Cast
      // ignores the bytes past offset 3.
      super(new ByteBufferParser.Array(checkLength(header)), new Cast(header),
          MessageParseException.OfParseException.<ParseException>getInstance());
    }
    
    private static int checkLength(Header header) {
      final int ret = header.length.getValue().intValue();
      if (ret < LENGTH) throw new IllegalArgumentException("Invalid A-ABORT length: " + ret);
      return ret;
    }
    
    private static class Cast implements CastUtility<A_ABORT, ArrayList<ByteBuffer>> {
      private final Header header;
      
      private Cast(Header header) {
        this.header = header;
      }
      
      public A_ABORT cast(ArrayList<ByteBuffer> v) {
        // RESERVED_SIZE is the offset just past the reserved bytes, where the source byte sits.
        final Source source = Source.ofByte(byteAt(v, RESERVED_SIZE));
        // The source is decoded first because it decides whether the reason byte is read at all.
        final Option<Reason> reason = source == Source.DICOM_UL_SERVICE_USER ?
            Option.<Reason>getNone() : Option.some(Reason.ofByte(byteAt(v, RESERVED_SIZE + 1)));
        return new A_ABORT(header, source, reason);
      }
    }
  }
  
  /** The byte at the index of the buffers taken as one. */
  private static byte byteAt(List<ByteBuffer> bufs, int index) {
    // Each buffer's limit is taken as its size, and get(index) reads by absolute position.
    // Example: with buffers of limits 1 and 3, index 2 skips the first buffer (index becomes 1)
    // and returns byte 1 of the second.
    for (ByteBuffer b : bufs) {
      if (index < b.limit()) return b.get(index);
      index -= b.limit();
    }
    // Running past the last buffer fails the conversion with a ClassCastException raised from
    // cast.
    throw new ClassCastException("Too few bytes");
  }
}
