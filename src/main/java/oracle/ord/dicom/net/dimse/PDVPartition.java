/*
 * Collects the buffers that the BufferPartitioner assigns to one presentation data value and turns
 * them into a PresentationDataValueItem. The partitioner reads capacity(), fills collection(), and
 * then reports the used length through setLimit. toPDV must run only after setLimit, because limit
 * starts as null and becomes the item's length.
 */
package oracle.ord.dicom.net.dimse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;

import oracle.ord.dicom.net.association.pdu.item.PresentationDataValueItem;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.util.buffer.BufferPartitioner;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.SerializationUtil;

class PDVPartition implements BufferPartitioner.Partition<ArrayList<ByteBuffer>> {
    private final ArrayList<ByteBuffer> l;
    private final NumberValue<?> capacity;
    private NumberValue<?> limit;
    final boolean isLast;
    final PresentationContextID pcID;
    
    public PDVPartition(NumberValue capacity, boolean isLast, PresentationContextID pcID) {
        this.isLast = isLast;
        this.pcID = pcID;
        // The initial capacity of 2 is only a sizing hint, and the list grows if a partition spans
        // more buffers.
        this.l = new ArrayList<ByteBuffer>(2);
        this.limit = null;
        this.capacity = capacity;
    }
    
     @Override
     public ArrayList<ByteBuffer> collection() {
         return this.l;
     }

     @Override
     public NumberValue<?> capacity() {
         return this.capacity;
     }

     @Override
     public void setLimit(NumberValue<?> limit) {
         this.limit = limit;
     }
     
     public PresentationDataValueItem<ArrayList<ByteBuffer>> toPDV(boolean last) {
         // The item is flagged last only when this data set is the final one (isLast) and this is
         // its final partition (last). A true isLast with a false last gives a non-last fragment.
         BitSet messageControlHeader = PresentationDataValueItem.getControlHeader(true, isLast && last);
         NumberValue<?> msgLength = this.limit;
         PresentationDataValueItem<ArrayList<ByteBuffer>> ret = PresentationDataValueItem.newInstance(this.collection(), msgLength, pcID, messageControlHeader, SerializationUtil.SerializeArray.instance);

         return ret;
     }
 }
