/*
 * Lets a value report whether it is canonical and return its canonical form.
 */
package oracle.ord.dicom.net.datatype;

public interface Canonizable<T extends Canonizable<T>> {
	public boolean isCanonical();
	public T canonize();
}
