package oracle.ord.dicom.util.set;

import oracle.ord.dicom.util.list.StringCharList;

/**
 * {@link Trie} which uses Strings as the key.
 * 
 * <p>
 * 
 * See {@link Trie} for details on generic functionality.
 * 
 * </p>
 * 
 * @param <V>
 *            The value type.
 */
public class StringTrie<V> extends Trie<Character, V> {

	/**
	 * Get a list interface to a String.
	 * 
	 * @param s
	 *            The source string.
	 * @return A list of the characters of s.
	 */
	private static StringCharList listOf(final String s) {
		return new StringCharList(s);
	}

	/**
	 * Get the value mapped by the string of characters s.
	 * 
	 * @param s
	 *            The string mapping to a sequence of trie elements.
	 * @return The value associated with that string.
	 */
	public V get(final String s) {
		return get(listOf(s));
	}

	public V put(final String s, final V v) {
		return put(listOf(s), v);
	}

	public V remove(final String s) {
		return remove(listOf(s));
	}

}
