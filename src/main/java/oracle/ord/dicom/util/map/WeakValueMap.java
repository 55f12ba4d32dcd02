/*
 * Maps keys to values that are held only through weak references, so an entry disappears once its
 * value has no other strong reference. Each value is wrapped in a ComparableWeakReference
 * registered with the queue of one static GC thread, which removes cleared entries from the owning
 * map under that map's lock. get, put and remove hold the same lock and, when they find a value
 * already cleared, drop the entry and retry. Each instance registers an identity object with the
 * shared GC when built and unregisters it in finalize; the thread starts on the first registration
 * and stops when none remain or when the cleanup job runs.
 */
package oracle.ord.dicom.util.map;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.util.gc.CleanupManager;

/**
 * A Map that uses WeakReferences to the values stored inside the map to ensure that
 * the entries are removed when the user has no more strong references to one of the values.
 * 
 * @param <K> The key value
 * @param <V> The value value
 */
public class WeakValueMap<K extends Comparable<K>, V> implements Map<K, V> {

  /**
   * One GC is shared by every instance, so its queue receives the value references of all maps.
   */
  private static final GC gc = new GC();
  
  /**
   * Stops the shared thread; a later registration sees cont as false and starts a new worker.
   */
  public static final CleanupManager.CleanupJob cleanup = new CleanupManager.CleanupJob() {
    @Override
    public void run() {
      WeakValueMap.stopGCThread();
    }   
  };
  
  private final Map<K, ComparableWeakReference<K, V>> map;
  private final Class<K> c;
  /**
   * The GC's set holds this object rather than the map itself, so the map can still become
   * unreachable and reach finalize.
   */
  private final Object id = new Object();

  /**
   * 
   * @param map The internal inner map.
   * @param c The key class.
   */
  public WeakValueMap(Map<K, ComparableWeakReference<K, V>> map, Class<K> c) {
    if (map == null) {
      throw new IllegalArgumentException("The inner map must be non-null");
    }
    // The code below locks this wrapper, the same object the GC thread locks, so each
    // read-then-write sequence is atomic with respect to purging.
    this.map = Collections.synchronizedMap(map);
    this.c = c;
    // May start the worker thread; it then blocks until the worker signals that it is running.
    gc.register(id);
  }
  
  private static void stopGCThread() {
    gc.doStop();
  }

  @Override
  protected void finalize() throws Throwable {
    gc.unregister(id);
    super.finalize();
  }

  @Override
  public void clear() {
    map.clear();
  }

  @Override
  public boolean containsKey(Object key) {
    // A key whose value was cleared but not yet purged reports false, because get drops that
    // entry.
    return get(key) != null;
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
    if (!(o instanceof WeakValueMap)) return false;
    WeakValueMap<?, ?> m = (WeakValueMap<?, ?>)o;
    return m.map.equals(map);
  }

  @Override
  public V get(Object key) {
    if (!c.isInstance(key)) return null;
    K k = c.cast(key);
    return get(k);
  }

  /**
   * Example: the value for k is collected, so getV throws, the entry is removed, and the second
   * pass finds no entry and returns null.
   */
  private V get(K key) {
    synchronized (map) {
      V ret;
      while (true) {
        try {
          synchronized (map) {
            ComparableWeakReference<K, V> e = map.get(key);
            if (e == null) {
              ret = null;
            } else {
              ret = e.getV();
            }
          }
          break;
        } catch (WeakException wex) {
          map.remove(key); // our Entry got cleaned up by the GC, drop it so that a retry consistently fails...
        }
      }
      return ret;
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
  public V put(K k, V v) {
    // The reference is created before taking the lock; it points at the wrapped map so the GC
    // thread can later remove its entry.
    ComparableWeakReference<K, V> new_e = new ComparableWeakReference<K, V>(k, v, gc.queue, map);
    synchronized (map) {
      V old;
      while (true) {
        try {
          synchronized (map) {
            // If the old value was already cleared, getV throws before the put, the stale entry is
            // dropped, and the retry stores new_e and returns null.
            ComparableWeakReference<K, V> e = map.get(k);
            if (e == null) {
              old = null;
            } else {
              old = e.getV();
            }
            map.put(k, new_e);
          }
          break;
        } catch (WeakException wex) {
          map.remove(k); // the old value got cleaned up by the GC, drop its entry and then retry...
        }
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
    
    V ret = remove(k);
    return ret;
  }

  /**
   * Returns null both for an absent key and for a value that was already collected.
   */
  private V remove(K k) {
    synchronized (map) {
      V old;
      while (true) {
        try {
          synchronized (map) {
            ComparableWeakReference<K, V> e = map.get(k);
            if (e == null) {
              old = null;
            } else {
              old = e.getV();
            }
            map.remove(k);
          }
          break;
        } catch (WeakException wex) {
          map.remove(k); // the value got cleaned up by the GC, drop its entry and then retry...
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
  
  /**
   * Signals from getV that the referent is gone, so callers can tell a cleared value from a
   * missing key.
   */
  private static final class WeakException extends Error {}
  
  /**
   * Keeps the key and the owning map so the GC thread can find and remove the entry from the
   * queued reference alone.
   */
  public static final class ComparableWeakReference<K extends Comparable<K>, V>  extends WeakReference<V> {

    private final K key;
    private final Map<K, ComparableWeakReference<K, V>> map;
    
    private ComparableWeakReference(K key, V v, ReferenceQueue<Object> q, Map<K, ComparableWeakReference<K, V>> map) {
      super(v, q);
      this.key = key;
      this.map = map;
    }
    
    private V getV() {
      V ret = get();
      if (ret == null) {
        throw new WeakException();
      }
      return ret;
    }
  }
  
  private static final class GC extends Thread {

    private final Logger logger = Logger.getLogger(this.getClass().getCanonicalName());
    
    private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
    /**
     * Ids of live instances; the maps lock also serializes worker start and stop.
     */
    private final Set<Object> maps = new HashSet<Object>();
    private final AtomicBoolean cont = new AtomicBoolean(false);
    
    private final Object start_lock = new Object();
    private boolean started = false;
    private Thread worker;

    private GC() {
      setDaemon(true);
    }

    private void register(Object m) {
      synchronized (maps) {
        maps.add(m);
        // Only the first registration, or the first after a stop, starts a worker; started is
        // reset afterwards so the next start waits again.
        if(!cont.get()) {
          cont.set(true);
          worker = new Thread(this);
          worker.setDaemon(true);
          worker.start();
          // wait until the GC thread is up and running before proceeding - this prevents
          // register/unregister from clobbering each other
          synchronized (start_lock) {
            while (!started) {
              try {
                start_lock.wait(1000);
              } catch (InterruptedException e) {
                // no-op
              }
            }
            started = false;
          }
        }
      }
    }
    
    private void unregister(Object m) {
      synchronized (maps) {
        maps.remove(m);
        if (maps.isEmpty()) {
          doStop();
        }
      }
    }
    
    /**
     * Holding the maps lock while joining keeps register from starting a second worker at the same
     * time.
     */
    private void doStop() {
      synchronized (maps) {
        cont.set(false);
        if (worker == null) {
          return;
        }
        worker.interrupt();
        try {
          worker.join();
        } catch (InterruptedException e) {
          //ignore
        }
      }
    }

    @Override
    public void run() {
      logger.log(Level.FINER, "WeakValueMap GC thread: started");
      
      synchronized (start_lock) {
        start_lock.notifyAll();
        started = true;
      }
      
      while (cont.get()) {
        Reference<?> r = null;
        try {
          // The timeout makes the loop recheck cont at least every five seconds; a null result
          // from a timeout or interrupt is skipped.
          r = queue.remove(5000);
        } catch (InterruptedException e) {
          // no-op
        }
        Reference<?> ref = r;
        if (ref == null) {
          continue;
        }
        handleRef(ref);
      }
      
      logger.log(Level.FINER, "WeakValueMap GC thread: stopped");
    }

    private void handleRef(Reference<?> ref) {
      if (ref instanceof ComparableWeakReference) {
        ComparableWeakReference<?, ?> c = (ComparableWeakReference<?, ?>)ref;
        handleComparableRef(c);
      }
    }
    
    private void handleComparableRef(ComparableWeakReference<?, ?> r) {
      synchronized (r.map) {
        // The identity check protects a newer entry: after put(k, a), the collection of a and then
        // put(k, b), the queued reference to a no longer matches and the entry for b stays.
        if (r.map.get(r.key) == r) {
          r.map.remove(r.key);
        }
        r.map.notifyAll();
      }
    }

  }
}
