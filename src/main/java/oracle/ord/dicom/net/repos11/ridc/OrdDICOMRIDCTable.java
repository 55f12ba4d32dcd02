/*
 * Asks a content server service for one study's per-series and per-SOP-class tables and caches
 * study-level values derived from them: instance count, series count, and the modalities and SOP
 * class UIDs joined with backslashes. queryStudyUID builds the request through the base class's
 * client(), sends it with sendRequest and fills the fields. resetStudy runs first, so each query
 * starts from empty or zero values. The getters only read this cached state, so queryStudyUID, or
 * newInstance which calls it, must run before them.
 */
package oracle.ord.dicom.net.repos11.ridc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceResponse;

public class OrdDICOMRIDCTable extends OrdDICOMRIDCBase
{

  private static final String MODALITY_TABLE = "ORACLE_DICOM_MODALITY_TABLE";
  private static final String SOPCLASS_TABLE = "ORACLE_DICOM_SOPCLASS_TABLE";
  
  private static final String TABLE_SERVICE_NAME = "OracleDicomCheckTables";
  private static final String SERIESUID_UCM_NAME = "oracle_dicom_series_uid";
  private static final String STUDYUID_UCM_NAME  = "oracle_dicom_study_uid";

  private String m_seriesUID;
  private String m_studyUID;
  private DataResultSet m_dicom_table_rs;
  private int m_number_of_instances_in_study;
  private String m_modalities_in_study;
  private int m_number_of_series_in_study;
  private String m_sop_classes_in_study;
  
  /**
   * Starts with no study cached, so the first queryStudyUID call with a non-empty UID always sends
   * a request.
   */
  public OrdDICOMRIDCTable(OrdDICOMRIDCEnv env)
  {
    super(env);
    m_seriesUID = "";
    resetStudy();
  }
  
  public static OrdDICOMRIDCTable newInstance(OrdDICOMRIDCEnv env, String studyUID)
  {
    OrdDICOMRIDCTable t = new OrdDICOMRIDCTable(env);
    t.queryStudyUID(studyUID);
    return t;
  }
  
  public void queryStudyUID(String studyUID)
  {
    // A null or empty UID only clears the cached values and never contacts the server.
    if (studyUID == null || studyUID.length() <= 0)
    {
      resetStudy();
      return;
    }
    
    // The same UID as the last fully parsed query returns at once with the cached values.
    if (studyUID.equals(m_studyUID)) 
      return;
    
    // query the tables of the study
    resetStudy();
    try
    {
      // DataBinder
      DataBinder dataBinder = this.client().createBinder();
      dataBinder.putLocal("IdcService", TABLE_SERVICE_NAME);
      dataBinder.putLocal(STUDYUID_UCM_NAME, studyUID);

      // execute service /req
      ServiceResponse response = sendRequest(dataBinder);   

      // get response as data binder
      DataBinder responseData = response.getResponseAsBinder();

      // parse response
      m_dicom_table_rs = responseData.getResultSet(MODALITY_TABLE);
      // The series count is the number of modality rows, including rows with zero images. Example:
      // rows (CT,5), (CT,3), (MR,0) give 3 series, 8 instances and modalities "CT".
      if (m_dicom_table_rs != null)
      {
        List<DataObject> rows = m_dicom_table_rs.getRows();
        m_number_of_series_in_study = rows.size();
        int num = 0;
        HashSet<String> mods = new HashSet<String>();
        for (DataObject row : rows)
        {
          // A missing or non-numeric NUMOFIMAGES makes parseInt throw, so control goes to the
          // catch block and the study UID is not recorded.
          int inum = Integer.parseInt((String) row.get("NUMOFIMAGES"));
          if (inum <= 0) 
            continue;
          String mod = (String) row.get("MODALITY");
          if (!mods.contains(mod)) 
            mods.add(mod);
          num += inum;
        }
        m_number_of_instances_in_study = num;
        Iterator<String> it = mods.iterator();
        String modalities = "";
        while (it.hasNext())
        {
          // Values are joined with the DICOM backslash delimiter; HashSet iteration order is
          // unspecified, so the order of the joined values can vary.
          if (modalities.length() > 0) modalities += "\\";
          modalities += it.next();
        };
        m_modalities_in_study = modalities;
      }
      
      // The same field is reused, so after this line it holds only the SOP class table.
      m_dicom_table_rs = responseData.getResultSet(SOPCLASS_TABLE);
      if (m_dicom_table_rs != null)
      {
        List<DataObject> rows = m_dicom_table_rs.getRows();
        HashSet<String> sops = new HashSet<String>();
        for (DataObject row : rows)
        {
          int inum = Integer.parseInt((String) row.get("NUMOFIMAGES"));
          if (inum <= 0) 
            continue;
          String sop = (String) row.get("SOPUID");
          if (!sops.contains(sop)) 
            sops.add(sop);
        }
        Iterator<String> it = sops.iterator();
        String sopclasses = "";
        while (it.hasNext())
        {
          if (sopclasses.length() > 0) sopclasses += "\\";
          sopclasses += it.next();
        };
        m_sop_classes_in_study = sopclasses;
      }
      
      // Recorded only after both tables parse, so the cache check above never matches a failed
      // query.
      m_studyUID  = studyUID;
    } 
    catch(Throwable t)
    {
      handleException(t); 
    }
  }
  
  private void resetStudy()
  {
    m_studyUID  = "";
    m_dicom_table_rs = null;
    m_number_of_instances_in_study = 0;
    m_modalities_in_study = "";
    m_number_of_series_in_study = 0;
    m_sop_classes_in_study = "";
  }
  
  /**
   * Returns at least "1": counts of 0 and 1 both give "1", while 7 gives "7".
   */
  public String getNumberOfInstancesInStudy()
  {
    String snum = "1";
    if (m_number_of_instances_in_study > 1) 
      snum = ""+m_number_of_instances_in_study;
    return snum;
  }
  
  /**
   * Uses the same floor of "1" as the instance count, so a study whose modality table was missing
   * still reports one series.
   */
  public String getNumberOfSeriesInStudy()
  {
    String snum = "1";
    if (m_number_of_series_in_study > 1) 
      snum = ""+m_number_of_series_in_study;
    return snum;
  }
  
  public String getModalitiesInStudy()
  {
    return m_modalities_in_study;
  }
  
  public String getSOPClassesInStudy()
  {
    return m_sop_classes_in_study;
  }
}
