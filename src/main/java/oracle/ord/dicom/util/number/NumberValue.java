package oracle.ord.dicom.util.number;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * Provides the basic interface for an in-the-spirit AutoNumber. This means that while the Number inside the object is
 * static (it can't change), the type of the number is not set in stone (the object can be cast to a different number
 * type).
 */
public interface NumberValue<T extends Number> extends Comparable<NumberValue<?>>{

    /**
     * Gets the value of the AutoNumber.
     */
    public abstract T getValue();

    /**
     * Gets the type of the AutoNumber.
     */
    public abstract NumberType getType();

    /**
     * Casts the autonumber to a different number type.
     * 
     * @param type
     *            The type to cast to.
     * @return The casted AutoNumber.
     */
    public abstract NumberValue<? extends Number> castTo( NumberType type );

    /**
     * Gets a ByteBufferSerializable version of this object.
     */
    public abstract ByteBufferSerializable getSerializable();

    /**
     * Gets a ByteBufferSerializable for this object, using specified byte order.
     */
    public abstract ByteBufferSerializable getSerializable( ByteOrder order );

    
}
