/*
 * Part of the database host stand-in. Stands in for a connection of the database's JDBC driver
 * (outside code): a session on one in-memory Database, whose statements are calls of the DICOM
 * protocol package (see ProtocolCall). Each call's changes are kept at once (see Database), so
 * commit and the auto-commit setting change nothing. Its protocol document is chosen with
 * ordsys.ord_dicom_protocol.setProtocolDocument.
 */
package dbhost.protocol;

import java.sql.CallableStatement;
import java.sql.SQLException;

final class Session {

  final Database db;
  ProtocolDocument protocol;
  private boolean m_closed = false;

  Session(Database db) {
    this.db = db;
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    checkOpen();
    return Jdbc.proxy(CallableStatement.class, new ProtocolCall(this, sql));
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    checkOpen();
  }

  public void commit() throws SQLException {
    checkOpen();
  }

  public synchronized void close() {
    m_closed = true;
  }

  public synchronized boolean isClosed() {
    return m_closed;
  }

  public boolean isValid(int timeout) {
    return !isClosed();
  }

  synchronized void checkOpen() throws SQLException {
    if (m_closed)
      throw new SQLException("connection is closed");
  }
}
