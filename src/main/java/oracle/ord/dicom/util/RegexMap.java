/*
 * Implements Map with regular-expression keys: lookups match the whole query string against every
 * key and return the first key, in insertion order, that matches. Entries live in an ordered list,
 * with keyMap holding each key's list index. The keys are joined into one alternation pattern with
 * one capturing group per key, cached and rebuilt lazily. put appends to the cached text when
 * possible, while remove and clear mark it for full regeneration. Iterating entries, keys or
 * values follows insertion order, and re-putting a key moves it to the end.
 */
package oracle.ord.dicom.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Map whose keys are regular expressions; lookups return the value of the
// first key (in insertion order) that matches the given string.
public class RegexMap<V> implements Map<String, V> {
	/**
	* Keeps track of keys to their corresponding indices in the pairs list.
	*/
	private final LinkedHashMap<String, Integer> keyMap;
	
	/**
	* Keeps track of Value-Key pairs in the order they are added.
	*/
	private final ArrayList<Entry<String, V>> pairs;
	/**
	 * Holds the text of the alternation pattern, such as "(a.*)|(ab)"; it is kept in step with
	 * pairs unless rebuildBuf is set.
	 */
	private final StringBuffer composite_regex_buf;
	/**
	 * Set whenever the compiled pattern is stale. It is always true while rebuildBuf is true,
	 * since invalidatePattern sets both and only rebuildPattern clears them.
	 */
	private boolean rebuildPattern;
	private boolean rebuildBuf;
	private Pattern composite_regex;
	
	public RegexMap() {
		composite_regex_buf = new StringBuffer();
		rebuildPattern = rebuildBuf = true;
		composite_regex = null;
		keyMap = new LinkedHashMap<String, Integer>();
		pairs = new ArrayList<Entry<String, V>>();
	}

	public RegexMap(int initialCapacity) {
		composite_regex_buf = new StringBuffer();
		rebuildPattern = rebuildBuf = true;
		composite_regex = null;
		keyMap = new LinkedHashMap<String, Integer>(initialCapacity);
		pairs = new ArrayList<Entry<String, V>>(initialCapacity);
	}


	@Override
	public void clear() {
		// The buffer is cleared as well as the pattern, so nothing stale is left for later
		// appends.
		invalidatePattern(true);
		
		keyMap.clear();
		pairs.clear();
	}


	@Override
	public boolean containsKey(Object key) {
		// Tests whether any key pattern matches the given string, not whether it equals a stored
		// key; for example, with key "a.*", containsKey("abc") is true.
		return getValueForKey((String)key) != null;
	}


	@Override
	public boolean containsValue(Object value) {
		for (Entry<String, V> entry : pairs)
			if (value == null ? entry.getValue() == null : value.equals(entry.getValue()))
				return true;
			
		return false;
	}


	@Override
	public Set<Entry<String, V>> entrySet() {

		LinkedHashSet<Map.Entry<String, V>> tmpSet =
			new LinkedHashSet<Map.Entry<String, V>>(pairs);
		return tmpSet;
	}


	@Override
	public V get(Object key) {
		return get((String) key);
	}
	
	public V get(String key) {
		Entry<String, V> e = getValueForKey(key);
		return e == null ? null : e.getValue();
	}
	
	/**
	* Utility function that returns the key-value pair for the given composite key
	* @param compositeKey
	* @return the key-value pair for the matching key
	*/
	public Entry<String, V> getValueForKey(String compositeKey) {

		// Returning early avoids compiling an empty pattern when there are no keys.
		if (isEmpty())
			return null;
		
		if (isPatternInvalid())
			rebuildPattern();

		// matches() requires the entire string to match one alternative. Alternatives are tried
		// left to right, so the earliest inserted matching key wins.
		Matcher m = composite_regex.matcher(compositeKey);

		if (!m.matches())
			return null;
		
		// Exactly one key group is non-null after a match. Each key's group follows the groups of
		// all earlier keys, including any groups inside those keys; for example, "ab" against
		// "(a.*)|(ab)" sets group 1 and returns the "a.*" entry.
		int g = 1;
		for (Entry<String, V> e : pairs) {
			if (m.group(g) != null)
				return e;
			g += 1 + Pattern.compile(e.getKey()).matcher("").groupCount();
		}
		
		return null;
	}

	
	@Override
	public boolean isEmpty() {
		return pairs.isEmpty();
	}


	@Override
	public Set<String> keySet() {
		return keyMap.keySet();
	}


	public V put(final String key, final V value) {
		// Removing first makes a re-put key move to the end of the order, and the old value is
		// returned.
		V prevVal = remove(key);
		
		// The new entry's index is the list size before adding, keeping keyMap and pairs aligned.
		keyMap.put(key, pairs.size());
		pairs.add(new Entry<String, V>() {
			
			public V getValue() {
				return value;
			}
			
			public String getKey() {
				return key;
			}
			
			public V setValue(V v) {
				throw new UnsupportedOperationException();
			}
			
			public boolean equals(Object o) {
				
				if (o != null && o instanceof Entry) {
					@SuppressWarnings("unchecked")
					Entry<String, V> e = (Entry<String, V>) o;
					return this.getKey().equals(e.getKey()) &&
						this.getValue().equals(e.getValue());
				}
				return false;
			}
			
			public int hashCode() {
				return (key == null ? 0 : key.hashCode()) ^
					(value == null ? 0 : value.hashCode());
			}
		});

		// If the buffer is current, only the new alternative is appended and recompiled. Otherwise
		// rebuildPattern regenerates the buffer from pairs, which already includes this key.
		if (isPatternBufferValid()) {
			appendPattern(key);
			invalidatePattern(false);
		}

		return prevVal;
	}


	@Override
	public void putAll(Map<? extends String, ? extends V> m) {

		for (Entry<? extends String, ? extends V> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}
	
	@Override
	public V remove(Object key) {
		return remove((String) key);
	}

	public V remove(String key) {

		if (!keyMap.containsKey(key))
			return null;
		
		// Removing from the list shifts every later entry down by one, so the loop below rewrites
		// their indices in keyMap.
		int removalIndex = keyMap.remove(key);
		Entry<String, V> removedEntry = pairs.remove(removalIndex);
		
		Iterator<Entry<String, V>> itr = pairs.listIterator(removalIndex);
		int i = removalIndex;
		while(itr.hasNext()) {
			String k = itr.next().getKey();
			keyMap.put(k, i);
			i++;
		}
		
		// Group numbers depend on list positions, so removal forces the buffer to be regenerated.
		invalidatePattern(true);
		
		return removedEntry.getValue();
	}


	@Override
	public int size() {
		return keyMap.size();
	}


	@Override
	public Collection<V> values() {
		ArrayList<V> tmpValues = new ArrayList<V>(pairs.size());
		for (Entry<String, V> e : pairs) {
			tmpValues.add(e.getValue());
		}
		return tmpValues;
	}
	
	private boolean isPatternInvalid() {
		return rebuildPattern;
	}

	private boolean isPatternBufferValid() {
		return !rebuildBuf;
	}
	
	private void invalidatePattern(boolean invalidateBuffer) {
		rebuildPattern = true;
		// OR keeps a pending buffer rebuild pending when a later call only invalidates the
		// compiled pattern.
		rebuildBuf |= invalidateBuffer;
		composite_regex = null;
		if (invalidateBuffer)
			composite_regex_buf.setLength(0); // clear
	}
	
	private void rebuildPattern() {

		if (rebuildBuf) { 
			
			composite_regex_buf.setLength(0); //clear
			
			for (Entry<String, V> e : pairs)
				appendPattern(e.getKey());
		}
		
		// Compiled only on demand from getValueForKey, so a burst of puts costs one compile.
		composite_regex = Pattern.compile(composite_regex_buf.toString());
		rebuildPattern = false;
		rebuildBuf = false;
	}
	
	private void appendPattern(String key) {
		// The first alternative has no leading bar; each key is wrapped in its own group so its
		// match can be traced back to its index.
		String sep = composite_regex_buf.length() == 0 ? "(" : "|(";
		composite_regex_buf.append(sep);
		composite_regex_buf.append(key);
		composite_regex_buf.append(")");
	}
}
