/*
 * Holds a general attribute offset table in one fixed 1024-byte extension record. For up to 63
 * attributes it keeps a tag, a length and a long offset in three parallel arrays. setOffsets
 * installs the arrays after checking that they exist and have equal lengths. write emits the id,
 * the count and 16-byte entries before zero-padding to 1024 bytes. read decodes the same layout
 * and checks the count before it allocates anything; unlike the long-attribute record, it stores
 * no minimum length and no reserved word.
 */
package oracle.ord.dicom.extb;

import java.io.IOException;
import java.io.PrintStream;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;

class DicomExtbRecOffset extends DicomExtbRec
{
  /**
   * 63 entries of 16 bytes after the 8-byte header use 1016 bytes, while a 64th entry would need
   * 1032.
   */
  static int getNumRecEntry() {
    return 63;
  }
  
  private int m_num_attrs; 
  private DicomAttrTag[] m_tags;
  private long[] m_lens;
  private long[] m_offsets;

  DicomExtbRecOffset(DicomInputStream is) throws DicomException 
  {
    super(is, 4);
  }
  
  DicomExtbRecOffset()
  {
    super(4);

    m_tags = null;
    m_lens = null;
    m_offsets = null;
    m_num_attrs = 0;

  }

  void print(PrintStream ps)
  {
    ps.println("  Attribute offset record");
    
    ps.println("  number of attribute " + m_num_attrs);

    ps.print("   atribute offsets (tag,length, offset) <");

    int i = 0;
    for (i = 0; i < m_num_attrs; i++) {
      ps.print(" (" + m_tags[i] + "," + m_lens[i] + "," + m_offsets[i] + ")");
    }
    ps.println(">");
  }
  
  int getNumAttrs() 
  { 
    return m_num_attrs; 
  }

  DicomAttrTag[] getAttrTags()
  {
    return m_tags;
  }

  long[] getAttrLengths()
  {
    return m_lens;
  }

  long[] getAttrOffsets()
  {
    return m_offsets;
  }

  void setOffsets(
    DicomAttrTag[] tags, long[] lengths, long[] offsets)
  {
    // Null arrays throw a runtime exception and unequal lengths throw an assertion, so the count
    // set below is valid for all three arrays.
    if (tags == null || lengths == null || offsets == null) {
      throw new DicomRuntimeException("invalid parameters for offset table", 
                53016);
    } 
    
    if (tags.length != offsets.length || lengths.length != offsets.length) {
      throw new DicomAssertion("invalid parameters for offset table",
              53406);
    }
    
    m_tags = tags;
    m_lens = lengths;
    // The arrays are kept by reference, so later changes by the caller show up in write.
    m_offsets = offsets;
    m_num_attrs = m_tags.length;
  }
  
  void read(DicomInputStream dis) throws DicomException, IOException 
  {
    // after reading the rec. id. in super class
    m_offset = dis.getFilePointer() - 4L;

    // try to read the attributes
    //
    m_num_attrs  = dis.readInt();
    
    // Counts 0 to 63 pass. 64 needs 8+1024 = 1032 and throws, as does any negative count, before
    // any array is allocated.
    if (m_num_attrs < 0 || 4 + 4 + 16L* m_num_attrs > 1024) {
      throw new DicomException("invalid record size", 53946);  
    }

    m_tags = new DicomAttrTag[m_num_attrs];
    m_lens = new long[m_num_attrs];
    m_offsets = new long[m_num_attrs];
    int group, elem;
    
    for (int i = 0; i < m_num_attrs; i++) {
      // The entry layout mirrors write: unsigned group and element, an unsigned 32-bit length and
      // an 8-byte offset.
      group = dis.readUnsignedShort();
      elem = dis.readUnsignedShort();
      m_tags[i] = DicomAttrTagFactory.createDicomAttrTag(
                          group, elem, "");
      m_lens[i] = dis.readUnsignedInt(); 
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
      dos.writeInt(m_num_attrs);
    
      for (int i = 0; i < m_num_attrs; i++){
        m_tags[i].write(dos);
        dos.writeUnsignedInt(m_lens[i]);
        dos.writeLong(m_offsets[i]);
      }
       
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
