package oracle.ord.dicom.net.repos11.ridc;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;

/**
 * Environment of the content-server backend: the connection to the server (client and user
 * context) and the server's DICOM field configuration, that is which metadata field holds
 * which DICOM attribute and the type of each such field. The configuration is read once from
 * the server's DICOM component (service OracleDicomCheckTables, table ORACLE_DICOM_TAG_TABLE
 * with the columns DICOMTAG, FIELDNAME and FIELDTYPE) and shared by duplicates; each duplicate
 * has its own client and credentials.
 */
public class OrdDICOMRIDCEnv {

    private static final String TABLE_SERVICE_NAME = "OracleDicomCheckTables";

    private static final String TAG_TABLE = "ORACLE_DICOM_TAG_TABLE";

    private static final String DEFAULT_META_TYPE = "text";

    private final Logger logger = Logger.getLogger(getClass()
            .getCanonicalName());

    private final String m_url;

    private final IdcClientManager m_manager;

    /** DICOM tag ("GGGGEEEE") to metadata field. */
    private final Map<String, String> m_dicom_map;

    /** Metadata field to its type ("date", "text", ...). */
    private final Map<String, String> m_meta_types;

    private volatile String m_user;

    private volatile String m_pw;

    private volatile IdcClient m_client;

    private volatile IdcContext m_context;

    public OrdDICOMRIDCEnv(String url, String user, String pw)
            throws IdcClientException {
        m_url = url == null ? null : url.trim();
        m_user = user;
        m_pw = pw;
        m_manager = new IdcClientManager();
        connect();

        DataBinder dataBinder = m_client.createBinder();
        dataBinder.putLocal("IdcService", TABLE_SERVICE_NAME);
        DataBinder responseData = new OrdDICOMRIDCService(this)
                .sendRequest(dataBinder).getResponseAsBinder();
        DataResultSet tags = responseData.getResultSet(TAG_TABLE);
        if (tags == null)
            throw new IdcClientException(
                    "The content server gave no DICOM field configuration ("
                            + TAG_TABLE + ")");
        Map<String, String> map = new LinkedHashMap<String, String>();
        Map<String, String> types = new HashMap<String, String>();
        for (DataObject row : tags.getRows()) {
            String tag = row.get("DICOMTAG");
            String field = row.get("FIELDNAME");
            if (tag == null || field == null || field.length() == 0)
                continue;
            map.put(tag.trim().toUpperCase(), field);
            String type = row.get("FIELDTYPE");
            if (type != null && type.length() > 0)
                types.put(field, type.toLowerCase());
        }
        m_dicom_map = Collections.unmodifiableMap(map);
        m_meta_types = Collections.unmodifiableMap(types);
        logger.log(Level.INFO, "Content server {0}: {1} DICOM fields",
                new Object[] {url, map.size()});
    }

    private OrdDICOMRIDCEnv(OrdDICOMRIDCEnv env) throws IdcClientException {
        m_url = env.m_url;
        m_user = env.m_user;
        m_pw = env.m_pw;
        m_manager = env.m_manager;
        m_dicom_map = env.m_dicom_map;
        m_meta_types = env.m_meta_types;
        connect();
    }

    /** A copy with the same configuration and credentials, and its own connection. */
    public OrdDICOMRIDCEnv duplicate() throws IdcClientException {
        return new OrdDICOMRIDCEnv(this);
    }

    private synchronized void connect() throws IdcClientException {
        m_client = m_manager.createClient(m_url);
        m_context = new IdcContext(m_user, m_pw);
    }

    public void reconnect() throws IdcClientException {
        logger.log(Level.INFO, "Reconnecting to {0}", m_url);
        connect();
    }

    /** Uses these credentials from now on. */
    public synchronized void authenticate(String user, String pw) {
        m_user = user;
        m_pw = pw;
        m_context = new IdcContext(user, pw);
    }

    /** Whether the server answers and knows the current user. */
    public boolean isConnectionValid() {
        return new OrdDICOMRIDCSearch(this).pingServer();
    }

    /** The GUID of the folder at a path, or null when there is no such folder. */
    public String getCollectionIDForFolder(String path) {
        if (path == null || path.length() == 0)
            return null;
        return new OrdDICOMRIDCFolder(this).getFolderGUID(path);
    }

    public Map<String, String> getDICOMUCMMap() {
        return m_dicom_map;
    }

    /** The type of a metadata field; "text" for fields the DICOM configuration does not type. */
    public String getMetaType(String field) {
        String type = field == null ? null : m_meta_types.get(field);
        return type == null ? DEFAULT_META_TYPE : type;
    }

    public String getConnectionURL() {
        return m_url;
    }

    public IdcClient getRIDCClient() {
        return m_client;
    }

    public IdcContext getRIDCContext() {
        return m_context;
    }

    public IdcClientManager getRIDCClientManager() {
        return m_manager;
    }
}
