/*
 * Loads constraint rules from database tables into static lookup tables that are shared through
 * one instance. The tables hold predicates keyed by pid, an evaluation-ordered list of
 * pid/invoke-path pairs for each rule, a required locator-path group for each rule and a go-binary
 * flag for each rule. loadConstraints reads the _USR tables in this order: predicate info and
 * parent links, rule names, go-binary flags, one hierarchical tree query per rule with
 * macro-subtree pruning, operands, then validation, normalization and required tag lists. loadPS
 * runs the same tree and operand steps for one predicate set or macro from the _WRK tables. It
 * adds into the same predicate table and returns the ids collected from the operands. Every helper
 * queries through m_conn, so a load method must set it first.
 */
package oracle.ord.dicom.ct;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.sql.CLOB;

/**
 * All cache tables are static, and the private constructor leaves s_ruleCache as the only
 * instance. Every caller therefore sees the state of the most recent load.
 */
public class DicomCtRuleCache
{
  private static Logger logger =
    Logger.getLogger("oracle.ord.dicom.ct.DicomCtRuleCache");

  /**
   * Maps numeric operator codes to readable names. validate uses them in its error messages. It
   * covers codes 1 to 19, which are the same codes validate's switch accepts.
   */
  private static HashMap<Integer,String> opMap = new HashMap<Integer,String>();

  static
  {
    opMap.put(1, "and");
    opMap.put(2, "or");
    opMap.put(3, "not");
    opMap.put(4, "xor");
    opMap.put(5, "derive");
    opMap.put(6, "gt");
    opMap.put(7, "ge");
    opMap.put(8, "lt");
    opMap.put(9, "le");
    opMap.put(10, "eq");
    opMap.put(11, "ne");
    opMap.put(12, "in");    
    opMap.put(17, "match");
    opMap.put(13, "notEmpty");
    opMap.put(14, "occurs");
    opMap.put(18, "true");
    opMap.put(19, "false");
    opMap.put(16, "INVOKE_MACRO");
    opMap.put(15, "PREDICATE_REF or GLOBAL_RULE_REF");
  }

  /**
   * The single instance handed out by getRuleCache.
   */
  private static DicomCtRuleCache s_ruleCache = new DicomCtRuleCache();

  /**
   * Every predicate loaded, keyed by pid. loadConstraints replaces the table. loadPS adds to it,
   * and a row with an already cached pid overwrites the earlier predicate.
   */
  private static Hashtable <Integer, CtPredicate> s_predicates =
    new Hashtable <Integer, CtPredicate>();
  /**
   * Rule name mapped to its pruned post-order list of PredInvokePathPair. Only loadConstraints
   * fills it.
   */
  private static Hashtable <String, ArrayList<PredInvokePathPair>> s_rules =
    new Hashtable <String, ArrayList<PredInvokePathPair>>();
  /**
   * Rule name mapped to the locator paths the rule needs. A rule with no locator-path row that has
   * has_macro_param = 0 gets no entry, so getRequiredTagList returns null for it.
   */
  private static Hashtable <String, DicomLocatorPathGroup> s_requiredTags =
    new Hashtable <String, DicomLocatorPathGroup>();
  /**
   * Rule name mapped to the flag from calcShouldGoBinary. goBinary unboxes the value, so asking
   * for a rule that was never computed throws NullPointerException.
   */
  private static Hashtable<String, Boolean> s_goBinary =  
    new Hashtable<String, Boolean>();
  private String m_userName = null;
  private Handler m_handler = null;
  /**
   * Set by loadConstraints and loadPS and read by every query helper below. Those helpers must run
   * only after it is assigned.
   */
  private Connection m_conn = null;

  public static DicomCtRuleCache getRuleCache()
  {
    return s_ruleCache;
  }

  public void setUser(String userName)
  {
    m_userName = userName;
  }

  String getUser()
  {
    return m_userName;
  }

  Connection getConnection()
  {
    return m_conn;
  }

  /**
   * fetch constraint rules definition from db
   */
  public void loadConstraints(Connection conn) throws DicomException
  {
    logger.finer("Starting loadConstraints");
    // Rejects a null connection before any cached table is touched, so a failed call leaves the
    // previous cache intact.
    if (conn == null)
      throw new DicomException("null database connection", 53910);
    // Holds the first failure. The finally block throws it only after the statement and result set
    // have been closed.
    DicomException ex = null;
    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;
    String sql = null;
    // Both tables are replaced so that a reload does not keep predicates or rules from an earlier
    // load. s_goBinary and s_requiredTags are not cleared; their entries are overwritten per rule
    // name.
    s_predicates = new Hashtable <Integer, CtPredicate>();
    s_rules = new Hashtable <String, ArrayList<PredInvokePathPair>>();

    try
    {
      if (conn.isClosed())
        throw new DicomException("database connection is closed", 53910);
      // m_conn must be set before populatePredInfo runs. The stmt and rs passed to that helper are
      // copies of null references, and it closes its own statements, so this method's finally
      // block closes only what is opened directly here.
      m_conn = conn;

      // get predicates from root to leaf
      populatePredInfo(stmt, rs, sql, "_USR");
      // get the rule list
      stmt = (OraclePreparedStatement) conn.prepareCall(
                 "select name from ORDDATA.ORDDCM_CT_PRED_SET_USR "+
                 " where pstype = 1 and super is null order by psid");
      // Collects the names of top-level rule sets (pstype 1, no super) in psid order. The cursor
      // is closed before any per-rule query runs.
      rs = (OracleResultSet) stmt.executeQuery();
      ArrayList<String> rules = new ArrayList<String>();
      while (rs.next())
      {
        String ruleName = rs.getString("NAME");
        rules.add(ruleName);
      }
      rs.close();
      stmt.close();

      // calculate go-binary values for all rules
      calcShouldGoBinary(rules);

      // populate constraint rules for each rule
      for (int i = 0; i < rules.size(); ++i)
      {
        // Building each rule's list also adds invoke paths, caller links and children to the
        // shared predicates. A predicate reached from several rules therefore collects invoke
        // paths from each of them.
        String rule = rules.get(i);

        // populate the constraint rule list for this rule
        ArrayList rl =
          predicatesForRule(rule, "_USR");
        s_rules.put(rule, rl);
      }

      // finish up by populate the operands
      // all macros should have been populated by the predicatesForRule call
      // above
      populatePredOprds(stmt, rs, false, "_USR");
      sql = "select count(*) from ORDDATA.ORDDCM_CT_VLD_MSG";
      stmt =
        (OraclePreparedStatement) conn.prepareCall(sql);
      rs = (OracleResultSet) stmt.executeQuery();
      rs.close();
      stmt.close();
      // Dumps before validation, so the raw loaded data is visible in the log even when validate
      // throws.
      if (logger.isLoggable(Level.FINER))
        dumpCache();

      // sanity check for all the loaded data from database
      validate();

      // populate normalized value and remove blanks for operands
      normalize();

      // calculate required tag list for each rule
      calcRequiredTagLists();

      // The second dump shows the normalized operands and the required tag lists.
      if (logger.isLoggable(Level.FINER))
        dumpCache();
    }
    catch (SQLException e)
    {
      ex = new DicomException(e, 53112);
    }
    catch (DicomException e)
    {
      ex = e;
    }
    catch (DicomRuntimeException e)
    {
      // Runtime errors from validate, pruning or operand parsing are turned into a checked
      // DicomException. The original error code is kept.
      ex = new DicomException(e.getMessage(), e, e.getErrorCode());
    }
    finally
    {
      try
      {
        if (rs!=null) rs.close();
        if (stmt!=null) stmt.close();
      }
      catch (SQLException e)
      {
        // A close failure is reported only when nothing failed earlier, so it never hides the
        // first error.
        if (ex == null)
          ex = new DicomException(e, 53112);
      }
      if (ex != null)
        throw ex;
    }
  }

  /**
   * from the loaded PS/Macro data from server
   * process the Predicate hierarchy
   */
  List<Integer> loadPS(Connection conn, String name, boolean isMacro,
                            CtDocParserContext context)
    throws DicomException
  {
    DicomException ex = null;
    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;
    String sql = null;
    List<Integer> daList = null;

    // keep tracks of all the pids in this single ps
    HashSet<Integer> pidSet = new HashSet<Integer>();

    try
    {
      // Unlike loadConstraints, the connection is not checked and s_predicates is not reset. _WRK
      // predicates are merged into the cached ones.
      m_conn = conn;

      // get predicates info
      populatePredInfo(stmt, rs, sql, "_WRK");

      // construct the predicate hierarchy tree
      ArrayList rl  = predicatesForRule(name, "_WRK", pidSet, isMacro);    
      // Tags each reached predicate so that later errors name this predicate set or macro as their
      // context.
      for (Integer pid : pidSet)
      {
        CtPredicate predicate = getPredicate(pid);
        // the exception context is the ps/macro name in which error occurred
        predicate.setExceptionInfo(53025, name);
      }
      if (logger.isLoggable(Level.FINER))
      {
        logger.finer("The list of predicates to be examined: ");
        logger.finer(dumpCollection(pidSet));
      }
      
      // get predicate operands      
      daList= populatePredOprds(stmt, rs, isMacro, "_WRK", context, pidSet, 
                                name);     

      // Only the predicates of this set are normalized, and isMacro is passed through. No validate
      // pass runs here, unlike loadConstraints.
      for (Integer pid : pidSet)
        getPredicate(pid).normalize(isMacro);

      if (logger.isLoggable(Level.FINEST))
        dumpList(name, rl);
    }
    catch (SQLException e)
    {
      ex = new DicomException(e, 53112);
    }
    catch (DicomRuntimeException e)
    {
      ex = new DicomException(e.getMessage(), e, e.getErrorCode());
    }
    finally
    {
      try
      {
        if (rs!=null) rs.close();
        if (stmt!=null) stmt.close();
      }
      catch (SQLException e)
      {
        if (ex == null)
          ex = new DicomException(e, 53112);
      }
      if (ex != null)
        throw ex;
    }
    return daList;
  }

  /**
   * Sets the log handler used for OrdDicomCt logging.
   */ 
  public void setLogHandler() throws DicomException
  {
    m_handler = new DicomCtLogHandler();
  }
  Handler getLogHandler()
  {
    return m_handler;
  }

  // get all predicates info for the rule
  static ArrayList getRule(String rulename)
  {
    // Returns null for a rule name that was not loaded.
    return s_rules.get(rulename);
  }

  // return the CtPredicate object for the pid
  static CtPredicate getPredicate(Integer pid)
  {
    // Returns null when no predicate with this pid is cached.
    CtPredicate p = null;
    p = s_predicates.get(pid);

    return p;
  }

  /**
   * 1. populates the predicate info
   * 2. populates the predicate parameters
   * 3. populates the predicate actions
   * 4. populats PS/macro level info for each pid
   */
  private void populatePredInfo(OraclePreparedStatement stmt,
                                OracleResultSet rs, String sql, String suffix)
    throws SQLException
  {
    try
    {
    // get predicates from root to leaf
    sql = "select pid, fpid, pos, op, description from " +
          "ORDDATA.ORDDCM_CT_PRED" + suffix +
          " order by pid";

    // The cursor is scrollable because the rows are read twice. The first pass creates every
    // predicate. The second pass, after beforeFirst, links fathers and children, so a child whose
    // father has a higher pid still finds the father already created.
    stmt = (OraclePreparedStatement)
      m_conn.prepareCall(sql,
                         ResultSet.TYPE_SCROLL_INSENSITIVE,
                         ResultSet.CONCUR_READ_ONLY);
    rs = (OracleResultSet) stmt.executeQuery();

    // do a first pass to create the cache
    logger.finest("pid   fpid   op   pos  description");
    while (rs.next())
    {
      int pid = rs.getInt("PID");
      int fpid = rs.getInt("FPID");
      int pos = rs.getInt("POS");
      int op = rs.getInt("OP");
      String desc = rs.getString("DESCRIPTION");
      if (logger.isLoggable(Level.FINEST))
        logger.finest(pid + "   " + fpid + "   " + op + "   " + pos + "   " +
                    desc);

      CtPredicate pred =
        new CtPredicate(pid, pos, op, desc);
      // A pid that is already cached is replaced by the new predicate.
      s_predicates.put(pid, pred);
    }

    // do a second pass to build the parent/child relationship
    rs.beforeFirst();
    CtPredicate p = null, f = null;
    while (rs.next())
    {
      int pid = rs.getInt("PID");
      int fpid = rs.getInt("FPID");
      p = getPredicate(pid);
      f = getPredicate(fpid);
      // A null FPID reads as 0 through getInt. A root row therefore gets no father unless a
      // predicate with pid 0 exists.
      if (f != null)
      {
        // Rows are read in ascending pid order, so children are appended in pid order, not in pos
        // order.
        f.addChild(pid);
        p.setFather(f);
      }
    }
    rs.close();
    stmt.close();

    // populate parameters for each predicate
    sql = "select pid, parname, parval from " +
          "ORDDATA.ORDDCM_CT_PRED_PAR" + suffix;

    stmt =
      (OraclePreparedStatement)m_conn.prepareCall(sql);
    rs = (OracleResultSet) stmt.executeQuery();
    while (rs.next())
    {
      int pid = rs.getInt("PID");
      String parname = rs.getString("PARNAME");
      String parval = rs.getString("PARVAL");
      // Each parameter row's pid must already be cached, otherwise get returns null here. The same
      // holds for the action and predicate-set loops below.
      s_predicates.get(pid).addParam(parname, parval);
    }
    rs.close();
    stmt.close();

    // populate the defined actions for each predicate
    sql =
      "select p.pid, act.event, act.action, act.description actdesc " +
      "from ORDDATA.ORDDCM_CT_PRED" + suffix + " p, " +
      " ORDDATA.ORDDCM_CT_ACTION" + suffix + " act " +
      " where p.pid = act.pid " +
      " order by p.pid, act.event, act.action";

    // Actions are added in pid, event, action order, as the ORDER BY fixes.
    stmt =
      (OraclePreparedStatement)m_conn.prepareCall(sql);
    rs = (OracleResultSet) stmt.executeQuery();
    while (rs.next())
    {
      int pid = rs.getInt("PID");
      String event = rs.getString("EVENT");
      String action = rs.getString("ACTION");
      String actdesc = rs.getString("ACTDESC");
      s_predicates.get(pid).addAction(event, action, actdesc);
    }
    rs.close();
    stmt.close();

    // populate PredicateSet info for each predicate
    sql =
      "select p.pid, ps.name, ps.description psdesc " +
      "from ORDDATA.ORDDCM_CT_PRED" + suffix +" p, " +
      "ORDDATA.ORDDCM_CT_PRED_SET" + suffix + " ps " +
      "where ps.pid = p.pid";

    // Only predicates that are the root pid of a predicate set get PS name and description.
    stmt =
      (OraclePreparedStatement)m_conn.prepareCall(sql);
    rs = (OracleResultSet) stmt.executeQuery();
    while (rs.next())
    {
      int pid = rs.getInt("PID");
      String psname = rs.getString("NAME");
      String psdesc = rs.getString("PSDESC");
      s_predicates.get(pid).addPSInfo(psname, psdesc);
    }
    rs.close();
    stmt.close();
    }
    finally
    {
      // These are the helper's own references. Closing them here does not affect the caller's
      // variables.
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();
    }
  }

  /**
   * Used by loadConstraints: no pid set is collected and the rule is not treated as a macro.
   */
  private ArrayList<PredInvokePathPair> predicatesForRule(
    String ruleName, String suffix) throws SQLException
  {
    return predicatesForRule(ruleName, suffix, null, false);
  }



  /**
   * constructs the list of predicates in the form of post-order traversal
   * ie. evaluate global rule or reference first,
   * then predicate in pos order
   * parameter pidSet is populated, if supplied
   */
  private ArrayList<PredInvokePathPair> predicatesForRule(
    String ruleName, String suffix, HashSet<Integer> pidSet, boolean isMacro) 
    throws SQLException 
  {
    // The hierarchical query starts at the rule's root pid. It follows both child links (fpid) and
    // reference links (ref_pid). nocycle stops at loops and flags the looping row with iscycle =
    // 1. path accumulates "ref_pid,op,pid" for each level, separated by "/". Siblings are walked
    // in descending pos, and the rows are returned in reverse visit order, which gives a
    // post-order in ascending pos. For example, root R with children A (pos 1) and B (pos 2) is
    // visited R, B, A and returned A, B, R. The scalar subquery must match exactly one predicate
    // set with this name.
    String sql = 
      "select pid, lev, caller, ref_pid, iscycle, path from "+
      " ( select p.pid, level lev, prior p.pid caller, p.ref_pid,"+
      "      connect_by_iscycle iscycle, rownum rn,"+
      "      sys_connect_by_path(p.ref_pid"+
      "  || ',' || p.op || ',' || p.pid, '/') path"+
      "    from ORDDATA.ORDDCM_CT_PRED" + suffix +" p "+
      "   start with p.pid = ( "+
      "     select pid from ORDDATA.ORDDCM_CT_PRED_SET" +
      suffix + " where name = ? "+
      "   ) "+
      "   connect by nocycle prior p.pid = p.fpid or prior p.ref_pid = p.pid "+
      "   order siblings by p.pos desc "+
      " ) T "+
      " order by rn desc ";

    ArrayList preds = new ArrayList();
    OraclePreparedStatement stmt =
       (OraclePreparedStatement)m_conn.prepareCall(sql);
    try
    {
    // The rule name is the only bind parameter. constructPredicateTree executes the statement, and
    // the finally block closes it even when that call throws.
    stmt.setString(1, ruleName);    
    constructPredicateTree(ruleName, stmt, suffix, preds, false, null, pidSet, 
                           isMacro);
    }
    finally
    {
      stmt.close();
    }

    if (logger.isLoggable(Level.FINEST))
    {
      logger.finest("Before pruning the tree for " + ruleName);
      logger.finest(dumpCollection(preds));
    }    
    // Macro lists are returned unpruned. A rule list is pruned with prune = false, which removes
    // the expanded subtree in front of each recursive macro root but keeps the root entry itself.
    if (!isMacro)
    {
      // prune the list like the post-order-traversal
      prunePredicateTree(preds, false);
    }
    if (logger.isLoggable(Level.FINEST))
    {
      logger.finest("After pruning the tree for " + ruleName);
      logger.finest(dumpCollection(preds));
    }
    return preds;
  }


  /**
   * Consumes one hierarchical result set. For each row it records an invoke path on the predicate,
   * links the row's caller as a parent, and appends a pair to preds. When a cycle is flagged it
   * recurses through populateRecursivePred. ipPrefix nests the invoke paths of a recursive
   * expansion under the path where the cycle was found.
   */
  private void constructPredicateTree(String ruleName, 
                                      OraclePreparedStatement stmt,
                                      String suffix, ArrayList preds, 
                                      boolean isRecursive,
                                      InvokePath ipPrefix, 
                                      HashSet<Integer> pidSet, 
                                      boolean isMacro)
    throws SQLException 
  {
    if (logger.isLoggable(Level.FINEST))
    {
      logger.finest("Entering constructPredicateTree: isRecursive "
                    +isRecursive +" ipPrefix "+ipPrefix);
    }

    OracleResultSet rs = (OracleResultSet) stmt.executeQuery();
    while (rs.next()) {                    
      int pid = rs.getInt("PID");      
      int callerId = rs.getInt("CALLER");
      int isCycle = rs.getInt("ISCYCLE");
      String path = rs.getString("PATH");

      // One InvokePath per row, so a predicate reached along two different paths gets two invoke
      // paths.
      InvokePath ip = new InvokePath(ruleName, pid, path, ipPrefix);
      CtPredicate pred = getPredicate(pid);      
      CtPredicate caller = getPredicate(callerId);

      if (logger.isLoggable(Level.FINEST))
        logger.finest("adding invoke path " + ip + " to predicate "+
                      pred.printId());
      pred.addInvokePath(ip);
      pred.setInRecursiveMacro(isRecursive);
      // The root row has a null CALLER, which reads as 0 and normally finds no predicate.
      if (caller != null) {
        // add it as a child of the caller
        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest("adding caller " +caller.printId()+
                        " to " + pred.printId()  + " with invokePath " + ip);
        }
        // Every caller, including a reference predicate that reaches its target through ref_pid,
        // gets the pid as a child. This can also add children that the father links already
        // recorded.
        caller.addChild(pid);
        // Records which caller reached this predicate along this invoke path. prunePredicateTree
        // walks these links through getCallerId(ip).
        pred.addReferenceId(ip, callerId);        
      }

      // if cycle and !pred.isRecursive(), build lists for it
      if (isCycle == 1 && !pred.isRecursive()) {
        if (logger.isLoggable(Level.FINEST))
          logger.finest("Predicate " + pred.printId() + " is recursive, " +
            "it's op is " + pred.getOp());
        pred.setRecursive(true);
        populateRecursivePred(ruleName, pid, suffix, pidSet, ip, isMacro);
      }
      preds.add(new PredInvokePathPair(pid, ip));                         
      if (pidSet != null)
        pidSet.add(pid);                                  
    }
    rs.close();
  }

  private void prunePredicateTree(ArrayList<PredInvokePathPair> preds, 
                                  boolean prune) 
  {    
    // The last entry is the list's root, which comes from rownum 1 after the reversal, so the scan
    // starts one before it. It walks backward, jumping past each removed subtree.
    int start = preds.size() -2;
    while(start >= 0) 
    {
      int pos = start;
      Integer pid = preds.get(pos).getPid();
      CtPredicate pred = s_predicates.get(pid);
      // With prune = false only recursive invoked macro roots are collapsed. With prune = true
      // every invoked macro root in the list is removed together with its subtree.
      if (pred.isInvokedMacroRoot() && (prune || pred.isRecursive()))
      {
        // pos is at the macro root
        // now find the subtree leftmost node
        Integer lpid = pid;
        // Descends through the first entry of each children list to reach the subtree's leftmost
        // leaf, which is the first entry of that subtree in post-order.
        ArrayList children = s_predicates.get(lpid).getChildren();

        while (children != null && children.size() != 0) 
        {
          lpid = (Integer)children.get(0);
          children = s_predicates.get(lpid).getChildren();            
        }
        if (logger.isLoggable(Level.FINEST))
        {
          logger.finest("The leftmost node of subtree of macro " + 
                        pred.printId() + " is "  + lpid);
        }

        // now the starting point is the corresponding caller invoked by lpid    
        int curr = -1;
        boolean found = false;
        int index;
        // Searches forward for an occurrence of the leftmost leaf whose chain of callers, along
        // that occurrence's invoke path, reaches the macro root exactly at pos. For example, in
        // [A, B, C, D] with C at pos 2, A's caller B is found at 1 and B's caller C is found at 2,
        // so the subtree starts at 0.
        for(index = 0; index < pos; index++) 
        {
          int j = index;
          PredInvokePathPair p = preds.get(index);
          InvokePath ip = p.getInvokePath();

          if (p.getPid().equals(lpid)) 
          {
            // find the predicate that invoke this macro
            Integer invoker = s_predicates.get(lpid).getCallerId(ip);

            if (logger.isLoggable(Level.FINEST))
              logger.finest("Current pos is "+index +" The caller pid "+invoker);
            // This occurrence has no recorded caller for its path, so the next occurrence is
            // tried.
            if (invoker == null) {
              continue;
            }

            // check against the rest of predicates in the list
            for (j = index + 1; j <= pos; j++) {
              if (preds.get(j).getPid().equals(invoker)) {
                // The chain has reached the macro root at pos itself, so this occurrence starts
                // the subtree.
                if (invoker.equals(pid) && j == pos)
                {
                  // this is the subtree
                  found = true;
                  break;
                } 
                else if (invoker.equals(pid) && j != pos) 
                {
                  // this is not the subtree
                  if (logger.isLoggable(Level.FINEST))
                  {
                    logger.finest("macro root pos " + j + " This is not the " +
                                  "subtree. Try from a different starting point.");
                  }
                  break;
                } 
                else {
                  // Moves one step up the caller chain and keeps scanning forward.
                  invoker = s_predicates.get(invoker).getCallerId(ip);
                }
              }
            }
          }
          if (found) {
            // index is now the start of the subtree
            curr = index;
            if (logger.isLoggable(Level.FINEST))
            {
              logger.finest("The starting point of this subtree is "+curr);
            }
            break;
          }
        }
        // No occurrence led to the root, so the list cannot be pruned and loading fails.
        if (curr == -1) 
        {
          throw new DicomRuntimeException("cannot find starting point of the macro"
            + " subtree for " + pred.printId(), 53599);
        }       
        // remove the predicate list between [curr, pos]
        if (prune)
          preds.subList(curr, pos+1).clear();
        else
          preds.subList(curr, pos).clear();
        // set the new start position
        start = curr - 1;
      } 
      else {
        start--;
      }
    }
  }
  /**
   * Expands a recursive predicate into a separate list using the same hierarchical query, rooted
   * at headPid instead of a named set. The rows are marked as inside a recursive macro, and their
   * invoke paths are prefixed with the path where the cycle appeared.
   */
  private void populateRecursivePred(String ruleName, int headPid, 
                                     String suffix, HashSet<Integer> pidSet, 
                                     InvokePath ipPrefix, boolean isMacro) 
    throws SQLException 
  {
    String sql =
      "select pid, lev, caller, ref_pid, iscycle, path from "+
      " ( select p.pid, level lev, prior p.pid caller, p.ref_pid,"+
      "      connect_by_iscycle iscycle, rownum rn,"+
      "      sys_connect_by_path(p.ref_pid"+
      "  || ',' || p.op || ',' || p.pid, '/') path"+
      "    from ORDDATA.ORDDCM_CT_PRED" + suffix +" p "+
      "   start with p.pid = ? "+
      "   connect by nocycle prior p.pid = p.fpid or prior p.ref_pid = p.pid "+
      "   order siblings by p.pos desc "+
      " ) T "+
      " order by rn desc ";
    
    CtPredicate headPred = getPredicate(headPid);
    headPred.setRecursive(true);
    OraclePreparedStatement stmt =
       (OraclePreparedStatement)m_conn.prepareCall(sql);
    stmt.setInt(1, headPid); 
    if (logger.isLoggable(Level.FINEST))
    {
      logger.finest("populating recursive pred tree starting at " + headPred);
    }
    // construct a temporary list because we would like to prune 
    // this list, and the resulting list will be set to the headpred
    ArrayList preds = new ArrayList();
    constructPredicateTree(ruleName, stmt, suffix, preds, true, ipPrefix, 
                           pidSet, isMacro);
    stmt.close();

    // if headPred is macro root, set recursive list for it 
    if (headPred.isInvokedMacroRoot()){
      if (logger.isLoggable(Level.FINEST))
      {
        logger.finest("before pruning the recursive list " + 
                      dumpCollection(preds));
      }
      if (!isMacro)
      {
        // Inside a recursive list every nested invoked macro root is cut out entirely.
        prunePredicateTree(preds, true);  
      }
      if (logger.isLoggable(Level.FINEST))
      {
        logger.finest("after pruning the recursive list " + 
                      dumpCollection(preds));
      }
      headPred.setRecursiveList(preds);
    }
  }    

  // no pid set
  private List<Integer> populatePredOprds(
    OraclePreparedStatement stmt, OracleResultSet rs, boolean isMacro,
    String suffix) throws SQLException
  {
    return populatePredOprds(stmt, rs, isMacro, suffix, null, null, null);  
  }

  /**
   * populate predicate operands
   * if pidSet provided, only populate the predicates in the set
   * if context != null, pass it with psid and doc_id to each predicate
   * return the list of DaIds
   */
  private List<Integer> populatePredOprds(
    OraclePreparedStatement stmt, OracleResultSet rs,
    boolean isMacro, String suffix, CtDocParserContext context, 
    HashSet<Integer> pidSet, String ruleName) throws SQLException
  {
    // These stay -1 when no context is given, and the predicates are then not told about a
    // document.
    int psid = -1, doc_id = -1;

    if (context != null)
    {
      // get psid and docid for the source document      
      int pstype = isMacro ? 0 : 1;
      OraclePreparedStatement psidStmt = (OraclePreparedStatement)
        m_conn.prepareCall("select psid, doc_id from ORDDATA." +
                           "ORDDCM_CT_PRED_SET_WRK where name = ? " + 
                           " and pstype = ? and super is null");
      psidStmt.setString(1, ruleName);
      psidStmt.setInt(2, pstype);
      OracleResultSet psidRs = (OracleResultSet) psidStmt.executeQuery();
     
      // A missing work-table row for the name and type makes the whole load fail.
      if (psidRs.next()) 
      {
        psid = psidRs.getInt("PSID");
        doc_id = psidRs.getInt("DOC_ID");      
      } 
      else 
      {
        psidRs.close();
        psidStmt.close();
        throw new DicomRuntimeException("cannot retrive psid and doc_id "+
            "for " + ruleName + " with pstype " + pstype, 
            53100);
      }
      psidRs.close();
      psidStmt.close();
    }


    ArrayList<Integer> daIds = new ArrayList<Integer>();
    StringBuffer buf = new StringBuffer();
    // Restricts the query to the given pids with an IN list of integers, for example " where t.pid
    // in ( 4, 7 ) ". A null or empty set adds no filter, so every operand in the table is loaded.
    if (pidSet != null && pidSet.size() > 0) 
    {
      // restrict the query to the given pids
      buf.append(" where t.pid in ( ");
      Iterator iter = pidSet.iterator();
      buf.append(iter.next());
      while (iter.hasNext())
      {
        buf.append(", "+iter.next());
      }
      buf.append(" ) ");
    }
    
    // populate operands for all predicates   
    String sql =
      "select t.pid, t.pos, xmlserialize(document t.operand as clob) oprd " +
      " from ORDDATA.ORDDCM_CT_PRED_OPRD" + suffix + " t " +
      buf +
      " order by pid, pos";
    stmt =
      (OraclePreparedStatement)m_conn.prepareCall(sql);
    try
    {
    rs = (OracleResultSet) stmt.executeQuery();
    while (rs.next())
    {
      int pid = rs.getInt("PID");
      int pos = rs.getInt("POS");
      CtPredicate pred = s_predicates.get(pid);
      CLOB c = rs.getCLOB("OPRD");

      // if there is context, hand it over to the predicate
      // pos value starts from 1 for oracle
      if (context != null)
      {
        pred.setParserContext(context);
        pred.setPsid(psid);
        pred.setDocId(doc_id);
      }

      // Reads the whole serialized CLOB (getSubString is 1-based). The database pos starts at 1
      // and becomes a 0-based index here.
      PredicateOperand oprd = pred.addOprd(c.getSubString(1L, (int)c.length()),
                                            pos-1, isMacro);
      // Collects the ids from each operand's getDaIds in row order. Duplicates are kept.
      List<Integer> tailDaIds = oprd.getDaIds();
      if (tailDaIds != null) {
        daIds.addAll(tailDaIds);    
      }      
      // free the temporary clob after use it
      if (c.isTemporary())
      {
        c.freeTemporary();
      }
    }
    }
    finally
    {
      if (rs != null) rs.close();
      stmt.close();
    }
    return daIds;
  }

  /**
   * Normalizes every predicate in every rule list as a non-macro. A predicate shared by several
   * rules is normalized once per appearance.
   */
  private void normalize()
  {
    Enumeration<String> e = s_rules.keys();
    while (e.hasMoreElements())
    {
      String ruleName = e.nextElement();
      ArrayList rl = s_rules.get(ruleName);

      for (int i = 0; i < rl.size(); i++)
        getPredicate(((PredInvokePathPair)rl.get(i)).getPid()).normalize(false);
    }
  }

  // do a semantic validation of the rule list
  private void validate()
  {
    // Checks each rule list independently. It relies on the post-order: every child of a
    // non-recursive predicate must already appear earlier in the same list. It also checks the
    // child or operand count each operator needs.
    Enumeration<String> e = s_rules.keys();
    while (e.hasMoreElements())
    {
      String ruleName = e.nextElement();   
      ArrayList rl = s_rules.get(ruleName);
      // Tracks the pids already checked in this rule. It is reset for every rule.
      Hashtable evaluated = new Hashtable();

      for (int i = 0; i < rl.size(); i++)
      {
        Integer pid = ((PredInvokePathPair)rl.get(i)).getPid();
        CtPredicate p = getPredicate(pid);   
        if (logger.isLoggable(Level.FINEST))
          logger.finest("Evaluating " + p.printId());
        int op = p.getOp();

        ArrayList children = p.getChildren();

        ArrayList oprds = p.getOprds();
        // ensure that all child predicate has been evaluated before in list
        // if child predicate is not evaluated and recursive, should be ignore   
        // since we have guaranteed that during prunePredicateTree
        for (int j = 0; j < children.size(); j++)
        {
          // Recursive predicates are exempt because pruning left their subtree out of the list.
          if (evaluated.get((Integer)children.get(j)) == null
            && !p.isRecursive()) {
            throw new DicomRuntimeException ("Child predicate " +              
              getPredicate((Integer)children.get(j)).printId() + 
              " should have been evaluated before predicate " +
              p.printId(), 53599);
          }
        }

        // checking number of children or operands based on operator
        switch (op)
        {
          // and, or and xor count child predicates and need at least one.
          case 1:
          case 2:
          case 4:            
            if (children.size() < 1)
            {
              throw new DicomRuntimeException (
                "Should have at least one operand for operator " +
                  opMap.get(op) + " in predicate " + p.printId(),
                53100);
            }
            break;
          // not, the predicate/global-rule reference and the macro invocation need exactly one
          // child.
          case 3:
          case 15:
          case 16:
            if (children.size() != 1)
              throw new DicomRuntimeException (
              "Should have exactly one operand for operator " +
                opMap.get(op) + " in predicate " + p.printId(),
              53100);
            break;
          // derive needs exactly two child predicates.
          case 5:
            if (children.size() != 2)
              throw new DicomRuntimeException(
                "Should have exactly two operands for operator " +
                 opMap.get(op) + " in predicate " + p.printId(),
              53100);
            break;
          // The comparison operators and match count operands, not children, and need exactly two.
          case 6:
          case 7:
          case 8:
          case 9:          
          case 10:
          case 11:
          case 17:       
            if (oprds.size() != 2)
              throw new DicomRuntimeException(
                "Should have exactly two operands for operator " +
                 opMap.get(op) + " in predicate " + p.printId(),
              53100);
            break;
          // in needs two or more operands.
          case 12:            
            if (oprds.size() < 2)
            {
              throw new DicomRuntimeException(
                "Should have at least two operands for operator " +
                  opMap.get(op) + " in predicate " + p.printId(),
                53100);
            }
            break;
          case 13:
          case 14:
            // with one operand
            if (oprds.size() != 1)
              throw new DicomRuntimeException(
                "Should have exactly one operand for operator " +
                  opMap.get(op) + " in predicate " + p.printId(),
                53100);
            break;
          // true and false take no operands.
          case 18:
          case 19:
            // no operand
            if (oprds.size() != 0)
              throw new DicomRuntimeException(
                "No operand needed for operator " + opMap.get(op) +
                 " in predicate " + p.printId(),
                53100);
            break;
          // Any other code fails, including 0, which is what getInt returns for a null OP.
          default:
            throw new DicomRuntimeException(
              "Unrecognized operator " + op + " in predicate " +
                p.printId(), 53100);
        }
        // The pid is marked only after all its checks pass.
        evaluated.put(pid, new Object());
      }
    }
  }


  /**
   * Sets each rule's flag: false when the repository has no user STL document, or when the rule
   * has no uncovered locator path without macro parameters. Otherwise it is true. For example, a
   * count of 3 gives true and a count of 0 gives false.
   */
  private void calcShouldGoBinary(ArrayList<String> rules) throws SQLException
  {
    if (!DicomRepos.getRepos().existsUserSTLDoc())
    {
      // without a user STL document no rule goes binary
      for (String rule : rules)
      {
        s_goBinary.put(rule, false);
      }
      return;
    }

    String selectStmt= "select count(*) from ORDDATA.ORDDCM_CT_LOCATORPATHS_USR l,"+
      "   ORDDATA.ORDDCM_CT_PRED_SET_USR p where l.psid = p.psid and "+
      "p.pstype = 1 and p.super is null   and p.name = ? and l.IS_COVERED != 1"+
      " and l.has_macro_param = 0";
    OraclePreparedStatement stmt = (OraclePreparedStatement)
      m_conn.prepareCall(selectStmt);
    OracleResultSet rs = null;

    // One prepared statement is reused, and the rule name is rebound for each rule.
    for (int i = 0; i < rules.size(); i++)
    {
      String rule = rules.get(i);
      // count the uncovered locator paths of each rule
      stmt.setString(1, rule);
      rs = (OracleResultSet)stmt.executeQuery();
      if (rs.next() && rs.getInt(1) == 0)
      {
        s_goBinary.put(rule, false);
      }
      else
      {
        rs.close();
        s_goBinary.put(rule, true);
      }
    }
    stmt.close();
  }

  public boolean goBinary(String rule)
  {
    return s_goBinary.get(rule).booleanValue();
  }

  public DicomLocatorPathGroup getRequiredTagList(String rule)
  {
    return s_requiredTags.get(rule);
  }
  /**
   * Rows are ordered by rule name, so each rule's locator paths arrive together. A group is saved
   * when the name changes, and the last group after the loop. For example, rows (X,a), (X,b),
   * (Y,c) give X = {SOP Instance UID, a, b} and Y = {SOP Instance UID, c}.
   */
  private void calcRequiredTagLists() throws DicomException, SQLException
  {
    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;
    String sql = "select l.locator_path, p.name from "+
      "ORDDATA.ORDDCM_CT_LOCATORPATHS_USR l,"+
      "   ORDDATA.ORDDCM_CT_PRED_SET_USR p "+
      "where l.psid = p.psid and p.pstype = 1 and p.super is null"+
      "   and l.has_macro_param = 0"+
      "  order by p.name";

    stmt = (OraclePreparedStatement) m_conn.prepareCall(sql);
    rs = (OracleResultSet)stmt.executeQuery();

    // return if there is no rule
    if (!rs.next())
    {
      rs.close();
      stmt.close();
      return;
    }

    // construct simple list,
    // then broaden list and include SOPInstanceUID
    DicomLocatorPathGroup lp = null;
    String locatorPath;
    String currentRule;
    String prevRule = null;
    boolean newRule = false;
    boolean first = true;

    do
    {
      currentRule = rs.getString("NAME");
      locatorPath = rs.getString("LOCATOR_PATH");
      if (logger.isLoggable(Level.FINEST))
        logger.finest("adding "+locatorPath+ " to rule "+currentRule);
      newRule = (currentRule.equals(prevRule)) ? false: true;
      // save the current list and create new list
      if (newRule)
      {
        if (!first)
        {
          s_requiredTags.put(prevRule, lp);         
          if (logger.isLoggable(Level.FINEST))
            logger.finest("saving required tag list for rule "+
              prevRule+" as "+lp);
        }
        // Every group starts with the SOP Instance UID, so each rule's required list contains it.
        lp = new DicomLocatorPathGroup();
        lp.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.
          SOP_INSTANCE_UID));
        first = false;
      }
      lp.broaden(DicomLocatorPath.createLocatorPath(locatorPath, false));
      prevRule = currentRule;
    } while (rs.next());

    // save the last list
    if (prevRule == null || lp == null)            
      throw new DicomAssertion("error calc required tag list",
        53599);
    s_requiredTags.put(prevRule, lp);        
    
    if (logger.isLoggable(Level.FINEST))
      logger.finest("saving required tag list for rule "+ prevRule+" as "+lp);
    
    rs.close();
    stmt.close();
  }

  /***
   * for debug purpose only: dump the list of predicates in rule cache
   */
  private void dumpCache()
  {
    // Any error while dumping is logged and swallowed, so a debug dump never makes loadConstraints
    // fail.
    try
    {
      StringBuffer sbuf = new StringBuffer();
      sbuf.append("Dumping out rule info: \n");
      Enumeration<String> e = s_rules.keys();
      while (e.hasMoreElements())
      {
        String ruleName = e.nextElement();
        ArrayList rl = s_rules.get(ruleName);
        sbuf.append(ruleName + " -- ");
        for (int i = 0; i < rl.size(); i++)
          sbuf.append(rl.get(i) + ", ");
        sbuf.append("\n");
      }
      if (logger.isLoggable(Level.FINER))
        logger.finer(sbuf.toString());

      logger.finer("Dumping out predicate info: \n");
      Enumeration e1 = s_predicates.keys();
      while (e1.hasMoreElements())
      {
        Integer pid = (Integer) e1.nextElement();
        CtPredicate pred = s_predicates.get(pid);
        if (logger.isLoggable(Level.FINER))
          logger.finer(pid + " -- ");
        pred.dump();
      }

      logger.finer("Dumping out required tag list: \n");
      if (s_requiredTags.keySet() != null)
      {
        for (String ruleName : s_requiredTags.keySet())
        {
          DicomLocatorPathGroup lp = s_requiredTags.get(ruleName);
          if (logger.isLoggable(Level.FINER))
            logger.finer(ruleName+" -- "+lp);
        }
       }
    }
    catch (Throwable e)
    {
      logger.log(Level.FINER, "error happened during dumping "+
                 "constraint rule cache info", e);
    }
  }

  /**
   * Logs the list itself, then each listed predicate's own dump. A null list produces only the
   * header line.
   */
  private void dumpList(String ruleOrMacro, ArrayList preds)
  {
    StringBuffer sbuf = new StringBuffer();
    sbuf.append("Dumping out predicate info for rule/macro: ");
    sbuf.append(preds + "\n");
    if (logger.isLoggable(Level.FINEST))
      logger.finest(sbuf.toString());
    if (preds != null) {
      for (int i = 0; i < preds.size(); i++) {
        getPredicate(((PredInvokePathPair)preds.get(i)).getPid()).dump();
      }
    }
  }

  /**
   * Joins the elements with ", " and keeps a trailing separator. An empty collection gives an
   * empty string.
   */
  static String dumpCollection(Collection col)
  {
    StringBuffer sbuf = new StringBuffer();
    Iterator iter = col.iterator();
    while (iter.hasNext())
    {
      Object o = iter.next();
      sbuf.append(o+", ");
    }
    return sbuf.toString();
  }

  /**
   * Private, so s_ruleCache is the only instance.
   */
  private DicomCtRuleCache() {}
}
