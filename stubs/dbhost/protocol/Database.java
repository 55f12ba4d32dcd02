/*
 * Part of the database host stand-in. Stands in for a database that has the DICOM protocol
 * package (ordsys.ord_dicom_protocol) installed (outside code, not available here): one
 * in-memory database per connect target within the JVM, with its user account, its protocol
 * documents and its table of DICOM objects.
 *
 * The first connection to a database makes its user and password the database's account; later
 * connections must give them again (the user name ignores case). A protocol document is read,
 * when a session first asks for it, from the file of that name in the folder the system property
 * dbhost.documents names, else the working directory (see ProtocolDocument for its form). Each
 * call of the package changes the table at once: there is no transaction to commit or roll back.
 */
package dbhost.protocol;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.sql.BLOB;

public final class Database {

  // jdbc:oracle:thin:[user/password]@target, jdbc:oracle:oci8:[user/password]@[target] (or oci)
  private static final Pattern URL =
    Pattern.compile("jdbc:oracle:(?:thin|oci8?):(?:([^/@]*)/([^@]*))?@(.*)");

  private static final Map<String, Database> s_databases = new HashMap<String, Database>();

  private String m_user;
  private String m_password;
  private final Map<String, ProtocolDocument> m_documents =
    new HashMap<String, ProtocolDocument>();
  // the DICOM objects by SOP Instance UID, in check-in order
  final Map<String, Stored> objects = new LinkedHashMap<String, Stored>();

  /** A stored DICOM object: its bytes and, once processed, its indexed attribute values. */
  static final class Stored {
    final BLOB content = new BLOB();
    Map<String, List<String>> attrs;
  }

  /**
   * Opens a session on the database the URL names, as the user and password in the URL or in
   * the properties "user" and "password".
   */
  public static Connection connect(String url, Properties info) throws SQLException {
    Matcher m = URL.matcher(url);
    if (!m.matches())
      throw new SQLException("not a database URL of the form jdbc:oracle:thin:@target: " + url);
    String user = m.group(1) != null ? m.group(1) : info.getProperty("user");
    String password = m.group(1) != null ? m.group(2) : info.getProperty("password");
    if (user == null || user.trim().length() == 0)
      throw new SQLException("no user name given for " + url);
    Database db;
    synchronized (s_databases) {
      db = s_databases.get(m.group(3).trim());
      if (db == null)
        s_databases.put(m.group(3).trim(), db = new Database());
    }
    db.logon(user.trim().toUpperCase(Locale.ROOT), password == null ? "" : password);
    return Jdbc.proxy(OracleConnection.class, new Session(db));
  }

  private synchronized void logon(String user, String password) throws SQLException {
    if (m_user == null) {
      m_user = user;
      m_password = password;
    }
    if (!m_user.equals(user) || !m_password.equals(password))
      throw new SQLException("ORA-01017: invalid username/password; logon denied");
  }

  synchronized ProtocolDocument document(String name) throws SQLException {
    ProtocolDocument doc = m_documents.get(name);
    if (doc == null) {
      File f = new File(System.getProperty("dbhost.documents", "."), name);
      m_documents.put(name, doc = ProtocolDocument.read(f));
    }
    return doc;
  }
}
