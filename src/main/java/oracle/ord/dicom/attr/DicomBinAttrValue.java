/*
 * Records where an attribute's binary content sits in the input (offset, length and byte order) so
 * the bytes can be copied or re-read later. readOffset captures position and order just before the
 * group reads; read and readVarLen then fill the group, and adjustLength reconciles the declared
 * length with what was consumed and skips any remainder. copyFromInputStream later streams those
 * same bytes from the owning object's binary input to an output stream, or writes zeros when that
 * input is missing.
 */
package oracle.ord.dicom.attr;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

class DicomBinAttrValue extends DicomBaseAttrValue {
  /*
   * Member variables
   */
  long m_byte_len_in = -2;
  long m_offset_in = -2;
  /**
   * True when the input reported byte order 0 at readOffset time.
   */
  boolean m_in_isLE = true;
  
  DicomBinAttrValue(DicomAttrTag tag) {
    super(tag);
    m_val_type = DicomAttrValue.ATTR_VAL_TYPE.BIN;
  }


  /**
   * Copies the binary data of this attribute from the input stream of the
   * DICOM object to the output stream, or pads with zeros if there is none.
   */
  void copyFromInputStream(final DicomOutputStream os, 
                           long outputLen, int mode) 
    throws DicomException, IOException
  {
    final long paddingLen;
    s_log.finest(new Lazy<String>() {
      public String force() { return "to write truncated attribute + <" + m_tag + ">'s size is <"
          + m_byte_len_in + ">"; }
    });

    // A defined output length must equal the stored input length (checked only with assertions
    // enabled); an undefined one takes the input length, or 0 for image tags.
    if (outputLen != 0xFFFFFFFFL) {
      assert outputLen == m_byte_len_in;
    } else {
      outputLen = m_byte_len_in;
      if (m_tag.isImgTag())
        outputLen = 0;
    }


    DicomInputStream in = os.getDicomObj().getBinaryDataInputStream();
    if (in != null) {
      s_log.finest(new Lazy<String>() {
        public String force() { long filePointer;
        try {
          filePointer = os.getFilePointer();
        } catch (Throwable e) {
          filePointer = -1;
        }
        return "to copy " + m_byte_len_in + " bytes of long attribute" +
        "at " + m_offset_in + " from input stream to os position "
        + filePointer; }
      });

      // Copies m_byte_len_in bytes starting at m_offset_in; a zero or negative length, such as the
      // initial -2, copies nothing.
      if (m_byte_len_in > 0)
        os.copyBytes(in, m_byte_len_in, m_offset_in, mode);
    } else {

      // Kept in a final local so the lazy log message can read it.
      paddingLen = outputLen;
      s_log.warning(new Lazy<String>() {
        public String force() { return "missing binary inputstream, padding with raw data with "
          + paddingLen + " zeros"; }
      });
      os.padWithZero(outputLen);
    }
  }

  private static LazyLogger s_log = new LazyLogger(Logger
      .getLogger("oracle.ord.dicom.attr.DicomBinAttrValue"));

  void setAttrs(long offset, long length) {
    m_byte_len_in = length;
    m_offset_in = offset;
  }

  long getByteLength() {
    return m_byte_len_in;
  }

  long getByteLengthIn(int itemNum) {
    // A binary value holds a single item, so only item 1 is supported.
    if (itemNum != 1)
      throw new DicomAssertion("unimplemented", 53992);
    return m_byte_len_in;
  }

  void setByteLengthIn(long byteLengthIn) {
    m_byte_len_in = byteLengthIn;
  }

  long getByteOffset() {
    return m_offset_in;
  }

  long getByteOffsetIn(int itemNum) {
    if (itemNum != 1)
      throw new DicomAssertion("unimplemented", 53992);
    return m_offset_in;
  }

  void setByteOffsetIn(long byteOffsetIn) {
    m_offset_in = byteOffsetIn;
  }
  
  boolean getByteOrder()
  {
    return m_in_isLE;
  }
  
  boolean getByteOrderIn() 
  {
    return m_in_isLE;
  }

  void setByteOrderIn(boolean isLE)
  {
    m_in_isLE = isLE;
  }

  void readVarLen(DicomInputStream in) throws DicomException, IOException
  {
    readOffset(in);
    super.m_dt_grp.readVarLen(in);
    // The length is how far the group read, e.g. offset 100 and a pointer of 164 afterwards give
    // 64.
    m_byte_len_in = in.getFilePointer() - m_offset_in;

  }

  void read(DicomInputStream in, long len) throws DicomException, IOException
  {
    readOffset(in);
    // Unlike readVarLen, the length is not updated here; adjustLength reconciles it with the bytes
    // consumed.
    super.m_dt_grp.read(in, len);
    return;
  }

  void adjustLength(DicomInputStream in) throws DicomException
  {
    try
    {
      final long actual_read = in.getFilePointer() - m_offset_in;

      // An undefined length simply takes the consumed count.
      if (m_byte_len_in == 0xFFFFFFFFL)
      {
        m_byte_len_in = actual_read;
      }

      if (actual_read > m_byte_len_in)
      {
        s_log.finer(new Lazy<String>()
        {
          public String force()
          {
            return "Possible read err, to read "
                   + m_byte_len_in + " bytes," + " actual read "
                   + actual_read + " bytes.";
          }
        });
        // Over-reading is reported through handleException; if that call returns, the length is
        // raised to what was actually read.
        DicomException.handleException("Attr length less than actual read",
                                       53452, s_log);
        m_byte_len_in = actual_read;
      }

      if (m_byte_len_in >= actual_read)
      {
        // Odd byte length, pad with zero
        if ((m_byte_len_in & 1) == 1)
        {
          // Odd lengths are rounded up to even, e.g. 7 declared with 5 read becomes 8, and
          // skipCount is 8 - 5 = 3.
          m_byte_len_in++;
          s_log.finest(new Lazy<String>()
          {
            public String force()
            {
              return " odd length, skip one more "
                     + "<" + m_byte_len_in + ">";
            }
          });
          long skipCount = m_byte_len_in - actual_read;
          in.skip(skipCount);
        } else
        {
          // Even length: skip the unread remainder, e.g. 10 declared and 6 read skips 4.
          in.skip(m_byte_len_in - actual_read);
        }
      }

    } catch (IOException e)
    {
      throw new DicomException(
                               "IOException, cannot adjust read len",
                               53900);
    }
  }


  DicomBaseAttrValue shallowCopy()
  {
    // The constructor reruns the base tag setup and builds a fresh group, which the next line
    // replaces with the shared one.
    DicomBinAttrValue dst = new DicomBinAttrValue(this.m_tag);
    // shallow copy
    dst.m_dt_grp = this.m_dt_grp;
    dst.m_val_type = this.m_val_type;
    dst.m_byte_len_in = this.m_byte_len_in;
    dst.m_offset_in = this.m_offset_in;
    dst.m_in_isLE = this.m_in_isLE;
    return dst;
  }

  private void readOffset(DicomInputStream in) throws DicomException,
      IOException
  {
    m_in_isLE = ( in.getByteOrder() == 0 );
    
    /* 
     * at this moment, the input must be at position where binary data is to be read from
     */
    m_offset_in = in.getFilePointer();
  }

}
