/*
 * Joins a sequence of iterators into one, returning every element of each in order. Before each
 * hasNext and next, the private current() helper moves past inner iterators that are used up, so
 * an empty inner iterator is skipped and does not end the walk. remove is sent to whichever inner
 * iterator produced the last element.
 */
package oracle.ord.dicom.util.iter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class CompositeIterator<T> implements Iterator<T> {
    /**
     * current is the inner iterator now being read, and null once all are used up; lastCurrent is
     * the one that returned the last element, and it is cleared after remove so that a second
     * remove fails.
     */
    private Iterator<T> current = null, lastCurrent = null;
    private final Iterator<Iterator<T>> iters;

    public CompositeIterator(final Iterator<Iterator<T>> iters) {
        this.iters = iters;
        // Priming here pulls inner iterators at construction, so a null inner iterator found
        // before the first non-empty one already throws from the constructor.
        current();
    }

    /**
     * Construct a new {@link CompositeIterator} from a sequential list of {@link Iterator}s.
     *
     * @param iters The {@link Iterator}s to turn into a single coherent {@link CompositeIterator}.
     */
    public CompositeIterator(final Iterator<T>... iters) {
        this(Arrays.asList(iters).iterator());
    }

    public static <T> CompositeIterator<T> newInstance(final Iterator<T> i1, final Iterator<T> i2) {
        return new CompositeIterator<T>(i1, i2);
    }

    @Override public boolean hasNext() {
        final Iterator<T> current = current();
        return (current != null && current.hasNext());
    }

    @Override
    public T next() {
        final Iterator<T> current = current();
        if (current == null) {
            throw new NoSuchElementException();
        } else {
            lastCurrent = current;
            return current.next();
        }
    }

    @Override
    public void remove() {
        if (lastCurrent == null) {
            throw new IllegalStateException();
        } else {
            lastCurrent.remove();
            lastCurrent = null;
        }
    }

    private Iterator<T> current() {
        // Example: with inner iterators [a], [], [b], once a has been read this loop skips the
        // empty one and stops on [b]; when iters has nothing left, current is set to null to mean
        // exhausted.
        if (current == null || !current.hasNext()) {
            while (true) {
                if (iters.hasNext()) {
                    current = iters.next();
                    if (current == null) {
                        // A null inner iterator is refused rather than skipped.
                        throw new IllegalStateException();
                    } else {
                        if (current.hasNext()) {
                            break;
                        }
                    }
                } else {
                    current = null; break;
                }
            }
        }
        return current;
    }
}
