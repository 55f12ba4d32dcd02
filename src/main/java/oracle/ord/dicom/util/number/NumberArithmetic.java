/*
 * Applies operations to NumberValues whose concrete number class is known only at run time, by
 * switching on getType and calling the matching overload of a visitor-like UnaryOp or BinaryOp.
 * For a binary operation the op first picks a common type, both operands are cast to it with
 * castTo, and only then is the per-type overload called with the two raw numbers. The result is
 * whatever NumberValue the op returns; this class adds no arithmetic of its own.
 */
package oracle.ord.dicom.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class NumberArithmetic {
    
    /**
     * One overload per number class the dispatcher can hand over; an implementation chooses the
     * result type for each overload.
     */
    public interface UnaryOp {
        NumberValue<?> doOp(AtomicInteger v);
        NumberValue<?> doOp(AtomicLong v);
        NumberValue<?> doOp(BigDecimal v);
        NumberValue<?> doOp(BigInteger v);
        NumberValue<?> doOp(Byte v);
        NumberValue<?> doOp(Double v);
        NumberValue<?> doOp(Float v);
        NumberValue<?> doOp(Integer v);
        NumberValue<?> doOp(Long v);
        NumberValue<?> doOp(Short v);
        NumberValue<?> doOp(Zero v);
    }
    
    /**
     * Relies on getType naming the class of getValue: the casts are unchecked, so a wrapper
     * reporting the wrong type fails with ClassCastException when its value is passed to the
     * overload, not at the cast.
     */
    public static NumberValue<?> doOp(final UnaryOp op, final NumberValue<?> v) {
        switch (v.getType()) {
            case ATOMIC_INTEGER:
            {
                final NumberValue<AtomicInteger> cast = (NumberValue<AtomicInteger>) v;
                return op.doOp(cast.getValue());
            }
            case ATOMIC_LONG:
            {
                final NumberValue<AtomicLong> cast = (NumberValue<AtomicLong>) v;
                return op.doOp(cast.getValue());
            }
            case BIG_DECIMAL:
            {
                final NumberValue<BigDecimal> cast = (NumberValue<BigDecimal>) v;
                return op.doOp(cast.getValue());
            }
            case BIG_INTEGER:
            {
                final NumberValue<BigInteger> cast = (NumberValue<BigInteger>) v;
                return op.doOp(cast.getValue());
            }
            case BYTE:
            {
                final NumberValue<Byte> cast = (NumberValue<Byte>) v;
                return op.doOp(cast.getValue());
            }
            case DOUBLE:
            {
                final NumberValue<Double> cast = (NumberValue<Double>) v;
                return op.doOp(cast.getValue());
            }
            case FLOAT:
            {
                final NumberValue<Float> cast = (NumberValue<Float>) v;
                return op.doOp(cast.getValue());
            }
            case INTEGER:
            {
                final NumberValue<Integer> cast = (NumberValue<Integer>) v;
                return op.doOp(cast.getValue());
            }
            case LONG:
            {
                final NumberValue<Long> cast = (NumberValue<Long>) v;
                return op.doOp(cast.getValue());
            }
            case SHORT:
            {
                final NumberValue<Short> cast = (NumberValue<Short>) v;
                return op.doOp(cast.getValue());
            }
            case ZERO:
            {
                final NumberValue<Zero> cast = (NumberValue<Zero>) v;
                return op.doOp(cast.getValue());
            }
        }
        // Reached only when the type matches none of the cases above; a null type fails earlier
        // with NullPointerException in the switch.
        throw new IllegalStateException();
    }

    /**
     * Visitor for two operands of one shared type; the dispatcher never calls an overload with
     * mixed types.
     */
    public interface BinaryOp {
        
        /**
         * Must return a type that both operand types can castTo, otherwise castTo throws
         * UnsupportedOperationException. Among the wrappers defined here, only INTEGER and LONG
         * can cast to each other; the others accept only their own type.
         */
        NumberType getSafeContainerType(final NumberType t1, final NumberType t2);
        
        NumberValue<?> doOp(AtomicInteger v1, AtomicInteger v2);
        NumberValue<?> doOp(AtomicLong v1, AtomicLong v2);
        NumberValue<?> doOp(BigDecimal v1, BigDecimal v2);
        NumberValue<?> doOp(BigInteger v1, BigInteger v2);
        NumberValue<?> doOp(Byte v1, Byte v2);
        NumberValue<?> doOp(Double v1, Double v2);
        NumberValue<?> doOp(Float v1, Float v2);
        NumberValue<?> doOp(Integer v1, Integer v2);
        NumberValue<?> doOp(Long v1, Long v2);
        NumberValue<?> doOp(Short v1, Short v2);
        NumberValue<?> doOp(Zero v1, Zero v2);
    }
    
    @SuppressWarnings("unchecked")
    public static NumberValue<?> doOp(
        final BinaryOp op,
        final NumberValue<?> v1,
        final NumberValue<?> v2) {
        
        // Example: if the op returns LONG for (INTEGER, LONG), an IntegerValue 3 becomes LongValue
        // 3 and the LongValue operand is returned as is, so doOp(Long, Long) runs.
        final NumberType ty = op.getSafeContainerType(v1.getType(), v2.getType());
        
        final NumberValue<?> n1 = v1.castTo(ty);
        final NumberValue<?> n2 = v2.castTo(ty);
        
        // Guards the unchecked casts below: a castTo that returned another type instead of
        // throwing would otherwise reach the wrong overload or fail with ClassCastException.
        if (n1.getType() != ty || n2.getType() != ty) {
            throw new IllegalStateException();
        }
        
        // Switches on the common type rather than either operand's original type, since both now
        // share it.
        switch (ty) {
            case ATOMIC_INTEGER:
            {
                final NumberValue<AtomicInteger> cast1 = (NumberValue<AtomicInteger>) n1;
                final NumberValue<AtomicInteger> cast2 = (NumberValue<AtomicInteger>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case ATOMIC_LONG:
            {
                final NumberValue<AtomicLong> cast1 = (NumberValue<AtomicLong>) n1;
                final NumberValue<AtomicLong> cast2 = (NumberValue<AtomicLong>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case BIG_DECIMAL:
            {
                final NumberValue<BigDecimal> cast1 = (NumberValue<BigDecimal>) n1;
                final NumberValue<BigDecimal> cast2 = (NumberValue<BigDecimal>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case BIG_INTEGER:
            {
                final NumberValue<BigInteger> cast1 = (NumberValue<BigInteger>) n1;
                final NumberValue<BigInteger> cast2 = (NumberValue<BigInteger>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case BYTE:
            {
                final NumberValue<Byte> cast1 = (NumberValue<Byte>) n1;
                final NumberValue<Byte> cast2 = (NumberValue<Byte>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case DOUBLE:
            {
                final NumberValue<Double> cast1 = (NumberValue<Double>) n1;
                final NumberValue<Double> cast2 = (NumberValue<Double>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case FLOAT:
            {
                final NumberValue<Float> cast1 = (NumberValue<Float>) n1;
                final NumberValue<Float> cast2 = (NumberValue<Float>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case INTEGER:
            {
                final NumberValue<Integer> cast1 = (NumberValue<Integer>) n1;
                final NumberValue<Integer> cast2 = (NumberValue<Integer>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case LONG:
            {
                final NumberValue<Long> cast1 = (NumberValue<Long>) n1;
                final NumberValue<Long> cast2 = (NumberValue<Long>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case SHORT:
            {
                final NumberValue<Short> cast1 = (NumberValue<Short>) n1;
                final NumberValue<Short> cast2 = (NumberValue<Short>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
            case ZERO:
            {
                final NumberValue<Zero> cast1 = (NumberValue<Zero>) n1;
                final NumberValue<Zero> cast2 = (NumberValue<Zero>) n2;
                return op.doOp(cast1.getValue(), cast2.getValue());
            }
        }
        // Reached only if the common type matches none of the cases.
        throw new IllegalStateException();
    }
}
