/*
 * Singleton NumberValue for zero, whose type ranks lowest, that can turn itself into a zero of any
 * other number type. Comparison goes through NumberCompare with the wrapped Zero, and the value
 * cannot be serialized.
 */
package oracle.ord.dicom.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * Represents a NumberValue that is equal to zero.
 */
public class ZeroValue implements NumberValue<Zero> {

    public static final ZeroValue instance = new ZeroValue();
    
    private ZeroValue(){}
    
    @Override
    public Zero getValue() {
        return Zero.instance;
    }

    @Override
    public NumberType getType() {
        return  NumberType.ZERO;
    }

    @Override
    public int compareTo( NumberValue<?> n ) {
        // Passes the Zero itself, not this wrapper, as the left operand to NumberCompare.compare.
        return NumberCompare.compare( getValue(), n );
    }

    @Override
    public NumberValue<? extends Number> castTo( NumberType type ) {
        // Each branch feeds the matching primitive view of Zero to that type's valueOf; for
        // example, castTo(BIG_DECIMAL) gives BigDecimal.valueOf(0.0), and the atomic types get a
        // fresh holder on each call.
        Zero z = Zero.instance;
        switch(type){
        case ATOMIC_INTEGER:
            return AtomicIntegerValue.valueOf( new AtomicInteger(z.intValue() ));
        case ATOMIC_LONG:
            return AtomicLongValue.valueOf( new AtomicLong(z.longValue() ));
        case BIG_DECIMAL:
            return BigDecimalValue.valueOf( BigDecimal.valueOf( z.doubleValue())  );
        case BIG_INTEGER:
            return BigIntegerValue.valueOf( BigInteger.valueOf( z.intValue()));
        case BYTE:
            return ByteValue.valueOf( z.byteValue() );
        case DOUBLE:
            return DoubleValue.valueOf( z.doubleValue() );
        case FLOAT:
            return FloatValue.valueOf( z.floatValue() );
        case INTEGER:
            return IntegerValue.valueOf( z.intValue() );
        case LONG:
            return LongValue.valueOf( z.longValue() );
        case SHORT:
            return ShortValue.valueOf( z.shortValue() );
        case ZERO:
            return this;
        // Every constant has a case above, so this throw is reached only for a constant added
        // without one.
        default:throw new UnsupportedOperationException("Cast to " + type.name());
        }
    }

    @Override
    public ByteBufferSerializable getSerializable() {
        // Delegates with little-endian order, so this call also throws
        // UnsupportedOperationException.
        return getSerializable( ByteOrder.LITTLE_ENDIAN );
    }

    @Override
    public ByteBufferSerializable getSerializable( ByteOrder order ) {
        throw new UnsupportedOperationException();
    }
    
}
