package oracle.ord.dicom.util.cast;

import java.util.Iterator;

/**
 * Modification to safecast allowing covariant type-inference with iterators
 */

public final class IteratorSafeCast <B, A extends B> implements CastUtility<Iterator<B>, Iterator<A> > {

  private final static IteratorSafeCast<?, ?> instance = new IteratorSafeCast<Object, Object>();

  public static <B, A extends B> IteratorSafeCast <B, A> getSafeCast () {
    return (IteratorSafeCast <B, A>) instance;
  }

  private IteratorSafeCast () {}

  /**
   * Casts an iterator over `A` to an iterator over `B`.
   *
   * @param iter  The iterator to cast.
   * @return      The cast iterator
   */
  public final Iterator<B> cast (Iterator<A> iter) {
    return (Iterator<B>) iter;
  }
}
