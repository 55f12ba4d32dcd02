/*
 * Reads and writes the master record of the extension blob in a fixed 1024-byte slot. It carries a
 * magic number, a format version, the data model ID, the total record count including itself and
 * an optional SOP instance UID. read rejects a wrong magic number but only warns when the stored
 * version is newer than CUR_VERSION. write lays out the same fields in the same order and reserves
 * a 128-byte area for the UID after its length word. It then zero-pads to 1024 bytes. The record
 * cannot be marked removed.
 */
package oracle.ord.dicom.extb;

import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

class DicomExtbRecMaster extends DicomExtbRec
{
  static int getNumRecEntry() { 
    return 1; 
  }

  private int m_version_num; 
  /**
   * The count of all records in the blob, master included; it is only stored here, not derived
   * from anything.
   */
  private int m_num_rec;
  private DicomDtUI m_inst_uid;
  private int m_data_model_id;
 
  private static final int MAGIC_NUM = 0x4F52434C; // "ORCL"
  /**
   * The version that new masters write; read accepts any stored version but logs a warning when it
   * is higher than this.
   */
  private static final int CUR_VERSION = 1100;

  private static LazyLogger s_log = new LazyLogger(
    Logger.getLogger("oracle.ord.dicom.extb.DicomExtbRecMaster"));
  
  DicomExtbRecMaster(DicomInputStream is) throws DicomException
  {
    super(is, 1);
    s_log.finer(new Lazy<String>(){
      public String force()
      {
        return "after super(), total number of records are " + m_num_rec;
      } });
  }
  
  DicomExtbRecMaster()
  {
    super(1);

    m_num_rec = 0;
    // A new master record always writes the current version.
    m_version_num = CUR_VERSION;
    m_inst_uid = null;
    m_data_model_id = 0;
  }

  void print(PrintStream ps)
  {
    ps.println("  Master record");
    
    ps.println("  number of records, including master " + m_num_rec);
    ps.println("  DICOM object instance UID " + 
          ((m_inst_uid == null) ? "" :  m_inst_uid.getAsString(0)));
    ps.println("  Data model ID " + m_data_model_id);
  }
  
  void setRecRemoved() 
  {
    // Always throws with code 53599, so the master record can never be removed.
    throw new DicomAssertion("cannot remove master record", 53599);
  }
  
  int getNumRecords()
  {
    s_log.finer(new Lazy<String>(){
      public String force()
      {
        return "in get function(), total number of records are " + m_num_rec;
      } });
 
    return m_num_rec;
  }
 
  void setNumRecords(int num)
  {
    m_num_rec = num;
  }
 
  int getDataModelID()
  {
    return m_data_model_id;
  }
  
  void setDataModelID(int model_id)
  {
    m_data_model_id = model_id;
  }
  
  DicomDtUI getSOPInsantanceUID()
  {
    return m_inst_uid;
  }

  void setSopInstUid(DicomDtUI inst_uid)
  {
    m_inst_uid = inst_uid;
  }
  
  void read(DicomInputStream dis) throws DicomException, IOException 
  {
    s_log.finer("to read master record");
    
    // reading the rec. id. in super class
    m_offset = dis.getFilePointer() - 4L;

    // try to read the magic number
    //
    if (dis.readInt() != MAGIC_NUM) {
      throw new DicomException("Invalid magic number in extension Blob", 
                   53942);
    }

    // read version number
    //
    m_version_num = dis.readInt();
    // A newer version is only logged; parsing goes on with the same field layout.
    if (m_version_num > CUR_VERSION) {
      s_log.warning("Mismatching extension BLOB version");
    }
    
    // read data model ID from master record
    m_data_model_id = dis.readInt();
    
    s_log.finer(new Lazy<String>() {
      public String force()
      {
        return "data model id is " + m_data_model_id;
      } });
    
    // read number of records, including master record
    m_num_rec = dis.readInt();
    s_log.finer(new Lazy<String>(){
      public String force()
      {
        return "total number of records are " + m_num_rec;
      } });

    // read length of SOP instance UID
    int len = dis.readInt();
    
    // A length of zero or less leaves m_inst_uid unchanged. This matches write, which stores 0
    // when there is no UID.
    if (len > 0) {
      m_inst_uid = (DicomDtUI) 
        DicomDt.create(DicomDt.UI);
      
      m_inst_uid.read(dis, (long) len);
    }
    
    skipToEnd(dis);
  }

  void write(DicomOutputStream dos) throws DicomException 
  {
    try {
      m_offset = dos.getFilePointer();

      // writes the rec. id.
      // 
      dos.writeInt(m_rec_id);

      // write magic number 
      //
      dos.writeInt(MAGIC_NUM);
    
      // write version number
      //
      dos.writeInt(m_version_num);

      // writes the data model id
      //
      dos.writeInt(m_data_model_id);
    
      // writes the number of records, including master
      //
      dos.writeInt(m_num_rec);

      // writes the SOP instance UID
      long p = dos.getFilePointer();

      if (m_inst_uid != null) {
        // The UID's encoded byte length is asked of the UID itself for this stream, and it is
        // written ahead of the UID bytes.
        int inst_uid_len = m_inst_uid.getByteLength(dos);
        dos.writeInt(inst_uid_len);
        m_inst_uid.write(dos, inst_uid_len);
      } else {
        dos.writeInt(0);
      }

      // pad the UID field to its fixed size
      //
      final int MAX_UID_LEN = 64;
      final int BYTES_PER_CHAR = 2;
      // p points at the length word, so pointer - p - 4 is the number of UID bytes written. A
      // 20-byte UID gets 108 zero bytes, which keeps the UID area at 128 bytes whether or not a
      // UID exists.
      dos.padWithZero(MAX_UID_LEN*BYTES_PER_CHAR -
                      (int) (dos.getFilePointer() - p - 4)); 
       
      // pad up the record
      // 
      dos.padWithZero(m_offset + 1024L - dos.getFilePointer()); 
    } catch (IOException ioex) {
      // Any IOException is rethrown as a DicomException with code 53902.
      throw new DicomException("IO erorr when write extension blob record", 
                ioex, 53902);
    }
  }

}
