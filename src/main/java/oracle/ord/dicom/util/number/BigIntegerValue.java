/*
 * Cached NumberValue wrapper for BigInteger of type BIG_INTEGER, built through
 * AbstractNumberValue.valueOf with this class's own cache and factory. It cannot be serialized:
 * both getSerializable overloads end in UnsupportedOperationException, the no-argument one via the
 * little-endian call. castTo accepts only BIG_INTEGER.
 */
package oracle.ord.dicom.util.number;

import java.math.BigInteger;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public class BigIntegerValue extends AbstractNumberValue<BigInteger, BigIntegerValue> {
    
    /**
     * Shared by all valueOf calls of this class; keys are compared with BigInteger.compareTo.
     */
    private static final Cache<BigInteger, BigIntegerValue> cache =
        Cache.newInstance(BigInteger.class);
    
    private static final NumberFactory<BigInteger, BigIntegerValue> f =
        new NumberFactory<BigInteger, BigIntegerValue>() {
    
            @Override
            public BigIntegerValue newInstance(final BigInteger v) {
                return new BigIntegerValue(v);
            }
        };
    
    private BigIntegerValue(final BigInteger i) {
        super(i);
    }

    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NumberType getType() {
        return NumberType.BIG_INTEGER;
    }

    public static BigIntegerValue valueOf(final BigInteger i) {
        return valueOf(i, cache, f);
    }
}
