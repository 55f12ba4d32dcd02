package oracle.ord.dicom.util.iter;

import java.util.ListIterator;

import oracle.ord.dicom.util.ModificationValidator;

/**
 * A {@link ListIterator} that invalidates a {@link ModificationValidator} on operations that may alter
 * the structure of the {@link java.util.List} the {@link ListIterator} is spawned from.
 *
 * @param <E> The type of elements in the {@link java.util.List}
 */
public class InvalidatingListIterator<E> extends FilterListIterator<E> {
    private final ModificationValidator validator;

    public InvalidatingListIterator(final ListIterator<E> iter, final ModificationValidator validator) {
        super(iter);
        this.validator = validator;
    }

    public static <E> InvalidatingListIterator<E> newInstance(final ListIterator<E> iter,
                                                              final ModificationValidator validator)
    {
        return new InvalidatingListIterator<E>(iter, validator);
    }

    @Override public void add(final E e) { iter.add(e); validator.invalidate(); }
    @Override public void remove() { super.remove(); validator.invalidate(); }
    @Override public void set(final E e) { iter.set(e); validator.invalidate(); }
}
