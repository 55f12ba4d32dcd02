package oracle.ord.dicom.util.iter;

import java.util.Iterator;

import oracle.ord.dicom.util.ModificationValidator;

/**
 * A {@link FilterIterator} that only throws exceptions in case the {@link #iter} has been modified
 * in any one of its operation methods.
 *
 * @param <E> The type of elements in the underlying {@link #iter}.
 */
public class ValidatingIterator<E> extends FilterIterator<E> {
    private final ModificationValidator validator;
    private final ModificationValidator.Key validationKey;

    public ValidatingIterator(final Iterator<E> iter, final ModificationValidator validator,
                              final ModificationValidator.Key validationKey)
    {
        super(iter);
        this.validator = validator;
        this.validationKey = validationKey;
    }

    public static <E> ValidatingIterator<E> newInstance(final Iterator<E> iter,
                                                        final ModificationValidator validator,
                                                        final ModificationValidator.Key validationKey) {
        return new ValidatingIterator<E>(iter, validator, validationKey);
    }

    @Override
    public void remove() {
        validator.ensureValid(validationKey);
        iter.remove();
    }

    @Override
    public boolean hasNext() {
        validator.ensureValid(validationKey);
        return super.hasNext();
    }

    @Override
    public E next() {
        validator.ensureValid(validationKey);
        return super.next();
    }
}
