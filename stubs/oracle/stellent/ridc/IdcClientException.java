/*
 * Stand-in for the content server client's (RIDC) exception type (outside code, not available
 * here): a request that could not be made or a service that failed.
 */
package oracle.stellent.ridc;

public class IdcClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public IdcClientException(String message) {
        super(message);
    }

    public IdcClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
