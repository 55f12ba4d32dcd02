package oracle.ord.dicom.ct;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.DicomUtil;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The internal class DicomCtDocParser is used to parse the XML constraint documents
 * into INSERT/UPDATE statements and update the constriaint document tables in the database.
 *
 */
public class DicomCtDocParser
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.ct.DicomCtDocParser");

  private Connection m_conn = null;
  private HashMap<String, BigDecimal> m_exRuleMap = new HashMap<String, BigDecimal>();
  private HashMap<String, Integer>  m_exRuleStatus = new HashMap<String, Integer>();
  private HashMap<String, BigDecimal> m_exMacroMap = new HashMap<String, BigDecimal>();
  private HashMap<String, Integer>  m_exMacroStatus= new HashMap<String, Integer>();
  private HashMap<String, HashMap<String, Object>> m_exMacroParams =
          new HashMap<String, HashMap<String, Object>>();

  private HashMap<String, String> m_inRuleMap = new HashMap<String, String>();
  private HashMap<String, Integer>  m_inRuleStatus = new HashMap<String, Integer>();
  private HashMap<String, String> m_inMacroMap = new HashMap<String, String>();
  private HashMap<String, Integer>  m_inMacroStatus= new HashMap<String, Integer>();
  private HashMap<String, HashMap<String, Object>> m_inMacroParams =
          new HashMap<String, HashMap<String, Object>>();

  private HashMap<String, Boolean> m_uninsertedMacroMap = new HashMap<String, Boolean>();
  private HashMap<String, HashMap<String, Object>> m_uninsertedMacroParams =
      new HashMap<String, HashMap<String, Object>>();

  private boolean m_hasInvokeMacro = false;
  private HashSet<String> m_invokedMacros = null;

  private OraclePreparedStatement m_insertLocatorPathsStmt = null;

  // operator and pred set name/id mapping tables
  private static HashMap<String, Integer> s_operandsNumTbl = new HashMap<String, Integer>();
  private static HashMap<String, Integer> s_opMap;

  private static final int RULE = 1; // pstype for rule
  private static final int MACRO = 0; // pstype for macro

  //  "V" in ORDDCM_CT_PRED_SET
  private static final int STATUS_VALID = 1;

  //  "M" in ORDDCM_CT_PRED_SET. An un-inserted macro, may not be valid
  private static final int STATUS_UNINSERTED = 2;

  //  "U" in ORDDCM_CT_PRED_SET. An un-decided macro, maybe valid or invalid
  private static final int STATUS_UNDECIDED = 3;

  private static final int MAX_BATCH_NUMBER = 100;

  /**
   * Class initializer
   */
  static
  {
    // operands number table
    s_operandsNumTbl.put("not",     1);
    s_operandsNumTbl.put("derive",  2);
    s_operandsNumTbl.put("gt",      2);
    s_operandsNumTbl.put("ge",      2);
    s_operandsNumTbl.put("lt",      2);
    s_operandsNumTbl.put("le",      2);
    s_operandsNumTbl.put("eq",      2);
    s_operandsNumTbl.put("ne",      2);
    s_operandsNumTbl.put("match",  2);
    s_operandsNumTbl.put("notEmpty",1);
    s_operandsNumTbl.put("occurs",  1);
    s_operandsNumTbl.put("true",    0);
    s_operandsNumTbl.put("false",   0);

    // operator code map
    s_opMap = new HashMap<String, Integer>();

    s_opMap.put("and",1);
    s_opMap.put("or",2);
    s_opMap.put("not",3);
    s_opMap.put("xor",4);
    s_opMap.put("derive",5);
    s_opMap.put("gt",6);
    s_opMap.put("ge",7);
    s_opMap.put("lt",8);
    s_opMap.put("le",9);
    s_opMap.put("eq",10);
    s_opMap.put("ne",11);
    s_opMap.put("in",12);
    s_opMap.put("match",17);
    s_opMap.put("notEmpty",13);
    s_opMap.put("occurs",14);
    s_opMap.put("true",18);
    s_opMap.put("false",19);
  }

  private int count =0; // number of batched locator path inserts


  // ---------------- //
  // Public Methods   //
  // ---------------- //

  /**
   * Constructor
   *
   * @param conn  database connection on which the constriaint documents are inserted
   * @exception DicomException if the connection is null, closed or read-only
   * @exception SQLException
   */
  public DicomCtDocParser(Connection conn)
      throws DicomException, SQLException
  {
    m_conn = conn;

    // Sanity check
    String errmsg;
    if (m_conn == null) {
      errmsg = "null database connection";
      throw new DicomException(errmsg, 53990);
    }

    // Check whether this database connection is read-only
    if (m_conn.isClosed() || m_conn.isReadOnly()) {
      errmsg = "database connection is read-only";
      throw new DicomException(errmsg, 53990);
    }

  }


  /**
   * Parse the XML object passed in
   *
   * @param doc XMLDocument, the XML document object
   * @param m_exRules[1], the external rule map
   * @param v_exRuleVals[2], the values of external rule map,
   *        tags/metaschema rules are mapped to their tag values
   * @param v_exRuleStatus[3], the status of external rules,
   *        tags/atributes are VALID, user-defined rules maybe
   *        also NULL/VALID/INVALID
   * @param m_exMacros[4], the external macro map
   * @param v_exMacroVals[5], the vlaues of external macro map,
   *        they are mapped real IDs
   * @param v_exMacroStatus[6], the status of external macros,
   *        vlaid(insertable) or not insertable
   * @param v_exMacroParOwnerList[7], list of parameter owners
   * @param v_exMacroParNameList[8], list of parameter names
   * @param v_uninsertedMacroList[9], list of un-inserted macros
   * @param v_uninsertedMacroParOwnerList[10], list of un-inserted macro parameter owners
   * @param v_uninsertedMacroParNameList[11], list of un-inserted macro parameter names
   * @param newDocId new document ID
   * @exception Throwable
   */
  public void parse(
                    XMLDocument doc,
                    ARRAY       m_exRules,
                    ARRAY       v_exRuleVals,
                    ARRAY       v_exRuleStatus,
                    ARRAY       m_exMacros,
                    ARRAY       v_exMacroVals,
                    ARRAY       v_exMacroStatus,
                    ARRAY       v_exMacroParOwnerList,
                    ARRAY       v_exMacroParNameList,
                    ARRAY       v_uninsertedMacroList,
                    ARRAY       v_uninsertedMacroParOwnerList,
                    ARRAY       v_uninsertedMacroParNameList,
                    int         newDocId
                   )
      throws Throwable
  {
    // Get the global macros and rules of the constraint document
    XMLElement constraintDoc = (XMLElement)doc.getDocumentElement();

    NodeList macroList =
        constraintDoc.getChildrenByTagName("GLOBAL_MACRO",
                                           "http://xmlns.oracle.com/ord/dicom/constraint_1_0");
    NodeList ruleList =
        constraintDoc.getChildrenByTagName("GLOBAL_RULE",
                                           "http://xmlns.oracle.com/ord/dicom/constraint_1_0");

    String[]     exRules = null;
    BigDecimal[] exRuleVals = null;
    BigDecimal[] exRuleStatus = null;
    String[]     exMacros = null;
    BigDecimal[] exMacroVals = null;
    BigDecimal[] exMacroStatus = null;
    String[]     exMacroParOwners = null;
    String[]     exMacroParNames = null;
    String[]     uninsertedMacros = null;
    String[]     uninsertedMacroParOwners = null;
    String[]     uninsertedMacroParNames = null;

    // Populate m_exRuleMap and m_exMacroMap
    if (m_exRules != null && v_exRuleVals != null)
    {
      exRules = (String[])m_exRules.getArray();
      if (exRules.length > 0)
      {
        exRuleVals = (BigDecimal[])v_exRuleVals.getArray();
        exRuleStatus = (BigDecimal[])v_exRuleStatus.getArray();
        for (int i=0; i<exRules.length; i++)
        {
          m_exRuleMap.put(exRules[i], exRuleVals[i]);
          m_exRuleStatus.put(exRules[i], exRuleStatus[i].intValue());
          if (s_logger.isLoggable(Level.FINER)) {
            s_logger.finer("External rules: " + exRules[i] + " "+
                m_exRuleMap.get(exRules[i])+" "+m_exRuleStatus.get(exRules[i]));
          }
        }
      }
    }

    if (m_exMacros != null && v_exMacroVals != null)
    {
      exMacros = (String[])m_exMacros.getArray();

      if (exMacros.length > 0)
      {
        exMacroVals = (BigDecimal[])v_exMacroVals.getArray();
        exMacroStatus = (BigDecimal[])v_exMacroStatus.getArray();
        for (int i=0; i<exMacros.length; i++)
        {
          m_exMacroMap.put(exMacros[i], exMacroVals[i]);
          m_exMacroStatus.put(exMacros[i],exMacroStatus[i].intValue());
          if (s_logger.isLoggable(Level.FINER)) {
            s_logger.finer("External macros: " + exMacros[i] + " "+
                m_exMacroMap.get(exMacros[i])+" " +
                m_exMacroStatus.get(exMacros[i]));
          }
        }

        exMacroParOwners = (String[])v_exMacroParOwnerList.getArray();
        exMacroParNames = (String[])v_exMacroParNameList.getArray();
        if ((exMacroParOwners == null) || (exMacroParNames == null))
        {
          /* Internal Error */
          throw new DicomRuntimeException("cannot find macro " +
                                          "parameter information",
                                          53024);
        }
        for (int i=0; i<exMacroParOwners.length; i++)
        {
          // get the hashmap for parameters of the macro denoted by
          // exMacroParOwners[i]
          HashMap<String, Object> parsOfMacro =
                  m_exMacroParams.get(exMacroParOwners[i]);
          if (parsOfMacro == null) {
            // create a new hashmap if there are no parameter yet
            // of this macro before
            parsOfMacro = new HashMap<String, Object>();
          }

          // put a placeholder value now; it is replaced by the
          // parameter value when the macro is invoked
          parsOfMacro.put(exMacroParNames[i], new Object());
          m_exMacroParams.put(exMacroParOwners[i], parsOfMacro);
        }
      }
    }
    if (v_uninsertedMacroList != null)
    {
      uninsertedMacros = (String[])v_uninsertedMacroList.getArray();
      if (uninsertedMacros.length > 0)
      {
        for (int i=0; i<uninsertedMacros.length; i++)
        {
          m_uninsertedMacroMap.put(uninsertedMacros[i], true);
          if (s_logger.isLoggable(Level.FINER)) {
            s_logger.finer("Uninserted macros: " + uninsertedMacros[i]);
          }
        }

        uninsertedMacroParOwners =
            (String[])v_uninsertedMacroParOwnerList.getArray();
        uninsertedMacroParNames =
            (String[])v_uninsertedMacroParNameList.getArray();
        if ((uninsertedMacroParOwners == null) ||
            (uninsertedMacroParNames == null))
        {
          /* Internal Error */
          throw new DicomRuntimeException("cannot find macro " +
                                          "parameter information",
                                          53024);
        }
        for (int i=0; i<uninsertedMacroParOwners.length; i++)
        {
          // get the hashmap for parameters of the macro denoted by
          // uninsertedMacroParOwners[i]
          HashMap<String, Object> parsOfMacro =
                  m_uninsertedMacroParams.get(uninsertedMacroParOwners[i]);
          if (parsOfMacro == null) {
            // create a new hashmap if there are no parameter yet
            // of this macro before
            parsOfMacro = new HashMap<String, Object>();
          }

          // put a placeholder value now; it is replaced by the
          // parameter value when the macro is invoked
          parsOfMacro.put(uninsertedMacroParNames[i], new Object());
          m_uninsertedMacroParams.put(uninsertedMacroParOwners[i], parsOfMacro);
        }
      }
    }

    // Store all the data dictionary IDs referenced by
    // the macros and rules
    HashSet<Integer> macroPredSetIds = new HashSet<Integer>();

    // Insert the macro predicate sets
    if (macroList != null)
    {
      for (int i=0; i<macroList.getLength(); i++)
      {
        // each insertion returns a set of data dictionary IDs
        macroPredSetIds.addAll(parseGlobalPredSet((XMLElement)macroList.item(i),
                                                   newDocId, MACRO));
      } // end for: macroList
    }
    // Insert the rule predicate sets
    if (ruleList != null)
    {
      for (int i=0; i<ruleList.getLength(); i++)
      {
        // each insertion returns a set of data dictionary IDs
        macroPredSetIds.addAll(parseGlobalPredSet((XMLElement)ruleList.item(i),
                                                  newDocId, RULE));
      } // end for: ruleList
    }

    // Set up the INSERT statement for ORDDCM_CT_DAREFS
    if (macroPredSetIds.size() > 0)
    {
      StringBuffer sql = new StringBuffer("begin \n");
      Iterator<Integer> itr = macroPredSetIds.iterator();
      while (itr.hasNext()) {
        Integer daId = (Integer)itr.next();
        if (daId != null) {
          sql.append("insert into ");
          sql.append("ORDDATA.ORDDCM_CT_DAREFS_WRK ");
          sql.append("(DA_ID, DOC_ID) values (");
          sql.append(daId.intValue());
          sql.append(", ");
          sql.append(newDocId);
          sql.append("); \n");
        }
      }
      sql.append("end; \n");
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.finest("Inserting into ORDDATA.ORDDCM_CT_DAREFS_WRK: \n" + sql.toString());
      }
      OracleCallableStatement stmt =
        (OracleCallableStatement)m_conn.prepareCall(sql.toString());
      try {
        stmt.execute();
      } catch (SQLException e) {
        throw new DicomRuntimeException("failed to insert the dictionary " +
            "dependency information", e,
            53024);
      } finally {
        stmt.close();
      }
    }
  } // end-of-parse


  // ---------------- //
  // Private Methods  //
  // ---------------- //

  private HashSet<Integer> parseGlobalPredSet(XMLElement globalPredSet,
                                          int docId,
                                          int psType)
    throws Throwable
  {
    String name = globalPredSet.getAttributeNode("name").getValue();
    String desc = getDescription(globalPredSet);

    DicomCtRuleCache rcInst = DicomCtRuleCache.getRuleCache();

    // reset the flag m_hasInvokeMacro for each global predicate set
    m_hasInvokeMacro = false;

    s_logger.finest("Start inserting predicate set " + name);

    // Create the parser context
    CtDocParserContext context = new CtDocParserContext(this,
                                                        docId,
                                                        name,
                                                        psType);
    context.setStatus(STATUS_VALID);

    // Grab a placeholder for psid and rowid of the global predicate set
    String    global_psid_ph   = "l_psids(" + context.getPsidIdx() + ")";
    String    global_ps_rid_ph = "l_ps_rids(" + context.getPsRidIdx() + ")";
    context.incPsidIdx();
    context.incPsRidIdx();

    // See whether this macro is a un-inserted one
    boolean uninsertedMacro = false;
    if (psType == MACRO)
    {
      Boolean uninserted = (Boolean)m_uninsertedMacroMap.get(name);
      if (uninserted != null) {
        uninsertedMacro = uninserted.booleanValue();
      }
    }

    if (uninsertedMacro)
    {
      s_logger.finest("This macro was inserted as un-inserted macro");
      // update the description and doc id of
      // this global predicate
      addUpdatePSDescDocidStmt(context, name, desc, global_psid_ph,
                               global_ps_rid_ph);
    }
    else
    {
      // Add the INSERT SQL statement to ORDDCM_CT_PRED_SET
      addInsertPSStmt(context, null, name, desc, psType,
                      global_psid_ph, global_ps_rid_ph);
    }

    // Get the macro parameters
    if (psType == MACRO)
    {
      NodeList parList =
          globalPredSet.getChildrenByTagName("PARAMETER_DECLARATION",
                                             "http://xmlns.oracle.com/ord/dicom/constraint_1_0");
      int    numOfPars = parList.getLength();
      String parName = null;
      if (numOfPars == 0)
      {
        throw new DicomRuntimeException("macro " + name + " does not have " +
                                        "any parameter",
                                        53025);
      }
      else // numOfPars is bigger than 0
      {
        HashMap<String, Object> parsOfMacro = null;
        // if this is an un-inserted macro, we check whether the parameters
        // declared match with what were provided when invoked previously
        parsOfMacro = m_uninsertedMacroParams.get(name);
        if (parsOfMacro != null)
        {
          if (parsOfMacro.size() != numOfPars) {
            throw new DicomRuntimeException("the parameters of " +
                                            "<GLOBAL_MACRO>" + name +
                                            "</GLOBAL_MACRO> does " +
                                            "not match with what " +
                                            "were provided "+
                                            " when invoked previously",
                                            53025);
         }
        }

        if (parList != null)
        {
          for (int i=0; i<numOfPars; i++)
          {
            parName = (((XMLElement)(parList.item(i))).getText()).trim();
            if (parsOfMacro != null && parsOfMacro.get(parName) == null)
            {
              throw new DicomRuntimeException("the parameter " + parName +
                                              " of <GLOBAL_MACRO>" + name +
                                              "</GLOBAL_MACRO> was not " +
                                              "provided " +
                                              " when invoked previously",
                                              53025);
            }

            if (s_logger.isLoggable(Level.FINEST)) {
              s_logger.finest("Storing parameter " + parName);
            }

            storeMacroParam(parName, context);
          }
        }
      }
    } // end-of-if: (psType == MACRO)

    Throwable exceptionFound = null;
    try
    {
      // Parse the macro's rules
      String global_pid_ph = parseRule(globalPredSet,
                                       global_psid_ph,
                                       context,
                                       uninsertedMacro);

      // put the macro/rule name and pid/rid in hash map
      if (psType == RULE)
      {
        m_inRuleMap.put(name, global_pid_ph);
        m_inRuleStatus.put(name, context.getStatus());
      }
      else
      {
        m_inMacroMap.put(name, global_pid_ph);
        m_inMacroStatus.put(name, context.getStatus());
      }
      addUpdatePSStmt(context, global_pid_ph, global_ps_rid_ph);

      // Add the INSERT statements for macro parameters
      if (psType == MACRO && !uninsertedMacro)
      {
        addInsertMacroParams(global_psid_ph, context);
      }
      String[] macroParNames = context.getAllParams();
      HashMap<String, Object> parsOfMacro =
              new HashMap<String, Object>();
      for (int i = 0; i < macroParNames.length; i++)
      {
        parsOfMacro.put(macroParNames[i], new Object());
      }
      m_inMacroParams.put(name, parsOfMacro);

      // Execute the SQL statements
      String   sql = context.finish();
      OracleCallableStatement stmt =
        (OracleCallableStatement)m_conn.prepareCall(sql);
      try {

      String strVar  = null;
      int    intVar;
      CLOB   clobVar;

      // Set up string bind variables
      for (int i = 1; i < context.getStrBindVarIdx(); i++)
      {
        strVar = context.getStrBindVar(i - 1);
        stmt.setString(i, strVar);
        if (s_logger.isLoggable(Level.FINEST)) {
          s_logger.finest("l_str_vars(" + i + "): " + strVar);
        }
      }

      //  Set up integer bind variables
      for (int i = 1; i < context.getIntBindVarIdx(); i++)
      {
        intVar = context.getIntBindVar(i - 1);
        stmt.setInt(i + context.getStrBindVarIdx() - 1, intVar);
        if (s_logger.isLoggable(Level.FINEST)) {
          s_logger.finest("l_int_vars(" + i + "): " + intVar);
        }
      }

      //  Set up CLOB bind variables
      for (int i = 1; i < context.getClobBindVarIdx(); i++)
      {
        clobVar = (CLOB)context.getClobBindVar(i - 1);
        stmt.setCLOB(i + context.getStrBindVarIdx() +
                     context.getIntBindVarIdx() - 2, clobVar);
        if (s_logger.isLoggable(Level.FINEST)) {
          s_logger.finest("l_clob_vars(" + i + "): " +
                          clobVar.getSubString(1, (int)clobVar.length()));
        }
      }

      // Execute the sql code
      try {
        stmt.execute();
      } catch (SQLException e) {
        DicomRuntimeException dre =
          new DicomRuntimeException(name, e,
                                    53026);
        throw dre;
      }

      } finally {
        // Close the statement
        stmt.close();
      }

      s_logger.finest("Does " + name + " contain INVOKE_MACRO? " +
                      m_hasInvokeMacro);

      if (m_hasInvokeMacro)
      {
        List<Integer> daIds = null;
        setupInsertLocatorPaths();
        if (psType == MACRO)
        {
          daIds = rcInst.loadPS(m_conn, name, true, context);
        }
        else
        {
          daIds = rcInst.loadPS(m_conn, name, false, context);
        }
        context.addDaIds(daIds);
        finishInsertLocatorPaths();
      }

      s_logger.finest("End inserting predicate set " + name);

      if (psType == MACRO && context.getStatus() == STATUS_UNDECIDED)
      {
        s_logger.finest("Trying to decide whether this macro is valid");
        validateMacro(name, context);
      }

      if (uninsertedMacro &&
          context.getStatus() == STATUS_VALID)
      {
        s_logger.finest("Trying to validate other macros depending on " +
                        "this macro");
        validateRelatedMacros(name, rcInst, context);
      }
    }
    catch (Throwable e)
    {
      exceptionFound = e;
    }
    finally
    {
      try {
        // free all the temporary CLOBs created in this session
        for (int i = 1; i < context.getClobBindVarIdx(); i++) {
          CLOB.freeTemporary((CLOB)context.getClobBindVar(i - 1));
        }
        if (m_insertLocatorPathsStmt != null) {
          m_insertLocatorPathsStmt.close();
        }
      } catch (Throwable e) {
        if (exceptionFound == null) {
          exceptionFound = e;
        }
      }
      if (exceptionFound != null) {
        throw exceptionFound;
      }
    }

    return new HashSet(context.getDaIds());
  } // end-of-parseGlobalPredSet

  private void validateMacro(String name, CtDocParserContext context)
  {
    StringBuffer sql = new StringBuffer(
    " WITH " +
    "   psidlist as ( " +
    "     select psid from ORDDATA.ORDDCM_CT_PRED_SET_WRK " +
    "       where name = ? and pstype = 0 and super is null " +
    "   ) " +
    " select count(T.dep_psid) cnt from " +
    "   ( select dep_psid " +
    "       from ORDDATA.ORDDCM_CT_MACRO_DEP_WRK " +
    "       start with psid in (select psid from psidlist) " +
    "       connect by nocycle prior psid = dep_psid " +
    "   )  T, ORDDATA.ORDDCM_CT_PRED_SET_WRK ps " +
    "   where T.dep_psid not in (select psid from psidlist) " +
    "     and T.dep_psid = ps.psid and ps.status = " + STATUS_UNINSERTED + " ");

    try
    {
      OraclePreparedStatement stmt =
        (OraclePreparedStatement)m_conn.prepareCall(sql.toString());
      try {
      stmt.setString(1, name);

      OracleResultSet resultSet = (OracleResultSet)stmt.executeQuery();
      while (resultSet.next())
      {
        if (resultSet.getInt("CNT") == 0)
        {
          // all the undecidable macros are validated
          // update the global predicate's status
          StringBuffer updateSql = new StringBuffer(
               "update ORDDATA.ORDDCM_CT_PRED_SET_WRK " +
               "set status = " + STATUS_VALID + " " +
               "  where name = ? and pstype = 0 and super is null ");
          OraclePreparedStatement stmtSql = (OraclePreparedStatement)
                  m_conn.prepareCall(updateSql.toString());
          try {
            stmtSql.setString(1, name);
            stmtSql.execute();
          } finally {
            stmtSql.close();
          }

          context.setStatus(STATUS_VALID);
          m_inMacroStatus.put(name, STATUS_VALID);
        }
      }
      resultSet.close();
      } finally {
        stmt.close();
      }
    }catch (SQLException e)
    {
      throw new DicomRuntimeException(name, e,
                                      53024);
    }
  }

  private void validateRelatedMacros(String name,
                                     DicomCtRuleCache rcInst,
                                     CtDocParserContext context)
      throws DicomException
  {
    StringBuffer sql = new StringBuffer(
    " WITH " +
    "   psidlist as ( " +
    "     select ps.psid from " +
    "       ( select pid tree_root " +
    "         from ORDDATA.ORDDCM_CT_PRED_WRK p " +
    "         start with p.pid in " +
    "           ( select pid from ORDDATA.ORDDCM_CT_PRED_WRK where ref_pid = " +
    "             ( select pid from ORDDATA.ORDDCM_CT_PRED_SET_WRK where name = ? " +
    "               and pstype = 0 and super is null " +
    "             ) " +
    "           ) " +
    "         connect by nocycle p.pid = prior p.fpid or p.ref_pid = prior p.pid " +
    "       )  T, ORDDATA.ORDDCM_CT_PRED_SET_WRK ps " +
    "       where ps.pid = T.tree_root and ps.name != ? and ps.pstype = 0 and " +
    "         ps.super is null " +
    "     ), " +
    "   undecidablelist as ( " +
    "     select md.psid from ORDDATA.ORDDCM_CT_MACRO_DEP_WRK md " +
    "       start with md.dep_psid in ( " +
    "        select ps.psid " +
    "          from ORDDATA.ORDDCM_CT_PRED_SET_WRK ps " +
    "           where ps.status = 2 and ps.name != ? " +
    "       ) connect by nocycle prior md.psid = md.dep_psid " +
    "   ), " +
    "   eval_psidlist as ( " +
    "     select psid from psidlist " +
    "      minus " +
    "     select psid from undecidablelist " +
    "   ) " +
    "   select ps.name " +
    "     from eval_psidlist l, ORDDATA.ORDDCM_CT_PRED_SET_WRK ps " +
    "     where l.psid = ps.psid ");

    try
    {
      OraclePreparedStatement stmt =
        (OraclePreparedStatement)m_conn.prepareCall(sql.toString());
      try {
      stmt.setString(1, name);
      stmt.setString(2, name);
      stmt.setString(3, name);

      OracleResultSet resultSet = (OracleResultSet)stmt.executeQuery();
      while (resultSet.next())
      {
        // validate to get the status of related macro name and update it
        // in the ORDDCM_CT_PRED_SET table
        String macroName = resultSet.getString("NAME");
        s_logger.finest("validating macro " + macroName);

        setupInsertLocatorPaths();
        rcInst.loadPS(m_conn, macroName, true, context);
        finishInsertLocatorPaths();

        StringBuffer updateSql = new StringBuffer(
             "update ORDDATA.ORDDCM_CT_PRED_SET_WRK " +
             "set status = " + STATUS_VALID + " " +
             "  where name = ? and pstype = 0 and super is null ");
        OraclePreparedStatement stmtSql = (OraclePreparedStatement)
                m_conn.prepareCall(updateSql.toString());
        try {
          stmtSql.setString(1, macroName);

          stmtSql.execute();
        } finally {
          stmtSql.close();
        }
        s_logger.finest("update macro " + macroName + " to be valid");
        Integer isExistMacro = (Integer)m_exMacroStatus.get(macroName);
        if (isExistMacro != null)
        {

          m_exMacroStatus.put(macroName, STATUS_VALID);
        }
        else
        {
          isExistMacro = (Integer)m_inMacroStatus.get(macroName);
          if (isExistMacro != null)
          {
            m_inMacroStatus.put(macroName, STATUS_VALID);
          }
        }
      }
      resultSet.close();
      } finally {
        stmt.close();
      }
      return;
    } catch (SQLException e) {
      throw new DicomRuntimeException(name, e,
                                      53024);
    }
  }
  private void parsePredDef(XMLElement predDef,
                            String parPsid,
                            CtDocParserContext context)
      throws IOException, SQLException
  {
    String name = predDef.getAttributeNode("name").getValue();
    String desc = getDescription(predDef);

    // Grab a placeholder for psid and rowid of the predicate set
    String    psid_ph = "l_psids(" + context.getPsidIdx() + ")";
    String    ps_rid_ph = "l_ps_rids(" + context.getPsRidIdx() + ")";
    context.incPsidIdx();
    context.incPsRidIdx();

    // Create the INSERT statement for this predicate set
    addInsertPSStmt(context, parPsid, name, desc, RULE,
                    psid_ph, ps_rid_ph);

    // Parse the rule
    String    pid_ph = parseRule(predDef, psid_ph,
                                 context, false);

    // Update the predicate IDs for the predicate sets
    addUpdatePSStmt(context, pid_ph, ps_rid_ph);

    // Store the predicate reference
    context.addRef(name, pid_ph);
  }

  // Add the INSERT SQL statement for ORDDCM_CT_PRED_SET into the parser context
  private void addInsertPSStmt(
                                   CtDocParserContext context,
                                   String par_pid_ph,
                                   String name,
                                   String desc,
                                   int    ps_type,
                                   String psid_ph,
                                   String ps_rid_ph
                              )
  {
    context.appendBody("insert into");
    context.appendBody(" ORDDATA.ORDDCM_CT_PRED_SET_WRK (");
    context.appendBody(" PSID, NAME, PSTYPE, " +
                       "PID, SUPER, DOC_ID, " +
                       "DESCRIPTION ");
    context.appendBody(") values ( ");

    // PSID from the sequence
    context.appendBody("ORDDATA.ORDDCM_CT_PRED_SET_SEQ.nextval");
    context.appendBody(", ");

    // Name of the predicate set
    context.appendBody("l_str_vars(");
    context.appendBody(context.getStrBindVarIdx());
    context.appendBody(")");
    context.addBindVar(name);
    context.appendBody(", ");

    // Predicate set type
    context.appendBody(ps_type);
    context.appendBody(", ");

    // PID has no value at this time
    context.appendBody("null, ");

    // SUPER is the parent's PSID
    context.appendBody(par_pid_ph);
    // DOC_ID of the predicate set
    context.appendBody(", " + context.getDocId() + ", ");

    // Description
    context.appendBody("l_str_vars(");
    context.appendBody(context.getStrBindVarIdx());
    context.appendBody(")");
    context.addBindVar(desc);
    // Save the psid and rowid returned after execution of the insert stmt;
    context.appendBody(") returning psid, rowid into ");
    context.appendBody(psid_ph);
    context.appendBody(", ");
    context.appendBody(ps_rid_ph);
    context.appendBody("; \n");

    // Store the PS_ID for macro parameter and parsePred() context.
    context.setPsid(psid_ph);
  } // end-of-addInsertPSStmt

  // Add the UPDATE SQL statement to update the descriptioin and doc id
  // of the un-inserted macro
  private void addUpdatePSDescDocidStmt(
                                      CtDocParserContext context,
                                      String name,
                                      String desc,
                                      String psid_ph,
                                      String ps_rid_ph
                              )
  {
    // UPDATE the description and doc id of the this PS
    context.appendBody(
        "update ORDDATA.ORDDCM_CT_PRED_SET_WRK " +
        "set DESCRIPTION = ");
    context.appendBody("l_str_vars(");
    context.appendBody(context.getStrBindVarIdx());
    context.appendBody(")");
    context.addBindVar(desc);
    context.appendBody(", DOC_ID = " + context.getDocId());
    context.appendBody(" where name = ");
    context.appendBody("l_str_vars(");
    context.appendBody(context.getStrBindVarIdx());
    context.appendBody(")");
    context.addBindVar(name);
    context.appendBody(" and pstype = 0 and super is null");

    // return psid and rowid
    context.appendBody(" returning psid, rowid into ");
    context.appendBody(psid_ph);
    context.appendBody(", ");
    context.appendBody(ps_rid_ph);
    context.appendBody("; \n");

    // Store the PS_ID for macro parameter and parsePred() context.
       context.setPsid(psid_ph);

  } // end-of-addUpdatePSDescDocidStmt

  // Add the UPDATE SQL statement for the "PID" column in ORDDCM_CT_PRED_SET_WRK
  private void addUpdatePSStmt(CtDocParserContext context,
                               String             pid_ph,
                               String             ps_rid_ph)
  {
    // Set the predicate ID
    context.appendBody("update ORDDATA.ORDDCM_CT_PRED_SET_WRK set PID = ");
    context.appendBody(pid_ph);
    context.appendBody(", status = ");
    context.appendBody(context.getStatus());
    context.appendBody(" where rowid = ");
    context.appendBody(ps_rid_ph);
    context.appendBody("; \n");
  }

  // Store the macro parameter in the parser context
  private void storeMacroParam(String          macroParam,
                               CtDocParserContext context)
  {
    context.addParam(macroParam);
  }

  // Add the INSERT SQL statement for ORDDCM_CT_MACRO_PAR into the parser
  // context
  private void addInsertMacroParams(String         psid_ph,
                                    CtDocParserContext context)
  {
    String[] params = context.getAllParams();

    for(int i=0; i < params.length; i++)
    {
      if(!context.hasParamRef(params[i]))
      {
        throw new DicomRuntimeException("macro parameter "
                                        + params[i]
                                        + " is not referenced in the macro "
                                        + context.getName(),
                                        53025);
      }

      context.appendBody("insert into");
      context.appendBody(" ORDDATA.ORDDCM_CT_MACRO_PAR_WRK ( ");
      context.appendBody(" PSID, PARNAME ");
      context.appendBody(") values (");

      // PS ID
      context.appendBody(psid_ph);
      context.appendBody(", ");

      // Parameter name
      context.appendBody("l_str_vars(");
      context.appendBody(context.getStrBindVarIdx());
      context.appendBody(")); \n");
      context.addBindVar(params[i]);
    }
  }

  // Parse a predicate, which can be an single rule or a macro.
  // Caller should insert to ORDDCM_CT_PRED_SET for a non-FPID predicate
  // node before entering this function.
  private String parseRule(XMLElement pred,
                           String     psid_ph,
                           CtDocParserContext context,
                           boolean uninsertedMacro)
      throws IOException, SQLException
  {
    // reset the flag m_invokedMacros for each global predicate set
    m_invokedMacros = new HashSet<String>();

    // Sort all the predicate defintions, predicates and actions
    NodeList predDefList =
      pred.getChildrenByTagName("PREDICATES_DEFINITION",
                                "http://xmlns.oracle.com/ord/dicom/constraint_1_0");
    NodeList predList =
      pred.getChildrenByTagName("PREDICATE",
                                "http://xmlns.oracle.com/ord/dicom/constraint_1_0");
    NodeList actionList =
      pred.getChildrenByTagName("ACTION",
                                "http://xmlns.oracle.com/ord/dicom/constraint_1_0");

    // Parse the predicate definitions
    if (predDefList != null)
    {
      for (int i=0; i<predDefList.getLength(); i++)
      {
        parsePredDef((XMLElement)predDefList.item(i), psid_ph, context);
      } // end for: predDefList
    }

    int numOfTopLevelPreds = 0;
    String pid_ph = null; // PID placeholder
    String rule_ph = null; // Rule placeholder
    if (predList != null)
    {
      numOfTopLevelPreds = predList.getLength();
      if (numOfTopLevelPreds > 1)
      {
        // Add an "AND" predicate as the root node.
        // The root predicate has no parent (FPID is null).
        String root_pid_ph = "l_pids(" + context.getAndIncPidIdx() + ")";

        if (!uninsertedMacro)
        {
        context.appendBody("insert into ORDDATA.ORDDCM_CT_PRED_WRK (");
        context.appendBody(" PID, FPID,    POS, REF_PID, OP ");
        context.appendBody(") values (");

        // PID from the sequence
          context.appendBody("ORDDATA.ORDDCM_CT_PRED_SEQ.nextval" + ", null, 0, null, 1 ");
        context.appendBody(") returning pid into ");
        context.appendBody(root_pid_ph);
        context.appendBody("; ");
        }
        else
        {
          context.appendBody("select pid into ");
          context.appendBody(root_pid_ph);
          context.appendBody(" from ORDDATA.ORDDCM_CT_PRED_SET_WRK ");
          context.appendBody("where name = ");
          context.appendBody("l_str_vars(");
          context.appendBody(context.getStrBindVarIdx());
          context.appendBody(")");
          context.addBindVar(context.getName());
          context.appendBody(" and pstype = 0 and super is null; \n");

          context.appendBody("update ORDDATA.ORDDCM_CT_PRED_WRK ");
        context.appendBody(" set OP = 1 where pid = ");
        context.appendBody(root_pid_ph);
        context.appendBody("; ");
        }

        context.appendBody("\n");

        pid_ph = root_pid_ph;
        rule_ph = root_pid_ph;
        // Store the root predicate placeholder in the parser context
        context.setPid(rule_ph);

        for (int i=0; i<numOfTopLevelPreds; i++)
          parsePreds((XMLElement)(predList.item(i)),
                     i+1, root_pid_ph, context, false);
      }
      else // at most one top-level predicate
      {
        rule_ph = parsePreds((XMLElement)(predList.item(0)),
                             0, pid_ph, context, uninsertedMacro);
      }
    } // end-if: predList

    // Parse the actions
    if (actionList != null)
    {
      for (int i=0; i<actionList.getLength(); i++)
        parseActions((XMLElement)actionList.item(i), rule_ph, context);
    }

    // Return the PID placeholder of this rule (macro)
    return rule_ph;
  } // end-of-parseRule

  // Parse a predicate or predicate tree recursively
  private String parsePreds(XMLElement preds,
                            int        pos,
                            String     fpid_ph,
                            CtDocParserContext context,
                            boolean uninsertedMacro)
      throws IOException, SQLException
  {
    // Grab a new PID placeholder from the PID index array
    String pid_ph = "l_pids(" + context.getAndIncPidIdx() + ")";

    // Set up the PID for the parser context if fpid_ph == null,
    // which is the case when this predicate is the only top-level
    // predicate node of the rule.
    if (fpid_ph == null)
    {
      context.setPid(pid_ph);
    }

    // Get the description of this predicate
    String desc = getDescription(preds);

    // Collect the child elements of this predicate node
    ArrayList elemList = toElementNodeList(preds.getChildNodes());

    for (int i=0; i<elemList.size(); i++)
    {
      XMLElement elem = (XMLElement)elemList.get(i);

      // Make sure the element is in the constraint namespace
      if ("http://xmlns.oracle.com/ord/dicom/constraint_1_0".equals(elem.getNamespaceURI()))
      {
        String localName = elem.getLocalName();
        if ("LOGICAL".equals(localName))
        {
          String op =
            elem.getAttributeNode("operator").getValue();
          NodeList predList =
            elem.getChildrenByTagName("PREDICATE", "http://xmlns.oracle.com/ord/dicom/constraint_1_0");

          addInsertPredStmt(op, pos, fpid_ph, desc, pid_ph,
                            predList.getLength(), context, uninsertedMacro);

          for (int j = 0; j < predList.getLength(); j ++)
          {
            parsePreds((XMLElement)predList.item(j), j + 1, pid_ph, context,
                       false);
          }
        }
        else if ("RELATIONAL".equals(localName) ||
                 "BOOLEAN_FUNC".equals(localName))
        {
          String  op =
            elem.getAttributeNode("operator").getValue();
          ArrayList operands = toElementNodeList(elem.getChildNodes());

          addInsertPredStmt(op, pos, fpid_ph, desc, pid_ph,
                            operands.size(), context, uninsertedMacro);

          boolean isRelationalOp = true;
          if ("BOOLEAN_FUNC".equals(elem.getLocalName()))
          {
            isRelationalOp = false;
          }

          if (!("true".equals(op) || "false".equals(op)))
          parseOperands(operands, context, pid_ph, isRelationalOp, op);
        }
        else if ("PREDICATE_REF".equals(localName))
        {
          String refName = (elem.getText()).trim();
          String ref_pid_ph = context.getRef(refName);

          if (ref_pid_ph == null)
          throw new DicomRuntimeException("unknown PREDICATE_REF " +
                                            refName,
                                            53025);

          addInsertPredRefStmt(pos, fpid_ph, ref_pid_ph, refName, desc,
                               pid_ph, context, uninsertedMacro);
        }
        else if ("GLOBAL_RULE_REF".equals(localName))
        {
          String   ruleName = (elem.getText()).trim();
          String   ruleVal = null;
          Integer  ruleStatus = null;
          BigDecimal exRuleVal = (BigDecimal)m_exRuleMap.get(ruleName);
          if (exRuleVal == null)
          {
            //This must an internal rule
            if ((String)m_inRuleMap.get(ruleName) == null)
              throw new DicomRuntimeException("unknown GLOBAL_RULE_REF " +
                                              ruleName,
                                              53025);
            // the PID of an internal rule is looked up by its name
            ruleVal = null;
            // get the status of the internal rule
            ruleStatus = Integer.valueOf(m_inRuleStatus.get(ruleName).intValue());
          }
          else
          {
            // integerValue may lose information
            // bigIntegerValue can be used for further more restrictive
            ruleVal = exRuleVal.toBigIntegerExact().toString();
            // get User rule status from external rule map
            ruleStatus =
              Integer.valueOf(m_exRuleStatus.get(ruleName).intValue());
          }

          if (ruleStatus.intValue() == STATUS_VALID )
          {
            addInsertPredRefStmt(pos, fpid_ph, ruleVal, ruleName, desc,
                                 pid_ph, context, uninsertedMacro);
            addInsertLocatorPathStmt(ruleName, context);
          }
          else //default:
            {
              throw new DicomRuntimeException("invalid status " +
                                              ruleStatus +
                                              " for rule " + ruleName,
                                              53024 );
            }
          } // end-of-if: GLOBAL_RULE_REF
          else if ("INVOKE_MACRO".equals(localName))
          {
            m_hasInvokeMacro = true;

            String macroName = ((XMLElement)(elem.getChildrenByTagName(
                                            "MACRO_NAME",
                                            "http://xmlns.oracle.com/ord/dicom/constraint_1_0").
                item(0))).getText().trim();

            String macroVal = null;
            HashMap<String, Object> macroVars = null;
            Integer macroStatus = null;
            boolean isDummyMacro = false;
            String relatedName = null;
            // Deal with the scenario  that a macro invokes
            // itself recursively
            if ( context.getName().equals(macroName) )
          {
            if( context.getPSType() == RULE )
              {
                throw new DicomRuntimeException("this constraint rule " +
                                                context.getName() +
                                                " invokes a macro that" +
                                                " has the same name",
                                                53025
                                                );
              }
            else // PS type is MACRO
              {
                macroVal = context.getPid();
                macroVars = (HashMap<String, Object>)context.getParamValueMap();
              // Set-up the flag to indicate the macro is defined with
              // invoking itself
                context.setInvokeSelf();
              }
            } // end if of invoking a macro recursively
          else
            {
              BigDecimal exMacroVal = (BigDecimal)m_exMacroMap.get(macroName);
              if (exMacroVal == null)
              {
                //This must an internal macro
                macroVal = (String)m_inMacroMap.get(macroName);
                if (macroVal == null)
                {
                  // regard the macro as un-inserted one
                  // the value of the macro is still "null", which will be
                  // taken care in addInsertInvokeMacroStmt
                  macroVal = null;
                  macroStatus = Integer.valueOf(STATUS_UNDECIDED);
                  if ((context.getPSType() == RULE))
                  {
                    throw new DicomRuntimeException(macroName,
                                                    53027
                                                    );
                  }
                  // set constraint status to be "undecided"
                  context.setStatus(STATUS_UNDECIDED);

                  s_logger.finest("invoke un-inserted macro " + macroName);

                  Boolean uninserted = (Boolean)m_uninsertedMacroMap.get(macroName);
                  s_logger.finest("Has this macro had a place holder " +
                                  uninserted);
                  if (uninserted == null)
                  {
                    // it is the first time this un-inserted macro was
                    // invoked. We will insert a place holder for this
                    // macro when finishing the INVOKE_MACRO predicate

                    // set a flag to indicate a dummy macro
                    // and insert a placeholder for its parameters
                    isDummyMacro = true;
                    macroVars = new HashMap<String, Object>();
                  }
                  else
                  {
                    //There was already a place holder inserted for this macro
                    // check the macro parameters to see whether they
                    // are as the same as what were provided when this
                    // un-inserted macro was invoked previously
                    macroVars = (HashMap<String, Object>)m_uninsertedMacroParams.get(macroName);
                  }
                }
                else
                {
                  // the PID of an internal macro is looked up by its name
                  macroVal = null;
                  macroVars = (HashMap<String, Object>)m_inMacroParams.get(macroName);
                  // the macro is undecidable for this new constraint
                  // unless it is valid
                  relatedName = macroName;
                  macroStatus = (Integer)m_inMacroStatus.get(relatedName);
                  if (macroStatus.intValue() != STATUS_VALID)
                  {
                    s_logger.finest("invoke macro " + macroName + " has status " + macroStatus);
                    if ((context.getPSType() == RULE))
                    {
                        throw new DicomRuntimeException(macroName,
                                                        53027
                                                        );
                    }
                    // set constraint status to be "undecided"
                    context.setStatus(STATUS_UNDECIDED);
                  }
                }
              }
              else
              {
                // integerValue may lose information
                // bigIntegerValue can be used for further more restrictive
                macroVal = exMacroVal.toBigIntegerExact().toString();
                macroVars = (HashMap)m_exMacroParams.get(macroName);
                relatedName = macroName;
                macroStatus = (Integer)m_exMacroStatus.get(relatedName);
                if(macroStatus.intValue() != STATUS_VALID)
                {
                  s_logger.finest("invoke macro " + macroName + " has status " + macroStatus);
                  if ((context.getPSType() == RULE))
                  {
                      throw new DicomRuntimeException(macroName,
                                                      53027
                                                      );
                  }
                  // set constraint status to be "undecided"
                  context.setStatus(STATUS_UNDECIDED);
                }
              }
            }

            // need to check the parameter valiliaty and store the vars
            NodeList varList = elem.getChildrenByTagName("PARAMETER",
                "http://xmlns.oracle.com/ord/dicom/constraint_1_0");

            for( int j = 0; j<varList.getLength(); j++)
            {
                String varVar = getFirstChildTextByTagName((XMLElement)
                                                           varList.item(j),
                                                           "NAME");
                String varVal = getFirstChildTextByTagName((XMLElement)
                                                           varList.item(j),
                                                           "VALUE");
                Object varValObj = macroVars.get(varVar);


                if (varValObj instanceof String)
                {
                  throw new DicomRuntimeException("multiple values provided " +
                                                    "for parameter " + varVar +
                                                    " in INVOKE_MACRO " +
                                                    macroName,
                                                    53025);
                }
                else if ((varValObj == null) && (!isDummyMacro))
                {
                  throw new DicomRuntimeException("macro " + macroName +
                                                  " does not have parameter " +
                                                  varVar,
                                                  53025);
                }
                else  // varValObj may be null only for a dummy macro
                {
                    // put the Name and Value in the hash map as the
                    // value of parameter name
                    macroVars.put(varVar, varVal);
                }
            }

            Set macroParPairs = macroVars.entrySet();
            // all the parameters must have non-empty values before store in
            // database
            for (Iterator itr = macroParPairs.iterator(); itr.hasNext();)
            {
              Map.Entry entry = (Map.Entry)itr.next();
              if (!(entry.getValue() instanceof String))
              {
                throw new DicomRuntimeException("no value provided " +
                                                  "for parameter " +
                                                  (String)entry.getKey() +
                                                  " in INVOKE_MACRO " +
                                                  macroName,
                                                  53025);
              } else {
                checkParamRef((String)entry.getValue(), context);
              }
            }

            // we have a placeholder for the macro
            if (isDummyMacro)
            {
              if(s_logger.isLoggable(Level.FINEST)) {
                  s_logger.finest("Inserting a macro holder for " + macroName);
              }
              macroVal = addInsertMacroHolder(macroName, macroVars,
                                              context);
            }

          addInsertInvokeMacroStmt(
                                     pos,
                                     fpid_ph,
                                     macroVal,
                                     macroName,
                                     desc,
                                     pid_ph,
                                     macroVars,
                                     context,
                                     uninsertedMacro
                                   );

          // clear up the hash map after storing its value into database
          Iterator pairIterator = macroParPairs.iterator();
          while (pairIterator.hasNext())
          {
              Map.Entry entry = (Map.Entry)pairIterator.next();
              entry.setValue(new Object());
          }
        }
        else if (!("DESCRIPTION".equals(localName) ||
                    "ACTION".equals(localName)))
        {
          throw new DicomRuntimeException("unknown predicate type " +
                                          localName,
                                          53025);
        }
      } // end-if: element is in the constraint namespace
    } // end-for: elemList

    // Parse the actions
    NodeList actionList = preds.getChildrenByTagName("ACTION",
                                                     "http://xmlns.oracle.com/ord/dicom/constraint_1_0");

    if (actionList != null)
    {
      for (int i=0; i<actionList.getLength(); i++)
        parseActions((XMLElement)actionList.item(i), pid_ph, context);
    } // end-if: actionList

    // Return the predicate placeholder
    return pid_ph;
  } // end-of-parsePreds

  // Add the INSERT statement for ORDDCM_CT_PRED into the parser context
  private void addInsertPredStmt( String op,
                                  int    pos,
                                  String fpid_ph,
                                  String desc,
                                  String pid_ph,
                                  int    operandsNum,
                                  CtDocParserContext context,
                                  boolean uninserted
                                )
  {
    // Check if the number of operands is consistent with the operator.
    Object obj = s_operandsNumTbl.get(op);

    if(obj != null)
    {
      if(operandsNum != ((Integer)obj).intValue())
        throw new DicomRuntimeException("operator " + op + " should have " +
                                        ((Integer)obj).intValue() +
                                        " operands",
                                        53025);
    }

    // Get the operator code
    Integer IntObj = s_opMap.get(op);

    if(IntObj == null)
    {
      throw new DicomRuntimeException("operator " + op + " is unsupported",
                                      53025);
    }
    else
    {
      // Unboxing
      int opCode = IntObj.intValue();

      if(!uninserted)
      {
        context.appendBody("insert into");
        context.appendBody(" ORDDATA.ORDDCM_CT_PRED_WRK (");
        context.appendBody(" PID, FPID, " +
                           "       POS, REF_PID, OP, DESCRIPTION ");
        context.appendBody(") values ( ");

      // PID from the sequence
      context.appendBody("ORDDATA.ORDDCM_CT_PRED_SEQ.nextval" + ", ");

      // FPID and POS
      context.appendBody(fpid_ph + ", " + pos + ", ");

      // REF_PID has no value at this time
      context.appendBody("null, ");

      // OP and DESCRIPTION
        context.appendBody("l_int_vars(" + context.getIntBindVarIdx() + ")");
        context.addBindVar(opCode);
      context.appendBody(", ");
        context.appendBody("l_str_vars(" + context.getStrBindVarIdx() + ")");
        context.addBindVar(desc);
      context.appendBody(" ) returning pid into ");
      context.appendBody(pid_ph);
      context.appendBody("; ");
      context.appendBody("\n");
      }
      else
      {
        String macro_pid_ph = "l_pids(" + context.getAndIncPidIdx() + ")";
        context.appendBody("select pid into ");
        context.appendBody(macro_pid_ph);
        context.appendBody(" from ORDDATA.ORDDCM_CT_PRED_SET_WRK ");
        context.appendBody("where name = ");
        context.appendBody("l_str_vars(");
        context.appendBody(context.getStrBindVarIdx());
        context.appendBody(")");
        context.addBindVar(context.getName());
        context.appendBody(" and pstype = 0 and super is null; \n");

        context.appendBody("update ORDDATA.ORDDCM_CT_PRED_WRK set ");
        context.appendBody("fpid =  " + fpid_ph + ", ");
        context.appendBody("pos = " + pos + ", ");
        context.appendBody("op = ");
        context.appendBody("l_int_vars(" + context.getIntBindVarIdx() + ")");
        context.addBindVar(opCode);
        context.appendBody(", description = ");
        context.appendBody("l_str_vars(" + context.getStrBindVarIdx() + ")");
        context.addBindVar(desc);
        context.appendBody(" where pid = " + macro_pid_ph);
        context.appendBody(" returning pid into ");
        context.appendBody(pid_ph);
        context.appendBody("; ");
      context.appendBody("\n");
      }
    } // end-else-if(IntObj == null)
  } // end-of-addInsertPredStmt

  // insert a place holder for a macro that is un-inserted for the first time
  // we need an annonymous predicate for this macro and also its parameters
  // so that invoking it does not introduce recursive problems
  private String addInsertMacroHolder( String          macroName,
                                       HashMap         macroPars,
                                       CtDocParserContext context
                                     )
  {
    String macro_pid_ph = "l_pids(" + context.getAndIncPidIdx() + ")";
    String pidSeq = "ORDDATA.ORDDCM_CT_PRED_SEQ.nextval";

    String    macro_psid_ph   = "l_psids(" + context.getPsidIdx() + ")";
    // Add the INSERT statement for the anonymous PID
    context.appendBody("insert into");
    context.appendBody(" ORDDATA.ORDDCM_CT_PRED_WRK (");
    context.appendBody(" PID, FPID, " +
                        " POS, REF_PID, OP, DESCRIPTION ");
    context.appendBody(") values ( ");

    // PID from the sequence
    context.appendBody(pidSeq + ", null, 0, null, " +
                       -1 + ", null ");
    context.appendBody(" ) returning pid into ");
    context.appendBody(macro_pid_ph);
    context.appendBody("; ");
    context.appendBody("\n");

    context.appendBody("insert into");
    context.appendBody(" ORDDATA.ORDDCM_CT_PRED_SET_WRK (");
    context.appendBody(" PSID, NAME, PSTYPE, " +
                       "PID, SUPER, STATUS");
    context.appendBody(") values ( ");

    // PSID from the sequence
    context.appendBody("ORDDATA.ORDDCM_CT_PRED_SET_SEQ.nextval");
    context.appendBody(", ");

    // Name of the predicate set
    context.appendBody("l_str_vars(");
    context.appendBody(context.getStrBindVarIdx());
    context.appendBody(")");
    context.addBindVar(macroName);
    context.appendBody(", ");

    // Predicate set type, since this is a macro, it's 0.
    context.appendBody(0);
    context.appendBody(", ");

    // PID of the anonymous predicate
    context.appendBody(macro_pid_ph);
    context.appendBody(", ");

    // null super
    context.appendBody("null, ");

    // un-inserted status
    context.appendBody(STATUS_UNINSERTED);

    // Save the psid  returned after execution of the insert stmt;
    context.appendBody(") returning psid into ");
    context.appendBody(macro_psid_ph);
    context.appendBody("; \n");

    // put the macro in the hash map
    m_uninsertedMacroMap.put(macroName, true);

    context.incPsidIdx();

    HashMap macroParsSet = (HashMap<String, Object>)
        m_uninsertedMacroParams.get(macroName);
    if (macroParsSet != null)
    {
      throw new DicomRuntimeException("trying to insert an uninserted macro " +
          macroName + " multimple times",
          53024);
    }
    macroParsSet = new HashMap<String, Object>();
    // insert the parameters for this macro place holder
    Set set = macroPars.entrySet();
    Iterator i = set.iterator();
    String name = null;
    while (i.hasNext())
    {
      context.appendBody("insert into");
      context.appendBody(" ORDDATA.ORDDCM_CT_MACRO_PAR_WRK ( ");
      context.appendBody(" PSID, PARNAME ");
      context.appendBody(") values (");

      // PS ID
      context.appendBody(macro_psid_ph);
      context.appendBody(", ");

      // Parameter name
      context.appendBody("l_str_vars(");
      context.appendBody(context.getStrBindVarIdx());
      context.appendBody(")); \n");

      Map.Entry entry = (Map.Entry)i.next();
      name = (String)entry.getKey();
      context.addBindVar(name);

      macroParsSet.put(name, new Object());
    }
    // put the macro to m_uninsertedMacroParams
    m_uninsertedMacroParams.put(macroName, macroParsSet);

    return macro_pid_ph;
  }

  // add the INSERT statement for the refername predicate
  private void addInsertPredRefStmt( int    pos,
                                     String fpid_ph,
                                     String ref_pid_ph,
                                     String refName,
                                     String desc,
                                     String pid_ph,
                                     CtDocParserContext context,
                                     boolean uninserted
                                   )

  {
    // get the pid of the referenced predicate set
    if (ref_pid_ph == null)
    {
      // Look up the referenced predicate set by its name
      ref_pid_ph = "l_pids(" + context.getAndIncPidIdx() + ")";
      retrieveRefPid(ref_pid_ph, refName, context);
    }

    String pidSeq = "ORDDATA.ORDDCM_CT_PRED_SEQ.nextval";

    if (!uninserted)
    {
    // Add the INSERT statement for a predicate reference
    context.appendBody("insert into");
    context.appendBody(" ORDDATA.ORDDCM_CT_PRED_WRK (");
    context.appendBody(" PID, FPID, " +
                       " POS, REF_PID, OP, DESCRIPTION ");
    context.appendBody(") values ( ");

    // PID from the sequence, FPID and POS
    context.appendBody(pidSeq + ", " + fpid_ph + ", " + pos + ", ");

    // REF_PID and OP
    context.appendBody(ref_pid_ph +
                        ", " + 15 + ", ");

     // Description
     context.appendBody("l_str_vars(" + context.getStrBindVarIdx() + ")");
     context.addBindVar(desc);
     context.appendBody(" ) returning pid into ");
    context.appendBody(pid_ph);
    context.appendBody("; ");
    context.appendBody("\n");
  }
    else
    {
      String macro_pid_ph = "l_pids(" + context.getAndIncPidIdx() + ")";
      context.appendBody("select pid into ");
      context.appendBody(macro_pid_ph);
      context.appendBody(" from ORDDATA.ORDDCM_CT_PRED_SET_WRK ");
      context.appendBody("where name = ");
      context.appendBody("l_str_vars(");
      context.appendBody(context.getStrBindVarIdx());
      context.appendBody(")");
      context.addBindVar(context.getName());
      context.appendBody(" and pstype = 0 and super is null; \n");

      context.appendBody("update ORDDATA.ORDDCM_CT_PRED_WRK set ");
      context.appendBody("fpid =  " + fpid_ph + ", ");
      context.appendBody("pos = " + pos + ", ");
      context.appendBody("ref_pid = " + ref_pid_ph + ", ");
      context.appendBody("op = " + 15 + ", ");
      context.appendBody("description = ");
      context.appendBody("l_str_vars(" + context.getStrBindVarIdx() + ")");
      context.addBindVar(desc);
      context.appendBody(" where pid = " + macro_pid_ph);
      context.appendBody(" returning pid into ");
      context.appendBody(pid_ph);
      context.appendBody("; ");
      context.appendBody("\n");
    }

  }

  //  add the INSERT statement for the invoked macro

  private void addInsertInvokeMacroStmt( int    pos,
                                         String fpid_ph,
                                         String ref_pid_ph,
                                         String macroName,
                                         String desc,
                                         String pid_ph,
                                         HashMap macroPars,
                                         CtDocParserContext context,
                                         boolean uninserted
                                       )
  {
    // get the pid of macro reference
    if (ref_pid_ph == null)
    {
      // Look up the invoked macro by its name
      ref_pid_ph = "l_pids(" + context.getAndIncPidIdx() + ")";
      retrieveRefPid(ref_pid_ph, macroName, context);
    }

    // an empty macro must not invoke itself
    if (pid_ph.equals(ref_pid_ph))
    {
      throw new DicomRuntimeException("does not allow an empty macro " +
                                      "recursively invoking itself",
                                      53025);
    }

    String pidSeq = "ORDDATA.ORDDCM_CT_PRED_SEQ.nextval";

    if (!uninserted)
    {
    // Add the INSERT statement for a macro invocation
    context.appendBody("insert into");
    context.appendBody(" ORDDATA.ORDDCM_CT_PRED_WRK (");
    context.appendBody(" PID, FPID, " +
                       " POS, REF_PID, OP, DESCRIPTION ");
    context.appendBody(") values ( ");

    // PID from the sequence, FPID and POS
    context.appendBody(pidSeq + ", " + fpid_ph + ", " + pos + ", ");

    // REF_PID and OP
      context.appendBody(ref_pid_ph + ", " + 16 +
                         ", ");

      // Description
       context.appendBody("l_str_vars(" + context.getStrBindVarIdx() + ")");
       context.addBindVar(desc);
       context.appendBody(" ) returning pid into ");
      context.appendBody(pid_ph);
      context.appendBody("; ");
      context.appendBody("\n");
    }
    else
    {
      String macro_pid_ph = "l_pids(" + context.getAndIncPidIdx() + ")";
      context.appendBody("select pid into ");
      context.appendBody(macro_pid_ph);
      context.appendBody(" from ORDDATA.ORDDCM_CT_PRED_SET_WRK ");
      context.appendBody("where name = ");
      context.appendBody("l_str_vars(");
      context.appendBody(context.getStrBindVarIdx());
      context.appendBody(")");
      context.addBindVar(context.getName());
      context.appendBody(" and pstype = 0 and super is null; \n");

      context.appendBody("update ORDDATA.ORDDCM_CT_PRED_WRK set ");
      context.appendBody("fpid =  " + fpid_ph + ", ");
      context.appendBody("pos = " + pos + ", ");
      context.appendBody("ref_pid = " + ref_pid_ph + ", ");
      context.appendBody("op = " + 16 + ", ");
      context.appendBody("description = ");
      context.appendBody("l_str_vars(" + context.getStrBindVarIdx() + ")");
      context.addBindVar(desc);
      context.appendBody(" where pid = " + macro_pid_ph);
      context.appendBody(" returning pid into ");
      context.appendBody(pid_ph);
      context.appendBody("; ");
      context.appendBody("\n");
    }

    s_logger.finest("Inserting macro parameters:");
        // need  to insert "macroName" and "macroPars" into database
        Set set = macroPars.entrySet();

        Iterator i = set.iterator();
        String key = null;
        String value = null;
        while (i.hasNext())
        {
          context.appendBody("insert into");
          context.appendBody(" ORDDATA.ORDDCM_CT_PRED_PAR_WRK (");
          context.appendBody(" PID, PARNAME, PARVAL ");
          context.appendBody(") values ( " + pid_ph + ", ");
          Map.Entry entry = (Map.Entry)i.next();
          key = (String)entry.getKey();
          value = (String)entry.getValue();
          // name of the macro parameter
          context.appendBody("l_str_vars(" + context.getStrBindVarIdx() +
                             "), ");
          context.addBindVar(key);
          // value of the macro parameter
          context.appendBody("l_str_vars(" + context.getStrBindVarIdx() + ") ");
          context.addBindVar(value);
          context.appendBody(" ); \n");

          if (s_logger.isLoggable(Level.FINEST)) {
            s_logger.finest("<" + key + ", " + value + ">");
          }
      }
    if (context.getPSType() == MACRO &&
        !context.getInvokeSelf() && !m_invokedMacros.contains(macroName))
    {
      // record the dependency of this macro on the invoked macro
      // prepare the psid for dependent macros
      context.appendBody("select psid into ");
      context.appendBody("l_psids(" + context.getPsidIdx() + ") ");
      context.appendBody(" from ORDDATA.ORDDCM_CT_PRED_SET_WRK ");
      context.appendBody(" where pid = ");
      context.appendBody(ref_pid_ph);
      context.appendBody("; \n");
      // insert into TABLE(ORDDCM_CT_MACRO_DEP)
      context.appendBody("insert into ");
      context.appendBody("ORDDATA.ORDDCM_CT_MACRO_DEP_WRK " +
                         "(  PSID, DEP_PSID  ) values ( ");
      context.appendBody(context.getPsid() + ", l_psids(" + context.getPsidIdx() +
                         ") ");
      context.appendBody(" ); \n");

      m_invokedMacros.add(macroName);
    }
  }

  private void retrieveRefPid(String ref_pid_ph,
                              String assNameVal,
                              CtDocParserContext context)
  {
    context.appendBody("select pid into ");
    context.appendBody(ref_pid_ph);
    context.appendBody(" from ORDDATA.ORDDCM_CT_PRED_SET_WRK ");
    context.appendBody("where name = ");
    context.appendBody("l_str_vars(");
    context.appendBody(context.getStrBindVarIdx());
    context.appendBody(")");
    context.addBindVar(assNameVal);
    context.appendBody("; \n");
  }

  // Parse the operands of the relational operators and
  // add the operands to ORDDCM_CT_PRED_OPRD

  private void parseOperands(ArrayList operands,
                             CtDocParserContext context,
                             String pid_ph,
                             boolean isRelationalOp,
                             String op)
    throws IOException, SQLException
  {
    String temp = null;
    boolean isParamRef [] = new boolean[operands.size()];
    /////////////////////////////////////////////////////////////
    //checking macro param.
    /////////////////////////////////////////////////////////////

    for (int k = 0; k < operands.size(); k ++) {
      XMLElement operand = (XMLElement)operands.get(k);

      temp = DicomUtil.getText(operand);
      temp = temp.trim();

      if("match".equals(op) &&
         "STRING_VALUE".equals(operand.getLocalName())) {
        // for operation match, no escape of ${} is needed for string constant
        isParamRef[k] = false;
      } else {
        isParamRef[k] = checkParamRef(temp, context);
      }

    }

    ////////////////////////////////////////////////////////////
    // do partial operand/operation validation
    ///////////////////////////////////////////////////////////

    partialOprdValidation(operands, isRelationalOp, op,
                          isParamRef, context);

   //////////////////////////////////////////////////////////
   //store the operands in the database
   ///////////////////////////////////////////////////////////

    for(int i = 0; i < operands.size(); i++)
    {
      String oprd_ph = "l_oprds(" + context.getOprdIdx() + ")";
      context.incOprdIdx();
      XMLDocument doc = new XMLDocument();

      // Add the <CT_OPERAND_T> element
      XMLElement oprdElem =
              (XMLElement)doc.createElementNS("http://xmlns.oracle.com/ord/dicom/orddicom_1_0",
              "CT_OPERAND_T");
      XMLElement valElem = null;


      XMLElement oprdTmp = (XMLElement)operands.get(i);
      String oprdName = oprdTmp.getLocalName();

      if ("ATTRIBUTE_TAG".equals(oprdName))
      {
          valElem = (XMLElement)doc.
                  createElementNS("http://xmlns.oracle.com/ord/dicom/orddicom_1_0",
                      "ATTRIBUTE_TAG");

          while (oprdTmp.getFirstChild() != null)
          {
              valElem.appendChild(doc.adoptNode(oprdTmp.getFirstChild()));
          }
      }
      else if ("XML_VALUE".equals(oprdName))
      {
        valElem = (XMLElement)doc.
                createElementNS("http://xmlns.oracle.com/ord/dicom/orddicom_1_0",
                    "XML_VALUE");

        while (oprdTmp.getFirstChild() != null)
          valElem.appendChild(doc.adoptNode(oprdTmp.getFirstChild()));
      }
      else if ("STRING_VALUE".equals(oprdName))
      {
        valElem = (XMLElement)doc.
                createElementNS("http://xmlns.oracle.com/ord/dicom/orddicom_1_0",
                    "STRING_VALUE");

        while (oprdTmp.getFirstChild() != null)
          valElem.appendChild(doc.adoptNode(oprdTmp.getFirstChild()));

      }
      else if ("FUNCTION".equals(oprdName))
      {

        throw new DicomRuntimeException("<FUNCTION> in constraint " +
                                          "documents",
                                          53980 );
      }
      else // Should never reach here
        throw new DicomRuntimeException("invalid " + oprdName,
                                        53025);

      oprdElem.appendChild(valElem);
      doc.appendChild(oprdElem);
      String oprdStr = toString(doc);
      if (s_logger.isLoggable(Level.FINEST)) {
        s_logger.finest("Current operand is " + oprdStr);
      }

      // Create a CLOB (for large element) and convert it to a XMLType
      CLOB tempCLOB = CLOB.createTemporary(m_conn, true, 10);
      tempCLOB.setString(1, oprdStr);

      context.appendBody(oprd_ph + ":= XMLType.createXML(");
      context.appendBody("l_clob_vars(");
      context.appendBody(context.getClobBindVarIdx());
      context.appendBody(")");
      context.appendBody("); \n");
      context.addBindVar(tempCLOB);

        // Add the INSERT statement
      context.appendBody("insert into ORDDATA.ORDDCM_CT_PRED_OPRD_WRK (");
      context.appendBody(" PID, POS, OPERAND ");
      context.appendBody(") values ( ");
      context.appendBody(pid_ph);
      context.appendBody(", " + (i+1) + ", " + oprd_ph);
      context.appendBody("); ");
      context.appendBody("\n");

    } // end-for
  } // end-of parseOperands


  private void partialOprdValidation(ArrayList  operands,
                                     boolean    isRelationalOp,
                                     String     op,
                                     boolean [] isParamRef,
                                     CtDocParserContext context)
      throws IOException
  {
    // The first operand must be <ATTRIBUTE_TAG> for all operators.
    int isAttrMagic = 0;
    XMLElement firstOperand = (XMLElement)operands.get(0);
    String firstOperandName = firstOperand.getLocalName();
    int firstOpAttrType = 0;
    String string;

    if ("ATTRIBUTE_TAG".equals(firstOperandName))
    {
      string = firstOperand.getText();
      string = string.trim();

      try
      {
        DicomLocatorPath prLPath = DicomLocatorPath.createLocatorPath(string, true);
        if (prLPath.containsMagicTag()) {
          isAttrMagic = 1;
        } else {
          // need to add data dictionary dependencies associated with
          // the locator path in the main locator path part, but not from
          // trailer paths
          context.checkWildcardCompatible(prLPath);
        }
        context.addDaIds(prLPath.getDaIds());
        firstOpAttrType = DicomLocatorPath.getLocatorPathMacroType(string);

        // for unary operator, only put the first hand side tag
        // in the table
        addInsertLocatorPathStmt(prLPath, isParamRef[0], context);
      }
      catch (Exception e)
      {
        if (!(e instanceof DicomRuntimeException))
          throw new DicomRuntimeException("invalid <ATTRIBUTE_TAG>" +
                                          string + "</ATTRIBUTE_TAG>",
                                          e, 53025);

        // locator path has syntax errors or it is "magic" tag
        throw (DicomRuntimeException)e;
      } // end-try-catch

    }

    // The first operand can not be anything other than <ATTRIBUTE_TAG>
    else if("FUNCTION".equals(firstOperandName))
      throw new DicomRuntimeException("<FUNCTION> in constraint documents",
                                        53980);
    else
      throw new DicomRuntimeException("the first operand of operator " +
                                        op +
                                        " should not be " +
                                        "<" + firstOperandName + ">",
                                        53025);
    // check the constraint invariant of the first operand:
    //  1) The first operand is not "magic" tag; and
    //  2) The first operand is a valid locator path, and
    //  3) "match" must operate on string

    if("match".equals(op))
    {

      if (!((firstOpAttrType == 0) ||
            (new DicomAttrValue(firstOpAttrType)).matchSupported()))
      {

        throw new DicomRuntimeException("match operator cannot " +
                                        "operate on " +
                                        "<ATTRIBUTE_TAG>" +
                                        string +
                                        "</ATTRIBUTE_TAG>",
                                        53025);
      }

      String secondOperandName =
        ((XMLElement)operands.get(1)).getLocalName();

      if(!"STRING_VALUE".equals(secondOperandName))
        throw new DicomRuntimeException("the second operand of match " +
                                         "operator should be " +
                                         "<STRING_VALUE> instead of " +
                                        "<" + secondOperandName + ">",
                                        53025);

    }
    else
    {
      // for relation operator, the second operand can be
      // <ATTRIBUTE_TAG> or a value (<XML_VALUE> or <STRING_VALUE>)
      // and it must fit the data type of the first operand

      for (int i=1; i<operands.size(); i++)
      {
        XMLElement secondOperand = (XMLElement)operands.get(i);
        String secondOperandName = secondOperand.getLocalName();

        if (firstOpAttrType != 0)
        {
          DicomAttrValue rvalue = new DicomAttrValue(firstOpAttrType);

          try
          {
            if ("ATTRIBUTE_TAG".equals(secondOperandName))
            {
              String mscString = secondOperand.getText().trim();

              int sndOpAttrType = 0;
              DicomLocatorPath sndLPath = DicomLocatorPath.createLocatorPath(mscString, true);
              if (sndLPath.containsMagicTag()) {
                // either the first nor the second tag involved in the predicate
                // can be "magic"
                if (isAttrMagic == 1) {
                  throw new DicomRuntimeException("only one magic tag is allowed "
                                                  + "in a predicate",
                                                  53025);
                }
                isAttrMagic = 1;
              } else {
                // need to add data dictionary dependencies associated with
                // the locator path in the main locator path part, but not from
                // trailer paths
                context.checkWildcardCompatible(sndLPath);
              }
              context.addDaIds(sndLPath.getDaIds());

              sndOpAttrType = DicomLocatorPath.getLocatorPathMacroType(mscString);


              // extract all the locator paths which will be needed later for
              // constraint checking. store them in db at final stage.

              // The tags of the two operands must have the same data type,
              // unless the second one is a parameter reference
              // without a known data type
              if( (!isParamRef[i] &&
                   (sndOpAttrType != firstOpAttrType))
                  ||
                  (isParamRef[i] &&
                   ((sndOpAttrType != firstOpAttrType) &&
                    (sndOpAttrType != 0))
                   )
                  )
                throw new DicomRuntimeException("the data types of " +
                                                "<ATTRIBUTE_TAG>" + string +
                                                "</ATTRIBUTE_TAG> and " +
                                                  "<ATTRIBUTE_TAG>" + mscString
                                                + "</ATTRIBUTE_TAG> of" +
                                                " operator " + op +
                                                    " do not match",
                                                    53025);


              // add the second path to TABLE ORDDCM_CT_LOCATOR PATHS
              addInsertLocatorPathStmt(sndLPath, isParamRef[i], context);

            } // end-if:"ATTRIBUTE_TAG".equals(secondOperandName))
            else if(("XML_VALUE".equals(secondOperandName) && !(isParamRef[i])) ||
                    ("STRING_VALUE".equals(secondOperandName) && !(isParamRef[i])))
            {
                if ("XML_VALUE".equals(secondOperandName))
                    rvalue.addChild(DicomUtil.getFirstElementChild(secondOperand));

                else
                    rvalue.addChild(secondOperand.getText().trim());

            } // end of OPRD= xml value or string value
            else if(("STRING_VALUE".equals(secondOperandName) && isParamRef[i]))
            {
              // a parameter reference can not be validated here
            }
            else if("FUNCTION".equals(secondOperandName))
              throw new DicomRuntimeException("<FUNCTION> in constraint documents",
                                              53980);
            else // second operand can't be any other type.
              throw new DicomRuntimeException("invalid " + secondOperandName,
                                              53025);
          }
          catch (Exception e )
          {
            if (e instanceof DicomRuntimeException)
            {
              if ((((DicomRuntimeException)e).getErrorCode() ==
                   53025) ||
                  (((DicomRuntimeException)e).getErrorCode() ==
                   53980) )
                throw (DicomRuntimeException)e;
            }

            // the second operand does not fit the first operand
            throw new DicomRuntimeException("the operator "
                                            + op + " cannot operate on " +
                                            "<ATTRIBUTE_TAG>" +
                                            string +
                                            "</ATTRIBUTE_TAG> and " +
                                            DicomUtil.toString(secondOperand),
                                            e,
                                            53025);
          } // end-catch
        } // end-if: firstOpAttrType != 0
        // if the first operand is "magic", there is no need to
        // check the lengths of two operands. For example,
        // virtual tags can take any length.
      } // end-for(...)
    }
  } // end-of-partialOprdValidation

  // ---------------------------- //
  // Setup and finish the inserts //
  // into ORDDCM_CT_LOCATORPATHS  //
  // ---------------------------- //

  private void setupInsertLocatorPaths() throws SQLException
  {
    m_insertLocatorPathsStmt = (OraclePreparedStatement)
      m_conn.prepareStatement("insert into " +
      "ORDDATA.ORDDCM_CT_LOCATORPATHS_WRK" +
      " (  DOC_ID, PSID, LOCATOR_PATH, HAS_MACRO_PARAM, IS_COVERED  ) values " +
      "( ?, ?, ?, ?, ? ) ");
  }

  private void finishInsertLocatorPaths() throws SQLException
  {
    m_insertLocatorPathsStmt.executeBatch();
    m_insertLocatorPathsStmt.close();
  }

  /**
   * Add the INSERT SQL statement for "ORDDCM_CT_LOCATOR PATHS_WRK" table
   *
   * @param prLPath prLPath       Locator Path
   * @param hasParamRef is <code>true</code> iff macro parameter is the value.
   */
  void addInsertLocatorPathStmt(DicomLocatorPath prLPath, boolean hasParamRef,
                                int newDocID, int newPsID)
  {
    DicomRepos dcmRepos = DicomRepos.getRepos();
    DicomRepos.COVERED_TYPE CONST_COVERED = dcmRepos.isCovered(prLPath) ;

    String locatorPathStr = getLocatorPathString(prLPath);
    try {
      m_insertLocatorPathsStmt.setInt(1, newDocID);
      m_insertLocatorPathsStmt.setInt(2, newPsID);
      m_insertLocatorPathsStmt.setString(3, locatorPathStr);
      m_insertLocatorPathsStmt.setInt(4, hasParamRef ? 1 : 0);
      m_insertLocatorPathsStmt.setInt(5, CONST_COVERED.intValue());
      m_insertLocatorPathsStmt.addBatch();

      count ++;
      if (count >= MAX_BATCH_NUMBER) {
        m_insertLocatorPathsStmt.executeBatch();
        count = 0;
      }
    } catch (SQLException e) {
      throw new DicomRuntimeException("failed to insert the locator paths " +
          "information", e,
          53024);
    }
  }


  /**
   * Add the INSERT SQL statement for "ORDDCM_CT_LOCATOR PATHS_WRK" table
   *
   * @param prLPath prLPath       Locator Path
   * @param hasParamRef is <code>true</code> iff macro parameter is the value.
   */
  private void addInsertLocatorPathStmt(DicomLocatorPath prLPath, boolean hasParamRef,
      CtDocParserContext context)
  {
    DicomRepos dcmRepos = DicomRepos.getRepos();
    DicomRepos.COVERED_TYPE CONST_COVERED = dcmRepos.isCovered(prLPath) ;

    int paramRef = hasParamRef == true? 1 : 0;
    String locatorPathStr = getLocatorPathString(prLPath);

    context.appendBody("insert into") ;
    context.appendBody(" ORDDATA.ORDDCM_CT_LOCATORPATHS_WRK ");
    context.appendBody("(  DOC_ID, PSID, LOCATOR_PATH, HAS_MACRO_PARAM, IS_COVERED  ) values ( ");
    context.appendBody("" + context.getDocId() + ", ");
    context.appendBody("" + context.getPsid() + ", ");
    context.appendBody("'" + locatorPathStr.replace("'", "''") + "', ");
    context.appendBody(paramRef + ", ");
    context.appendBody("" + CONST_COVERED.intValue() + "); \n");
  }

  private void addInsertLocatorPathStmt(String ruleName,
      CtDocParserContext context)
  {
    context.appendBody("insert into") ;
    context.appendBody(" ORDDATA.ORDDCM_CT_LOCATORPATHS_WRK ");
    context.appendBody("(  DOC_ID, PSID, LOCATOR_PATH, HAS_MACRO_PARAM, IS_COVERED  ) ");
    context.appendBody("select  ");
    context.appendBody(context.getDocId() + ", ");
    context.appendBody(context.getPsid() + ", ");
    context.appendBody("LOCATOR_PATH, HAS_MACRO_PARAM, IS_COVERED ");
    context.appendBody("from ");
    context.appendBody(" ORDDATA.ORDDCM_CT_LOCATORPATHS_WRK ");
    context.appendBody( "where psid = ");
    context.appendBody( "  (select psid from ORDDATA.ORDDCM_CT_PRED_SET_WRK ");
    context.appendBody( "where name = ");
    context.appendBody("l_str_vars(" + context.getStrBindVarIdx() + ")");
    context.addBindVar(ruleName);
    context.appendBody(" and pstype = " + RULE +
      " and super is null) ; \n");
  }

  // Parse the nested actions and add the actions to ORDDCM_CT_ACTION
  private void parseActions(XMLElement actions,
                            String     pid_ph,
                            CtDocParserContext context)
  {
    String event =
      actions.getAttributeNode("when").getValue();
    String action =
      actions.getAttributeNode("action").getValue();
    String desc = (actions.getText()).trim();

    context.appendBody(
      "insert into ORDDATA.ORDDCM_CT_ACTION_WRK " +
      "( PID, EVENT, ACTION, DESCRIPTION  ) values ( ");

    context.appendBody(pid_ph + ", ");

    // event
    context.appendBody("l_str_vars(");
    context.appendBody(context.getStrBindVarIdx());
    context.appendBody("), ");
    context.addBindVar(event);

    // action
    context.appendBody("l_str_vars(");
    context.appendBody(context.getStrBindVarIdx());
    context.appendBody("), ");
    context.addBindVar(action);

    // description
    context.appendBody("l_str_vars(");
    context.appendBody(context.getStrBindVarIdx());
    context.appendBody(")); ");
    context.appendBody("\n");

    context.addBindVar(desc);
  }

  // Return the element nodes of the node list
  private ArrayList<Node> toElementNodeList(NodeList nodeList)
  {
    ArrayList<Node> elementList = new ArrayList<Node>();
    int len;

    if (nodeList != null)
    {
      len = nodeList.getLength();

      for (int i=0; i<len; i++)
      {
        if ((nodeList.item(i)).getNodeType() == Node.ELEMENT_NODE)
          elementList.add(nodeList.item(i));
      }
    }

    return elementList;
  }

  // check whether it refers to macro parameter
  // need to check that this variable was declared
  // as parameter of the macro
  private boolean checkParamRef(String rValue,
                                CtDocParserContext context) {
    boolean result = false;
    int beginIdx = rValue.indexOf("${");
    int endIdx   = -1;

    while (beginIdx >= 0) {
      endIdx = DicomAttrTagFactory.EscapedString.indexOf(rValue, '}', beginIdx);
      if (endIdx <= beginIdx) {
        throw new DicomRuntimeException("invalid " + rValue + " in GLOBAL_MACRO" +
            " " + context.getName() + ": ${ must be used with } to mark macro " +
            "parameters",
            53025);
      } else {
        result = true;
        if (context.getPSType() != MACRO) {
          throw new DicomRuntimeException("invalid " + rValue + " in GLOBAL_RULE" +
              " " +
              context.getName(),
              53025);
        }
        // skip the leading "${"
        String parName = rValue.substring(beginIdx + 2, endIdx);
        if (!context.hasParam(parName)) {
          throw new DicomRuntimeException("invalid parameter \"" + parName +
                                          "\" in <GLOBAL_MACRO>" +
                                          context.getName() + "</GLOBAL_MACRO>",
                                          53025);
        } else {
          context.refParam(parName);
        }
      }

      beginIdx = rValue.indexOf("${", endIdx);
    }

    // check whether there is still one } without being matched
    if (endIdx < 0) {
      endIdx = DicomAttrTagFactory.EscapedString.indexOf(rValue, '}');
    } else {
      endIdx = DicomAttrTagFactory.EscapedString.indexOf(rValue, '}', endIdx + 1);
    }

    if (endIdx > 0) {
      throw new DicomRuntimeException("invalid " + rValue + " in GLOBAL_MACRO" +
          " " + context.getName() + ": ${ must be used with } to mark macro " +
          "parameters",
          53025);
    }

    return result;
  }

  private String getLocatorPathString(DicomLocatorPath lpath) {
    boolean isFirst = true;
    String locatorPathStr = lpath.toString();

    if (locatorPathStr.length() >= 1989) {
      StringBuffer truncLPath = new StringBuffer("");
      DicomLocatorPath currentLPath = lpath;
      String addingLeadingPath = null;

      while (currentLPath != null) {
        addingLeadingPath = (currentLPath.getLeadingPath()).toString();
        if (truncLPath.length() + addingLeadingPath.length() >=
            1989) {
          break;
        }
        if (!isFirst) {
          // append the separator if it is not the first
          truncLPath.append(".");
        }
        truncLPath.append(currentLPath.getLeadingPath());
        currentLPath = currentLPath.getTrailingPath();
        isFirst = false;
      }

      locatorPathStr = truncLPath.toString();
    }

    return locatorPathStr;
  } // end-of-getLocatorPathString

  // Get the text of the first <DESCRIPTION> child
  private String getDescription(XMLElement predsElem)
  {
    String desc = null;

    NodeList predDescList =
      predsElem.getChildrenByTagName("DESCRIPTION", "http://xmlns.oracle.com/ord/dicom/constraint_1_0");

    if (predDescList != null && predDescList.item(0) != null)
      desc = ((XMLElement)predDescList.item(0)).getText().trim();

    return desc;
  }

  // Get the first element with the given name
  //  and return the text of that element
  private String getFirstChildTextByTagName(XMLElement parentElem,
                                            String elemName)
  {
    return
      ( (XMLElement)(parentElem.getChildrenByTagName(elemName,
                                                   "http://xmlns.oracle.com/ord/dicom/constraint_1_0").
                     item(0)) ).getText().trim();
  }

  private String toString(XMLDocument doc) throws IOException
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    // Dump doc into a string
    doc.normalize();
    doc.print(pw);
    sw.flush();

    return sw.toString();
  }


} // end-of-DicomCtDocParser
