/*
 * Stand-in for the Oracle JDBC driver's type-code constants (outside code, not available here).
 * Codes that java.sql.Types also has take its values; CURSOR (a ref cursor out parameter,
 * returned as a ResultSet) has no standard code and gets a value distinct from all of them.
 */
package oracle.jdbc;

import java.sql.Types;

public class OracleTypes {

  public static final int VARCHAR = Types.VARCHAR;

  public static final int BLOB = Types.BLOB;

  public static final int CURSOR = -10;

  private OracleTypes() {
  }
}
