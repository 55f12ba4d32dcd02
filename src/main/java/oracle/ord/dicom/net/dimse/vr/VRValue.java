package oracle.ord.dicom.net.dimse.vr;

import java.util.List;

import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * A DICOM Value Representation. This interface provides a Java view of the
 * various DICOM Value Representations (VR). Note that VR's can store canonical
 * Java types or canonical serialized types (see {@link VR}).
 * 
 * 
 */
public interface VRValue<T> {

    /**
     * Returns the Value Representation of this value.
     * 
     * @return the Value Representation of this value.
     */
    public VR getValueRepresentation();

    /**
     * Returns the value multiplicity of this Value Representation.
     * 
     * @return the value multiplicity of this Value Representation.
     */
    // TODO: Should this be modeled separately?
    public NumberValue<?> getValueMultiplicity();

    /**
     * Returns the value of this Value Representation.
     * 
     * @return the value of this Value Representation.
     */
    /*
     * TODO: What would this value be for fixed-length Value Representations
     * (ie, American Dates)?
     */
    public List<T> getValues();

    /**
     * Returns the first value associated with this Value Representation.
     * 
     * @return the first value associated with this Value Representation.
     */
    public T getValue();

    /**
     * Returns {@code true} if the value associated with this Value
     * Representation are in a canonical format as opposed to the DICOM
     * serialized format. If the value is in a canonical format, the values
     * returned {@link #getValues()} are Java objects. For example,
     * {@link VR#IS} values would be Java {@link String}'s. Otherwise, the
     * current state is a serialized form.
     * 
     * @return {@code true} if the value associated with this Value
     *         Representation are in a canonical format.
     */
    public boolean isCanonical();

    /**
     * Returns the length of this VR's value, in bytes.
     * 
     * @return length in bytes.
     */
    public NumberValue<?> byteLength();

    /**
     * Returns a serializable Java view of this VRValue.
     * 
     * @return The serializable view.
     */
    public ByteBufferSerializable getSerializable();

}
