package oracle.ord.dicom.util.iter;

import java.util.Iterator;

import oracle.ord.dicom.util.ModificationValidator;

/**
 * An iterator that invalidates a {@link ModificationValidator} when the underlying target is
 * modified through it.
 *
 * Right now, the only operation that invalidates data is the {@link #remove()} method.
 */
public class InvalidatingIterator<E> extends FilterIterator<E> {
    private final ModificationValidator validator;
    public InvalidatingIterator(final Iterator<E> iter, final ModificationValidator validator) {
        super(iter);
        this.validator = validator;
    }

    public static <E> InvalidatingIterator<E> newInstance(final Iterator<E> iter,
                                                          final ModificationValidator validator)
    {
        return new InvalidatingIterator<E>(iter, validator);
    }

    @Override
    public void remove() {
        super.remove();
        validator.invalidate();
    }
}
