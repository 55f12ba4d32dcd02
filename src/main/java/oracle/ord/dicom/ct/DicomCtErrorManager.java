package oracle.ord.dicom.ct;

import java.util.logging.ErrorManager;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomRuntimeException;

/*
@Barrelcode 
  Error handler for the logging infrastructure
#ENDBARRELCODE
*/

class DicomCtErrorManager extends ErrorManager
{
  // use the oracle util Logger
  private static Logger s_logger = 
    Logger.getLogger("oracle.ord.dicom.ct.DicomCtValidator");

  /*
  @Barrelcode 
   Handles the exception happened during logging the
   conformance validation result. 
  #ENDBARRELCODE
  */
  public void error(String msg, Exception ex, int code) 
  {
    throw new DicomRuntimeException(
          "error logging conformance validation messages: " + msg,
          ex,
          code);
  }

}
