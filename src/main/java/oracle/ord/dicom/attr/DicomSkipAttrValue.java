/*
 * An attribute whose value is not kept in memory: only where its bytes sit in the input is
 * recorded (offset, length and byte order), and a skip group stands for the content. Writing
 * copies the bytes back from the input; XML marks the element truncated.
 */
package oracle.ord.dicom.attr;

import oracle.ord.dicom.dtgrp.DicomDtGrpFactory;

class DicomSkipAttrValue extends DicomBinAttrValue {

  DicomSkipAttrValue(DicomAttrTag tag, long inLen) {
    super(tag);
    m_val_type = DicomAttrValue.ATTR_VAL_TYPE.SKIP;
    m_dt_grp = DicomDtGrpFactory.createSkipGrp(tag.getDataType(), inLen);
    m_byte_len_in = inLen;
  }

  boolean isSkippedAttr() {
    return true;
  }

  boolean addTruncatedAttr() {
    return true;
  }

  DicomBaseAttrValue shallowCopy() {
    DicomSkipAttrValue dst = new DicomSkipAttrValue(this.m_tag, this.m_byte_len_in);
    copyInto(dst);
    return dst;
  }

  /**
   * Shares this value's group and input position with a copy.
   */
  void copyInto(DicomSkipAttrValue dst) {
    dst.m_dt_grp = this.m_dt_grp;
    dst.m_val_type = this.m_val_type;
    dst.m_byte_len_in = this.m_byte_len_in;
    dst.m_offset_in = this.m_offset_in;
    dst.m_in_isLE = this.m_in_isLE;
  }
}
