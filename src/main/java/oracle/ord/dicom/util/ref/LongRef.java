package oracle.ord.dicom.util.ref;

/**
 * Mutable box that holds one long, so a callee can hand a value back to its
 * caller.
 */
public class LongRef {
  private long value;

  public LongRef(long initial) {
    value = initial;
  }

  public void set(long newV) {
    value = newV;
  }

  public long get() {
    return value;
  }
}
