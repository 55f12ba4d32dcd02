/*
 * Stand-in for the content server client's (RIDC) field/value object (outside code, not
 * available here): a map of field names to string values. Dates are kept in the encoding of
 * DataObjectEncodingUtils.
 */
package oracle.stellent.ridc.model;

import java.util.Date;
import java.util.LinkedHashMap;

import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;

public class DataObject extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public DataObject() {
    }

    /** The date value of a field, or null when it is missing or not a date. */
    public Date getDate(String name) {
        String v = get(name);
        if (v == null || v.length() == 0)
            return null;
        try {
            return DataObjectEncodingUtils.decodeDate(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setDate(String name, Date date) {
        put(name, DataObjectEncodingUtils.encodeDate(date));
    }
}
