package oracle.ord.dicom.ct;

import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomRuntimeException;

/**
 * This class represents an generic operand
 *
 */

class GenericOperand extends PredicateOperand
{

  // use Oracle util Logger
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.ct.GenericOperand");

  GenericOperand(String content, int posCount, CtPredicate predicate)
  {
    super(posCount, predicate);
    m_rawContent = content;
    // function argument operand type
    m_oprdType = 4;
  }


  PredicateOperand normalizeOprdWithDT(int dt)
  {
    // function operands cannot be normalized
    throw new DicomRuntimeException(
                  "<FUNCTION> in constraint documents",
                  53980);
  }


 /**
  * gets the operand as a String
  *
  * @return String
  */
  public String toString()
  {
    StringBuffer strBuf = new StringBuffer(super.toString());
    strBuf.append("generic operand content: " + this.m_rawContent);
    return strBuf.toString();
  }

}
