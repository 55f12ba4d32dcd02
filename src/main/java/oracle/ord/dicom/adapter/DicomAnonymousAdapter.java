package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAnonymousCore;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * This class contains methods to make anonymous a DicomObj. 
 * It contains methods that coordinate the java core
 * with the SQL layer that is called by Media Plugins 
 * 
 */
public class DicomAnonymousAdapter
    extends DicomAdapter
{
    private static LazyLogger s_logger = new LazyLogger(
            Logger.getLogger("oracle.ord.dicom.adapter.DicomAnonymousAdapter"));

    /**
     * Invoke makeAnonymous with src DicomObj
     * @param method - storage method, 1 means the ORDDicom method
     * @param src       - the src PL/SQL BLOB type from which the DicomObj is created
     * @param srcMetadata  - the CLOB field that contains the metadata. 
     * @param srcExtension - the BLOB field where the extension is extracted from
     * @param profile - profile to be used in makeAnonymous call
     * @param dest        - the destination BLOB that contains the DicomObj 
     * @param destMetadata  - the CLOB field to store the metadata. 
     * @param seriesInstUid - out, set to the SeriesInstanceUid
     * @param stdyInstUid   - out, set to the StudyInstanceUid
     * @param sopInstUid    - in/out, the new SOPInstanceUid
     * @param sopClassUid   - out, set to the SOPClassUid
     * @param destExtension - the destination BLOB to store the extension into.
     * @param errMsg - out, the error message
     * @return the error code
     */
    public static int makeAnonymous (
                                     int method,
                                     BLOB src,
                                     CLOB srcMetadata,
                                     BLOB srcExtension,
                                     String profile,
                                     BLOB[] dest,
                                     CLOB[] destMetadata,
                                     String[] seriesInstUid,
                                     String[] stdyInstUid,
                                     String[] sopInstUid,
                                     String[] sopClassUid,
                                     BLOB[] destExtension,
                                     String[] errMsg)
    {
        int errCode = 0; // No error;
        errMsg[0] = "";

        DicomObj obj = null;
        
        try
        {
            DicomRepos.getRepos().checkDataModel();

            Object lock = null;
            // Initialize an input DicomObj
            obj = createDicomObject(src, srcMetadata, srcExtension, DicomAllAttrLPG.getInstance(), 
                                    (srcMetadata==null));        
            try {
                if (obj.getBinaryDataInputStream() == null) {
                    BlobInputStream bis = ImgUtils.getPrivilegedInputStream(src);
                    DicomInputStream dis = new DicomInputStream(bis);
                    dis.setDicomObj(obj);
                    if ("1.2.840.10008.1.2.1.99".equals(obj.getTransferSyntaxUID().getAsString(0))) {
                        // Deflated transfer syntax: wrap the stream to inflate it
                        dis = DicomInputStream.createInflaterInputStream(dis, true);
                    }
                    obj.setInputStream(dis);
                }
            } catch (IOException ioe) {
                throw new DicomException("cannot create blob input stream", ioe, 
                                         53904);
            }
            s_logger.finest("Got the DicomObj");
            
            final DicomDtUI sopInstDt = new DicomDtUI();
            sopInstDt.read(sopInstUid[0]);
            obj.setSOPInstanceUID(sopInstDt);
            
            // Make Anonymous
            DicomAnonymousCore core = new DicomAnonymousCore(profile);
            core.makeAnonymous(obj, false);

            s_logger.finest(new Lazy<String>(){ public String force() {return "Make Anonymous for obj " + sopInstDt + "  Done!";}});
            obj.getSOPClassUID();
            obj.getSOPInstanceUID();
            
            // Write the obj to dest
            obj.writeToBlob(dest[0]);

            if (method == 1) {
                s_logger.finest("ORDDicom method");
                writeObjMetadata(obj, destMetadata[0], seriesInstUid, stdyInstUid,
                                 sopInstUid, sopClassUid, destExtension[0]);
            }
            
            obj.close();

            s_logger.finest("The destination DICOM object has been written.");
        }
        catch (Throwable e) {
            errCode = runErrorHandle(e, errMsg);
            if (obj != null) try { obj.close(); } catch (Throwable ce) { }
        }
        return errCode;
    }
    
    /**
     * Invoke makeAnonymous with src BFILE parameter
     * @param method - storage method, 1 means the ORDDicom method
     * @param src          - the src PL/SQL BFILE type from which the DicomObj is created
     * @param srcMetadata  - the CLOB field that contains the metadata. 
     * @param srcExtension - the BLOB field where the extension is extracted from
     * @param profile - profile to be used in makeAnonymous call
     * @param dest         - the destination BLOB that contains the DicomObj 
     * @param destMetadata - the CLOB field to store the metadata. 
     * @param seriesInstUid - out, set to the SeriesInstanceUid
     * @param stdyInstUid   - out, set to the StudyInstanceUid
     * @param sopInstUid    - in/out, the new SOPInstanceUid
     * @param sopClassUid   - out, set to the SOPClassUid
     * @param destExtension - the destination BLOB to store the extension into.
     * @param errMsg - out, the error message
     * @return the error code, 0 means no error, and the errMsg can be ignored
     */
    public static int makeAnonymous (
                                     int method,
                                     BFILE  src,
                                     CLOB srcMetadata,
                                     BLOB srcExtension,
                                     String profile,
                                     BLOB[] dest,
                                     CLOB[] destMetadata,
                                     String[] seriesInstUid,
                                     String[] stdyInstUid,
                                     String[] sopInstUid,
                                     String[] sopClassUid,
                                     BLOB[] destExtension,
                                     String[] errMsg)
    {
        int errCode = 0; // No error;
        errMsg[0] = "";
        // Initialize an input DicomObj
        DicomObj obj = null;
        
        try
        {
            DicomRepos.getRepos().checkDataModel();   

            Object lock = null;
            // Get the DicomObj
            obj = createDicomObject(src, srcMetadata, srcExtension, 
                                    DicomAllAttrLPG.getInstance(), (srcMetadata==null));
            try {
                if (obj.getBinaryDataInputStream() == null) {
                    BfileInputStream bfis = new BfileInputStream(src);
                    DicomInputStream dis = new DicomInputStream(bfis);
                    dis.setDicomObj(obj);
                    if ("1.2.840.10008.1.2.1.99".equals(obj.getTransferSyntaxUID().getAsString(0))) {
                        // Deflated transfer syntax: wrap the stream to inflate it
                        dis = DicomInputStream.createInflaterInputStream(dis, true);
                    }
                    obj.setInputStream(dis);
                }
            } catch (IOException ioe) {
                throw new DicomException("cannot create bfile input stream", ioe, 
                                         53904);
            }
            s_logger.finest("Got the DicomObj");

            // Make Anonymous
            final DicomDtUI sopInstDt = new DicomDtUI();
            sopInstDt.read(sopInstUid[0]);
            obj.setSOPInstanceUID(sopInstDt);
            DicomAnonymousCore core = new DicomAnonymousCore(profile);
            core.makeAnonymous(obj, false);

            s_logger.finest("Make Anonymous Done!");

            obj.getSOPClassUID();
            obj.getSOPInstanceUID();
            // Write the obj to dest
            obj.writeToBlob(dest[0]);
            
            if (method == 1) {
                s_logger.finest("ORDDicom method");
                writeObjMetadata(obj, destMetadata[0], seriesInstUid, stdyInstUid,
                                 sopInstUid, sopClassUid, destExtension[0]);
            }

            obj.close();

            s_logger.finest("The destination DICOM object has been written.");
            return errCode;
        }
        catch (Throwable e) {
            errCode = runErrorHandle(e, errMsg);
            if (obj != null) try { obj.close(); } catch (Throwable ce) { }
        }

        return errCode;
    }

    /**
     * Invoke isAnonymous with src DicomObj
     * @param method - the storage method
     * @param src          - the src PL/SQL BLOB type from which the DicomObj is created
     * @param srcMetadata  - the CLOB field that contains the metadata. 
     * @param srcExtension - the BLOB field where the extension is extracted from
     * @param profile - profile to be used in makeAnonymous call
     * @param flag - an in/out parameter, 1 means anonymous, 0 means non anonymous
     * @return the error code, 0 means no error, and the errMsg can be ignored
     */

    public static int isAnonymous(int  method,
                                  BLOB src,
                                  CLOB srcMetadata,
                                  BLOB srcExtension,
                                  String profile,
                                  Integer[] flag, 
                                  String[] errMsg)
    {
        int errCode = 0; // No error;
        errMsg[0] = "";

        int isAnon = 0; //1 means anonymous, 0 means non anonymous
        // Initialize an input DicomObj
        DicomObj obj = null;

        try
        {
            DicomRepos.getRepos().checkDataModel();            

            Object lock = null;
            // Get the DicomObj
            obj = createDicomObject(src, srcMetadata, srcExtension, 
                                    DicomAllAttrLPG.getInstance(), (srcMetadata==null));
            s_logger.finest("Got the DicomObj");

            // Check Anonymous
            DicomAnonymousCore core = new DicomAnonymousCore(profile);
            isAnon = core.makeAnonymous(obj, true)?1:0;
            obj.close();

            s_logger.finest("Check isAnonymous Done!");
        }
        catch (Throwable e) {
            errCode = runErrorHandle(e, errMsg);
            if (obj != null) try { obj.close(); } catch (Throwable ce) { }
            return errCode;
        }

        if (isAnon == 1) flag[0] = new Integer(1);
                    else flag[0] = new Integer(0);

        return errCode;
    }
    
    /**
     * Invoke isAnonymous with src BFILE parameter
     * @param method       - the storage method
     * @param src          - the src PL/SQL BFILE type from which the DicomObj is created
     * @param srcMetadata  - the CLOB field that contains the metadata. 
     * @param srcExtension - the BLOB field where the extension is extracted from
     * @param profile      - profile to be used in makeAnonymous call
     * @param flag         - an in/out parameter, 1 means anonymous, 0 means non anonymous
     * @return the error code, 0 means no error, and the errMsg can be ignored
     */
    public static int isAnonymous(int  method,
                                  BFILE  src,
                                  CLOB srcMetadata,
                                  BLOB srcExtension,
                                  String profile,
                                  Integer[] flag, 
                                  String[] errMsg)
    {
        int errCode = 0; // No error;
        errMsg[0] = "";

        int isAnon = 0; //1 means anonymous, 0 means non anonymous
        // Initialize an input DicomObj
        DicomObj obj = null;

        try
        {
            DicomRepos.getRepos().checkDataModel();            

            Object lock = null;
            // Get the DicomObj
            obj = createDicomObject(src, srcMetadata, srcExtension, 
                                    DicomAllAttrLPG.getInstance(), (srcMetadata==null));
            s_logger.finest("Got the DicomObj");

            // Check Anonymous
            DicomAnonymousCore core = new DicomAnonymousCore(profile);
            isAnon = core.makeAnonymous(obj, true) ? 1 : 0;
            obj.close();

            s_logger.finest("Check isAnonymous Done!");
        }
        catch (Throwable e) {
            errCode = runErrorHandle(e, errMsg);
            if (obj != null) try { obj.close(); } catch (Throwable ce) { }
            return errCode;
        }

        if (isAnon == 1) flag[0] = new Integer(1);
                    else flag[0] = new Integer(0);

        return errCode;
    }

}
