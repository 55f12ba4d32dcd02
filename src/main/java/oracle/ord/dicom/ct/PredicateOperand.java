/*
 * Abstract base for the two operands of a constraint predicate. The factory builds a subclass, and
 * any operation a subclass does not override throws DicomAssertion. Each operand keeps its
 * predicate, its position, raw text, an operand type and a list of integer ids that callers fill.
 * replaceMacroParams substitutes macro arguments into ${name} placeholders in operand text.
 */
package oracle.ord.dicom.ct;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomLocatorPath;

abstract class PredicateOperand
{
  private static Logger s_logger = Logger.getLogger(
    "oracle.ord.dicom.ct.PredicateOperand");
  CtPredicate m_cp = null;
  int m_pos = -1;
  String m_rawContent;
  int m_oprdType;
  boolean m_hasMacroParams = false;
  /**
   * getDaIds returns this list by reference, so callers add to it directly. It starts empty.
   */
  List<Integer> m_daIds = new ArrayList<Integer>();

  PredicateOperand(int pos, CtPredicate cp)
  {
    // The factory passes 0 for the first operand; any other value is treated there as the second
    // operand.
    m_pos = pos; // each predicate can have two Operands
    m_cp = cp;
  }

  @Override
  public String toString()
  {
    return new StringBuffer("The " + m_pos + " oprd for predicate " +
      m_cp.printId() + " ").toString();
  }

  List<Integer> getDaIds()
  {
    return m_daIds;
  }

  int getOprdType()
  {
    return m_oprdType;
  }

  // get the datatype of the runtime attribute value 
  int getDataType()
  {
    throw new DicomAssertion("Unhandled case of getDataType for " +
      getClass().getName(), 53599);
  }

  int getPos()
  {
    return m_pos;
  }

  CtPredicate getCp()
  {
    return m_cp;
  }

  String getContentAsString()
  {
    return m_rawContent;
  }

  /**
   * Returns false unless a subclass overrides it.
   */
  boolean containsMagicTag(InvokePath ip)
  {
    return false;
  }
  
  // normalize the operand with the given data type
  abstract PredicateOperand normalizeOprdWithDT(int dt)
    throws DicomException;

  // normalize the operand for the attribute operand
  PredicateOperand normalizeOprd(PredicateOperand benchOprd)
    throws DicomException
  {
    // Double dispatch: the bench operand chooses the conversion and receives this operand as its
    // argument. Only a HashtableOperand bench can normalize another operand; any other bench is an
    // assertion failure.
    if (benchOprd instanceof HashtableOperand)
      return benchOprd.convert2HashtableOperand(this);
    else
      throw new DicomAssertion(
        "benchOprd should be of type HashtableOperand " +
        " not " + benchOprd.getClass().getName(),
        53599);

  }

  // convert the current operand to HashtableOperand
  PredicateOperand convert2HashtableOperand(PredicateOperand benchOprd)
    throws DicomException
  {
    throw new DicomAssertion("Unhandled case of convert2HashtableOperand for " +
      getClass().getName(), 53599);
  }

  DicomLocatorPath getRuntimeLocatorPath(InvokePath ip,
    boolean wildCard, Hashtable<String, String> hashtable)
    throws DicomException
  {
    throw new DicomAssertion("Unhandled case of getRuntimeLocatorPath for " +
      getClass().getName(), 53599);
  }

  DicomAttrValue getRuntimeAttrValue(int dt, 
    InvokePath ip, boolean wildCard, 
    Hashtable<String, String> hashtable) 
    throws DicomException
  {
    throw new DicomAssertion("Unhandled case of getRuntimeAttrValue for " +
      getClass().getName(), 53599);
  }

  static String replaceMacroParams(String str, Hashtable<String, String> hashtable)
  {
    s_logger.finest("The string starts with " + str);
    // replace params in str with argument value in hashtable
    // the challenge is here that ${ will be consider as 
    // special charactor in replaceAll
    for (String key : hashtable.keySet())
    {
      String value = hashtable.get(key);
      // to handle case such as 
      // contains-charset(${OperationContext_Character_Set}, '${SOP_Class_UID}' )
      // escape \ and $ so the value is inserted literally
      value = Matcher.quoteReplacement(value);
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest("Replacing ${" + key +"} in " + str + " with " + value);
      // Every occurrence of ${key} is replaced, and placeholders whose key is not in the table
      // stay as they are. Example: f(${A}, '${B}') with only A->x becomes f(x, '${B}').
      str = str.replaceAll("\\$\\{" + key +"\\}", value);
    }
    s_logger.finest("The string after replacing macro parameters " + str);
    return str;
  }
}
