/*
 * Writes conformance validation messages from java.util.logging into the ORDDATA.ORDDCM_CT_VLD_MSG
 * table as batched JDBC inserts. The constructor picks a connection and records the user, then
 * builds a DBWriter, which checks access to the table and prepares the insert. publish copies each
 * record's values into the handler's fields, and DBWriter.log reads those fields into a batch.
 * flush and close send any pending rows, and close also releases the statement. Every failure goes
 * through DicomCtErrorManager, which rethrows it as a DicomRuntimeException instead of dropping
 * it.
 */
package oracle.ord.dicom.ct;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.OraclePreparedStatement;
import oracle.ord.dicom.engine.DicomException;

final class DicomCtLogHandler extends Handler
{
  private static Logger s_logger = 
          Logger.getLogger("oracle.ord.dicom.ct.DicomCtLogHandler");

  private ErrorManager m_errManager = null;
  private DBWriter     m_dbwriter;      //quick access
  private Connection   m_conn  = null;
  private String       m_user  = null;
  
  private OraclePreparedStatement m_stmt  = null;

  private String m_sopInstanceUID;
  private String m_ruleName;
  private String m_msgType;
  private String m_message;

  
  // Constructor
  DicomCtLogHandler() throws DicomException
  {
     m_errManager = new DicomCtErrorManager();
     // Without this, Handler's default ErrorManager would only print errors, so reportError would
     // not stop the caller.
     this.setErrorManager(m_errManager);

     DicomCtRuleCache rc = DicomCtRuleCache.getRuleCache();

     try
     {
       // This tries the default server-side connection first; if it throws or returns null, the
       // rule cache's connection is used.
       m_conn = new OracleDriver().defaultConnection();
     }
     catch (Throwable t)
     {
       // catch all and continue; we use the rc one
       m_conn = rc.getConnection();
     }
     // fall back to the rule cache connection
     if (null == m_conn)
     {
       m_conn = rc.getConnection();
     }
     m_user = rc.getUser();
     s_logger.finer(
              "Database user is " + m_user);
     try
     {
      // The DBWriter constructor runs inside doPrivileged, so any checked DicomException it throws
      // arrives wrapped in a PrivilegedActionException and is unwrapped below.
      m_dbwriter = AccessController.<DBWriter> doPrivileged(
              new PrivilegedExceptionAction<DBWriter>()
      {
         public DBWriter run() throws DicomException
         {
            return new DBWriter();
         }
      }
      );
     }
     catch (PrivilegedActionException e)
     {
        throw (DicomException)e.getException();
     }
  }

  public void publish(LogRecord record)
  {
    if (!isLoggable(record))
    {
      return;
    }
    try
    {
      Object [] parms  = record.getParameters();
      // Records without exactly three parameters, in the order SOP instance UID, rule name and
      // message type, are skipped without error. The raw message is stored, without any
      // formatting.
      if ((null != parms) && (3 == parms.length))
      {
        m_sopInstanceUID = (String) parms[0];
        m_ruleName = (String) parms[1];
        m_msgType = (String) parms[2];
        m_message = record.getMessage();
        // log reads the four fields set just above, so they must be assigned before it is called.
        m_dbwriter.log();

        if (s_logger.isLoggable(Level.FINER))
            s_logger.finer(
                "insert message of " + m_sopInstanceUID + 
                       " to the database");
      }
    }
    catch (Exception ex)
    {
      reportError("Error logging",ex, 
                  53810);
    }
  }

  public void flush()
  {
    try
    {
      m_dbwriter.flush();
    }
    catch (Exception ex)
    {
      reportError("Error flushing messages", ex, 
                  53810);
    }
  }
  
  protected void reportError(String msg, Exception ex, int code)
  {
    m_errManager.error(msg, ex, code);
  }

  
  // The close method.
  public void close() throws SecurityException
  {
    try
    {
      m_dbwriter.close();
    }
    catch (Exception ex)
    {
      reportError("Error finishing messages", ex, 
                  53810);
    }
  }
  
  
  /** 
   * Writes messages to the database.
   */
  private final class DBWriter
  {
     /**
      * With 250 published records, two batches of 100 run inside log, and the last 50 wait for
      * flush or close.
      */
     private static final int MAX_BATCH_NUMBER = 100;
     private int count = 0;

     DBWriter() throws DicomException
     {
       try
       {
         // Auto-commit is turned off and this class never commits, so inserted rows are not
         // committed here.
         m_conn.setAutoCommit(false);
         Object o = null;
         // try a query to see if this user has the privileges
         m_stmt = (OraclePreparedStatement) m_conn.prepareCall(
           "select 1 from ORDDATA.ORDDCM_CT_VLD_MSG");
         m_stmt.executeQuery();
         m_stmt.close();
         // MSG_TIME is filled on the server by systimestamp. Bind indexes 1–5 are UID, rule name,
         // message, message type and user, which matches the setString calls in log.
         m_stmt = (OraclePreparedStatement) m_conn.prepareStatement(
           " insert into ORDDATA.ORDDCM_CT_VLD_MSG" +
           " (SOP_INSTANCE_UID, " +
           " RULE_NAME, MESSAGE, MSG_TYPE, MSG_TIME, USER_NAME) " +
           " values ( ?, ?, ?, ?, systimestamp, ? )");
    }
     catch (SQLException ex)
     {
       throw new DicomException(
              ex, 53810);
     }
    }

    private final void log() throws Exception
    {
      m_stmt.setString(1, m_sopInstanceUID);
      m_stmt.setString(2, m_ruleName);
      m_stmt.setString(3, m_message);
      m_stmt.setString(4, m_msgType);
      m_stmt.setString(5, m_user);
      m_stmt.addBatch();

      // Execute the batch once it holds MAX_BATCH_NUMBER entries
      if (++count >= MAX_BATCH_NUMBER)
      {
        m_stmt.executeBatch();
        count = 0;
      }
    }

    private final void flush() throws Exception
    {
      m_stmt.executeBatch();
    }

    private final void close() throws Exception
    {
      try
      {
        // The finally block closes the statement even if the last batch fails.
        m_stmt.executeBatch();
      }
      finally
      {
        m_stmt.close();
      }
    }
  }
}
