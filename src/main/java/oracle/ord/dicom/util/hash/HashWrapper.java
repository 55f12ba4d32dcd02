/*
 * Wraps a value so that hashCode and equals go by object identity instead of the value's own
 * methods, so two equal but distinct objects count as different keys.
 */
package oracle.ord.dicom.util.hash;

public class HashWrapper<T> {

  private final T v;
  
  private HashWrapper(T v) {
    this.v = v;
  }
  
  public static <T> HashWrapper<T> wrap(T v) {
    return new HashWrapper<T>(v);
  }

  public T getValue() {
    return v;
  }
 
  @Override
  public int hashCode() {
    return System.identityHashCode(v);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public boolean equals(Object o) {
    if(!(o instanceof HashWrapper)) {
      return false;
    } else {
      return v == ((HashWrapper<T>)o).getValue();
    }
  }
}
