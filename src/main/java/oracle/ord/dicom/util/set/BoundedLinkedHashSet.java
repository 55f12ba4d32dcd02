package oracle.ord.dicom.util.set;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A bounded version of LinkedHashSet. The size of a BoundedLinkedHashSet 
 * cannot exceed the bound specified at construction time.
 * 
 * <p>
 * When {@link #add(Object)} would make the set exceed its bound, the oldest
 * element in iteration order is evicted.
 * </p>
 * 
 * @param <E>
 *            The type for the elements
 */
public class BoundedLinkedHashSet<E> extends LinkedHashSet<E> {
	private final int bound;

	/**
	 * Constructor
	 * 
	 * @param bound
	 *            The maximum size for this collection
	 */
	public BoundedLinkedHashSet(final int bound) {
		super();
		this.bound = bound;
	}

	/**
	 * Constructor
	 * 
	 * @param bound
	 *            The maximum size for this collection
	 * @param c
	 *            The collection whose elements will be added to this one
	 */
	public BoundedLinkedHashSet(final int bound, final Collection<? extends E> c) {
		super();
		this.bound = bound;
		// Added only once the bound is set, since add() depends on it
		addAll(c);
	}

	/**
	 * Constructor
	 * 
	 * @param bound
	 *            The maximum size for this collection
	 * @param initialCapacity
	 *            The initial capacity as specified by
	 *            {@link LinkedHashSet#LinkedHashSet(int)}
	 */
	public BoundedLinkedHashSet(final int bound, final int initialCapacity) {
		super(initialCapacity);
		this.bound = bound;
	}

	/**
	 * Constructor
	 * 
	 * @param bound
	 *            The maximum size for this collection
	 * @param initialCapacity
	 *            The initial capacity as specified by
	 *            {@link LinkedHashSet#LinkedHashSet(int, float)}
	 * @param loadFactor
	 *            The initial load factor as specified by
	 *            {@link LinkedHashSet#LinkedHashSet(int, float)}
	 */
	public BoundedLinkedHashSet(final int bound, final int initialCapacity,
			final float loadFactor) {
		super(initialCapacity, loadFactor);
		this.bound = bound;
	}

	/**
	 * @see java.util.HashSet#add(java.lang.Object)
	 */
	@Override
	public boolean add(final E e) {
		boolean ret = super.add(e);
		if (this.size() > this.bound) {
			Iterator<E> iter = this.iterator();
			iter.next();
			iter.remove();

			// Should never be true
			if (this.size() > this.bound) {
				throw new IllegalStateException();
			}
		}
		return ret;
	}
}
