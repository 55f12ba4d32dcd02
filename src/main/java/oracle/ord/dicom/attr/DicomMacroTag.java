/*
 * A tag in a locator path that holds macros: named placeholders, written ${name}, for the tag
 * itself, its definer, its item number or its field. Its string form is the path it was parsed
 * from, so it parses back to the same tag.
 */
package oracle.ord.dicom.attr;

import java.util.EnumMap;
import java.util.Map;

public class DicomMacroTag extends UserAttrTag {

  public enum MACRO_PART {ATTR_TAG, DEFINER_NAME, ITEM_NUM, FIELD_TAG}

  private final Map<MACRO_PART, String> m_macros =
      new EnumMap<MACRO_PART, String>(MACRO_PART.class);

  /**
   * A definer given with a macro tag, whose tag number is not known.
   */
  private String m_definer = null;

  DicomMacroTag() {
    super(DicomAttrTag.MACRO_ATTR_TAG);
  }

  public DicomMacroTag(DicomAttrTag tag) {
    super(tag);
    if (tag instanceof DicomMacroTag) {
      m_macros.putAll(((DicomMacroTag) tag).m_macros);
      m_definer = ((DicomMacroTag) tag).m_definer;
    }
  }

  void addMacroName(String name, MACRO_PART part) {
    invalidateInternalStringCaches();
    m_macros.put(part, name);
  }

  void setDefiner(String definer) {
    invalidateInternalStringCaches();
    m_definer = definer;
  }

  @Override
  public boolean isMacroTag() {
    return true;
  }

  @Override
  String toStringInternal() {
    String str;
    if (m_macros.containsKey(MACRO_PART.ATTR_TAG))
      str = macro(MACRO_PART.ATTR_TAG);
    else
      str = m_tag.getAttrTagInHex();

    if (m_macros.containsKey(MACRO_PART.DEFINER_NAME))
      str += "(" + macro(MACRO_PART.DEFINER_NAME) + ")";
    else if (m_definer != null)
      str += "(" + DicomAttrTagFactory.EscapedString.escape(m_definer) + ")";
    else if (!m_macros.containsKey(MACRO_PART.ATTR_TAG) && !m_tag.isStandardAttr()
             && m_tag.getDefinerName().length() > 0)
      str += "(" + DicomAttrTagFactory.EscapedString.escape(m_tag.getDefinerName()) + ")";

    if (m_macros.containsKey(MACRO_PART.ITEM_NUM))
      str += "[" + macro(MACRO_PART.ITEM_NUM) + "]";
    else if (m_item_num > 1)
      str += "[" + m_item_num + "]";
    else if (m_item_num == WILD_CARD_NUM)
      str += "[*]";

    if (m_macros.containsKey(MACRO_PART.FIELD_TAG))
      str += "#" + macro(MACRO_PART.FIELD_TAG);
    else if (m_field != TAG_FIELD.NONE)
      str += "#" + m_field;
    return str;
  }

  private String macro(MACRO_PART part) {
    return "${" + m_macros.get(part) + "}";
  }
}
