/*
 * Cached NumberValue wrapper for Byte of type BYTE, obtained through valueOf, which reuses an
 * existing wrapper for the same byte when the cache has one. castTo only accepts BYTE.
 */
package oracle.ord.dicom.util.number;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class ByteValue extends AbstractNumberValue<Byte, ByteValue> {

    private static final Cache<Byte, ByteValue> cache =
        Cache.newInstance(Byte.class);
    
    private static final NumberFactory<Byte, ByteValue> f =
        new NumberFactory<Byte, ByteValue>() {
    
            @Override
            public ByteValue newInstance(final Byte v) {
                return new ByteValue(v);
            }
        };
    
    private ByteValue(final Byte i) {
        super(i);
    }
    
    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        // A single byte has no byte order, so order is not passed on and the byte is serialized as
        // is.
        return SerializationUtil.getSerializable(getValue().byteValue());
    }

    @Override
    public NumberType getType() {
        return NumberType.BYTE;
    }

    public static ByteValue valueOf(final Byte i) {
        return valueOf(i, cache, f);
    }
}
