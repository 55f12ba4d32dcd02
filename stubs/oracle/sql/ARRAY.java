/*
 * Stand-in for the Oracle JDBC driver's ARRAY type (outside code, not available here): a SQL
 * collection value held in memory as a Java array (e.g. String[] or BigDecimal[]). getArray
 * returns a copy of the same array type. Indexes are 1-based as in java.sql.Array.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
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

  /** Returns the SQL type name of the elements, judged from the Java element type. */
  public String getBaseTypeName() throws SQLException {
    int t = getBaseType();
    if (t == Types.VARCHAR)
      return "VARCHAR2";
    if (t == Types.NUMERIC)
      return "NUMBER";
    return elements().getClass().getComponentType().getName();
  }

  /** Returns the java.sql.Types code of the elements, judged from the Java element type. */
  public int getBaseType() throws SQLException {
    Class<?> c = elements().getClass().getComponentType();
    if (c == String.class)
      return Types.VARCHAR;
    if (c == BigDecimal.class || (c.isPrimitive() && c != boolean.class && c != char.class)
        || Number.class.isAssignableFrom(c))
      return Types.NUMERIC;
    return Types.JAVA_OBJECT;
  }

  public Object getArray() throws SQLException {
    Object e = elements();
    return copy(e, 0, java.lang.reflect.Array.getLength(e));
  }

  public Object getArray(Map<String, Class<?>> map) throws SQLException {
    return getArray();
  }

  /** Returns count elements starting at the 1-based index (fewer at the end). */
  public Object getArray(long index, int count) throws SQLException {
    Object e = elements();
    int len = java.lang.reflect.Array.getLength(e);
    if (index < 1 || index > (long) len + 1 || count < 0)
      throw new SQLException("invalid index " + index + " / count " + count
                             + " for array of length " + len);
    int start = (int) (index - 1);
    return copy(e, start, Math.min(count, len - start));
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
