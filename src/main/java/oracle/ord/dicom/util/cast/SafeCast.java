package oracle.ord.dicom.util.cast;

/**
 * A safe cast
 */

public final class SafeCast <B, A extends B> implements CastUtility<B, A> {

  private final static SafeCast<?, ?> instance = new SafeCast<Object, Object>();

  public static <B, A extends B> SafeCast <B, A> getSafeCast () {
    return (SafeCast <B, A>) instance;
  }

  public static <T> SafeCast <T, T> getIdentity () {
    return getSafeCast ();
  }

  private SafeCast () {}

  /**
   * Casts a value of type `A` to a value of type `B`.
   *
   * @param value The value to cast.
   * @return      The cast value
   */
  public final B cast (A value) {
    return (B) value;
  }
}
