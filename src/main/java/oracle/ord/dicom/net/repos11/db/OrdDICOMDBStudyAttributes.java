/*
 * Looks up four study-level attributes for one study when constructed, making one
 * getStudyAttribute call per tag on the search connection. The values are cached in a map, which
 * getStudyAttribute later reads without touching the database.
 */
package oracle.ord.dicom.net.repos11.db;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrdDICOMDBStudyAttributes  extends OrdDICOMDBBase {

  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  final String MODALITIES_IN_STUDY_TAG="00080061";
  final String NUMBER_OF_SERIES_IN_STUDY_TAG="00201206";
  final String NUMBER_OF_INSTANCES_IN_STUDY_TAG="00201208";
  /**
   * Not among the tags fetched by the constructor, so looking it up returns null.
   */
  final String NUMBER_OF_INSTANCES_IN_SERIES_TAG="00201209";
  final String SOPCLASSES_IN_STUDY_TAG="00080062";
  private final Map<String,String> m_study_attr;
  final String m_studyID;

  public OrdDICOMDBStudyAttributes(OrdDICOMDBEnv env, String studyID) {
    super(env);
    m_connect = env.getSearchConnection();
    m_studyID = studyID;
    m_study_attr = new TreeMap<String,String>();
    setStudyAttribute(NUMBER_OF_INSTANCES_IN_STUDY_TAG);
    setStudyAttribute(NUMBER_OF_SERIES_IN_STUDY_TAG);
    setStudyAttribute(MODALITIES_IN_STUDY_TAG);
    setStudyAttribute(SOPCLASSES_IN_STUDY_TAG);    
  }

  /**
   * Each successful read is committed before it is cached. A failed lookup is only logged and
   * leaves the tag absent from the map.
   */
  private void setStudyAttribute(String tag){
    CallableStatement cs = null;
    try {
      String sqlString =
          "begin ? := ordsys.ord_dicom_protocol.getStudyAttribute(?, ?); end;";
      cs = m_connect.prepareCall(sqlString);      
      cs.registerOutParameter(1, oracle.jdbc.OracleTypes.VARCHAR);
      cs.setString(2, m_studyID);
      cs.setString(3, tag);
      cs.execute();
      String value = (String) cs.getObject(1);
      cs.close();
      m_connect.commit();
      m_study_attr.put(tag,value);
    } catch (Throwable t) {
      logger.log(Level.WARNING, "Unable to retrieve study attribute: " + tag, t);
    } finally {
      if (cs != null) {
        try {
          cs.close();
        } catch (SQLException e) {
          logger.log(Level.FINE, "Unable to close statement", e);
        }
      }
    }
  }

  

  /**
   * Returns null for a tag that was not fetched or whose lookup failed, and also when the database
   * returned null.
   */
  public String getStudyAttribute(String tag) {
    return m_study_attr.get(tag);
  }
  
}
