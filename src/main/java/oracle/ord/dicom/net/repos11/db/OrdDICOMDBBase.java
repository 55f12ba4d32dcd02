/*
 * Shared base for the repository database helpers. It holds the environment and the Oracle
 * connection that subclasses assign, passes the WADO-link and preview flags through to the
 * environment, and wraps commit so that failures are logged instead of thrown.
 */
package oracle.ord.dicom.net.repos11.db;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;

public abstract class OrdDICOMDBBase {
  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  private final String CLASS_NAME = this.getClass().getName();
  protected OrdDICOMDBEnv m_db_env = null;
  protected OracleConnection m_connect = null;

  OrdDICOMDBBase (OrdDICOMDBEnv env) {
    m_db_env = env;
  }

  public boolean isWADOLinkDefined () {
    return m_db_env.isWADOLinkDefined ();
  }

  public boolean isPreviewDefined () {
    return m_db_env.isPreviewDefined ();
  }

  public OracleConnection getConnection() {
    return m_connect;
  }

  /**
   * Returns false instead of throwing. A null connection also ends up here, because the resulting
   * exception is caught.
   */
  public boolean commit() {
    try {
      getConnection().commit();
      return true;
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Unable to commit transaction");
      handleException(t);
      return false;
    }
  }

  protected void handleException(Throwable t) {
    logger.log(Level.SEVERE, "Error", t);
  };
}
