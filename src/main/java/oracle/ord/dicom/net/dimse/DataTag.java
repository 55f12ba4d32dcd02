/*
 * Maps each DIMSE data tag, given as a group and element number with its value representation, to
 * an enum constant, and supports lookup in both directions. While it is being built, each constant
 * registers itself in a shared two-level TreeMap keyed by group and then element. The static
 * valueOf methods and the factory read that map through Tags. Each constant also caches its Tag
 * and the Tag's string form.
 */
package oracle.ord.dicom.net.dimse;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * <p>
 * Tags related to the data that travels on a DIMSE link.
 * </p>
 * 
 * <p>
 * The tags are registered in a lookup table held by a nested holder class.
 * </p>
 * 
 */
 public enum DataTag implements Tags.TagType {
    
    /**
     * Group and element numbers are written in decimal, so element 16 here is 0x0010 and element
     * 4614 further down is 0x1206.
     */
    FileMetaInformationGroupLength(   2,    0, VR.UL),
    MediaStorageSOPClassUID(          2,    2, VR.UI),
    MediaStorageSOPInstanceUID(       2,    3, VR.UI),
    TransferSyntaxUID(                2,   16, VR.UI),
    SpecificCharacterSet(             8,    5, VR.CS),
    QueryRetrieveLevel(               8,   82, VR.CS),
    RetrieveAETitle(                  8,   84, VR.AE),
    InstanceAvailability(             8,   86, VR.CS),
    Modality(                         8,   96, VR.CS),
    SOPClassUID(                      8,   22, VR.UI),
    SOPInstanceUID(                   8,   24, VR.UI),
    StudyUID(                        32,   13, VR.UI),
    SeriesUID(                       32,   14, VR.UI),
    ModalitiesInStudy(                8,   97, VR.CS),
    NumberOfSeriesInStudy(           32, 4614, VR.IS),
    NumberOfInstancesInStudy(        32, 4616, VR.IS),
    NumberOfInstancesInSeries(       32, 4617, VR.IS),
    SOPClassesInStudy(                8,   98, VR.UI),
    TransactionUID(                   8, 4501, VR.UI),
    ReferencedSOPSequence(            8, 4505, VR.SQ);   
    
     /**
      * Lets generic Tags code turn a group/element pair or a Tag into a DataTag without naming
      * this enum; both methods just delegate to the static valueOf overloads.
      */
     public static final Tags.Factory<DataTag> factory = new Tags.Factory<DataTag>() {
        @Override
        public DataTag valueOf(NumberValue<?> group, NumberValue<?> element) throws NoSuchElementException {
            return DataTag.valueOf(group , element);
        }
        
        @Override
        public DataTag valueOf(Tag tag) {
            return DataTag.valueOf(tag);
        }
    };
    
    /**
     * The map is kept in a nested holder because an enum's own static fields are initialized only
     * after all its constants. A constructor writing to such a field would find it null. This
     * class's static field is initialized when the first constructor touches it.
     */
    private static class DataTagMap {
        private static Map<NumberValue<?>, Map<NumberValue<?>,DataTag>> map = new TreeMap<NumberValue<?>, Map<NumberValue<?>,DataTag>>();
    }
    
    public final VR vr;
    
    private final boolean retired;
    private final Tag tag;
    private final String stringValue;

    
    /**
     * Constants declared with three arguments are all marked as not retired.
     */
    DataTag(int group, int elem, VR vr) {
        this(group,elem,vr,false);
    }
    
    DataTag(int group, int elem, VR vr, boolean retired) {
        this(
                IntegerValue.valueOf(group), 
                IntegerValue.valueOf(elem), 
                vr, retired
                );
    }
    
    DataTag(NumberValue<?> group, NumberValue<?> elem, VR vr, boolean retired){
        // Registration happens before the fields are assigned, so two constants with the same
        // group and element would both reach Tags.addPair; what happens then depends on that
        // method.
        Tags.addPair(DataTagMap.map, group, elem, this);
        this.vr      = vr;        
        this.retired = retired;
        this.tag     = Tag.valueOf(group,elem);
        this.stringValue = tag.stringValue();
    }
    
    /**
     * The declared NoSuchElementException covers a pair that no constant registered.
     */
    public static DataTag valueOf(NumberValue<?> group, NumberValue<?> element) throws NoSuchElementException{
        return Tags.<DataTag>valueOf(DataTagMap.map, group, element);
    }
    
    public static DataTag valueOf(Tag tag){
        return Tags.<DataTag>valueOf(DataTagMap.map, tag);
    }
    
    @Override
    public Tag toTag(){
        return tag;
    }
    
    public String stringValue() {
        return stringValue;
    }
        
    @Override public String toString() { return Tags.<DataTag>toString(this); }
    
    @Override public VR vr() { return vr; }
}
