/*
 * Collects the state a constraint document parser needs while turning one document into a single
 * anonymous PL/SQL block, built from three buffers: a header of collection types and variables, a
 * first body part opened with begin, and a second body part the parser fills through appendBody.
 * Bind values are queued per kind through addBindVar. finish then writes one positional ?
 * assignment per queued value into the first part, so those assignments run before the parser's
 * statements. The class also hands out increasing indexes, maps predicate ids to variable names,
 * tracks parameters and checks wildcard paths, and finish must be called last.
 */
package oracle.ord.dicom.ct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.sql.CLOB;

/*
 * context used by a ct doc parser.
 * the parser holds a context that is used by itself to guide parsing
 * and generate PLSQL for the whole doc.
 */
class CtDocParserContext
{
  //---------------------------------------------------------------------------
  //        FIELDS & CONSTRUCTOR
  //---------------------------------------------------------------------------
  private static Logger s_logger = 
     Logger.getLogger("oracle.ord.dicom.ct.CtDocParserContext");

  private DicomCtDocParser m_parser = null;
  
  /**
   * Each list keeps bind values in the order they were added, counting from index 0. The matching
   * m_*VarIdx counter is one past the list size and names the next PL/SQL slot; for example, after
   * two string adds the list has indexes 0 and 1 and m_strVarIdx is 3.
   */
  private ArrayList<String> m_strBindVars = new ArrayList<String>();// string bind vars
  private ArrayList<Integer> m_intBindVars = new ArrayList<Integer>();// integer bind vars
  private ArrayList<CLOB> m_clobBindVars = new ArrayList<CLOB>();// clob bind vars
  private int m_strVarIdx = 1;
  private int m_intVarIdx = 1;
  private int m_clobVarIdx = 1;
  
  /**
   * All four counters start at 1 and only grow. The pid counter uses getAndIncPidIdx, while the
   * others have a separate get and inc, so the same index can be read several times before it
   * advances.
   */
  private int m_pidIdx = 1;   // pid index
  private int m_psidIdx = 1;  // psid index
  private int m_psRidIdx = 1; // ROWID index
  private int m_oprdIdx = 1; // operand index
  
  private StringBuffer m_sbHead = null;
  private StringBuffer m_sbBody1st = null;
  private StringBuffer m_sbBody2nd = new StringBuffer();
  
  private Hashtable<String, String> m_refMap = new Hashtable<String, String>();  // predicate id to predicate var name
  private Hashtable<String, Boolean> m_paramRefMap = new Hashtable<String, Boolean>(); // param name to whether it has been used
  private HashMap<String, Object> m_paramValueMap = new HashMap<String, Object>(); // param name to its value
  
  private String m_name = null;
  
  private String m_pid = null; // pred ids
  private String m_psid = null; // psid "normalized constraint ids"
  private int m_pstype;         // psid  "normalized constraint type"
  
  private int m_status;   // status
  private boolean m_selfInvoke = false; // whether it's a invoker
  
  private int m_docid; // doc id
  private List<Integer> m_daids = null; // list of attribute ids
  
  DicomLocatorPath m_locatorPath = null; // wildcard path for checking compatibility;
                                         // later wildcard paths have to share
                                         // a wildcard prefix with it
  
  CtDocParserContext(DicomCtDocParser parser, int docId, String docName, 
      int pstype)
  {
    m_parser = parser;
    m_docid = docId;
    m_daids = new ArrayList<Integer>();
    m_name = docName;
    m_pstype = pstype;
    
    // construct sb for Head
    m_sbHead = new StringBuffer();
    // Only the header and the begin line are written here; bind assignments cannot be emitted yet
    // because their count is known only when finish runs.
    m_sbHead.append("declare \n");
    m_sbHead.append("TYPE ids_type IS TABLE OF number INDEX BY BINARY_INTEGER; \n");
    m_sbHead.append("TYPE rids_type IS TABLE OF rowid INDEX BY BINARY_INTEGER; \n");
    m_sbHead.append("TYPE strs_type IS TABLE OF varchar(32767) INDEX BY BINARY_INTEGER; \n");
    m_sbHead.append("TYPE oprds_type IS TABLE OF xmltype INDEX BY BINARY_INTEGER; \n");
    m_sbHead.append("TYPE clobs_type IS TABLE OF clob INDEX BY BINARY_INTEGER; \n");
    m_sbHead.append("l_pids ids_type; \n");
    m_sbHead.append("l_psids ids_type; \n");
    m_sbHead.append("l_ps_rids rids_type; \n");
    m_sbHead.append("l_str_vars strs_type; \n");
    m_sbHead.append("l_int_vars ids_type; \n");
    m_sbHead.append("l_clob_vars clobs_type; \n");
    m_sbHead.append("l_oprds oprds_type; \n");
    
    // construct sb for body 1st part
    m_sbBody1st = new StringBuffer();
    m_sbBody1st.append("begin \n");    
  } 
 
  //---------------------------------------------------------------------------
  //     APIs
  //---------------------------------------------------------------------------

  // parser
  DicomCtDocParser getParser()
  {
	return m_parser;
  }

  /**
   * return doc id *
   */
  int getDocId()
  {
    return m_docid;
  }
  
  /**
   * return doc name *
   */
  String getName()
  {
	return m_name;
  }
  
  /**
   * return doc content category *
   */
  int getPSType()
  {
	return m_pstype;
  }
  
  // status
  int getStatus()
  {
    return m_status;
  }
  
  void setStatus(int status)
  {
    m_status = status;
  }
  
  // invoker
  boolean getInvokeSelf()
  {
    return m_selfInvoke;
  }
  
  void setInvokeSelf()
  {
    m_selfInvoke = true;
  }
  
  // rule id
  void setPsid(String psid)
  {
    m_psid = psid;
  }
  
  String getPsid()
  {
    return m_psid;
  }
  
  // pred id
  void setPid(String pid)
  {
    m_pid = pid;
  }
  
  String getPid()
  {
    return m_pid;
  }
  
  void checkWildcardCompatible(DicomLocatorPath path)
  {
    // Ignores non-wildcard paths and records the first wildcard path seen. Each later wildcard
    // path passes only if one of the two wildcard prefixes contains the other, in either
    // direction; otherwise DicomRuntimeException is thrown, naming both paths. The recorded path
    // is never replaced, so every later path is compared against the first one.
    if(!path.isWildCard())
    {
      return;
    }
    
    if(m_locatorPath == null)
    {
      s_logger.finest("Setting wildcard path for checking compatibility: " + path);
      m_locatorPath = path;
      return;
    }
    
    DicomLocatorPath thisprefix = m_locatorPath.getWildcardPrefix();
    DicomLocatorPath oprdprefix = path.getWildcardPrefix();
    
    boolean containspfx = thisprefix.containsWildCardPrefix(oprdprefix)
                       || oprdprefix.containsWildCardPrefix(thisprefix);
    
    if(!containspfx)
    {
      throw new DicomRuntimeException("unsupported wildcard sequence operation on "
          + m_locatorPath.getPlainPathString() + " and " + path.getPlainPathString(), 
                      53025);
    }
  }
  
  // unique pid index
  int getAndIncPidIdx()
  {
    // Returns the current value and then advances it, so successive calls yield 1, 2, 3 and no two
    // callers get the same index.
    int retval = m_pidIdx;
    m_pidIdx++;
    return retval;
  }
  
 // psid index 
  int getPsidIdx()
  {
    return m_psidIdx;
  }
  
  void incPsidIdx()
  {
    m_psidIdx++;
  }
  
  // proceduralized constraint index (ROWID index)
  int getPsRidIdx()
  {
    return m_psRidIdx;
  }
  
  void incPsRidIdx()
  {
    m_psRidIdx++;
  }
  
  // operand index
  int getOprdIdx()
  {
    return m_oprdIdx;
  }
  
  void incOprdIdx()
  {
    m_oprdIdx++;
  }
  
  // append string or integer to the 2nd part of body of PLSQL
  void appendBody(String str)
  {
    m_sbBody2nd.append(str);
  }
  
  void appendBody(int txt)
  {
    m_sbBody2nd.append(txt);
  }
  
  // add string or integer variable index
  void addBindVar(String strVar)
  {
    m_strBindVars.add(strVar);
    m_strVarIdx++;
  }
  
  String getStrBindVar(int idx)
  {
    // Takes a list index counted from 0, while finish numbers the PL/SQL slots from 1, so slot
    // l_str_vars(i) holds getStrBindVar(i - 1). The int and CLOB getters follow the same rule.
    return m_strBindVars.get(idx);
  }
  
  int getStrBindVarIdx()
  {
    return m_strVarIdx;
  }
  
  void addBindVar(int intVar)
  {
    m_intBindVars.add(intVar);
    m_intVarIdx++;
  }
  
  int getIntBindVar(int idx)
  {
    return m_intBindVars.get(idx);
  }
  
  int getIntBindVarIdx()
  {
    return m_intVarIdx;
  }
  
  void addBindVar(CLOB clobVar)
  {
    m_clobBindVars.add(clobVar);
    m_clobVarIdx++;
  }
  
  CLOB getClobBindVar(int idx)
  {
    return m_clobBindVars.get(idx);
  }
  
  int getClobBindVarIdx()
  {
    return m_clobVarIdx;
  }
  
  // map from pred ref to pred var name
  void addRef(String predId, String varName)
  {
    m_refMap.put(predId, varName);
  }
  
  String getRef(String predId)
  {
    return m_refMap.get(predId);
  }
  
  // parameter reference
  void addParam(String paramName)
  {
    // Declares the parameter as not yet used and gives it a placeholder value; declaring a name
    // again resets its used flag and replaces its value.
    m_paramRefMap.put(paramName, false);
    m_paramValueMap.put(paramName, new Object());
  }
  
  HashMap<String, Object> getParamValueMap()
  {
	// Returns the live map rather than a copy, so callers can replace the placeholder values in
	// place.
	return m_paramValueMap;
  }
  
  boolean hasParam(String paramName)
  {
    return m_paramRefMap.containsKey(paramName);
  }
  
  void refParam(String paramName)
  {
    m_paramRefMap.put(paramName, true);
  }
  
  boolean hasParamRef(String paramName)
  {
    // The name must have been declared through addParam first, since get returns null for an
    // unknown name and unboxing that to boolean throws NullPointerException.
    return m_paramRefMap.get(paramName);
  }
  
  String[] getAllParams()
  {
    // Order follows the Hashtable's key iteration, not the order in which the parameters were
    // declared.
    Object os[] = m_paramRefMap.keySet().toArray();
    String ps[] = new String[os.length];
    for(int i = 0; i < os.length; i++)
    {
      ps[i] = (String)os[i];
    }
    return ps;
  }
  
  //add list of attribute id within a rule
  void addDaIds(List<Integer> daids)
  {
    // A null list is ignored, and duplicate ids are kept because they are appended without any
    // check.
    if(daids != null)
    m_daids.addAll(daids);
  }
  
  List<Integer> getDaIds()
  {
    return m_daids;
  }
  
  // generate and return the whole constraint sql
  String finish()
  {
    // Placeholders are written strings first, then integers, then CLOBs, so the caller must bind
    // values positionally in that same order. For example, two strings and one integer give
    // l_str_vars(1), l_str_vars(2) and l_int_vars(1), bound as parameters 1 to 3.
    for(int i = 1; i < m_strVarIdx; i++)
    {
      m_sbBody1st.append("l_str_vars(").append(i).append(") := ?; \n");
    }
    for(int i = 1; i < m_intVarIdx; i++)
    {
      m_sbBody1st.append("l_int_vars(").append(i).append(") := ?; \n");
    }
    for(int i = 1; i < m_clobVarIdx; i++)
    {
      m_sbBody1st.append("l_clob_vars(").append(i).append(") := ?; \n");
    }
    m_sbBody2nd.append("end;\n \n");
    
    
    String cstr = m_sbHead.append(m_sbBody1st).append(m_sbBody2nd).toString();
    s_logger.finest(cstr);
    return cstr;
  }
}
