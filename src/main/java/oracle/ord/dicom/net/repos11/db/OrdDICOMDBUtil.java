/*
 * Pulls the SOP Instance UID and SOP Class UID from a DICOM stream, using one shared tag parser
 * built once when the class loads.
 */
package oracle.ord.dicom.net.repos11.db;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.client.DicomService;
import oracle.ord.dicom.client.DicomTagService;

public class OrdDICOMDBUtil {

  private static DicomTagService m_dicom_tag_parser = null;
  private static final Logger logger = Logger.getLogger("oracle.ord.dicom.net.repos11.db.OrdDICOMDBUtil");

  static {
    setup_midtier_parser ();
  }

  /**
   * If construction fails, the parser stays null, and every later getDicomID call logs the failure
   * and returns null.
   */
  private static void setup_midtier_parser() {
    try {
        // SOP Instance UID and SOP Class UID
        m_dicom_tag_parser = 
        		new DicomTagService(
        			new String[] {
        				"00080018",
        				"00080016"
        			}, false);
    } catch (Throwable t) {
      logger.log(Level.SEVERE,"Internal error",t);
    }
  }

  public static String[] getDicomID (InputStream ins) {
    try{
        List<String>[] res = m_dicom_tag_parser.getAttrs(ins, DicomService.IGNORE_ERROR);
        // Index 0 is the instance UID and index 1 the class UID, each the first value found. An
        // empty result list throws, and the method then returns null.
        return new String[]{res[0].get(0),res[1].get(0)};
    } catch (Throwable t) {
        logger.log(Level.SEVERE, "Internal error", t);
        return null;
    }
  }


}
