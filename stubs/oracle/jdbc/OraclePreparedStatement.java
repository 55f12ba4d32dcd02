/*
 * Stand-in for the Oracle JDBC driver's prepared statement interface (outside code, not
 * available here): a PreparedStatement that can also bind an oracle.sql.CLOB.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.CLOB;

public interface OraclePreparedStatement extends PreparedStatement {

  /** Binds a CLOB to the 1-based parameter index. */
  void setCLOB(int parameterIndex, CLOB clob) throws SQLException;
}
