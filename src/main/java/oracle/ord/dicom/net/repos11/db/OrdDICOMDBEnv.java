package oracle.ord.dicom.net.repos11.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;

/**
 * The environment of the repository adapter's database backend: the JDBC URL, the database
 * user and password, and the protocol document (a configuration document in the database that
 * names the searchable attributes and their types, and says whether WADO links and previews
 * are set up).
 *
 * Connections are opened through DriverManager for the URL, with auto-commit off; each one
 * chooses the protocol document for its session. The search, store and update connections are
 * kept and handed out again until they are closed (the store connection is closed by
 * OrdDICOMDBStore.close; the update thread never closes its connection).
 *
 * Two environments are equal when the protocol document, URL, user and password are.
 */
public class OrdDICOMDBEnv {

  private static final Logger logger =
    Logger.getLogger("oracle.ord.dicom.net.repos11.db.OrdDICOMDBEnv");

  private static final String SET_PROTOCOL =
    "begin ordsys.ord_dicom_protocol.setProtocolDocument(?); end;";
  private static final String GET_ATTRIBUTES =
    "begin ? := ordsys.ord_dicom_protocol.getProtocolAttributes(); end;";
  private static final String IS_WADO_DEFINED =
    "begin ? := ordsys.ord_dicom_protocol.isWADOLinkDefined(); end;";
  private static final String IS_PREVIEW_DEFINED =
    "begin ? := ordsys.ord_dicom_protocol.isPreviewDefined(); end;";
  private static final String GET_AVAILABILITY =
    "begin ? := ordsys.ord_dicom_protocol.getInstanceAvailability(?); end;";

  static {
    // Registers the driver with DriverManager where it does not register itself
    try {
      Class.forName("oracle.jdbc.OracleDriver");
    } catch (Throwable t) {
      logger.log(Level.FINE, "JDBC driver class not loaded", t);
    }
  }

  private final String m_doc_name;
  private final String m_url;
  private String m_user;
  private String m_pw;
  private Map<String, String> m_tag_type;
  private boolean m_wado_defined;
  private boolean m_preview_defined;
  private OracleConnection m_search_conn = null;
  private OracleConnection m_store_conn = null;
  private OracleConnection m_update_conn = null;

  /**
   * Connects as user and reads the protocol document's attributes and settings.
   *
   * @throws SQLException if the database cannot be reached, refuses the user, or has no such
   *         protocol document
   */
  public OrdDICOMDBEnv(String protocolDocName, String url, String user, String pw)
    throws SQLException {
    if (protocolDocName == null || url == null) {
      throw new SQLException("missing protocol document name or database URL");
    }
    m_doc_name = protocolDocName;
    m_url = url;
    m_user = user;
    m_pw = pw;
    OracleConnection conn = open(user, pw);
    try {
      loadProtocol(conn);
    } catch (SQLException e) {
      closeQuietly(conn);
      throw e;
    }
    m_search_conn = conn;
  }

  // A copy of the settings, without connections
  private OrdDICOMDBEnv(OrdDICOMDBEnv env) {
    synchronized (env) {
      m_doc_name = env.m_doc_name;
      m_url = env.m_url;
      m_user = env.m_user;
      m_pw = env.m_pw;
      m_tag_type = env.m_tag_type;
      m_wado_defined = env.m_wado_defined;
      m_preview_defined = env.m_preview_defined;
    }
  }

  /** Returns an equal environment with connections of its own (opened when asked for). */
  public OrdDICOMDBEnv duplicate() {
    return new OrdDICOMDBEnv(this);
  }

  /** Returns the searchable attributes (tag, e.g. "00100010") and their types, e.g. "date". */
  public synchronized Map<String, String> getTagType() {
    return m_tag_type;
  }

  public synchronized boolean isWADOLinkDefined() {
    return m_wado_defined;
  }

  public synchronized boolean isPreviewDefined() {
    return m_preview_defined;
  }

  /** Returns the search connection, or null (logged) if none can be opened. */
  public synchronized OracleConnection getSearchConnection() {
    try {
      if (!isOpen(m_search_conn)) {
        m_search_conn = open(m_user, m_pw);
      }
      return m_search_conn;
    } catch (SQLException e) {
      logger.log(Level.SEVERE, "Unable to open a search connection to " + m_url, e);
      return null;
    }
  }

  public synchronized OracleConnection getStoreConnection() throws SQLException {
    if (!isOpen(m_store_conn)) {
      m_store_conn = open(m_user, m_pw);
    }
    return m_store_conn;
  }

  public synchronized OracleConnection getUpdateConnection() throws SQLException {
    if (!isOpen(m_update_conn)) {
      m_update_conn = open(m_user, m_pw);
    }
    return m_update_conn;
  }

  /**
   * Logs on as the given user; from then on this environment works as that user (its former
   * connections are closed).
   *
   * @throws SQLException if the database refuses the user
   */
  public void authenticate(String user, String pw) throws SQLException {
    OracleConnection conn = open(user, pw);
    synchronized (this) {
      closeQuietly(m_search_conn);
      closeQuietly(m_store_conn);
      closeQuietly(m_update_conn);
      m_store_conn = null;
      m_update_conn = null;
      m_search_conn = conn;
      m_user = user;
      m_pw = pw;
    }
  }

  /** Whether the search connection is (or can be made) usable. */
  public synchronized boolean isConnectionValid() {
    OracleConnection conn = getSearchConnection();
    try {
      return conn != null && conn.isValid(10);
    } catch (SQLException e) {
      logger.log(Level.WARNING, "Connection check failed", e);
      return false;
    }
  }

  /**
   * Returns the availability of the instance ("ONLINE", "NEARLINE", "UNAVAILABLE"), or "" if
   * the database cannot be asked (logged).
   */
  public String getInstanceAvailability(String sopUID) {
    OracleConnection conn = getSearchConnection();
    if (conn == null) {
      return "";
    }
    CallableStatement cs = null;
    try {
      cs = conn.prepareCall(GET_AVAILABILITY);
      cs.registerOutParameter(1, oracle.jdbc.OracleTypes.VARCHAR);
      cs.setString(2, sopUID);
      cs.execute();
      String ret = cs.getString(1);
      return ret == null ? "" : ret.trim();
    } catch (SQLException e) {
      logger.log(Level.WARNING, "Unable to retrieve instance availability", e);
      return "";
    } finally {
      closeQuietly(cs);
    }
  }

  private OracleConnection open(String user, String pw) throws SQLException {
    Connection c = DriverManager.getConnection(m_url, user, pw);
    try {
      OracleConnection conn;
      if (c instanceof OracleConnection) {
        conn = (OracleConnection) c;
      } else if (c.isWrapperFor(OracleConnection.class)) {
        conn = c.unwrap(OracleConnection.class);
      } else {
        throw new SQLException("not a connection of the database's driver: " + m_url);
      }
      conn.setAutoCommit(false);
      CallableStatement cs = conn.prepareCall(SET_PROTOCOL);
      try {
        cs.setString(1, m_doc_name);
        cs.execute();
      } finally {
        closeQuietly(cs);
      }
      return conn;
    } catch (SQLException e) {
      closeQuietly(c);
      throw e;
    }
  }

  private void loadProtocol(Connection conn) throws SQLException {
    Map<String, String> tag_type = new LinkedHashMap<String, String>();
    CallableStatement cs = conn.prepareCall(GET_ATTRIBUTES);
    ResultSet rs = null;
    try {
      cs.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
      cs.execute();
      rs = (ResultSet) cs.getObject(1);
      while (rs.next()) {
        tag_type.put(rs.getString(1).trim().toUpperCase(Locale.ROOT), rs.getString(2).trim());
      }
    } finally {
      if (rs != null) {
        try { rs.close(); } catch (SQLException e) { /* ignore */ }
      }
      closeQuietly(cs);
    }
    m_tag_type = Collections.unmodifiableMap(tag_type);
    m_wado_defined = isDefined(conn, IS_WADO_DEFINED);
    m_preview_defined = isDefined(conn, IS_PREVIEW_DEFINED);
  }

  private static boolean isDefined(Connection conn, String sql) throws SQLException {
    CallableStatement cs = conn.prepareCall(sql);
    try {
      cs.registerOutParameter(1, java.sql.Types.INTEGER);
      cs.execute();
      return cs.getInt(1) > 0;
    } finally {
      closeQuietly(cs);
    }
  }

  private static boolean isOpen(Connection conn) {
    try {
      return conn != null && !conn.isClosed();
    } catch (SQLException e) {
      return false;
    }
  }

  private static void closeQuietly(Connection conn) {
    if (conn == null) { return; }
    try {
      conn.close();
    } catch (Throwable t) { /* ignore */ }
  }

  private static void closeQuietly(CallableStatement cs) {
    if (cs == null) { return; }
    try {
      cs.close();
    } catch (Throwable t) { /* ignore */ }
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof OrdDICOMDBEnv)) {
      return false;
    }
    OrdDICOMDBEnv other = (OrdDICOMDBEnv) o;
    String[] mine = key();
    String[] theirs = other.key();
    return mine[0].equals(theirs[0]) && mine[1].equals(theirs[1])
      && Objects.equals(mine[2], theirs[2]) && Objects.equals(mine[3], theirs[3]);
  }

  @Override
  public int hashCode() {
    return Objects.hash((Object[]) key());
  }

  private synchronized String[] key() {
    return new String[] { m_doc_name, m_url, m_user, m_pw };
  }

  @Override
  public String toString() {
    return "OrdDICOMDBEnv[" + m_url + ", user " + m_user + ", protocol " + m_doc_name + "]";
  }
}
