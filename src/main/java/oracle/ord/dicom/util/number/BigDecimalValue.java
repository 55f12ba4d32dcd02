/*
 * Cached NumberValue wrapper for BigDecimal of type BIG_DECIMAL; valueOf reuses the cached wrapper
 * for a value when one exists. Serialization in any byte order throws
 * UnsupportedOperationException, and castTo only returns this for BIG_DECIMAL.
 */
package oracle.ord.dicom.util.number;

import java.math.BigDecimal;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public class BigDecimalValue extends AbstractNumberValue<BigDecimal, BigDecimalValue> {
    
    private static final Cache<BigDecimal, BigDecimalValue> cache =
        Cache.newInstance(BigDecimal.class);
    
    private static final NumberFactory<BigDecimal, BigDecimalValue> f =
        new NumberFactory<BigDecimal, BigDecimalValue>() {
    
            @Override
            public BigDecimalValue newInstance(final BigDecimal v) {
                return new BigDecimalValue(v);
            }
        };
    
    private BigDecimalValue(final BigDecimal i) {
        super(i);
    }

    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NumberType getType() {
        return NumberType.BIG_DECIMAL;
    }

    /**
     * Two BigDecimals differing only in scale, such as 2.5 and 2.50, get separate wrappers,
     * because the cache rejects hits that are not equals.
     */
    public static BigDecimalValue valueOf(final BigDecimal i) {
        return valueOf(i, cache, f);
    }
}
