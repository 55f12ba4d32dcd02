package oracle.ord.dicom.util.type;

/** This class is only useful for indicating void return types of
    functions, for example in generic method calls.
*/
public final class VoidType {

    // not instantiable
    private VoidType() {
        throw new UnsupportedOperationException();
    }
}
