package oracle.ord.dicom.util.lazy;

/**
 * Interface for a lazy object.  Lazy objects fetch their underlying resources on an
 * as-needed basis, and the <b>force</b> method actually forces that computation to happen.  Note that
 * in implementations with concurrency, the actual computation of the operation may be repeated by all
 * the threads, but once the force method returns, it should be the case that all implementations share
 * an identical, immutable snapshot of the object in question.
 *
 * @param <T> The type of the object that is being lazily materialized
 */
public interface Lazy<T> extends Thunk<T> { @Override T force(); }
