package oracle.ord.dicom.util.cast;

/**
 * A runtime cast.
 * 
 * Because generic types are erased at runtime, the target class is
 * supplied explicitly and used to perform a checked downcast.
 */

public final class RuntimeCast <B, A> implements CastUtility<B, A> {

  private final Class<? extends B> type;

  public RuntimeCast (Class<? extends B> type)
  {
    if (type == null) {
      throw new IllegalArgumentException ("The class must be non-null!");
    }
    this.type = type;  
  }

  /**
   * Casts a value of type `A` to a value of type `B`.
   *
   * @param value The value to cast.
   * @return      The cast value
   */
  public final B cast (A value) {
    return this.type.cast(value);
  }
}
