package oracle.ord.dicom.util.set;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import oracle.ord.dicom.util.ReflectUtil;

/**
 * Convenience functions for sets.
 */
public class SetUtil {

	/**
	 * Returns true if the set a intersects the set b, and false if the sets are
	 * disjoint.
	 * 
	 * @param <E>
	 *            The type for the elements
	 * @param a
	 *            The first set
	 * @param b
	 *            The second set
	 * @return true if the sets intersect, and false if they do not
	 */
	public static <E> boolean intersects(final Set<E> a, final Set<E> b) {

		// Iterate over the smaller set and look up its elements in the larger
		boolean ret;
		Iterator<E> i;
		Set<E> set;

		if (a.size() < b.size()) {
			i = a.iterator();
			set = b;
		} else {
			i = b.iterator();
			set = a;
		}

		ret = false;
		while (!ret && i.hasNext()) {
			ret = ret || set.contains(i.next());
		}

		return ret;
	}

	/**
	 * Creates a copy of the set s as a {@link HashSet} whose initial capacity
	 * is about half the size of s. Unlike {@link #clone(Set)}, this does not
	 * require inspecting the actual class of s.
	 * 
	 * <p>
	 * 
	 * This copy is "independent" of the set s - that is, the returned set will
	 * not be changed if s changes.
	 * 
	 * </p>
	 * 
	 * @param <E>
	 *            The type for the elements
	 * @param s
	 *            The set which will be copied
	 * @return a copy of the set s
	 */
	public static <E> Set<E> copy(final Set<E> s) {
		Set<E> ret = new HashSet<E>((s.size() + 1) / 2);
		ret.addAll(s);

		return ret;
	}

	/**
	 * Clones a {@link Set} by reflectively invoking the clone method declared
	 * by the actual class of s or by its nearest superclass declaring one.
	 * 
	 * @param <E>
	 *            The type for the elements
	 * @param s
	 *            The set which will be cloned
	 * @return A copy of s, using its implementation's clone method, or null
	 *         if s is null.
	 */
	@SuppressWarnings("unchecked")
	public static <E, S extends Set<E> & Cloneable> S clone(final S s)
			throws IllegalAccessException {

		if (s == null) {
			return null;
		}

		try {
			Class<? extends S> c = ReflectUtil.getClass(s);

			// clone is protected in Object
			Method clone = findClone(c);
			clone.setAccessible(true);

			Object ret = clone.invoke(s, (Object[]) null);

			return c.cast(ret);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Method findClone(final Class<?> c)
			throws NoSuchMethodException {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				return k.getDeclaredMethod("clone", (Class[]) null);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException("clone");
	}

}
