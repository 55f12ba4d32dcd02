/*
 * Stand-in for the Oracle JDBC driver's array type descriptor (outside code, not available
 * here): names the SQL collection type (e.g. ORDSYS.ORD_STR_LIST) an oracle.sql.ARRAY belongs
 * to. Without a database the name is taken as given.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {

  private final String m_name;

  private ArrayDescriptor(String name) {
    m_name = name;
  }

  /** Returns the descriptor of the named SQL collection type. */
  public static ArrayDescriptor createDescriptor(String name, Connection conn)
      throws SQLException {
    if (name == null || name.trim().length() == 0)
      throw new SQLException("missing array type name");
    return new ArrayDescriptor(name.trim());
  }

  String getName() {
    return m_name;
  }
}
