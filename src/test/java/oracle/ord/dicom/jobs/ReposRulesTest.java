/*
 * JUnit tests that drive the adapter's client and configuration classes directly and check what
 * they return. SearchMacro.evaluate is reached through eval. Query objects are built from plain
 * key maps and turned into data sets. Configurations are parsed from XML strings that config
 * assembles from the UCM and HOSTS fragments, then written back out or serialized and read again.
 * No test depends on another; the only shared values are the constant fragments and the set and
 * map helpers.
 */
package oracle.ord.dicom.jobs;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.client.DicomImageSearchClient.Query;
import oracle.ord.dicom.net.client.DicomImageSearchClient.SearchLevel;
import oracle.ord.dicom.net.client.DicomImageSearchClient.SearchRoot;
import oracle.ord.dicom.net.client.support.SearchMacro;
import oracle.ord.dicom.net.crawler.config.DicomCrawlerConfig;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.net.repos11.DICOMReposService;
import oracle.ord.dicom.net.ws.config.WadoDicomProxyConfig;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.xml.XMLUtil;

/**
 * The rules the repository adapter's jobs rest on: the client's search macros, the query levels'
 * whitelists (which keys of a match go down into the next level's query), and the validation of
 * the adapter's configuration against ordim_adapter_config.xsd.
 */
public class ReposRulesTest {

  /**
   * Turns the evaluated result into a String so tests can compare it with literals; an unknown
   * macro throws IllegalArgumentException, which searchMacros expects.
   */
  static String eval(String s) { return SearchMacro.evaluate(s).toString(); }

  @Test public void searchMacros() {
    // The date is read both before and after evaluating, so a run that crosses midnight still
    // matches one of the two.
    String before = new SimpleDateFormat("yyyyMMdd").format(new Date());
    String today = eval("${today}");
    assertTrue(today, today.equals(before) || today.equals(new SimpleDateFormat("yyyyMMdd").format(new Date())));
    // The literal T is kept, and ${now} yields six digits, a dot and three digits.
    assertTrue(eval("T${now}").matches("T\\d{6}\\.\\d{3}"));
    // A doubled $ is the escape for one literal $.
    assertEquals("a$b", eval("a$$b"));
    // For example, on 20240115 this gives "$20240115-": the escaped $, then the macro, then the
    // dash.
    assertEquals("$" + today + "-", eval("$$${today}-"));
    // the second argument is a span, yyyyMMdd counted from 00000000: days, months of the first year, years
    assertEquals("20240105", eval("${subdate 20240115 00000010}"));
    // 00000101 is one month and one day: 20240115 becomes 20231215, then 20231214. The comma shows
    // a comma separator is accepted here.
    assertEquals("20231214", eval("${subdate 20240115, 00000101}"));
    // The result 20240113 means the inner subdate yields 20240114 and the outer one takes off
    // another day.
    assertEquals("20240113", eval("${subdate $${subdate$ 20240115$ 00000001$} 00000001}")); // escaped nested macro
    assertEquals("110000.000", eval("${subtime 120000.000 010000.000}"));
    // 12:00:00.000 minus 00:30:00.500 gives 11:29:59.500.
    assertEquals("112959.500", eval("${subtime 120000.000 003000.500}"));
    assertEquals("", eval("${subdate 20240115}")); // a missing argument adds nothing
    try {
      eval("${yesterday}");
      fail();
    } catch (IllegalArgumentException e) {
      // unknown macro names reach the caller
    }
  }

  @Test public void queryLevelWhitelists() throws Exception {
    // Under PatientRoot each level's whitelist adds the upper levels' keys, as with 00100020
    // beside 0020000D. Under NoRoot, IMAGE keeps only its own key.
    assertEquals(set("0020000D"), SearchLevel.STUDY.getWhitelist(SearchRoot.StudyRoot));
    assertEquals(set("00100020", "0020000D"), SearchLevel.STUDY.getWhitelist(SearchRoot.PatientRoot));
    assertEquals(set("0020000D", "0020000E"), SearchLevel.IMAGE.getParentWhitelist(SearchRoot.StudyRoot));
    assertEquals(set("00100020", "0020000D", "0020000E", "00080018"), SearchLevel.IMAGE.getWhitelist(SearchRoot.PatientRoot));
    assertEquals(set("00080018"), SearchLevel.IMAGE.getWhitelist(SearchRoot.NoRoot));
    // StudyRoot refuses PATIENT level and NoRoot refuses SERIES.
    assertFalse(SearchRoot.StudyRoot.isValid(SearchLevel.PATIENT));
    assertTrue(SearchRoot.PatientRoot.isValid(SearchLevel.PATIENT));
    assertFalse(SearchRoot.NoRoot.isValid(SearchLevel.SERIES));

    // a study match gives the series query its study key, and nothing else of the match
    Map<String, String> match = map("00080052", "STUDY", "0020000D", "1.2.3", "00100010", "Doe^John", "00080020", "20240115");
    DataSet base = DataSet.newInstance(DicomUtil.newDataset(match).getDatasetStream(), TransferSyntax.DICOM_DEFAULT);
    // The level entry SERIES replaces the match's STUDY. The empty value stays empty in the
    // result.
    Query series = new Query(SearchRoot.StudyRoot, map("00080052", "SERIES", "0020000E", "", "00080060", "${today}"),
        SearchLevel.SERIES.getParentWhitelist(SearchRoot.StudyRoot));
    assertEquals(SearchLevel.SERIES, series.getSearchLevel());
    DataSet ds = series.evalMacros().getDataSet(base);
    // Metadata is copied into a TreeMap and compared by content with the expected map.
    assertEquals(map("00080052", "SERIES", "0020000D", "1.2.3", "0020000E", "", "00080060", eval("${today}")),
        new TreeMap<>(DicomUtil.getMetadata(ds.getInputStream(), TransferSyntax.DICOM_DEFAULT, 0L)));
  }

  /** A date range (PS3.4 C.2.2.2.5) goes into the client's query data set whole. */
  @Test public void queryDateRange() throws Exception {
    Query q = new Query(SearchRoot.StudyRoot, map("00080052", "STUDY", "00080020", "20240101-20240131",
        "0020000D", ""), null);
    // ISO-8859-1 maps each byte to one char, so the range can be searched in the raw encoded
    // bytes.
    String sent = new String(q.getDataSet(null).getInputStream().readAllBytes(), "ISO-8859-1");
    // On failure the message shows the bytes with every non-printable one turned into a dot.
    assertTrue(sent.replaceAll("[^ -~]", "."), sent.contains("20240101-20240131"));
  }

  static final String UCM = "<UCM><connection><url location='idc://127.0.0.1/cs'/><login username='u' password='p'/></connection>"
      + "<properties><property name='SECURITY_GROUP' value='Public'/></properties></UCM>";
  static final String HOSTS = "<DICOM><hosts><host title='STORESCP' address='127.0.0.1' port='11113'/></hosts></DICOM>";

  /**
   * The three fragments are inserted verbatim, so an empty string drops that section entirely, as
   * the bad cases below use.
   */
  static DICOMReposAdapterConfig config(String adapter, String backend, String dicom) throws Exception {
    return DICOMReposAdapterConfig.newInstance(new InputSource(new StringReader(
        "<ordim_adapter_config><adapter>" + adapter + "</adapter>" + backend + dicom + "</ordim_adapter_config>")));
  }

  @Test public void configValidation() throws Exception {
    DICOMReposAdapterConfig c = config("<title>REPOS</title><bind port='11112'/>", UCM, HOSTS);
    assertEquals("REPOS", c.getApplicationEntityTitle().getTitle().toString());
    assertEquals(11112, c.getPort());
    assertEquals(DICOMReposService.ReposType.ORACLE_UCM_RIDC, c.getReposType());
    assertEquals("idc://127.0.0.1/cs", c.getConnectionURL());
    assertEquals(map("SECURITY_GROUP", "Public"), c.getDefaultMetadata());
    // The key is built with US_ASCII and length 16, the same 16-character limit the bad cases
    // test.
    assertEquals(new InetSocketAddress("127.0.0.1", 11113),
        c.getApplicationEntityTitleMap().get(new ApplicationEntityTitle("STORESCP", Constants.US_ASCII, 16)));
    // A database backend with a configuration element is accepted as ORACLE_DATABASE. The same
    // element without it is among the rejected cases.
    assertEquals(DICOMReposService.ReposType.ORACLE_DATABASE, config("<title>REPOS</title><bind port='11112'/>",
        "<database><connection><url location='jdbc:oracle:thin:@127.0.0.1:1521/db'/></connection>"
            + "<configuration name='PROTOCOL'/></database>", HOSTS).getReposType());

    // what generateXML writes is read back the same
    StringWriter w = new StringWriter();
    // generateXML's DOM is serialized to text and parsed again, so the write and read paths must
    // agree.
    XMLUtil.writeDOM(w, c.generateXML());
    DICOMReposAdapterConfig again = DICOMReposAdapterConfig.newInstance(new InputSource(new StringReader(w.toString())));
    assertEquals(c.getApplicationEntityTitle(), again.getApplicationEntityTitle());
    assertEquals(c.getPort(), again.getPort());
    assertEquals(c.getApplicationEntityTitleMap(), again.getApplicationEntityTitleMap());
    assertEquals(c.getDefaultMetadata(), again.getDefaultMetadata());

    // Each triple is one broken configuration, and parsing must throw SAXException. The last one
    // removes the host's port.
    for (String[] bad : new String[][] {
        {"<bind port='11112'/>", UCM, HOSTS},                                   // no title
        {"<title>REPOS</title><bind port='abc'/>", UCM, HOSTS},                 // not a port
        {"<title>REPOS</title><bind port='11112'/><bogus/>", UCM, HOSTS},       // unknown element
        {"<title>A_TITLE_OF_17_CHARS</title><bind port='11112'/>", UCM, HOSTS}, // AE title over 16
        {"<title>REPOS</title><bind port='11112'/>", UCM, ""},                  // no DICOM hosts
        {"<title>REPOS</title><bind port='11112'/>", "", HOSTS},                // no backend
        {"<title>REPOS</title><bind port='11112'/>", "<database><connection><url location='jdbc:x'/></connection></database>", HOSTS},
        {"<title>REPOS</title><bind port='11112'/>", UCM, HOSTS.replace(" port='11113'", "")}}) {
      try {
        config(bad[0], bad[1], bad[2]);
        // fail throws an AssertionError, not a SAXException, so an accepted configuration escapes
        // the catch and fails the test.
        fail("accepted: " + Arrays.toString(bad));
      } catch (SAXException e) {
        // refused by the schema
      }
    }
  }

  /** A configuration goes through Java serialization (writeReplace/readResolve) and comes back whole. */
  @Test public void configSerialization() throws Exception {
    DICOMReposAdapterConfig c = config("<title>REPOS</title><bind port='11112'/>", UCM, HOSTS);
    assertEquals(c.getApplicationEntityTitleMap(), ((DICOMReposAdapterConfig) roundTrip(c)).getApplicationEntityTitleMap());
    ClassLoader cl = getClass().getClassLoader();
    // Both configurations load from test resources on the classpath.
    DicomCrawlerConfig crawler = DicomCrawlerConfig.newInstance(new InputSource(cl.getResourceAsStream("jca/crawler.xml")));
    assertEquals(crawler.getHostAE(), ((DicomCrawlerConfig) roundTrip(crawler)).getHostAE());
    WadoDicomProxyConfig wado = WadoDicomProxyConfig.newInstance(new InputSource(cl.getResourceAsStream("wado/wado.xml")));
    assertEquals(wado.getDicomHosts(), ((WadoDicomProxyConfig) roundTrip(wado)).getDicomHosts());
  }

  /**
   * Returns a new object read back from the bytes; callers cast it to the type they passed.
   */
  static Object roundTrip(Object o) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Closing the stream in try-with-resources flushes it before toByteArray reads the buffer.
    try (ObjectOutputStream out = new ObjectOutputStream(b)) { out.writeObject(o); }
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b.toByteArray()))) { return in.readObject(); }
  }

  /**
   * TreeSet equality is by content; a duplicate argument collapses to one entry.
   */
  static Set<String> set(String... s) { return new TreeSet<>(Arrays.asList(s)); }

  /**
   * Arguments alternate key, value; an odd count throws at kv[i + 1], and a repeated key keeps its
   * last value.
   */
  static Map<String, String> map(String... kv) {
    Map<String, String> m = new TreeMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return m;
  }
}
