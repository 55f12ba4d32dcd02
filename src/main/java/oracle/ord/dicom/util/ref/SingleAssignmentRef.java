package oracle.ord.dicom.util.ref;

/**
 * {@link ObjectRef} that can only be assigned once.
 */
public class SingleAssignmentRef<T> extends ObjectRef<T> {
  private boolean assigned = false;

  /**
   * Constructs a new, not yet assigned {@link SingleAssignmentRef}.
   */
  public SingleAssignmentRef() {
    super(null);
  }

  public static <T> SingleAssignmentRef<T> newInstance() {
    return new SingleAssignmentRef<>();
  }

  /**
   * If this {@link SingleAssignmentRef} has been previously assigned to, then
   * returns the value it is currently assigned to. Otherwise, throws
   * {@link IllegalStateException}
   */
  @Override
  public T get() {
    if (!assigned)
      throw new IllegalStateException();
    return super.get();
  }

  /**
   * If this {@link SingleAssignmentRef} has been previously assigned to, then
   * throws {@link IllegalStateException} Otherwise, assigns this
   * {@link SingleAssignmentRef} to the argument.
   * 
   * As a consequence, a call to {@link SingleAssignmentRef#get} returns the
   * argument passed to this method, or throws {@link IllegalStateException} if
   * this method was never called.
   * 
   * @see ObjectRef#set(Object)
   */
  @Override
  public void set(T v) {
    if (assigned)
      throw new IllegalStateException();
    super.set(v);
    assigned = true;
  }
}
