/*
 * Wraps a value while it is written to an output stream and records where it landed (offset and
 * length in the output). Skipped and pixel values are copied from the input; others are written
 * by their group. A length that was not known before writing is patched afterwards, and sync
 * rewrites the value in place (the header length of the file meta information). Questions about
 * the input side go to the wrapped value.
 */
package oracle.ord.dicom.attr;

import java.io.IOException;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomOutputStream;

class DicomOutAttrValue extends DicomBinAttrValue {
  private final DicomBaseAttrValue m_in;
  private long m_offset_out = -1;
  private long m_byte_len_out = -1;

  DicomOutAttrValue(DicomBaseAttrValue in) {
    super(in.m_tag);
    m_in = in;
    m_dt_grp = in.m_dt_grp;
    m_val_type = DicomAttrValue.ATTR_VAL_TYPE.OUT;
  }

  void write(DicomOutputStream out, long curLen, int dataType, boolean varLenFlag,
             boolean skippedAttr, long lengthP, boolean shortLen)
      throws DicomException, IOException {
    m_offset_out = out.getFilePointer();
    if (m_in.m_val_type == DicomAttrValue.ATTR_VAL_TYPE.SKIP ||
        m_in.m_val_type == DicomAttrValue.ATTR_VAL_TYPE.PIXEL) {
      ((DicomBinAttrValue) m_in).copyFromInputStream(out, curLen, dataType);
    } else {
      m_dt_grp.write(out, curLen);
    }
    if (((out.getFilePointer() - m_offset_out) & 1) == 1) {
      out.write(0);
    }
    long end = out.getFilePointer();
    m_byte_len_out = end - m_offset_out;

    // the length was not known before the value was written: patch it now
    if (curLen == DicomAttrValue.VAR_LEN_INDICATOR && !varLenFlag) {
      out.seek(lengthP);
      if (shortLen) {
        out.writeUnsignedShort((int) m_byte_len_out);
      } else {
        out.writeUnsignedInt(m_byte_len_out);
      }
      out.seek(end);
    }
  }

  /**
   * Writes the group of newVal over this value's bytes in the output.
   */
  void sync(DicomOutputStream out, DicomBaseAttrValue newVal)
      throws DicomException, IOException {
    out.seek(m_offset_out);
    newVal.m_dt_grp.write(out, m_byte_len_out);
    m_dt_grp = newVal.m_dt_grp;
    m_in.m_dt_grp = newVal.m_dt_grp;
  }

  long getByteOffset() {
    return m_offset_out;
  }

  long getByteLength() {
    return m_byte_len_out;
  }

  long getByteOffsetIn(int itemNum) {
    return m_in.getByteOffsetIn(itemNum);
  }

  void setByteOffsetIn(long byteOffsetIn) {
    m_in.setByteOffsetIn(byteOffsetIn);
  }

  long getByteLengthIn(int itemNum) {
    return m_in.getByteLengthIn(itemNum);
  }

  void setByteLengthIn(long byteLengthIn) {
    m_in.setByteLengthIn(byteLengthIn);
  }

  boolean getByteOrder() {
    return m_in.getByteOrder();
  }

  boolean getByteOrderIn() {
    return m_in.getByteOrderIn();
  }

  void setByteOrderIn(boolean isLE) {
    m_in.setByteOrderIn(isLE);
  }

  boolean isSkippedAttr() {
    return m_in.isSkippedAttr();
  }

  boolean addTruncatedAttr() {
    return m_in.addTruncatedAttr();
  }

  boolean isCompressedImg(DicomOutputStream outStream) {
    return m_in.isCompressedImg(outStream);
  }

  long calcOutputLen(DicomOutputStream to) throws DicomException {
    return m_in.calcOutputLen(to);
  }

  void setVR(String vr) {
    m_in.setVR(vr);
    m_tag = m_in.m_tag;
    m_dt_grp = m_in.m_dt_grp;
  }

  DicomBaseAttrValue shallowCopy() {
    return m_in.shallowCopy();
  }
}
