/*
 * Holds a value of unsigned 16-bit words stored as ints, filled from a binary stream or from
 * base64 text in an XML element, and written back out as base64. XML input goes through
 * read(Element), which turns the endian attribute into a byte order and passes the element text to
 * read(String,int). Output goes through getAsBytes, which packs the words into bytes that
 * writeToXML then encodes. The words live in the inherited m_data, m_count and m_valid. Every
 * string, scalar and plain-text accessor inherited from DicomDtNumber logs at FINE and throws, so
 * callers can only use the word or byte forms.
 */
package oracle.ord.dicom.dt;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.DicomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DicomDtOW extends DicomDtNumber
{

  /**
   * zero arg constructor
   */
  public DicomDtOW()
  {
    // The superclass receives 15 as this type's code.
    super(15 ,  // type
          2,
          2);
  }

  /* Methods inherited from DicomDtNumber (and DT) which
   * are not supported by this type -- convert to runtime error */
  public String[] getAsStrings() 
  { 
    // Each unsupported accessor follows this pattern: it logs at FINE under its own method name,
    // then throws a DicomAssertion wrapping a ClassCastException. The string getters use id 53592
    // and the numeric getters use 53599.
    Logger logger = s_log;
    String cn = getDtClass().force();
    String mn = "getAsStrings";
    int id = 53592;
    logger.logp(Level.FINE,cn,mn,"dt cast error");
    throw new DicomAssertion(new ClassCastException(),id);
  }

  /* Methods inherited from DicomDtNumber (and DT) which
   * are not supported by this type -- convert to runtime error */
  public String getAsString(int offset) 
  { 
    Logger logger = s_log;
    String cn = getDtClass().force();
    String mn = "getAsString";
    int id = 53592;
    logger.logp(Level.FINE,cn,mn,"dt cast error");
    throw new DicomAssertion(new ClassCastException(),id);
  }

  /* Methods inherited from DicomDtNumber (and DT) which
   * are not supported by this type -- convert to runtime error */
  public int getAsInt(int offset) 
  { 
    Logger logger = s_log;
    String cn = getDtClass().force();
    String mn = "getAsInt";
    int id = 53599;
    logger.logp(Level.FINE,cn,mn,"dt cast error");
    throw new DicomAssertion(new ClassCastException(),id);
  }

  /* Methods inherited from DicomDtNumber (and DT) which
   * are not supported by this type -- convert to runtime error */
  public long getAsLong(int offset) 
  { 
    Logger logger = s_log;
    String cn = getDtClass().force();
    String mn = "getAsLong";
    int id = 53599;
    logger.logp(Level.FINE,cn,mn,"dt cast error");
    throw new DicomAssertion(new ClassCastException(),id);
  }


  /* Methods inherited from DicomDtNumber (and DT) which
   * are not supported by this type -- convert to runtime error */
  public float getAsFloat(int offset) 
  { 
    Logger logger = s_log;
    String cn = getDtClass().force();
    String mn = "getAsFloat";
    int id = 53599;
    logger.logp(Level.FINE,cn,mn,"dt cast error");
    throw new DicomAssertion(new ClassCastException(),id);
  }

  /* Methods inherited from DicomDtNumber (and DT) which
   * are not supported by this type -- convert to runtime error */
  public double getAsDouble(int offset) 
  { 
    Logger logger = s_log;
    String cn = getDtClass().force();
    String mn = "getAsDouble";
    int id = 53599;
    logger.logp(Level.FINE,cn,mn,"dt cast error");
    throw new DicomAssertion(new ClassCastException(),id);
  }

  /**
   * Binary input gives no separate byte-order argument; the dataset transfer syntax is passed
   * through to readUnsignedShorts.
   */
  void read(DicomInputStream con, int datasetTransferSyntax)
  {
    // values are read as unsigned 16-bit words
    readUnsignedShorts(con,datasetTransferSyntax);
  }

  /* Methods inherited from DicomDtNumber (and DT) which
   * are not supported by this type -- convert to runtime error */
  public void read(String s)
  { 
    Logger logger = s_log;
    String cn = getDtClass().force();
    String mn = "read(String)";
    int id = 53592;
    logger.logp(Level.FINE,cn,mn,"not supported");
    throw new DicomAssertion(new String("not supported"),id);
  }

  /**
   * @param values string to use as value
   * @param byteOrder TS byte order
   */
  public void read(String values, int byteOrder) throws DicomException
  {
    byte[] b = DicomUtil.decodeBase64(values.trim());
    int nB = b.length;

    // checkFixedLength turns the decoded byte count into a count of items. A negative result is
    // reported as a decode failure.
    int nItems = checkFixedLength(nB);
    if(nItems < 0)
    {
      throw new DicomException("base64 decode failed",
                               53472);
    }

    int u[] = new int[nItems];

    for(int i=0; i<nItems; i++)
    {
      int b0 = b[2*i];
      int b1 = b[2*i+1];
      // Java bytes are signed, so the mask keeps only the low eight bits. For example, byte -1
      // becomes 255 instead of sign-extending to -1.
      b0 &= 0xFF;
      b1 &= 0xFF;

      u[i]=makeUnsignedShort(b0,b1,byteOrder);
    }
    // The fields are assigned only after every word is built, so a throw earlier in this method
    // leaves the previous data in place.
    m_data = u;
    m_count = nItems;
    m_valid = true;
  }

  /* Methods inherited from DicomDtNumber (and DT) which
   * are not supported by this type -- convert to runtime error */
  public boolean read(NodeList nl)
        throws DicomException
  { 
    Logger logger = s_log;
    String cn = getDtClass().force();
    String mn = "read(NodeList)";
    int id = 53592;
    logger.logp(Level.FINE,cn,mn,"not supported");
    throw new DicomAssertion(new String("not supported"),id);
  }

  public boolean read(Element e)
        throws DicomException
  {
    // Invalidating first means a failed parse below leaves the object marked not valid rather than
    // still showing its old words.
    invalidate();
    assertNotNull(e);
    assertTagName(e.getLocalName(),"read(Element)");
    int order = endianToByteOrder(e.getAttribute("endian"));
    String text = DicomUtil.getTextNodeValue(e);
    read(text, order);
    return true;
  }  


  public byte[] getAsBytes(int byteOrder) 
  {
    assertValid("getAsBytes(int)");
    // The cast below assumes m_data is an int[], and only m_type 2 is let through to it.
    if(m_type != 2)
    {
      int id = 53596;
      throw new DicomRuntimeException(new ClassCastException(),id);
    }
    int u[] = (int[])m_data;
    int nItems = u.length;
    int nBytes = 2*nItems;
    byte b[] = new byte[nBytes];
    if(byteOrder == 0)
    {
      // little endian
      for(int i=0; i<nItems; i++)
      {
        // For a word 0x1234, b0 is 0x34 and b1 is 0x12. Little endian writes 34 12; the big-endian
        // branch writes 12 34.
        int b0 = u[i] & 0xFF;
        int b1 = (u[i] & 0xFF00) >> 8;
        b[2*i] = (byte)b0;
        b[2*i+1] = (byte)b1;
      }
    }
    else if(byteOrder == 1)
    {
      // big endian
      for(int i=0; i<nItems; i++)
      {
        int b0 = u[i] & 0xFF;
        int b1 = (u[i] & 0xFF00) >> 8;
        b[2*i+1] = (byte)b0;
        b[2*i] = (byte)b1;
      }
    }
    else
    {
      // Any byte order other than 0 or 1 is rejected rather than producing bytes in an undefined
      // layout.
      int id = 53599;
      throw new DicomAssertion(new String("invalid byte order"),id);
    }
    return b;
  }


  void writeToXML(DicomPrintWriter con, int byteOrder)
     throws DicomException
  {
    assertValid("write");
    // XML output is always built from little-endian bytes, so any other requested order is refused
    // here before encoding.
    if(byteOrder != 0)
    {
      throw new DicomException("DT index invalid",
                               53013);
    }
    byte[] b = getAsBytes(0);
    String e = DicomUtil.encodeBase64(b);    
    con.printTextValue(e,false);
  }

  public int compareTo( Object o)
  {
    // Comparison is unsupported for this type and always throws.
    throw new DicomAssertion("not implemented",
         53592);
  }

  

}
