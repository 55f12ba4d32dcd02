/*
 * Stand-in for the Oracle JDBC driver's ARRAY type (outside code, not available here): a SQL
 * collection value held in memory as a Java array (e.g. String[] or BigDecimal[]). getArray
 * returns a copy of the same array type; what nothing calls throws
 * SQLFeatureNotSupportedException.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

public class ARRAY implements java.sql.Array {

  private final ArrayDescriptor m_desc;
  private Object m_elements;

  /**
   * Creates a collection of the type described by type holding a copy of elements, which must
   * be a Java array (null gives an empty collection).
   */
  public ARRAY(ArrayDescriptor type, Connection conn, Object elements) throws SQLException {
    if (type == null)
      throw new SQLException("missing array descriptor");
    if (elements == null)
      elements = new Object[0];
    if (!elements.getClass().isArray())
      throw new SQLException("elements of " + type.getName() + " must be an array, not "
                             + elements.getClass().getName());
    m_desc = type;
    m_elements = copy(elements, 0, java.lang.reflect.Array.getLength(elements));
  }

  public String getBaseTypeName() throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY.getBaseTypeName is not supported here");
  }

  public int getBaseType() throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY.getBaseType is not supported here");
  }

  public Object getArray() throws SQLException {
    Object e = elements();
    return copy(e, 0, java.lang.reflect.Array.getLength(e));
  }

  public Object getArray(Map<String, Class<?>> map) throws SQLException {
    return getArray();
  }

  public Object getArray(long index, int count) throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY.getArray is not supported here");
  }

  public Object getArray(long index, int count, Map<String, Class<?>> map)
      throws SQLException {
    return getArray(index, count);
  }

  public ResultSet getResultSet() throws SQLException {
    throw new SQLFeatureNotSupportedException("ARRAY result sets need a database");
  }

  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
    return getResultSet();
  }

  public ResultSet getResultSet(long index, int count) throws SQLException {
    return getResultSet();
  }

  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map)
      throws SQLException {
    return getResultSet();
  }

  public synchronized void free() throws SQLException {
    m_elements = null;
  }

  private synchronized Object elements() throws SQLException {
    if (m_elements == null)
      throw new SQLException("ARRAY of " + m_desc.getName() + " has been freed");
    return m_elements;
  }

  private static Object copy(Object array, int start, int count) {
    Object r = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), count);
    System.arraycopy(array, start, r, 0, count);
    return r;
  }
}
