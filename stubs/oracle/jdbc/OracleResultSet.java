/*
 * Stand-in for the Oracle JDBC driver's result set interface (outside code, not available
 * here): a ResultSet that can return a column as an oracle.sql.CLOB.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

public interface OracleResultSet extends ResultSet {

  /** Returns the named column of the current row as a CLOB (null for SQL NULL). */
  CLOB getCLOB(String columnName) throws SQLException;
}
