/*
 * Wraps a ListIterator so that every operation first calls validator.ensureValid with its key and
 * only then passes the call on. Unlike InvalidatingListIterator, add, set and remove here never
 * call invalidate themselves. An iterator made earlier is judged only by what the shared validator
 * says about its key.
 */
package oracle.ord.dicom.util.iter;

import java.util.ListIterator;

import oracle.ord.dicom.util.ModificationValidator;

/**
 * A {@link FilterListIterator} that is invalidated if their {@link ModificationValidator} becomes
 * invalid.
 *
 * @param <E> The type of things iterated over.
 */
public class ValidatingListIterator<E> extends FilterListIterator<E> {
    private final ModificationValidator validator;
    private final ModificationValidator.Key validationKey;

    public ValidatingListIterator(final ListIterator<E> iter, final ModificationValidator validator,
                                  final ModificationValidator.Key validationKey)
    {
        // Keeps the validator and the key that each call checks.
        super(iter); this.validator = validator; this.validationKey = validationKey;
    }

    public static <E> ValidatingListIterator<E> newInstance(final ListIterator<E> iter,
                                                            final ModificationValidator validator,
                                                            final ModificationValidator.Key validationKey)
    {
        return new ValidatingListIterator<E>(iter, validator, validationKey);
    }

    @Override
    public void add(final E e) { validator.ensureValid(validationKey); iter.add(e); }

    @Override
    public void set(final E e) { validator.ensureValid(validationKey); iter.set(e); }

    @Override
    public void remove() { validator.ensureValid(validationKey); iter.remove(); }

    @Override
    public boolean hasNext() { validator.ensureValid(validationKey); return super.hasNext(); }

    @Override
    public E next() { validator.ensureValid(validationKey); return super.next(); }

    @Override
    public int nextIndex() { validator.ensureValid(validationKey); return iter.nextIndex(); }

    @Override
    public boolean hasPrevious() { validator.ensureValid(validationKey); return super.hasPrevious(); }

    @Override
    public E previous() { validator.ensureValid(validationKey); return super.previous(); }

    @Override
    public int previousIndex() { validator.ensureValid(validationKey); return iter.previousIndex(); }
}
