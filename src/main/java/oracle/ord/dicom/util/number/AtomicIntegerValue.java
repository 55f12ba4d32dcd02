/*
 * Wraps an AtomicInteger as a NumberValue of type ATOMIC_INTEGER, serialized as its int value in
 * the requested byte order, little-endian by default. AtomicInteger does not implement Comparable,
 * so it cannot meet AbstractNumberValue's bound; this class implements NumberValue directly, and
 * valueOf builds a new wrapper on every call with no cache.
 */
package oracle.ord.dicom.util.number;

import java.util.concurrent.atomic.AtomicInteger;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class AtomicIntegerValue implements NumberValue<AtomicInteger> {
    
    /**
     * Holds the caller's AtomicInteger itself, so later updates to it show through getValue and
     * later serialization.
     */
    private final AtomicInteger v;
    
    private AtomicIntegerValue(final AtomicInteger i) {
        this.v = i;
    }

    @Override
    public AtomicInteger getValue() {
        return v;
    }

    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        return SerializationUtil.getSerializable(getValue().intValue(), order);
    }

    @Override
    public ByteBufferSerializable getSerializable() {
        return getSerializable(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public NumberType getType() {
        return NumberType.ATOMIC_INTEGER;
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

    public static AtomicIntegerValue valueOf(final AtomicInteger i) {
        return new AtomicIntegerValue(i);
    }
}
