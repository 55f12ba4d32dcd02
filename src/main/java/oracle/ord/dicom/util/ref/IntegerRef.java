package oracle.ord.dicom.util.ref;

/**
 * Mutable box that holds one int, so a callee can hand a value back to its
 * caller.
 */
public class IntegerRef {
  private int value;

  public IntegerRef(int initial) {
    value = initial;
  }

  public void set(int newV) {
    value = newV;
  }

  public int get() {
    return value;
  }
}
