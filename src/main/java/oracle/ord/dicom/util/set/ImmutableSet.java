package oracle.ord.dicom.util.set;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

import oracle.ord.dicom.util.iter.ImmutableIterator;

/**
 * A read-only view of a set: it follows the set it wraps, and every
 * mutator throws {@link UnsupportedOperationException}.
 */
public class ImmutableSet<E> extends AbstractSet<E> {
  private final Set<E> set;

  public ImmutableSet(final Set<E> set) {
    this.set = set;
  }

  @Override public Iterator<E> iterator() { return new ImmutableIterator<E>(set.iterator()); }
  @Override public int size() { return set.size(); }
  @Override public boolean contains(Object o) { return set.contains(o); }
  @Override public boolean add(E e) { throw new UnsupportedOperationException(); }
  @Override public boolean remove(Object o) { throw new UnsupportedOperationException(); }
  @Override public void clear() { throw new UnsupportedOperationException(); }
}
