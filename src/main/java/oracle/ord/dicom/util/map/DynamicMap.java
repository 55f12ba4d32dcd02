package oracle.ord.dicom.util.map;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A map whose entries are computed on demand: a subclass gives
 * {@link #containsKey(Object)} and {@link #get(Object)}. Its entries cannot
 * be listed or changed.
 */
public abstract class DynamicMap<K, V> implements Map<K, V> {
  public DynamicMap() {
  }

  @Override public int size() { throw new UnsupportedOperationException(); }
  @Override public boolean isEmpty() { throw new UnsupportedOperationException(); }
  @Override public boolean containsValue(Object value) { throw new UnsupportedOperationException(); }
  @Override public V put(K key, V value) { throw new UnsupportedOperationException(); }
  @Override public V remove(Object key) { throw new UnsupportedOperationException(); }
  @Override public void putAll(Map<? extends K, ? extends V> m) { throw new UnsupportedOperationException(); }
  @Override public void clear() { throw new UnsupportedOperationException(); }
  @Override public Set<K> keySet() { throw new UnsupportedOperationException(); }
  @Override public Collection<V> values() { throw new UnsupportedOperationException(); }
  @Override public Set<Map.Entry<K, V>> entrySet() { throw new UnsupportedOperationException(); }
}
