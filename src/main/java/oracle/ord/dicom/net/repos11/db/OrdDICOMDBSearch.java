/*
 * Read-side access to the repository over the environment's search connection, where each call
 * wraps one ordsys.ord_dicom_protocol PL/SQL function. search sends the criteria as an
 * ORD_STR_LIST array to findDicom and returns a lazy iterator over the result cursor. That
 * iterator owns the statement and cursor and closes them when exhausted, on error, on close(), or
 * at finalization. getDicom returns the stored object as a stream that releases its BLOB and
 * statement when closed. Failures are logged through handleException and reported as null, false
 * or an empty map rather than thrown.
 */
package oracle.ord.dicom.net.repos11.db;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.DataTag;
import oracle.ord.dicom.util.ref.IntegerRef;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;

public class OrdDICOMDBSearch extends OrdDICOMDBBase {

  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  private final String CLASS_NAME = this.getClass().getName();
  private final Map<String, String> m_tag_map;

  public OrdDICOMDBSearch(OrdDICOMDBEnv env) {
    super(env);
    m_tag_map = env.getTagType();
    m_connect = m_db_env.getSearchConnection();
  }

  public SearchResultsIter search (String[] data, int datalen) {
    return search (data, datalen, null);
  }

  /**
   * When resultCount is given, it is sent as the in-out third parameter and then overwritten with
   * what the procedure returns; when it is null, -1 is sent.
   */
  public SearchResultsIter search (
    String[] data, int datalen, IntegerRef resultCount) {
    
    // Any datalen from 0 to data.length is accepted, but the whole array is still sent to the
    // database whatever datalen is.
    if(datalen < 0 || datalen > data.length) {
      throw new IllegalArgumentException();
    }
    CallableStatement cs_v = null;
    try {
      int rc_in = resultCount == null ? -1 : resultCount.get();
      ArrayDescriptor desc =
        ArrayDescriptor.createDescriptor("ORDSYS.ORD_STR_LIST", m_connect);
      ARRAY data_array = new ARRAY(desc, m_connect,data);
      CallableStatement cs =
        m_connect.prepareCall(
          "begin ? := ordsys.ord_dicom_protocol.findDicom(?,?); end;");
      // Copied outside the try so the catch can close it. If prepareCall fails, this is still
      // null, and the resulting exception on close is swallowed.
      cs_v = cs;
      cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
      cs.registerOutParameter(3, java.sql.Types.INTEGER);
      cs.setArray(2, data_array);
      cs.setInt(3, rc_in);
      cs.execute();
      int rc_out = cs.getInt(3);
      if(resultCount != null) {
        resultCount.set(rc_out);
      }
      final ResultSet results = (ResultSet)cs.getObject(1);
      // Commits before any row is fetched; the iterator reads the cursor afterward.
      m_connect.commit();
      return new SearchResultsIter() {
      
        // True while a row has been advanced to but not yet consumed, so repeated hasNext calls do
        // not skip rows.
        private boolean hasNext = false;
        @Override
        public boolean hasNext() {
          try {
            // Advances the cursor only when no row is pending; a closed cursor counts as
            // exhausted.
            boolean ret = hasNext || (hasNext = !results.isClosed() && results.next());
            if(!ret) {
              close(); // Auto-close the results at the end
            }
            return ret;
          } catch (Throwable t) {
            close(); // Don't return a bad result; force the error to cause
                     // us to give up on it
            handleException(t);
            return false;
          }
        }

        @Override
        public Map<String, String> next() {
          if(!hasNext()) {
            throw new NoSuchElementException();
          }
          hasNext = false;
          try {
            Map<String, String> row = new TreeMap<String, String>();
            // Each column is an eight-character tag, one separator character, then the value. For
            // example, "00080060 XA" maps 00080060 to "XA". Only columns 1 to datalen-1 are read,
            // and a null column throws, which closes the results and surfaces as
            // NoSuchElementException.
            for(int i = 1; i < datalen; i++) {
              String long_value = results.getString(i);
              String tag = long_value.substring(0,8);
              String value = long_value.substring(9).trim();
              row.put(tag, value);
            }
            return row;
          } catch (Throwable t) {
            close();
            handleException(t);
            throw new NoSuchElementException();
          }
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
        
        // Covers iterators dropped before exhaustion. Calling close more than once does no harm,
        // since every exception from it is swallowed.
        @Override
        protected void finalize() throws Throwable {
          close(); // Finalizer should close the result set
          super.finalize(); 
        }
        
        public void close() {
          try { results.close(); } catch(Throwable t) { /* ignore */ }
          try { cs.close(); } catch(Throwable t) { /* ignore */ }
        }
      };
    } catch (Throwable t) {
      try { cs_v.close(); } catch(Throwable t_ex) { /* ignore */ }
      handleException(t);
      return null;
    }
  }

  /**
   * The statement stays open while the caller reads. Closing the returned stream closes the BLOB
   * and then the statement, and null is returned if the call fails.
   */
  public InputStream getDicom(String dicomID) {

    InputStream instream = null;
    CallableStatement cs_v = null;
    try {
      final String sqlString =
        "begin ?:= ordsys.ord_dicom_protocol.getDicom(?); end;";
      final CallableStatement cs = m_connect.prepareCall(sqlString);
      cs_v = cs;
      cs.registerOutParameter(1, oracle.jdbc.OracleTypes.BLOB);
      cs.setString(2, dicomID);
      cs.execute();
      final BLOB blob = (BLOB)cs.getObject(1);
      instream = new FilterInputStream(blob.getBinaryStream()){
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            try { blob.close(); } catch(Throwable t) { /* ignore */ }
            try { cs.close(); } catch(Throwable t) { /* ignore */ }
          }
        }
      };
    } catch (Throwable t) {
      close(cs_v);
      handleException(t);
    } 
    return instream;
  }

  /**
   * The statement is closed right after the read and again in finally, which the helper tolerates.
   * A commit follows the read.
   */
  public String getWADOLink(String dicomID) {

    String wado= null;
    CallableStatement cs = null;
    try {
      String sqlString = 
        "begin ? := ordsys.ord_dicom_protocol.getWADOLink(?); end;";
      cs = m_connect.prepareCall(sqlString);
      cs.registerOutParameter(1, oracle.jdbc.OracleTypes.VARCHAR);
      cs.setString(2, dicomID);
      cs.execute();
      wado = (String)cs.getObject(1);
      cs.close();
      m_connect.commit();
    } catch (Throwable t) {
      handleException(t);
    } finally {
      close(cs);
    }
    return wado;
  }

  public boolean existsInRepos(String dicomID) {
    int ret = 0;
    CallableStatement cs = null;
    try {
      final String sqlString =
        "begin ? := ordsys.ord_dicom_protocol.existsInRepos(?); end;";
      cs = m_connect.prepareCall(sqlString);
      cs.registerOutParameter(1, java.sql.Types.INTEGER);
      cs.setString(2, dicomID);
      cs.execute();
      // Any positive count means the object is present. A null result fails the unboxing and, like
      // any other error, yields false.
      ret = ((Integer)cs.getObject(1)).intValue();
      cs.close();
      m_connect.commit();
    } catch (Throwable t) {
      handleException(t);
    } finally {
      close(cs);
    }
    return ret > 0;
  }
  
  /**
   * Builds a map from SOP Class UID to transfer syntaxes using the distinct value pairs in the
   * repository. The first nine characters of each column (tag plus separator) are stripped as in
   * search, and rows with either part blank are skipped.
   */
  public Map<AbstractSyntax, List<TransferSyntax>> getPresentationContextMap() {
    CallableStatement cs = null;
    ResultSet results = null;
    try {
      try {
        ArrayDescriptor desc = ArrayDescriptor.createDescriptor("ORDSYS.ORD_STR_LIST", m_connect);
        ARRAY tags_array = new ARRAY(desc, m_connect,new String[] {
            DataTag.SOPClassUID.stringValue(),
            DataTag.TransferSyntaxUID.stringValue()});
        cs = m_connect.prepareCall("begin ? := ordsys.ord_dicom_protocol.getDistinctValuesForTags(?); end;");
        cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
        cs.setArray(2, tags_array);
        cs.execute();
        Map<AbstractSyntax, List<TransferSyntax>> ret = new HashMap<AbstractSyntax, List<TransferSyntax>>();
        results = (ResultSet)cs.getObject(1);
        while (results.next()) {
          String sc = results.getString(1).substring(9).trim();
          String ts = results.getString(2).substring(9).trim();
          if (sc.length() <= 0 || ts.length() <= 0) {
            continue;
          }
          AbstractSyntax asyn = new AbstractSyntax(new NumericUID(sc, Constants.US_ASCII));
          if(!ret.containsKey(asyn)) {
            ret.put(asyn, new LinkedList<TransferSyntax>());
          }
          List<TransferSyntax> ts_set = ret.get(asyn);
          ts_set.add(new TransferSyntax(new NumericUID(ts, Constants.US_ASCII)));
        }
        return ret;
      } catch(Throwable t) {
        logger.log(Level.WARNING, "Unable to retrieve presentation context map", t);
      }
    } finally {
      close(results);
      close(cs);
    }
    // Reached only after an error, because the inner return exits first on success.
    return Collections.emptyMap();
  }

private static void close(CallableStatement cs) {
  if(cs == null) { return; }
  try {
    cs.close();
  } catch(Throwable t) { /* ignore */ }
}

  private static void close(ResultSet rs) {
    if(rs == null) { return; }
    try {
      rs.close();
    } catch (Throwable t) { /* ignore */}
  }
  
  /**
   * Iterator over result rows as tag-to-value maps, with close() to release the cursor when
   * stopping early.
   */
  public static interface SearchResultsIter extends Iterator<Map<String, String> >{
    public void close();
  }
}
