package oracle.ord.dicom.util.ref;

/**
 * Mutable box that holds one byte, so a callee can hand a value back to its
 * caller.
 */
public class ByteRef {
  private byte value;

  public ByteRef(byte initial) {
    value = initial;
  }

  public void set(byte newV) {
    value = newV;
  }

  public byte get() {
    return value;
  }
}
