/*
 * Cached NumberValue wrapper for Double of type DOUBLE, serialized as a double in the requested
 * byte order, little-endian when none is given. valueOf shares one wrapper per cached value, and
 * castTo only accepts DOUBLE.
 */
package oracle.ord.dicom.util.number;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class DoubleValue extends AbstractNumberValue<Double, DoubleValue> {

    private static final Cache<Double, DoubleValue> cache =
        Cache.newInstance(Double.class);
    
    private static final NumberFactory<Double, DoubleValue> f =
        new NumberFactory<Double, DoubleValue>() {
    
            @Override
            public DoubleValue newInstance(final Double v) {
                return new DoubleValue(v);
            }
        };
    
    private DoubleValue(final Double i) {
        super(i);
    }
    
    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        return SerializationUtil.getSerializable(getValue().doubleValue(), order);
    }

    @Override
    public NumberType getType() {
        return NumberType.DOUBLE;
    }

    /**
     * Double.compareTo orders -0.0 below 0.0 and Double.equals tells them apart, so each gets its
     * own wrapper.
     */
    public static DoubleValue valueOf(final Double i) {
        return valueOf(i, cache, f);
    }
}
