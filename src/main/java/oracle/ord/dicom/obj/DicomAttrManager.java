package oracle.ord.dicom.obj;

import java.util.List;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomException;

/**
 * Defines the interfaces of a group (list) of Dicom attributes.
 */
public interface DicomAttrManager {

    /**
     * Add a Dicom Attribute value into the group of attributes.
     * 
     * @param dav
     *            a <code> DicomAttrValue </code> object to add.
     * @return true if added.
     * @throws DicomException
     *             if exception occurs.
     */
    public boolean add(DicomAttrValue dav) throws DicomException;

    /**
     * Add a unique Dicom attribute value into the group of attributes, replace
     * a duplicated attribute.
     * 
     * @param dav
     *            a <code> DicomAttrValue </code> object to add.
     * @param replace
     *            a boolean variable indicating replace the existing attribute
     *            with the new attribute.
     * @return true if added.
     */
    public boolean addUnique(DicomAttrValue dav, boolean replace);

    /**
     * Remove a Dicom attribute from the group of attributes.
     * 
     * @param tag
     *            attribute tag of an attribute to be removed.
     * @return true if removed.
     */
    public boolean remove(DicomAttrTag tag);

    /**
     * Remove Dicom attributes from the group of attributes.
     * 
     * @param tags
     *            a list <code> DicomAttrTag </code> objects to be removed.
     * @return array of boolean which indicates if corresponding tag is
     *         removed.
     */
    public boolean[] remove(List tags);

    /**
     * Remove all attributes in the group.
     */
    public void removeAllAttr();
}
