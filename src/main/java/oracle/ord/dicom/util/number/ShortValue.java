/*
 * Wraps an immutable Short as a NumberValue of type SHORT. Instances are built only through a
 * factory, which valueOf passes together with a shared cache to the inherited valueOf helper. It
 * can widen to integer or long on request.
 */
package oracle.ord.dicom.util.number;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * An in-the-spirit AutoNumber that represents a short integer.
 */
public class ShortValue extends AbstractNumberValue<Short, ShortValue> {

    private static final Cache<Short, ShortValue> cache = Cache.newInstance( Short.class );
    /**
     * The private constructor is reachable only from here, so every ShortValue outside this class
     * comes through valueOf.
     */
    private final static NumberFactory<Short, ShortValue> factory = new NumberFactory<Short, ShortValue>() {
        @Override
        public ShortValue newInstance( Short v ) {
            return new ShortValue( v );
        }
    };

    private ShortValue( Short value ) {
        super( value );
    }

    /**
     * @see AbstractNumberValue#getSerializable( ByteOrder)
     */
    @Override
    public ByteBufferSerializable getSerializable( ByteOrder order ) {
        return SerializationUtil.getSerializable( getValue().shortValue(), order );
    }

    /**
     * @see AbstractNumberValue#getType()
     */
    @Override
    public NumberType getType() {
        return NumberType.SHORT;
    }

    /**
     * Gets the ShortValue for the given short.
     */
    public static ShortValue valueOf( Short value ) {
        return valueOf( value, cache, factory );
    }

    /**
     * Casts the ShortValue to various types.
     */
    @Override
    public NumberValue<? extends Number> castTo( NumberType type ) {
        // Only lossless widenings are offered: castTo(INTEGER) of 7 gives IntegerValue 7, while a
        // target such as BYTE throws with a message like SHORT => BYTE.
        switch ( type ) {
        case SHORT:
            return this;
        case INTEGER:
            return IntegerValue.valueOf( getValue().intValue() );
        case LONG:
            return LongValue.valueOf( getValue().longValue() );
        default:
            throw new UnsupportedOperationException( "" + getType() + " => " + type );
        }
    }

}
