package oracle.ord.dicom.util;

/**
 * A {@link Lazy} is an object which acts upon {@link #force} to provide an object of
 * type {@code T}. Initialization of the underlying object may be deferred,
 * but it is up to each implementation to provide this functionality.
 *
 * @param <T> Type of object this class acts upon
 */
public interface Lazy<T> {

    /**
     * Generates the internally contained object via the provided mechanism.
     *
     * @return Object generated internally by this {@code Lazy}
     */
    T force();

}
