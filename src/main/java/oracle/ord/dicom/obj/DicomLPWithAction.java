/*
 * Extends a locator path with an attribute action that travels with it. The action is set at
 * construction and carried over when getTrailingPath drops the first tag, so each suffix reports
 * the same action through getAction.
 */
package oracle.ord.dicom.obj;

import java.util.List;

import oracle.ord.dicom.attr.DicomAttrAction;
import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomException;

public class DicomLPWithAction extends DicomLocatorPath
{
  private DicomAttrAction m_action = null;

  public DicomLPWithAction(String path, DicomAttrAction action)
    throws DicomException
  {
    // Parses and verifies the path string, with macro tags not allowed.
    super(path, true, false);
    m_action = action;
  } // constructor

  protected DicomLPWithAction(List<DicomAttrTag> tags, DicomAttrAction action)
  {
    super(tags);
    m_action = action;
  }

  public DicomLPWithAction getTrailingPath()
  {
    if (m_is_simple) return null;
    List<DicomAttrTag> tags = shallowCopy(-1);
    tags.remove(0);
    return new DicomLPWithAction(tags, m_action);
  }

  /* (non-Javadoc)
   * @see oracle.ord.dicom.obj.DicomLocatorPath#getAction()
   */
  public DicomAttrAction getAction()
  {
    return m_action;
  }
} // DicomLPWithAction
