/*
 * Resolves a folder path to its GUID with an FLD_INFO request, reading fFolderGUID from the first
 * row of the FolderInfo result set. It returns null when there are no rows or when the request or
 * reading fails; failures are logged through handleException.
 */
package oracle.ord.dicom.net.repos11.ridc;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;

public class OrdDICOMRIDCFolder extends OrdDICOMRIDCBase {

    public OrdDICOMRIDCFolder(OrdDICOMRIDCEnv env) {
        super(env);
    }

    public String getFolderGUID(String folder_path) {
        String folderGUID = null;
        try {
            DataBinder dataBinder = client().createBinder();
            dataBinder.putLocal("IdcService", "FLD_INFO");
            dataBinder.putLocal("path", folder_path);

            ServiceResponse response = sendRequest(dataBinder);
            DataBinder responseData = response.getResponseAsBinder();

            // Any exception from here on, including one while reading the result set, lands in the
            // catch below and yields null.
            DataResultSet dataResultSet = responseData
                    .getResultSet("FolderInfo");
            // only the first row is used
            for (DataObject res : dataResultSet.getRows()) {
                folderGUID = (String) res.get("fFolderGUID");
                break;
            }
        } catch (Throwable t) {
            handleException(t);
        }
        return folderGUID;
    }

}
