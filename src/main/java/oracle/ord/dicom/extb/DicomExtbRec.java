/*
 * Base extension record of exactly DicomExtb.REC_SIZE bytes, also used as-is for unrecognized type
 * IDs. For those it keeps the raw body bytes, REC_SIZE minus the 4-byte type int. Reading notes
 * where the record starts, reads the body, then seeks to the record boundary. Writing emits the
 * stored body and zero-pads to the same boundary, so each record stays one fixed-size block.
 */
package oracle.ord.dicom.extb;

import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;

/**
 * subclass should implement:
 * (1) everything
 */
class DicomExtbRec
{
  int                           m_rec_id;
  boolean                       m_is_removed = false;   // true if it is to be removed
  byte[]                        m_rec_val;
  long                          m_offset;                 // stream offset of this record

  Logger s_log = Logger.getLogger("oracle.ord.dicom.extb.DicomExtbRec");

  DicomExtbRec(int rec_id)
  {
    m_rec_id = rec_id;
    m_rec_val = null;
    m_offset = 0;
  }

  /**
   * constructor - construct from input stream
   */
  DicomExtbRec(DicomInputStream in, int rec_id)
    throws DicomException
  {
    m_rec_id = rec_id;
    try
    {
      // The type int was already consumed by DicomExtb.readRecords, so the record actually began 4
      // bytes back.
      m_offset = in.getFilePointer() - 4;       // get offset before reading
      read(in);
      // Seeking to the record boundary puts the stream at the next record, however many bytes
      // read() used.
      skipToEnd(in);
    }
    catch (IOException e)
    {
      throw new DicomException("IO erorr when getting record offset", e,
                               53906);
    }
  }

  /**
   * Static methods are not overridden in Java, so callers name the subclass directly; reaching
   * this base version throws.
   */
  static int getNumRecEntry()
  {
    throw new DicomAssertion("invalid code path",
                             53599);
  }

  void print(PrintStream out)
  {
    out.println("  rec ID <" + m_rec_id + ">");
    out.println("  rec removed? <" + m_is_removed + ">");
    out.println("  rec stream offset <" + m_offset + ">");
  }

  /**
   * mark this record as removed, to be removed from extension blob
   */
  void setRecRemoved()
  {
    m_is_removed = true;
  }

  /**
   * query if this record is marked as removed
   */
  boolean isRemoved()
  {
    return m_is_removed; 
  }

  /**
   * get record type ID
   */
  int getID()
  {
    return m_rec_id;
  }

  /**
   * Query if this record is data model dependent
   */
  boolean isModelDependent()
  {
    return false;
  }
  
  /**
   * Query if this record is expired by model change
   */
  boolean expiredByModel()
  {
    return false;
  }

  void read(DicomInputStream in)
    throws DicomException, IOException
  {
    s_log.finer("to read unknown record");
    // The body is everything after the 4-byte type ID: 1020 bytes when REC_SIZE is 1024.
    m_rec_val = new byte[DicomExtb.REC_SIZE - 4];
    in.readFully(m_rec_val);
  }

  void skipToEnd(DicomInputStream in)
    throws DicomException
  {
    try
    {
      // move to the end of this record
      in.seek(m_offset + DicomExtb.REC_SIZE);
      return;
    }
    catch (IOException e)
    {
      throw new DicomException("IO erorr when skip record", e,
                               53906);
    }
  }

  void write(DicomOutputStream out)
    throws DicomException
  {
    try
    {
      // Records the start position so that padding ends exactly one REC_SIZE block later.
      m_offset = out.getFilePointer();
      out.writeInt(m_rec_id);
      out.write(m_rec_val);
      // Fills the rest of the block with zeros. The 4-byte type ID and a 1020-byte body written at
      // offset 2048 leave the pointer at 3072, so no zero bytes are added.
      out.padWithZero(m_offset + DicomExtb.REC_SIZE - out.getFilePointer());
    }
    catch (IOException e)
    {
      throw new DicomException(
                  "IO erorr when write extension blob record", e,
                   53902);
    }
  }

  void skipToEnd(DicomOutputStream out)
    throws DicomException
  {
    try
    {
      // The output counterpart of skipToEnd: it moves the write position to the end of this
      // record's block.
      out.seek(m_offset + DicomExtb.REC_SIZE);
      return;
    }
    catch (IOException e)
    {
      throw new DicomException("IO erorr when skip record", e,
                               53906);
    }
  }
}
