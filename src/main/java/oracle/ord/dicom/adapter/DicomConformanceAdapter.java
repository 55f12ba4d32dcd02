package oracle.ord.dicom.adapter;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Logger;

import oracle.ord.dicom.ct.DicomCtRuleCache;
import oracle.ord.dicom.ct.DicomCtValidator;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * This class contains methods to validate a DicomObj against a constraint
 * set. It contains methods that coordinate the java core with the 
 * SQL layer that is called by Media Plugins 
 * 
 */
public class DicomConformanceAdapter
    extends DicomAdapter
{
    private static LazyLogger s_logger = new LazyLogger(
            Logger.getLogger("oracle.ord.dicom.adapter.DicomConformanceAdapter"));

    /**
     * Invoke conformanceValidate with a src BLOB parameter
     * @param method - the storage method
     * @param src          - the src PL/SQL BLOB type from which the DicomObj is created
     * @param srcMetadata  - the CLOB field that contains the metadata. 
     * @param srcExtension - the BLOB field where the extension is extracted from
     * @param constraintName - the name of the constraint set to be used for validation
     * @param flag - in/out, 1 means conformant, 0 means not conformant
     * @return the error code, 0 means no error, and the errMsg can be ignored
     */
    public static int conformanceValidate(int method, 
                                          final BLOB src, 
                                          final CLOB srcMetadata, 
                                          final BLOB srcExtension, 
                                          final String constraintName,
                                          Integer[] flag,
                                          String[] errMsg)
    {
        int errCode = 0; // No error;
        boolean isConf = false;
        errMsg[0] = "";
        try
        {
            // Run the whole validation in a privileged block
            isConf = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() 
            {
                public Boolean run() throws Exception 
                {
                    DicomRepos.getRepos().checkDataModel();

                    // Retrieve the constraint rule cache
                    DicomCtRuleCache ruleCache = DicomCtRuleCache.getRuleCache();

                    DicomLocatorPathGroup requiredTagList = ruleCache.getRequiredTagList(constraintName);
                    final boolean goBinary = ruleCache.goBinary(constraintName);            
                    s_logger.finest(new Lazy<String>(){ public String force() {
                        return constraintName + " goBinary: " + goBinary;
                    }});        
        
                    Object lock = null;
                    // Initialize an input DicomObj
                    DicomObj obj = createDicomObject
                                    (src, srcMetadata, srcExtension, 
                                    addMandatoryTags(requiredTagList), (srcMetadata==null || goBinary));
                    s_logger.finest("Got the DicomObj");

                    // Make conformance check
                    DicomCtValidator validator = new DicomCtValidator(constraintName);
                    try {
                        return validator.validate(obj);
                    } finally {
                        obj.close();
                    }
                }
            }
            ).booleanValue();
        }
        catch (PrivilegedActionException pae) {
            s_logger.finest("pae Exception caught!");
            return runErrorHandle(pae.getException(), errMsg);
        }
        catch (Throwable e) {
            s_logger.finest("Exception caught!");
            return runErrorHandle(e, errMsg);
        }

        if (isConf) flag[0] = new Integer(1);
               else flag[0] = new Integer(0);

        return errCode;
    }

    /**
     * Invoke conformanceValidate with a src BFILE parameter
     * @param method - the storage method
     * @param src          - the src PL/SQL BFILE type from which the DicomObj is created
     * @param srcMetadata  - the CLOB field that contains the metadata. 
     * @param srcExtension - the BLOB field where the extension is extracted from
     * @param constraintName - the name of the constraint set to be used for validation
     * @param flag - in/out, 1 means conformant, 0 means not conformant
     * @return the error code, 0 means no error, and the errMsg can be ignored
     */
    public static int conformanceValidate(int method, 
                                          final BFILE src, 
                                          final CLOB srcMetadata, 
                                          final BLOB srcExtension, 
                                          final String constraintName,
                                          Integer[] flag,
                                          String[] errMsg)
    {
        int errCode = 0; // No error;
        boolean isConf = false;
        errMsg[0] = "";
        try
        {
            // Run the whole validation in a privileged block
            isConf = AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() 
            {
                public Boolean run() throws Exception 
                {
                    DicomRepos.getRepos().checkDataModel();    

                    // Retrieve the constraint rule cache
                    DicomCtRuleCache ruleCache = DicomCtRuleCache.getRuleCache();

                    DicomLocatorPathGroup requiredTagList = ruleCache.getRequiredTagList(constraintName);
                    final boolean goBinary = ruleCache.goBinary(constraintName);            
                    s_logger.finest(new Lazy<String>(){ public String force() {
                        return constraintName + " goBinary: " + goBinary;
                    }});        
        
                    Object lock = null;
                    // Initialize an input DicomObj
                    DicomObj obj = createDicomObject
                                    (src, srcMetadata, srcExtension,
                                     addMandatoryTags(requiredTagList), (srcMetadata==null || goBinary));
                    s_logger.finest("Got the DicomObj");

                    // Make conformance check
                    DicomCtValidator validator = new DicomCtValidator(constraintName);
                    try {
                        return validator.validate(obj);
                    } finally {
                        obj.close();
                    }
                }
            }
            ).booleanValue();
        }
        catch (PrivilegedActionException pae) {
            s_logger.finest("pae Exception caught!");
            return runErrorHandle(pae.getException(), errMsg);
        }
        catch (Throwable e) {
            return runErrorHandle(e, errMsg);
        }

        if (isConf) flag[0] = new Integer(1);
               else flag[0] = new Integer(0);

        return errCode;
    }

}
