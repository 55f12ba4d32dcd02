package oracle.ord.dicom.util.set;

import java.util.Set;

/**
 * A {@link Set} which can return a copy of its contents at the time of calling
 * {@link #getCopy()}. One implementation of this is {@link LightweightCopySet}.
 * 
 * @param <E>
 *            The element type.
 */
public interface CopySet<E> extends Set<E> {
	/**
	 * Returns a copy of this set. The copy is a view where no additional items
	 * can be put into the set, and the contents of the copied set should not
	 * change. However, the contents of the original {@link CopySet} may change.
	 * 
	 * @return A set containing the contents of this set at the time of calling.
	 */
	public Set<E> getCopy();
}
