/*
 * Part of the database host stand-in (for the search filters of the DICOM protocol package's
 * findDicom, outside code). A filter is a tag of 8 hex digits, an operator and a value (spaces
 * at the ends of the value aside):
 *   TTTTTTTTEQvalue, TTTTTTTT=value   a stored value is like the value
 *   TTTTTTTTLKvalue                   the same: as SQL LIKE, % any run of characters, _ any one
 *   TTTTTTTTBTfromto                  a range, from and to of equal length (dates: 8 digits
 *                                     each), a bound of zeros being open
 * An empty value passes every object (the attribute is only to be returned). An attribute with
 * several values passes if one of them does.
 */
package dbhost.protocol;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Filter {

  private static final Pattern FORM =
    Pattern.compile("([0-9A-Fa-f]{8})(=|EQ|LK|BT)(.*)", Pattern.DOTALL);

  final String tag;
  final String op;
  final String value;

  Filter(String text) throws SQLException {
    Matcher m = FORM.matcher(text == null ? "" : text);
    if (!m.matches())
      throw new SQLException("bad search filter '" + text + "': expected TTTTTTTT=value or"
                             + " TTTTTTTT{EQ|LK|BT}value");
    tag = m.group(1).toUpperCase();
    op = m.group(2);
    value = m.group(3).trim();
    if (op.equals("BT") && value.length() % 2 != 0)
      throw new SQLException("bad range in search filter '" + text + "'");
  }

  boolean passes(List<String> values) {
    if (value.length() == 0)
      return true;
    String from = value.substring(0, value.length() / 2);
    String to = value.substring(value.length() / 2);
    for (String v : values) {
      if (!op.equals("BT") && v.matches(like(value)))
        return true;
      if (op.equals("BT") && (from.matches("0*") || v.compareTo(from) >= 0)
          && (to.matches("0*") || v.compareTo(to) <= 0))
        return true;
    }
    return false;
  }

  // SQL LIKE as a regular expression
  private static String like(String pattern) {
    StringBuilder sb = new StringBuilder();
    for (String part : pattern.split("(?=[%_])|(?<=[%_])")) {
      sb.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
    }
    return sb.toString();
  }
}
