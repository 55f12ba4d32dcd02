/*
 * Represents a private DICOM attribute tag, one with an odd group number, together with its
 * definer name. The constructor rejects even groups, gives an unnamed definer slot the placeholder
 * "PRIVATE" and refuses the definer "DICOM". Ordering then separates equal tag numbers by definer.
 */
package oracle.ord.dicom.attr;

import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.repos.DicomDictAttr;

class PrvAttrTag extends DicomAttrTag
{
  String m_definer;

  private final static Logger s_log = Logger.getLogger(PrvAttrTag.class
      .getName());

  PrvAttrTag(Long tagNum, String definer)
  {
    super(tagNum);
    m_definer = definer;
    if ((this.m_grp_num & 0x1) != 0x1L)
      throw new DicomRuntimeException(
          "Invalid DicomAttribute tag, not a private attribute tag", 53820);

    // An empty definer is filled in only for elements 16 to 255, the definer slots themselves.
    if (((m_definer == null) || (m_definer.trim().length() == 0))
        && (m_elem_num >= 16L) && (m_elem_num <= 255L))
      m_definer = "PRIVATE";

    verifyDefinerName(m_definer);
  }

  @Override
  String toStringInternal()
  {
    return super.toStringInternal() + "("
        + DicomAttrTagFactory.EscapedString.escape(this.m_definer) + ")";
  }

  @Override
  public DicomAttrTag getPrivateDefinerTag()
  {
    // The high byte of the element picks the definer slot, so element 0x1020 maps to (group,
    // 0x0010); a zero high byte means this tag is already a slot.
    if (m_elem_num >>> 8 == 0) {
      s_log.warning("getting private tags for a definer tag");
      return null;
    }
    return DicomAttrTagFactory.createDicomAttrTag(this.m_grp_num,
        this.m_elem_num >>> 8, "PRIVATE");
  }

  @Override
  public boolean isPrivateDefinerTag()
  {
    return (((this.m_grp_num & 0x1) == 0x1L) && (this.m_elem_num >>> 8 == 0L));
  }

  @Override
  public String getDefinerName()
  {
    return this.m_definer;
  }

  @Override
  public int compareTo(DicomAttrTag tag)
  {
    // Ties on tag number fall to the definer name, so one number under two definers never compares
    // equal.
    int result = this.m_tag_num - tag.m_tag_num > 0L ? 1
        : this.m_tag_num - tag.m_tag_num == 0L ? 0 : -1;

    if (result == 0)
    {
      result = this.m_definer.compareTo(tag.getDefinerName());
    }
    
    return result;
  }

  @Override
  public boolean isStandardAttr()
  {
    return false;
  }

  @Override
  void verifyDefinerName(String definer)
  {
    if (definer.equals("DICOM"))
      throw new DicomRuntimeException(
          "Private attribute, definer DICOM not allowed", 53432);
  }

  @Override
  void verifyDictAttr()
  {
    if ((this.m_dict_attr == DicomDictAttr.PRV_DEF)
        || (this.m_dict_attr == DicomDictAttr.GRP_LEN)) {
      return;
    }

    // A tag missing from the dictionary gets an entry built from its hex string, its definer and
    // VR "UN"; definer slots and group lengths keep theirs.
    if (this.m_dict_attr == DicomDictAttr.UNKNOWN) {
      this.m_dict_attr = new DicomDictAttr(getAttrTagInHex(), this.m_definer,
          0, 0, "", 25, "n", 0, 0, "", "UN");
    }
  }
}
