package oracle.ord.dicom.util.set;

import java.util.Collections;

/**
 * A read-only set of exactly one element.
 */
public class SingletonSet<E> extends ImmutableSet<E> {
  public SingletonSet(final E element) {
    super(Collections.singleton(element));
  }
}
