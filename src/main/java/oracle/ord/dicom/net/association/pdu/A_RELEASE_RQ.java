/*
 * Builds, serializes and parses the A-RELEASE-RQ PDU, whose body after the header is four reserved
 * bytes. newInstance declares a length of 4, and getSerializable emits the header followed by four
 * zero bytes. The nested Parser takes a header that has already been read, consumes the body
 * length that header declares, and rebuilds the message from the header alone, discarding the
 * body.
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
 * The A-RELEASE-RQ PDU (PS3.8 9.3.6): the header and 4 reserved bytes.
 */
public final class A_RELEASE_RQ extends AbstractAssociationMessage {
  
  private static final int RESERVED_SIZE = 4;
  
  private A_RELEASE_RQ(Header header) {
    super(PDUType.A_RELEASE_RQ, header);
  }
  
  public static A_RELEASE_RQ newInstance() {
    // The header length covers only the four reserved body bytes; the header's own bytes are not
    // counted.
    return new A_RELEASE_RQ(new Header(PDUType.A_RELEASE_RQ, IntegerValue.valueOf(RESERVED_SIZE)));
  }
  
  public ByteBufferSerializable getSerializable() {
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
      public Iterator<ByteBufferSerializable> getElementsToSerialize() {
        List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
        ret.add(getHeader().getSerializable());
        // A freshly allocated ByteBuffer is zero-filled, which supplies the reserved bytes as
        // 0x00.
        ret.add(SerializationUtil.getSerializable(ByteBuffer.allocate(RESERVED_SIZE)));
        return ret.iterator();
      }
    };
  }
  
  public String toString() {
    return getHeader() + " | [] ]";
  }
  
  /**
   * Parses the PDU after its header: the (reserved) rest of the PDU is skipped.
   */
  public static class Parser
    extends FilterParser<A_RELEASE_RQ, MessageParseException, ArrayList<ByteBuffer>, ParseException> {
    
    public Parser(Header header) {
      // The length is validated before the superclass parser is built: a length below 4, such as
      // 2, throws IllegalArgumentException. Any length of 4 or more is accepted, and that many
      // bytes are consumed.
      super(new ByteBufferParser.Array(checkLength(header)), new Cast(header),
          MessageParseException.OfParseException.<ParseException>getInstance());
    }
    
    private static int checkLength(Header header) {
      final int ret = header.length.getValue().intValue();
      if (ret < RESERVED_SIZE) throw new IllegalArgumentException("Invalid A-RELEASE-RQ length: " + ret);
      return ret;
    }
    
    private static class Cast implements CastUtility<A_RELEASE_RQ, ArrayList<ByteBuffer>> {
      private final Header header;
      
      private Cast(Header header) {
        this.header = header;
      }
      
      public A_RELEASE_RQ cast(ArrayList<ByteBuffer> v) {
        // The body buffers are discarded and the original header is reused, so a message parsed
        // with a longer body still reports that longer length.
        return new A_RELEASE_RQ(header);
      }
    }
  }
}
