/*
 * Turns engine failures and service-level error keys into checked exceptions whose messages come
 * from the localized resource bundle through DicomServMessages. The Throwable factory dispatches
 * on the exception type. DicomException and DicomRuntimeException go through getErrorMessage,
 * which maps the numeric code to a bundle key and, for locator-related keys, keeps the engine
 * message as the offending locator. The string-key factories build messages directly for checks
 * done in the service itself, and getErrorLocator exposes the kept locator or null.
 */
package oracle.ord.dicom.client;

import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

/**
 * This class describes an exception thrown by DicomService.
 */

public class DicomServiceException extends Exception
{
  /**
   * These select how getErrorMessage reads the error code; ASS casts nothing and keeps the default
   * code.
   */
  private static final int EXC = 0;
  private static final int REX = 1;
  private static final int ASS = 2;

  // Logger
  private static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.client.DicomService");

  // Argument of the error message, e.g. the offending locator
  private String m_errArg = null;

  private static DicomServMessages s_message =
                  new DicomServMessages();


  private DicomServiceException(String errorMessage)
  {
    super(errorMessage);
  }

  private DicomServiceException(String errorMessage,
                                   Throwable originatingException)
  {
    super(errorMessage, originatingException);
  }

  /**
   * Only this constructor records an error argument, so getErrorLocator can be non-null only for
   * exceptions built through it.
   */
  private DicomServiceException(String errorMessage, String errorArg,
                                   Throwable originatingException)
  {
    super(errorMessage, originatingException);
    m_errArg = errorArg;
  }

  /**
   * Example: a DicomException whose mapped code keys to DCM_LOCATOR_PATH_MALFORMED, and whose
   * message is the bad locator string, yields that string both as {0} and as the error argument.
   * An unknown code gives DCM_UNRECOVERABLE with the raw code as {0}.
   */
  private static ErrorInfo getErrorMessage(Throwable t, int code)
  {
    String errMsg = null;
    int errCode = 53016; 
    if(code == EXC)
      errCode = ((DicomException)t).getErrorCode();
    else if (code == REX)
      errCode = ((DicomRuntimeException)t).getErrorCode();
    // The bundle key is looked up by the mapped code, while the unrecoverable message reports the
    // original errCode.
    int mappedErrCode = DicomException.getMappedVal(errCode);
    String resBundleKey = s_message.getResBundleKey(mappedErrCode);
    if(resBundleKey != null)
    {
      if(resBundleKey.equals("DCM_UNRECOVERABLE"))
      {
        Throwable tCause = t.getCause();
        // An assertion caused by a ClassCastException is reported as a failed value read for the
        // locator in t's message rather than as an unrecoverable error.
        if(tCause != null && tCause instanceof DicomAssertion)
        {
          String errArg = t.getMessage();
          Throwable rootCause = tCause.getCause();
          if(rootCause != null && rootCause instanceof ClassCastException)
          {
             errMsg = s_message.getMessage(
                       "DCM_ATTR_INVALID",
                       errArg);
             return new ErrorInfo(errMsg, errArg);                  
          }
        }
        errMsg = s_message.getMessage(resBundleKey,
                                          String.valueOf(errCode)); 
        return new ErrorInfo(errMsg, null);                   
      }
      else if(resBundleKey.equals("DCM_ATTR_NOT_SCALAR")   ||
               resBundleKey.equals("DCM_LOCATOR_PATH_MALFORMED") ||
               resBundleKey.equals("DCM_ATTR_INVALID"))
      {
        String errArg = t.getMessage();        
        errMsg = s_message.getMessage(resBundleKey, errArg);
        return new ErrorInfo(errMsg, errArg);
      }
      else
      {
        errMsg = s_message.getMessage(resBundleKey);
        return new ErrorInfo(errMsg, null);        
      }
    }
    else  // no resource bundle key for this error code
    {
      errMsg = s_message.getMessage("DCM_UNRECOVERABLE",
                                       String.valueOf(errCode)); 
      return new ErrorInfo(errMsg, null);
    }    
  }

  /**
   * DicomException is tested first, then OutOfMemoryError, then DicomRuntimeException. Anything
   * unmatched, including other RuntimeExceptions, becomes DCM_UNRECOVERABLE with t kept as the
   * cause.
   */
  static DicomServiceException createDicomServiceException(Throwable t)
  {
    DicomServiceException interfaceException = null;
    ErrorInfo errInfo = null;
    if (t instanceof DicomException)
    {    
      errInfo = getErrorMessage(t, EXC);
      interfaceException = new DicomServiceException(
                                   errInfo.getErrorMessage(),
                                   errInfo.getErrorArg(),
                                   t);
    } else if (t instanceof java.lang.OutOfMemoryError)
    {
      String errMsg = null;
      // An OutOfMemoryError whose top stack frame is a method named inflateBytes is reported as a
      // binary parse error rather than as unrecoverable. The length check guards against an empty
      // stack trace.
      if (t.getStackTrace().length > 0 &&
          t.getStackTrace()[0].getMethodName().equals("inflateBytes"))
      {
        errMsg = s_message.getMessage("DCM_BIN_PARSE_ERROR");
      }
      else
      {
        errMsg = s_message.getMessage("DCM_UNRECOVERABLE");
      }
      interfaceException = new DicomServiceException(
                                   errMsg,
                                   t);
    } else if (t instanceof DicomRuntimeException)
    {
      errInfo = getErrorMessage(t, REX);
      interfaceException = new DicomServiceException(
                                   errInfo.getErrorMessage(),
                                   errInfo.getErrorArg(),
                                   t);
    }
    else
    {
      String errMsg = s_message.getMessage(
                                      "DCM_UNRECOVERABLE");
      interfaceException = new DicomServiceException(
                                   errMsg,
                                   t);
    }
    return interfaceException;
  }

  static DicomServiceException createDicomServiceException(String errorCode,
                                                           Throwable t)
  {
    String errMsg = s_message.getMessage(errorCode);
    DicomServiceException interfaceException = new DicomServiceException(
                                   errMsg,
                                   t);
    return interfaceException;
  }

  /**
   * Keeps errArg as the locator; for example, DicomTagService passes the first composite tag with
   * DCM_ATTR_NOT_SCALAR.
   */
  static DicomServiceException createDicomServiceException(String errorCode,
                                                           String errArg)
  {
    String errMsg = s_message.getMessage(errorCode, errArg);
    DicomServiceException interfaceException = new DicomServiceException(
                                   errMsg,
                                   errArg,
                                   null);
    return interfaceException;
  }

  /**
   * Fills {0} and {1}, with no cause and no locator; checkCompatibility uses it for version
   * mismatches.
   */
  static DicomServiceException createDicomServiceException(
    String errorCode, String errArg0, String errArg1)
  {
    String errMsg = s_message.getMessage(errorCode, new String[]{
      errArg0, errArg1 });
    DicomServiceException interfaceException = new DicomServiceException(
                                   errMsg,
                                   null);
    return interfaceException;
  }

  static DicomServiceException createDicomServiceException(String errorCode)
  {
    String errMsg = s_message.getMessage(errorCode);
    DicomServiceException interfaceException = new DicomServiceException(
                                   errMsg,
                                   null);
    return interfaceException;
  }
  
  public String getErrorLocator()
  {
    return m_errArg;
  }
  
  /**
   * Pairs a formatted message with its locator so getErrorMessage can return both.
   */
  private static class ErrorInfo
  {
    private String m_errMsg;
    private String m_errArg;
    
    ErrorInfo(String errMsg, String errArg)
    {
      m_errMsg = errMsg;
      m_errArg = errArg;
    }
    
    String getErrorMessage()
    {
      return m_errMsg;
    }
    
    String getErrorArg()
    {
      return m_errArg;
    }
  }
}
