/*
 * Stand-in for the content server client's (RIDC) client factory (outside code, not available
 * here). A client is made for an idc://, idcs://, http:// or https:// URL; every client of
 * the same URL talks to the same in-memory content server of this JVM (see ContentServer).
 */
package oracle.stellent.ridc;

public class IdcClientManager {

    public IdcClientManager() {
    }

    public IdcClient createClient(String url) throws IdcClientException {
        if (url == null)
            throw new IdcClientException("No connection URL");
        String u = url.trim();
        String lower = u.toLowerCase();
        if (!(lower.startsWith("idc://") || lower.startsWith("idcs://")
                || lower.startsWith("http://") || lower.startsWith("https://")))
            throw new IdcClientException("Unsupported protocol in URL: " + url);
        if (u.indexOf("://") + 3 >= u.length())
            throw new IdcClientException("No host in URL: " + url);
        return new IdcClient(u);
    }
}
