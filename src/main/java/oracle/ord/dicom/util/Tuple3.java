/*
 * Immutable triple of three values with element-wise equality and a "<e1,e2,e3>" string form,
 * matching Tuple2's conventions. The fields default to null and are overwritten by the only
 * constructor.
 */
package oracle.ord.dicom.util;

import java.io.Serializable;

/**
 * Tuple3<E1,E2,E3> class.
 *
 */
public class Tuple3<E1,E2,E3> implements Cloneable, Serializable {
    E1 m_e1 = null;
    E2 m_e2 = null;
    E3 m_e3 = null;
    /**
     * Constructs <tt>Tuple3<E1,E2,E3></tt> object.
     *
     * @param e1 the first element of the tuple.
     * @param e2 the second element of the tuple.
     * @param e3 the third element of the tuple.
     */
    public Tuple3(E1 e1, E2 e2, E3 e3) {
        m_e1 = e1;
        m_e2 = e2;
        m_e3 = e3;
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
     * Returns the third element of the tuple.
     *
     * @return the third element of the tuple.
     */
    public E3 getElem3() {
	return m_e3;
    }

    /**
     * Represents equality of one <tt>Tuple3</tt> object to another.
     * Two instances of Tuple3 are equal if <tt>Elem1</tt> of the first instance 
     * is equal to the <tt>Elem1</tt> of the second instance, 
     * <tt>Elem2</tt>
     * of the first instance is equal to <tt>Elem2</tt> of the second instance,
     * and <tt>Elem3</tt> of the first instance is equal to 
     * <tt>Elem3</tt> of a second instance.
     *
     * @param obj another <tt>Tuple3</tt> object
     *
     */
    public boolean equals( Object obj ) {
	// Requires obj to be a Tuple3 and all three of this tuple's elements to be non-null, because
	// it casts without a type check and calls equals on them. Comparison stops at the first
	// unequal element.
	Tuple3 that = (Tuple3) obj;
	return (m_e1.equals(that.m_e1) 
		&& m_e2.equals(that.m_e2) 
		&& m_e3.equals(that.m_e3));
    }

    /**
     * Returns a hash code consistent with <tt>equals</tt>.
     */
    public int hashCode() {
	int h = (m_e1 == null) ? 0 : m_e1.hashCode();
	h = 31 * h + ((m_e2 == null) ? 0 : m_e2.hashCode());
	h = 31 * h + ((m_e3 == null) ? 0 : m_e3.hashCode());
	return h;
    }

    /**
     * Returns <tt>String</tt> representation of the <tt>Tuple3</tt> object.
     */
    public String toString() {
	// Null elements print as "null", so for example a tuple of 1, null and "x" renders as
	// "<1,null,x>".
	return new String("<" + m_e1 + "," + m_e2 + "," + m_e3 + ">");
    }
}
