package oracle.ord.dicom.jobs;

import static java.util.Arrays.asList;
import static oracle.ord.dicom.jobs.ReposAdapterIT.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import oracle.ord.dicom.client.DICOMDatasetParser;
import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.client.DicomImageRetrievalClient;
import oracle.ord.dicom.net.client.DicomImageSearchClient.Query;
import oracle.ord.dicom.net.client.DicomImageSearchClient.SearchRoot;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.dimse.DicomMessage;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.net.repos11.DICOMDBService;
import oracle.ord.dicom.obj.DICOMDataset;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.ref.IntegerRef;

/**
 * The repository adapter program's jobs with the database backend: DICOMReposAdapter.newAdapter
 * with a database configuration, its DICOM protocol package answered by the database host stand-in
 * (dbhost.protocol) through the oracle.jdbc driver stand-in, the project's clients as peers on
 * 127.0.0.1 (helpers of ReposAdapterIT). Then OrdDICOMDBDemo from the jar, and the filters
 * DICOMDBService builds. The protocol document and the demo's files are in src/test/resources/db.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DbAdapterIT {
  static final File DB = new File("src/test/resources/db");
  static final String TK = "1.2.826.0.1.3680043.2.1143.700.";
  static DICOMReposAdapterConfig spec;

  @BeforeClass
  public static void setUp() throws Exception {
    System.setProperty("dbhost.documents", DB.getPath());
    spec = config("<database><connection><url location='jdbc:oracle:thin:@127.0.0.1:1521:it" + System.nanoTime()
        + "'/><schema name='dicom' password='secret'/></connection><configuration name='tkidc_prd1.xml'/></database>");
    start(spec);
  }

  @AfterClass
  public static void tearDown() {
    stop();
    System.clearProperty("dbhost.documents");
  }

  static byte[] tk(int i) throws Exception { return Files.readAllBytes(new File(DB, "tkidc" + i + ".dcm").toPath()); }

  /**
   * A C-FIND identifier as findscu sends it (implicit VR little endian, the values as given): the
   * client's dataset builder keeps only the first date of a range.
   */
  static DataSet identifier(String level, String... kv) throws IOException {
    Map<String, String> m = map(kv);
    m.put("00080052", level);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (Map.Entry<String, String> e : m.entrySet()) {
      byte[] v = (e.getValue().length() % 2 == 0 ? e.getValue() : e.getValue() + " ").getBytes(StandardCharsets.US_ASCII);
      int tag = Integer.parseUnsignedInt(e.getKey(), 16);
      b.write(ByteBuffer.allocate(8 + v.length).order(ByteOrder.LITTLE_ENDIAN)
          .putShort((short) (tag >>> 16)).putShort((short) tag).putInt(v.length).put(v).array());
    }
    return DataSet.newInstance(new ByteArrayInputStream(b.toByteArray()), TransferSyntax.DICOM_DEFAULT);
  }

  /** The values of a tag a C-FIND of the given level and keys returns. */
  static List<String> find(String level, String tag, String... kv) throws Exception {
    return ReposAdapterIT.find(new Raw(level, identifier(level, kv)), tag);
  }

  static class Raw extends Query {
    final DataSet d;
    Raw(String level, DataSet d) { super(SearchRoot.StudyRoot, map("00080052", level), null); this.d = d; }
    @Override public DataSet getDataSet(DataSet base) { return d; }
  }

  /** Nine files in one association (one in JPEG), then a duplicate; they become searchable once processed. */
  @Test public void job1Store() throws Exception {
    List<byte[]> files = new ArrayList<>();
    for (int i = 1; i <= 6; i++) files.add(tk(i));
    for (String f : asList("explicit.dcm", "gray8.dcm", "jpeg.dcm")) files.add(read(f));
    assertEquals("completed 9 failed 0", send(files, USER));
    assertEquals("completed 1 failed 0", send(asList(read("implicit.dcm")), USER));
    long end = System.currentTimeMillis() + 10000;
    while (find("IMAGE", "00080018", "00080018", "").size() < 9 && System.currentTimeMillis() < end) Thread.sleep(100);
    assertEquals(9, find("IMAGE", "00080018", "00080018", "").size());
  }

  /** Each level; equality, wildcards (* and ?) and date ranges (closed and open). */
  @Test public void job2Find() throws Exception {
    assertEquals(asList("PID001", "PID002", "TK01", "TK02", "TK03"), find("PATIENT", "00100020", "00100020", ""));
    assertEquals(asList(TK + "10", TK + "30", TK + "40"), find("STUDY", "0020000D", "00100020", "TK01", "0020000D", ""));
    assertEquals(asList(TK + "11", TK + "12"), find("SERIES", "0020000E", "0020000D", TK + "10", "0020000E", ""));
    assertEquals(asList(TK + "2"), find("IMAGE", "00080018", "0020000E", TK + "12", "00080018", ""));
    assertEquals(asList(TK + "40"), find("STUDY", "0020000D", "00080061", "CT", "0020000D", ""));
    assertEquals(asList(TK + "10", TK + "20", TK + "30", TK + "40"), find("STUDY", "0020000D", "00100010", "Rubo*", "0020000D", ""));
    assertEquals(asList(TK + "10", TK + "30", TK + "40"), find("STUDY", "0020000D", "00100010", "Rub?^Dan", "0020000D", ""));
    assertEquals(asList(TK + "10", TK + "20", TK + "40", TK + "50"),
        find("STUDY", "0020000D", "00080020", "19940101-19950101", "0020000D", ""));
    assertEquals(asList("1.2.826.0.1.3680043.2.1143.1", TK + "30"), find("STUDY", "0020000D", "00080020", "19950101-", "0020000D", ""));
    // without the level's unique key among the keys, each key still returns the stored value
    assertEquals(asList("Rubo^Dan", "Rubo^Dan", "Rubovic^Ann"),
        find("STUDY", "00100010", "00100010", "Rubo*", "00080020", "19940101-19941231"));
  }

  /** C-MOVE of one image to PEER: it arrives as it was stored. */
  @Test public void job3Move() throws Exception {
    BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    acceptor = () -> DicomImageRetrievalClient.newStorageListener(peer, new DicomImageRetrievalClient.StorageListener() {
      public void notifyImageReceived(NumericUID sop, DataSet d) {
        try {
          if (d.isComplete()) got.add(sop + " " + DicomUtil.getMetadata(d.getInputStream(), d.getTransferSyntax(), 0L).get("00100010"));
        } catch (Exception e) { got.add(e); }
      }
      public void notifyStorageDone(boolean success) { got.add("stored " + success); }
    });
    BlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
    DimseLayer dl = client();
    DicomImageRetrievalClient.retrieveImage(dl, PEER, REPOS, scp, uid(TK + "2"), uid(TK + "12"), uid(TK + "10"),
        Option.<SSLContext>getNone(), USER, retrieval(done));
    loop(dl);
    assertTrue(poll(done));
    assertEquals(TK + "2 Rubo^Dan", poll(got));
    assertEquals("stored true", poll(got));
  }

  /** N-ACTION for a stored and an unknown instance: the report comes to PEER on an association of its own. */
  @Test public void job4StorageCommitment() throws Exception {
    BlockingQueue<Object> reports = new LinkedBlockingQueue<>();
    acceptor = () -> new ReportScu(peer, reports, 0);
    Map<String, Object> ds = new TreeMap<>();
    ds.put("00081195", "1.2.826.0.1.3680043.2.1143.556");
    ds.put("00081199", asList(map("00081150", "1.2.840.10008.5.1.4.1.1.12.1", "00081155", TK + "1"),
        map("00081150", SC.toString(), "00081155", "1.2.826.0.1.3680043.2.1143.404")));
    Scu scu = Scu.run(Constants.DICOMProtocol.STORAGE_COMMITMENT_SERVICE_CLASS, USER, DicomMessage.newInstance(
        nActionRq(), DataSet.newInstance(DicomUtil.newDatasetWithSQ(new TreeMap<>(ds)).getDatasetStream(),
            TransferSyntax.DICOM_DEFAULT), PC));
    assertEquals(asList("N_ACTION_RSP 0"), scu.responses());
    assertEquals("event 2", poll(reports));
    Map<?, ?> r = (Map<?, ?>) poll(reports);
    assertEquals(TK + "1", ((Map<?, ?>) ((List<?>) r.get("00081199")).get(0)).get("00081155"));
    assertEquals("1.2.826.0.1.3680043.2.1143.404", ((Map<?, ?>) ((List<?>) r.get("00081198")).get(0)).get("00081155"));
  }

  /** OrdDICOMDBDemo from the jar in the folder of its files: it stores the six and finds the three XA Rubo studies of 1994. */
  @Test public void job5Demo() throws Exception {
    String cp = new File("target/dicom-1.0.0.jar").getAbsolutePath() + File.pathSeparator + new File("target/lib/*").getAbsolutePath();
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
        "oracle.ord.dicom.net.repos11.db.OrdDICOMDBDemo").directory(DB).redirectErrorStream(true).start();
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    List<String> found = new ArrayList<>();
    for (String line : out.split("\\R")) if (line.startsWith("00080018 = ") || line.startsWith("size= ")) found.add(line);
    assertEquals(asList("00080018 = " + TK + "1", "size= 652", "00080018 = " + TK + "2", "size= 652",
        "00080018 = " + TK + "3", "size= 656"), found);
    assertTrue(out, out.contains("00080020 : date"));
  }

  /** The filters of a C-FIND: EQ for the level and the modalities, LK with SQL wildcards, BT for a date range. */
  @Test public void job6Filters() throws Exception {
    DataSet d = identifier("STUDY", "00100010", "Rub?^D*", "00080020", "19940101-", "00080061", "CT\\XA",
        "00100020", "TK01", "0020000D", "", "00081030", "not indexed");
    DICOMDatasetParser parser = new DICOMDatasetParser();
    Map<String, Object> metadata = DicomUtil.getSearchMetadata(parser, d);
    Method m = Class.forName(DICOMDBService.class.getName() + "$DICOMDBSearch").getDeclaredMethod("getSearchData",
        DICOMDBService.class, DICOMDataset.class, Map.class, IntegerRef.class);
    m.setAccessible(true);
    IntegerRef keys = new IntegerRef(0);
    String[] filters = (String[]) m.invoke(null, new DICOMDBService(client(), spec), parser.getDataset(), metadata, keys);
    // the range is two values, and the date filter goes in once for each
    assertEquals(asList("00080020BT1994010100000000", "00080020BT1994010100000000", "00080052EQSTUDY", "00080060EQCT", "00080060EQXA",
        "00100010LKRub_^D%", "00100020LKTK01", "0020000DLK"), asList(filters));
    assertEquals(6, keys.get());
  }
}
