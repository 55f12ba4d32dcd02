package oracle.ord.dicom.ct;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;

/**
 * Operand of type ATTRIBUTE_TAG, holding a locator path.
 */
class LocatorPathOperand extends PredicateOperand
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.ct.LocatorPathOperand");

  /**
   * DicomLocatorPath built from m_rawContent
   */
  private DicomLocatorPath m_locatorPath = null;

  private boolean m_checkWildcardCompatible = true;

  private int m_datatype;

  /**
   * @param content
   * @param hasMacroParams
   * @param pos
   *          - position of the operand in the predicate
   * @throws DicomException 
   */
  LocatorPathOperand(String content, boolean hasMacroParams, int pos, CtPredicate cp) throws DicomException
  {
    this(content, hasMacroParams, pos, cp, true);
  }

  /**
   * @param content
   * @param hasMacroParams
   * @param pos
   *          - position of the operand in the predicate
   * @param addInvokeLink whether to check the locator path for wildcard
   *          compatibility
   * @throws DicomException 
   */
  LocatorPathOperand(String content, boolean hasMacroParams, int pos, CtPredicate cp,
                     boolean addInvokeLink) throws DicomException
  {
    super(pos, cp);
    m_rawContent = content;
    m_checkWildcardCompatible = addInvokeLink;
    m_oprdType = 1;
    m_hasMacroParams = hasMacroParams;
    
    createLocatorPath();
    computeDtType();
  }

  private void createLocatorPath() throws DicomException
  {
    if (s_logger.isLoggable(Level.FINEST))
      s_logger.finest("Trying to create locator path for " + m_rawContent
          + " with m_hasMacroParams " + m_hasMacroParams);

    m_locatorPath = DicomLocatorPath.createLocatorPath(m_rawContent,
                                                       m_hasMacroParams);

    CtDocParserContext dpc = m_cp.getParserContext();
    if (dpc != null && m_checkWildcardCompatible)
    {
      dpc.checkWildcardCompatible(m_locatorPath);
    }

    if (dpc != null)
    {
      DicomLocatorPath lp = m_locatorPath;
      // in a recursive macro without macro params only the leading path is
      // registered
      if (m_cp.inRecursiveMacro() && !m_hasMacroParams)
        lp = lp.getLeadingPath();
      int docId = m_cp.getDocId();

      dpc.getParser().addInsertLocatorPathStmt(lp, m_hasMacroParams, docId, m_cp.getPsid());
    }
    m_daIds.addAll(m_locatorPath.getDaIds());
    
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("locator path operand content: " + m_locatorPath);
    sb.append(" hasMacroParams: " + m_hasMacroParams);
    return sb.toString();
  }

  private void computeDtType() throws DicomException
  {
    m_datatype = m_locatorPath.getLocatorPathMacroType();
  }

  @Override
  int getDataType()
  {
    return m_datatype;
  }

  @Override
  PredicateOperand normalizeOprdWithDT(int dt) throws DicomException
  {
    // a data type of 0 matches any expected data type
    if (m_datatype == 0) return this;
    if (dt == m_datatype) return this;

    throw new DicomRuntimeException(
        "the <ATTRIBUTE_TAG>s of predicate " + m_cp
            + " are not of the same datatype: expected " + dt + " actual "
            + m_datatype,
        53100);
  }

  @Override
  DicomLocatorPath getRuntimeLocatorPath(InvokePath ip, boolean compileTimeMacro,
                                         Hashtable<String, String> bindings)
  {
    return m_locatorPath;
  }

  // see if this locator path contains a magic tag
  @Override
  boolean containsMagicTag(InvokePath ip)
  {
    return m_locatorPath.containsMagicTag();
  }
}
