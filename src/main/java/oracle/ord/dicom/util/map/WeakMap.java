package oracle.ord.dicom.util.map;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Map that uses WeakReferences to the keys stored inside the map to ensure that
 * the entries are removed when the user has no more strong references to one of the keys.
 * 
 * @param <K> The key value
 * @param <V> The value value
 */
public class WeakMap<K extends Comparable<K>, V> implements Map<K, V> {

  private final Map<WeakComparable<K>, Entry<WeakComparable<K>, V>> map;
  private final ReferenceQueue<K> queue = new ReferenceQueue<K>();
  private GC<K> gc = null;
  private final CloneUtil<K> cloneUtil;
  private final Class<K> c;

  /**
   * 
   * @param map The internal map used to store the keys and values.
   * @param cloneUtil A utility to clone keys added to the internal map. The
   *        clones are used in order to prevent comparison failures if the keys
   *        are modified.
   * @param c The key class.
   */
  public WeakMap(Map<WeakComparable<K>, Entry<WeakComparable<K>, V>> map,
                 CloneUtil<K> cloneUtil, Class<K> c) {
    if (map == null) {
      throw new IllegalArgumentException("The inner map must be non-null");
    }
    this.map = Collections.synchronizedMap(map);
    this.cloneUtil = cloneUtil;
    this.c = c;
  }
  
  private void startGC() {
    if (gc != null && gc.cont.get()) {
      throw new IllegalStateException(); // should not happen!
    }
    gc = new GC<K>(queue);
    gc.start();
  }

  @Override
  protected void finalize() {
    if (gc != null) {
      gc.cont.set(false);
      gc.interrupt();
    }
  }

  @Override
  public void clear() {
    map.clear();
  }

  @Override
  public boolean containsKey(Object key) {
    if (!c.isInstance(key)) return false;
    K k = c.cast(key);
    Map.Entry<WeakComparable<K>, V> entry = get(k);
    return entry != null;
  }

  @Override
  public boolean containsValue(Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof WeakMap)) return false;
    WeakMap<?, ?> m = (WeakMap<?, ?>)o;
    return m.map.equals(map);
  }

  @Override
  public V get(Object key) {
    if (!c.isInstance(key)) return null;
    
    K k = c.cast(key);
    Map.Entry<WeakComparable<K>, V> entry = get(k);
    if (entry == null) {
      return null;
    }
    return entry.getValue();
  }

  private Map.Entry<WeakComparable<K>, V> get(K key) {
    WeakComparable<K> weak = weaken(key, false);
    synchronized (map) {
      Map.Entry<WeakComparable<K>, V> e;
      while (true) {
        try {
          e = map.get(weak);
          break;
        } catch (WeakException wex) {
          try {
            map.wait(); // our Entry got cleaned up by the GC thread, wait for it to finish so that a retry consistently fails...
          } catch (InterruptedException iex) {
          }
        }
      }
      return e;
    }
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public Set<K> keySet() {
    throw new UnsupportedOperationException();
  }

  @Override
  public V put(K key, V value) {
    WeakComparable<K> k = weaken(key, true);
    Map.Entry<WeakComparable<K>, V> old = put(k, value);
    if (old == null) return null;
    return old.getValue();
  }

  private Map.Entry<WeakComparable<K>, V> put(final WeakComparable<K> k,
                                              final V value) {
    Map.Entry<WeakComparable<K>, V> new_e = new Entry<WeakComparable<K>, V>() {
      @Override
      public WeakComparable<K> getKey() {
        return k;
      }

      @Override
      public V getValue() {
        return value;
      }

      @Override
      public V setValue(V v) {
        throw new UnsupportedOperationException();
      }
    };     
    
    synchronized (map) {
      Map.Entry<WeakComparable<K>, V> old;
      boolean empty = isEmpty();
      while (true) {
        try {
          old = map.put(k, new_e);
          break;
        } catch (WeakException wex) {
          try {
            map.wait(); // our key (the WeakComparable) got cleaned up by the GC thread, wait for it to finish and then retry...
          } catch (InterruptedException iex) {
          }
        }
      }
      if (empty && (gc == null || !gc.cont.get())) {
        startGC();
      }
      return old;
    }
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> t) {
    Set<? extends Entry<? extends K, ? extends V>> s = t.entrySet();
    Iterator<? extends Entry<? extends K, ? extends V>> iter = s.iterator();
    while (iter.hasNext()) {
      Entry<? extends K, ? extends V> m = iter.next();
      put(m.getKey(), m.getValue());
    }
  }

  @Override
  public V remove(Object key) {
    if (!c.isInstance(key)) {
      return null;
    }
    K k = c.cast(key);
    
    Map.Entry<WeakComparable<K>, V> old = remove(weaken(k, false));
    if (old == null) return null;
    return old.getValue();
  }

  private Map.Entry<WeakComparable<K>, V> remove(WeakComparable<K> k) {
    synchronized (map) {
      Map.Entry<WeakComparable<K>, V> old;
      while (true) {
        try {
          old = map.remove(k);
          break;
        } catch (WeakException wex) {
          try {
            map.wait(); // our key (the WeakComparable) got cleaned up by the GC thread, wait for it to finish and then retry...
          } catch (InterruptedException iex) {
          }
        }
      }
      return old;
    }
  }

  @Override
  public int size() {
    return map.size();
  }

  @Override
  public Collection<V> values() {
    throw new UnsupportedOperationException();
  }
  
  private WeakComparable<K> weaken(K key, boolean persist) {
    if (persist) {
      return new WeakComparable<K>(key, map, queue, cloneUtil, false);
    } else {
      return new WeakComparable<K>(key, false);
    }
  }
  
  private static final class WeakException extends Error {
    private final Object removed;

    private WeakException(Object removed) {
      this.removed = removed;
    }
  }
  
  /**
   * A utility to clone a key object, for use in our case where WeakComparable objects are
   * held inside this Map. This cloning helps prevent comparison failures that would
   * occur if objects whose comparison depends on internal state were to change state.
   * 
   * @param <T> The type of the object
   */
  public static interface CloneUtil<T> {
    /**
     * Creates a new clone.
     * 
     * @param original
     * @return A new clone of original
     */
    public T newClone(T original);
  }

  /**
   * A WeakReference, but for use inside <code>WeakMap</code>.
   * 
   * @param <T> The type of Object used by the WeakComparable references
   */
  public static final class WeakComparable<T extends Comparable<T>>  implements Comparable<WeakComparable<T>> {
    
    private final boolean persistent;
    private final WeakReference<T> weak_ref;
    private final T strong_ref_clone;
    private final Map<WeakComparable<T>, ?> container;
    private final boolean force_compare;
    
    private WeakComparable(T v, boolean force_compare) {
      this(v, null, null, null, force_compare);
    }
    
    private WeakComparable(T v,
                           Map<WeakComparable<T>, ?> container, 
                           ReferenceQueue<T> queue,
                           CloneUtil<T> cloneUtil,
                           boolean force_compare) {
      if (v == null) {
        throw new IllegalArgumentException("A WeakComparable must not be initialized with a null element!");
      }
      
      this.force_compare = force_compare;
      
      this.container = container;
      if (container != null) {
        final WeakComparable<T> wc_this = this;
        persistent = true;
        strong_ref_clone = cloneUtil.newClone(v);
        weak_ref = new ComparableWeakReference<T>(v, queue, wc_this);
      } else {
        persistent = false;
        strong_ref_clone = v;
        weak_ref = null;
      }
    }
    
    private T get() {
      return get(false);
    }
    
    private T get(boolean force) {
      if (force || !persistent) {
        return strong_ref_clone;
      }
      
      T v = weak_ref.get();
      if (v != null) {
        return v;
      }
      throw new WeakException(this);
    }

    @Override
    public int compareTo(WeakComparable<T> wc) {
      boolean force = this.force_compare || wc.force_compare;
      return this.get(force).compareTo(wc.get(force));
    }
  }
  
  private static final class ComparableWeakReference<T extends Comparable<T>>  extends WeakReference<T> {

    private final WeakComparable<T> parent;
    
    private ComparableWeakReference(T v, ReferenceQueue<T> q, WeakComparable<T> parent) {
      super(v, q);
      this.parent = parent;
    }
  }

  private static final class GC<T extends Comparable<T>> extends Thread {

    private final ReferenceQueue<T> queue;
    private final AtomicBoolean cont = new AtomicBoolean(true);

    private GC(ReferenceQueue<T> queue) {
      this.queue = queue;
      setDaemon(true);
    }

    @Override
    public void run() {
      while (cont.get()) {
        Reference<? extends T> r = null;
        try {
          r = queue.remove();
        } catch (InterruptedException e) {
          // no-op
        }
        Reference<? extends T> ref = r;
        handleRef(ref);
      }
    }

    private void handleRef(Reference<? extends T> ref) {
      if (ref instanceof ComparableWeakReference) {
        @SuppressWarnings("unchecked")
        ComparableWeakReference<T> c = (ComparableWeakReference<T>)ref;
        handleComparableRef(c);
      }
    }

    private void handleComparableRef(ComparableWeakReference<T> r) {
      WeakComparable<T> toRemove = new WeakComparable<T>(r.parent.strong_ref_clone, true);
      synchronized (r.parent.container) {
        r.parent.container.remove(toRemove);
        r.parent.container.notifyAll();
        if (r.parent.container.isEmpty()) {
          cont.set(false);
        }
      }
    }

  }
}
