/*
 * Immutable pair of two values with element-wise equality and a "<e1,e2>" string form.
 */
package oracle.ord.dicom.util;

import java.io.Serializable;

/**
 * Tuple2<E1,E2> class.
 *
 */
public class Tuple2<E1,E2> implements Cloneable, Serializable {
    E1 m_e1;
    E2 m_e2;

    /**
     * Constructs <tt>Tuple2(e1, e2)</tt> object.
     *
     * @param e1 the first element of the tuple.
     * @param e2 the second element of the tuple.
     */
    public Tuple2(E1 e1, E2 e2) {
        m_e1 = e1;
        m_e2 = e2;
    }

    /**
     * Returns the first element of the tuple.
     *
     * @return the first element of the tuple.
     */
    public E1 getElem1() {
	return m_e1;
    }

    /**
     * Returns the second element of the tuple.
     *
     * @return the second element of the tuple.
     */    
    public E2 getElem2() {
	return m_e2;
    }

    /**
     * Returns <tt>String</tt> representation of the <tt>Tuple2</tt> object.
     *
     */
    public String toString() {
	// Elements are concatenated through String.valueOf, so a null element prints as "null".
	return new String("<" + m_e1 + "," + m_e2 + ">");
    }

    /**
     * Represents equality of one <tt>Tuple2</tt> object to another.
     * Two instances of Tuple2 are equal if <tt>Elem1</tt> of the first instance 
     * is equal to the <tt>Elem1</tt> of the second instance, and <tt>Elem2</tt>
     * of the first instance is equal to <tt>Elem2</tt> of the second instance.
     *
     * @param obj another <tt>Tuple2</tt> object
     *
     */
    public boolean equals( Object obj ) {
	// Requires obj to be a Tuple2 and this tuple's elements to be non-null, because it casts
	// directly and calls equals on its own elements; elements are compared by equals, not
	// identity.
	Tuple2 that = (Tuple2) obj;
	return (m_e1.equals(that.m_e1) && m_e2.equals(that.m_e2) );
    }

    /**
     * Returns a hash code consistent with <tt>equals</tt>.
     *
     */
    public int hashCode() {
	return 31 * (m_e1 == null ? 0 : m_e1.hashCode()) + (m_e2 == null ? 0 : m_e2.hashCode());
    }

    // Should never be used.
    private Tuple2() {
    }
}
