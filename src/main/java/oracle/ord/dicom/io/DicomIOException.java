package oracle.ord.dicom.io;

import java.io.IOException;
import java.io.PrintWriter;

import oracle.ord.dicom.engine.DicomException;

/**
 * If a DICOM error occurred when processing content, we indicate
 * that to the user by sending this exception.
 */
public class DicomIOException extends IOException
{
    // The internal cause of the exception
    // may be null
    protected Exception m_eInternal = null;

    /**
     * Exception class creator
     *
     */
    public DicomIOException(Exception e)
    {
        m_eInternal = e;
    }

    /**
     * Exception class creator
     *
     * @param message The error message
     *
     */
    public DicomIOException(String message)
    {
        super(message);
    }

    /**
     * Exception class creator
     *
     * @param e Internal exception thrown
     * @param message The error message
     *
     */
    public DicomIOException(String message, Exception e)
    {
        super (message);
        m_eInternal = e;
    }

    /**
     * Internal exception getter
     *
     */
    public Exception getException()
    {
        return m_eInternal;
    }

    /**
     * Internal exception class name
     *
     */
    public String getEmbExceptionName()
    {
        if (m_eInternal != null)
            return m_eInternal.getClass().getName();
        return "";
    }

    /**
     * Implementation of java.lang.Throwable.getMessage
     *
     */
    public String getMessage()
    {
        String msg = "{" + getShortExceptionName() + "} " + (toString() == null ? "" : toString());

        if (m_eInternal != null)
        {
            if (m_eInternal instanceof DicomException)
                msg += "\n\t" + m_eInternal.getMessage();
            else if (m_eInternal instanceof DicomIOException)
                msg += "\n\t" + m_eInternal.getMessage();
            else
                msg += "\n\t" + m_eInternal;
        }
        return msg;
    }

    /**
     * Implementation of java.lang.Object.toString
     *
     */
    public String toString()
    {
        return super.getMessage();
    }

    /**
     * Implementation of java.lang.Throwable.printStackTrace
     *
     */
    public void printStackTrace()
    {
        if (m_eInternal != null)
            m_eInternal.printStackTrace();
        else
            super.printStackTrace();
    }

    /**
     * Implementation of java.lang.Throwable.printStackTrace
     *
     */
    public void printStackTrace(PrintWriter pwErr)
    {
        if (m_eInternal != null)
            m_eInternal.printStackTrace(pwErr);
        else
            super.printStackTrace(pwErr);
    }

    /**
     * Full class name of this exception
     *
     */
    private String getShortExceptionName()
    {
        return this.getClass().getName();
    }

}
