/*
 * Write-side access to the repository. insertDicom asks getEmptyDicom for a fresh BLOB keyed by
 * the instance UID, streams the object into it and commits. processDICOM then runs the processing
 * procedure without committing, so keeping its effects is left to the caller's commit(). The
 * constructor picks the update or store connection, and close() releases it; errors are logged and
 * turned into Failure, null or an empty list.
 */
package oracle.ord.dicom.net.repos11.db;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sql.BLOB;

public class OrdDICOMDBStore extends OrdDICOMDBBase {

  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  private final String CLASS_NAME = this.getClass().getName();

  /**
   * If the connection lookup fails, m_connect stays null, and later calls then fail inside their
   * own catch blocks.
   */
  public OrdDICOMDBStore(OrdDICOMDBEnv env, boolean forUpdate) {
    super(env);
    try {
      m_connect =  forUpdate ? m_db_env.getUpdateConnection() : m_db_env.getStoreConnection();
    } catch (Throwable t) {
      handleException(t);
    }
  }

  public enum InsertStatus {
    Success, Failure, Duplicate;
  }
  
  public InsertStatus insertDicom(
    InputStream dicoms, String dicomID) {
     
    CallableStatement cs = null;
    try {
      String sqlString =
        "begin ?:= ordsys.ord_dicom_protocol.getEmptyDicom(?); end;";
      cs = m_connect.prepareCall(sqlString);
      cs.registerOutParameter(1, oracle.jdbc.OracleTypes.BLOB);
      cs.setString(2, dicomID);
      cs.execute();
      BLOB blob = (BLOB)cs.getObject(1);
      // The code treats a null BLOB as an ID that is already present, and returns Duplicate
      // without writing.
      if(blob == null) {
        close(cs);
        logger.log(Level.WARNING, "Avoiding duplicate check-in; SOP Instance UID = {0}",  dicomID);
        // Nothing to do .. already inserted
        return InsertStatus.Duplicate;
      }
      byte[] buffer = new byte[1048576];
      int readLen = -1;
      // BLOB offsets are 1-based, so pos starts at 1 and ends one past the last byte. For example,
      // a 3,000,000-byte stream is written at offsets 1, 1048577 and 2097153, and logged as pos -
      // 1 = 3000000.
      long pos = 1;
      while((readLen = dicoms.read(buffer)) != -1) {
        blob.setBytes(pos, buffer, 0, readLen);
        pos = pos + readLen;
      }
      logger.log(Level.INFO, "Insert image with LOB size = {0} bytes", pos - 1);
      close(blob);
      close(cs);
      // The commit comes only after the whole stream is written, so a failed read or write commits
      // nothing in this call.
      m_connect.commit();
      return InsertStatus.Success;
    } catch (Throwable t) {
      close(cs);
      handleException(t);
      return InsertStatus.Failure;
    }
  }

  /**
   * Errors are only logged and nothing is returned, so the caller cannot tell whether processing
   * ran before it calls commit().
   */
  public void processDICOM(String dicomID, String remoteAE) {
    
    CallableStatement cs = null;
    try {
      String sqlString =
        "begin ordsys.ord_dicom_protocol.processDicom(?,?); end;";
      cs = m_connect.prepareCall(sqlString);
      cs.setString(1, dicomID);
      cs.setString(2, remoteAE);
      cs.execute();
      // Do not commit here
      close(cs);
    } catch (Throwable t) {
      close(cs);
      handleException(t);
    }
  }

  /**
   * A null first column throws, which discards the IDs collected so far and returns the empty
   * list.
   */
  public List<String> getAllUnprocessed() {
    CallableStatement cs = null;
    ResultSet results = null;
    try {
        try {
            cs = m_connect.prepareCall("begin ? := ordsys.ord_dicom_protocol.getAllUnprocessed(); end;");
            cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
            cs.execute();
            List<String> ret = new LinkedList<String>();
            results = (ResultSet)cs.getObject(1);
            while (results.next()) {
                String id = results.getString(1).trim();
                if (id.length() <= 0) {
                    continue;
                }
                ret.add(id);
            }
            return ret;
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Unable to retrieve unprocessed DICOM", t);
        }
    } finally {
        close(results);
        close(cs);
    }
    return Collections.emptyList();
  }

  public String getWADOLink(String dicomID) {
    
    CallableStatement cs = null;
    String wado= null;
    try {
      String sqlString =
        "begin ? := ordsys.ord_dicom_protocol.getWADOLink(?); end;";
      cs = m_connect.prepareCall(sqlString);
      cs.registerOutParameter(1, oracle.jdbc.OracleTypes.VARCHAR);
      cs.setString(2, dicomID);
      cs.execute();
      wado = (String)cs.getObject(1);
      //no commit needed since it was not updated.
      close(cs);
    } catch (Throwable t) {
      
      close(cs);
      handleException(t);
    }
    return wado;
  }

  /**
   * A second call returns at once because m_connect is set to null; if close throws, m_connect
   * keeps its value.
   */
  public void close() {
    if(null == m_connect) {
      return;
    }
    try {
      m_connect.close();
      m_connect = null;
    } catch (Throwable t) {
      handleException(t);
    }
  }

  private static void close(CallableStatement cs) {
    if(cs == null) { return; }
    try {
      cs.close();
    } catch(Throwable t) { /* ignore */ }
  }

  private static void close(BLOB blob) {
    if(blob == null) { return; }
    try {
      blob.close();
    } catch(Throwable t) { /* ignore */ }
  }

  private static void close(ResultSet rs) {
    if(rs == null) { return; }
    try {
      rs.close();
    } catch (Throwable t) { /* ignore */ }
  }
}
