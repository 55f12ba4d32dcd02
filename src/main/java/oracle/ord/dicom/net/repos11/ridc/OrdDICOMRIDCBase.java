/*
 * Supplies the shared connection plumbing for the sub-services that talk to the content server
 * through an RIDC client. Each sub-service request goes through sendRequest, which sends a binder
 * using the environment's client and context and validates the reply. If the reply fails the
 * check, it reconnects the environment once and resends. The environment is held for the object's
 * lifetime and provides the client, context, manager and metadata field types. Whether replies are
 * validated at all is fixed once, at construction, from the connection URL.
 */
package oracle.ord.dicom.net.repos11.ridc;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Base class for sub-services that use a client for connectivity.
 */
public abstract class OrdDICOMRIDCBase {

    private static final String HEADER_HTTP = "";

    private static final String HEADER_HTTP_SETCOOKIE = "Set-Cookie";

    private final Logger logger = Logger.getLogger(getClass()
            .getCanonicalName());

    private final OrdDICOMRIDCEnv m_RIDC_env;

    /**
     * Set only in the constructor, from whether the connection URL starts with "http", which also
     * matches "https". It decides whether checkResponse inspects reply headers.
     */
    private final boolean isHTTP;

    OrdDICOMRIDCBase(OrdDICOMRIDCEnv env) {
        this.m_RIDC_env = env;
        isHTTP = env.getConnectionURL().startsWith("http");
        logger.log(Level.INFO, "HTTP connection: {0}", isHTTP);
    }

    public OrdDICOMRIDCEnv getEnv() {
        return this.m_RIDC_env;
    }

    protected IdcClient client() {
        return getEnv().getRIDCClient();
    }

    protected IdcContext context() {
        return getEnv().getRIDCContext();
    }

    protected IdcClientManager manager() {
        return getEnv().getRIDCClientManager();
    }

    public void reconnect() throws IdcClientException {
        this.m_RIDC_env.reconnect();
    }

    /**
     * On an HTTP connection, returns false when either header is missing, when the HEADER_HTTP
     * value lacks " 200 OK", or when the Set-Cookie value lacks "IntradocLoginState=1;". For
     * example, a cookie carrying "IntradocLoginState=0;" fails and is logged with both values.
     */
    protected boolean checkResponse(ServiceResponse response) {
        // only HTTP responses are validated; other protocols are accepted as is
        if (isHTTP) {
            String code = response.getHeader(HEADER_HTTP);
            String cookie = response.getHeader(HEADER_HTTP_SETCOOKIE);
            if (code != null && cookie != null) {
                boolean ret = code.contains(" 200 OK")
                        && cookie.contains("IntradocLoginState=1;");
                if (!ret)
                    logger.log(Level.WARNING,
                            "RIDC HTTP login invalid: \"{0}\" \"{1}\"", new Object[] {
                                    code, cookie});
                return ret;
            }
            return false;
        }
        return true;
    }

    /**
     * Sends the binder once and, if checkResponse rejects the reply, reconnects and resends the
     * same binder. The second reply is returned without being checked. Exceptions from either send
     * or from reconnect propagate to the caller.
     */
    protected ServiceResponse sendRequest(DataBinder dataBinder)
            throws IdcClientException {
        ServiceResponse response = client().sendRequest(context(),
                dataBinder);
        if (checkResponse(response)) {
            return response;
        } else {
            logger.log(Level.WARNING, "Reconnecting to UCM...");
            reconnect();
            return client().sendRequest(context(), dataBinder);
        }
    }

    /**
     * Only logs the throwable. Callers catch everything, call this, and then return their own
     * default value.
     */
    protected void handleException(Throwable t) {
        logger.log(Level.SEVERE, "Internal error", t);
    }

    protected String getMetaType(String meta_name) {
        return this.m_RIDC_env.getMetaType(meta_name);
    }
}
