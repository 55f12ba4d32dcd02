/*
 * Singleton Number whose every primitive view, and its text form, is zero, letting ZeroValue carry
 * a real Number with no stored state.
 */
package oracle.ord.dicom.util.number;

/**
 * Represents the value 0, when you need a number but have nothing to put in it.
 */
public final class Zero extends Number{
    /**
     * The private constructor makes this the only instance, so identity comparison against it
     * holds.
     */
    public static final Zero instance = new Zero();
    private Zero(){}
    
    public String toString(){
        return "0";
    }
    /**
     * Typed zero constants for callers that need a primitive literal rather than a Zero.
     */
    public static final byte BYTE_ZERO = 0x00;
    public static final double DOUBLE_ZERO = 0.0d;
    public static final float FLOAT_ZERO = 0.0f;
    public static final int INT_ZERO  = 0;
    public static final long LONG_ZERO = 0L;
    public static final short SHORT_ZERO = (short) 0;
    @Override
    public byte byteValue() {
        return 0;
    }
    @Override
    public double doubleValue() {
        return 0.0;
    }
    @Override
    public float floatValue() {
        return 0.0f;
    }
    @Override
    public int intValue() {
        return 0;
    }
    @Override
    public long longValue() {
        return 0L;
    }
    @Override
    public short shortValue() {
        return 0;
    }
}
