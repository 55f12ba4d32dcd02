package oracle.ord.dicom.util.parsing;

/**
 * The base of the exceptions that a {@link Parser} throws when its input
 * cannot be parsed.
 */
public class ParseException extends Exception {
  public ParseException() {
    super();
  }

  public ParseException(final String message) {
    super(message);
  }

  public ParseException(final Throwable cause) {
    super(cause);
  }

  public ParseException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
