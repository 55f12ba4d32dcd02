package oracle.ord.dicom.ct;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

/**
 * This class represents a predicate item in a rule/macro.
 *
 */

class CtPredicate
{
  // use Oracle util Logger
  private static Logger s_logger = 
                 Logger.getLogger("oracle.ord.dicom.ct.CtPredicate");

  DicomCtRuleCache m_rc = null;
  
  // predicate id
  private int    m_id;

  // predicate name
  private String m_name          = null;

  // description of predicate
  private String m_desc; 

  // position of this predicate in the rule/macro; set to negative if not required
  private int    m_pos           = -1;    

  // operator of the predicate
  private int    m_op            = 0;

  // children of the predicate
  private ArrayList<Integer> m_children = new ArrayList<Integer>();

  // < <param key>, <param value> >
  private Hashtable<String, String> m_params = new Hashtable<String, String>();

  // < <isTrue>, < <act key> <act msg> > >
  private Hashtable<Boolean, LinkedHashMap<String, String>> m_actions =
                    new Hashtable<Boolean, LinkedHashMap<String, String>>();

  // true if there is any action msg needing '${RUNTIME_TAG}' evaluation
  boolean                 m_actionMsgHasParams = false;

  // predicate operands
  private ArrayList<PredicateOperand> m_oprds  = new ArrayList<PredicateOperand>();

  // invocation path
  private HashSet<InvokePath> m_invokePaths = new HashSet<InvokePath>();

  // father
  private CtPredicate m_father = null;

  // <invoke path, referenced id>
  private Hashtable<InvokePath, Integer> m_referenceIds = null;

  private boolean m_isNormalized = false;

  // has cyclic reference in 'father'
  private boolean m_isRecursive = false;

  // if m_isRecursive is true, the m_recursiveList contains all PredInvokePathPair 
  // items that involve cyclic reference
  // if m_isRecursive is false, then the m_recursiveList is null
  private ArrayList<PredInvokePathPair> m_recursiveList = null;
  
  // true if this predicate is referenced by a macro involving recursive references 
  private boolean m_inRecursiveMacro = false;

  // invoked macro if the predicate is an invoke macro operator
  // used to help recognize invalid invoking macro as an op
  private String m_invokedMacro = null;

  // exception code to record the error that happens in this predicate
  private int m_exceptionCode = 53100;

  // the name of invoking ps that can help locate current predicate
  private String m_exceptionPSName = null;

  // pointer to the parser context
  private CtDocParserContext m_ctx = null;

  // the id of the predicate set that includes this predicate
  private int m_psid = -1;

  // the id of the document that includes this predicate
  private int m_docid = -1;


  CtPredicate(int id, int pos, int op, String desc)
  {
    m_id = id;
    m_pos = pos;
    m_op = op;
    m_desc = desc;
    m_rc = DicomCtRuleCache.getRuleCache();
  }


  int getId()
  {
    return m_id;
  }


  String getName()
  {
    return m_name;
  }


  int getOp()
  {
    return m_op;
  }


  boolean inRecursiveMacro()
  {
    return m_inRecursiveMacro;
  }


  void setInRecursiveMacro(boolean isRecur)
  {
    if (m_inRecursiveMacro)
      return;

    m_inRecursiveMacro = isRecur;
  }

  
  boolean isRecursive()
  {
    return m_isRecursive;
  }


  void setRecursive(boolean isRecursive)
  {
    m_isRecursive = isRecursive;
  }


  void setRecursiveList(ArrayList<PredInvokePathPair> recursiveList)
  {
    m_recursiveList = recursiveList;
    // every pair in the recursive list gets the ALL_RULES invoke path
    for (PredInvokePathPair pair : recursiveList)
      pair.setInvokePath(CtConstants.ALL_RULES);
  }


  ArrayList<PredInvokePathPair> getRecursiveList()
  {
    return m_recursiveList;
  }


  void addInvokePath(InvokePath path)
  {
    m_invokePaths.add(path);
  }


  HashSet<InvokePath> getInvokePathSet()
  {
    return m_invokePaths;
  }


  void setInvokedMacro(String invokedMacro)
  {
    m_invokedMacro = invokedMacro;
  }


  String getInvokedMacro()
  {
    return m_invokedMacro;
  }


  void setExceptionInfo(int code, String psName)
  {
    m_exceptionCode = code;
    m_exceptionPSName = psName;
  }


  int getExceptionCode()
  {
    return m_exceptionCode;
  }


  String getInvokingPSName()
  {
    return m_exceptionPSName;
  }


  void setParserContext(CtDocParserContext ctx)
  {
    m_ctx = ctx;
  }


  CtDocParserContext getParserContext()
  {
    return m_ctx;
  }


  void setPsid( int psid )
  {
    m_psid = psid;
  }


  int getPsid()
  {
    return m_psid;
  }


  void setDocId(int docId)
  {
    m_docid = docId;
  }


  int getDocId()
  {
    return m_docid;
  }


  boolean isInvokedMacroRoot()
  {
    if (m_father != null)
      return false;

    if (m_referenceIds == null || m_referenceIds.size() == 0)
      return false;

    // only the first caller in 'm_referenceIds' is checked
    int caller = m_referenceIds.values().iterator().next();
    if (m_rc.getPredicate(caller).getOp() == 16)
      return true;
    else
      return false;
  }


  // Returned caller cannot be null.
  // If the predicate has an invoke path, it must be invoked by a rule/macro.
  Integer getCallerId(InvokePath path)
  {
    if (m_father != null)
      return m_father.getId();

    if (m_referenceIds == null || m_referenceIds.size() == 0)
      throw new DicomRuntimeException(
                  "cannot find caller for predicate " + printId() +
                  " with invoke path " + path,
                  53599);
    
    Integer caller = m_referenceIds.get(path);
    if (caller == null)
      throw new DicomRuntimeException(
                  "cannot find caller for predicate " + printId() +
                  " with invoke path " + path,
                  53599);
    
    return caller;
  }


  int getCallerOp(InvokePath path)
  {
    int op = m_rc.getPredicate(getCallerId(path)).getOp();
    return op;
  }


  void setFather(CtPredicate father)
  {
    m_father = father;
  }


  void addReferenceId(InvokePath path, int id)
  {
    if (m_referenceIds == null)
      m_referenceIds = new Hashtable<InvokePath, Integer>();

    m_referenceIds.put(path, id);
  }


  void addChild(int id)
  {
    if (m_children.contains(new Integer(id)))
      return;

    m_children.add(new Integer(id));
  }


  ArrayList<Integer> getChildren()
  {
    return m_children;
  }


  PredicateOperand addOprd(String str, int oprdType, boolean positionCount)
  {
    PredicateOperand po = 
                     PredicateOperandFactory.createPredicateOperand(str, 
                                                                    oprdType,
                                                                    positionCount,
                                                                    this);
    m_oprds.add(po);
    return po;
  }


  ArrayList<PredicateOperand> getOprds()
  {
    return m_oprds;
  }


  void addParam(String paramName, String paramValue)
  {
    m_params.put(paramName, paramValue);
  }


  Hashtable<String, String> getParams()
  {
    return m_params;
  }


  void addAction(String status, String actionName, String actionMsg)
  {
    Boolean booleanStatus = Boolean.valueOf(status);

    LinkedHashMap<String, String> actions = m_actions.get(booleanStatus);
    if (actions == null)
    {
      actions = new LinkedHashMap<String, String>();
      actions.put(actionName, actionMsg);
      m_actions.put(booleanStatus, actions);
    }
    else
    {
      actions.put(actionName, actionMsg);
    }

    // if the actionMsg contains '${RUNTIME_TAG}', we need to evaluate 
    // it during validation. 
    if (actionMsg != null && actionMsg.indexOf("${RUNTIME_TAG}") >= 0)
    {
      s_logger.finest("The action message " + actionMsg + " of " + 
                      this + " needs runtime processing");
      m_actionMsgHasParams = true;
    }
  }


  LinkedHashMap getAction(boolean status)
  {
    return m_actions.get(Boolean.valueOf(status));
  }


  boolean needProcessActionMsgs()
  {
    return m_actionMsgHasParams;
  }


  void addPSInfo(String psName, String psDesc)
  {
    m_name = psName;
    m_desc = psDesc;
  }


  void normalize(boolean reportWarning)
  {
    if (m_isNormalized)
      return;

    // m_isNormalized is set to be true after normalization
    m_isNormalized = true;

    // if there are less than 2 operands, return directly
    if (m_oprds.size() <= 1)
      return;

    // for each invoke path, at most one operand may contain a magic tag
    for (InvokePath invokePath : m_invokePaths)
    {
      int idx = 0;
      for (PredicateOperand pOprd : m_oprds)
      {
        if (pOprd.containsMagicTag(invokePath))
        {
          if (idx == 0)
            idx = 1;
          else
          {
            throw new DicomRuntimeException(
                          "multiple magic tags found in predicate " + printId(),
                          m_exceptionCode);
          }
        }
      }
    }
 
    // all the exceptions thrown here are for operand normalization
    try
    {
      int dt = m_oprds.get(0).getDataType();
      // unknown data type
      if (dt == 0)
        return;

      // predicate with function operator is not normalized
      if (m_op == 17)
        return;

      // if the data type of operand can be determined from the anchor operand, we 
      // should use the data type to normalize all the operands.
      // If the first operand has the "any" data type (-1), the other operands are
      // normalized against the anchor operand instead
      if (dt != -1)
      {
        // skip normalizing the first operand if we know the exact data type
        for (int i = 1; i < m_oprds.size(); i++)
        {
          PredicateOperand oPrd = (PredicateOperand)m_oprds.get(i);
          oPrd = oPrd.normalizeOprdWithDT(dt);
          m_oprds.set(i, oPrd);
        }
      }
      else
      {
        PredicateOperand anchorOPrd = (PredicateOperand)m_oprds.get(0);
        for (int i = 1; i < m_oprds.size(); i++)
        {
          PredicateOperand oPrd = (PredicateOperand)m_oprds.get(i);
          oPrd = oPrd.normalizeOprd(anchorOPrd);
          m_oprds.set(i, oPrd);
        }
      }
  
      if (s_logger.isLoggable(Level.FINER))
        dump();
    }
    catch (DicomException e)
    {
      // 53025 marks an invalid invoking macro
      if (m_exceptionCode == 53025)
      {
        // it is used to help recognize invalid macro operator
        if (m_invokedMacro == null)
        {
          throw new DicomRuntimeException(
                      "cannot normalize operands of predicate " + m_id,
                      e,
                      53599);
        }
        else
        {
          throw new DicomRuntimeException(
                      "invalid invoking macro " + m_invokedMacro +
                       " by rule/macro " + m_exceptionPSName,
                      e,
                      m_exceptionCode);
        }
      }
      else
      {
        throw new DicomRuntimeException(
                    "cannot normalize operands of predicate " + m_id,
                     e,
                     53100);
      }
    }
    catch (Exception e)
    {
      throw new DicomRuntimeException(
                  "cannot normalize operands of predicate " + m_id,
                  e,
                  53100);
    }
  }


  String printId()
  {
    if (m_name == null)
      return "(" + m_id + ")";
    else
      return (m_name + "(" + m_id + ")");
  }


  public String toString()
  {
    return printId();
  }


  void dump()
  {
    try
    {
      StringBuffer strBuf = new StringBuffer();

      // predicate
      strBuf.append("\n");
      strBuf.append("   pred id: " + m_id + ", ");
      strBuf.append("name: " + m_name + ", ");
      strBuf.append("desc: " + m_desc + ", ");
      strBuf.append("pos: " + m_pos + ", ");
      strBuf.append("op: " + m_op + ", ");
      strBuf.append("father: " + m_father + ", ");
      strBuf.append("inRecursiveMacro: " + m_inRecursiveMacro + ", ");

      // referenceIds
      strBuf.append("\n   referenceIds:");
      if (m_referenceIds != null)
      {
        Set<InvokePath> keys = m_referenceIds.keySet();
        for (InvokePath key : keys)
          strBuf.append("(" + key + ", " + m_referenceIds.get(key) + ")");
      }

      // invoke paths
      strBuf.append("\n   invoke paths:");
      if (m_invokePaths != null)
      {
        for (InvokePath path : m_invokePaths)
        {
          strBuf.append(path + ", ");
        }
      }

      // children
      strBuf.append("\n   children:");
      for (int i = 0; i < m_children.size(); i++)
        strBuf.append("(" + i + ", " + m_children.get(i) + ")");

      // recursive
      if (m_isRecursive)
      {
        strBuf.append("\n   recursive: true");
        strBuf.append("\n   recursive list: ");
        if (m_recursiveList != null)
        {
          for (int i = 0; i < m_recursiveList.size(); i++)
            strBuf.append("(" + i + ", " + m_recursiveList.get(i) + ")");
        }
      }

      // operands
      strBuf.append("\n   oprds:");
      if (m_oprds != null && m_oprds.size() > 0)
      {
        for (PredicateOperand pOprd : m_oprds)
          strBuf.append("(" + pOprd.toString() + ")");
      }

      // params
      strBuf.append("\n   params:");
      Enumeration paramNames = m_params.keys();
      while (paramNames.hasMoreElements())
      {
        String paramName = (String)paramNames.nextElement();
        strBuf.append("(" + paramName + ", " + m_params.get(paramName) + ")");
      }

      // actions
      strBuf.append("\n   actions:");
      Enumeration bStatus = m_actions.keys();
      while (bStatus.hasMoreElements())
      {
        Boolean sb = (Boolean)bStatus.nextElement();
        strBuf.append("(" + sb + ", ");

        LinkedHashMap map = m_actions.get(sb);
        Iterator i = map.entrySet().iterator();
        while (i.hasNext())
        {
          Map.Entry me = (Map.Entry)i.next();
          String actName  = (String)me.getKey();
          String actValue  = (String)me.getValue();
          strBuf.append("[" + actName + ", " + actValue + "]");
        }

        strBuf.append(")");
      }

      s_logger.finer(strBuf.toString());
    }
    catch (Throwable th)
    {
      s_logger.log(Level.FINER,
                   "error happened during dumping predicate info", th);
    }
  }

}
