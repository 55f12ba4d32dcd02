package oracle.ord.dicom.dtgrp;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.DicomUtil;

/**
 * This class represents a group of Data Elements that has error when being
 * read from input stream or added to the dataset.
 * 
 *
 */
class DicomDtExcpGrp extends DicomDtSkipGrp implements Cloneable
{
  /**
   * When DICOM input file has an invalid value, the raw data is kept in this
   * field for display or debugging purpose.
   */
  byte[] m_raw_data = null;

  /**
   * Byte order of the raw data.
   */
  boolean m_is_LE = true;
  
  /**
   * The exception, if any, that occurred during parsing this group.
   */
  Throwable m_cause = null;
  
  /**
   * Store the original DtGrp that caused problem.
   */
  DicomDtGrp m_orig_grp = null;

  private static Logger s_log = Logger.getLogger(
                                          "oracle.ord.dicom.dt.DicomDtExcpGrp");
  private static final long S_RAW_LEN= 
        DicomContext.getContext().getRuntimePref().getOutputRawValue();
    
  DicomDtExcpGrp(int data_type)
  {
    super(data_type, 0L);
  }

  /**
   * Constructor used if an exception is thrown when a DT_LIST is created,
   * The entire list needs to be skipped.
   *
   * @param grp Dicom dt group.
   */
  DicomDtExcpGrp(DicomDtGrp grp)
  {
    super(grp.m_data_type, 0L);
    m_orig_grp = grp;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    DicomDtExcpGrp dup = new DicomDtExcpGrp(m_data_type);
    dup.m_len = m_len;
    dup.m_is_LE = m_is_LE;
    dup.m_cause = m_cause;
    dup.m_orig_grp = m_orig_grp;
    dup.m_raw_data = m_raw_data;

    return dup;
  }
  
  @Override
  public void setCause(Throwable cause)
  {
    m_cause = cause;
  }
  
  @Override
  public void setRawData(byte[] raw_data, boolean isLE)
  {
    m_raw_data = raw_data;
    if(m_raw_data != null)
    {
      if(m_len < m_raw_data.length || m_len == 4294967295L)
        m_len = raw_data.length;
    }
    else if(m_len != 0)
    {
      s_log.warning("None zero length excp raw data set to null");
    }
    m_is_LE = isLE;
  }
  
  @Override
  public void read(DicomInputStream inputStream,
                              long length) throws DicomException, IOException
  {
    long initial_pos = inputStream.getFilePointer();
    if (S_RAW_LEN > 0)
    {
      long len;
      len = (length < S_RAW_LEN ? length : S_RAW_LEN);
      // Keep the raw data of the failed group, up to S_RAW_LEN bytes.
      m_raw_data = new byte[(int)len];
      m_is_LE = (inputStream.getByteOrder() ==  0);

      inputStream.readFully(m_raw_data);
      if (len < length)
      {
        // Skip rest of the bytes.
        inputStream.skip(length - len);
      }
      m_len = inputStream.getFilePointer() - initial_pos;

    } else
    {
      inputStream.skip(length);
      m_len = inputStream.getFilePointer() - initial_pos;
    }
  }

  @Override
  public void writeXML(DicomPrintWriter pw, int outputFlag) throws DicomException
  {
    if(m_len != 0 || !DicomDt.allowEmptyXMLStr(m_data_type))
    {
      pw.printNilAttribute();
      if(m_raw_data != null)
        pw.printAttribute("rawValue", 
                      DicomUtil.encodeBase64(m_raw_data), false);
      else
        pw.printAttribute("rawValue", "", false);
      if(m_is_LE)
        pw.printAttribute("byteOrderLE", "true", false);
      else
        pw.printAttribute("byteOrderLE", "false", false);
    }
    pw.printStartElement(null, true);
  }

  @Override
  public void write(DicomOutputStream dos, long outputLen)
                                      throws DicomException, IOException
  {
    if(m_raw_data == null)
    {
      s_log.finer("Pad incorrect data values with zeros");
      dos.padWithZero(outputLen);
    }
    else if ( m_raw_data.length <= outputLen )
    {
      s_log.finest("raw data length is smaller than " +
                                    "attribute length, pad with zeros");
      dos.write( m_raw_data );
      dos.padWithZero( outputLen-m_raw_data.length);
    }
    else
    {
      s_log.finer("raw data length is larger than " +
                                    "attribute length, truncate raw");
      dos.write( m_raw_data, 0, (int)outputLen);
    }
  }
  
  @Override
  DT_GRP_TYPE getType()
  {
    return DT_GRP_TYPE.EXCP_GRP;
  }

  @Override
  public String toString()
  {
    return new String("DtExcpGrp [" + m_cause +"] was caught while parsing " + m_orig_grp 
                      + " " + (m_raw_data!=null?Integer.valueOf(m_raw_data.length):null)
                      + " num of bytes dumped, isLittleEndian" + m_is_LE);
  }
}
