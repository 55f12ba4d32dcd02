/*
 * An AssertionError carrying a numeric error code, plus an optional message and cause kept in its
 * own fields rather than passed to the superclass.
 */
package oracle.ord.dicom.engine;

public class DicomAssertion extends java.lang.AssertionError {
    protected String    m_msg;
    protected Throwable m_cause;
    protected int       m_err_code;
    
    public DicomAssertion( int code ) {
        super( code );
        m_msg = null;
        m_cause = null;
        m_err_code = code;
    }
    
    public DicomAssertion( String msg, Throwable cause, int code ) {
        super(code);
        m_msg = msg;
        m_cause = cause;
        m_err_code = code;
    }

    public DicomAssertion( Throwable cause, int code ) {
        super(code);
        m_msg = null;
        m_cause = cause;
        m_err_code = code;
    }

    public DicomAssertion( String msg, int code ) {
        super(code);
        m_msg = msg;
        m_cause = null;
        m_err_code = code;
    }   
    
    /**
     * Joins the message and the cause's message with a space, so "bad tag" and "io" give "bad tag
     * io". With only a code this returns null, because the code handed to super is not consulted.
     */
    public String getMessage() {
        if( m_cause == null ) return m_msg;
        else if( m_msg == null ) {
            return m_cause.getMessage(); 
        } else {
            return m_msg + " " + m_cause.getMessage();
        }
    }
    
    public int getErrorCode( ) {
        return m_err_code;
    }
    
    public Throwable getCause() {
        return m_cause;
    }
}
