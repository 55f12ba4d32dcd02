/*
 * Cached NumberValue wrapper for Long of type LONG, serialized as a long in the requested byte
 * order. castTo converts between LONG and INTEGER only, narrowing to INTEGER when asked, and
 * throws UnsupportedOperationException for any other type.
 */
package oracle.ord.dicom.util.number;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class LongValue extends AbstractNumberValue<Long, LongValue> {
    
    private static final Cache<Long, LongValue> cache =
        Cache.newInstance(Long.class);
    
    private static final NumberFactory<Long, LongValue> f =
        new NumberFactory<Long, LongValue>() {
    
            @Override
            public LongValue newInstance(final Long v) {
                return new LongValue(v);
            }
        };
    
    private LongValue(final Long i) {
        super(i);
    }

    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        return SerializationUtil.getSerializable(getValue().longValue(), order);
    }

    @Override
    public NumberType getType() {
        return NumberType.LONG;
    }

    public static LongValue valueOf(final Long i) {
        return valueOf(i, cache, f);
    }

    /**
     * Boxes the primitive and takes the same cached path; IntegerValue.castTo goes through this
     * overload.
     */
    public static LongValue valueOf(final long i) {
        return valueOf(Long.valueOf(i));
    }

    @Override
    public NumberValue<? extends Number> castTo(final NumberType ty) {
        switch (ty) {
        case INTEGER:
            // Narrowing keeps only the low 32 bits: 4294967297L (2^32 + 1) becomes 1, and
            // 2147483648L becomes -2147483648.
            return IntegerValue.valueOf(getValue().intValue());
        case LONG:
            return this;
        default:
            throw new UnsupportedOperationException("" + getType() + " => " + ty);
        }
    }
}
