package oracle.ord.dicom.net.dimse;

import java.nio.ByteBuffer;
import java.util.List;

import oracle.ord.dicom.net.datatype.Canonizable;
import oracle.ord.dicom.net.dimse.vr.VRValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * Represents an arbitrary data element used in a DICOM dataset, consisting of a tag, a VR, a length
 * and a typed value.
 */
public interface SetElement<T extends Tags.TagType,Ty,V extends VRValue<Ty>>
        extends Canonizable<SetElement<T,Ty,V>> {
    /**
     * Retrieves the tag value of the set element.
     * 
     * @return The tag value of the set element
     */
    T getTag();
    /**
     * Returns the length of the element value.
     * 
     * @return The length of the element value
     */
    NumberValue<?> getLength();
    /** Returns the VR of this set element. */
    VR getVR();
    /** Returns the typed value associated with this set element's tag. */
    V getValue();
    /**
     * Returns <code>true</code> iff this element is well-formed.
     * 
     * @return <code>true</code> iff this element is well-formed
     */
    boolean isWellFormed();
    /**
     * Returns the {@link Tag} of this element as found when it is not well-formed.
     * 
     * @return The {@link Tag} of this element as found when it is not well-formed
     */
    Tag getErrorTag();
    /**
     * Returns the raw value buffers of this element as found when it is not well-formed.
     * 
     * @return The raw value buffers of this element
     */
    List<ByteBuffer> getErrorValue();
    /**
     * Returns the <b>total</b> number of bytes that this element occupies.
     * 
     * @return The total number of bytes that this element occupies
     */
    NumberValue<?> byteLength();
    /**
     * Returns the serializable representation of this element.
     */
    ByteBufferSerializable getSerializable();
}
