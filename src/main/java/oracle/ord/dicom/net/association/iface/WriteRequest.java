/*
 * Passes a list of presentation data value items from the application down to the association to
 * be written, typed WRITE_PAYLOAD_REQUEST. The factory and the constructor together reject null
 * and empty lists.
 */
package oracle.ord.dicom.net.association.iface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.pdu.item.PresentationDataValueItem;

public class WriteRequest implements Association.MessageFromApp {

  private final List<PresentationDataValueItem<ArrayList<ByteBuffer>>> payload;
  
  private WriteRequest(List<PresentationDataValueItem<ArrayList<ByteBuffer>>> l) {
    // Empty lists are caught here rather than in newInstance, so both kinds of bad input end in
    // the same IllegalArgumentException.
    if (l == null || l.isEmpty()) {
      throw new IllegalArgumentException();
    } else {
      payload = l;
    }
  }
  
  public static WriteRequest newInstance(
      List<PresentationDataValueItem<ArrayList<ByteBuffer>>> l) {
    if (l == null) {
      throw new IllegalArgumentException();
    } else {
      return new WriteRequest(l);
    }
  }
  
  public List<PresentationDataValueItem<ArrayList<ByteBuffer>>> getPayload() {
    // Returns the caller's original list, not a copy, so edits made after construction change the
    // payload.
    return payload;
  }
  
  public Association.MessageFromAppType getType() {
    return Association.MessageFromAppType.WRITE_PAYLOAD_REQUEST;
  }
  
  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append("[ ");
    ret.append(getType().name());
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
