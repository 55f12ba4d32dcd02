/*
 * Checked exception carrying a numeric error code, plus static helpers that either throw or only
 * log an error depending on runtime preferences. The codes are grouped by area, and s_exp_map
 * folds many specific codes into broader category codes. canIgnoreException asks the runtime
 * preferences of the current DicomContext about the category code, not the original one. The
 * handle methods log at SEVERE and throw a DicomException or DicomRuntimeException when the code
 * cannot be ignored; otherwise they log a warning and return. The thrown exception keeps the
 * original, unmapped code.
 */
package oracle.ord.dicom.engine;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.repos.DicomContext;

public class DicomException extends Exception {
  public static final int DICOM_EXCEPTION_NONE              =     0;

  /**
   * ITEM_NOT_FOUND is folded into DICOM_EXCEPTION_INTERNAL by s_exp_map. NULL_VALUE is not mapped
   * and is decided under its own code.
   */
  public static final int DICOM_EXCEPTION_ITEM_NOT_FOUND    = 53013;
  public static final int DICOM_EXCEPTION_NULL_VALUE        = 53016;
  
  /**
   * These CT codes are not in s_exp_map, so each is looked up in the preferences under its own
   * value.
   */
  public static final int DICOM_EXCEPTION_CT                = 53024;
  public static final int DICOM_EXCEPTION_CT_INVALID_INPUT  = 53025;
  public static final int DICOM_EXCEPTION_CT_INSFAIL        = 53026;
  public static final int DICOM_EXCEPTION_CT_INVOKE_INVALID_MACRO = 53027;
  
  /****************************************************************************/
  /* Repository errors                                                        */
  /****************************************************************************/
  
  public static final int DICOM_EX_REPOS_INVALID                   = 53100;
  /**
   * No repository code is mapped, so ignoring one needs a preference entry for that exact code.
   */
  public static final int DICOM_EX_REPOS_NOT_LOADED                = 53111;      
  public static final int DICOM_EX_REPOS_LOAD                      = 53112;
  public static final int DICOM_EX_REPOS_SQL                       = 53113;

  public static final int DICOM_EX_REPOS_ANON_ATTR                 = 53114;
  public static final int DICOM_EX_REPOS_STD_ATTR_COLLIDE          = 53115;
  public static final int DICOM_EX_REPOS_STD_ATTR_TYPE             = 53116;
  public static final int DICOM_EX_REPOS_PRV_ATTR_COLLIDE          = 53117;
  public static final int DICOM_EX_REPOS_BAD_ANON_ACTION_VALUE     = 53118;
  public static final int DICOM_EX_REPOS_BAD_RULE_TYPE             = 53119;
  public static final int DICOM_EX_REPOS_BAD_ANON_ACTION           = 53120;
  public static final int DICOM_EX_REPOS_UNSUPPORTED_ANON_ACTION   = 53018;
  
  public static final int DICOM_EX_REPOS_BAD_DOC_TYPE_ID           = 53122;
  public static final int DICOM_EX_REPOS_INVALID_VM_STR            = 53123;
  public static final int DICOM_EX_REPOS_DTNAME_NOT_FOUND          = 53124;

  public static final int DICOM_EX_REPOS_INVALID_RANGE_TAG         = 53125;
  public static final int DICOM_EX_REPOS_ASSERTION                 = 53126;
  public static final int DICOM_EX_REPOS_WRITEZIP                 = 53031;
  public static final int DICOM_EX_REPOS_READZIP                 = 53031;

  public static final int DICOM_EXCEPTION_MAPPING_DOC_NONEXIST     = 53250;

  public static final int DICOM_EXCEPTION_ANONYMITY_DOC_NONEXIST   = 53251;

  public static final int DICOM_EX_CT_RULE_NOT_FOUND               = 53252;
  
  /**
   * Of these codes only MISMATCHING_VR is mapped, to INVALID_VR; the others stand for themselves.
   */
  public static final int DICOM_EXCEPTION_MISSING_MAGIC      = 53400;
  public static final int DICOM_EXCEPTION_MISSING_HEADER     = 53402;
  public static final int DICOM_EXCEPTION_MISSING_ATTR       = 53404;
  public static final int DICOM_EXCEPTION_INVALID_VALUE      = 53406;
  public static final int DICOM_EXCEPTION_INVALID_VM         = 53410;
  public static final int DICOM_EXCEPTION_INVALID_VR         = 53412;
  public static final int DICOM_EXCEPTION_UNDEFINED_VALUE    = 53414;
  public static final int DICOM_EXCEPTION_UNSUPPORTED_VALUE  = 53430;
  public static final int DICOM_EXCEPTION_ATTR_TAG_DEFINER   = 53432;
  public static final int DICOM_EXCEPTION_NOT_DICOM          = 53434;
  public static final int DICOM_EXCEPTION_MISMATCHING_VR     = 53440;
  public static final int DICOM_EXCEPTION_NOT_SCALAR         = 53610;

  public static final int DICOM_EXCEPTION_PARSE_ERR             = 53408;

  /**
   * FAULT_VALUE, INVALID_LENGTH and NOT_STD_TAG all map to DICOM_EXCEPTION_PARSE_ERR, so one
   * preference for PARSE_ERR covers them.
   */
  public static final int DICOM_EXCEPTION_FAULT_VALUE           = 53450;
  public static final int DICOM_EXCEPTION_INVALID_LENGTH        = 53452;
  
  public static final int DICOM_EXCEPTION_NOT_STD_TAG           = 53454;
  
  public static final int DICOM_EXCEPTION_MISMATCHING_DATATYPE       = 53460;
  
  /**
   * Data-type codes: the length, value, range and character ones map to PARSE_ERR, and the two I/O
   * ones map to DICOM_EXCEPTION_IO. The assertion, object and cast ones map to
   * DICOM_EXCEPTION_INTERNAL, and DT_NULL_VALUE has no mapping entry.
   */
  public static final int DT_INVALID_LENGTH                  = 53470;
  public static final int DT_INVALID_VALUE                   = 53472;
  public static final int DT_OUT_OF_RANGE                    = 53474;
  public static final int DT_ILLEGAL_CHARACTER               = 53476;
  public static final int DT_INVALID_VALUE_LENGTH            = 53478;
  public static final int DT_IO_READ                         = 53480;
  public static final int DT_IO_WRITE                        = 53482;
  public static final int DT_NULL_VALUE                      = 53990;
  public static final int DT_ASSERTION_ERROR                 = 53592;
  public static final int DT_INVALID_OBJECT                  = 53594;
  public static final int DT_CLASS_CAST_EXCEPTION            = 53596;

  public static final int DICOM_EXCEPTION_NOT_AN_IMAGE          = 53500;
  public static final int DICOM_EXCEPTION_IMAGE_PROCESSING      = 53502;
  
  /**
   * DICOM_EX_CT_ATTR_INVALID maps to DICOM_EX_CT_ATTR_NOT_FOUND, the only mapping within this
   * group.
   */
  public static final int DICOM_EX_CT_ATTR_NOT_FOUND          = 53800;
  public static final int DICOM_EX_CT_ATTR_TOO_LONG           = 53801;
  
  public static final int DICOM_EX_CT_RECURSION_TOO_DEEP      = 53802;
  public static final int DICOM_EX_CT_ATTR_INVALID            = 53805;
  public static final int DICOM_EX_CT_LOG_WRITE_ERR           = 53810;
  /****************************************************************************/
  /* Locator path errors                                                      */
  /****************************************************************************/
  public static final int DICOM_EXCEPTION_LOCATOR_PATH          = 53820;
   /**
    * BAD_LOCATOR_PATH, LOCATOR_PATH_INUM and LOCATOR_PATH_SQ map to DICOM_EXCEPTION_LOCATOR_PATH;
    * LOCATOR_PATH_DUP is not mapped.
    */
   public static final int DICOM_EXCEPTION_BAD_LOCATOR_PATH      = 53822;
  public static final int DICOM_EXCEPTION_LOCATOR_PATH_INUM     = 53824;
  public static final int DICOM_EXCEPTION_LOCATOR_PATH_SQ       = 53826;
  public static final int DICOM_EXCEPTION_LOCATOR_PATH_DUP      = 53827;
  
  public static final int DICOM_EX_REPOS_TAG_NOT_IN_DICT        = 53127;
  
  /****************************************************************************/
  /* I/O errors                                                               */
  /****************************************************************************/
  public static final int DICOM_EXCEPTION_IO                 = 53900;
  /**
   * Like DT_IO_READ and DT_IO_WRITE, these three specific I/O codes map to DICOM_EXCEPTION_IO.
   */
  public static final int DICOM_EXCEPTION_IO_WRITE_FAILURE   = 53902;
  public static final int DICOM_EXCEPTION_IO_CREATE          = 53904;
  public static final int DICOM_EXCEPTION_IO_READ            = 53906;

  /****************************************************************************/
  /* SQL errors                                                               */
  /****************************************************************************/
  public static final int DICOM_EXCEPTION_SQL                = 53910;
  
  /****************************************************************************/
  /* XML errors                                                               */
  /****************************************************************************/
  
  public static final int DICOM_EXCEPTION_XML                = 53920;  //  Generic XML Error
  /**
   * Both map to DICOM_EXCEPTION_XML.
   */
  public static final int DICOM_EXCEPTION_XML_WRITE          = 53922;
  public static final int DICOM_EXCEPTION_XML_METADATA       = 53924;
  
  /****************************************************************************/
  /* XSLT errors                                                              */
  /****************************************************************************/
  
  public static final int DICOM_EXCEPTION_XSLT               = 53930;  //  Generic XSLT Error
  /**
   * GENERATE and TRANSFORM map to DICOM_EXCEPTION_XSLT; XSLT_INVALID is not mapped.
   */
  public static final int DICOM_EXCEPTION_XSLT_GENERATE      = 53934;
  public static final int DICOM_EXCEPTION_XSLT_TRANSFORM     = 53936;
  public static final int DICOM_EXCEPTION_XSLT_INVALID       = 53259;
  
  /****************************************************************************/
  /* Anonymization errors                                                     */
  /****************************************************************************/
  public static final int DICOM_EXCEPTION_ANONYMOUS          = 53940;
  /**
   * EXT_BLOB, UNKNOWN_REC_ID and BAD_REC all map to DICOM_EXCEPTION_INTERNAL, not to
   * DICOM_EXCEPTION_ANONYMOUS.
   */
  public static final int DICOM_EXCEPTION_EXT_BLOB           = 53942;

  public static final int DICOM_EXCEPTION_UNKNOWN_REC_ID     = 53944;
  public static final int DICOM_EXCEPTION_BAD_REC            = 53946;

  public static final int DICOM_EXCEPTION_UNIMPLEMENTED      = 53980;

  /****************************************************************************/
  /* Internal errors                                                          */
  /****************************************************************************/
  
  public static final int DICOM_EXCEPTION_INTERNAL           = 53990;
  /**
   * TO_IMPLEMENT maps to DICOM_EXCEPTION_INTERNAL; UNIMPLEMENTED above does not.
   */
  public static final int DICOM_EXCEPTION_TO_IMPLEMENT       = 53992;
  
  /**
   * s_exp_map sends this code to DICOM_EXCEPTION_INTERNAL.
   */
  public static final int DICOM_EXCEPTION_ASSERTION          = 53599;  // Assertion Error mapped to it

  /**
   * Kept exactly as given to the constructor; getErrorCode returns it unmapped.
   */
  protected int m_err_code;

  /**
   * Each constructor stores the code unchanged and passes the message and cause to Exception.
   */
  public DicomException( String message, Throwable cause, int code ) {
    super( message, cause );
    m_err_code = code;
  }

  public DicomException( Throwable cause, int code ) {
    super( cause );
    m_err_code = code;
  }

  public DicomException( String message, int code ) {
    super( message );
    m_err_code = code;
  }
/* Errors that the runtime preferences allow to ignore are only logged as warnings
   instead of being thrown */    
  public static void handleException(String message, int code, Logger log) throws DicomException 
  {    
    // The mapped value is only logged here, since canIgnoreException repeats the mapping itself.
    // Example: DT_OUT_OF_RANGE maps to PARSE_ERR. If the preferences allow PARSE_ERR the method
    // returns; otherwise it throws with code DT_OUT_OF_RANGE, so callers must handle both
    // outcomes.
    int mapCode = getMappedVal(code);
    log.finest("Mapped exp_code: " + mapCode); 
    if(canIgnoreException(code))
    {
       // The new Exception is never thrown; it only records the caller's stack in the warning.
       log.log(Level.WARNING,message, (new Exception()));
      return;
    }
    log.severe(message);
    throw new DicomException(message, code);        
  }
  
  /**
   * Same decision as handleException, but it throws the unchecked DicomRuntimeException, so
   * callers need no throws clause. The warning here carries no stack.
   */
  public static void handleRuntimeException(String message, int code, Logger log) 
  {
   
    if(canIgnoreException(code))
    {
      log.warning(message);
      return;
    }
    log.severe(message);
    throw new DicomRuntimeException(message, code);        
  }
  
  /**
   * Variant that keeps the cause: it is logged with the SEVERE record and attached to the thrown
   * exception, but dropped from the warning when the code can be ignored.
   */
  public static void handleException(String message, Throwable cause, int code, Logger log) throws DicomException 
  {
    if(canIgnoreException(code))
    {
      log.warning(message);
      return;
    }
    log.log(Level.SEVERE, message, cause);
    throw new DicomException(message, cause, code);    
  }

  public static void handleRuntimeException(String message, Throwable cause, int code, Logger log) 
  {
    if(canIgnoreException(code))
    {
      log.warning(message);
      return;
    }
    log.log(Level.SEVERE, message, cause);
    throw new DicomRuntimeException(message, cause, code);    
  }
  
  public int getErrorCode() {
    return m_err_code;
  }
  /**
   * Consults the preferences with the mapped code, so a preference for a category code covers
   * every code mapped to it.
   */
  public static boolean canIgnoreException(int exp_code)
  {
    if( DicomContext.getContext().getRuntimePref().canIgnoreException(DicomException.getMappedVal(exp_code)) )
      return true;
    return false;
  }

  /**
   * A single lookup with no chaining: DT_IO_READ yields DICOM_EXCEPTION_IO, while an unmapped code
   * such as DICOM_EXCEPTION_SQL comes back unchanged.
   */
  public static int getMappedVal(int exp_code)
  {
    if(s_exp_map.containsKey(new Integer(exp_code)))
      return s_exp_map.get(new Integer(exp_code));
    else
      return exp_code;
  }

  /**
   * Static initializers run in textual order, so this map exists before the block below fills it.
   * After class initialization the getters only read it.
   */
  private static HashMap<Integer,Integer> s_exp_map = new HashMap<Integer,Integer>(35);
    static {

      s_exp_map.put(new Integer(DICOM_EXCEPTION_MISMATCHING_VR), new Integer(DICOM_EXCEPTION_INVALID_VR));
    
      //parse err
    
      s_exp_map.put(new Integer(DICOM_EXCEPTION_FAULT_VALUE), new Integer(DICOM_EXCEPTION_PARSE_ERR));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_INVALID_LENGTH), new Integer(DICOM_EXCEPTION_PARSE_ERR));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_NOT_STD_TAG), new Integer(DICOM_EXCEPTION_PARSE_ERR));
      s_exp_map.put(new Integer(DT_INVALID_LENGTH), new Integer(DICOM_EXCEPTION_PARSE_ERR));
      s_exp_map.put(new Integer(DT_INVALID_VALUE), new Integer(DICOM_EXCEPTION_PARSE_ERR));
      s_exp_map.put(new Integer(DT_OUT_OF_RANGE), new Integer(DICOM_EXCEPTION_PARSE_ERR));
      s_exp_map.put(new Integer(DT_ILLEGAL_CHARACTER), new Integer(DICOM_EXCEPTION_PARSE_ERR));
      s_exp_map.put(new Integer(DT_INVALID_VALUE_LENGTH), new Integer(DICOM_EXCEPTION_PARSE_ERR)); 
    
      // a whole bunch of errors mapping to the internal error
      s_exp_map.put(new Integer(DT_ASSERTION_ERROR), new Integer(DICOM_EXCEPTION_INTERNAL));
      s_exp_map.put(new Integer(DT_INVALID_OBJECT), new Integer(DICOM_EXCEPTION_INTERNAL));
      s_exp_map.put(new Integer(DT_CLASS_CAST_EXCEPTION), new Integer(DICOM_EXCEPTION_INTERNAL));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_EXT_BLOB), new Integer(DICOM_EXCEPTION_INTERNAL));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_UNKNOWN_REC_ID), new Integer(DICOM_EXCEPTION_INTERNAL));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_BAD_REC), new Integer(DICOM_EXCEPTION_INTERNAL));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_ASSERTION), new Integer(DICOM_EXCEPTION_INTERNAL));
    
      // reading-writing special error
      s_exp_map.put(new Integer(DT_IO_READ), new Integer(DICOM_EXCEPTION_IO));
      s_exp_map.put(new Integer(DT_IO_WRITE), new Integer(DICOM_EXCEPTION_IO));
    
      s_exp_map.put(new Integer(DICOM_EXCEPTION_IO_CREATE), new Integer(DICOM_EXCEPTION_IO));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_IO_READ), new Integer(DICOM_EXCEPTION_IO));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_IO_WRITE_FAILURE), new Integer(DICOM_EXCEPTION_IO));
    
      // locator errors
      s_exp_map.put(new Integer(DICOM_EXCEPTION_BAD_LOCATOR_PATH), new Integer(DICOM_EXCEPTION_LOCATOR_PATH));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_LOCATOR_PATH_INUM), new Integer(DICOM_EXCEPTION_LOCATOR_PATH));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_LOCATOR_PATH_SQ), new Integer(DICOM_EXCEPTION_LOCATOR_PATH));
    
      // XML writing
      s_exp_map.put(new Integer(DICOM_EXCEPTION_XML_METADATA), new Integer(DICOM_EXCEPTION_XML));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_XML_WRITE), new Integer(DICOM_EXCEPTION_XML));
    
      s_exp_map.put(new Integer(DICOM_EXCEPTION_XSLT_GENERATE), new Integer(DICOM_EXCEPTION_XSLT));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_XSLT_TRANSFORM), new Integer(DICOM_EXCEPTION_XSLT));
      s_exp_map.put(new Integer(DICOM_EXCEPTION_ITEM_NOT_FOUND), new Integer(DICOM_EXCEPTION_INTERNAL));
    
      s_exp_map.put(new Integer(DICOM_EXCEPTION_TO_IMPLEMENT), new Integer(DICOM_EXCEPTION_INTERNAL));
    
      s_exp_map.put(new Integer(DICOM_EX_CT_ATTR_INVALID), new Integer(DICOM_EX_CT_ATTR_NOT_FOUND));
    }
}
