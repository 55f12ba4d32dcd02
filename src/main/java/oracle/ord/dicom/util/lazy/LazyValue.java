package oracle.ord.dicom.util.lazy;

/**
 * Base implementation for the lazy value template classes.  The get method is used to actually fetch
 * the value, and the force method computes it only if it hasn't already been done.
 */
public abstract class LazyValue<T> implements Lazy<T> {
    private boolean unevaluated = true;
    private T value;

    @Override public T force() {
        if (unevaluated) {
            this.value = get();
            unevaluated = false;
        }
        return value;
    }

    /**
     * Retrieve the value that is supposed to be lazily computed.
     *
     * @return The value computed by the {@link LazyValue}
     */
    protected abstract T get();
}
