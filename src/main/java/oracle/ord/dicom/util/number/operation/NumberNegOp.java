/*
 * Negates a single number as the "-" UnaryOp and returns the same NumberValue kind as its operand.
 * Unlike the binary operations it has no getSafeContainerType, and each doOp overload takes one
 * operand type and flips its sign. In two's complement the minimum value of each fixed-width kind
 * has no positive counterpart, so negating it returns that minimum again.
 */
package oracle.ord.dicom.util.number.operation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import oracle.ord.dicom.util.number.AtomicIntegerValue;
import oracle.ord.dicom.util.number.AtomicLongValue;
import oracle.ord.dicom.util.number.BigDecimalValue;
import oracle.ord.dicom.util.number.BigIntegerValue;
import oracle.ord.dicom.util.number.ByteValue;
import oracle.ord.dicom.util.number.DoubleValue;
import oracle.ord.dicom.util.number.FloatValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberArithmetic;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ShortValue;
import oracle.ord.dicom.util.number.Zero;
import oracle.ord.dicom.util.number.ZeroValue;

public class NumberNegOp implements NumberArithmetic.UnaryOp {

    public static final NumberNegOp instance = new NumberNegOp();

    private NumberNegOp() {
    }

    public String toString() {
        return "-";
    }

    /**
     * The value is only read, and the result goes into a new AtomicInteger, so the argument keeps
     * its value. Integer.MIN_VALUE negates to itself.
     */
    public NumberValue<?> doOp(AtomicInteger a) {
        return AtomicIntegerValue.valueOf(new AtomicInteger(-a.get()));
    }
    public NumberValue<?> doOp(AtomicLong a) {
        return AtomicLongValue.valueOf(new AtomicLong(-a.get()));
    }
    public NumberValue<?> doOp(BigDecimal a) {
        return BigDecimalValue.valueOf(a.negate());
    }
    public NumberValue<?> doOp(BigInteger a) {
        return BigIntegerValue.valueOf(a.negate());
    }
    public NumberValue<?> doOp(Byte a) {
        // The operand is promoted to int, so -(-128) is 128, which the cast turns back into -128.
        return ByteValue.valueOf((byte) -a.byteValue());
    }
    public NumberValue<?> doOp(Double a) {
        // Negating 0.0 gives -0.0, and NaN stays NaN.
        return DoubleValue.valueOf(-a.doubleValue());
    }
    public NumberValue<?> doOp(Float a) {
        return FloatValue.valueOf(-a.floatValue());
    }
    public NumberValue<?> doOp(Integer a) {
        return IntegerValue.valueOf(-a.intValue());
    }
    public NumberValue<?> doOp(Long a) {
        return LongValue.valueOf(-a.longValue());
    }
    public NumberValue<?> doOp(Short a) {
        return ShortValue.valueOf((short) -a.shortValue());
    }
    /**
     * Negated zero is still zero, so the shared ZeroValue is returned.
     */
    public NumberValue<?> doOp(Zero a) {
        return ZeroValue.instance;
    }
}
