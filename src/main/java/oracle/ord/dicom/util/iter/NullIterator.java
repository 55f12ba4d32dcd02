/*
 * Iterates over nothing: hasNext is always false, next throws NoSuchElementException, and remove
 * throws IllegalStateException.
 */
package oracle.ord.dicom.util.iter;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class NullIterator<E> implements Iterator<E> {
  @Override public boolean hasNext() { return false; }
  @Override public E next() { throw new NoSuchElementException(); }
  @Override public void remove() { throw new IllegalStateException(); }
}
