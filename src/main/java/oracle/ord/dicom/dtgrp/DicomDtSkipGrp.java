/*
 * Stands for an attribute value that is passed over instead of stored: reads move the stream past
 * the value and keep only the byte count in m_len, and writes fill zeros. That count drives
 * calcOutputLen, isLongAttr and notEmpty.
 */
package oracle.ord.dicom.dtgrp;

import java.io.IOException;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;

class DicomDtSkipGrp extends DicomDtGrp implements Cloneable {
  /**
   * Number of bytes skipped; 4294967295L is excluded by isLongAttr and asserted against in
   * calcOutputLen.
   */
  long m_len;

  DicomDtSkipGrp(int data_type, long len) {
    super();
    if (!checkType(data_type, DT_GRP_TYPE.SKIP_GRP))
      throw new DicomAssertion("Invalid code path, wrong data type for "
          + "Skip Grp", 53599);

    m_data_type = data_type;
    m_len = len;
  }

  DT_GRP_TYPE getType() {
    return DT_GRP_TYPE.SKIP_GRP;
  }

  public long calcOutputLen(DicomOutputStream os) throws DicomException {
    assert (m_len != 4294967295L);
    // Odd lengths are rounded up to even, e.g. 7 gives 8 while 8 stays 8.
    if ((m_len & 1) == 1)
      return (m_len + 1);
    return m_len;
  }

  public Object clone() throws CloneNotSupportedException {
    return new DicomDtSkipGrp(m_data_type, m_len);
  }

  public void readVarLen(DicomInputStream dis) throws DicomException, IOException {
    long fpStart = dis.getFilePointer();
    dis.readOrSkipVarLenSeq(false);
    // The length is the distance the file pointer moved, so it counts every byte the sequence skip
    // consumed.
    m_len = dis.getFilePointer() - fpStart;
    return;
  }

  public void read(DicomInputStream dis, long dt_len) throws DicomException, IOException {
    long fpStart = dis.getFilePointer();
    dis.skip(dt_len);
    m_len = dis.getFilePointer() - fpStart;
    return;
  }

  public void writeXML(DicomPrintWriter pw, int cnt) throws DicomException {
    // empty tag
    pw.printNilAttribute();

    pw.printStartElement(null, true);
  }

  /*
   * skip writing
   */
  public void write(DicomOutputStream dos, long len) throws DicomException, IOException {
    dos.padWithZero(len);
  }

  public boolean isLongAttr() {
    // Counts as long only for a known length above DicomAttrValue.SKIP_LEN.
    return m_len != 4294967295L && m_len > DicomAttrValue.SKIP_LEN;
  }

  public void setSkipLength(long len) {
    m_len = len;
  }

  public boolean notEmpty() {
    if (m_len > 0)
      return true;
    return false;
  }

  public String toString() {
    return new String("DtSkipGrp with " + m_len + " bytes.");
  }
}
