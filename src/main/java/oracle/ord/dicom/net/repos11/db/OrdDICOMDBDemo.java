/*
 * Command-line run of the store and search paths. It builds one environment, stores six numbered
 * DICOM files, runs one search, and prints the environment's tag-type map. Each store reads its
 * file twice: once to pull the instance UID and once to stream the bytes into the repository.
 */
package oracle.ord.dicom.net.repos11.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public class OrdDICOMDBDemo {

  private OrdDICOMDBEnv m_env = null;

  private OrdDICOMDBDemo (OrdDICOMDBEnv env) {
    m_env = env;
  }

  private void test_store (File f) throws Exception {

    // Element 0 is the SOP Instance UID. getDicomID returns null when parsing fails, so indexing
    // it then throws.
    String dicomID = OrdDICOMDBUtil.getDicomID(
                         new FileInputStream(f))[0];
    // false selects the store connection rather than the update connection.
    OrdDICOMDBStore dbstore =
      new OrdDICOMDBStore(m_env, false);
    try {
    dbstore.insertDicom(new FileInputStream(f), dicomID);
    dbstore.processDICOM(dicomID, "/?mylink=" + dicomID);
    System.err.println("wado link : " +
      dbstore.getWADOLink(dicomID));
    } finally {
      dbstore.close();
    }
  }

  private void test_search () throws Exception {

    // Each entry is an eight-digit tag, then two operator characters, then the value, in the form
    // passed to findDicom.
    String[] data = {
      "00080060= XA",
      "00100010EQ%Rubo%",
      "00080020BT1994010119950101"};
    OrdDICOMDBSearch dbsearch = new OrdDICOMDBSearch(m_env);
    // Passing data.length makes each row hold result columns 1 and 2, since next() stops one short
    // of datalen.
    Iterator<Map<String, String>> rs = dbsearch.search(data, data.length);
    while(rs.hasNext()) {
      Map<String, String> row = rs.next();
      for(String key : row.keySet()) {
        System.err.println(key + " = " + row.get(key));
      }
      // Fetches the stored object by the row's 00080018 value and only counts its bytes.
      InputStream ins = dbsearch.getDicom(row.get("00080018"));
      System.err.println("size= " + getStreamSize(ins));
      ins.close();
    }
  }

  /**
   * Counts bytes by draining the stream through a 1 MiB buffer; the data itself is discarded.
   */
  private static int getStreamSize (InputStream ins) throws Exception {
    byte[] buffer = new byte[1048576];
    int readLen = -1;
    int offset = 0;
    while((readLen = ins.read(buffer)) != -1) {
      offset += readLen;
    }
    System.err.println("lob size =" + offset);
    return offset;
  }

  public static void main (String[] args) {
    
    String connectString = "jdbc:oracle:oci8:@";
    String username = "tkidc_user";
    String passwd = "<password>";
    String docname = "tkidc_prd1.xml";
    String fname = "tkidc6.dcm";
        
    try {
      OrdDICOMDBEnv env = new OrdDICOMDBEnv(
        docname, connectString, username, passwd);
      OrdDICOMDBDemo demo = new OrdDICOMDBDemo(env);
      
      // Stores tkidc1.dcm through tkidc6.dcm from the working directory, overwriting the earlier
      // fname value.
      for(int i = 1; i < 7; i++) {
        fname = "tkidc" + i + ".dcm";
        demo.test_store(new File(fname)); 
      } 
      demo.test_search();
      Map<String, String>  tag_type = env.getTagType();
      for(String key : tag_type.keySet()) {
        System.err.println(key + " : " + tag_type.get(key));
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
}
