/*
 * Holds an anonymity document's rules. Global actions are keyed by rule number, and attribute
 * rules are locator paths with actions kept in a DicomLocatorPathGroup. The constructor accepts
 * only docType 24. addAttrRule refuses field-tag paths and any path that overlaps an earlier one.
 */
package oracle.ord.dicom.repos;

import java.util.HashMap;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrAction;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLPWithAction;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;

public class DicomAnonDoc extends DicomDoc
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.repos.DicomAnonDoc");
  /**
   * These are rule numbers used as keys for addGlobalRule and getAnonAction.
   */
  public static final int PRV_ATTR_RULE = 10;
  public static final int UNDEF_STD_ATTR_RULE = 11;
  public static final int UNDEF_PRV_ATTR_RULE = 12;
  private HashMap<Integer, DicomAttrAction> m_anonGlobalRules;
  private DicomLocatorPathGroup m_anonAttrRules;

  public DicomAnonDoc(int id, String name, int docType)
  {
    super(id, name, docType);

    this.m_anonGlobalRules = new HashMap();

    this.m_anonAttrRules = new DicomLocatorPathGroup();

    if (docType != 24)
      throw new DicomRuntimeException("Bad anonymity docType id:" + docType, 53122);
  }

  /**
   * Actions of type 1 are not stored, so getAnonAction returns null for them just as for unset
   * rules. A later rule with the same number replaces the earlier one.
   */
  public void addGlobalRule(int rule, DicomAttrAction action)
  {
    if (action.getActionType() == 1) {
      return;
    }
    this.m_anonGlobalRules.put(new Integer(rule), action);
  }

  public void addAttrRule(String attrLocatorPath, DicomAttrAction action)
    throws DicomException
  {
    checkNull(attrLocatorPath, "attrLocatorPath");

    // A '#' found by EscapedString.indexOf marks a field tag, which attribute rules may not
    // contain.
    if (DicomAttrTagFactory.EscapedString.indexOf(attrLocatorPath, '#') != -1) {
      throw new DicomAssertion("Anonymity doc contains locator path with a field tag", 53126);
    }
    this.m_anonAttrRules.broaden(new DicomLPWithAction(attrLocatorPath, action));
    // broaden merges when the new path covers an existing one or is covered by one. The flag stays
    // set, so any overlap throws here.
    if (this.m_anonAttrRules.hasMerged())
      throw new DicomAssertion("Anonymity doc contains duplicate locator paths", 53126);
  }

  public DicomLocatorPathGroup getAttrRules()
  {
    return this.m_anonAttrRules;
  }

  public DicomAttrAction getAnonAction(int rule)
  {
    return (DicomAttrAction)this.m_anonGlobalRules.get(new Integer(rule));
  }
}
