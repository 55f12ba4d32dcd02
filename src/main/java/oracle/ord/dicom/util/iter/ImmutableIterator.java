package oracle.ord.dicom.util.iter;

import java.util.Iterator;

/**
 * A {@link FilterIterator} that throws {@link UnsupportedOperationException}s for the {@link #remove()}
 * method.
 *
 * @param <E> The type of elements returned
 */
public class ImmutableIterator<E> extends FilterIterator<E> {
    public ImmutableIterator(final Iterator<E> iter) { super(iter); }

    public static <E> ImmutableIterator<E> newInstance(final Iterator<E> iter) {
        return new ImmutableIterator<E>(iter);
    }

    @Override public void remove() { throw new UnsupportedOperationException(); }
}
