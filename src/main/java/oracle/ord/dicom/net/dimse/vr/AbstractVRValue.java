/*
 * Base for VR values that keeps the VR and derives the multiplicity, the single value and the
 * string form from the list a subclass returns from getValues(). Each of these recomputes from
 * getValues() on every call, so nothing is cached here.
 */
package oracle.ord.dicom.net.dimse.vr;

import java.util.Iterator;
import java.util.List;

import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.cast.SafeCast;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * An abstract DICOM Value Representation.
 * 
 * 
 */
public abstract class AbstractVRValue<T> implements VRValue<T> {

    // Note: Immutable

    private final VR vr;

    protected AbstractVRValue(VR vr) {
        this.vr = vr;
    }

    /**
     * {@inheritDoc}
     */
    public VR getValueRepresentation() {
        return vr;
    }

    /**
     * {@inheritDoc}
     */
    public NumberValue<?> getValueMultiplicity() {
        // Multiplicity is the current list size, so three elements give 3 and an empty list gives
        // 0.
        return IntegerValue.valueOf(elementCount());
    }

    private int elementCount() {
        return getValues().size();
    }

    /**
     * Returns the first value.
     * 
     * @throws IllegalStateException
     *             If no value exists.
     * @throws IllegalArgumentException
     *             If more than one value exists.
     */
    public T getValue() {
        // The second hasNext check proves there is exactly one element without walking the rest of
        // the list.
        Iterator<T> iter = getValues().iterator();
        if (!iter.hasNext())
            throw new IllegalStateException("VM = 0");
        T ret = iter.next();
        if (iter.hasNext())
            throw new IllegalArgumentException("VM > 1");
        return ret;
    }

    protected CastUtility<?, T> getCast() {
        // Unchecked cast of the shared SafeCast utility, with its source type left as a wildcard
        // so toString can pass any element through it.
        return (CastUtility<?, T>) SafeCast.getSafeCast();
    }

    @Override
    /**
     * {@inheritDoc}
     */
    public String toString() {
        StringBuilder ret = new StringBuilder();
        appendList(getValues(), getCast(), ret);
        return ret.toString();
    }

    /**
     * Each element is passed through the cast, and the separator is empty before the first one, so
     * values a and b give "[a, b]" and an empty list gives "[]".
     */
    static <T> void appendList(List<T> l, CastUtility<?, T> cast,
            StringBuilder builder) {
        Iterator<T> iter = l.iterator();
        String sep = "";
        builder.append("[");
        while (iter.hasNext()) {
            builder.append(sep);
            T next = iter.next();
            Object castNext = cast.cast(next);
            builder.append(castNext);
            sep = ", ";
        }
        builder.append("]");
    }

}
