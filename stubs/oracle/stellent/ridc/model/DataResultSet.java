/*
 * Stand-in for the content server client's (RIDC) result set (outside code, not available
 * here): the rows of a named table in a response.
 */
package oracle.stellent.ridc.model;

import java.util.ArrayList;
import java.util.List;

public class DataResultSet {

    /** A column of a result set; the callers only name the type. */
    public static final class Field {
    }

    private final List<DataObject> m_rows;

    public DataResultSet(List<DataObject> rows) {
        m_rows = new ArrayList<DataObject>(rows);
    }

    public List<DataObject> getRows() {
        return m_rows;
    }
}
