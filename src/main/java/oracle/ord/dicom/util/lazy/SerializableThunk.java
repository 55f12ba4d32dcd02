package oracle.ord.dicom.util.lazy;

import java.io.Serializable;

/**
 * A phantom type useful for marking objects that are both {@link Serializable} and {@link Thunk}s
 * in their own rights.
 *
 * @param <T> The type of the object that is being lazily constructed.
 */
public interface SerializableThunk<T> extends Thunk<T>, Serializable { }
