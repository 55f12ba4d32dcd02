/*
 * Stand-in for the Oracle JDBC driver class (outside code, not available here). The in-server
 * "default connection" has no database session here, so asking for it fails with an
 * SQLException, as does the in-server URL jdbc:oracle:kprb:. As a java.sql.Driver, registered
 * with DriverManager when the class loads, it hands the other jdbc:oracle: URLs
 * (jdbc:oracle:thin:[user/password]@target, jdbc:oracle:oci8:[user/password]@[target]) to the
 * database host stand-in, dbhost.protocol.Database: one in-memory database per target.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import dbhost.protocol.Database;

public class OracleDriver implements Driver {

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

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

  /** Returns null for a URL that is not this driver's, as DriverManager expects. */
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    if (url.startsWith("jdbc:oracle:kprb:"))
      return defaultConnection();
    return Database.connect(url, info);
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:oracle:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("no parent logger");
  }
}
