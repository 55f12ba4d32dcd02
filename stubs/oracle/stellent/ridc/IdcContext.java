/*
 * Stand-in for the content server client's (RIDC) user context (outside code, not available
 * here): the credentials a request is made with.
 */
package oracle.stellent.ridc;

public class IdcContext {

    private final String m_user;

    private final String m_password;

    public IdcContext(String user, String password) {
        m_user = user;
        m_password = password;
    }

    String getUser() {
        return m_user;
    }

    String getPassword() {
        return m_password;
    }
}
