/*
 * The magic tag (FFFF,1003) of definer ORACLE: in a locator path it stands for any number of
 * nested sequence levels ("..").
 */
package oracle.ord.dicom.attr;

class MagicAttrTag extends PrvAttrTag {

  private MagicAttrTag() {
    super(0xFFFF1003L, "ORACLE");
  }

  static DicomAttrTag createMagicTag() {
    return new MagicAttrTag();
  }

  @Override
  public boolean isMagicTag() {
    return true;
  }
}
