/*
 * Orders two numbers of mixed boxed, atomic and arbitrary-precision types, plus a Zero type that
 * the code treats as the number zero, and returns a negative, zero or positive int in the usual
 * comparator sense. Calls on two NumberValue wrappers pass through two switch stages. The first
 * reads the left operand's NumberType and unwraps it, the second does the same for the right
 * operand, and static overload resolution then picks one typed pair method. For each pair of
 * distinct types one method holds the conversion rule, and its mirror negates that result, so each
 * rule lives in one place. No state is shared, and atomic operands are read once, at the moment
 * they are compared.
 */
package oracle.ord.dicom.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <code>NumberValue</code> comparison operations.
 *
 */
public final class NumberCompare {

	/**
	 * Entry point for two wrapped values. It switches on the left operand's type and casts the
	 * wrapper to the matching generic type, so that getValue() has a concrete static type. It then
	 * passes that value to the compare(X, NumberValue) overload, which handles the right operand
	 * the same way. For example, an INTEGER 3 against a DOUBLE 2.5 goes to compare(Integer,
	 * NumberValue) and then compare(Integer, Double), which negates the -1 from compare(Double,
	 * Integer) and gives 1.
	 */
	public static final int compare(NumberValue<?> n1, NumberValue<?> n2) {
		NumberType n1_t = n1.getType();
		// If getType() returns null, switching on the enum throws NullPointerException before any
		// case is tried.
		switch (n1_t) {
		case ATOMIC_INTEGER:
			// The cast is unchecked because of erasure, so correctness rests on getType() matching
			// the wrapped value. A mismatch surfaces as a ClassCastException when getValue()'s
			// result is passed to the typed overload, not at the cast itself.
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n1_v_atomicInteger = (NumberValue<AtomicInteger>) n1;
			return compare(n1_v_atomicInteger.getValue(), n2);
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n1_v_atomicLong = (NumberValue<AtomicLong>) n1;
			return compare(n1_v_atomicLong.getValue(), n2);
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n1_v_bigDecimal = (NumberValue<BigDecimal>) n1;
			return compare(n1_v_bigDecimal.getValue(), n2);
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n1_v_bigInteger = (NumberValue<BigInteger>) n1;
			return compare(n1_v_bigInteger.getValue(), n2);
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n1_v_byte = (NumberValue<Byte>) n1;
			return compare(n1_v_byte.getValue(), n2);
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n1_v_double = (NumberValue<Double>) n1;
			return compare(n1_v_double.getValue(), n2);
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n1_v_float = (NumberValue<Float>) n1;
			return compare(n1_v_float.getValue(), n2);
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n1_v_integer = (NumberValue<Integer>) n1;
			return compare(n1_v_integer.getValue(), n2);
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n1_v_long = (NumberValue<Long>) n1;
			return compare(n1_v_long.getValue(), n2);
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n1_v_short = (NumberValue<Short>) n1;
			return compare(n1_v_short.getValue(), n2);
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n1_v_zero = (NumberValue<Zero>) n1;
			return compare(n1_v_zero.getValue(), n2);
		// Reached only for a NumberType constant that has no case here. A new constant needs a
		// case in this switch and in every second-stage switch below, or comparisons involving it
		// throw.
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Second stage when the left value is already an AtomicInteger. It unwraps the right operand
	 * by its type, so each call below binds at compile time to a compare(AtomicInteger, X) pair
	 * method. The AtomicInteger itself is not read here; its current int is read inside the pair
	 * method.
	 */
	public static final int compare(AtomicInteger n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Same dispatch for an AtomicLong left operand. Most pair methods it reaches widen both sides
	 * to long, while BigDecimal, BigInteger, Double and Float right operands are compared through
	 * BigInteger or BigDecimal instead.
	 */
	public static final int compare(AtomicLong n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Every pair method reached with a BigDecimal on the left ends in BigDecimal.compareTo, which
	 * ignores scale, so 2.0 against 2.00 gives 0 whichever side holds which.
	 */
	public static final int compare(BigDecimal n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * With a BigInteger on the left, integral right operands are converted with
	 * BigInteger.valueOf. BigDecimal, Double and Float operands move both sides to BigDecimal,
	 * since a fractional value has no BigInteger form.
	 */
	public static final int compare(BigInteger n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * With a Byte on the left, AtomicInteger, AtomicLong, BigDecimal and BigInteger right operands
	 * reach a method keyed on that type first, whose result is negated. The Byte pair methods
	 * handle the other types directly.
	 */
	public static final int compare(Byte n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Every pair reached here compares against the double value. Against Long, AtomicLong,
	 * BigInteger and BigDecimal the comparison goes through BigDecimal. Against int-sized types
	 * and Float it uses Double.compareTo directly, because those values convert to double exactly.
	 */
	public static final int compare(Double n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Float pairs take one of four routes. Float.compareTo handles Float, Byte and Short.
	 * Double.compareTo after widening handles Double, Integer and AtomicInteger. BigDecimal
	 * handles Long, AtomicLong, BigInteger and BigDecimal, and plain sign tests handle Zero.
	 */
	public static final int compare(Float n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Integer pairs widen to long against Long and AtomicLong and stay in int against the smaller
	 * integral types. Against Zero the int itself is returned, so that result is the value, not
	 * just -1, 0 or 1.
	 */
	public static final int compare(Integer n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Long pairs compare as long against the fixed-size integral types and through BigInteger or
	 * BigDecimal against the arbitrary-precision ones. Double and Float go through BigDecimal, and
	 * against Zero only the sign of the value is returned.
	 */
	public static final int compare(Long n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Apart from Short against Short and Short against Zero, every pair reached here is owned by
	 * the other type's method and negated. Short against Zero returns the short's int value.
	 */
	public static final int compare(Short n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * With a Zero on the left, every pair method negates the one that has Zero on the right, so
	 * the result is the negated sign or value of the right operand. Zero against Zero is always 0.
	 */
	public static final int compare(Zero n1, NumberValue<?> n2) {
		NumberType n2_t = n2.getType();
		switch (n2_t) {
		case ATOMIC_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<AtomicInteger> n2_v_atomicInteger = (NumberValue<AtomicInteger>) n2;
			return compare(n1, n2_v_atomicInteger.getValue());
		case ATOMIC_LONG:
			@SuppressWarnings("unchecked") NumberValue<AtomicLong> n2_v_atomicLong = (NumberValue<AtomicLong>) n2;
			return compare(n1, n2_v_atomicLong.getValue());
		case BIG_DECIMAL:
			@SuppressWarnings("unchecked") NumberValue<BigDecimal> n2_v_bigDecimal = (NumberValue<BigDecimal>) n2;
			return compare(n1, n2_v_bigDecimal.getValue());
		case BIG_INTEGER:
			@SuppressWarnings("unchecked") NumberValue<BigInteger> n2_v_bigInteger = (NumberValue<BigInteger>) n2;
			return compare(n1, n2_v_bigInteger.getValue());
		case BYTE:
			@SuppressWarnings("unchecked") NumberValue<Byte> n2_v_byte = (NumberValue<Byte>) n2;
			return compare(n1, n2_v_byte.getValue());
		case DOUBLE:
			@SuppressWarnings("unchecked") NumberValue<Double> n2_v_double = (NumberValue<Double>) n2;
			return compare(n1, n2_v_double.getValue());
		case FLOAT:
			@SuppressWarnings("unchecked") NumberValue<Float> n2_v_float = (NumberValue<Float>) n2;
			return compare(n1, n2_v_float.getValue());
		case INTEGER:
			@SuppressWarnings("unchecked") NumberValue<Integer> n2_v_integer = (NumberValue<Integer>) n2;
			return compare(n1, n2_v_integer.getValue());
		case LONG:
			@SuppressWarnings("unchecked") NumberValue<Long> n2_v_long = (NumberValue<Long>) n2;
			return compare(n1, n2_v_long.getValue());
		case SHORT:
			@SuppressWarnings("unchecked") NumberValue<Short> n2_v_short = (NumberValue<Short>) n2;
			return compare(n1, n2_v_short.getValue());
		case ZERO:
			@SuppressWarnings("unchecked") NumberValue<Zero> n2_v_zero = (NumberValue<Zero>) n2;
			return compare(n1, n2_v_zero.getValue());
		default:
			throw new IllegalStateException();
		}
	}

	/**
	 * Both current values are boxed and compared with Integer.compareTo, which cannot overflow the
	 * way the difference a.get() - b.get() could for operands of opposite sign.
	 */
	public static final int compare(AtomicInteger a, AtomicInteger b) {
		return (Integer.valueOf(a.get())).compareTo(Integer.valueOf(b.get()));
	}

	/**
	 * The int is widened to long so both sides share a type before Long.compareTo. Every int fits
	 * in a long, so the comparison is exact.
	 */
	public static final int compare(AtomicInteger a, AtomicLong b) {
		return (Long.valueOf(a.get())).compareTo(Long.valueOf(b.get()));
	}

	/**
	 * Swaps the arguments and negates, so the long rule for this pair stays in the method above.
	 * Every later one-line negating method follows the same pattern.
	 */
	public static final int compare(AtomicLong a, AtomicInteger b) {
		return -compare(b, a);
	}

	/**
	 * BigDecimal.valueOf on the int gives scale 0, and compareTo ignores scale, so 5 against a
	 * BigDecimal 5.00 gives 0.
	 */
	public static final int compare(AtomicInteger a, BigDecimal b) {
		return (BigDecimal.valueOf(a.get())).compareTo(b);
	}

	public static final int compare(BigDecimal a, AtomicInteger b) {
		return -compare(b, a);
	}

	/**
	 * BigInteger.valueOf holds any int exactly, so the comparison holds at any magnitude of the
	 * BigInteger.
	 */
	public static final int compare(AtomicInteger a, BigInteger b) {
		return (BigInteger.valueOf(a.get())).compareTo(b);
	}

	public static final int compare(BigInteger a, AtomicInteger b) {
		return -compare(b, a);
	}

	/**
	 * intValue() sign-extends the byte, so a Byte of -1 compares as -1, not 255.
	 */
	public static final int compare(AtomicInteger a, Byte b) {
		return (Integer.valueOf(a.get())).compareTo(Integer.valueOf(b.intValue()));
	}

	public static final int compare(Byte a, AtomicInteger b) {
		return -compare(b, a);
	}

	/**
	 * Every int converts to double exactly. Double.compareTo ranks NaN above every number,
	 * including positive infinity, so any int against NaN gives a negative result.
	 */
	public static final int compare(AtomicInteger a, Double b) {
		return (Double.valueOf(a.get())).compareTo(b);
	}

	public static final int compare(Double a, AtomicInteger b) {
		return -compare(b, a);
	}

	/**
	 * Both sides widen to double. The float widens exactly, and every int fits in a double's
	 * 53-bit significand, whereas converting the int to float would turn 16777217 into
	 * 16777216.0f.
	 */
	public static final int compare(AtomicInteger a, Float b) {
		return (Double.valueOf(a.get())).compareTo(Double.valueOf(b.doubleValue()));
	}

	public static final int compare(Float a, AtomicInteger b) {
		return -compare(b, a);
	}

	public static final int compare(AtomicInteger a, Integer b) {
		return (Integer.valueOf(a.get())).compareTo(b);
	}

	public static final int compare(Integer a, AtomicInteger b) {
		return -compare(b, a);
	}

	public static final int compare(AtomicInteger a, Long b) {
		return (Long.valueOf(a.get())).compareTo(b);
	}

	public static final int compare(Long a, AtomicInteger b) {
		return -compare(b, a);
	}

	public static final int compare(AtomicInteger a, Short b) {
		return (Integer.valueOf(a.get())).compareTo(Integer.valueOf(b.intValue()));
	}

	public static final int compare(Short a, AtomicInteger b) {
		return -compare(b, a);
	}

	/**
	 * Returns the int itself rather than its signum. For a value of 7 the result is 7 and for -3
	 * it is -3, so callers must test the sign, not equality with 1 or -1.
	 */
	public static final int compare(AtomicInteger a, Zero b) {
		return a.get();
	}

	public static final int compare(Zero a, AtomicInteger b) {
		return -Math.max(compare(b, a), -Integer.MAX_VALUE);
	}

	/**
	 * Each get() reads the value at call time, so the result reflects whatever the two counters
	 * held at that moment.
	 */
	public static final int compare(AtomicLong a, AtomicLong b) {
		return (Long.valueOf(a.get())).compareTo(Long.valueOf(b.get()));
	}

	public static final int compare(AtomicLong a, BigDecimal b) {
		return (BigDecimal.valueOf(a.get())).compareTo(b);
	}

	public static final int compare(BigDecimal a, AtomicLong b) {
		return -compare(b, a);
	}

	public static final int compare(AtomicLong a, BigInteger b) {
		return (BigInteger.valueOf(a.get())).compareTo(b);
	}

	public static final int compare(BigInteger a, AtomicLong b) {
		return -compare(b, a);
	}

	public static final int compare(AtomicLong a, Byte b) {
		return (Long.valueOf(a.get())).compareTo(Long.valueOf(b.longValue()));
	}

	public static final int compare(Byte a, AtomicLong b) {
		return -compare(b, a);
	}

	/**
	 * A long can exceed the 53 bits a double holds exactly, so both sides go to BigDecimal, as in
	 * compare(Double, Long) below. BigDecimal.valueOf(double) works from Double.toString, and a
	 * NaN or infinite Double makes it throw NumberFormatException.
	 */
	public static final int compare(AtomicLong a, Double b) {
		return (BigDecimal.valueOf(a.get())).compareTo(BigDecimal.valueOf(b.doubleValue()));
	}

	public static final int compare(Double a, AtomicLong b) {
		return -compare(b, a);
	}

	/**
	 * The Float is widened to double before BigDecimal.valueOf, so the comparison sees the
	 * double's shortest decimal form: 0.1f becomes 0.10000000149011612, not 0.1.
	 */
	public static final int compare(AtomicLong a, Float b) {
		return (BigDecimal.valueOf(a.get())).compareTo(BigDecimal.valueOf(b.doubleValue()));
	}

	public static final int compare(Float a, AtomicLong b) {
		return -compare(b, a);
	}

	public static final int compare(AtomicLong a, Integer b) {
		return (Long.valueOf(a.get())).compareTo(Long.valueOf(b.longValue()));
	}

	public static final int compare(Integer a, AtomicLong b) {
		return -compare(b, a);
	}

	public static final int compare(AtomicLong a, Long b) {
		return (Long.valueOf(a.get())).compareTo(b);
	}

	public static final int compare(Long a, AtomicLong b) {
		return -compare(b, a);
	}

	public static final int compare(AtomicLong a, Short b) {
		return (Long.valueOf(a.get())).compareTo(Long.valueOf(b.longValue()));
	}

	public static final int compare(Short a, AtomicLong b) {
		return -compare(b, a);
	}

	/**
	 * Long.signum reduces the value to -1, 0 or 1, so a long outside the int range never has to be
	 * narrowed to an int result.
	 */
	public static final int compare(AtomicLong a, Zero b) {
		return Long.signum(a.get());
	}

	public static final int compare(Zero a, AtomicLong b) {
		return -compare(b, a);
	}

	/**
	 * BigDecimal.compareTo, unlike equals, treats equal values with different scales as equal, so
	 * 1.0 against 1.00 gives 0.
	 */
	public static final int compare(BigDecimal a, BigDecimal b) {
		return a.compareTo(b);
	}

	/**
	 * new BigDecimal(BigInteger) keeps every digit at scale 0, so the comparison is exact at any
	 * size.
	 */
	public static final int compare(BigDecimal a, BigInteger b) {
		return a.compareTo(new BigDecimal(b));
	}

	public static final int compare(BigInteger a, BigDecimal b) {
		return -compare(b, a);
	}

	public static final int compare(BigDecimal a, Byte b) {
		return a.compareTo(BigDecimal.valueOf(b.byteValue()));
	}

	public static final int compare(Byte a, BigDecimal b) {
		return -compare(b, a);
	}

	/**
	 * BigDecimal.valueOf(double) works from the Double.toString form, so a Double 0.1 becomes
	 * exactly 0.1 and a BigDecimal 0.1 compares equal to it. A NaN or infinite Double throws
	 * NumberFormatException.
	 */
	public static final int compare(BigDecimal a, Double b) {
		return a.compareTo(BigDecimal.valueOf(b.doubleValue()));
	}

	public static final int compare(Double a, BigDecimal b) {
		return -compare(b, a);
	}

	/**
	 * floatValue() is widened to double before BigDecimal.valueOf, so a Float that is not exact in
	 * binary compares as its widened double's decimal form, as in the AtomicLong-Float pair. A
	 * Float 0.5 compares as exactly 0.5.
	 */
	public static final int compare(BigDecimal a, Float b) {
		return a.compareTo(BigDecimal.valueOf(b.floatValue()));
	}

	public static final int compare(Float a, BigDecimal b) {
		return -compare(b, a);
	}

	public static final int compare(BigDecimal a, Integer b) {
		return a.compareTo(BigDecimal.valueOf(b.intValue()));
	}

	public static final int compare(Integer a, BigDecimal b) {
		return -compare(b, a);
	}

	/**
	 * The long becomes a scale-0 BigDecimal with no rounding, so the comparison is exact across
	 * the whole long range.
	 */
	public static final int compare(BigDecimal a, Long b) {
		return a.compareTo(BigDecimal.valueOf(b.longValue()));
	}

	public static final int compare(Long a, BigDecimal b) {
		return -compare(b, a);
	}

	public static final int compare(BigDecimal a, Short b) {
		return a.compareTo(BigDecimal.valueOf(b.shortValue()));
	}

	public static final int compare(Short a, BigDecimal b) {
		return -compare(b, a);
	}

	/**
	 * Compares against BigDecimal.ZERO with compareTo, so a zero of any scale, such as 0.000,
	 * gives 0, and any other value gives -1 or 1 by its sign.
	 */
	public static final int compare(BigDecimal a, Zero b) {
		return a.compareTo(BigDecimal.ZERO);
	}

	public static final int compare(Zero a, BigDecimal b) {
		return -compare(b, a);
	}

	public static final int compare(BigInteger a, BigInteger b) {
		return a.compareTo(b);
	}

	public static final int compare(BigInteger a, Byte b) {
		return a.compareTo(BigInteger.valueOf(b.byteValue()));
	}

	public static final int compare(Byte a, BigInteger b) {
		return -compare(b, a);
	}

	/**
	 * new BigDecimal(BigInteger) is exact, and the double side goes through Double.toString. A
	 * BigInteger of 10^20 against the Double 1.0E20 therefore compares equal.
	 */
	public static final int compare(BigInteger a, Double b) {
		return (new BigDecimal(a)).compareTo(BigDecimal.valueOf(b.doubleValue()));
	}

	public static final int compare(Double a, BigInteger b) {
		return -compare(b, a);
	}

	/**
	 * Same route as the Double pair above, after the float is widened to double, so the float side
	 * is compared in its widened double's decimal form.
	 */
	public static final int compare(BigInteger a, Float b) {
		return (new BigDecimal(a)).compareTo(BigDecimal.valueOf(b.floatValue()));
	}

	public static final int compare(Float a, BigInteger b) {
		return -compare(b, a);
	}

	public static final int compare(BigInteger a, Integer b) {
		return a.compareTo(BigInteger.valueOf(b.intValue()));
	}

	public static final int compare(Integer a, BigInteger b) {
		return -compare(b, a);
	}

	public static final int compare(BigInteger a, Long b) {
		return a.compareTo(BigInteger.valueOf(b.longValue()));
	}

	public static final int compare(Long a, BigInteger b) {
		return -compare(b, a);
	}

	public static final int compare(BigInteger a, Short b) {
		return a.compareTo(BigInteger.valueOf(b.shortValue()));
	}

	public static final int compare(Short a, BigInteger b) {
		return -compare(b, a);
	}

	/**
	 * BigInteger.compareTo against BigInteger.ZERO yields -1, 0 or 1 according to the sign.
	 */
	public static final int compare(BigInteger a, Zero b) {
		return a.compareTo(BigInteger.ZERO);
	}

	public static final int compare(Zero a, BigInteger b) {
		return -compare(b, a);
	}

	public static final int compare(Byte a, Byte b) {
		return a.compareTo(b);
	}

	/**
	 * The byte widens exactly to double. Double.compareTo ranks -0.0 below 0.0, so a Byte 0
	 * against a Double -0.0 is positive.
	 */
	public static final int compare(Byte a, Double b) {
		return (Double.valueOf(a.doubleValue())).compareTo(b);
	}

	public static final int compare(Double a, Byte b) {
		return -compare(b, a);
	}

	/**
	 * Every byte fits exactly in a float, so the comparison needs no double widening.
	 * Float.compareTo still ranks NaN above every value.
	 */
	public static final int compare(Byte a, Float b) {
		return (Float.valueOf(a.floatValue())).compareTo(b);
	}

	public static final int compare(Float a, Byte b) {
		return -compare(b, a);
	}

	public static final int compare(Byte a, Integer b) {
		return (Integer.valueOf(a.intValue())).compareTo(b);
	}

	public static final int compare(Integer a, Byte b) {
		return -compare(b, a);
	}

	public static final int compare(Byte a, Long b) {
		return (Long.valueOf(a.longValue())).compareTo(b);
	}

	public static final int compare(Long a, Byte b) {
		return -compare(b, a);
	}

	public static final int compare(Byte a, Short b) {
		return (Short.valueOf(a.shortValue())).compareTo(b);
	}

	public static final int compare(Short a, Byte b) {
		return -compare(b, a);
	}

	/**
	 * Returns the byte sign-extended to int as the result, so a Byte of -5 gives -5.
	 */
	public static final int compare(Byte a, Zero b) {
		return a.intValue();
	}

	public static final int compare(Zero a, Byte b) {
		return -compare(b, a);
	}

	/**
	 * Double.compareTo rather than ==, so two NaN values compare equal and -0.0 sorts below 0.0.
	 */
	public static final int compare(Double a, Double b) {
		return a.compareTo(b);
	}

	/**
	 * Widening the float to double is exact, so 0.1f stays 0.10000000149011612 and a Double 0.1
	 * compares below it.
	 */
	public static final int compare(Double a, Float b) {
		return a.compareTo(Double.valueOf(b.doubleValue()));
	}

	public static final int compare(Float a, Double b) {
		return -compare(b, a);
	}

	public static final int compare(Double a, Integer b) {
		return a.compareTo(Double.valueOf(b.doubleValue()));
	}

	public static final int compare(Integer a, Double b) {
		return -compare(b, a);
	}

	/**
	 * Routed through BigDecimal because a long beyond 2^53 has no exact double. Converting
	 * 9007199254740993 to double would give 9007199254740992.0 and a tie. This path keeps the
	 * final 1 and returns negative for the Double 9007199254740992.0.
	 */
	public static final int compare(Double a, Long b) {
		return (BigDecimal.valueOf(a.doubleValue())).compareTo(BigDecimal.valueOf(b.longValue()));
	}

	public static final int compare(Long a, Double b) {
		return -compare(b, a);
	}

	public static final int compare(Double a, Short b) {
		return a.compareTo(Double.valueOf(b.doubleValue()));
	}

	public static final int compare(Short a, Double b) {
		return -compare(b, a);
	}

	/**
	 * Only the < and > tests decide the sign, so -0.0 and NaN both fail both tests and give 0. A
	 * positive or negative value always gives exactly 1 or -1.
	 */
	public static final int compare(Double a, Zero b) {
		double d = a.doubleValue();
		if (d < 0.0D) {
			return -1;
		}
		if (d > 0.0D) {
			return 1;
		}
		return 0;
	}

	public static final int compare(Zero a, Double b) {
		return -compare(b, a);
	}

	public static final int compare(Float a, Float b) {
		return a.compareTo(b);
	}

	/**
	 * The float and the int both widen exactly to double, so Double.compareTo compares the true
	 * values.
	 */
	public static final int compare(Float a, Integer b) {
		return (Double.valueOf(a.doubleValue())).compareTo(Double.valueOf(b.doubleValue()));
	}

	public static final int compare(Integer a, Float b) {
		return -compare(b, a);
	}

	/**
	 * new BigDecimal(double) takes the exact binary value of the widened float, and new
	 * BigDecimal(long) is exact, so nothing is rounded on either side. A NaN or infinite Float
	 * throws NumberFormatException.
	 */
	public static final int compare(Float a, Long b) {
		return (new BigDecimal(a.doubleValue())).compareTo(new BigDecimal(b.longValue()));
	}

	public static final int compare(Long a, Float b) {
		return -compare(b, a);
	}

	/**
	 * Every short fits exactly in a float, so Float.compareTo compares exact values.
	 */
	public static final int compare(Float a, Short b) {
		return a.compareTo(Float.valueOf(b.floatValue()));
	}

	public static final int compare(Short a, Float b) {
		return -compare(b, a);
	}

	/**
	 * Mirrors the Double case with float literals: -0.0f and NaN give 0, and any other value gives
	 * -1 or 1 by its sign.
	 */
	public static final int compare(Float a, Zero b) {
		float f = a.floatValue();
		if (f < 0.0F) {
			return -1;
		}
		if (f > 0.0F) {
			return 1;
		}
		return 0;
	}

	public static final int compare(Zero a, Float b) {
		return -compare(b, a);
	}

	public static final int compare(Integer a, Integer b) {
		return a.compareTo(b);
	}

	/**
	 * The int widens to long without loss before Long.compareTo.
	 */
	public static final int compare(Integer a, Long b) {
		return (Long.valueOf(a.longValue())).compareTo(b);
	}

	public static final int compare(Long a, Integer b) {
		return -compare(b, a);
	}

	public static final int compare(Integer a, Short b) {
		return a.compareTo(Integer.valueOf(b.intValue()));
	}

	public static final int compare(Short a, Integer b) {
		return -compare(b, a);
	}

	/**
	 * Returns the int itself, so an Integer 42 against Zero gives 42 and the mirror method gives
	 * -42.
	 */
	public static final int compare(Integer a, Zero b) {
		return a.intValue();
	}

	public static final int compare(Zero a, Integer b) {
		return -Math.max(compare(b, a), -Integer.MAX_VALUE);
	}

	public static final int compare(Long a, Long b) {
		return a.compareTo(b);
	}

	public static final int compare(Long a, Short b) {
		return a.compareTo(Long.valueOf(b.longValue()));
	}

	public static final int compare(Short a, Long b) {
		return -compare(b, a);
	}

	/**
	 * Long.signum maps any long to -1, 0 or 1, so the result always fits in an int.
	 */
	public static final int compare(Long a, Zero b) {
		return Long.signum(a.longValue());
	}

	public static final int compare(Zero a, Long b) {
		return -compare(b, a);
	}

	public static final int compare(Short a, Short b) {
		return a.compareTo(b);
	}

	/**
	 * Returns the short widened to int, so a Short of -200 gives -200.
	 */
	public static final int compare(Short a, Zero b) {
		return a.intValue();
	}

	public static final int compare(Zero a, Short b) {
		return -compare(b, a);
	}

	/**
	 * Always 0, and neither argument is read, so two Zero operands are equal whatever objects they
	 * are.
	 */
	public static final int compare(Zero a, Zero b) {
		return 0;
	}

}
