package oracle.ord.dicom.util.lazy;

/**
 * Implements the {@link Lazy} interface for immediate tasks.  Just go ahead and fetch the
 * object to serve as the 'thunk'.
 *
 * @param <T> The type of the eagerly materialized object
 */
public class Eager<T> implements Lazy<T> {
    private final T v;

    public Eager(final T v) { this.v = v; }

    @Override public T force() { return v; }

    public static <T> Eager<T> newInstance(final T v) { return new Eager<T>(v); }
}
