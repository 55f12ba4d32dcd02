/*
 * Stand-in for the Oracle JDBC driver's callable statement interface (outside code, not
 * available here): a CallableStatement with the Oracle prepared-statement extras (setCLOB).
 */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement
    extends OraclePreparedStatement, CallableStatement {
}
