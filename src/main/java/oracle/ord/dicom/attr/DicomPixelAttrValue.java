/*
 * The pixel data attribute (7FE0,0010): a skipped value whose bytes stay in the input, written
 * with an undefined length when the output's transfer syntax is compressed. Its VR (OB or OW) is
 * set by the image encoder once the pixels are written.
 */
package oracle.ord.dicom.attr;

import oracle.ord.dicom.dtgrp.DicomDtGrpFactory;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomOutputStream;

class DicomPixelAttrValue extends DicomSkipAttrValue {

  DicomPixelAttrValue(DicomAttrTag tag, long len) {
    super(tag, len);
    m_val_type = DicomAttrValue.ATTR_VAL_TYPE.PIXEL;
  }

  boolean isCompressedImg(DicomOutputStream outStream) {
    return outStream.getDicomObj().getTransferSyntaxUID().isCompressed();
  }

  void setVR(String vr) {
    try {
      UserAttrTag tag = new UserAttrTag(m_tag);
      tag.setVR(vr);
      m_tag = tag;
      m_dt_grp = DicomDtGrpFactory.createSkipGrp(tag.getDataType(), m_byte_len_in);
    } catch (DicomException e) {
      throw new DicomAssertion("invalid VR " + vr + " for pixel data", e, 53599);
    }
  }

  DicomBaseAttrValue shallowCopy() {
    DicomPixelAttrValue dst = new DicomPixelAttrValue(this.m_tag, this.m_byte_len_in);
    copyInto(dst);
    return dst;
  }
}
