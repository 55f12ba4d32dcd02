package oracle.ord.dicom.util.set;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import oracle.ord.dicom.util.ModificationValidator;
import oracle.ord.dicom.util.iter.InvalidatingIterator;
import oracle.ord.dicom.util.iter.ValidatingIterator;

/**
 * A {@link CopySet} which performs {@link #getCopy()} with low performance
 * penalty on the "read-only" accessor methods, but throws a
 * {@link java.util.ConcurrentModificationException} if any of the underlying
 * accessor methods occurs while the {@link Set} returned by
 * {@link #getCopy()} is accessed.
 * 
 * <p>
 * 
 * If one of the modification operations is invoked, then further interactions
 * with the view returned by a previous call to {@link #getCopy()} on this set
 * will throw a {@link java.util.ConcurrentModificationException} if any of its
 * accessor methods, including its iterators, are used.
 * 
 * </p>
 * 
 * <p>
 * 
 * Also, please note that iterating over the {@link Set} returned by
 * {@link #getCopy()} may not follow the same order as the iterator on this set,
 * as that is specified as being undefined in {@link Set}.
 * 
 * </p>
 * 
 * @param <E>
 *            The type of the Elements
 */
public class LightweightCopySet<E> extends FilterSet<E> implements CopySet<E> {
	private final ModificationValidator validator = new ModificationValidator();

	/**
	 * Create a new LightweightCopySet from a base set.
	 * 
	 * @param set
	 *            The base set. This class will not take ownership of this set -
	 *            that is, the intended operation is that the contained set is
	 *            not exposed anywhere else
	 */
	public LightweightCopySet(final Set<E> set) {
		super(set);
	}

	/**
	 * @see oracle.ord.dicom.util.set.CopySet#getCopy()
	 */
	@Override
	public Set<E> getCopy() {
		return new CopyOfSet();
	}

	/**
	 * @see java.util.Set#add(java.lang.Object)
	 */
	@Override
	public boolean add(final E e) {
		validator.invalidate();
		return super.add(e);
	}

	/**
	 * @see java.util.Set#addAll(java.util.Collection)
	 */
	@Override
	public boolean addAll(final Collection<? extends E> c) {
		validator.invalidate();
		return super.addAll(c);
	}

	/**
	 * @see java.util.Set#clear()
	 */
	@Override
	public void clear() {
		validator.invalidate();
		super.clear();
	}

	/**
	 * @see java.util.Set#iterator()
	 */
	@Override
	public Iterator<E> iterator() {
		return new InvalidatingIterator<E>(super.iterator(), validator);
	}

	/**
	 * @see java.util.Set#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(final Object o) {
		validator.invalidate();
		return super.remove(o);
	}

	/**
	 * @see java.util.Set#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(final Collection<?> c) {
		validator.invalidate();
		return super.removeAll(c);
	}

	/**
	 * @see java.util.Set#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(final Collection<?> c) {
		validator.invalidate();
		return super.retainAll(c);
	}

	/**
	 * @see java.util.Set#toArray()
	 */
	@Override
	public Object[] toArray() {
		return super.toArray();
	}

	/**
	 * @see java.util.Set#toArray(T[])
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		return super.toArray(a);
	}

	private Set<E> getSet() {
		return this.set;
	}

	private class CopyOfSet extends ImmutableSet<E> {
		private final ModificationValidator.Key validationKey;

		/**
		 * Construct an unmodifiable view of set.
		 */
		private CopyOfSet() {
			super(getSet());
			this.validationKey = validator.getKey();
		}

		/**
		 * @see oracle.ord.dicom.util.set.ImmutableSet#contains(java.lang.Object)
		 */
		@Override
		public boolean contains(Object o) {
			validator.ensureValid(this.validationKey);
			return super.contains(o);
		}

		/**
		 * @see oracle.ord.dicom.util.set.ImmutableSet#containsAll(java.util.Collection)
		 */
		@Override
		public boolean containsAll(final Collection<?> c) {
			validator.ensureValid(this.validationKey);
			return super.containsAll(c);
		}

		/**
		 * @see oracle.ord.dicom.util.set.ImmutableSet#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			validator.ensureValid(this.validationKey);
			return super.equals(o);
		}

		/**
		 * @see oracle.ord.dicom.util.set.ImmutableSet#hashCode()
		 */
		@Override
		public int hashCode() {
			validator.ensureValid(this.validationKey);
			return super.hashCode();
		}

		/**
		 * @see oracle.ord.dicom.util.set.ImmutableSet#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			validator.ensureValid(this.validationKey);
			return super.isEmpty();
		}

		/**
		 * @see oracle.ord.dicom.util.set.ImmutableSet#iterator()
		 */
		@Override
		public Iterator<E> iterator() {
			validator.ensureValid(this.validationKey);
			return new ValidatingIterator<E>(super.iterator(), validator,
					this.validationKey);
		}

		/**
		 * @see oracle.ord.dicom.util.set.ImmutableSet#size()
		 */
		@Override
		public int size() {
			validator.ensureValid(this.validationKey);
			return super.size();
		}

		/**
		 * @see oracle.ord.dicom.util.set.ImmutableSet#toArray()
		 */
		@Override
		public Object[] toArray() {
			validator.ensureValid(this.validationKey);
			return super.toArray();
		}

		/**
		 * @see oracle.ord.dicom.util.set.ImmutableSet#toArray(T[])
		 */
		@Override
		public <T> T[] toArray(T[] a) {
			validator.ensureValid(this.validationKey);
			return super.toArray(a);
		}

	}

}
