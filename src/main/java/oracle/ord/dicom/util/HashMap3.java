package oracle.ord.dicom.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class provides a 4-way association between one unique
 * Key and three associated Values.  The class uses 
 * a {@link HashMap} to store and maintain the 
 * associations.
 *
 * <h3>Examples</h3>
 *
 * <h4>Associating 4 (four) {@link Integer}s:</h4>
 *
 * <pre>
 *
 *   // Create a HashMap3 object.
 *   //   &lt;Integer, Integer, Integer, Integer&gt; => &lt;Key, Val1, Val2, Val3&gt;
 *   HashMap3&lt;Integer, Integer, Integer, Integer&gt; map = new HashMap3&lt;Integer, Integer, Integer, Integer&gt;();
 *
 *   // Establish some associations.
 *   map.put(key1, val1, val2, val3); 
 *   map.put(key2, val1, val2, val3); 
 *   map.put(key3, val1, val2, val3); 
 *
 *   // Retrieve the associated values given a key.
 *   Val1 = map.get1stValue(key);
 *   Val2 = map.get2ndValue(key);
 *   Val3 = map.get3rdValue(key);
 *
 *   // Verify an association.
 *   if (map.containsValue(val1, val2, val3))
 *     { ... }
 *
 *   // Delete an association given a key.
 *   map.remove(key);
 *
 * </pre>
 *
 * @param <K> Type of the element used as the Key
 * @param <V1> Type of the element used as Value1
 * @param <V2> Type of the element used as Value2
 * @param <V3> Type of the element used as Value3
 *
 * @see oracle.ord.dicom.util.HashMap2
 */
  public class HashMap3<K, V1, V2, V3>
    implements Cloneable
  {
    HashMap<K,Tuple3<V1,V2,V3>>  m_hashmap;

    /**
     * Constructs an empty HashMap3 with the specified
     * initial capacity and load factor.
     *
     * @param      initialCapacity  the initial capacity.
     * @param      loadFactor       the load factor.
     * @throws     IllegalArgumentException if the initial capacity is
     *             negative or the load factor is non-positive.
     */
     public HashMap3(int initialCapacity, float loadFactor)
    {
      m_hashmap = new HashMap<K,Tuple3<V1,V2,V3>>(initialCapacity, loadFactor);
    }

    /**
     * Constructs an empty HashMap3 with the specified
     * initial capacity and the default load factor (0.75).
     *
     * @param   initialCapacity  the initial capacity.
     * @throws  IllegalArgumentException if the initial capacity is negative
     */
     public HashMap3(int initialCapacity)
    {
      m_hashmap = new HashMap<K,Tuple3<V1,V2,V3>>(initialCapacity);
    }

    /**
     * Constructs an empty HashMap3 with the
     * default capacity (16) and the default load
     * factor (0.75).
     */
     public HashMap3()
    {
      m_hashmap = new HashMap<K,Tuple3<V1,V2,V3>>();
    }

    /**
     * Constructs a new HashMap3 with the same mappings 
     * as the specified Map.  The HashMap3 is created with
     * the default load factor (0.75) and an initial capacity 
     * sufficient to hold the mappings in the specified Map.
     *
     * @param   m  the map whose mappings are to be placed in this map.
     * @throws NullPointerException if the specified map is null.
     */
     public HashMap3(Map<? extends K, ? extends Tuple3<V1,V2,V3>> m)
    {
      m_hashmap = new HashMap< K, Tuple3<V1,V2,V3> >(m);
    }

    /**
     * Returns the number of key-value mappings in this map.
     *
     * @return the number of key-value mappings in this map.
     */
    public int size()
    {
      return m_hashmap.size();
    }

    /**
     * Returns <tt>true</tt> if this map contains no key-value mappings.
     *
     * @return <tt>true</tt> if this map contains no key-value mappings.
     */
    public boolean isEmpty()
    {
      return m_hashmap.isEmpty();
    }
   
    /**
     * Returns the {@link Tuple3} to which this map maps the specified key.
     * Returns <tt>null</tt> if the map contains no mapping for this key.
     * A return value of <tt>null</tt> does not <i>necessarily</i> indicate
     * that the map contains no mapping for the key; it's also possible that 
     * the map explicitly maps the key to <tt>null</tt>.  The
     * <tt>containsKey</tt> operation may be used to distinguish these two cases.
     *
     * @param key Key whose associated values are to be returned
     * @return the value to which this map maps the specified key.
     * @see oracle.ord.dicom.util.Tuple3
     *          
     * @see #containsKey(Object)
     * @see #get1stValue(Object)
     * @see #get2ndValue(Object)
     * @see #get3rdValue(Object)
     */
    public Tuple3<V1,V2,V3> get(K key)
    {
      return m_hashmap.get(key);
    }


    /**
     * Returns the value (corresponding to Value1) to which this map maps
     * the specified key.  Returns <tt>null</tt> if the map contains no 
     * mapping for this key (or if it maps the key to <tt>null</tt>).  
     *
     * @param key Key whose associated value is to be returned
     * @return the value (corresponding to Value1) to which this map 
     *          maps the specified key.
     * 	       
     *                        
     * @see #containsKey(Object)  
     * @see #get2ndValue(Object)
     * @see #get3rdValue(Object)
     * @see #get(Object)
     */
    public V1 get1stValue(K key)
    {
      Tuple3<V1,V2,V3>  value = get(key);

      return (value == null) ? null : value.getElem1();
    }

    /**
     * Returns the value (corresponding to Value2) to which this map maps
     * the specified key.  Returns <tt>null</tt> if the map contains no 
     * mapping for this key (or if it maps the key to <tt>null</tt>).  
     *
     * @param key Key whose associated value is to be returned
     * @return the value (corresponding to Value2) to which this map 
     *          maps the specified key.
     * 	       
     * @see #containsKey(Object)  
     * @see #get1stValue(Object)
     * @see #get3rdValue(Object)
     * @see #get(Object)
     */
    public V2 get2ndValue(K key)
    {
      Tuple3<V1,V2,V3>  value = get(key);

      return (value == null) ? null : value.getElem2();
    }

    /**
     * Returns the value (corresponding to Value3) to which this map maps
     * the specified key.  Returns <tt>null</tt> if the map contains no 
     * mapping for this key (or if it maps the key to <tt>null</tt>).  
     *
     * @param key Key whose associated value is to be returned
     * @return the value (corresponding to Value3) to which this map 
     *          maps the specified key.
     * 	       
     * @see #containsKey(Object)  
     * @see #get1stValue(Object)
     * @see #get2ndValue(Object)
     * @see #get(Object)
     */
    public V3 get3rdValue(K key)
    {
      Tuple3<V1,V2,V3>  value = get(key);

      return (value == null) ? null : value.getElem3();
    }

    /**
     * Returns <tt>true</tt> if this map contains a mapping for the specified 
     * key.  
     *
     * @param   key   The key whose presence in this map is to be tested
     * @return <tt>true</tt> if this map contains a mapping for the specified 
     *          key.
     * @see oracle.ord.dicom.util.Tuple3
     * 
     * @see #get1stValue(Object)
     * @see #get2ndValue(Object)
     * @see #get3rdValue(Object)
     * @see #get(Object)
     */
    public boolean containsKey(K key)
    {
      return m_hashmap.containsKey(key);
    }

    /**
     * Associates the specified key with the specified 
     * {@link oracle.ord.dicom.util.Tuple3}.  If the map 
     * previously contained a mapping for this key, the old 
     * values are replaced.
     *
     * @param key key with which the specified values are to be associated.
     * @param value 3-value object to be associated with the specified key.
     *
     * @return previous value associated with specified key, or <tt>null</tt>
     *	       if there was no mapping for key.  A <tt>null</tt> return can
     *	       also indicate that the HashMap3 previously associated 
     *	       <tt>null</tt> with the specified key.
     * @see oracle.ord.dicom.util.Tuple3
     */
    public Tuple3<V1,V2,V3> put(K key, Tuple3<V1,V2,V3> value)
    {
      return m_hashmap.put(key, value);
    }

    /**
     * Associates the specified key with the specified three elements (values).  
     * If the map previously contained a mapping for this key, the old 
     * Tuple3 is replaced.
     *
     * @param key key with which the specified values are to be associated.
     * @param val1 first value to be associated with the specified key.
     * @param val2 second value to be associated with the specified key.
     * @param val3 third value to be associated with the specified key.
     *
     * @return previous {@link Tuple3} associated with specified key, or <tt>null</tt>
     *	       if there was no mapping for key.  A <tt>null</tt> return can
     *	       also indicate that the HashMap3 previously associated 
     *	       <tt>null</tt> with the specified key.
     * @see oracle.ord.dicom.util.Tuple3
     */
    public Tuple3<V1,V2,V3> put(K key, V1 val1, V2 val2, V3 val3)
    {
      return m_hashmap.put(key, new Tuple3 <V1,V2,V3>(val1, val2, val3));
    }

    /**
     * Copies all of the mappings from the specified map to this map. 
     * These mappings will replace any mappings that this map had for any 
     * of the keys currently in the specified map.
     *
     * @param m mappings to be stored in this map.
     * @throws NullPointerException if the specified map is null.
     */
    public void putAll(Map<? extends K, ? extends Tuple3<V1,V2,V3>> m)
    {
      m_hashmap.putAll(m);
    }

    /**
     * Removes the mapping for this key from this map if present.
     *
     * @param  key key whose mapping is to be removed from the map.
     * @return previous {@link Tuple3} associated with specified key, 
     *         or <tt>null</tt> if there was no mapping for key.  A 
     *         <tt>null</tt> return can also indicate that the map 
     *         previously associated <tt>null</tt> with the specified key.
     */
    public Tuple3<V1,V2,V3> remove(K key)
    {
      return m_hashmap.remove(key);
    }

    /**
     * Removes all mappings from this map.
     */
    public void clear()
    {
      m_hashmap.clear();
    }

    /**
     * Returns <tt>true</tt> if this map maps one or more keys to this 
     * {@link oracle.ord.dicom.util.Tuple3}.
     *
     * @param value Tuple3 of values whose presence in this map is to be tested
     * @return <tt>true</tt> if this map maps one or more keys to the 
     * specified {@link Tuple3} object.
     * @see oracle.ord.dicom.util.Tuple3
     * 
     * @see #containsValue(Object, Object, Object)
     */
    public boolean containsValue(Tuple3<V1,V2,V3> value)
    {
      return m_hashmap.containsValue(value);
    }

    /**
     * Returns <tt>true</tt> if this map maps one or more keys to this 
     * value triplet (3 elements).
     *
     * @param val1 first element of values (Tuple3) whose presence in this map is to be tested
     * @param val2 second element of values (Tuple3) whose presence in this map is to be tested
     * @param val3 third element of values (Tuple3) whose presence in this map is to be tested
     * @return <tt>true</tt> if this map maps one or more keys to the 
     *          specified value (Tuple3) elements.
     * 
     * @see #containsValue(Object)
     */
    public boolean containsValue(V1 val1, V2 val2, V3 val3)
    {
      return m_hashmap.containsValue(new Tuple3 <V1,V2,V3>(val1, val2, val3));
    }

    /**
     * Returns a shallow copy of this HashMap3 instance: the keys and
     * values themselves are not cloned.
     *
     * @return a shallow copy of this map.
     */
    public Object clone()
    {
      return new HashMap3< K, V1, V2, V3 >( (HashMap< K, Tuple3 <V1,V2,V3> >) (m_hashmap.clone()) );
    }

        // Views

    /**
     * Returns a set view of the keys contained in this map. The set is
     * backed by the map, so changes to the map are reflected in the set, and
     * vice-versa. The set supports element removal, which removes the
     * corresponding mapping from the map, via the Iterator.remove, Set.remove,
     * removeAll, retainAll, and clear operations. It does not support the add
     * or addAll operations.
     *
     * @return a set view of the keys contained in this map.
     */
    public Set <K> keySet()
    {
      return m_hashmap.keySet();
    }

    /**
     * Returns a collection view of the values contained in this map.  
     * The collection is backed by the map, so changes to the map are
     * reflected in the collection, and vice-versa.  The collection 
     * supports element removal, which removes the corresponding 
     * mapping from the map, via the Iterator.remove, 
     * Collection.remove, removeAll, retainAll, and clear operations. 
     * It does not support the add or addAll operations.
     *
     * @return a collection view of the values contained in this map.
     */
    public Collection <Tuple3 <V1,V2,V3> > values()
    {
      return m_hashmap.values();
    }

    /**
     * Returns a set view of the mappings contained in this map.  
     * Each element in the returned set is a {@link Map.Entry}.  
     * The set is backed by the map, so changes to the map are reflected 
     * in the set, and vice-versa.  The set supports element removal, 
     * which removes the corresponding mapping from the map, via the 
     * Iterator.remove, Set.remove, removeAll, retainAll, and clear 
     * operations. It does not support the add or addAll operations.
     *
     * @return a set view of the mappings contained in this map.
     * @see Map.Entry
     * @see oracle.ord.dicom.util.Tuple3
     */
    public Set <Map.Entry< K, Tuple3 <V1,V2,V3> > > entrySet()
    {
      return m_hashmap.entrySet();
    }

  }
