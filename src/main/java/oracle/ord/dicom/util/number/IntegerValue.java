/*
 * Cached NumberValue wrapper for Integer of type INTEGER, serialized as an int in the requested
 * byte order. Unlike the default castTo, it can widen to LONG; any other target type throws
 * UnsupportedOperationException.
 */
package oracle.ord.dicom.util.number;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class IntegerValue extends AbstractNumberValue<Integer, IntegerValue> {
    
    private static final Cache<Integer, IntegerValue> cache =
        Cache.newInstance(Integer.class);
    
    private static final NumberFactory<Integer, IntegerValue> f =
        new NumberFactory<Integer, IntegerValue>() {
    
            @Override
            public IntegerValue newInstance(final Integer v) {
                return new IntegerValue(v);
            }
        };
    
    private IntegerValue(final Integer i) {
        super(i);
    }

    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        return SerializationUtil.getSerializable(getValue().intValue(), order);
    }

    @Override
    public NumberType getType() {
        return NumberType.INTEGER;
    }

    /**
     * An int argument is autoboxed before the lookup; a cache hit returns the wrapper already
     * handed out for that value.
     */
    public static IntegerValue valueOf(final Integer i) {
        return valueOf(i, cache, f);
    }

    @Override
    public NumberValue<? extends Number> castTo(final NumberType ty) {
        switch (ty) {
        case INTEGER:
            return this;
        case LONG:
            // Widening is exact: e.g. -5 becomes the cached LongValue for -5L, created on first
            // use.
            return LongValue.valueOf(getValue().longValue());
        default:
            throw new UnsupportedOperationException("" + getType() + " => " + ty);
        }
    }
}
