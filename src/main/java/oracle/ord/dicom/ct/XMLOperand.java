/*
 * Wraps a parsed XML element as a predicate operand; once the data type is known,
 * normalizeOprdWithDT packs the element into a DicomAttrValue of that type and returns a new
 * AttrValueOperand with the same position and predicate.
 */
package oracle.ord.dicom.ct;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.util.DicomUtil;
import oracle.xml.parser.v2.XMLElement;

/** XMLOperand
 *  Immutable after the construction.
 */
class XMLOperand extends PredicateOperand
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.ct.XMLOperand");
  private XMLElement m_xmlContent;
  
  XMLOperand(XMLElement xmlContent, int pos, CtPredicate cp)
  {
    super(pos, cp);
    m_xmlContent = xmlContent;
    // Type code 3 marks XML content, where StringOperand sets 2.
    m_oprdType = 3;
  }

  /**
   * Unlike StringOperand, this converts under every operator and never returns itself.
   */
  PredicateOperand normalizeOprdWithDT(int dt) throws DicomException
  {
    DicomAttrValue dav = new DicomAttrValue(dt);
    dav.addChild(m_xmlContent);
    
    AttrValueOperand oprd = new AttrValueOperand(dav, m_pos, m_cp);
    
    return oprd;
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer(super.toString());
    
    buf.append("xml operand content: ");
    
    // A serialization failure is logged and noted in the text instead of thrown, so toString still
    // returns.
    try
    {
      buf.append(DicomUtil.toString(m_xmlContent));
    } catch (IOException e) 
    { 
      buf.append(" error printing xml content.");
      s_logger.log(Level.WARNING, "error printing xml content", e);
    }
    
    return buf.toString();
  }
}
