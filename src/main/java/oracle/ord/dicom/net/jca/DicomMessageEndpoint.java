package oracle.ord.dicom.net.jca;

import oracle.ord.dicom.util.type.VoidType;

/**
 * JCA AS Endpoint Message API.
 * 
 */
public interface DicomMessageEndpoint {

    /** MDBs must implement this method. */
    public void onMessage(VoidType msg) throws Exception;

}
