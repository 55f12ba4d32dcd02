/*
 * Passes every Iterator call on to an inner iterator kept in a protected field, as a base that
 * subclasses override to add checks or side effects. A null inner iterator is rejected by the
 * public constructor; the protected one starts with a NullIterator instead.
 */
package oracle.ord.dicom.util.iter;

import java.util.Iterator;

public class FilterIterator<E> implements Iterator<E> {
    protected Iterator<E> iter;

    public FilterIterator(final Iterator<E> iter) {
        if (iter == null) {
            throw new IllegalArgumentException("The inner iterator " +
                                               "must be non-null!");
        }
        this.iter = iter;
    }

    public static <E> FilterIterator<E> newInstance(final Iterator<E> iter) {
        return new FilterIterator<E>(iter);
    }

    protected FilterIterator() {
        iter = new NullIterator<E>();
    }

    @Override public boolean hasNext() { return iter.hasNext(); }
    @Override public E next() { return iter.next(); }
    @Override public void remove() { iter.remove(); }
}
