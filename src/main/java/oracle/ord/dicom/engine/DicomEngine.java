/*
 * Sets the repository's data model for a user inside a privileged block, so the repository work
 * runs with this code's own permissions rather than its callers'.
 */
package oracle.ord.dicom.engine;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import oracle.ord.dicom.repos.DicomRepos;

public class DicomEngine {
    public static final void setDataModel(final String modelName, final String userName) throws DicomException {
        try {
            // getRepos is called before setDataModel. A DicomException thrown inside run arrives
            // wrapped in PrivilegedActionException and is unwrapped below; the cast holds because
            // run declares no other checked exception.
            AccessController.doPrivileged( new PrivilegedExceptionAction () {
                    public Object run( ) throws DicomException { 
                        DicomRepos.getRepos();
                        DicomRepos.setDataModel( modelName, userName );
                        return null; // nothing to return
                    }
                }
            );
        } catch (PrivilegedActionException e) {
            throw (DicomException) e.getException () ;
        }
    }
}
