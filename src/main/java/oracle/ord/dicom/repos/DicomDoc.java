/*
 * Base class for the repository documents: it records a document id, name and type id, and checks
 * the type id when an object is built. processDocument runs the parse method that subclasses
 * override, and turns any failure other than a DicomRuntimeException into one. Static helpers find
 * document resources in an xml folder beside this class, either checking that a fixed set exists
 * or opening one as a stream. readBytes and readFully read an exact byte count from a stream, and
 * the checkNull and assert helpers reject null or empty inputs with runtime exceptions or
 * assertions.
 */
package oracle.ord.dicom.repos;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomIOException;
import oracle.ord.dicom.util.LazyLogger;

public class DicomDoc
{
    private static LazyLogger s_logger = new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomDoc"));
    
    public static final String DOC_SD = "ordcmsd.xml";
    public static final String DOC_PV = "ordcmpv.xml";
    public static final String DOC_PF = "ordcmpf.xml";
    public static final String DOC_UI = "ordcmui.xml";
    public static final String DOC_SD_TXT = "ordcmsd.txt";
    public static final String DOC_PV_TXT = "ordcmpv.txt";
    public static final String DOC_PF_TXT = "ordcmpf.txt";
    public static final String DOC_UI_TXT = "ordcmui.txt";

    static final String COMMENT_LINE = "//";

    public static final int DOCTYPE_ID_SD = 21;
    public static final int DOCTYPE_ID_PV = 22;
    public static final int DOCTYPE_ID_MP = 23;
    public static final int DOCTYPE_ID_AN = 24;
    public static final int DOCTYPE_ID_PF = 25;
    public static final int DOCTYPE_ID_UI = 26;
    public static final int DOCTYPE_ID_CT = 27;
    public static final int DOCTYPE_ID_STL = 28;
    public static final int DOCTYPE_ID_DP = 29;

  /**
   * Stays 0 when the two-argument constructor is used; only the three-argument constructor sets
   * it.
   */
  private int m_docId = 0;
  private String m_docName = null;
  private int m_docTypeId = 0;
  
  /**
   * Accepts only the SD, PV, PF and UI type ids. Any other id throws, including the MP, AN, CT,
   * STL and DP ids that the three-argument constructor allows, and the document id stays 0.
   */
  public DicomDoc( String docName, int docTypeId)
  {
    m_docName = docName;
    switch (docTypeId) {
        case DOCTYPE_ID_SD:
        case DOCTYPE_ID_PV:
        case DOCTYPE_ID_PF:
        case DOCTYPE_ID_UI:
            m_docTypeId = docTypeId;
            break;
        default:
            throw new DicomRuntimeException("Unsupported" + docTypeId, 53122);
    }
  }
  
  /**
   * Accepts all nine DOCTYPE_ID constants, 21 through 29. Any other value, for example 20 or 30,
   * throws a DicomRuntimeException.
   */
  public DicomDoc( int docId, String docName, int docTypeId )
  {
    m_docId = docId;
    m_docName = docName;
    switch (docTypeId) {
        case DOCTYPE_ID_SD:
        case DOCTYPE_ID_PV:
        case DOCTYPE_ID_MP:
        case DOCTYPE_ID_AN:
        case DOCTYPE_ID_PF:
        case DOCTYPE_ID_UI:
        case DOCTYPE_ID_CT:
        case DOCTYPE_ID_DP:
        case DOCTYPE_ID_STL:
            m_docTypeId = docTypeId;
            break;
        default:
            throw new DicomRuntimeException("Bad docTypeId" + docTypeId, 53122);
    }
  }

  /**
   * Get document Id
   */
  public int getDocId() { return m_docId; }

  /**
   * Get document name
   */
  public String getDocName() { return m_docName; }

  /**
   * Get document type
   */
  public int getDocType() { return m_docTypeId; }
    
  /**
   * The base version always throws, so a subclass that reaches processDocument without overriding
   * this fails there.
   */
  void parse() {
      throw new DicomRuntimeException("Subclasses must implement this method",
                                      53990);
  }
  
  public void processDocument() 
  {
      try
      {
          // A DicomRuntimeException from parse is rethrown unchanged, so its own error code
          // survives. Any other exception is wrapped with a fixed code and kept as the cause.
          parse();
      }
      catch (DicomRuntimeException dre) 
      { 
          throw dre; 
      }
      catch (Exception e) 
      { 
          throw new DicomRuntimeException("Document Parsing failed: ", e,
                                          53990);
      }
  }

  /**
   * Looks the name up relative to this class's package under the xml folder, so
   * resourceExists("ordcmsd.xml") checks xml/ordcmsd.xml next to DicomDoc.
   */
  private static boolean resourceExists(String resourceName) {
      if (DicomDoc.class.getResource("xml/" + resourceName) == null)
          return false;
      return true;
  }
  
  /**
   * Checks four resources in a fixed order: the SD XML file, then the PV, UI and PF text files.
   * The exception names only the first one found missing.
   */
  public static void checkResourceExists() {
      String notfoundFile = null;
      if (!resourceExists(DOC_SD))
          notfoundFile = DOC_SD;
      // Each later check runs only while nothing is missing yet, which keeps the first missing
      // name rather than the last.
      if (notfoundFile == null)
        if (!resourceExists(DOC_PV_TXT))
            notfoundFile = DOC_PV_TXT;
      if (notfoundFile == null)
        if (!resourceExists(DOC_UI_TXT))
            notfoundFile = DOC_UI_TXT;
      if (notfoundFile == null)
        if (!resourceExists(DOC_PF_TXT))
            notfoundFile = DOC_PF_TXT;
      if (notfoundFile != null)
          throw new DicomRuntimeException("Cannot setDataModel: " + notfoundFile + " not found",
                                          53990);
  }
  
  /**
   * A missing resource throws here instead of returning null. The caller receives the open stream
   * and must close it.
   */
  protected InputStream getResource(String resourceName) {
      // avoid having to specify "/" to load relative to this class
      InputStream is = DicomDoc.class.getResourceAsStream("xml/" + resourceName);

      if (is == null)
          throw new DicomRuntimeException("Cannot read " + resourceName,
                  53990);
      return is;
  }
  
    /**
     * helper routine to read X number of bytes from an input stream
     */
    byte[] readBytes(InputStream is, int length) throws IOException 
    {
        // Both checks run before allocation, so a negative length never reaches new byte[].
        if (length < 0) 
        {
           throw new DicomIOException("The given length is invalid for reading.");
        }

        if ( is == null ) 
        {
           throw new DicomIOException("The inputstream is null");
        }
        // The buffer is sized exactly to length, and readFully tries to fill all of it. A length
        // of 0 returns an empty array without reading.
        byte[] bytes = new byte[length];

        int bytesReadSoFar = 0;

        try
        {
            bytesReadSoFar = readFully(is, bytes);
        }
        catch (IOException ioe)
        {
            // Report this through the engine exception
            throw new DicomIOException("Need read " + length + "bytes. Actually read "
                    + bytesReadSoFar + " bytes.", ioe);
        }

        // A short count means the stream ended first. For example, asking for 10 bytes from a
        // stream holding 6 gives 6 here and an EOFException rather than a partly filled array.
        if (bytesReadSoFar < length)
        {
           // Stream ended before the requested length was read
           throw new EOFException();
        }
        return bytes;
    }

  /**
   * Loops because one InputStream.read call may return fewer bytes than asked for. Each pass asks
   * only for the space still free, starting at the current offset. The result is the number of
   * bytes filled, which is below b.length only when the stream ended early.
   */
  int readFully(InputStream is, byte[] b) throws IOException 
  {
      int bytesReadSoFar, bytesReadThisTime;
      
      for (bytesReadSoFar = 0; bytesReadSoFar < b.length;)
      {
          try
          {
              bytesReadThisTime = is.read(b, bytesReadSoFar, b.length - bytesReadSoFar);
          }
          catch (IOException ioe)
          {
              throw new DicomIOException(ioe);
          }

          // A negative count means end of stream; returning the partial count lets readBytes
          // decide how to report it.
          if (bytesReadThisTime < 0)
          {
              return bytesReadSoFar;
          }

          bytesReadSoFar += bytesReadThisTime;
      }

      return bytesReadSoFar;
  }
  
  // utility routines
  
  public static void checkNull(String str, String msg)
  {
      // Because of trim, a whitespace-only string such as "  " fails the same as null.
      if (str == null || str.trim().length() == 0)
      {
          throw new DicomRuntimeException( msg + " :Null or zero length",
                  53016);
      }
  }
    
  /**
   * Rejects only null. An argument whose static type is String binds to the stricter String
   * overload at compile time instead.
   */
  public static void checkNull(Object o, String msg)
  {
      if (o == null)
      {
          throw new DicomRuntimeException(msg + " :Null", 53016);
      }
  }

  /**
   * Chosen when the static type is HashMap. Both map versions apply the same null-or-empty rule
   * and throw DicomAssertion rather than DicomRuntimeException.
   */
  public static void assertMap(HashMap h, String msg)
  {
      if (h == null || h.size() == 0) {
          throw new DicomAssertion(msg + " map is null or empty",
                                   53126);
      }
  }
  
  public static void assertMap(Map h, String msg)
  {
      if (h == null || h.size() == 0) {
          throw new DicomAssertion(msg + " map is null or empty",
                                   53126);
      }
  }
  
  public static void assertList(List v, String msg)
  {
      if (v == null || v.size() == 0)
      {
          throw new DicomAssertion(msg + " list is null or empty",
                                   53126);
      }
  }
  
  /**
   * Uses the same whitespace rule as the String checkNull, but raises a DicomAssertion whose
   * message describes a returned value.
   */
  public static void assertStr(String str, String msg)
  {
      if (str == null || str.trim().length() == 0)
      {
          throw new DicomAssertion(msg + " returned null or zero length",
                                   53126);
      }
  }
  
  /**
   * Writes one line of name and numeric type, e.g. "ordcmsd.xml, 21"; the document id is left out
   * here.
   */
  void print(PrintWriter out)
  {
      out.println(getDocName() + ", " + getDocType());
  }

   /**
    * DicomMappingDoc's override calls this before logging its own fields; all output is at FINEST
    * level.
    */
   void print()
   {
       s_logger.finest("printing DicomDoc: " + getDocId());
       s_logger.finest("docName: " + getDocName());
       s_logger.finest("docType: " + getDocType());
   }
}
