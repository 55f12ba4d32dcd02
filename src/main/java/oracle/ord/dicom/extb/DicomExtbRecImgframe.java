/*
 * Reads and writes an image-frame record that fills a fixed 1024-byte slot. The record holds the
 * frame count, the starting frame ID and a table of up to 126 long frame offsets. read decodes the
 * fields that follow the record id and checks the table size before allocating it. write emits the
 * id, the three ints and the offsets, then zero-pads to 1024 bytes. The setters only store values,
 * and nothing ties m_num_frames to the length of the offsets table.
 */
package oracle.ord.dicom.extb;

import java.io.IOException;
import java.io.PrintStream;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;

class DicomExtbRecImgframe extends DicomExtbRec
{
  /**
   * 126 is the most offsets that fit, since 16 header bytes plus 126 eight-byte entries make
   * exactly 1024.
   */
  static int getNumRecEntry() { 
    return 126;
  }

  private int m_num_frames; 
  private int m_start_frame_id;
  /**
   * One long per frame as stored in the record; read sizes this array from the entry count found
   * in the stream.
   */
  private long m_offsets[];

  DicomExtbRecImgframe(DicomInputStream is)
  throws DicomException
  {
    super(is, 3);
  }
  
  DicomExtbRecImgframe()
  {
    super(3);

    m_num_frames = 0;
    m_start_frame_id = 0;
    m_offsets = null;
  }

  void print(PrintStream ps)
  {
    ps.println("  Image frame offset record");
    
    ps.println("  number of frames " + m_num_frames);
    ps.println("  starting frame ID " + m_start_frame_id);
    
    int i;
    
    ps.print("   offsets <");
    
    for (i = 0; i < m_offsets.length; i++) {
      ps.print(" " + m_offsets[i] + ",");
    }
    ps.println(">");
  }
  
  int getNumFrames() 
  { 
    return m_num_frames; 
  }

  void setNumFrames(int num) 
  {
    m_num_frames = num;
  }

  int getStartingFrameID()
  {
    return m_start_frame_id;
  }

  void setStartingFrameID(int start_id)
  {
    m_start_frame_id = start_id;
  }
  
  long[] getFrameOffsets()
  {
    return m_offsets;
  }

  void setFrameOffsets(long[] frame_offsets)
  {
    m_offsets = frame_offsets;
  }

  void read(DicomInputStream dis) throws DicomException, IOException 
  {
    // after reading the rec. id. in super class
    m_offset = dis.getFilePointer() - 4L;

    // try to read the attributes
    //
    m_num_frames  = dis.readInt();
    m_start_frame_id = dis.readInt();
    
    // read number of entries in offset table
    int entries = dis.readInt();
     
    // 8L makes the sum long, so a huge count cannot wrap an int. 126 entries give 16+1008 = 1024
    // and pass; 127 give 1032 and throw, as does any negative count.
    if (entries < 0 || 4 + 4*3 + 8L*entries > 1024) {
      throw new DicomException("invalid record size", 53946);  
    }

    m_offsets = new long[entries];

    for (int i = 0; i < entries; i++) {
      m_offsets[i] = dis.readLong();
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
    
      // writes the attributes
      //
      dos.writeInt(m_num_frames);
      dos.writeInt(m_start_frame_id);
    
      int entries = m_offsets.length;
      dos.writeInt(entries);
      
      for (int i = 0; i < entries; i++){
        dos.writeLong(m_offsets[i]);
      }
       
      // pad up the record
      // 
      dos.padWithZero(m_offset + 1024L - dos.getFilePointer()); 
    } catch (IOException ioex) {
      // Any IOException is rethrown as a DicomException with code 53902, keeping the cause.
      throw new DicomException("IO erorr when write extension blob record", 
                ioex, 53902);
    }
  }

}
