/*
 * Divides the first number by the second as the "/" BinaryOp and returns the same NumberValue kind
 * as the operands. getSafeContainerType chooses the operand type that NumberType.Precision ranks
 * higher, and each doOp overload divides one operand type. The integer kinds truncate toward zero
 * and throw ArithmeticException when the divisor is zero. Double and Float return infinity or NaN
 * instead.
 */
package oracle.ord.dicom.util.number.operation;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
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
import oracle.ord.dicom.util.number.NumberType;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ShortValue;
import oracle.ord.dicom.util.number.Zero;

public class NumberDivOp implements NumberArithmetic.BinaryOp {

    public static final NumberDivOp instance = new NumberDivOp();

    private NumberDivOp() {
    }

    public String toString() {
        return "/";
    }

    public NumberType getSafeContainerType(NumberType type1, NumberType type2) {
        if (NumberType.Precision.compare(type1, type2) >= 0) {
            return type1;
        } else {
            return type2;
        }
    }

    public NumberValue<?> doOp(AtomicInteger a, AtomicInteger b) {
        return AtomicIntegerValue.valueOf(new AtomicInteger(a.get() / b.get()));
    }
    public NumberValue<?> doOp(AtomicLong a, AtomicLong b) {
        return AtomicLongValue.valueOf(new AtomicLong(a.get() / b.get()));
    }
    public NumberValue<?> doOp(BigDecimal a, BigDecimal b) {
        // MathContext.DECIMAL128 limits the quotient to 34 significant digits, rounded half-even.
        // So 1 / 3 returns 0.333… instead of throwing for a non-terminating expansion, but a zero
        // divisor still throws.
        return BigDecimalValue.valueOf(a.divide(b, MathContext.DECIMAL128));
    }
    public NumberValue<?> doOp(BigInteger a, BigInteger b) {
        return BigIntegerValue.valueOf(a.divide(b));
    }
    public NumberValue<?> doOp(Byte a, Byte b) {
        // Division truncates toward zero, so -7 / 2 gives -3. The one overflow case is -128 / -1 =
        // 128, which the cast turns back into -128.
        return ByteValue.valueOf((byte) (a.byteValue() / b.byteValue()));
    }
    public NumberValue<?> doOp(Double a, Double b) {
        return DoubleValue.valueOf(a.doubleValue() / b.doubleValue());
    }
    public NumberValue<?> doOp(Float a, Float b) {
        return FloatValue.valueOf(a.floatValue() / b.floatValue());
    }
    public NumberValue<?> doOp(Integer a, Integer b) {
        return IntegerValue.valueOf(a.intValue() / b.intValue());
    }
    public NumberValue<?> doOp(Long a, Long b) {
        return LongValue.valueOf(a.longValue() / b.longValue());
    }
    public NumberValue<?> doOp(Short a, Short b) {
        return ShortValue.valueOf((short) (a.shortValue() / b.shortValue()));
    }
    /**
     * Both operands are zero, so the divisor is zero and no value can be produced.
     */
    public NumberValue<?> doOp(Zero a, Zero b) {
        throw new ArithmeticException("Divide by zero");
    }

}
