/*
 * Stand-in for the content server client's (RIDC) service response (outside code, not
 * available here): headers, the response data and, for file services, the file. A response
 * whose StatusCode is negative is a failed service: reading it throws IdcClientException with
 * the server's StatusMessage.
 */
package oracle.stellent.ridc.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataBinder;

public class ServiceResponse {

    private final Map<String, String> m_headers;

    private final DataBinder m_binder;

    private final byte[] m_file;

    public ServiceResponse(Map<String, String> headers, DataBinder binder, byte[] file) {
        m_headers = new HashMap<String, String>(headers);
        m_binder = binder;
        m_file = file;
    }

    /** A response header; "" names the status line. */
    public String getHeader(String name) {
        return m_headers.get(name);
    }

    public DataBinder getResponseAsBinder() throws IdcClientException {
        checkStatus();
        return m_binder;
    }

    public InputStream getResponseStream() throws IdcClientException {
        checkStatus();
        if (m_file == null)
            throw new IdcClientException("The response carries no file");
        return new ByteArrayInputStream(m_file);
    }

    private void checkStatus() throws IdcClientException {
        String code = m_binder.getLocal("StatusCode");
        int status = 0;
        try {
            if (code != null)
                status = Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            status = -1;
        }
        if (status < 0)
            throw new IdcClientException(m_binder.getLocal("StatusMessage"));
    }
}
