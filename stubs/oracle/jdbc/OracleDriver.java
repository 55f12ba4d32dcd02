/*
 * Stand-in for the Oracle JDBC driver class (outside code, not available here). Only the
 * in-server "default connection" is used by this library; there is no database session here,
 * so asking for it fails with an SQLException.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleDriver {

  public OracleDriver() {
  }

  /**
   * Returns the connection of the database session the code runs in. Outside a database there
   * is no such session, so this always throws.
   */
  public Connection defaultConnection() throws SQLException {
    throw new SQLException(
      "no default database connection: not running inside a database session");
  }
}
