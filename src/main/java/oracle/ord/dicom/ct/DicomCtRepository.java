/*
 * Loads a constraint XML document from a CLOB and passes it, with the matching parallel arrays, to
 * DicomCtDocParser on a default server connection with auto-commit turned off. No exception is
 * thrown to the caller: the result is an error code, 0 on success, and on failure errMsg[0] holds
 * the message. errMsg must be non-null with at least one slot, because the catch blocks write to
 * it.
 */
package oracle.ord.dicom.ct;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleDriver;
import oracle.ord.dicom.adapter.DicomAdapter;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

/*
@Barrelcode 
  DICOM conformance test validator repository manager;
  decompose the structured XML doc, and insert into repository
  in normalized format
#ENDBARRELCODE
*/

public class DicomCtRepository
{
  private static Logger s_logger = 
                          Logger.getLogger("oracle.ord.dicom.ct.DicomCtRepository");

  /*
  @Barrelcode 
    Insert the conformance validation related data into
    the database repository. 
  #ENDBARRELCODE
  */
  public static int insert(CLOB clbDoc,
                    ARRAY aryCode,
                    ARRAY aryDesp,
                    ARRAY aryOp,
                    ARRAY aryParamName,
                    ARRAY aryParamValue,
                    ARRAY aryStatus,
                    ARRAY aryActName,
                    ARRAY aryActValue,
                    ARRAY aryActParamValue,
                    ARRAY aryTID, 
                    ARRAY pIDArray,
                    int   startPredID, 
                    String errMsg[])
  {
    int errCode = 0;

    try
    {
      DicomRepos repos = DicomRepos.getRepos();
      // The repository data model is checked before any parsing.
      repos.checkDataModel();

      XMLDocument xmlDoc = null;
      Object doc = null;
      try
      {
        // Any failure while reading the XML is wrapped as DicomException 53025 and is reported by
        // the DicomException handler below.
        xmlDoc = DicomAdapter.getXMLDoc(clbDoc, "DicomCtRepos");
      }
      catch(Exception e)
      {
        throw new DicomException(
           e, 53025);
      }

      Connection conn = new OracleDriver().defaultConnection();
      conn.setAutoCommit(false);

      DicomCtDocParser cp = new DicomCtDocParser(conn);

      cp.parse(xmlDoc, aryCode, aryDesp, aryOp, 
                         aryParamName, aryParamValue,
                         aryStatus,  aryActName, 
                         aryActValue, aryActParamValue, aryTID,
                         pIDArray, startPredID);
    }
    catch (SQLException ex)
    {
      // SQL errors have no code of their own, so they are all given 53024.
      errCode = 53024;
      errMsg[0] = ex.getMessage();
      s_logger.log(Level.SEVERE, errMsg[0], ex);
    }
    catch (DicomRuntimeException ex)
    {
      errCode = ex.getErrorCode();
      errMsg[0] = ex.getMessage();
      s_logger.log(Level.SEVERE, errMsg[0], ex);
    }
    catch (DicomException ex)
    {
      errCode = ex.getErrorCode();
      errMsg[0] = ex.getMessage();
      s_logger.log(Level.SEVERE, errMsg[0], ex);
    }
    catch (Throwable th)
    {
      // Any other Throwable, including Errors, is given 53990; getMessage may be null here, and
      // then errMsg[0] is null.
      errCode = 53990;
      errMsg[0] = th.getMessage();
      s_logger.log(Level.SEVERE, errMsg[0], th);
    }

    return errCode;
  }

}
