/*
 * Maps each supported Number class to one constant, and ranks those constants by how wide a value
 * they can hold. The constructor stores each class. The static block then fills classMap from
 * values(), so ofClass can turn a runtime class back into its constant. The Precision comparator
 * dispatches on the first type to a helper that rates the second type against it. A positive
 * result means the first type is wider, and pairs that cannot be ranked exactly throw
 * UnsupportedOperationException.
 */
package oracle.ord.dicom.util.number;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides the type information about a number.
 */
public enum NumberType {
    /**
     * Atomic types share a rank with their plain counterparts: compare(ATOMIC_INTEGER, INTEGER)
     * and compare(ATOMIC_LONG, LONG) both give 0.
     */
    ATOMIC_INTEGER( AtomicInteger.class ),
    ATOMIC_LONG( AtomicLong.class ),
    BIG_DECIMAL( BigDecimal.class ),
    BIG_INTEGER( BigInteger.class ),
    BYTE( Byte.class ),
    DOUBLE( Double.class ),
    FLOAT( Float.class ),
    INTEGER( Integer.class ),
    LONG( Long.class ),
    SHORT( Short.class ),
    ZERO (Zero.class);

    /**
     * A comparator that determines which number type is, if you will, larger. Throws an exception if numbers aren't
     * comparable.
     */
    public static final Comparator<NumberType> Precision = new Comparator<NumberType>() {
        @Override
        public int compare( NumberType t1, NumberType t2 ) {
            // Each helper answers from the first type's point of view. For example, compare(SHORT,
            // INTEGER) goes to compareShort(INTEGER), falls to its default and returns -1, so
            // INTEGER is the wider type.
            switch ( t1 ) {
            case ATOMIC_INTEGER:
            case INTEGER:
                return compareInteger( t2 );
            case ATOMIC_LONG:
            case LONG:
                return compareLong( t2 );
            case BIG_DECIMAL:
                return compareBigDecimal( t2 );
            case BIG_INTEGER:
                return compareBigInteger( t2 );
            case BYTE:
                return compareByte( t2 );
            case DOUBLE:
                return compareDouble( t2 );
            case FLOAT:
                return compareFloat( t2 );
            case SHORT:
                return compareShort( t2 );
            case ZERO:
                return compareZero( t2 );
            }
            // Every constant has a case above, so this throw only meets the compiler's need for a
            // return, and would fire only for a constant added without a case.
            throw new IllegalStateException();
        }

        // BIG_DECIMAL sits at the top of the order and beats every other type, DOUBLE and FLOAT
        // included.
        private int compareBigDecimal( NumberType t ) {
            if ( t == BIG_DECIMAL ) {
                return 0;
            }
            else {
                return 1;
            }
        }

        private int compareBigInteger( NumberType t ) {
            switch ( t ) {
            case BIG_DECIMAL:
                return -1;
            case BIG_INTEGER:
                return 0;
            case DOUBLE:
            case FLOAT:
                // An unbounded integer and a floating type have no rank in this order, so this
                // pair throws.
                throw new UnsupportedOperationException();
            default:
                return 1;
            }
        }

        private int compareByte( NumberType t ) {
            switch ( t ) {
            case BYTE:
                return 0;
            case ZERO:
                return 1;
            default:
                return -1;
            }
        }

        private int compareDouble( NumberType t ) {
            switch ( t ) {
            case ATOMIC_LONG:
            case LONG:
            case BIG_INTEGER:
                // A double cannot hold every long exactly and a long holds no fractions, so these
                // pairs are left unranked.
                throw new UnsupportedOperationException();
            case BIG_DECIMAL:
                return -1;
            case DOUBLE:
                return 0;
            default:
                return 1;
            }
        }

        private int compareFloat( NumberType t ) {
            switch ( t ) {
            case ATOMIC_INTEGER:
            case INTEGER:
            case ATOMIC_LONG:
            case LONG:
            case BIG_INTEGER:
                // A float's 24-bit mantissa cannot hold every int or long exactly, so these pairs
                // throw; SHORT and BYTE fall to the default and rank below FLOAT.
                throw new UnsupportedOperationException();
            case BIG_DECIMAL:
                return -1;
            case DOUBLE:
                return -1;
            case FLOAT:
                return 0;
            default:
                return 1;
            }
        }

        private int compareInteger( NumberType t ) {
            switch ( t ) {
            case ATOMIC_INTEGER:
                return 0;
            case ATOMIC_LONG:
            case LONG:
                return -1;
            case BIG_DECIMAL:
                return -1;
            case BIG_INTEGER:
                return -1;
            // Any int fits exactly in a double's 53-bit mantissa, so DOUBLE counts as wider, while
            // FLOAT does not and throws.
            case DOUBLE:
                return -1;
            case FLOAT:
                throw new UnsupportedOperationException();
            case INTEGER:
                return 0;
            default:
                return 1;
            }
        }

        private int compareLong( NumberType t ) {
            switch ( t ) {
            case ATOMIC_LONG:
            case LONG:
                return 0;
            case BIG_DECIMAL:
                return -1;
            case BIG_INTEGER:
                return -1;
            case DOUBLE:
                throw new UnsupportedOperationException();
            case FLOAT:
                throw new UnsupportedOperationException();
            default:
                return 1;
            }
        }

        private int compareShort( NumberType t ) {
            switch ( t ) {
            case BYTE:
            case ZERO:
                // The smallest types order as ZERO < BYTE < SHORT, and SHORT ranks below every
                // other type through the default.
                return 1;
            case SHORT:
                return 0;
            default:
                return -1;
            }
        }

        private int compareZero( NumberType t ) {
            if ( t == ZERO ) {
                return 0;
            }
            else {
                return -1;
            }
        }

    };

    private final Class<? extends Number> classType;

    /**
     * The static block below runs after every constant is constructed, so values() is complete
     * when it fills this map; lookups match the exact class only, never a subclass.
     */
    private static final HashMap<Class<? extends Number>, NumberType> classMap = new HashMap<Class<? extends Number>, NumberType>();
    static {
        for ( NumberType type : values() ) {
            classMap.put( type.getClassType(), type );
        }
    }

    private NumberType( Class<? extends Number> classType ) {
        this.classType = classType;
    }

    /**
     * Get the java type of the number.
     */
    public Class<? extends Number> getClassType() {
        return classType;
    }

    /**
     * Gets the numbertype for a given java class.
     */
    public static NumberType ofClass( Class<? extends Number> type ) {
        // An unknown class such as Number.class throws IllegalArgumentException naming it; a null
        // class fails with NullPointerException while building that message.
        if ( classMap.containsKey( type ) == false ) {
            throw new IllegalArgumentException( type.getName() + " is not a NumberType" );
        }
        return classMap.get( type );
    }
}
