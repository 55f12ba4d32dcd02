/*
 * Represents a standard DICOM attribute tag, which must have an even group number and whose
 * definer is always "DICOM". It orders by tag number alone and never has a private definer tag.
 */
package oracle.ord.dicom.attr;

import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomRuntimeException;

class StdAttrTag extends DicomAttrTag
{
  private final static Logger s_log = Logger.getLogger(StdAttrTag.class
      .getName());

  StdAttrTag(Long tagNum)
  {
    super(tagNum);
    if ((this.m_grp_num & 0x1) == 1L)
      throw new DicomRuntimeException(
          "Invalid DicomAttribute tag, not a standard attribute", 53454);
  }

  StdAttrTag(Long tagNum, String definer)
  {
    super(tagNum);
    if ((this.m_grp_num & 0x1) == 1L)
      throw new DicomRuntimeException(
          "Invalid DicomAttribute tag, not a standard attribute", 53454);
    // A null or empty definer is accepted like "DICOM"; any other name throws.
    verifyDefinerName(definer);
  }

  @Override
  public int compareTo(DicomAttrTag tag)
  {
    // Only the tag number counts here, because every standard tag reports the same definer.
    return this.m_tag_num - tag.m_tag_num > 0L ? 1 : this.m_tag_num
        - tag.m_tag_num == 0L ? 0 : -1;
  }

  @Override
  public String getDefinerName()
  {
    return "DICOM";
  }

  @Override
  String toStringInternal()
  {
    return super.toStringInternal() + "(" + "DICOM" + ")";
  }

  @Override
  public boolean isStandardAttr()
  {
    return true;
  }

  @Override
  public DicomAttrTag getPrivateDefinerTag()
  {
    return null;
  }

  @Override
  void verifyDefinerName(String definer)
  {
    if ((definer != null) && (!definer.equals("DICOM"))
        && (!definer.equals("")))
      throw new DicomRuntimeException(
          "standard attribute, expect definer DICOM", 53432);
  }
}
