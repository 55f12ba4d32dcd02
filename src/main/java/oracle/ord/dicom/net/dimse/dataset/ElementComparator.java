/*
 * Sorts set elements by tag using the shared tag comparator. If an element's tag cannot be
 * converted, the element is placed by its error tag instead, so sorting does not stop on it.
 */
package oracle.ord.dicom.net.dimse.dataset;

import java.util.Comparator;

import oracle.ord.dicom.net.dimse.SetElement;
import oracle.ord.dicom.net.dimse.Tag;

public class ElementComparator implements Comparator<SetElement<?, ?, ?>> {

	public static final ElementComparator instance = new ElementComparator();
	
	private ElementComparator() {}

	@Override
	public int compare(SetElement<?, ?, ?> c1, SetElement<?, ?, ?> c2) {
		return Tag.Comparator.instance.compare(getTag(c1), getTag(c2));
	}

	private static Tag getTag(SetElement<?, ?, ?> c) {
		// Any exception from the conversion is caught, not just a bad value, and the element's
		// error tag is used as its sort key.
		try {
			return c.getTag().toTag();
		} catch (Exception e) {
			return c.getErrorTag();
		}
	}
}
