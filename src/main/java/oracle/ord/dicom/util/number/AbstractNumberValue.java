/*
 * Base for wrappers around a boxed, comparable number, with one value cache per subclass. Each
 * subclass's static valueOf hands its own Cache and NumberFactory to the shared valueOf, which
 * returns a cached wrapper for the value and only builds and stores a new one on a miss. Hashing
 * is by value, comparison goes through NumberCompare, and castTo by default allows only the
 * wrapper's own type.
 */
package oracle.ord.dicom.util.number;

import java.util.Map;
import java.util.TreeMap;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.map.WeakValueMap;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public abstract class AbstractNumberValue<T extends Number & Comparable<T>, TV extends AbstractNumberValue<T, TV>>
        implements NumberValue<T> {
    
    interface NumberFactory<T, TV> {
        TV newInstance(T value);
    }
    
    // Keeps one shared instance per number value while it is still referenced elsewhere.
    static final class Cache<N extends Number & Comparable<N>, NV extends NumberValue<N>> {
        private final Map<N, NV> map;
        
        private Cache(final Class<N> c) {
            map = new WeakValueMap<>(new TreeMap<>(), c);
        }
        static<N extends Number & Comparable<N>, NV extends NumberValue<N>> Cache<N, NV> newInstance(
            final Class<N> c) {
            
            return new Cache<N, NV>(c);
        }
    
        private NV get(final N i) {
            final NV r = map.get(i);
            // The TreeMap matches keys by compareTo, so a hit can hold a value that compares equal
            // but is not equals, e.g. BigDecimal 1.0 stored when 1.00 is asked for; such a hit
            // counts as a miss.
            return r != null && r.getValue().equals(i) ? r : null;
        }
        private void add(final NV n) {
            map.put(n.getValue(), n);
        }
    }
    
    private final T v;
    
    AbstractNumberValue(final T v) {
        this.v = v;
    }
    
    @Override
    public ByteBufferSerializable getSerializable() {
        return getSerializable(ByteOrder.LITTLE_ENDIAN);
    }
    
    @Override
    public ByteBufferSerializable getSerializable(final ByteOrder order) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int hashCode() {
        return v.hashCode();
    }

    /**
     * Object's identity hash, since hashCode is by value: two wrappers of the same number share
     * hashCode but may differ here.
     */
    public int getObjectHash() {
        return super.hashCode();
    }

    @Override
    public T getValue() {
        return v;
    }

    @Override
    public int compareTo(final NumberValue<?> i) {
        return NumberCompare.compare(this, i);
    }

    @Override
    public NumberValue<? extends Number> castTo(final NumberType ty) {
        if (ty == getType()) {
            return this;
        }
        throw new UnsupportedOperationException("" + getType() + " => " + ty);
    }
    
    static<T extends Number & Comparable<T>, TV extends AbstractNumberValue<T, TV>>
    TV valueOf(final T i, final Cache<T, TV> cache, final NumberFactory<T, TV> f) {
        // On a miss, including the 1.0 versus 1.00 case, add overwrites the entry for that key, so
        // the cache then holds the newest wrapper.
        TV ret = cache.get(i);
        if (ret != null) {
            return ret;
        }
        TV new_val = f.newInstance(i);
        cache.add(new_val);
        return new_val;
    }
}
