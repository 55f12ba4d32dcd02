/*
 * Carries the presentation data value items read from an incoming P-DATA-TF PDU up to the
 * application, tagged READ_PAYLOAD_INDICATION. Instances come only from newInstance, which keeps
 * the payload non-null.
 */
package oracle.ord.dicom.net.association.iface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.pdu.item.PresentationDataValueItem;

/**
 * Indication carrying the payload contained in a P-DATA-TF PDU.
 * 
 * RI: payload != null
 * 
 */
public class ReadIndication implements Association.MessageToApp {
  
  private final List<PresentationDataValueItem<ArrayList<ByteBuffer>>> payload;
  
  private ReadIndication(List<PresentationDataValueItem<ArrayList<ByteBuffer>>> payload) {
    this.payload = payload;
  }
  
  public static ReadIndication newInstance(
      List<PresentationDataValueItem<ArrayList<ByteBuffer>>> payload) {
    // Only null is rejected here. An empty list is accepted and yields an indication with no
    // items.
    if (payload == null) {
      throw new IllegalArgumentException();
    } else {
      return new ReadIndication(payload);
    }
  }
  
  public List<PresentationDataValueItem<ArrayList<ByteBuffer>>> getPayload() {
    // Returns the stored list itself, so later changes to that list show through this indication.
    return payload;
  }
  
  public Association.MessageToAppType getType() {
    return Association.MessageToAppType.READ_PAYLOAD_INDICATION;
  }  
  
  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append("[ ");
    ret.append(getType().name());
    // Each buffer of each item adds one ' | ' segment. For example, one item holding two buffers
    // b1 and b2 gives '[ READ_PAYLOAD_INDICATION | b1 | b2 ]'.
    for (PresentationDataValueItem<ArrayList<ByteBuffer>> i : payload) {      
      for (ByteBuffer b : i.getValue()) {
        ret.append(" | ");
        ret.append(b.toString());        
      }
    }    
    ret.append(" ]");
    return ret.toString();
  }
  
}
