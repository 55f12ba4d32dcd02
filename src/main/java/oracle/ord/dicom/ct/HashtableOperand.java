package oracle.ord.dicom.ct;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;

/**
 * An operand whose content contains macros. The content is expanded once per
 * invoke path of the predicate, so whether the operand is a
 * LocatorPathOperand or a StringOperand with a given macro body is decided at
 * runtime by looking up the invoke path in the hashmap m_tbl.
 */
class HashtableOperand extends PredicateOperand
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.ct.HashtableOperand");

  /**
   * Maps each invoke path to the operand built from the content expanded with
   * that invoke path. The entry for CtConstants.PARAM_OPRD holds the operand
   * built from the unexpanded content.
   */
  private HashMap<InvokePath, PredicateOperand> m_tbl = null;


  /**
   * Data type of each locator path operand, by invoke path.
   */
  private HashMap<InvokePath, Integer> m_dataTypeTbl;

  /**
   * DT of the operand, -1 if the entries of m_tbl have different data types.
   */
  private int m_datatype;

  private DicomCtRuleCache m_rc;

  boolean m_compileTimeMacro = false;

  HashtableOperand(String content, boolean compileTimeMacro, int pos,
                   int oprdType, CtPredicate cp) throws DicomException
  {
    super(pos, cp);
    m_rawContent = content;
    m_rc = DicomCtRuleCache.getRuleCache();
    m_oprdType = oprdType;
    m_compileTimeMacro = compileTimeMacro;
    m_hasMacroParams = true;

    m_tbl = new HashMap<InvokePath, PredicateOperand>();

    // 1: attribute tag (locator path), 2: string
    if (m_oprdType == 1)
    {
      createLocatorPathHashtableOperand();
      computeDtType();
    }
    else if (m_oprdType == 2)
    {
      createStringHashtableOperand();
    }
    else
    {
      throw new DicomAssertion("Trying to create HashtableOperand for oprdType "
          + oprdType, 53599);
    }
  }

  /**
   * Create a LocatorPathOperand from the unexpanded content, then one for each
   * invoke path.
   * 
   * @throws DicomException
   */
  private void createLocatorPathHashtableOperand() throws DicomException
  {
    // the content may still contain ${}
    PredicateOperand oprd = PredicateOperandFactory.createLocatorPathOperand(
        m_rawContent, true, m_pos, m_cp);

    List<Integer> daIds = oprd.getDaIds();
    m_daIds.addAll(daIds);
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest("Adding the following daids for " + m_rawContent + " : "
          + DicomCtRuleCache.dumpCollection(daIds));

    m_tbl.put(CtConstants.PARAM_OPRD, oprd);

    replaceMacros();
  }

  private void createStringHashtableOperand() throws DicomException
  {
    // the content may still contain ${}
    PredicateOperand oprd = PredicateOperandFactory.createStringOperand(
        m_rawContent, true, m_pos, m_cp);

    m_tbl.put(CtConstants.PARAM_OPRD, oprd);

    replaceMacros();
  }

  /**
   * Fill m_tbl with expanded macro content and updates m_daIds.
   * <p>
   * 
   * The same macro name may be defined more than once, so the same raw content
   * can expand differently; the invoke path is used to tell the expansions
   * apart.
   * 
   * @throws DicomException
   */
  private void replaceMacros() throws DicomException
  {
    s_logger.finest("Calling replaceMacros for " + m_rawContent
        + " with invoke paths: ");
    HashSet<InvokePath> invokePathSet = m_cp.getInvokePathSet();
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest(DicomCtRuleCache.dumpCollection(invokePathSet));

    for (InvokePath ip : invokePathSet)
    {
      // like 4->3->1, 5->3->1, 5->2->1
      int[] invokeList = ip.getInvokeList();
      // macro expansion step 1:
      // expand the content using ip invokeList
      String str = m_rawContent;
      CtPredicate lastCp = null;
      if (invokeList != null && invokeList.length > 0)
      {
        for (int macroId : invokeList)
        {
          CtPredicate definingMacro = m_rc.getPredicate(macroId);
          if (lastCp == null)
          {
            lastCp = definingMacro;
            // the macro body id is stored as the first child of the macro
            // predicate
            int macroBodyId = (Integer)definingMacro.getChildren().get(0);
            CtPredicate macroBodyCp = m_rc.getPredicate(macroBodyId);
            m_cp.setInvokedMacro(macroBodyCp.getName());
          }
          Hashtable<String, String> params = definingMacro.getParams();
          Set<String> paramNames = params.keySet();
          for (String paramName : paramNames)
          {
            // escape the param value so that String.replaceAll(...)
            // takes it literally
            String value = Matcher.quoteReplacement(params.get(paramName));
            if (s_logger.isLoggable(Level.FINEST))
              s_logger.finest(str + ", " + paramName + ", " + value);

            str = str.replaceAll("\\$\\{" + paramName + "\\}", value);
          }
          if (s_logger.isLoggable(Level.FINEST))
            s_logger.finest("The expanded string is " + str);
        }
      }

      // step 2: get a PredicateOperand
      if (hasParam(str))
      {
        addOprdWithParams(ip, str);
      }
      else
      {
        PredicateOperand oprd;
        if (m_oprdType == 1)
        {
          String str2 = str;

          // a macro invoked from another rule is not checked for wildcard
          // compatibility
          boolean addInvokeLink = true;
          if (ip.macroInvokedFromAnotherRule(lastCp.getId()))
          {
            addInvokeLink = false;
          }

          oprd = PredicateOperandFactory.createLocatorPathOperand(str2,
              false, m_pos, m_cp, addInvokeLink);
          List<Integer> daIds = oprd.getDaIds();
          m_daIds.addAll(daIds);
          if (s_logger.isLoggable(Level.FINEST))
            s_logger.finest("Adding the following daids from the expanded string "
                + str
                + " : "
                + DicomCtRuleCache.dumpCollection(daIds));
        }
        else
        {
          // STRING
          oprd = PredicateOperandFactory.createStringOperand(str, false,
              m_pos, m_cp);
        }
        m_tbl.put(ip, oprd);
      }
    }
  }

  private void addOprdWithParams(InvokePath ip, String str)
      throws DicomException
  {
    s_logger.finest("Calling addOprdWithParams for " + str + " of " + ip);
    if (m_compileTimeMacro)
    {
      if (m_oprdType == 1)
      {
        PredicateOperand oprd = PredicateOperandFactory.createLocatorPathOperand(
            str, true, m_pos, m_cp);
        List<Integer> daIds = oprd.getDaIds();
        m_daIds.addAll(daIds);
        if (s_logger.isLoggable(Level.FINEST))
          s_logger.finest("Adding the following daids for the compiled time macro str "
              + str + " : " + DicomCtRuleCache.dumpCollection(daIds));

        m_tbl.put(ip, oprd);
      }
      else
      {
        PredicateOperand oprd = PredicateOperandFactory.createStringOperand(
            str, true, m_pos, m_cp);
        m_tbl.put(ip, oprd);
      }
    }
    else
      throw new DicomRuntimeException(
          "not all macro parameters are provided in predicate " + m_cp.printId()
              + " for invoke path " + ip, 53599);
  }

  private boolean hasParam(String str)
  {
    boolean hasParam = false;
    if (m_oprdType == 1)
    {
      hasParam = PredicateOperandFactory.hasParam(str);
    }
    else if (m_oprdType == 2 && m_cp.getOp() != 17)
    {
      hasParam = PredicateOperandFactory.hasParam(str);
    }
    return hasParam;
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("Hashtable operand raw content: " + m_rawContent);
    sb.append("\ndetails: ");
    Set<InvokePath> keys = m_tbl.keySet();
    for (InvokePath path : keys)
    {
      sb.append("<" + path + " " + m_tbl.get(path) + " > ");
    }
    return sb.toString();
  }

  private void computeDtType()
  {
    m_dataTypeTbl = new HashMap<InvokePath, Integer>();
    boolean firstOne = false;
    Set<InvokePath> keys = m_tbl.keySet();
    for (InvokePath key : keys)
    {
      PredicateOperand oprd = m_tbl.get(key);
      if (oprd instanceof LocatorPathOperand)
      {
        int dt = oprd.getDataType();
        m_dataTypeTbl.put(key, dt);

        if (!firstOne)
        {
          m_datatype = dt;
          firstOne = true;
        }
        else if (m_datatype != dt) m_datatype = -1;
      }
      else
      {
        // trying to get DT from non-ATTRIBUTE_TAG operand
        throw new DicomAssertion(
            "should only call the computeDtType for an ATTRIBUTE_TAG operand, instead"
                + " the operand is of type " + oprd.getClass().getName()
                +  " in predicate " + m_cp + " for invoke path " + key, 53599);
      }
    }
  }

  @Override
  int getDataType()
  {
    return m_datatype;
  }

  @Override
  PredicateOperand normalizeOprdWithDT(int dt) throws DicomException
  {
    // normalize every entry of m_tbl with the given data type
    Set<InvokePath> keys = m_tbl.keySet();
    for (InvokePath key : keys)
    {
      PredicateOperand oprd = m_tbl.get(key).normalizeOprdWithDT(dt);
      m_tbl.put(key, oprd);
    }
    return this;
  }

  @Override
  PredicateOperand convert2HashtableOperand(PredicateOperand oprd)
      throws DicomException
  {
    HashtableOperand ho = new HashtableOperand(oprd, m_compileTimeMacro);
    ho.m_tbl = new HashMap<InvokePath, PredicateOperand>();
    if (oprd instanceof HashtableOperand)
    {
      // pair the entries of both operands by invoke path
      Set<InvokePath> keys = this.m_tbl.keySet();
      for (InvokePath key : keys)
      {
        int dt = m_tbl.get(key).getDataType();
        HashtableOperand argHopd = (HashtableOperand)oprd;
        PredicateOperand oprd2 = argHopd.m_tbl.get(key);
        if (oprd2 != null)
        {
          PredicateOperand normalizedOprd = oprd2.normalizeOprdWithDT(dt);
          ho.m_tbl.put(key, normalizedOprd);
        }
        else
        {
          throw new DicomRuntimeException(
              "the first operand data type for invoke path " + key
                  + " is  " + dt + " but cannot find corresponding "
                  + oprd.getPos() + " operand " + " in predicate " + m_cp,
              53100);
        }
      }
    }
    else
    {
      // use the given operand for every invoke path, normalized with the
      // data type of the entry
      Set<InvokePath> keys = this.m_tbl.keySet();
      for (InvokePath key : keys)
      {
        if (CtConstants.PARAM_OPRD.equals(key)) continue;
        int dt = m_tbl.get(key).getDataType();
        if (s_logger.isLoggable(Level.FINEST))
          s_logger.finest("add an entry to the HashtableOperand for " + key
              + " of dt " + dt);
        if (dt == 0)
        {
          ho.m_tbl.put(key, oprd);
        }
        else
        {
          PredicateOperand normalizedOprd = oprd.normalizeOprdWithDT(dt);
          ho.m_tbl.put(key, normalizedOprd);
        }
      }
    }
    return ho;
  }

  @Override
  DicomLocatorPath getRuntimeLocatorPath(InvokePath ip, boolean compileTimeMacro, Hashtable<String, String> bindings)
      throws DicomException
  {
    DicomLocatorPath locatorPath = null;
    if (compileTimeMacro)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("Getting locator path by accessing hashtable using parametered entry");

      PredicateOperand oprd = m_tbl.get(CtConstants.PARAM_OPRD);
      if (oprd instanceof LocatorPathOperand)
      {
        LocatorPathOperand lpOprd = (LocatorPathOperand)oprd;
        DicomLocatorPath temp = lpOprd.getRuntimeLocatorPath(
            CtConstants.PARAM_OPRD, compileTimeMacro, bindings);
        locatorPath = DicomLocatorPath.createLocatorPath(replaceMacroParams(
            temp.getPlainPathString(), bindings), false);
      }
      else
      {
        throw new DicomAssertion(
            "Wrong code flow: trying to get locator path from "
                + oprd.getClass().getName(), 53599);
      }
    }
    else
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("Getting locator path by accessing hashtable using invoke path "
          + ip);
      PredicateOperand oprd = m_tbl.get(ip);
      if (oprd instanceof LocatorPathOperand)
      {
        LocatorPathOperand lpOprd = (LocatorPathOperand) oprd;
        locatorPath = lpOprd.getRuntimeLocatorPath(ip, compileTimeMacro, bindings);
      }
      else
      {
        throw new DicomAssertion(
            "Wrong code flow: trying to get locator path from "
                + oprd.getClass().getName(), 53599);
      }
    }

    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest("The locator path is " + locatorPath);
    return locatorPath;
  }

  @Override
  DicomAttrValue getRuntimeAttrValue(int index, InvokePath ip,
      boolean compileTimeMacro, Hashtable<String, String> bindings) throws DicomException
  {
    // This method must not be called if the operand is an
    // ATTRIBUTE_TAG
    if (m_oprdType == 1)
      throw new DicomAssertion(
          "Wrong code flow: operand type is locator path ",
          53599);

    if (compileTimeMacro)
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("Getting string by accessing hashtable using parametered entry");

      PredicateOperand oprd = m_tbl.get(CtConstants.PARAM_OPRD);
      if (oprd instanceof StringOperand)
      {
        return oprd.getRuntimeAttrValue(index, ip, compileTimeMacro, bindings);
      }
      else
      {
        throw new DicomAssertion(
            "Wrong code flow: trying to get parametered string from "
                + oprd.getClass().getName(), 53599);
      }
    }
    else
    {
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("Getting attr value by accessing hashtable using invoke path "
            + ip);
      return m_tbl.get(ip)
          .getRuntimeAttrValue(index, ip, compileTimeMacro, bindings);
    }
  }

  private HashtableOperand(PredicateOperand oprd, boolean compileTimeMacro)
  {
    super(oprd.getPos(), oprd.getCp());
    m_compileTimeMacro = compileTimeMacro;
    m_hasMacroParams = true;
  }

  // see if the operand mapped to the invoke path contains a magic tag
  @Override
  boolean containsMagicTag(InvokePath ip)
  {
    PredicateOperand op = m_tbl.get(ip);
    if (op != null && !(op instanceof HashtableOperand))
      return op.containsMagicTag(ip);

    throw new DicomAssertion(
        "HashtableOperand entry is null or an instance of HashtableOperand "
            + op, 53599);
  }
}
