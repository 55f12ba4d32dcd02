package oracle.ord.dicom.obj;

import java.util.List;
import java.util.Set;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.DicomLabeledValue;

/**
 * Operations of providing Dicom attributes and values.
 */
public interface DicomAttrProvider
{
    /**
     * Return true if some data contained within this object matches the specified path.
     */
    public boolean contains(DicomLocatorPath ref, boolean trimRef);

    /**
     * Return true if the specified tag is represented somewhere within this object.
     * @param tag the tag to check the presence of.
     * @param recurseDescendants true implies descendants are searched as well.
     * @return Flag indicating the presence of the specified value.
     */
    public boolean contains(DicomAttrTag tag, boolean recurseDescendants);

    /**
     * Return true if something in this container matches the provided path.
     */
    public boolean notEmpty(DicomLocatorPath lpg, boolean scanMultipleBranches);

    /**
     * Fetch the value located by the provided path.
     */
    public DicomAttrValue getAttrValue(DicomLocatorPath sub, boolean trimStar, boolean applyLabels);

    /**
     * Simple tag-based fetch shortcut method.
     * @param tag the tag to fetch the values of.
     * @return the data value.
     */
    public DicomAttrValue getAttrValue(DicomAttrTag tag, boolean minimalInfo);

    /**
     * Return all data matching the requested path.
     */
    public List<DicomLabeledValue> getAllAttrValues(DicomLocatorPath lpg, boolean recascade);

    /**
     * Fetch the string value at the provided address.
     * @param ref The path used to locate data "within" the object.
     */
    public String getAttrStringValue(DicomLocatorPath ref, boolean trimStar, boolean listIndexCompleteness);

    // Search for and retrieve the integer representation of a tag's value.
    public long getAttrIntValue(DicomAttrTag tag);

    // Search for and retrieve the string representation of the tag's value.
    public String getAttrStringValue(DicomAttrTag tag);

    // Search for and retrieve the double representation of a tag's value.
    public double getAttrDoubleValue(DicomAttrTag tag);

    // Search for and retrieve the string array representation of a tag's value.
    public String[] getAttrStringArrayValue(DicomAttrTag tag);

    // Search for and retrieve the integer representation of a tag's value
    public long[] getAttrIntArrayValue(DicomAttrTag tag);

    // Search for and retrieve the double representation of a tag's value.
    public double[] getAttrDoubleArrayValue(DicomAttrTag tag);

    /**
     * Make a set of all attribute tags which appear "under" this container.
     */
    public Set<DicomAttrTag> getAllAttrTags(boolean recurse);

    // Search for and retrieve the offset of a tag's value
    public long getAttrOffset(DicomAttrTag tag);

    // Search for and retrieve the byte length of a tag's value
    public long getAttrByteLength(DicomAttrTag tag);


    /** Number of defined nodes. */
    public int size();
}
