/*
 * Stand-in for the content server client's (RIDC) request/response data (outside code, not
 * available here): local fields, named result sets and files to upload.
 */
package oracle.stellent.ridc.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataBinder {

    private final DataObject m_local = new DataObject();

    private final Map<String, DataResultSet> m_resultSets =
            new LinkedHashMap<String, DataResultSet>();

    private final Map<String, TransferFile> m_files =
            new LinkedHashMap<String, TransferFile>();

    public DataBinder() {
    }

    /** Sets a local field; a null value removes it. */
    public void putLocal(String name, String value) {
        if (value == null)
            m_local.remove(name);
        else
            m_local.put(name, value);
    }

    public String getLocal(String name) {
        return m_local.get(name);
    }

    public DataObject getLocalData() {
        return m_local;
    }

    /** The named result set, or null when the binder has none of that name. */
    public DataResultSet getResultSet(String name) {
        return m_resultSets.get(name);
    }

    /** Used by the in-memory content server to answer. */
    public void putResultSet(String name, DataResultSet resultSet) {
        m_resultSets.put(name, resultSet);
    }

    public void addFile(String name, TransferFile file) {
        m_files.put(name, file);
    }

    /** Used by the in-memory content server to receive an upload. */
    public TransferFile getFile(String name) {
        return m_files.get(name);
    }
}
