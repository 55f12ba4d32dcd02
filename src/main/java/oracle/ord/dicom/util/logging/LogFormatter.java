package oracle.ord.dicom.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A convenience wrapper that adds some better formatting to the built-in Formatter class.
 * 
 */
public class LogFormatter extends Formatter {

  /**
   * Represents fields in a LogRecord that are available to the formatter.
   * 
   * The <code>toString()</code> method can be used to get the format string to pass to
   * java.util.Formatter for substitution of that field (the field is assumed to
   * be a String).
   * 
   */
  public enum Field {
    Level(1), LoggerName(2), Message(3), Date(4), ResourceBundleName(5),
    SequenceNumber(6), SourceClass(7), SourceMethod(8), ThreadID(9), Exception(10); 
    
    private final String fmt;
    
    Field(int index) {
      fmt = "%" + index + "$s";
    }
    
    @Override
    public String toString() {
      return fmt;
    }
  }
  
  /**
   * Constructor.
   * 
   * @param dateFormat The date format to use
   * @param format The format string, which uses MessageFormat rules.
   *        Represent any available value in the LogRecord by adding an
   *        index value corresponding to that field's ordinal value in the
   *        <code>Fields</code> enumeration. See <code>toString()</code> in the
   *        enumeration for more information.
   */
  public LogFormatter(DateFormat dateFormat, String format) {
    formatString = MessageFormat.format(
      format,
      Field.Level,
      Field.LoggerName,
      Field.Message,
      Field.Date, 
      Field.ResourceBundleName,
      Field.SequenceNumber,
      Field.SourceClass,
      Field.SourceMethod,
      Field.ThreadID,
      Field.Exception
    );
    this.dateFormat = dateFormat;
  }
  
  /**
   * Constructor.
   * 
   * @param dateFormat The date format to use
   * @param format The format string. Represent any available value in the LogRecord
   *        by adding an index value (e.g. "%1$s") corresponding to that field's
   *        ordinal value in the Fields enumeration. See <code>toString()</code>
   *        in the enumeration for more information.
   */
  public LogFormatter(DateFormat dateFormat, Object...format) {
    StringBuilder f = new StringBuilder();
    for (Object o : format) {
      f.append(o.toString());
    }
    formatString = f.toString();
    this.dateFormat = dateFormat;
  }
  
  /**
   * See <code>Formatter.format(LogRecord)</code>. This implementation formats
   * the fields according to the java.util.Formatter format string.
   */
  @Override
  public String format(LogRecord record) {
    return String.format(formatString, fields(record));
  }

  private final String formatString;
  private final DateFormat dateFormat;

  private static final Object[] empty = new Object[] { };
  
  private Object[] fields(LogRecord r) {
    if (r == null) {
      return empty;
    }
    return new String[] {
      r.getLevel().getName(),
      r.getLoggerName(),
      getMessage(r),
      getDate(r),
      r.getResourceBundleName(),
      Long.valueOf(r.getSequenceNumber()).toString(),
      r.getSourceClassName(),
      r.getSourceMethodName(),
      Integer.valueOf(r.getThreadID()).toString(),
      getThrown(r)
    };
  }

  private static String getMessage(LogRecord r) {
    String msg = r.getMessage();
    Object[] params = r.getParameters();
    if (msg == null || params == null || params.length == 0) {
      return msg;
    }
    return MessageFormat.format(msg, params);
  }
  
  private String getDate(LogRecord r) {
    return dateFormat.format(new Date(r.getMillis())); 
  }

  private String getThrown(LogRecord r) {
    Throwable t = r.getThrown();
    if (t == null) return "";
    
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  }
}
