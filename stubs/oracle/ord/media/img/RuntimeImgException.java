/*
 * Stand-in for the imaging library's unchecked exception (outside code, not available here):
 * a RuntimeException with a numeric error code, convertible to the checked ImgException.
 */
package oracle.ord.media.img;

public class RuntimeImgException extends RuntimeException {

  private final int errorCode;

  public RuntimeImgException(int errorCode) {
    super(ImgException.messageFor(errorCode));
    this.errorCode = errorCode;
  }

  public RuntimeImgException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public RuntimeImgException(String message, int errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /** The same error as a checked ImgException, with this exception as its cause. */
  public ImgException getImgException() {
    return new ImgException(getMessage(), errorCode, this);
  }
}
