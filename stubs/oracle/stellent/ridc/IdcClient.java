/*
 * Stand-in for the content server client's (RIDC) client (outside code, not available here).
 * Requests go to the in-memory content server kept for the client's URL (see ContentServer).
 */
package oracle.stellent.ridc;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;

public class IdcClient {

    private final String m_url;

    IdcClient(String url) {
        m_url = url;
    }

    public DataBinder createBinder() {
        return new DataBinder();
    }

    public ServiceResponse sendRequest(IdcContext context, DataBinder binder)
            throws IdcClientException {
        if (binder == null)
            throw new IdcClientException("No request binder");
        return ContentServer.forURL(m_url).handle(context, binder);
    }
}
