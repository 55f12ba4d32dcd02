/*
 * Gives the shared base a concrete type, adding no behavior of its own.
 */
package oracle.ord.dicom.net.repos11.ridc;

public class OrdDICOMRIDCService extends OrdDICOMRIDCBase {

    public OrdDICOMRIDCService(OrdDICOMRIDCEnv env) {
        super(env);
    }

}
