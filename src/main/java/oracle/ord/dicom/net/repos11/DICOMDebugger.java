/*
 * Declares an empty public class with no fields or methods.
 */
package oracle.ord.dicom.net.repos11;

public class DICOMDebugger
{
}
