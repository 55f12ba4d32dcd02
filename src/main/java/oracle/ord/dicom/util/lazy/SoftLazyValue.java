package oracle.ord.dicom.util.lazy;

import java.lang.ref.SoftReference;

/**
 * Represents a lazy value held in a {@link SoftReference} so that the JVM's GC mechanisms can
 * reclaim the value if memory is constrained; it is recomputed on the next force.
 *
 * @param <T> The type of object associated with the lazy computation
 */
public abstract class SoftLazyValue<T> implements Lazy<T> {
    private SoftReference<T> value = null;

    @Override
    public T force() {
        final T cache;
        if (value == null || (cache = value.get()) == null) {
            final T ret = get();
            setValue(ret);
            return ret;
        } else {
            return cache;
        }
    }

    /**
     * Clear the cached value in the {@link SoftReference}, freeing the memory for potential GC.
     */
    public void clear() {
        if (value == null) {
            return;
        } else {
            value.clear();
            value = null;
        }
    }

    private void setValue(final T v) {
        if (v == null) {
            throw new IllegalArgumentException();
        } else {
            value = new SoftReference<T>(v);
        }
    }

    /**
     * Retrieve the value that is supposed to be lazily computed.
     *
     * @return The value computed by the {@link SoftLazyValue}
     */
    protected abstract T get();
}
