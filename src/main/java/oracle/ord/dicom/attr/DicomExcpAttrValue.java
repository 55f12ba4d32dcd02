/*
 * Represents an attribute whose read failed, holding an exception data-type group that can carry
 * the cause together with input position fields. It is built either from a tag and length or from
 * a DicomBinAttrValue, whose offset, length and byte order are carried over. recover then
 * repositions the input so reading can continue after the failed attribute.
 */
package oracle.ord.dicom.attr;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.dtgrp.DicomDtGrpFactory;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

class DicomExcpAttrValue extends DicomSkipAttrValue {

  private static Logger s_log = Logger.getLogger("oracle.ord.dicom.attr.DicomExcpAttrValue");

  DicomExcpAttrValue(DicomAttrTag tag, long inLen) {
    super(tag, inLen);
    m_val_type = DicomAttrValue.ATTR_VAL_TYPE.EXCP;
    // Replaces the group made by the superclass with an exception group for the same data type.
    m_dt_grp = DicomDtGrpFactory.createExcpGrp(tag.getDataType());

  }

  DicomExcpAttrValue(DicomBinAttrValue binValue) {
    super(binValue.m_tag, binValue.getByteLengthIn(1));
    m_val_type = DicomAttrValue.ATTR_VAL_TYPE.EXCP;
    m_dt_grp = DicomDtGrpFactory.createExcpGrp(binValue.m_dt_grp);

    // Position details are copied only when the source is not BASE, and the skip length is also
    // handed to the exception group.
    if (binValue.m_val_type != DicomAttrValue.ATTR_VAL_TYPE.BASE) {
      // Informing skipAttrValue of this problem
      m_byte_len_in = binValue.getByteLengthIn(1);
      m_dt_grp.setSkipLength(m_byte_len_in);
      m_offset_in = binValue.getByteOffsetIn(1);
      m_in_isLE = binValue.getByteOrderIn();
    }
  }

  void setCause(Throwable e) {
    m_dt_grp.setCause(e);
  }

  void recover(DicomInputStream in) throws DicomException {
    // An undefined length means the whole attribute is reread as variable length from its start
    // offset, and the length is taken from where that read stops.
    final boolean varLen = (m_byte_len_in == 0xFFFFFFFFL);

    try {
      if (varLen) {
        in.seek(m_offset_in);
        m_dt_grp.readVarLen(in);
        m_byte_len_in = in.getFilePointer() - m_offset_in;
        s_log.finest("successfully recovered from var length read");
      } else {
        long actual_read = in.getFilePointer() - m_offset_in;

        if (actual_read == m_byte_len_in) {
          return;
        } else if (actual_read == m_byte_len_in) {
          return;
        } else {
          // With a length mismatch, an unavailable seek length or one covering the bytes already
          // read causes a reread from the start; otherwise the stream jumps to offset plus length,
          // e.g. offset 200 and length 50 seeks to 250, and the landing spot is verified.
          long seekLen = in.getSeekLength();
          /*
           * Case seek not implemented(-1) or seek_len >= already_read, try re
           * read again, otherwise seek to the end of the attribute
           */
          if (seekLen < 0 || seekLen >= actual_read) {
            in.seek(m_offset_in);
            m_dt_grp.read(in, m_byte_len_in);
            return;
          } else {
            in.seek(m_byte_len_in + m_offset_in);
            long actual_pos = in.getFilePointer() - m_offset_in;
            if (actual_pos != m_byte_len_in)
              throw new IOException("Cannot seek to the end of the attribute.");
            else {
              s_log.finest("successfully recovered from " + "fix len read");
              return;
            }

          }
        }
      }

    } catch (Throwable e) {
      // Every failure, including the failed seek check, surfaces as a DicomException with the
      // cause attached.
      throw new DicomException("Cannot recover from read failure", e,
                               53434);
    }
  }

  boolean addTruncatedAttr() {
    return false;
  }

  DicomBaseAttrValue shallowCopy() {
    // The constructor builds its own exception group, which is then replaced by the shared one.
    DicomExcpAttrValue dst = new DicomExcpAttrValue(this.m_tag, this.m_byte_len_in);
    // shallow copy
    dst.m_dt_grp = this.m_dt_grp;
    dst.m_val_type = this.m_val_type;
    dst.m_byte_len_in = this.m_byte_len_in;
    dst.m_offset_in = this.m_offset_in;
    dst.m_in_isLE = this.m_in_isLE;
    return dst;
  }


}
