/*
 * Cached NumberValue wrapper for Float of type FLOAT, serialized as a float in the requested byte
 * order, little-endian when none is given. valueOf shares one wrapper per cached value, and castTo
 * only accepts FLOAT.
 */
package oracle.ord.dicom.util.number;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class FloatValue extends AbstractNumberValue<Float, FloatValue> {

    private static final Cache<Float, FloatValue> cache =
        Cache.newInstance(Float.class);
    
    private static final NumberFactory<Float, FloatValue> f =
        new NumberFactory<Float, FloatValue>() {
    
            @Override
            public FloatValue newInstance(final Float v) {
                return new FloatValue(v);
            }
        };
    
    private FloatValue(final Float i) {
        super(i);
    }
    
    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        return SerializationUtil.getSerializable(getValue().floatValue(), order);
    }

    @Override
    public NumberType getType() {
        return NumberType.FLOAT;
    }

    /**
     * Float.compareTo and Float.equals both treat every NaN as the same value, so any NaN input
     * resolves to one cached entry.
     */
    public static FloatValue valueOf(final Float i) {
        return valueOf(i, cache, f);
    }
}
