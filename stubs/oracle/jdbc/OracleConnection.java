/*
 * Stand-in for the Oracle JDBC driver's connection interface (outside code, not available
 * here). The callers use only the standard java.sql.Connection members.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
