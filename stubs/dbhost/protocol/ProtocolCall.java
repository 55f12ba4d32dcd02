/*
 * Part of the database host stand-in. Stands in for a callable statement of the database's JDBC
 * driver (outside code) that calls a function or procedure of the DICOM protocol package:
 *   begin ? := ordsys.ord_dicom_protocol.NAME(?, ...); end;   (a function)
 *   begin ordsys.ord_dicom_protocol.NAME(?, ...); end;         (a procedure)
 * Every argument is a ? parameter; any other SQL is refused with an SQLException that names it.
 * The call sets the function result (parameter 1) and IN OUT arguments; DicomProtocol does the
 * work.
 */
package dbhost.protocol;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProtocolCall {

  private static final Pattern CALL = Pattern.compile(
    "\\s*begin\\s+(\\?\\s*:=\\s*)?ordsys\\.ord_dicom_protocol\\.(\\w+)\\s*\\(([\\s?,]*)\\)"
    + "\\s*;\\s*end\\s*;\\s*", Pattern.CASE_INSENSITIVE);

  private final Session m_session;
  private final String m_name;
  private final int m_first;
  // 1-based parameter values
  private final Object[] m_params;

  ProtocolCall(Session session, String sql) throws SQLException {
    Matcher m = CALL.matcher(sql);
    if (!m.matches())
      throw new SQLException("unknown SQL (the database host stand-in answers calls of"
                             + " ordsys.ord_dicom_protocol only): " + sql);
    m_session = session;
    m_name = m.group(2);
    m_first = m.group(1) == null ? 1 : 2;
    m_params = new Object[m_first + m.group(3).replaceAll("[^?]", "").length()];
  }

  private int index(int i) throws SQLException {
    if (i < 1 || i >= m_params.length)
      throw new SQLException("invalid parameter index " + i);
    return i;
  }

  /** OUT values are set by the call: the function result and IN OUT arguments. */
  public void registerOutParameter(int i, int sqlType) throws SQLException {
    index(i);
  }

  public void setString(int i, String value) throws SQLException {
    m_params[index(i)] = value;
  }

  public void setInt(int i, int value) throws SQLException {
    m_params[index(i)] = value;
  }

  public void setArray(int i, Array value) throws SQLException {
    m_params[index(i)] = value == null ? null : value.getArray();
  }

  public boolean execute() throws SQLException {
    m_session.checkOpen();
    Object[] args = Arrays.copyOfRange(m_params, m_first, m_params.length);
    Object result;
    synchronized (m_session.db) {
      result = DicomProtocol.call(m_session, m_name, args);
    }
    System.arraycopy(args, 0, m_params, m_first, args.length);
    if (m_first == 2)
      m_params[1] = result;
    return false;
  }

  public Object getObject(int i) throws SQLException {
    return m_params[index(i)];
  }

  public String getString(int i) throws SQLException {
    Object v = getObject(i);
    return v == null ? null : v.toString();
  }

  public int getInt(int i) throws SQLException {
    Object v = getObject(i);
    return v == null ? 0 : ((Number) v).intValue();
  }

  public void close() {
  }
}
