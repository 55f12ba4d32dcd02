/*
 * Contract for values that may carry padding and can return an unpadded form.
 */
package oracle.ord.dicom.net.datatype;

public interface PaddedValue<T> {
  public boolean isPadded();

  public T trimPadding();
}
