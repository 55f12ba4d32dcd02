package oracle.ord.dicom.engine;

/** Runtime exception carrying an error code.
 */
public class DicomRuntimeException extends RuntimeException {
  protected int     err_code_;

 /** Add an error_code parameter to the base runtime exception */
  public DicomRuntimeException( String message, Throwable cause, int err_code_ ) {
    super( message, cause );
    this.err_code_ = err_code_;
  }

 /** Add an error_code parameter to the base runtime exception */
  public DicomRuntimeException( Throwable cause, int err_code_ ) {
    super( "", cause );
    this.err_code_ = err_code_;
  }

  /** Add an error_code parameter to the base runtime exception */
  public DicomRuntimeException( String message, int err_code_ ) {
    super( message );
    this.err_code_ = err_code_;
  }
  
  public int getErrorCode() {
    return err_code_;
  }
}
