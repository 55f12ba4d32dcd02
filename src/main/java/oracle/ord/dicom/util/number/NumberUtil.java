package oracle.ord.dicom.util.number;

import oracle.ord.dicom.util.number.operation.NumberAddOp;
import oracle.ord.dicom.util.number.operation.NumberAndOp;
import oracle.ord.dicom.util.number.operation.NumberDivOp;
import oracle.ord.dicom.util.number.operation.NumberModOp;
import oracle.ord.dicom.util.number.operation.NumberMulOp;
import oracle.ord.dicom.util.number.operation.NumberSubOp;

/**
 * Provides the basic arithmetic operations for in-the-spirit AutoNumbers.
 */
public class NumberUtil {

    /**
     * Represents the value 1 as an integer.
     */
    public static NumberValue<?> ONE = IntegerValue.valueOf(1);

    /**
     * Adds two AutoNumbers.
     * 
     * @param v1
     *            The first number.
     * @param v2
     *            The second number.
     * @return The result of the addition.
     */
    public static NumberValue<?> add( NumberValue<?> v1, NumberValue<?> v2 ) {
        return NumberArithmetic.doOp( NumberAddOp.instance, v1, v2 );
    }

    /**
     * Subtracts two AutoNumbers.
     * 
     * @param v1
     *            first number to subtract.
     * @param v2
     *            second number to subtract.
     * @return The result of the subtraction.
     */
    public static NumberValue<?> subtract( NumberValue<?> v1, NumberValue<?> v2 ) {
        return NumberArithmetic.doOp( NumberSubOp.instance, v1, v2 );
    }

    /**
     * Perfoms the bitwise and-operation on two numbers.
     * 
     * @param v1
     *            The first AutoNumber for the & operation.
     * @param v2
     *            The second AutoNumber for the & operation.
     * @return The result of the operation.
     */
    public static NumberValue<?> and( NumberValue<?> v1, NumberValue<?> v2 ) {
        return NumberArithmetic.doOp( NumberAndOp.instance, v1, v2 );
    }

    /**
     * Multiplies two AutoNumbers.
     * 
     * @param v1
     *            The first number to multiply.
     * @param v2
     *            The second number to multiply.
     * @return The result of the multiplication.
     */
    public static NumberValue<?> multiply( NumberValue<?> v1, NumberValue<?> v2 ) {
        return NumberArithmetic.doOp( NumberMulOp.instance, v1, v2 );
    }

    /**
     * Divides two AutoNumbers.
     * 
     * @param v1
     *            The numerator.
     * @param v2
     *            The denominator.
     * @return v1 / v2
     */
    public static NumberValue<?> divide( NumberValue<?> v1, NumberValue<?> v2 ) {
        return NumberArithmetic.doOp( NumberDivOp.instance, v1, v2 );
    }

    /**
     * Gets the modulus of two numbers.
     * 
     * @param v1
     *            First number.
     * @param v2
     *            Second number
     * @return v1 mod v2
     */
    public static NumberValue<?> mod( NumberValue<?> v1, NumberValue<?> v2 ) {
        return NumberArithmetic.doOp( NumberModOp.instance, v1, v2 );
    }

    /**
     * Determines if a NumberValue is odd.
     * 
     * @param v
     *            The value to test.
     * @return <code>true</code> if the value is an odd integral value.
     */
    public static boolean isOdd( NumberValue<?> v ) {
        return NumberCompare.compare( and( v, ONE ), ONE ) == 0;
    }

    /**
     * Determines if a NumberValue is even.
     * 
     * @param v
     *            The value to test.
     * @return <code>true</code> if the value is not odd.
     */
    public static boolean isEven( NumberValue<?> v ) {
        return !isOdd( v );
    }

    public static boolean isNegative( NumberValue<?> v ) {
        return NumberCompare.compare( v, ZeroValue.instance ) < 0;
    }

    /**
     * Converts a number value to an integer.
     */
    public static Integer toInteger( NumberValue<?> v ) {
        return ( (IntegerValue) v.castTo( NumberType.INTEGER ) ).getValue();
    }

    /**
     * Converts a number value to a long.
     */
    public static Long toLong( NumberValue<?> v ) {
        return ( (LongValue) v.castTo( NumberType.LONG ) ).getValue();
    }

}
