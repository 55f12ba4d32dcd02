/*
 * Stand-in for the content server client's (RIDC) upload file (outside code, not available
 * here): a named stream sent with a request. A content length below zero means unknown.
 */
package oracle.stellent.ridc.model;

import java.io.InputStream;

public class TransferFile {

    private String m_fileName;

    private InputStream m_stream;

    private long m_length = -1L;

    public TransferFile() {
    }

    public void setFileName(String fileName) {
        m_fileName = fileName;
    }

    public void setInputStream(InputStream stream) {
        m_stream = stream;
    }

    public void setContentLength(long length) {
        m_length = length;
    }

    public String getFileName() {
        return m_fileName;
    }

    public InputStream getInputStream() {
        return m_stream;
    }

    public long getContentLength() {
        return m_length;
    }
}
