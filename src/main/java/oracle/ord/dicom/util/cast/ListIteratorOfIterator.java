/*
 * Adapts a plain Iterator to the ListIterator interface through one shared stateless instance,
 * which newInstance retypes for any element type. The view forwards hasNext, next and remove to
 * the wrapped iterator. It counts calls to next to report nextIndex and treats the cursor as
 * having no previous element.
 */
package oracle.ord.dicom.util.cast;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Views an Iterator as a forward-only ListIterator.
 * Backward traversal, add and set are not supported.
 */

public class ListIteratorOfIterator <T> implements CastUtility<ListIterator<T>, Iterator<T> >
{

  public static final ListIteratorOfIterator<?> instance = new ListIteratorOfIterator<Object> ();

  private ListIteratorOfIterator () {}

  public static <T> ListIteratorOfIterator <T> newInstance () {
    return (ListIteratorOfIterator <T>) instance;
  }

  public ListIterator<T> cast (final Iterator<T> iter) {
    return new ListIterator<T> () {

      private int pos = 0;

      public boolean hasPrevious () { return false; }

      public boolean hasNext () { return iter.hasNext(); }

      public int nextIndex () { return pos; }

      public T next () {
        ++pos;
        return iter.next ();
      }

      // Stays -1 even after calls to next, which matches hasPrevious returning false.
      public int previousIndex () { return -1; }

      public T previous () { throw new NoSuchElementException (); }

      public void add (T t) { throw new UnsupportedOperationException (); }

      public void set (T t) { throw new UnsupportedOperationException (); }

      public void remove () { iter.remove (); }
    };
  }

}
