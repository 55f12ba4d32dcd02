/*
 * Part of the stand-in for the content server client (RIDC), outside code not available here:
 * the content server itself, kept in memory. There is one per connection URL in this JVM (the
 * URL string as given, trimmed), so every client of that URL sees the same documents.
 *
 * Users: the system property "ridc.standin.users" ("user:password,user:password...") read when
 * a server is first used; without it any non-empty user name logs in. Requests of a user that
 * is not logged in fail, and their headers say so (status line "" and Set-Cookie with
 * IntradocLoginState).
 *
 * Services: CHECKIN_UNIVERSAL, GET_SEARCH_RESULTS, GET_FILE, DELETE_DOC, WORK_IN_PROGRESS,
 * FLD_INFO, PING_SERVER and the DICOM component's OracleDicomCheckTables. Others fail. A failed
 * service answers StatusCode -1 and a StatusMessage.
 *
 * The DICOM component's configuration is DICOM_FIELDS below: which metadata field holds which
 * DICOM attribute, and the field's type. On check-in the attributes are read from the file
 * (with the project's own DicomTagService) into the fields the request leaves empty; a title of ORACLE_DICOM_AUTO_SET becomes the SOP
 * Instance UID; with DICOM_WADO_LINK_ENABLE=true and a DICOM_WADO_LINK_PREFIX the document
 * gets an ORACLE_DICOM_WADO_LINK (a PS3.18 WADO-URI).
 *
 * Documents: dID counts from 1; dDocName is given or DOC<dID>; checking in a dDocName that
 * exists adds a revision (dRevisionID) and only the latest revision is found by searches.
 * A document whose dInDate (release date) is still to come is work in progress: it is listed
 * by WORK_IN_PROGRESS and not found by searches until then. Folders: every absolute path names
 * a folder; FLD_INFO gives its fFolderGUID, and a check-in into an fParentGUID that was never
 * given out fails.
 */
package oracle.stellent.ridc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import oracle.ord.dicom.client.DicomService;
import oracle.ord.dicom.client.DicomTagService;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;
import oracle.stellent.ridc.protocol.ServiceResponse;

final class ContentServer {

    /** DICOM tag, metadata field, field type. */
    private static final String[][] DICOM_FIELDS = {
        { "00100020", "xDicomPatientID", "text" },
        { "00100010", "xDicomPatientName", "text" },
        { "00100030", "xDicomPatientBirthDate", "date" },
        { "00100040", "xDicomPatientSex", "text" },
        { "0020000D", "xDicomStudyInstanceUID", "text" },
        { "00080020", "xDicomStudyDate", "date" },
        { "00080030", "xDicomStudyTime", "text" },
        { "00200010", "xDicomStudyID", "text" },
        { "00080050", "xDicomAccessionNumber", "text" },
        { "00081030", "xDicomStudyDescription", "text" },
        { "00080060", "xDicomModality", "text" },
        { "00080061", "xDicomModality", "text" },
        { "0020000E", "xDicomSeriesInstanceUID", "text" },
        { "00200011", "xDicomSeriesNumber", "text" },
        { "00080018", "xDicomSOPInstanceUID", "text" },
        { "00080016", "xDicomSOPClassUID", "text" },
        { "00200013", "xDicomInstanceNumber", "text" },
        { "00020003", "xDicomMediaStorageSOPInstanceUID", "text" },
        { "00020002", "xDicomMediaStorageSOPClassUID", "text" },
        { "00080056", "xDicomInstanceAvailability", "text" },
    };

    /** Types of the standard document fields. */
    private static final String[][] DOC_FIELDS = {
        { "dID", "int" }, { "dRevisionID", "int" }, { "dInDate", "date" },
    };

    private static final String STUDY_UID = "0020000D";
    private static final String SERIES_UID = "0020000E";
    private static final String SOP_INSTANCE_UID = "00080018";
    private static final String SOP_CLASS_UID = "00080016";
    private static final String MODALITY = "00080060";

    private static final String AUTO_TITLE = "ORACLE_DICOM_AUTO_SET";

    private static final String USERS_PROPERTY = "ridc.standin.users";

    private static final Map<String, ContentServer> SERVERS = new HashMap<String, ContentServer>();

    static ContentServer forURL(String url) {
        synchronized (SERVERS) {
            ContentServer s = SERVERS.get(url);
            if (s == null) {
                s = new ContentServer(readUsers());
                SERVERS.put(url, s);
            }
            return s;
        }
    }

    private static Map<String, String> readUsers() {
        String p = System.getProperty(USERS_PROPERTY);
        if (p == null)
            return null;
        Map<String, String> users = new HashMap<String, String>();
        for (String entry : p.split(",")) {
            int i = entry.indexOf(':');
            if (i > 0)
                users.put(entry.substring(0, i).trim(), entry.substring(i + 1));
        }
        return users;
    }

    private static final class ServiceError extends Exception {
        private static final long serialVersionUID = 1L;

        ServiceError(String message) {
            super(message);
        }
    }

    private static final class Doc {
        final int id;
        final DataObject fields;
        final byte[] content;
        boolean latest = true;

        Doc(int id, DataObject fields, byte[] content) {
            this.id = id;
            this.fields = fields;
            this.content = content;
        }

        boolean released() {
            Date d = fields.getDate("dInDate");
            return d == null || !d.after(new Date());
        }
    }

    private final Map<String, String> m_users;

    /** DICOM tag to field. */
    private final Map<String, String> m_tagFields = new LinkedHashMap<String, String>();

    /** Field to type. */
    private final Map<String, String> m_types = new HashMap<String, String>();

    private final TreeMap<Integer, Doc> m_docs = new TreeMap<Integer, Doc>();

    /** Folder path to GUID. */
    private final Map<String, String> m_folders = new HashMap<String, String>();

    private int m_nextID = 1;

    private ContentServer(Map<String, String> users) {
        m_users = users;
        for (String[] f : DICOM_FIELDS) {
            m_tagFields.put(f[0], f[1]);
            m_types.put(f[1], f[2]);
        }
        for (String[] f : DOC_FIELDS)
            m_types.put(f[0], f[1]);
    }

    ServiceResponse handle(IdcContext context, DataBinder request)
            throws IdcClientException {
        boolean loggedIn = loggedIn(context);
        String service = request.getLocal("IdcService");
        // an upload is read before the server is locked: its stream may be slow to fill
        byte[] upload = null;
        TransferFile primary = request.getFile("primaryFile");
        if (loggedIn && "CHECKIN_UNIVERSAL".equals(service) && primary != null
                && primary.getInputStream() != null)
            upload = readAll(primary);
        synchronized (this) {
            return serve(context, loggedIn, service, request, upload);
        }
    }

    private ServiceResponse serve(IdcContext context, boolean loggedIn, String service,
            DataBinder request, byte[] upload) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("", loggedIn ? "HTTP/1.1 200 OK" : "HTTP/1.1 401 Unauthorized");
        headers.put("Set-Cookie", "IntradocLoginState=" + (loggedIn ? "1" : "0") + "; path=/");
        DataBinder response = new DataBinder();
        byte[] file = null;
        try {
            if (!loggedIn)
                throw new ServiceError("Access denied: not logged in");
            if (service == null)
                throw new ServiceError("No service named in IdcService");
            switch (service) {
            case "CHECKIN_UNIVERSAL":
                checkin(request, upload, response);
                break;
            case "GET_SEARCH_RESULTS":
                search(request, response);
                break;
            case "GET_FILE":
                file = doc(request).content;
                response.putLocal("dID", request.getLocal("dID"));
                break;
            case "DELETE_DOC":
                delete(request, response);
                break;
            case "WORK_IN_PROGRESS":
                workInProgress(response);
                break;
            case "FLD_INFO":
                folderInfo(request, response);
                break;
            case "PING_SERVER":
                response.putLocal("dUser", context.getUser());
                response.putLocal("StatusMessage", "You are logged in as '" + context.getUser() + "'.");
                break;
            case "OracleDicomCheckTables":
                checkTables(request, response);
                break;
            default:
                throw new ServiceError("Unknown service '" + service + "'");
            }
            response.putLocal("StatusCode", "0");
        } catch (ServiceError e) {
            response.putLocal("StatusCode", "-1");
            response.putLocal("StatusMessage", e.getMessage());
        }
        response.putLocal("IdcService", service);
        return new ServiceResponse(headers, response, file);
    }

    private boolean loggedIn(IdcContext context) {
        if (context == null || context.getUser() == null || context.getUser().isEmpty())
            return false;
        if (m_users == null)
            return true;
        String pw = m_users.get(context.getUser());
        String given = context.getPassword() == null ? "" : context.getPassword();
        return pw != null && pw.equals(given);
    }

    private void checkin(DataBinder request, byte[] content, DataBinder response)
            throws ServiceError {
        DataObject in = request.getLocalData();
        for (String f : new String[] { "dDocType", "dDocTitle", "dSecurityGroup" })
            if (isEmpty(in.get(f)))
                throw new ServiceError("Unable to check in content item: " + f + " is not given");
        TransferFile primary = request.getFile("primaryFile");
        if (content == null)
            throw new ServiceError("Unable to check in content item: no primaryFile");
        String parent = in.get("fParentGUID");
        if (!isEmpty(parent) && !m_folders.containsValue(parent))
            throw new ServiceError("Unable to check in content item: folder '" + parent
                    + "' does not exist");

        DataObject fields = new DataObject();
        fields.putAll(in);
        fields.remove("IdcService");
        Date release = new Date();
        if (!isEmpty(in.get("dInDate"))) {
            try {
                release = DataObjectEncodingUtils.decodeDate(in.get("dInDate"));
            } catch (IllegalArgumentException e) {
                throw new ServiceError("Unable to check in content item: bad dInDate '"
                        + in.get("dInDate") + "'");
            }
        }

        // the DICOM component files the document under its DICOM attributes
        Set<String> wanted = new HashSet<String>(m_tagFields.keySet());
        wanted.add(STUDY_UID);
        wanted.add(SERIES_UID);
        wanted.add(SOP_INSTANCE_UID);
        Map<String, String> attrs = dicomAttributes(content, wanted);
        for (Map.Entry<String, String> e : m_tagFields.entrySet()) {
            String field = e.getValue();
            String v = attrs.get(e.getKey());
            if (!isEmpty(fields.get(field)) || isEmpty(v))
                continue;
            if ("date".equals(m_types.get(field))) {
                Date d = dicomDate(v);
                if (d != null)
                    fields.setDate(field, d);
            } else {
                fields.put(field, v);
            }
        }

        int id = m_nextID++;
        String name = in.get("dDocName");
        int revision = 1;
        if (isEmpty(name)) {
            name = String.format("DOC%06d", id);
        } else {
            for (Doc d : m_docs.values()) {
                if (d.latest && name.equalsIgnoreCase(d.fields.get("dDocName"))) {
                    d.latest = false;
                    revision = Integer.parseInt(d.fields.get("dRevisionID")) + 1;
                    name = d.fields.get("dDocName");
                }
            }
        }
        String title = in.get("dDocTitle");
        if (AUTO_TITLE.equals(title))
            title = isEmpty(attrs.get(SOP_INSTANCE_UID)) ? name : attrs.get(SOP_INSTANCE_UID);
        String prefix = in.get("DICOM_WADO_LINK_PREFIX");
        if ("true".equalsIgnoreCase(in.get("DICOM_WADO_LINK_ENABLE")) && !isEmpty(prefix)
                && !isEmpty(attrs.get(STUDY_UID)) && !isEmpty(attrs.get(SERIES_UID))
                && !isEmpty(attrs.get(SOP_INSTANCE_UID))) {
            fields.put("ORACLE_DICOM_WADO_LINK", prefix + (prefix.contains("?") ? "&" : "?")
                    + "requestType=WADO&studyUID=" + enc(attrs.get(STUDY_UID))
                    + "&seriesUID=" + enc(attrs.get(SERIES_UID))
                    + "&objectUID=" + enc(attrs.get(SOP_INSTANCE_UID))
                    + "&contentType=application%2Fdicom");
        }
        fields.put("dID", String.valueOf(id));
        fields.put("dDocName", name);
        fields.put("dDocTitle", title);
        fields.put("dRevisionID", String.valueOf(revision));
        fields.setDate("dInDate", release);
        if (primary.getFileName() != null)
            fields.put("dOriginalName", primary.getFileName());
        m_docs.put(id, new Doc(id, fields, content));

        for (String f : new String[] { "dID", "dDocName", "dDocTitle", "dRevisionID" })
            response.putLocal(f, fields.get(f));
        response.putLocal("StatusMessage", "Successfully checked in content item '" + name + "'.");
    }

    private void search(DataBinder request, DataBinder response) throws ServiceError {
        String text = request.getLocal("QueryText");
        UniversalQuery query;
        try {
            query = UniversalQuery.parse(text == null ? "" : text, m_types);
        } catch (IllegalArgumentException e) {
            throw new ServiceError("Unable to parse the query '" + text + "': " + e.getMessage());
        }
        String sortField = isEmpty(request.getLocal("SortField")) ? "dID" : request.getLocal("SortField");
        boolean desc = "DESC".equalsIgnoreCase(request.getLocal("SortOrder"));
        // Without ResultCount, every match is returned in one result set, and StartRow is not
        // read, so there is no paging. The content server's own GET_SEARCH_RESULTS falls back to a
        // default of 25 rows when ResultCount is not set, and it pages with StartRow.
        int max = Integer.MAX_VALUE;
        if (!isEmpty(request.getLocal("ResultCount"))) {
            try {
                max = Integer.parseInt(request.getLocal("ResultCount").trim());
            } catch (NumberFormatException e) {
                throw new ServiceError("Bad ResultCount '" + request.getLocal("ResultCount") + "'");
            }
        }
        List<DataObject> found = new ArrayList<DataObject>();
        for (Doc d : m_docs.values())
            if (d.latest && d.released() && query.matches(d.fields))
                found.add(d.fields);
        String type = m_types.get(sortField);
        Comparator<DataObject> order = (a, b) -> {
            String x = a.get(sortField);
            String y = b.get(sortField);
            if (x == null || y == null)
                return x == null ? (y == null ? 0 : -1) : 1;
            try {
                return UniversalQuery.compareValues(x, y, type);
            } catch (IllegalArgumentException e) {
                return x.compareTo(y);
            }
        };
        found.sort(desc ? order.reversed() : order);
        List<DataObject> rows = new ArrayList<DataObject>();
        for (DataObject f : found) {
            if (rows.size() >= max)
                break;
            rows.add(copy(f));
        }
        response.putResultSet("SearchResults", new DataResultSet(rows));
        response.putLocal("TotalRows", String.valueOf(found.size()));
    }

    private void workInProgress(DataBinder response) {
        List<DataObject> rows = new ArrayList<DataObject>();
        for (Doc d : m_docs.values())
            if (d.latest && !d.released())
                rows.add(copy(d.fields));
        response.putResultSet("DOC_LIST", new DataResultSet(rows));
    }

    private Doc doc(DataBinder request) throws ServiceError {
        String id = request.getLocal("dID");
        Doc d = null;
        try {
            d = m_docs.get(Integer.valueOf(id.trim()));
        } catch (RuntimeException e) {
        }
        if (d == null)
            throw new ServiceError("Content item with dID '" + id + "' does not exist");
        return d;
    }

    private void delete(DataBinder request, DataBinder response) throws ServiceError {
        String name = doc(request).fields.get("dDocName");
        m_docs.values().removeIf(d -> name.equalsIgnoreCase(d.fields.get("dDocName")));
        response.putLocal("dDocName", name);
        response.putLocal("StatusMessage", "Successfully deleted content item '" + name + "'.");
    }

    private void folderInfo(DataBinder request, DataBinder response) throws ServiceError {
        String path = request.getLocal("path");
        if (path == null || !path.startsWith("/"))
            throw new ServiceError("Folder '" + path + "' does not exist");
        while (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        String guid = m_folders.get(path);
        // Any absolute path that has not been asked for before gets a new GUID here, so FLD_INFO
        // never reports a missing folder. The content server answers with an error for a path that
        // names no folder.
        if (guid == null) {
            guid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            m_folders.put(path, guid);
        }
        DataObject row = new DataObject();
        row.put("fFolderGUID", guid);
        row.put("fFolderName", path.substring(path.lastIndexOf('/') + 1));
        List<DataObject> rows = new ArrayList<DataObject>();
        rows.add(row);
        response.putResultSet("FolderInfo", new DataResultSet(rows));
    }

    /** The DICOM field configuration and, for a study, its series and SOP classes. */
    private void checkTables(DataBinder request, DataBinder response) {
        List<DataObject> tags = new ArrayList<DataObject>();
        for (Map.Entry<String, String> e : m_tagFields.entrySet()) {
            DataObject row = new DataObject();
            row.put("DICOMTAG", e.getKey());
            row.put("FIELDNAME", e.getValue());
            row.put("FIELDTYPE", m_types.get(e.getValue()));
            tags.add(row);
        }
        response.putResultSet("ORACLE_DICOM_TAG_TABLE", new DataResultSet(tags));

        String study = request.getLocal("oracle_dicom_study_uid");
        if (isEmpty(study))
            return;
        String studyField = m_tagFields.get(STUDY_UID);
        String seriesField = m_tagFields.get(SERIES_UID);
        String modalityField = m_tagFields.get(MODALITY);
        String classField = m_tagFields.get(SOP_CLASS_UID);
        Map<String, String> seriesModality = new LinkedHashMap<String, String>();
        Map<String, Integer> seriesCount = new LinkedHashMap<String, Integer>();
        Map<String, Integer> classCount = new LinkedHashMap<String, Integer>();
        for (Doc d : m_docs.values()) {
            if (!d.latest || !d.released() || !study.equals(d.fields.get(studyField)))
                continue;
            String series = nonNull(d.fields.get(seriesField));
            seriesModality.putIfAbsent(series, nonNull(d.fields.get(modalityField)));
            seriesCount.merge(series, 1, Integer::sum);
            classCount.merge(nonNull(d.fields.get(classField)), 1, Integer::sum);
        }
        List<DataObject> modalities = new ArrayList<DataObject>();
        for (Map.Entry<String, Integer> e : seriesCount.entrySet()) {
            DataObject row = new DataObject();
            row.put("SERIESUID", e.getKey());
            row.put("MODALITY", seriesModality.get(e.getKey()));
            row.put("NUMOFIMAGES", String.valueOf(e.getValue()));
            modalities.add(row);
        }
        List<DataObject> classes = new ArrayList<DataObject>();
        for (Map.Entry<String, Integer> e : classCount.entrySet()) {
            DataObject row = new DataObject();
            row.put("SOPUID", e.getKey());
            row.put("NUMOFIMAGES", String.valueOf(e.getValue()));
            classes.add(row);
        }
        response.putResultSet("ORACLE_DICOM_MODALITY_TABLE", new DataResultSet(modalities));
        response.putResultSet("ORACLE_DICOM_SOPCLASS_TABLE", new DataResultSet(classes));
    }

    private static byte[] readAll(TransferFile file) throws IdcClientException {
        InputStream in = file.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        try {
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        } catch (IOException e) {
            throw new IdcClientException("Unable to send file '" + file.getFileName() + "'", e);
        }
        return out.toByteArray();
    }

    /** A DICOM DA value (YYYYMMDD) as local midnight, or null. */
    private static Date dicomDate(String v) {
        try {
            LocalDate d = LocalDate.parse(v.trim().substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
            return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static DataObject copy(DataObject fields) {
        DataObject row = new DataObject();
        row.putAll(fields);
        return row;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The first value of each wanted attribute of a DICOM object, read by the project's own parser. */
    private static Map<String, String> dicomAttributes(byte[] content, Set<String> wanted) {
        Map<String, String> ret = new HashMap<String, String>();
        try {
            String[] tags = wanted.toArray(new String[wanted.size()]);
            List<String>[] v = new DicomTagService(tags, false)
                .getAttrs(new ByteArrayInputStream(content), DicomService.IGNORE_ERROR);
            for (int i = 0; i < tags.length; i++)
                if (v[i] != null && !v[i].isEmpty() && v[i].get(0) != null)
                    ret.put(tags[i], v[i].get(0).trim());
        } catch (Exception e) {
            // not DICOM: no attributes
        }
        return ret;
    }
}
