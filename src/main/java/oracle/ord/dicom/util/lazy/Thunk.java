package oracle.ord.dicom.util.lazy;

/**
 * Interface for objects that hold a deferred computation, evaluated by {@link #force()}.
 *
 * @param <T> The type of objects that will be lazily computed.
 */
public interface Thunk<T> { T force(); }
