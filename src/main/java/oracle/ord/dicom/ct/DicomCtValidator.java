/*
 * Evaluates one named conformance rule against a DICOM object and returns a boolean. The rule
 * cache supplies the rule as a list of predicate ids in bottom-up order. validate runs
 * evaluatePredicateTree over that list, which stores each predicate's value in a table keyed by
 * pid so that a parent can read its children's values, and returns the combined value of the last
 * entry, the root. Recursive macros are evaluated through recursiveValidate, which works on nested
 * lists under a depth limit, and non-recursive macros met during recursion go through
 * topdownEvalMacro. Leaf tests read attribute values from the object, and every result can emit
 * messages to a shared resource logger through writeValidationMessage and the inner IcvMsgLogger,
 * using fields that validate resets on each call.
 */
package oracle.ord.dicom.ct;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.DicomLabeledValue;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomPref;

/**
 * DicomCtValidator.java
 *
 *  This class evaluates a given conformance rule against a DICOM object and
 *  reports the validation result as a boolean value
 */

public final class DicomCtValidator
{
    /**
     * Diagnostic tracing only; conformance results go to s_resLogger instead.
     */
    private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.ct.DicomCtValidator");

    // a resource Logger for ICV
    private static Logger s_resLogger = null;
    /**
     * Guarded by the class lock in the IcvMsgLogger constructor, so the resource logger is set up
     * once per class load, with the handler of whichever validator is built first.
     */
    private static boolean s_hasSetLogHandler = false;

    // the number of parameters to be replaced in ICV message
    final static int LOG_PARAMS = 3;

    /**
     * Created in the constructor; its log() reads the three fields below, so
     * writeValidationMessage must set them before each call.
     */
    private IcvMsgLogger m_icvLogger;
    private Level        m_icvLogLevel;
    private String       m_icvLogMsg;
    /**
     * Three slots: the SOP instance UID and rule name set by validate, and the action string that
     * writeValidationMessage rewrites before each message.
     */
    private Object[]     m_icvLogParams;
    
    /*
     * m_rule: the rule name
     * m_rc: the rule cache
     * m_logHandler: validation log handler
     * m_predlist: the list of predicates to be validated
     * m_predVals: the values of the predicates evaluated
     * m_throwExp: whether to throw an exception 
     *             if a required attribute is not present 
     */
    private String           	 m_rule = null;
    /**
     * Supplies predicate lists, predicates looked up by pid, and the validation log handler.
     */
    private DicomCtRuleCache 	 m_rc = null;
    private Handler          	 m_logHandler = null;
    /**
     * Holds PredInvokePathPair entries; children come before their callers, and the last entry is
     * the root whose value validate returns.
     */
    private ArrayList         	 m_predlist = null;
    /**
     * Replaced by a fresh table on each validate call; getSkipToPid writes provisional caller
     * values into this table directly.
     */
    private Hashtable<Integer, PredicateValue> m_predVals = null;
    /**
     * When true, a missing attribute that no earlier notempty or occurs test has guarded raises a
     * DicomException instead of yielding null.
     */
    private boolean              m_throwExp = true;
    /**
     * The default of 16 is replaced by the runtime preference in the constructor;
     * recursiveValidate compares each recursion level against it.
     */
    private int                  m_maxRecursionDepth=16;

    // map the string representation of actions (log, warning, and error) 
    // to a corresponding Level value
    private static HashMap<String, Level> s_actStrTbl = null;
    static {
    	// Keys are the action strings produced by generateValidationMsgs; writeValidationMessage
    	// silently skips any action that is not in this table.
    	s_actStrTbl = new HashMap<String, Level>(); 
    	s_actStrTbl.put("none",    Level.OFF);
    	s_actStrTbl.put("log",     Level.ALL);
    	s_actStrTbl.put("warning", Level.WARNING);
    	s_actStrTbl.put("error",   Level.SEVERE);
    }

    /*
     * constructors
     */
    public DicomCtValidator(String rule) throws DicomException
    {
		// The cache is shared, so rules are resolved from it rather than parsed per validator.
		m_rc = DicomCtRuleCache.getRuleCache();
		m_rule = rule;

		// getRule returns null for an unknown rule name, which is reported with the rule name in
		// the exception.
		m_predlist = m_rc.getRule(rule);

		if (m_predlist == null)
		    throw new DicomException(rule, 53252);
		m_throwExp = DicomPref.getRuntimePref().shouldThrowCtNullAttrExp();
		m_maxRecursionDepth = DicomPref.getRuntimePref().getMaxRecursionDepth();
		// The handler must be fetched before IcvMsgLogger is created, because that constructor may
		// attach m_logHandler to the resource logger.
		m_logHandler = m_rc.getLogHandler();
        m_icvLogger = null;
        
        // Creating the logger is wrapped in doPrivileged so that configuring a named Logger is
        // checked against this code's permissions rather than the caller's.
        try
        {
            // instantiation of IcvMsgLogger and registration of logging
            m_icvLogger = AccessController.doPrivileged(
                new PrivilegedExceptionAction<IcvMsgLogger>()
                {
                    public IcvMsgLogger run() throws DicomException
                    {
                        return new IcvMsgLogger();
                    }

                }
            );
        }
        catch (PrivilegedActionException pae)
        {
            // run() declares only DicomException, so the wrapped checked exception is cast back
            // and rethrown to the caller.
            throw ((DicomException)pae.getException());
        }
    }

    /*
     * validate take the DicomObj as the parameter 
     * it returns the true for success, false for failure
     */
    public boolean validate(DicomObj obj) throws DicomException
    {
		// A null object is a runtime error rather than a failed validation.
		if (obj == null)
		    throw new DicomRuntimeException("Null Dicom object", 53599);

		String sopInstanceUID;
		// The UID becomes parameter 0 of every ICV message logged during this call.
		sopInstanceUID = obj.getSOPInstanceUID();

		// prepare the ICV log parameters
		m_icvLogParams = new Object[LOG_PARAMS];
		m_icvLogParams[0] = sopInstanceUID;
		m_icvLogParams[1] = m_rule;

		s_logger.finer("Validating " + m_rule + " on " + sopInstanceUID);

		// Starts empty for each validation; notempty and occurs tests add the paths they check, so
		// that later reads of those paths may find nothing without throwing.
		HashSet<String> guardSet = new HashSet<String>();
		m_predVals = new Hashtable<Integer, PredicateValue>();
      
		// Top-level pass: not recursive, no macro parameters, recursion level -1; results land in
		// m_predVals.
		evaluatePredicateTree(obj, m_predlist, m_predVals, 
				      false, null, guardSet, -1);

        try
        {
            // Flushing runs under doPrivileged as well, and any DicomException from it is
            // unwrapped the same way as in the constructor.
            AccessController.doPrivileged(
                new PrivilegedExceptionAction()
                {
                    public Object run() throws DicomException
                    {
                        // flush the log handler
                        m_logHandler.flush();
                        return null;
                    }
                }
            );
        }
        catch (PrivilegedActionException pae)
        {
            throw ((DicomException)pae.getException());
        }
      
		// The root is the last list entry; its stored value, possibly labeled per element, is
		// reduced to a boolean by combine.
		Integer lpid = ((PredInvokePathPair)
	    	    	     m_predlist.get(m_predlist.size() - 1)).getPid();
		PredicateValue pred = (PredicateValue)(m_predVals.get(lpid));
		return (pred.combine());
    }

    /*
     * evaluatePredicateTree is a bottom-up evaluation procedure
     * the parameters:
     *    predList: the list of predicates to validate
     *    predVals: return values for predicate evaluation
     *    recursive: a flag indicating whether it is running 
     *               under recursive macro mode 
     *    macroParams: the passed in parameter values of declared
     *                 in a macro definition, the value of this 
     *                 parameter is the list of values passed in 
     *                 at macro invocation time
     *    guardSet: the set of locator paths whose attribute are 
     *              guaranteed to be non-empty;
     *              this is for validating conditional elements
     */
    private void evaluatePredicateTree(DicomObj 				obj, 
    								   ArrayList 				predList, 
    								   Hashtable<Integer, PredicateValue> 	predVals,
    								   boolean 				recursive, 
    								   Hashtable<String, String> 	macroParams,
    								   HashSet<String> 			guardSet, 
    								   int 					recursionLevel)
    throws DicomException
    {
    	// The parameter dump is built only when FINEST is enabled, since it walks the whole list.
    	if (s_logger.isLoggable(Level.FINEST))
    		dumpEvalPredTreeParams(predList, recursive, macroParams, guardSet);
      
    	// When non-null, later entries are skipped until the one whose pid equals it. Example:
    	// with entries A, B, C and AND(A,B,C), a false A makes AND the skip target, so B and C are
    	// never evaluated, and AND still runs with B and C missing.
    	Integer skipToPid = null;
    	for(int i = 0; i < predList.size(); i++) {
    		PredInvokePathPair predInvokePathPair     = (PredInvokePathPair)predList.get(i);
    		Integer            pid                    = predInvokePathPair.getPid();
    		InvokePath         runtimeRelLocatorPath  = predInvokePathPair.getInvokePath();

    		// Descendants of skipped siblings are skipped as well, because their pids also differ
    		// from the target.
    		if (skipToPid != null && !skipToPid.equals(pid))
    			continue;

    		// Predicates are shared objects from the cache; per-run state lives only in
    		// predicateVal and the value table.
    		CtPredicate ctPredicate = m_rc.getPredicate(pid);
    		int op = ctPredicate.getOp();
    		  
    		/*
    		 * the predicateVal contains both the value 
    		 * of the predicate and the failed locatorPaths
        	 * for runtime error reporting purpose
    		 */
    		PredicateValue predicateVal = new PredicateValue(false);
    		if (s_logger.isLoggable(Level.FINEST))
    			s_logger.finest("Evaluating predicate " + ctPredicate.printId() + 
				    " isRecursive " + ctPredicate.isRecursive());
    		      
    		int callerOp = -1;
    		Integer callerId = null;
    		// The root has no caller in this list, so callerOp stays -1 and nothing after it can
    		// be skipped.
    		if (i < predList.size() - 1) {
    	    	// The same predicate can be reached through different invoke paths, so the caller
    	    	// is resolved through the runtime path.
    	    	callerOp = ctPredicate.getCallerOp(runtimeRelLocatorPath);
    	    	callerId = ctPredicate.getCallerId(runtimeRelLocatorPath);
    		}
    		  
    		ArrayList children = ctPredicate.getChildren();
    		// Stays false only in the two recursive branches; the other branches write their
    		// messages inside the methods they call.
    		boolean skipdefaultEval = false;
    		// op 16 is a macro invocation
    		if (ctPredicate.isRecursive() && op == 16)
    		{
    			// A recursive macro invocation (op 16) is legal only inside a recursive pass. Its
    			// declared parameters are expanded with the passed values, and its single child is
    			// evaluated through recursiveValidate at the current level, which adds one level
    			// for the nested list.
    			if (!recursive)
    				throw new DicomRuntimeException("Starting recursive evaluation from invoking macro", 53599);

    			s_logger.finest("Continue recursive evaluation from invoking macro");
				Hashtable<String, String> newMacroParams = 
					calcNewMacroParamVals(macroParams, ctPredicate.getParams());
    			// recursively evaluate the children, there should be only one child
				// the predicate for the predicate tree evaluation
				predicateVal = recursiveValidate(obj, (Integer)children.get(0), newMacroParams,
    								 guardSet, recursionLevel);
    		}
    		  
    		/*
    		 * start the recursive evaluation at the root of an invoked
    		 * recursive macro, unless it is the last predicate in the list
			 */
    		else if (ctPredicate.isRecursive() && 
    		    	ctPredicate.isInvokedMacroRoot() && 
    			    i != predList.size() - 1) {
    			// Reached for the root of an invoked recursive macro when it is not the last
    			// entry; a root that is the last entry falls through to the later branches.
    			s_logger.finest("Recursive evaluation of macro");
    			// variable ctPredicate is a macro invoke predicate
        	
    			if (recursive)
    				throw new DicomRuntimeException("Continue recursive evaluation from macro root", 53599);
    			s_logger.finest("Starting recursive evaluation");
   				// The caller's declared parameters are passed unexpanded, and the recursion level
   				// restarts at 0 for this macro.
   				Integer macroCallerId = ctPredicate.getCallerId(runtimeRelLocatorPath);
        	
   				Hashtable<String, String> decParams = m_rc.getPredicate(macroCallerId).getParams();
      			// recursively evaluate the children, there should be only one child
        	    // the predicate for the predicate tree evaluation
   				predicateVal = recursiveValidate(obj, pid, decParams, guardSet, 0);
    		}
    		  
    		else if (recursive && op == 16) {
    			// Non-recursive macros met during recursion have no precomputed list for this
    			// path, so their subtree is evaluated top-down instead.
    			s_logger.finest("Evalution of non-recursive macros invoked in a recursive loop.");
    			if (s_logger.isLoggable(Level.FINEST))
    				s_logger.finest("This macro itself is recursive? " + ctPredicate.isRecursive());
    			// topdownEvalMacro writes its own messages, so the default write below is
    			// suppressed.
    			skipdefaultEval = true;
    			Hashtable<String, String> newParams = 
    				calcNewMacroParamVals(macroParams, ctPredicate.getParams());
    			predicateVal   = topdownEvalMacro(obj, (Integer)children.get(0), newParams, guardSet);
    		}
    		else
    		{
      			// regular predicates
    			ArrayList operands = ctPredicate.getOprds();
    			// Children appear earlier in the list, so their values are already in predVals; a
    			// child that has not been evaluated reads as null.
    			PredicateValue[] predicateValues = new PredicateValue[children.size()];
    			for(int j = 0; j < children.size(); j++) {
    				Object o = predVals.get(children.get(j));
    				// Only while skipping can a child value be missing; the array keeps nulls from
    				// that point on, and the conjunction and disjunction short-circuits stop
    				// before reading them.
    				if (skipToPid != null && o == null)
    					break;
    				predicateValues[j] = (PredicateValue)o;
    			}
					  
    			predicateVal = simplePredicateEval(obj, ctPredicate, runtimeRelLocatorPath, 
							   operands, predicateValues, recursive, 
							   macroParams, op, guardSet);
    			// The leaf and logical evaluators write messages themselves.
    			skipdefaultEval = true; 
    		}

			// for recursion, we write message for every element to support
	    	// icv_results view
			if (!skipdefaultEval) 
				writeValidationMessage(ctPredicate, predicateVal);
	    	// Stored even for short-circuited callers, replacing any provisional value that
	    	// getSkipToPid recorded.
	    	predVals.put(pid, predicateVal);  // put the evaluated predicate value

	    	if (s_logger.isLoggable(Level.FINER)) {
				s_logger.finer("The predicate " + ctPredicate.printId() + 
		       		   " is evaluated to " + predicateVal.toString());
	    	}
			// check if short-circuiting is possible
			skipToPid = getSkipToPid(callerOp, callerId, predicateVal);
		}
    }
  
    /**
     * Simple predicate evaluation refers to those predicate evaluation
     * that does not involve indirect references
     */
    private PredicateValue simplePredicateEval(DicomObj obj, CtPredicate p, 
						       InvokePath runtimeRelLocatorPath, 
					       	ArrayList<PredicateOperand> operands, 
					       	PredicateValue[] predicateValues, 
					       	boolean recursive, 
					       	Hashtable<String, String> macroParams, int op, 
					       	HashSet<String> guardSet)
    	throws DicomException
    {
    	// Starts false; the operator-specific method fills it in place.
    	PredicateValue predicateVal = new PredicateValue(false);
	      
    		// check if it is a relation operator
    		boolean isLogicalOp = true;
    		// Ops 6 to 14 and 17 read attribute values from the object; every other op only
    		// combines child values.
    		switch(op) {
    			case 6:
    			case 7:
    			case 8:
    			case 9:
    			case 10:
    			case 11:
    			case 12:
    			case 13:
    			case 14:
    			case 17:
    				isLogicalOp = false;
    				break;
    		}
    		  
    		// Logical ops ignore the object and operands and use only the child values.
    		if (isLogicalOp) {
    			// calculate the value for logical op
    			simpleLogicalPredicateEval(p, predicateValues, op, predicateVal);
    		}
    		else
    		{
    			// calculate the value for relational op
    			if (op == 13) {
    				// Ops 13, 14 and 17 are unary tests on one locator path (17 also takes a
    				// pattern); ops 6 to 12 go to testRelations.
    				testNotEmpty(obj, p, runtimeRelLocatorPath, recursive, macroParams, 
    							operands, predicateVal, guardSet);
    			}
    			else if (op == 14) {
    				testOccurs(obj, p, runtimeRelLocatorPath, recursive, macroParams, 
    						  operands, predicateVal, guardSet);
    			}
    			else if (op == 17) {
    				testMatches(obj, p, runtimeRelLocatorPath, recursive, macroParams, 
    						   operands, predicateVal, guardSet);
    			}
    			else
    			{
    				testRelations(obj, p, runtimeRelLocatorPath, recursive, macroParams, 
    							 operands, predicateVal, op, guardSet);
    			}
    		}
    		return predicateVal;
    }
  
    /**
     * test for relational predicate
     */
    private void testRelations(DicomObj obj, CtPredicate p, 
					       InvokePath runtimeRelLocatorPath, 
	    				   boolean recursive, 
	    				   Hashtable<String, String> macroParams, 
	    				   ArrayList<PredicateOperand> operands, 
	    				   PredicateValue predicateVal, 
	    				   int op, 
	    				   HashSet<String> guardSet)
    	throws DicomException
    {
    	// vals, oprdLocatorPaths and guardStatus are parallel to operands; literal operands leave
    	// their locator path slot null.
    	int numOpnds = operands.size();
    	Object[] vals = new Object[numOpnds];
    	DicomLocatorPath[] oprdLocatorPaths = new DicomLocatorPath[numOpnds];
    	 // build guardStatus
    	boolean[] guardStatus = new boolean[numOpnds];

    	// Wildcard operands may be several, with label-aligned lists; a magic operand is at most
    	// one, and its list length is mSize.
    	boolean hasWildcardOpnds = false; // zero or more wildcard opnds
    	ArrayList<Integer> wildcardOpndIdx = null;
    	DicomLocatorPath wildcardLocatorPathPrefix = null;

    	boolean hasMagicOpnd = false; // zero or one magic opnd
    	int mSize = 0;
    	  
    	// An empty operand list means the predicate was built without operands, so it is treated
    	// as an internal assertion.
    	if (operands == null || operands.size() == 0)
	    	throw new DicomAssertion("empty operands for relational operator " + op, 53599);

    	 // the first operand is the concrete form and the other operands 
    	 // are combination of indirect references and concrete value
    	oprdLocatorPaths[0] =
    		this.getOprdLocatorPath(operands, 0, runtimeRelLocatorPath, 
	    						    recursive, macroParams, p);
    	// The first operand must be a locator path; its value decides which mode the comparison
    	// runs in.
    	if (oprdLocatorPaths[0] == null)
    	    throw new DicomRuntimeException("null locator path for the first operand", 53599);
      
    	// Recorded first so that error reports carry the path even if evaluation stops early.
    	predicateVal.setLocatorPath(oprdLocatorPaths[0]);
    	
    	// getRuntimeValue returns null only when the attribute is absent and either throwing is
    	// off or the path is guarded; the predicate then keeps its initial value.
    	vals[0] = getRuntimeValue(obj, oprdLocatorPaths[0], guardSet);
    	if (vals[0] == null)
    	    return;  // It's fine not to have optional elements
      
    	if (vals[0] instanceof List) {
    		// if oprd[0] is not concrete form, then this should be a magic tag
    		mSize = ((ArrayList)vals[0]).size();
    		// A list value comes from a wildcard or magic path; without a magic tag it counts as a
    		// wildcard operand, and its prefix anchors later wildcard operands.
    		hasMagicOpnd = (oprdLocatorPaths[0]).containsMagicTag();
    		if (!hasMagicOpnd) {
    			hasWildcardOpnds = true;
    			wildcardLocatorPathPrefix = (oprdLocatorPaths[0]).getWildcardPrefix();
    			wildcardOpndIdx = new ArrayList<Integer>();
    			wildcardOpndIdx.add(Integer.valueOf(0));
    		}
    	}
  
    	// If the first operand is concrete, vals[0] must just be a DicomAttrValue
    	guardStatus[0] = (guardSet.contains(oprdLocatorPaths[0].toString()));
      
    	// check if the rest operands are either of scalar form or label scope form.
    	// if it is either of label scope form, then mark it as magic tag
    	for (int i = 1; i < operands.size(); i++) {
    		// Only the operands after the first are examined here; each is either a literal
    		// converted to the first operand's datatype or another locator path.
    		PredicateOperand operand = (PredicateOperand)operands.get(i);
    		// get the data type
    		int datatype = -1;
    		// caculate the datatype from the first operand
    		datatype = getDatatype(vals[0], p);
    		  
    		// getDatatype returns 0 when the first operand's list holds no non-null value, and
    		// that ends the test with the default result.
    		if (datatype == 0)
    			return; // not to have optional elements
    		  
			// Operands not of type 1 are resolved from the predicate and macro parameters using
			// the first operand's datatype, so both sides of a comparison share a type.
			if (operand.getOprdType() != 1) {
				vals[i] = operand.getRuntimeAttrValue(datatype, runtimeRelLocatorPath,
								      recursive, macroParams);
			}
			else{
		    	// Type 1 operands are locator paths, read from the object like the first operand.
		    	oprdLocatorPaths[i] = 
		    		this.getOprdLocatorPath(operands, i, runtimeRelLocatorPath, 
		    							    recursive, macroParams, p);
      			if (oprdLocatorPaths[i] == null)
      				throw new DicomRuntimeException("null locator path for the " + i + "th operand", 53599);
      			
      			vals[i] = getRuntimeValue(obj, oprdLocatorPaths[i], guardSet);
		
		      	if (vals[i] == null)
		      		return;  // It's fine not to have optional elements
		      		
		      	if (vals[i] instanceof List) {
		      		int msize = ((List)vals[i]).size();
		
		      		// has multiple labels in scope 
		      		if ((oprdLocatorPaths[i]).containsMagicTag()) {
		      			// Magic rows are indexed by position across one list, so a second magic
		      			// operand cannot be aligned and is rejected.
		      			if (hasMagicOpnd) {
		      				throw new DicomAssertion("multiple magic tags found in predicate " + p, 53599);
		      			}
		      			else {
							hasMagicOpnd = true;
							mSize = msize;
		      			}
		      		}
		      		else
		      		{
		      			// wildcard opnds
			
		      			hasWildcardOpnds = true;	
		  
		      			DicomLocatorPath tmpWildcardLocatorPathPrefix = 
		      				(oprdLocatorPaths[i]).getWildcardPrefix();

		      			// Wildcard lists are aligned by label, which only works when one wildcard
		      			// prefix contains the other.
		      			if (wildcardLocatorPathPrefix == null)
		      				wildcardLocatorPathPrefix = tmpWildcardLocatorPathPrefix;
		      			else
		      			{
		      				boolean isPrefixOf = false;
		      				if (wildcardLocatorPathPrefix.containsWildCardPrefix(tmpWildcardLocatorPathPrefix) 
		      				    ||
		      					tmpWildcardLocatorPathPrefix.containsWildCardPrefix(wildcardLocatorPathPrefix))
		      					isPrefixOf = true;

		      				if (!isPrefixOf)
		      				{
		      					throw new DicomAssertion("Predicate " + p + " wildcard vals are not comparable " +
		      							" locatorPath prefix and locator path: " + wildcardLocatorPathPrefix + " " +
		      							oprdLocatorPaths[i], 53599);
		      				}
		      						
		      			}
		  
		      			if (wildcardOpndIdx == null)
		      				wildcardOpndIdx = new ArrayList<Integer>();
		      				
		      			// Records which operand positions hold wildcard lists, in order, for
		      			// relation_op.
		      			wildcardOpndIdx.add(Integer.valueOf(i));
		      		}  	      
		      	}
		      	// Lets relation_op treat a missing value at a guarded path as false instead of
		      	// throwing.
		      	guardStatus[i] = (guardSet.contains(oprdLocatorPaths[i].toString()));
      		}
		}
		
      	// Only ops 6 to 12 reach this switch; 13, 14 and 17 were dispatched before testRelations
      	// was called.
      	switch (op) {
	      case 6:
		  case 7:
		  case 8:
		  case 9:
		  case 10:
		  case 11:
		  case 12:
			  // Per-label results are added to predicateVal when lists are involved; otherwise a
			  // single boolean is set.
			  relation_op(op, vals, predicateVal, p, hasMagicOpnd, mSize, 
	    			  hasWildcardOpnds, wildcardOpndIdx, oprdLocatorPaths, guardStatus);
			  writeValidationMessage(p, predicateVal);
			  // For magic operands combine is called after the message is written, so the message
			  // reflects the per-label results.
			  if (hasMagicOpnd)
			      predicateVal.combine();
			  
			  if (s_logger.isLoggable(Level.FINEST))
			      s_logger.finest("The predicate value " + p + " is " + predicateVal.toString());
			  break;
			
		  default:
			  throw new DicomAssertion("Unrecognized relational operator " + 
						    op + " in predicate " + p, 53599);
		  }
    }
  
    /**
     * Fails with an assertion when index i is beyond the operand list; otherwise the operand
     * resolves its own path against the invoke path and the macro parameters.
     */
    private DicomLocatorPath getOprdLocatorPath(ArrayList<PredicateOperand> operands, int i,
    											InvokePath runtimeRelLocatorPath, boolean recursive,
			    							    Hashtable<String, String> macroParams, CtPredicate p)
    	throws DicomException
    {
    	DicomLocatorPath locatorPath;
    
    	if (operands == null || operands.size() < (i + 1))
    	    throw new DicomAssertion("Empty " + i + "th operand in runtime for predicate " + p, 53599);

    	locatorPath = 
    		((PredicateOperand)operands.get(i)).getRuntimeLocatorPath(runtimeRelLocatorPath, 
    								  recursive, macroParams);
    	return locatorPath;
    }
  
    /**
     * Wildcard or magic paths give one result per label through notempty_op; a plain path gives a
     * single result from the object.
     */
    private void testNotEmpty(DicomObj obj, CtPredicate p, 
	    						InvokePath runtimeRelLocatorPath, 
			    		        boolean recursive, 
			    		        Hashtable<String, String> macroParams, 
			    		        ArrayList<PredicateOperand> operands, 
			    		        PredicateValue predicateVal,
			    		        HashSet<String> guardSet)
    	throws DicomException
    {
    	DicomLocatorPath oprdLocatorPath = 
    		this.getOprdLocatorPath(operands, 0, runtimeRelLocatorPath, 
    								recursive, macroParams, p);
    	
    	if ((oprdLocatorPath.isWildCard()) || oprdLocatorPath.containsMagicTag()) {
    		notempty_op(obj, oprdLocatorPath, predicateVal);
    	}
    	else
    	{
    		boolean notEmp = obj.notEmpty(oprdLocatorPath, true);
    		predicateVal.set(oprdLocatorPath, notEmp);
    	}
    
    	// The path is guarded whatever the result, so later relational reads of it that find
    	// nothing do not throw.
    	guardSet.add(oprdLocatorPath.toString());
     	
    	writeValidationMessage(p, predicateVal);
    	if (oprdLocatorPath.containsMagicTag())
    	    predicateVal.combine();
    
    	if (s_logger.isLoggable(Level.FINEST))
    	    s_logger.finest("The predicate value of " + p + " is " + predicateVal.toString());
    }
  
    /**
     * Same structure as testNotEmpty, but tests only that the attribute is present, whether or not
     * it has content.
     */
    private void testOccurs(DicomObj obj, CtPredicate p, InvokePath runtimeRelLocatorPath, 
		    					boolean recursive, Hashtable<String, String> macroParams, 
		    					ArrayList<PredicateOperand> operands,
		    					PredicateValue predicateVal, HashSet<String> guardSet)
    	throws DicomException
    {
    	DicomLocatorPath oprdLocatorPath = 
    				this.getOprdLocatorPath(operands, 0, runtimeRelLocatorPath, 
    										recursive, macroParams, p);
    	
    	if ((oprdLocatorPath.isWildCard() || oprdLocatorPath.containsMagicTag())) {
    		occurs_op(obj, oprdLocatorPath, predicateVal);
    	}
    	else
    	{
    		boolean occurs = obj.contains(oprdLocatorPath, true);
    		predicateVal.set(oprdLocatorPath, occurs);
    	}
    	
    	// As in testNotEmpty, an occurs test guards its path for the rest of this validation,
    	// including nested recursion, because guardSet is shared.
    	guardSet.add(oprdLocatorPath.toString());
    	writeValidationMessage(p, predicateVal);
    	if (oprdLocatorPath.containsMagicTag())
    	    predicateVal.combine();
    
    	if (s_logger.isLoggable(Level.FINEST))
    	    s_logger.finest("The predicate value of " + p + " is " + predicateVal.toString());
    }
    
    /**
     * Operand 0 is a locator path and operand 1 must be a StringOperand whose text is the pattern
     * passed to matches.
     */
    private void testMatches(DicomObj obj, CtPredicate p, InvokePath runtimeRelLocatorPath, 
	    						 boolean recursive, Hashtable<String, String> macroParams, 
	    						 ArrayList<PredicateOperand> operands, PredicateValue predicateVal,
	    						 HashSet<String> guardSet)
		throws DicomException
	{
		DicomLocatorPath oprdLocatorPath = 
				this.getOprdLocatorPath(operands, 0, runtimeRelLocatorPath, 
										recursive, macroParams, p);
		if (oprdLocatorPath == null)
			throw new DicomRuntimeException("null locator path for the first operand", 53599);
		
		// A wildcard or magic path yields a labeled list, which match_op handles label by label.
		Object val = this.getRuntimeValue(obj, oprdLocatorPath, guardSet);
	
		predicateVal.setLocatorPath(oprdLocatorPath);
			
		PredicateOperand oper = (PredicateOperand)operands.get(1);
		// Any other operand type for the pattern is rejected with an assertion naming its class.
		if (!(oper instanceof StringOperand))
			throw new DicomAssertion("the second operand of match operator should be string not " + 
									 oper.getClass().getName(), 53599);
		String pattern = oper.getContentAsString(); 
		match_op(val, pattern, predicateVal, p);
		writeValidationMessage(p, predicateVal);
  
		if (oprdLocatorPath.containsMagicTag())
			predicateVal.combine();
  
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.finest("The predicate value " + p + " is " + predicateVal.toString());
	}
  
    /**
     * Evaluates a logical predicate from the values of its children
     */
  
    private void simpleLogicalPredicateEval(CtPredicate p, PredicateValue[] predicateValues, 
							int op, PredicateValue predicateVal)
		throws DicomException
	{
    	// Combines the children's values by op; only conjunction and disjunction stop early, and a
    	// message is written after every case.
    	switch(op) {
			  // conjunction
		      case 1:
			  // Conjunction copies the first child, then folds in the rest with logical_op(1).
			  // Example: [true, false, true] sets true, then sets false at index 1 and stops
			  // before index 2.
			  predicateVal.set(predicateValues[0]);
			  for(int i = 1; i < predicateValues.length; i++)
			  {
			      if (predicateVal.isFalse())
				  break;
			      if (predicateValues[i].isFalse())
			      {
				  predicateVal.set(false);
				  break;
			      }
			      predicateVal.logical_op(1, predicateValues[i]);
			  }
			  break;
			  
			  // disjunction
		      case 2:
			  // Disjunction mirrors conjunction and stops at the first true value.
			  predicateVal.set(predicateValues[0]);
			  for(int i = 1; i < predicateValues.length; i++)
			  {
			      if (predicateVal.isTrue())
				  break;
			      if (predicateValues[i].isTrue())
			      {
				  predicateVal.set(true);
				  break;
			      }
			      predicateVal.logical_op(2, predicateValues[i]);
			  }
			  break;
			  
			  // not op
		      case 3:
			  predicateVal.set(predicateValues[0]);
			  predicateVal.not();
			  break;
			  
			  // for + operators
		      case 4:
			  // Op 4 folds every child with logical_op(4) and never stops early.
			  predicateVal.set(predicateValues[0]);
			  for(int i = 1; i < predicateValues.length; i++)
			  {
			      predicateVal.logical_op(4, predicateValues[i]);
			  }
			  break;
			  
			  // evaluation in-place nary operator
		      case 15:
			  // Op 15 reduces the first child's labeled values in place through combine.
			  predicateVal.set(predicateValues[0]);
			  predicateVal.combine();
			  break;
			  
			  // implication operator
		      case 5:
			  // Implication negates the first child. If the first child was false the result is
			  // true; otherwise !p is false, so the OR with the second child gives the second
			  // child's value.
			  predicateVal.set(predicateValues[0]);
			  predicateVal.not();
			  if (predicateVal.isTrue())
			  {
			      // p => q is logically equivelant to !p + q (not p or q)
			      // p => q is true whenever p is false
			      // otherwise the truth value of q is the same as 
			      // the truth value of p => q
			  } 
			  else
			  {
			      predicateVal.logical_op(2, predicateValues[1]);
			  }
			  break;
			  
			  // evaluation in-place
		      case 16:
			  // Op 16 copies its single child's value unchanged.
			  predicateVal.set(predicateValues[0]);
			  break;
		    
			  // suppress unconditionally
		      case 18:
			  // Ops 18 and 19 ignore the children and force true and false respectively.
			  predicateVal.set(true);
			  break;
		      case 19:
			  predicateVal.set(false);
			  break;
			  
			  default:
			  throw new DicomAssertion("Unrecognized logical operator " + op + 
						    " in predicate " + p, 53599);
			  }
			  writeValidationMessage(p, predicateVal);
			  if (s_logger.isLoggable(Level.FINEST))
			  s_logger.finest("The predicate value " + p + " is " + predicateVal.toString());
	}
  
    /**
     * Evaluates predicate t and its subtree depth-first in recursive mode with no invoke path,
     * passing macro parameters down. A macro node (op 16) expands its own parameters for its
     * children.
     */
    private PredicateValue topdownEvalMacro(DicomObj obj, Integer t, 
									Hashtable<String, String> macroParams, 
									HashSet<String> guardSet)
    	throws DicomException
	{
		// Kept only when a short-circuit fires; otherwise simplePredicateEval replaces it.
		PredicateValue predicateVal = new PredicateValue(false);
		CtPredicate predParent = m_rc.getPredicate(t);
		ArrayList children = predParent.getChildren();
		int op = predParent.getOp();
		ArrayList operands = predParent.getOprds();
	      
		// the children are evaluated before their parent
		PredicateValue[] predicateValues = new PredicateValue[children.size()];
		boolean shortCircuitingPossible = false;
		  
		// expand macroParams for retriving parameter values  
		Hashtable<String, String> newParams;
		if (op == 16)
			newParams = calcNewMacroParamVals(macroParams, predParent.getParams());
		else
			newParams = macroParams;
		  
		// Children are evaluated in order. A false child of AND, a true child of OR, or a false
		// first child of an implication fixes the result, and the remaining children are not
		// evaluated.
		for (int k = 0; k < children.size(); k++)
		{
			predicateValues[k] = 
				topdownEvalMacro(obj, (Integer)children.get(k), newParams, guardSet);
			  
			if (op == 1 &&
			    predicateValues[k].isFalse() &&
			    predicateVal.isDefaultSet())
			{
			    shortCircuitingPossible = true;
			    predicateVal.set(false);
			    break;
			}
			else if (op == 2 &&
					 predicateValues[k].isTrue() &&
					 predicateVal.isDefaultSet())
			{
			    shortCircuitingPossible = true;
			    predicateVal.set(true);
			    break;
			}
			else if (k == 0 && op == 5 &&
					 predicateValues[k].isFalse() &&
					 predicateVal.isDefaultSet())
			{
			    shortCircuitingPossible = true;
			    predicateVal.set(true);
			    break;
			}
		}

		boolean isOrigExpGen = false;
		// Without a short-circuit the node is evaluated from the child values, and
		// simplePredicateEval writes its message; only short-circuited results are written below.
		if (!shortCircuitingPossible)
		{
			predicateVal = simplePredicateEval(obj, predParent, null, operands, 
							   predicateValues, true, 
							   macroParams, op, guardSet);
			isOrigExpGen = true;
		}
		  
		if (s_logger.isLoggable(Level.FINEST))
			s_logger.finest("The predicate value " + t + " is " + predicateVal.toString());
		if (!isOrigExpGen)
		    writeValidationMessage(predParent, predicateVal);
		  
		return predicateVal;
	}
  
    /**
     * Evaluates predicate t's recursive list as a nested pass with its own value table and returns
     * the value of that list's last entry.
     */
    private PredicateValue recursiveValidate(DicomObj obj, Integer t, 
					     Hashtable<String, String> macroParams,
					     HashSet<String> guardSet,
					     int recursionLevel) throws DicomException {
    	PredicateValue predicateVal;
    	// Levels from 0 up to the limit are allowed; with the default of 16, a call at level 17
    	// fails.
    	if (recursionLevel > this.m_maxRecursionDepth)
    	    throw new DicomRuntimeException(this.m_rule, 53802);

    	CtPredicate myP = m_rc.getPredicate(t);
    	int op = myP.getOp();
    	// This list is evaluated with recursive=true, so macro invocations inside it go back to
    	// this method at the next level.
    	ArrayList recursivePredicates = myP.getRecursiveList();

    	Hashtable recursivePredVals = new Hashtable<Integer, PredicateValue>();

    	// evaluate the predicate list that under recursive mode
    	evaluatePredicateTree(obj, recursivePredicates, recursivePredVals, 
    						  true, macroParams, guardSet, 
    						  recursionLevel + 1);
          
    	// recursive call is always single path, there is no OR involved
    	Integer mpid = ((PredInvokePathPair)
    			          recursivePredicates.get(recursivePredicates.size() - 1)).getPid();
    	
    	// Only the last entry's value is returned; the other values in recursivePredVals are
    	// dropped when the method returns.
    	predicateVal = (PredicateValue)recursivePredVals.get(mpid);
    	  
    	if (s_logger.isLoggable(Level.FINEST))
    		s_logger.finest("The predicate value " + mpid + " is " + predicateVal.toString() + 
    									" at recursion level " + recursionLevel);
    	return predicateVal;
    }
  
    /**
     * Expands the ${name} references in the macro parameters with the
     * passed in parameter values
     */
  private Hashtable<String, String> 
    calcNewMacroParamVals(Hashtable<String, String> passedParams, Hashtable<String, String> myMacroParams)
  {
      // Returns a copy of myMacroParams in which each "${name}" is replaced by the passed value
      // for name. Example: own {a: "${p1}/x"} with passed {p1: "v"} gives {a: "v/x"}; names that
      // are not passed stay unexpanded.
      Hashtable<String, String> newParams = null;
      if (s_logger.isLoggable(Level.FINEST))
	  dumpHt("The parameter list needs to expanded: ", myMacroParams);
      if (s_logger.isLoggable(Level.FINEST))
	  dumpHt("The passed in parameter value list: ", passedParams);
      
      // check if the parameter list needed to be expaned
      // such as ${p1}
      newParams = new Hashtable<String, String>(myMacroParams);
      // passedParams drives the outer loop, and each of its entries is applied to every value in
      // the copy.
      Enumeration keys = passedParams.keys();
      while (keys.hasMoreElements()) {
	  // for each passedIn parameter
	  String processedKey = (String)keys.nextElement();
	  // quoteReplacement makes "$" and "\" in the passed value literal in replaceAll.
	  String replacementVal = Matcher.quoteReplacement(passedParams.get(processedKey));
	  
	  // expand using the myMacroParams table
	  Enumeration expandKeys = newParams.keys();
	  while (expandKeys.hasMoreElements()) {
	      String currentKey = (String)expandKeys.nextElement();
	      String currentVal = (String)newParams.get(currentKey);
	      // Only values are rewritten, never keys, so putting back under an existing key leaves
	      // the table's size unchanged while its keys are enumerated.
	      newParams.put(currentKey, currentVal.replaceAll("\\$\\{" + processedKey + "\\}",
							      replacementVal));
	  }
      }
      
      if (s_logger.isLoggable(Level.FINEST))
	  dumpHt("new parameter values: ", newParams);
      
      return newParams;
  }
  
  /**
   * getSkipToPid returns the pid to skip to, null if no readily skipping possible
   *
   * op: is the callers' operator
   * pid: is the callers' operator id
   * predicateVal: is the callees' predicate value
     */
  private Integer getSkipToPid(int op, Integer pid, PredicateValue predicateVal)
  {
      // check only operations whose operband are leaf predicate
      // for skipping prediction
      if (op == 1 && predicateVal.isFalse())
      {
	  // A false child of a conjunction (op 1) records the caller as false and returns the caller's
	  // pid as the skip target; evaluatePredicateTree still evaluates the caller and stores that
	  // result.
	  m_predVals.put(pid, new PredicateValue(false));
	  return pid;
      }
      else if ((op == 2 && predicateVal.isTrue()) ||
	       (op == 5 && predicateVal.isFalse()))
      {
	  // A true child of a disjunction, or a false child of an implication (op 5), records the
	  // caller as true provisionally.
	  m_predVals.put(pid, new PredicateValue(true));
	  return pid;
      }
      
      // For other caller ops, including -1 for the root, evaluation continues entry by entry.
      return null; // otherwise no short-circuiting is possible
      
  }

  /**
   * write out the validation messages systematically
     */
  private void writeValidationMessage(CtPredicate p, PredicateValue predicateValue) throws DicomException
  {
    // generateValidationMsgs maps action strings to messages in insertion order. Each message is
    // logged at the level mapped from its action, with the UID, rule and action as parameters, so
    // m_icvLogParams must already exist from validate.
    LinkedHashMap msg = predicateValue.generateValidationMsgs(p);
    if (msg != null && msg.size() > 0)
    {
      Set key = msg.keySet();
      Iterator i = key.iterator();
      while (i.hasNext())
      {
        String actStr = (String)i.next();
        m_icvLogParams[2] = actStr;
        String logMsg = (String)msg.get(actStr);
        if (s_logger.isLoggable(Level.FINEST))
          s_logger.finer("logging: (" + actStr + ", " + logMsg + ")");
        // An action missing from s_actStrTbl yields null here and is not logged.
        Level lvl = (Level)s_actStrTbl.get(actStr);
        if (lvl != null)
        {
          // The shared fields are set immediately before log(), which reads them.
          m_icvLogLevel = lvl;
          m_icvLogMsg = logMsg;
          m_icvLogger.log();
        }
      }

    }
  }
  
    /**
     * Called only when FINEST is enabled; lists each pid with its invoke path, the macro
     * parameters and the guarded paths.
     */
    private void dumpEvalPredTreeParams(ArrayList predList, 
					boolean recursive, Hashtable<String, String> macroParams, 
					HashSet<String> guardSet)
    {
      try
      {
	  StringBuffer strBuf = new StringBuffer();
	  strBuf.append("\n");
	  strBuf.append("evaluatePredicateTree method parameters:\n");
	  strBuf.append("pred to-be-evaluated: ");
	  for (int i = 0 ; i < predList.size(); i++) {
	      PredInvokePathPair predInvokePathPair = (PredInvokePathPair)predList.get(i);
	      Integer            pid = predInvokePathPair.getPid();
	      InvokePath         runtimeRelLocatorPath = predInvokePathPair.getInvokePath();
	      CtPredicate ctPredicate = m_rc.getPredicate(pid);
	      strBuf.append(ctPredicate.printId() + "[" + runtimeRelLocatorPath + "]" + " ");  
	  }
	  
	  strBuf.append("\nIs this a recursive evaluation? " + recursive);
	  strBuf.append("\nmacro parameters passed in: ");
	  if (macroParams != null)
	  {
	      Enumeration keysEnum = macroParams.keys();
	      while (keysEnum.hasMoreElements()) {
	      		String key = (String)keysEnum.nextElement();
	      		strBuf.append("(" + key + ", " + (String)macroParams.get(key) + ")");
	      }
	  }
	  
	  strBuf.append("\nguardTbl passed in: ");
	  if (guardSet != null)
	  {
	      Iterator i = guardSet.iterator();
	      while (i.hasNext())
	      {
		  String keyStr = (String)i.next();
		  strBuf.append("(" + keyStr + ")");
	      }
	  }
	  
	  s_logger.finest(strBuf.toString());
      } catch (Throwable t) {
	  s_logger.log(Level.FINEST,
		       "error happened during dumping evaluatePredicateTree method parameter info",
		       t);
      }
      
    }

    /**
     * Compares one row of scalar values. A null operand throws when throwing is enabled and its
     * path is unguarded; otherwise it makes the row false.
     */
    private boolean relation_op(int op, DicomAttrValue[] operands, 
			DicomLocatorPath[] oprdLocatorPaths, boolean[] guardStatus) throws DicomException {
    	boolean ret = false;
    	for (int i = 0; i < operands.length; i++) {
    		if (operands[i] == null) {
    			if (m_throwExp && !guardStatus[i])
    			{
    				// Literal operands have no locator path, so a null literal is reported as an
    				// assertion instead of a missing attribute.
    				if (oprdLocatorPaths[i] != null)
    					throw new DicomException(oprdLocatorPaths[i].toString(), 53800);
    				throw new DicomAssertion("null operand", 53599);
    			}
    			return false;
    		}
    	}
    	// a canCompare result of 2 allows ordering comparisons
    	switch(op) {
    		// Ordering ops use operands 0 and 1 only and need canCompare to return 2; any other
    		// value leaves the result false.
    		case 6: // greater than
    			if (operands[0].canCompare(operands[1]) == 2) {
    				if (operands[0].compareTo(operands[1]) > 0)
    					ret = true;
    			}
    			break;
    			
    		case 7: // greater than or equal
    			if (operands[0].canCompare(operands[1]) == 2) {
    				if (operands[0].compareTo(operands[1]) >= 0)
    					ret = true;
    			}
    			break;
    			
    		case 8: // less than
    			if (operands[0].canCompare(operands[1]) == 2) {
    				if (operands[0].compareTo(operands[1]) < 0)
    					ret = true;
    			}
    			break;
    			
    		case 9: // less than or equal
    			if (operands[0].canCompare(operands[1]) == 2) {
    				if (operands[0].compareTo(operands[1]) <= 0)
    					ret = true;
    			}
    			break;
    			
    		case 10: // equal
    			// Equality needs only a positive canCompare; an incomparable pair gives false for
    			// both op 10 and op 11.
    			if (operands[0].canCompare(operands[1]) > 0)
    				ret = operands[0].equals(operands[1]);
    			break;
    			
    		case 11: // not equal
    			if (operands[0].canCompare(operands[1]) > 0)
    				ret = operands[0].equals(operands[1]) ? false : true;
    			break;
    			
    		// Op 12 is true at the first comparable operand equal to operand 0. Example: [x, a, x]
    		// is false at a and stops true at index 2.
    		case 12: // equal to any of the other operands
    			for (int i = 1; i < operands.length; i++) {
    				if (operands[0].canCompare(operands[i]) > 0) {
    					ret = operands[0].equals(operands[i]);
    					if (ret)
    						break;
    				}
    			}
    			break;
    				
    		default:
    			throw new DicomAssertion("Unrecognized operator " + op + " for relation_op() ", 53599);
    	}
    	return ret;
    }
  
    /**
     * Expands labeled operand lists into rows of scalar operands and records one labeled result
     * per row in pred_val; with only scalars it sets a single boolean.
     */
    private void relation_op(int op, Object[] vals,
			PredicateValue pred_val,
			CtPredicate p,
			boolean hasMagicOpnd, int mSize,
			boolean hasWildcardOpnds, ArrayList<Integer> wildcardOpndIdx, 
			DicomLocatorPath[] oprdLocatorPaths, boolean[] guardStatus)
			throws DicomException {
    	// Labels never produced by a row fall back to this default.
    	pred_val.setDefaultValue(false);
    	DicomAttrValue[] operandVals = new DicomAttrValue[vals.length];
    
    	// turned the magic attribute values into
    	// an array of DicomAttrValues with one or more
    	// of them being keyed with a label
    	// and evaluate each one of them
    	if (hasWildcardOpnds || hasMagicOpnd) {
    		// Magic mode: row i takes element i from every list operand and the scalar values
    		// unchanged; the label comes from the list element.
    		if (hasMagicOpnd) {
    		String label = null;
    		// mSize is the magic list's length, so every list operand must have at least that many
    		// elements.
    		for (int i = 0; i < mSize; i++) {
    			boolean attrValueNotPresent = false;
    			label=null;
    			for (int j = 0; j < vals.length; j++) {
    				// if vals[j] is of scalar form
    				if (vals[j] instanceof DicomAttrValue)
    					operandVals[j] = (DicomAttrValue)vals[j];
    				else if (vals[j] instanceof List) { // if vals[j] is of label scope form
    					DicomLabeledValue labelValue = (DicomLabeledValue)((List)vals[j]).get(i);
    					operandVals[j] = labelValue.getAttrValue();		
    					label = labelValue.getLabel(); // get the label
    					
    					// An element with no attribute value makes its row false without calling
    					// the comparison, so a missing value never throws here.
    					if (operandVals[j] == null) {
    						attrValueNotPresent = true;
							break;
    					}
    				}
    				else
    					throw new DicomAssertion("operands should be either of type " + 
			    					 "DicomAttrValue or List<DicomLabeledValue>: " + 
			    					 vals[j].getClass().getName(), 53599);
    			}
		
    			boolean relationRes = false;
    			if (!attrValueNotPresent)
    				relationRes = relation_op(op, operandVals, oprdLocatorPaths, guardStatus);
      
    			// Every row must carry a label, because results are keyed by label.
    			if (label == null)
    				throw new DicomAssertion("magic tag label is null of predicate " + p, 53599);		  
    			pred_val.add(label, relationRes);
    		}
    		}
    		else {
    			assert (wildcardOpndIdx != null);
    			// Wildcard mode: builds index tuples, one position per wildcard operand, for the
    			// labels that all wildcard lists share.
    			int numWildcardOpnds = wildcardOpndIdx.size();
    			if (s_logger.isLoggable(Level.FINEST))
    		    	s_logger.finest("numWildcardOpnds: " + numWildcardOpnds);
			 
    			Iterator numOprdsWithSameLabelIter;
    			ArrayList<int[]> meaningfulLabelOpndIdx = new ArrayList<int[]>(); // the indicies of wildcard opnds that have same label
      
    			// The first wildcard list drives the matching; its non-null entries supply the
    			// candidate labels.
    			List wildcardOprdValues = (List)vals[(wildcardOpndIdx.get(0)).intValue()];
			  
    			// With a single wildcard operand every entry that has a value becomes a row.
    			if (numWildcardOpnds == 1) {
    				for (int i = 0; i < wildcardOprdValues.size(); i++) {
    					DicomLabeledValue labelValue = (DicomLabeledValue)wildcardOprdValues.get(i);
    					if (labelValue.getAttrValue() != null) {
    						int[] tmpArray = new int[1];
					
    						tmpArray[0] = i;
    						meaningfulLabelOpndIdx.add(tmpArray);
    					}
    				}
    			}
    			else {
    				// With several operands each candidate label is searched for in the other
    				// lists; only labels found in every list make a row.
    				for (int i = 0; i < wildcardOprdValues.size(); i++) {
    					DicomLabeledValue labelValue = (DicomLabeledValue)wildcardOprdValues.get(i);
    					if (labelValue.getAttrValue() != null) {
    						String headLabel = labelValue.getLabel();
    						boolean validRes = false;
    						int validIdx[] = new int[numWildcardOpnds];
    						validIdx[0] = i;
    						int[] lastIdx = null;
    						if (meaningfulLabelOpndIdx.size() > 0)
    							lastIdx = (int[])meaningfulLabelOpndIdx.get(meaningfulLabelOpndIdx.size() - 1);

    						// iterate through rest wildcard opnds
    						for (int k = 1; k < wildcardOpndIdx.size(); k++) {
    							validRes = false;
    							List currWildcardOprdVals = (List)vals[(wildcardOpndIdx.get(k)).intValue()];
    							// The search resumes after the previous match in each list and
    							// stops at a greater label, so it relies on every list being in
    							// ascending label order.
    							int startIdx = (lastIdx == null) ? 0 : lastIdx[k] + 1;

    							boolean foundLabel = false;
    							for (int q = startIdx; q < currWildcardOprdVals.size(); q++) {
    								DicomLabeledValue currLabel = (DicomLabeledValue)currWildcardOprdVals.get(q);
					  
    								if (currLabel.getAttrValue() != null) {
    									String qLabel = currLabel.getLabel();
	      					  
    									// Example: first list [a, b, c] and second list [b, c]. a
    									// finds no match, since b > a ends the scan; b gives the
    									// tuple [1, 0]; c, starting after index 0, gives [2, 1].
    									int retv = qLabel.compareTo(headLabel);
    									if (retv == 0) {
    										foundLabel = true;
    										validIdx[k] = q;
    										break;
    									}
    									else if (retv > 0)
    										break;
    								}
    							}
					  
    							if (foundLabel)
    								validRes = true;
    							else
    							    break;
    						}

    						// validRes is true only if the loop over the other lists finished
    						// without a break, that is, every list had the label.
    						if (validRes) {
    							// found a match
    							if (s_logger.isLoggable(Level.FINEST))
    								s_logger.finest("all wildcard opnds have label: " + headLabel);
    							meaningfulLabelOpndIdx.add(validIdx); // copy the valid label indexes
    						}
					  
    					}
    				}
    			}
    	      // Each tuple becomes one row: scalars are copied in and each wildcard slot takes its
    	      // list element at the tuple index.
    	      numOprdsWithSameLabelIter = (Iterator)meaningfulLabelOpndIdx.iterator();
    	      
    	      while (numOprdsWithSameLabelIter.hasNext())
    	      {
    	      	String label = null;
    	      	int[] validIdx = (int[])numOprdsWithSameLabelIter.next();
    	      	boolean attrValueNotPresent = false;

				// copy the scalar operands
				for (int i = 0; i < vals.length; i++)
				{
					if (vals[i] instanceof DicomAttrValue)
						operandVals[i] = (DicomAttrValue)vals[i];
				}
	      	
				// search along the valid index
				for (int n = 0; n < numWildcardOpnds; n++)
				{
					int originalIdx = (wildcardOpndIdx.get(n)).intValue();
					DicomLabeledValue dicomLabeledValue = (DicomLabeledValue)(((List)vals[originalIdx]).get(validIdx[n]));
	        		if (label == null)
	        			label = dicomLabeledValue.getLabel();
	        		else
	        		{
	        			// Labels within one row must agree; the tuple construction should
	        			// guarantee this, so a mismatch is an assertion.
	        			if (!(label.equals(dicomLabeledValue.getLabel())))
	        				throw new DicomAssertion("Predicate " + p + " wildcard labels mismatch " + 
	        						" labels: " + label + " " + dicomLabeledValue.getLabel() + 
	        						" locatorPaths: " + (oprdLocatorPaths[wildcardOpndIdx.get(0)]) + " " + 
		    		    		oprdLocatorPaths[originalIdx], 53599);
	        		}
	        		
	        		operandVals[originalIdx] = dicomLabeledValue.getAttrValue();
	        		// A missing value in any slot makes the row false without comparing.
	        		if (operandVals[originalIdx] == null) {
	        			attrValueNotPresent = true;
	        			break;
	        		}
	    	    }
	      	
	    	    boolean relationRes = false;
	      	
	    	    if (!attrValueNotPresent)
	    	    	relationRes = relation_op(op, operandVals, oprdLocatorPaths, guardStatus);
      		  
      		  if (label != null)
      		  	pred_val.add(label, relationRes);
    	      }
    		}	
		}
    	  else { // relation_op without wildcard opnds  or magic value
    	  	// Without list operands every value must be a single DicomAttrValue.
    	  	for (int i = 0; i < vals.length; i++) {
    	  		operandVals[i] = (DicomAttrValue)vals[i];
    	  	}
      
    	  	pred_val.set(relation_op(op, operandVals, oprdLocatorPaths, guardStatus));
    	  }
    	}
    	  
    /**
     * A single value sets the result only when matching is supported for it; otherwise the default
     * false stands.
     */
    private void match_op(Object obj, String str, PredicateValue predVal, CtPredicate p)
    {
    	predVal.setDefaultValue(false);
    	
    	if (obj instanceof DicomAttrValue) {
    		DicomAttrValue attrVal = (DicomAttrValue)obj;

		  // test whether this match is supported
		  if (attrVal.matchSupported())
		  	predVal.set((attrVal).matches(str));
		  // otherwise it does not matter, the dafault value should be used
    	}
    	else if (obj instanceof List) {
    		// For a labeled list each label gets its own result, and a label with no value is
    		// false.
    		List labelValList = (List)obj;
    		for (int i = 0; i < labelValList.size(); i++)
    		{
    			DicomLabeledValue labelVal = (DicomLabeledValue)(labelValList.get(i));
    			String label   = labelVal.getLabel();
    			DicomAttrValue attrVal = labelVal.getAttrValue();
    			boolean res  = false;
      
    			if (attrVal != null)
    				res = attrVal.matches(str);

    			predVal.add(label, res);
    		}
    	}
    	else
    	{
    		throw new DicomAssertion("operands of pred " + p + " should be either of type " + 
			    							"DicomAttrValue or List<DicomLabeledValue>: " + 
			    							obj.getClass().getName(), 53599);
    	}
    }

    /**
     * Adds one result per labeled value: true when the value exists and is not empty, false when
     * it is missing.
     */
    private void notempty_op(DicomObj obj, DicomLocatorPath dicomAttrLocatorPath, 
	    						PredicateValue pred_val)
    {
    	pred_val.setDefaultValue(false);
    	List allAttrValues = obj.getAllAttrValues(dicomAttrLocatorPath, true); // returns List<DicomLabeledValue>
      
    	// set the locator path for run-time error report purpose
    	pred_val.setLocatorPath(dicomAttrLocatorPath);
      
    	// A null list adds no labels, so only the default false applies.
    	if (allAttrValues != null) { 
    		Iterator i = allAttrValues.iterator();
    		while (i.hasNext())
    		{
    			DicomLabeledValue labelVal = (DicomLabeledValue)i.next();
    			String label   = labelVal.getLabel();
    			DicomAttrValue attrVal = labelVal.getAttrValue();
    			boolean res  = false;
      
    			if (attrVal != null)
    			  res = (attrVal).notEmpty();
      
    			pred_val.add(label, res);
    		}
    	}
    }
  
    /**
     * Adds one result per labeled value: true whenever the value exists, whatever its content.
     */
    private void occurs_op(DicomObj obj, DicomLocatorPath dicomAttrLocatorPath, 
							PredicateValue pred_val)
    {
    	pred_val.setDefaultValue(false);
    	List allAttrValues = obj.getAllAttrValues(dicomAttrLocatorPath, true); // returns List<DicomLabeledValue>
      
    	// set the locator path for run-time error report purpose
    	pred_val.setLocatorPath(dicomAttrLocatorPath);
      
    	if (allAttrValues != null) { 
    		Iterator i = allAttrValues.iterator();
    		while (i.hasNext())
    		{
    			DicomLabeledValue labelVal = (DicomLabeledValue)i.next();
    			String label   = labelVal.getLabel();
    			DicomAttrValue attrVal = labelVal.getAttrValue();
    			boolean res  = false;
      
    			if (attrVal != null)
    			    res = true;
      
    			pred_val.add(label, res);
    		}
    	}
    }

  
  /**
   * A plain value gives its own datatype; a labeled list gives the datatype of its first non-null
   * value, or 0 when there is none.
   */
  private static int  getDatatype(Object obj, CtPredicate p)
  {
    int datatype = 0;
    
      if (obj instanceof DicomAttrValue)
          datatype =  ((DicomAttrValue)obj).getDataType();
      else if (obj instanceof List) {
	Iterator i = ((List)obj).iterator();
	while (i.hasNext())
	{
	    // get the first non-null attribute value
	    DicomLabeledValue labelVal = (DicomLabeledValue)i.next();
	    if (labelVal != null)
	    {
		DicomAttrValue attrVal = labelVal.getAttrValue();
		if (attrVal != null)
		{
		    datatype = attrVal.getDataType();
		    break;
		}
	    }
	}
    }
    else
    {
	throw new DicomAssertion("operands of pred " + p + " should be either of type " + 
				     "DicomAttrValue or List<DicomLabeledValue>: " + 
				     obj.getClass().getName(), 53599);
    }
    
    return datatype;
  }
  /**
   * obtain the value of an attribute;
   * for wildcard or magic tag locator paths
   * a list of labeled values is returned
   */
  private Object getRuntimeValue(DicomObj obj, DicomLocatorPath path, HashSet<String> guardSet)
	throws DicomException
	{
		// First check if the locator path is optional element
		boolean isOptEleOrGoodParent = guardSet.contains(path.toString());
		// A path in guardSet was already checked by a notempty or occurs test, so its absence is
		// expected rather than an error.
		Object valObj = null;
	  
		// Wildcard and magic paths return a list of labeled values; plain paths return a single
		// value.
		if ((path.isWildCard()) || path.containsMagicTag()) {
			valObj = obj.getAllAttrValues(path, true);
		}
		else
		{
			valObj = obj.getAttrValue(path, false, true); 
		}

		if (s_logger.isLoggable(Level.FINEST) && valObj != null) {
			s_logger.finest("DicomAttrValue for "+ path.getPlainPathString() + 
		    	    	valObj.toString() + " type " +
				valObj.getClass().getName());
		}

		// With throwing enabled a missing value throws unless the path is guarded, in which case
		// null is returned. With throwing disabled null is returned directly.
		if (valObj == null) {
			// check policy of returning NULL value: m_throwExp
			if (m_throwExp) {
				// check direct guardTbl lookup
				if (!isOptEleOrGoodParent)
					throw new DicomException(path.toString(), 53800);
			}
			else
				return null;  // If the locator path doesnot exist in the DICOM file
		}

		return valObj;
    }

   /**
    * Holds the one-time setup of the shared resource logger and emits each message from the
    * enclosing validator's fields.
    */
   private final class IcvMsgLogger{
      /**
       * Only the first instance attaches a handler, so later validators log through the handler of
       * the first one. Turning off parent handlers keeps results out of the parent loggers'
       * handlers.
       */
      IcvMsgLogger() {
         synchronized (DicomCtValidator.class) {
         if (!s_hasSetLogHandler) {
            s_resLogger = Logger.getLogger("conformanceValidation");
            s_resLogger.setLevel(Level.ALL);
            s_resLogger.setUseParentHandlers(false); // uses its own handler
            s_resLogger.addHandler(m_logHandler);
            s_hasSetLogHandler = true;
         }
         }
      }
      /**
       * output localized message to log
       */
      private final void log() {
         // Passes the three parameters with the message so that a formatter can substitute the
         // UID, rule and action into placeholders.
         s_resLogger.log(m_icvLogLevel,  m_icvLogMsg, m_icvLogParams);
      }
   }
   
  /**
   * Debug helper for FINEST tracing; like dumpEvalPredTreeParams, it swallows any Throwable so
   * that tracing cannot fail a validation.
   */
  private void dumpHt(String msg, Hashtable<String, String> ht)
  {
    try
    {
	StringBuffer sb = new StringBuffer(msg);
	if (ht != null)
	{
	    Enumeration knum = ht.keys();
	    while (knum.hasMoreElements()) {
			String key = (String)knum.nextElement();
			sb.append("(" + key + ", " + 
		         (String)ht.get(key) + ")");
	    }
	}
	s_logger.finest(sb.toString());
    } catch (Throwable t) {
	s_logger.log(Level.FINEST,
		     "error happened during dumping evaluatePredicateTree method parameter info",
		     t);
    }
    
  }
  
}
