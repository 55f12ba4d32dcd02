package oracle.ord.dicom.ct;

import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;

/** <code>StringOperand</code> represents a String operand. It contains the string content and
 *  a boolean flag indicating whether the string has macro parameters.
 *  When the data type is available and the string has no macro parameters, it converts itself
 *  to AttrValueOperand thru normalizeOprdWithDT(). Otherwise the StringOperand keeps the string
 *  content and the flag of hasMacroParams. <br><br>
 *  
 *  Immutable once constructed.
 */
class StringOperand extends PredicateOperand
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.ct.StringOperand");
  
  StringOperand(String stringContent, boolean hasMacroParams, int pos, CtPredicate cp)
  {
    super(pos, cp);
    m_rawContent = stringContent;
    m_oprdType = 2;
    m_hasMacroParams = hasMacroParams;
  }

  
  /** normalize/convert this operand with DT. The goal is to convert it to
   *  AttrValueOperand. <br><br>
   *  
   *  @return AttrValueOperand if string doesn't have macro parameter.
   *  			or StringOperand else
   *  
   *  @see PredicateOperand#normalizeOprdWithDT        
   */
  PredicateOperand normalizeOprdWithDT(int dt) throws DicomException
  {
    // operator 17 keeps its operand as a plain string
    if (m_cp.getOp() == 17)
      return this;
    
    if (m_hasMacroParams)
      return this;
    
    s_logger.finest("create DicomAttrValue from string " + m_rawContent + " using dt " + dt);
    DicomAttrValue dav = new DicomAttrValue(dt);
    dav.addChild(m_rawContent);
    
    AttrValueOperand oprd = new AttrValueOperand(dav, m_pos, m_cp);
    return oprd;
  }
  
  /** Returns a runtime DicomAttrValue. 
   *  
   *  @param dt:  dicom data type
   *  @param isRecursive: tells whether the string has macro parameters 
   *                          that have to be replaced at runtime. The string
   *                          should already have been converted to
   *                          AttrValueOperand if it doesn't have
   *                          macro params.   
   *  @param parameters: contains all macro parameters
   *  
   *  @see PredicateOperand#getRuntimeAttrValue        
   */
  DicomAttrValue getRuntimeAttrValue(int dt, InvokePath p, boolean isRecursive, 
                          Hashtable<String, String> parameters) throws DicomException
  {
    DicomAttrValue dav = new DicomAttrValue(dt);
    
    if (isRecursive)
    {
      String result = replaceMacroParams(m_rawContent, parameters);
      dav.addChild(result);
    } else
    {
      // a non-recursive string operand should already have been converted
      throw new DicomAssertion("for a STRING_VALUE operand, if it's not recursive, " +
                "it should have already converted to DicomAttrValue during setDataModel." + 
                " The operand is " + toString() + 
                ", the " + "predicate is " + m_cp, 
                53599);
    }
    
    return dav;
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer(super.toString());
    
    buf.append("string operand content: " + m_rawContent);
    buf.append(" hasMacroParams: " + m_hasMacroParams);
    
    return buf.toString();
  }
}
