package oracle.ord.dicom.util.cast;

/**
 * An interface representing a type cast.
 *
 * @param <A> the type that cast occurs from.
 * @param <B> the type that cast occurs to.
 * By convention, `A` will be the erased type
 */
public interface CastUtility <B, A> {

  /**
   * Perform the cast.
   *
   * @param value     The value to cast.
   * @return          The cast value
   * @throws ClassCastException
   */
  public B cast (A value) throws ClassCastException;

}
