/*
 * Represents one dictionary row: tag, definer, ids, name, numeric VR, VM, retired and wildcard
 * flags, definer UID and datatype name, all set once by the constructor. For wildcard rows the
 * constructor also compiles a regex in which each x or X stands for one hex digit. matches checks
 * the definer, then exact equality, then that regex. createDicomAttrTag turns a row into a
 * DicomAttrTag, filling wildcard digits with 0 for "DICOM" and with 1 for other definers. Static
 * helpers map VR strings to numbers and names and hand out sequence values.
 */
package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

public class
DicomDictAttr
{

  /**
   * Sequence counters, starting at 0, that are read and advanced by the static getters below.
   */
  public static int           s_saId_seq = 0;
  public static       int           s_daId_seq = 0;
  public static       int           s_paId_seq = 0;
  /**
   * Returned by getVrNum when the VR string is null.
   */
  public final static int             NULL_VR = -2;
  
  /**
   * UNKNOWN has id and daId both 0, so isUndefined is true for it; GRP_LEN and PRV_DEF have id 1
   * and report false.
   */
  public final static DicomDictAttr UNKNOWN = new DicomDictAttr( "", "", 0, 0, "", 25, "1", 0, 0, "", "UN");
  public final static DicomDictAttr GRP_LEN = new DicomDictAttr( "", "DICOM", 1, 0, "Group Length", 24, "1", 0, 0, "", "UL");
  public final static DicomDictAttr PRV_DEF = new DicomDictAttr( "", "PRIVATE", 1, 0, "Private Attribute Definer", 11, "1", 0, 0, "", "LO");
  
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.repos.DicomDictAttr");

  private String m_tag = null;
  private String m_definerName = null;
  private int    m_daId = 0;
  private String m_name = null;
  private int    m_vrNum = -1;
  private String m_VM = null;
  private int    m_isRetired = 0;
  private int    m_isWildcard = 0;
  private String m_definerUID = null;
  private Pattern  m_regExTagPattern = null;
  private int    m_id = 0;
  private String m_datatypeName;

  

  /**
   * Returns the current value and then advances it: the first call returns 0 and leaves the
   * counter at 1, after which getCurVal_saId returns 1.
   */
  public static int
  getNextVal_saId()
  {
    return s_saId_seq++;
  }

  public static int
  getNextVal_daId()
  {
    return s_daId_seq++;
  }

  public static int
  getNextVal_paId()
  {
    return s_paId_seq++;
  }

  /**
   * The value the next getNextVal call will return; reading it does not advance the counter.
   */
  public static int
  getCurVal_saId()
  {
    return s_saId_seq;
  }

  public static int
  getCurVal_daId()
  {
    return s_daId_seq;
  }

  public static int
  getCurVal_paId()
  {
    return s_paId_seq;
  }

  /**
   * Four VR strings are mapped here directly and every other one goes through DicomDt.lookupDt.
   * Any exception from the lookup is rethrown as a DicomRuntimeException with the original as its
   * cause.
   */
  public static int
  getVrNum(String vr)
  {
    try 
    {
      Integer code = 0;     
      if( vr != null)
      {
        if( vr.equals("OWB") ) code = 15;
        else if( vr.equals("USS") ) code = 20;
        else if( vr.equals("EXP") ) code = 0;
        else if( vr.equals("EXTUN")) code = 0;
        else  code = DicomDt.lookupDt(vr);
      }
      else  code = NULL_VR;

      return code;
    }
    catch (Exception e)
    {
      throw new DicomRuntimeException("Dt lookup error: ", e, 53990);
    }
  }

  /**
   * vr must not be null. "EXP" and "EXTUN" get fixed names; otherwise the name comes from DicomDt
   * by number, so vrNum has to correspond to vr.
   */
  public static String
  getDtName(String vr, int vrNum) throws DicomException
  {
    String dtName = null;
    if( vr.equals("EXP") )  dtName = "EXCEPTION_TYPE";
    else if( vr.equals("EXTUN"))  dtName = "EXTENDED_TYPE";
    else  dtName =  DicomDt.lookupDtName(vrNum);
     return dtName;
  }

  /**
   * Only an uppercase X counts here, while the instance methods use the stored flag and replace
   * both x and X.
   */
  public static boolean
  isWildcardTag(String tag)
  {
    if (tag == null)
    {
      throw new DicomRuntimeException("isWildcardTag: null tag", 53990);
    }
    return (tag.contains("X"));
  }

  /**
   * setRegExWildcardTag runs last because it reads the tag and the wildcard flag set before it.
   */
  public
  DicomDictAttr(String tag, String definerName, int id, int daId, String name, int vr, String vm,
      int isRetired, int isWildcard, String definerUid, String datatypeName)
  {
    setTag(tag);
    setDefinerName(definerName);
    setId(id);
    setDaId(daId);
    setName(name);
    setVR(vr);
    setVM(vm);
    setIsRetired(isRetired);
    setIsWildcard(isWildcard);
    setDefinerUID(definerUid);
    setDatatypeName(datatypeName);

    setRegExWildcardTag();
    
  }

  /**
   * Throws when the VR number is still -1, the field's initial value, instead of answering false.
   */
  public boolean
  isContainerType()
  {
    if (getVR() == -1)
      throw new DicomAssertion("Null vr value", 53126);
    return (getVR() == 19);
  }

  boolean
  isStandard()
  {
    if (getDefinerName() == null)
    {
      throw new DicomAssertion("Null definer name", 53126);
    }
    if (getDefinerName().equals("DICOM"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * True only when both ids are 0, as for UNKNOWN.
   */
  public boolean
  isUndefined()
  {
    return (m_daId == 0 && m_id == 0);
  }

  /**
   * A simple tag goes to the factory unchanged. For a wildcard, each x or X becomes 0 under
   * "DICOM" and 1 under any other definer, so "60XX0010" gives "60000010" for DICOM and "60110010"
   * for a private definer.
   */
  public DicomAttrTag
  createDicomAttrTag()
  {
    if (isSimpleTag()) 
    {
      return DicomAttrTagFactory.createDicomAttrTag(getDictTag(), getDefinerName());
    } 
    else if (isWildcardTag()) 
    {
      String newTag = new String(m_tag);
      String definerStr = new String(m_definerName);

      if (definerStr.equals("DICOM")) newTag = newTag.replaceAll("x", "0").replaceAll("X", "0");
      else                   newTag = newTag.replaceAll("x", "1").replaceAll("X", "1");
      
      return DicomAttrTagFactory.createDicomAttrTag(newTag, definerStr);
      
    } 
    else  throw new DicomAssertion("Dictionary attribute not simple or wildcard", 53126);    
  }

  private void
  setRegExWildcardTag()
  {
    // Non-wildcard rows keep a null pattern, which tells matches to skip regex matching.
    if (!isWildcardTag()) {return;}

    String tag = getDictTag();
    if (tag == null)
    {
      throw new DicomRuntimeException("Null tag value", 53016);
    }
    // Each wildcard digit becomes a one-character hex class, so "60XX0010" becomes
    // "60[0-9a-fA-F][0-9a-fA-F]0010".
    String newTag = tag.replaceAll("x", "[0-9a-fA-F]").replaceAll("X", "[0-9a-fA-F]");

    setRegExTag(newTag);
  }

  /** ********************************************************************** */
  //  wrappers for matches(tag, definer)

  boolean
  matches(String tag)
  {
    // Matches only against rows whose definer is "DICOM".
    return matches(tag, "DICOM");
  }

  /**
   * Null arguments throw, and a different definer name returns false at once. Otherwise an exact
   * tag match wins, and a wildcard row then needs a whole-string regex match: "60XX0010" accepts
   * "60A20010" but not "60A2001".
   */
  boolean
  matches(String tag, String definer)
  {
    if (tag == null)
      throw new DicomRuntimeException("Null tag argument", 53016);
    if (definer == null)
      throw new DicomRuntimeException("Null definer argument", 53016);
      
    if (getDictTag() == null || getDefinerName() == null) throw new DicomAssertion("Null tag/definer values", 53126);
     
    if( !definer.equals(getDefinerName()) ) 
    {
      s_logger.finer("matches():Definer does not match: return false"); 
      return false; // if definers do not match there is no match and we can just return false
    } 
    boolean res = tag.equals(getDictTag());
    if( !res && getRegExTagPattern() != null )  res = getRegExTagPattern().matcher(tag).matches();
    
    return res;
  }

  /** *********************************************************************** */

  boolean
  isSimpleTag()
  {
    if (isWildcardTag()) return false;
    else return true;
  }

  boolean
  isWildcardTag()
  {
    return (m_isWildcard == 1);
  }

  public String
  getDictTag()
  {
    return m_tag;
  }

  public String
  getDefinerName()
  {
    return m_definerName;
  }

  public int
  getId()
  {
    return m_id;
  }

  public int
  getDaId()
  {
    return m_daId;
  }

  public String
  getName()
  {
    return m_name;
  }

  public boolean
  isRetired()
  {
    return (m_isRetired == 1);
  }

  public int
  getIsRetired()
  {
    return m_isRetired;
  }

  public int
  getIsWildcard()
  {
    return m_isWildcard;
  }

  public int
  getVR()
  {
    return m_vrNum;
  }

  public String
  getVM()
  {
    return m_VM;
  }

  public String
  getDefinerUID()
  {
    return m_definerUID;
  }

  Pattern
  getRegExTagPattern()
  {
    return m_regExTagPattern;
  }

  public String
  getDatatypeName()
  {
    return m_datatypeName;
  }

  private void
  setTag(String tag)
  {
    m_tag = tag;
  }

  private void
  setDefinerName(String definerName)
  {
    m_definerName = definerName;
  }

  private void
  setDaId(int daId)
  {
    m_daId = daId;
  }

  private void
  setId(int id)
  {
    m_id = id;
  }

  /**
   * Any value other than 1 is stored as 0, so passing 2 gives a row that is not retired.
   */
  private void
  setIsRetired(int isRetired)
  {
    if (isRetired == 1)
      m_isRetired = 1;
    else
      m_isRetired = 0;
  }

  /**
   * Normalised like the retired flag; only 1 marks a wildcard row.
   */
  private void
  setIsWildcard(int isWildcard)
  {
    if (isWildcard == 1)
      m_isWildcard = 1;
    else
      m_isWildcard = 0;
  }

  private void
  setVR(int vr)
  {
    m_vrNum = vr;
  }

  private void
  setVM(String vm)
  {
    m_VM = vm;
  }

  private void
  setName(String name)
  {
    m_name = name;
  }

  private void
  setDefinerUID(String definerUid)
  {
    m_definerUID = definerUid;
  }
  
  private void
  setDatatypeName(String datatypeName)
  {
      m_datatypeName = datatypeName;
  }
  
  private void
  setRegExTag(String regExTag)
  {
    m_regExTagPattern = Pattern.compile(regExTag);
  }

  /**
   * Writes one comma-separated line without id, daId or name, and writes nothing for the one tag
   * tested here.
   */
  void
  print(PrintWriter out)
  {
   
      if (getDictTag().equals("00189445"))
        return;
      out.print(getDictTag() + ", ");
      out.print(getDefinerName() + ", ");
      out.print(getVR() + ", ");
      out.print(getVM() + ", ");
      out.print(getIsRetired() + ", ");
      out.print(getIsWildcard() + ", ");
      out.print(getDefinerUID() + ", ");
      out.println(getDatatypeName());
    
  }

  void
  print()
  {
    // The isLoggable check means the strings are only built when FINEST logging is on.
    if( s_logger.isLoggable(Level.FINEST) )
    {
      s_logger.finest("tag: "          + getDictTag());
      s_logger.finest("definer: "      + getDefinerName());
      s_logger.finest("id: "           + getId());
      s_logger.finest("daId: "         + getDaId());
      s_logger.finest("NAME: "         + getName());
      s_logger.finest("VR: "           + getVR());
      s_logger.finest("VM: "           + getVM());
      s_logger.finest("isRetired: "    + getIsRetired());
      s_logger.finest("isWildcard: "   + getIsWildcard());
      s_logger.finest("DefinerUID: "   + getDefinerUID());
      s_logger.finest("datatypeName: " + getDatatypeName());
    }
  }
}
