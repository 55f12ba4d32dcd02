package oracle.ord.dicom.util.list;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A read-only list filled lazily from an iterator: elements are taken from
 * the iterator only when they are first asked for, and kept, so the list can
 * be read again.
 */
public class StreamingList<E> extends AbstractList<E> {
  private final Iterator<E> source;
  private final List<E> read = new ArrayList<E>();

  public StreamingList(final Iterator<E> source) {
    this.source = source;
  }

  private boolean readTo(final int index) {
    while (read.size() <= index && source.hasNext())
      read.add(source.next());
    return read.size() > index;
  }

  @Override public E get(final int index) {
    if (index < 0 || !readTo(index))
      throw new IndexOutOfBoundsException(String.valueOf(index));
    return read.get(index);
  }

  @Override public int size() {
    readTo(Integer.MAX_VALUE - 1);
    return read.size();
  }

  @Override public Iterator<E> iterator() {
    return new Iterator<E>() {
      private int next = 0;

      @Override public boolean hasNext() { return readTo(next); }

      @Override public E next() {
        if (!hasNext())
          throw new NoSuchElementException();
        return read.get(next++);
      }
    };
  }
}
