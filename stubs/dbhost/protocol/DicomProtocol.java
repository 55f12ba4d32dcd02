/*
 * Part of the database host stand-in. Stands in for the database's DICOM protocol package,
 * ordsys.ord_dicom_protocol (outside code, not available here), doing its work on the in-memory
 * Database. Functions (S a string, A a string list ORDSYS.ORD_STR_LIST, N an IN OUT integer):
 *   setProtocolDocument(S name)       chooses the session's protocol document
 *   getProtocolAttributes() CURSOR    its attributes: TAG, TYPE
 *   isWADOLinkDefined(), isPreviewDefined()   1 or 0, from the document
 *   getEmptyDicom(S uid) BLOB         adds an empty object and returns its LOB to write the DICOM
 *                                     bytes into; null if the UID is stored already
 *   processDicom(S uid, S source)     reads the stored bytes (the project's DicomTagService) and
 *                                     indexes the document's attributes: the object becomes
 *                                     searchable
 *   getAllUnprocessed() CURSOR        the SOP Instance UID of each object not processed yet
 *   findDicom(A filters, N count) CURSOR
 *                                     the processed objects that pass the filters (see Filter):
 *                                     filters of one tag are alternatives, of different tags all
 *                                     apply; 00080052EQlevel (PATIENT, STUDY, SERIES, IMAGE; IMAGE
 *                                     without it) gives one row per patient ID, study, series or
 *                                     instance. Columns "TTTTTTTT=value" (values joined by \):
 *                                     each filtered tag in filter order, led by the instance's
 *                                     key attribute when no level is given; count is set to the
 *                                     number of rows
 *   getDicom(S uid) BLOB              the stored object
 *   getWADOLink(S uid) VARCHAR2       its WADO URL if the document has a WADO base, else null
 *   existsInRepos(S uid) INTEGER      1 if stored, else 0
 *   getInstanceAvailability(S uid)    ONLINE if stored, else UNAVAILABLE
 *   getDistinctValuesForTags(A tags) CURSOR   the distinct value combinations of the tags among
 *                                     processed objects, a column "TTTTTTTT=value" per tag
 *   getStudyAttribute(S studyUID, S tag) VARCHAR2   of the study's processed objects: 00201208
 *                                     instances, 00201206 series, 00080061 modalities, 00080062
 *                                     SOP classes
 */
package dbhost.protocol;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.ord.dicom.client.DicomService;

final class DicomProtocol {

  private static final Map<String, String> LEVEL_KEYS = new LinkedHashMap<String, String>();

  static {
    LEVEL_KEYS.put("PATIENT", "00100020");
    LEVEL_KEYS.put("STUDY", "0020000D");
    LEVEL_KEYS.put("SERIES", "0020000E");
    LEVEL_KEYS.put("IMAGE", "00080018");
  }

  private DicomProtocol() {
  }

  /** Runs the function with the arguments, setting IN OUT ones in args; the caller holds db. */
  static Object call(Session s, String name, Object[] a) throws SQLException {
    Database db = s.db;
    switch (name.toLowerCase() + "/" + a.length) {
    case "setprotocoldocument/1":
      s.protocol = db.document((String) a[0]);
      return null;
    case "getprotocolattributes/0": {
      List<String[]> rows = new ArrayList<String[]>();
      for (Map.Entry<String, String> e : protocol(s).tagTypes.entrySet())
        rows.add(new String[] { e.getKey(), e.getValue() });
      return Jdbc.cursor(rows);
    }
    case "iswadolinkdefined/0":
      return protocol(s).wadoURL != null ? 1 : 0;
    case "ispreviewdefined/0":
      return protocol(s).preview ? 1 : 0;
    case "getemptydicom/1": {
      if (db.objects.containsKey(a[0]))
        return null;
      Database.Stored o = new Database.Stored();
      db.objects.put((String) a[0], o);
      return o.content;
    }
    case "processdicom/2":
      processDicom(s, (String) a[0]);
      return null;
    case "getallunprocessed/0": {
      List<String[]> rows = new ArrayList<String[]>();
      for (Map.Entry<String, Database.Stored> e : db.objects.entrySet())
        if (e.getValue().attrs == null)
          rows.add(new String[] { e.getKey() });
      return Jdbc.cursor(rows);
    }
    case "finddicom/2": {
      List<String[]> rows = findDicom(db, (String[]) a[0]);
      a[1] = rows.size();
      return Jdbc.cursor(rows);
    }
    case "getdicom/1":
      return stored(db, a[0]).content;
    case "getwadolink/1": {
      Database.Stored o = stored(db, a[0]);
      String base = protocol(s).wadoURL;
      return base == null ? null : base + (base.contains("?") ? "&" : "?")
        + "requestType=WADO&studyUID=" + encode(joined(o, "0020000D"))
        + "&seriesUID=" + encode(joined(o, "0020000E")) + "&objectUID=" + encode((String) a[0])
        + "&contentType=application%2Fdicom";
    }
    case "existsinrepos/1":
      return db.objects.containsKey(a[0]) ? 1 : 0;
    case "getinstanceavailability/1":
      return db.objects.containsKey(a[0]) ? "ONLINE" : "UNAVAILABLE";
    case "getdistinctvaluesfortags/1": {
      Set<List<String>> distinct = new LinkedHashSet<List<String>>();
      for (Database.Stored o : processed(db)) {
        List<String> row = new ArrayList<String>();
        for (String tag : (String[]) a[0])
          row.add(tag + "=" + joined(o, tag));
        distinct.add(row);
      }
      List<String[]> rows = new ArrayList<String[]>();
      for (List<String> row : distinct)
        rows.add(row.toArray(new String[row.size()]));
      return Jdbc.cursor(rows);
    }
    case "getstudyattribute/2":
      return getStudyAttribute(db, (String) a[0], (String) a[1]);
    default:
      throw new SQLException("PLS-00302: ordsys.ord_dicom_protocol." + name + " with "
                             + a.length + " arguments is not declared");
    }
  }

  private static ProtocolDocument protocol(Session s) throws SQLException {
    if (s.protocol == null)
      throw new SQLException("no protocol document chosen (setProtocolDocument)");
    return s.protocol;
  }

  private static Database.Stored stored(Database db, Object uid) throws SQLException {
    Database.Stored o = db.objects.get(uid);
    if (o == null)
      throw new SQLException("no DICOM object with SOP Instance UID " + uid);
    return o;
  }

  private static List<Database.Stored> processed(Database db) {
    List<Database.Stored> ret = new ArrayList<Database.Stored>();
    for (Database.Stored o : db.objects.values())
      if (o.attrs != null)
        ret.add(o);
    return ret;
  }

  private static List<String> values(Database.Stored o, String tag) {
    List<String> v = o.attrs.get(tag);
    return v == null ? Collections.<String>emptyList() : v;
  }

  private static String joined(Database.Stored o, String tag) {
    return o.attrs == null ? "" : String.join("\\", values(o, tag));
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static void processDicom(Session s, String uid) throws SQLException {
    ProtocolDocument p = protocol(s);
    Database.Stored o = stored(s.db, uid);
    List<String>[] v;
    try {
      v = p.reader.getAttrs(o.content.getBinaryStream(), DicomService.IGNORE_ERROR);
    } catch (Exception e) {
      throw new SQLException("the object stored as " + uid + " is not readable DICOM: " + e, e);
    }
    Map<String, List<String>> attrs = new LinkedHashMap<String, List<String>>();
    for (int i = 0; i < p.tags.length; i++) {
      List<String> l = new ArrayList<String>();
      for (String x : v[i] == null ? Collections.<String>emptyList() : v[i])
        l.add(x == null ? "" : x.trim());
      attrs.put(p.tags[i], l);
    }
    o.attrs = attrs;
  }

  private static List<String[]> findDicom(Database db, String[] filters) throws SQLException {
    String levelKey = LEVEL_KEYS.get("IMAGE");
    Set<String> columns = new LinkedHashSet<String>();
    columns.add(levelKey);
    Map<String, List<Filter>> byTag = new LinkedHashMap<String, List<Filter>>();
    for (String text : filters) {
      Filter f = new Filter(text);
      if (f.tag.equals("00080052")) {
        levelKey = LEVEL_KEYS.get(f.value);
        if (levelKey == null)
          throw new SQLException("unknown query/retrieve level " + f.value);
        columns.clear();
      } else {
        byTag.computeIfAbsent(f.tag, t -> new ArrayList<Filter>()).add(f);
      }
    }
    columns.addAll(byTag.keySet());
    List<String[]> rows = new ArrayList<String[]>();
    Set<String> seen = new LinkedHashSet<String>();
    next:
    for (Database.Stored o : processed(db)) {
      for (Map.Entry<String, List<Filter>> e : byTag.entrySet()) {
        boolean any = false;
        for (Filter f : e.getValue())
          any |= f.passes(values(o, e.getKey()));
        if (!any)
          continue next;
      }
      if (!seen.add(joined(o, levelKey)))
        continue;
      List<String> row = new ArrayList<String>();
      for (String tag : columns)
        row.add(tag + "=" + joined(o, tag));
      rows.add(row.toArray(new String[row.size()]));
    }
    return rows;
  }

  private static String getStudyAttribute(Database db, String studyUID, String tag)
      throws SQLException {
    int instances = 0;
    Set<String> series = new TreeSet<String>();
    Set<String> modalities = new TreeSet<String>();
    Set<String> classes = new TreeSet<String>();
    for (Database.Stored o : processed(db)) {
      if (!values(o, "0020000D").contains(studyUID))
        continue;
      instances++;
      series.addAll(values(o, "0020000E"));
      modalities.addAll(values(o, "00080060"));
      classes.addAll(values(o, "00080016"));
    }
    series.remove("");
    modalities.remove("");
    classes.remove("");
    switch (String.valueOf(tag)) {
    case "00201208": return Integer.toString(instances);
    case "00201206": return Integer.toString(series.size());
    case "00080061": return String.join("\\", modalities);
    case "00080062": return String.join("\\", classes);
    default: throw new SQLException("not a study attribute: " + tag);
    }
  }
}
