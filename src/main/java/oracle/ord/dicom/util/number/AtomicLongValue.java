/*
 * Wraps an AtomicLong as a NumberValue of type ATOMIC_LONG, serialized as its long value in the
 * requested byte order, little-endian by default. Since AtomicLong is not Comparable it cannot
 * satisfy AbstractNumberValue's bound, so this class implements NumberValue itself and valueOf
 * creates a new uncached wrapper each time.
 */
package oracle.ord.dicom.util.number;

import java.util.concurrent.atomic.AtomicLong;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class AtomicLongValue implements NumberValue<AtomicLong> {
    
    private final AtomicLong v;
    
    private AtomicLongValue(final AtomicLong i) {
        this.v = i;
    }

    @Override
    public AtomicLong getValue() {
        return v;
    }

    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        // Reads the long at call time, so two calls can serialize different values if the
        // AtomicLong changed between them.
        return SerializationUtil.getSerializable(getValue().longValue(), order);
    }

    @Override
    public ByteBufferSerializable getSerializable() {
        return getSerializable(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public NumberType getType() {
        return NumberType.ATOMIC_LONG;
    }

    @Override
    public NumberValue<? extends Number> castTo(final NumberType ty) {
        if (ty == getType()) {
            return this;
        }
        throw new UnsupportedOperationException("" + getType() + " => " + ty);
    }

    @Override
    public int compareTo(final NumberValue<?> i) {
        return NumberCompare.compare(this, i);
    }

    public static AtomicLongValue valueOf(final AtomicLong i) {
        return new AtomicLongValue(i);
    }
}
