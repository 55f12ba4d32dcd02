/*
 * Holds a P-DATA-TF PDU as a list of PDV items, computes its length for sending and parses it back
 * item by item. newInstance sums each item's size plus six item-header bytes into the PDU header.
 * getSerializable then writes that header followed by each item's own serialization. The Parser is
 * driven by one mutable parser field: it starts with an item-header parser, and the header
 * listener either finishes an empty item at once or swaps in a value parser. itemDone then counts
 * the item's bytes off the remaining PDU length and either installs the next header parser or
 * marks the parse done.
 */
package oracle.ord.dicom.net.association.pdu;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.PDUType;
import oracle.ord.dicom.net.association.pdu.item.PresentationDataValueItem;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * The P-DATA-TF PDU (PS3.8 9.3.5): after the header, one or more
 * Presentation Data Value items.
 * 
 * @param <T> the representation of the PDV values
 */
public final class P_DATA_TF<T> extends AbstractAssociationMessage {
  
  /** Item length (4), presentation context ID (1), message control header (1). */
  private static final int PDV_HEADER_SIZE = 6;
  
  private final List<PresentationDataValueItem<T>> payload;
  
  private P_DATA_TF(Header header, List<PresentationDataValueItem<T>> payload) {
    super(PDUType.P_DATA_TF, header);
    this.payload = payload;
  }
  
  public static <T> P_DATA_TF<T> newInstance(List<PresentationDataValueItem<T>> payload) {
    NumberValue<?> length = IntegerValue.valueOf(0);
    for (PresentationDataValueItem<T> pdv : payload) {
      // Each item adds its value size plus 6 bytes, so items of sizes 10 and 0 give a PDU length
      // of (10+6)+(0+6) = 22.
      length = NumberUtil.add(length, NumberUtil.add(pdv.getSize(), IntegerValue.valueOf(PDV_HEADER_SIZE)));
    }
    // The caller's list is copied before being wrapped, so later changes to that list do not alter
    // this PDU or its computed length.
    return new P_DATA_TF<T>(new Header(PDUType.P_DATA_TF, length),
        Collections.unmodifiableList(new ArrayList<PresentationDataValueItem<T>>(payload)));
  }
  
  public List<PresentationDataValueItem<T>> getPayload() {
    return payload;
  }
  
  public ByteBufferSerializable getSerializable() {
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
      public Iterator<ByteBufferSerializable> getElementsToSerialize() {
        List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
        ret.add(getHeader().getSerializable());
        for (PresentationDataValueItem<T> pdv : payload) {
          ret.add(pdv.getSerializable());
        }
        return ret.iterator();
      }
    };
  }
  
  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append(getHeader());
    for (PresentationDataValueItem<T> pdv : payload) {
      ret.append(" | ").append(pdv);
    }
    ret.append(" ]");
    return ret.toString();
  }
  
  /**
   * Parses the PDU after its header: PDV item headers, each followed by the
   * item's value, until the PDU length is used up.
   * 
   * @param <T> the representation of the PDV values
   */
  public static class Parser<T>
    extends AbstractCompositeParser<P_DATA_TF<T>, MessageParseException, Parser<T>> {
    
    private final Header header;
    private final CastUtility<T, ArrayList<ByteBuffer>> ofByteBuffer;
    private final CastUtility<ByteBufferSerializable, T> toByteBufferSerializable;
    private final List<PresentationDataValueItem<T>> payload = new LinkedList<PresentationDataValueItem<T>>();
    private final ItemHeaderListener itemHeader_instance = new ItemHeaderListener();
    private final ItemListener item_instance = new ItemListener();
    /**
     * This starts at the PDU length and is reduced by each finished item; parsing stops exactly
     * when it reaches zero.
     */
    private NumberValue<?> bytesRemaining;
    private boolean done = false;
    /**
     * This holds the unit that getNextParser returns next; the listeners and itemDone replace it
     * as parsing moves between item headers and item values.
     */
    private ParserUnit<?, ?, ?, ?, Parser<T>> parser;
    
    public Parser(Header header, CastUtility<T, ArrayList<ByteBuffer>> ofByteBuffer,
        CastUtility<ByteBufferSerializable, T> toByteBufferSerializable) {
      this.header = header;
      this.ofByteBuffer = ofByteBuffer;
      this.toByteBufferSerializable = toByteBufferSerializable;
      this.bytesRemaining = header.length;
      this.parser = newItemHeaderParser();
    }
    
    protected Parser<T> getContext() {
      return this;
    }
    
    protected P_DATA_TF<T> getCompositeMessage() throws MessageParseException {
      // A parse that ends without completing any item is rejected, because a P-DATA-TF must carry
      // at least one PDV.
      if (payload.isEmpty()) throw new MessageParseException("A P-DATA-TF PDU needs a PDV item!");
      return new P_DATA_TF<T>(header, Collections.unmodifiableList(payload));
    }
    
    protected boolean hasNextParser() {
      return !done;
    }
    
    protected ParserUnit<?, ?, ?, ?, Parser<T>> getNextParser() {
      return parser;
    }
    
    private ParserUnit<?, ?, ?, ?, Parser<T>> newItemHeaderParser() {
      return new ParserUnit<>(new PresentationDataValueItem.Header.Parser(), itemHeader_instance);
    }
    
    /** Counts off the item's bytes; when none remain the PDU is done. */
    private void itemDone(PresentationDataValueItem<T> item, PresentationDataValueItem.Header itemHeader) {
      payload.add(item);
      // An item header's length counts the context ID and control header plus the value, but not
      // its own 4-byte length field, so the item occupies length + 4 bytes. For example, a length
      // of 12 removes 16 bytes from bytesRemaining.
      bytesRemaining = NumberUtil.subtract(bytesRemaining,
          NumberUtil.add(itemHeader.length, IntegerValue.valueOf(PDV_HEADER_SIZE - 2)));
      final int cmp = NumberCompare.compare(bytesRemaining, ZeroValue.instance);
      // A negative remainder means the last item claimed more bytes than the PDU declared, which
      // fails with IllegalStateException rather than MessageParseException.
      if (cmp < 0) throw new IllegalStateException("A PDV item overruns the P-DATA-TF PDU!");
      if (cmp == 0) {
        done = true;
      } else {
        // A new header unit must be installed here; otherwise getNextParser would hand back the
        // value unit that just finished.
        parser = newItemHeaderParser();
      }
    }
    
    private class ItemHeaderListener
      implements ParseListener<PresentationDataValueItem.Header, MessageParseException, Parser<T>> {
      public void parseEvent(Parser<T> p, PresentationDataValueItem.Header message, ByteBuffer rest) {
        // A length of exactly 2 covers only the context ID and control header, so the item has no
        // value. It is completed here with an empty buffer list and size 0, and no value parser is
        // queued.
        if (NumberCompare.compare(message.length, IntegerValue.valueOf(2)) == 0) {
          // an empty fragment: there is no value to parse
          itemDone(PresentationDataValueItem.newInstance(ofByteBuffer.cast(new ArrayList<ByteBuffer>(0)),
              IntegerValue.valueOf(0), message.presentationContext, message.messageControlHeader,
              toByteBufferSerializable), message);
          return;
        }
        // The single ItemListener is shared by every item, so the current header must be stored
        // before its value parser runs; itemDone needs that header to count off the item's length.
        item_instance.itemHeader = message;
        parser = new ParserUnit<>(
            new PresentationDataValueItem.Parser<T>(message, ofByteBuffer, toByteBufferSerializable),
            item_instance);
      }
      public void parseError(Parser<T> p, MessageParseException ex) {}
    }
    
    private class ItemListener
      implements ParseListener<PresentationDataValueItem<T>, MessageParseException, Parser<T>> {
      private PresentationDataValueItem.Header itemHeader = null;
      public void parseEvent(Parser<T> p, PresentationDataValueItem<T> message, ByteBuffer rest) {
        itemDone(message, itemHeader);
      }
      public void parseError(Parser<T> p, MessageParseException ex) {}
    }
  }
}
