/*
 * Part of the database host stand-in (for the database's JDBC driver, outside code). proxy makes
 * a JDBC interface (connection, callable statement, result set) out of an object of the stand-in
 * that has the members the callers use, as public methods of the same signature; every other
 * member is refused with SQLFeatureNotSupportedException. Cursor is the result set of a REF CURSOR
 * that a package function returns: rows of VARCHAR2 columns, read forward, 1-based.
 */
package dbhost.protocol;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

final class Jdbc {

  private Jdbc() {
  }

  static <T> T proxy(Class<T> type, Object impl) {
    return type.cast(Proxy.newProxyInstance(Jdbc.class.getClassLoader(), new Class<?>[] { type },
      (self, m, args) -> {
        if (m.getName().equals("equals") && m.getParameterCount() == 1)
          return self == args[0];
        Method own;
        try {
          own = impl.getClass().getMethod(m.getName(), m.getParameterTypes());
        } catch (NoSuchMethodException e) {
          throw new SQLFeatureNotSupportedException(type.getSimpleName() + "." + m.getName()
                                                    + " is not supported here");
        }
        try {
          return own.invoke(impl, args);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }));
  }

  static ResultSet cursor(List<String[]> rows) {
    return proxy(ResultSet.class, new Cursor(rows));
  }

  static final class Cursor {

    private final List<String[]> m_rows;
    private int m_row = -1;
    private boolean m_closed = false;

    Cursor(List<String[]> rows) {
      m_rows = rows;
    }

    public boolean next() throws SQLException {
      checkOpen();
      if (m_row < m_rows.size())
        m_row++;
      return m_row < m_rows.size();
    }

    public String getString(int column) throws SQLException {
      checkOpen();
      if (m_row < 0 || m_row >= m_rows.size())
        throw new SQLException("no current row");
      String[] row = m_rows.get(m_row);
      if (column < 1 || column > row.length)
        throw new SQLException("invalid column index " + column + " (the cursor has "
                               + row.length + " columns)");
      return row[column - 1];
    }

    public void close() {
      m_closed = true;
    }

    public boolean isClosed() {
      return m_closed;
    }

    private void checkOpen() throws SQLException {
      if (m_closed)
        throw new SQLException("result set is closed");
    }
  }
}
