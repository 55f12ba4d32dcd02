package oracle.ord.dicom.util.ref;

/**
 * Mutable box that holds one reference, so a callee can hand a value back
 * to its caller.
 */
public class ObjectRef<T> {
  private T value;

  public ObjectRef(T initial) {
    set(initial);
  }

  public void set(T newV) {
    value = newV;
  }

  public T get() {
    return value;
  }
}
