/*
 * Wraps an already known DicomAttrValue as a predicate operand of type ATTRVALUE_TYPE, so
 * evaluation just hands that value back: getRuntimeAttrValue ignores the tier, path, wildcard flag
 * and map it is given.
 */
package oracle.ord.dicom.ct;

import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomAssertion;

class AttrValueOperand extends PredicateOperand
{
  private DicomAttrValue m_davContent;

  AttrValueOperand(DicomAttrValue dav, int depth, CtPredicate pred)
  {
    super(depth, pred);
    m_davContent = dav;
    m_oprdType = CtConstants.ATTRVALUE_TYPE;
  }

  @Override
  public String toString()
  {
    StringBuffer buff = new StringBuffer(super.toString());
    buff.append("attr value operand content: ").append(m_davContent);
    return buff.toString();
  }

  /**
   * Always throws DicomAssertion, because this operand is never normalized to a target datatype.
   */
  @Override
  PredicateOperand normalizeOprdWithDT(int targetDT)
  {
      throw new DicomAssertion("There is no need to normalize AttrValueOperand",
    		 53599);
  }

  // AttrValue operand doesn't need invoke path
  @Override
  DicomAttrValue getRuntimeAttrValue(int tier, InvokePath path,
      boolean isWildcard, Hashtable<String, String> hashtable)
  {
    return m_davContent;
  }

  private static Logger s_logger = Logger
      .getLogger("oracle.ord.dicom.ct.AttrValueOperand");

}
