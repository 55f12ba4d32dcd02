package oracle.ord.dicom.jobs;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.xml.sax.InputSource;

import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.association.iface.*;
import oracle.ord.dicom.net.association.pdu.item.*;
import oracle.ord.dicom.net.client.DicomImageRetrievalClient;
import oracle.ord.dicom.net.client.DicomImageSearchClient;
import oracle.ord.dicom.net.client.DicomImageSearchClient.Query;
import oracle.ord.dicom.net.client.DicomImageSearchClient.SearchLevel;
import oracle.ord.dicom.net.client.DicomImageSearchClient.SearchRoot;
import oracle.ord.dicom.net.client.DicomImageTransferClient;
import oracle.ord.dicom.net.client.DicomImageTransferClient.DicomImageQueue;
import oracle.ord.dicom.net.client.DicomImageTransferClient.DicomImageSource;
import oracle.ord.dicom.net.datatype.*;
import oracle.ord.dicom.net.dimse.*;
import oracle.ord.dicom.net.dimse.dataset.Element;
import oracle.ord.dicom.net.dimse.iface.*;
import oracle.ord.dicom.net.dimse.message.*;
import oracle.ord.dicom.net.dimse.vr.UI;
import oracle.ord.dicom.net.dimse.vr.US;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.net.repos11.DICOMReposAdapter;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.option.Option;

/**
 * The repository adapter program's jobs with the content-server backend (the RIDC stand-in's
 * in-memory store): the SCP as DICOMReposAdapter.newAdapter joins it from a configuration, the
 * project's clients as its peers (AE PEER, listening for C-MOVE sub-operations and the storage
 * commitment report), all on 127.0.0.1. The jobs share one store and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReposAdapterIT {
  static final File DIR = new File("src/test/resources/dicom");
  static final String[] FILES = {"explicit.dcm", "gray8.dcm", "jpeg.dcm", "gray16.dcm", "rgb.dcm", "multiframe.dcm",
      "mono1.dcm", "palette.dcm"};
  static final String STUDY_8 = "1.2.826.0.1.3680043.2.1143.84997.2", SERIES_8 = "1.2.826.0.1.3680043.2.1143.84997.3";
  static final String GRAY8 = "1.2.826.0.1.3680043.2.1143.84997.1";
  static final String JPEG = "1.2.276.0.7230010.3.1.4.8323328.3099.1797593715.180373";
  static final NumericUID SC = uid("1.2.840.10008.5.1.4.1.1.7"), VERIFICATION = uid("1.2.840.10008.1.1");
  static final ApplicationEntityTitle REPOS = ae("REPOS"), PEER = ae("PEER");
  static final PresentationContextID PC = PresentationContextID.ofShort((short) 1);
  static final UserIdentityRQItem USER = UserIdentityRQItem.UsernamePassword.newInstance(true, "dicom", "secret");

  static volatile boolean on = true;
  static DICOMReposAdapter.AdapterHandle adapter;
  static SocketAddress scp;
  /** What the peer's listener answers the next association with. */
  static volatile Supplier<DimseService.DimseServiceListener> acceptor;
  static DimseLayer peer;

  static ApplicationEntityTitle ae(String s) { return new ApplicationEntityTitle(s, Constants.US_ASCII, s.length()); }
  static NumericUID uid(String s) { return new NumericUID(s, Constants.US_ASCII); }

  static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
  }

  /** Each stack runs its select loop on a thread of its own, started once the stack is set up. */
  static void loop(DimseLayer dl) {
    Thread t = new Thread(() -> {
      try {
        while (on) dl.selectAndNotify(20);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    t.setDaemon(true);
    t.start();
  }

  /** A stack of its own for each client call, as AE PEER. */
  static DimseLayer client() throws IOException { return new DimseLayer(PEER, new ChannelNotificationHub(SelectorProvider.provider())); }

  static <T> T poll(BlockingQueue<T> q) throws InterruptedException {
    T t = q.poll(10, TimeUnit.SECONDS);
    if (t == null) fail("timed out");
    return t;
  }

  @BeforeClass
  public static void start() throws Exception {
    DICOMReposAdapterConfig spec = config("<UCM><connection><url location='idc://127.0.0.1:4444/repos-it-"
        + System.nanoTime() + "'/><login username='dicom' password='secret'/></connection><properties>"
        + "<property name='SECURITY_GROUP' value='Public'/><property name='DICOM_DOC_TYPE' value='DICOM'/>"
        + "<property name='DICOM_XML_TYPE' value='DICOMXML'/></properties></UCM>");
    // the stand-in's store for this URL is made on first use, with the users the property names then
    String users = System.setProperty("ridc.standin.users", "dicom:secret");
    spec.getRIDCEnv();
    if (users == null) System.clearProperty("ridc.standin.users");
    else System.setProperty("ridc.standin.users", users);
    // a client in this JVM reads a file before the adapter's first association (job5Move)
    byte[] first = read("implicit.dcm");
    DicomImageTransferClient.sourceOfStream(() -> new ByteArrayInputStream(first));
    start(spec);
  }

  static int port, peerPort;

  /** A configuration with the given backend element, the SCP on a free port and PEER on another. */
  static DICOMReposAdapterConfig config(String backend) throws Exception {
    port = freePort();
    peerPort = freePort();
    String config = "<ordim_adapter_config>"
        + "<adapter><title>REPOS</title><bind port='" + port + "'/></adapter>" + backend
        + "<DICOM><hosts><host title='PEER' address='127.0.0.1' port='" + peerPort + "'/></hosts></DICOM>"
        + "</ordim_adapter_config>";
    return DICOMReposAdapterConfig.newInstance(new InputSource(new StringReader(config)));
  }

  /** Starts the adapter and the peer's listener. */
  static void start(DICOMReposAdapterConfig spec) throws Exception {
    on = true;
    adapter = DICOMReposAdapter.newAdapter(spec);
    Thread t = new Thread(adapter);
    t.setDaemon(true);
    t.start();
    scp = new InetSocketAddress("127.0.0.1", port);

    ChannelNotificationHub hub = new ChannelNotificationHub(SelectorProvider.provider());
    peer = new DimseLayer(PEER, hub);
    DimseLayer.registerNewConnectionListener(hub, new InetSocketAddress("127.0.0.1", peerPort), ServerSocketChannel.open(),
        Collections.singleton(peer), new Iterator<Lazy<DimseService.DimseServiceListener>>() {
          public boolean hasNext() { return true; }
          public Lazy<DimseService.DimseServiceListener> next() {
            return new LazyValue<DimseService.DimseServiceListener>() {
              public DimseService.DimseServiceListener get() { return acceptor.get(); }
            };
          }
        }, 65536, Option.<SSLContext>getNone());
    loop(peer);
  }

  @AfterClass
  public static void stop() {
    on = false;
    if (adapter != null) adapter.stop();
  }

  // ---- the jobs ----

  @Test public void job1Echo() throws Exception {
    Scu scu = Scu.run(VERIFICATION, USER, echoRq());
    assertEquals(asList("C_ECHO_RSP 0"), scu.responses());
  }

  /**
   * Several files in one association (the JPEG one in its own transfer syntax) with nine more images
   * made from gray8.dcm in its series, then a duplicate; a bad header stops at the client.
   */
  @Test public void job2Store() throws Exception {
    List<byte[]> files = new ArrayList<>();
    for (String f : FILES) files.add(read(f));
    for (int i = 0; i < 9; i++) files.add(copyOfGray8(i));
    assertEquals("completed 17 failed 0", send(files, USER));
    // implicit.dcm is explicit.dcm's instance again: the code answers success and keeps the first
    assertEquals("completed 1 failed 0", send(asList(read("implicit.dcm")), USER));
    assertEquals(1, find(query("IMAGE", "00080018", "1.2.826.0.1.3680043.2.1143.1.1.1"), "00080018").size());

    byte[] bad = read("gray8.dcm");
    bad[131] = 'X'; // "DICX": no file meta information
    BlockingQueue<String> done = new LinkedBlockingQueue<>();
    DimseLayer dl = client();
    DicomImageTransferClient.sendImage(dl, REPOS, scp, Option.<SSLContext>getNone(), USER,
        new Eager<InputStream>(new ByteArrayInputStream(bad)), listener(done));
    assertEquals("SubOperationError completed 0 failed 1", poll(done));
  }

  @Test public void job3FindEachLevel() throws Exception {
    assertEquals(asList("PID001", "PID002", "PID003", "PID004"), find(query("PATIENT", "00100020", ""), "00100020"));
    assertEquals(asList("1.2.826.0.1.3680043.2.1143.18626.2", "1.2.826.0.1.3680043.2.1143.59728.2",
        "1.2.826.0.1.3680043.2.1143.64816.2", STUDY_8), find(query("STUDY", "00100020", "PID002", "0020000D", ""), "0020000D"));
    assertEquals(asList(SERIES_8), find(query("SERIES", "0020000D", STUDY_8, "0020000E", "", "00080060", ""), "0020000E"));
    // more matches than the SCP sends at a time
    List<String> images = find(query("IMAGE", "0020000D", STUDY_8, "0020000E", SERIES_8, "00080018", ""), "00080018");
    assertEquals(11, images.size());
    assertTrue(images.containsAll(asList(JPEG, GRAY8, GRAY8.replace("84997.1", "84990.1"))));
    // a date (the SCP searches the whole day) and a wild card
    assertEquals(asList("1.2.826.0.1.3680043.2.1143.1"), find(query("STUDY", "00080020", "20240115", "0020000D", ""), "0020000D"));
    assertEquals(14, find(query("IMAGE", "00100010", "Roe*", "00080018", ""), "00080018").size());
  }

  /** Study, then each of its series, then each series' images: the parents' keys go down by the whitelists. */
  @Test public void job4FindHierarchical() throws Exception {
    List<Query> queries = asList(query("STUDY", "00100020", "PID002", "0020000D", ""),
        new Query(SearchRoot.StudyRoot, map("00080052", "SERIES", "0020000E", ""),
            SearchLevel.SERIES.getParentWhitelist(SearchRoot.StudyRoot)),
        new Query(SearchRoot.StudyRoot, map("00080052", "IMAGE", "00080018", ""),
            SearchLevel.IMAGE.getParentWhitelist(SearchRoot.StudyRoot)));
    Search s = new Search();
    DimseLayer dl = client();
    DicomImageSearchClient.runQuery(dl, REPOS, scp, queries, Option.<SSLContext>getNone(), USER, s);
    loop(dl);
    assertTrue(poll(s.done));
    List<String> images = s.values("00080018");
    assertEquals(14, images.size());
    assertTrue(images.containsAll(asList(JPEG, "1.2.826.0.1.3680043.2.1143.18626.1", "1.2.826.0.1.3680043.2.1143.59728.1",
        "1.2.826.0.1.3680043.2.1143.64816.1", GRAY8)));
  }

  /** C-MOVE of one image to PEER: it arrives on the peer's storage listener as it was stored. */
  @Test public void job5Move() throws Exception {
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
    DicomImageRetrievalClient.retrieveImage(dl, PEER, REPOS, scp, uid(GRAY8), uid(SERIES_8), uid(STUDY_8),
        Option.<SSLContext>getNone(), USER, retrieval(done));
    loop(dl);
    assertTrue(poll(done));
    assertEquals(GRAY8 + " Roe^Jane", poll(got));
    assertEquals("stored true", poll(got));
    // implicit.dcm as a new instance, sent alone: the client transcodes it to explicit VR, and its
    // undefined-length sequence comes back with its delimiter
    String imp = "1.2.826.0.1.3680043.2.1143.1.1.2";
    byte[] f = new String(read("implicit.dcm"), "ISO-8859-1").replace("1143.1.1.1", "1143.1.1.2").getBytes("ISO-8859-1");
    BlockingQueue<String> sent = new LinkedBlockingQueue<>();
    DicomImageTransferClient.sendImage(dl = client(), REPOS, scp, Option.<SSLContext>getNone(), USER, () -> new ByteArrayInputStream(f), listener(sent));
    loop(dl);
    assertEquals("completed 1 failed 0", poll(sent));
    DicomImageRetrievalClient.retrieveImage(dl = client(), PEER, REPOS, scp, uid(imp), uid("1.2.826.0.1.3680043.2.1143.1.1"),
        uid("1.2.826.0.1.3680043.2.1143.1"), Option.<SSLContext>getNone(), USER, retrieval(done));
    loop(dl);
    assertTrue(poll(done));
    assertEquals(imp + " Doe^John", poll(got));
    assertEquals("stored true", poll(got));
    // nothing matches: the move ends at once with no sub-operation
    Watch st = Watch.moveStatuses();
    dl = client();
    DicomImageRetrievalClient.retrieveImage(dl, PEER, REPOS, scp, uid("1.2.3"), uid("1.2.3.4"), uid("1.2.3.4.5"),
        Option.<SSLContext>getNone(), USER, retrieval(done));
    loop(dl);
    assertTrue(poll(done));
    assertEquals(asList("C_MOVE_RSP Success"), st.stop());
    // a destination the SCP does not know: refused with A801, and the retrieval is no success
    st = Watch.moveStatuses();
    DicomImageRetrievalClient.retrieveImage(dl = client(), ae("NOWHERE"), REPOS,
        scp, uid(GRAY8), uid(SERIES_8), uid(STUDY_8), Option.<SSLContext>getNone(), USER, retrieval(done));
    loop(dl);
    assertFalse(poll(done));
    assertEquals(asList("C_MOVE_RSP MoveDestinationUnknown"), st.stop());
  }

  /**
   * N-ACTION, in either transfer syntax, answered at once; the report (one committed, one unknown)
   * comes to PEER on an association of its own. A report that PEER refuses is not sent with success.
   */
  @Test public void job6StorageCommitment() throws Exception {
    for (TransferSyntax ts : asList(TransferSyntax.DICOM_DEFAULT, TransferSyntax.EXPLICIT_VR_LITTLE_ENDIAN))
      assertEquals("Storage Commitment Report sent (success = true)", commit(ts, 0));
    assertEquals("Storage Commitment Report sent (success = false)", commit(TransferSyntax.DICOM_DEFAULT, 0x0110));
  }

  /** Runs a storage commitment whose report PEER answers with the given status; returns what the SCP logs of it. */
  static String commit(TransferSyntax ts, int status) throws Exception {
    BlockingQueue<Object> reports = new LinkedBlockingQueue<>();
    acceptor = () -> new ReportScu(peer, reports, status);
    Watch sent = new Watch("oracle.ord.dicom.net.repos11", r -> r.getMessage().startsWith("Storage Commitment Report sent") ? r.getMessage() : null);
    Map<String, Object> ds = new TreeMap<>();
    ds.put("00081195", "1.2.826.0.1.3680043.2.1143.555");
    ds.put("00081199", asList(map("00081150", SC.toString(), "00081155", GRAY8),
        map("00081150", SC.toString(), "00081155", "1.2.826.0.1.3680043.2.1143.404")));
    Scu scu = Scu.run(Constants.DICOMProtocol.STORAGE_COMMITMENT_SERVICE_CLASS, USER, DicomMessage.newInstance(
        nActionRq(), DataSet.newInstance(DicomUtil.newDatasetWithSQ(new TreeMap<>(ds), ts).getDatasetStream(), ts), PC));
    assertEquals(ts.toString(), asList("N_ACTION_RSP 0"), scu.responses());
    assertEquals("event 2", poll(reports));
    @SuppressWarnings("unchecked")
    Map<String, Object> r = (Map<String, Object>) poll(reports);
    assertEquals("1.2.826.0.1.3680043.2.1143.555", r.get("00081195"));
    assertEquals(GRAY8, ((Map<?, ?>) ((List<?>) r.get("00081199")).get(0)).get("00081155"));
    Map<?, ?> failed = (Map<?, ?>) ((List<?>) r.get("00081198")).get(0);
    assertEquals("1.2.826.0.1.3680043.2.1143.404", failed.get("00081155"));
    assertEquals(0x0112, Integer.parseInt(failed.get("00081197").toString())); // no such object instance
    for (int i = 0; i < 100 && sent.seen.isEmpty(); i++) Thread.sleep(100);
    return sent.stop().get(0);
  }

  /** Bad credentials: no positive user identity response, and what is done as that user fails. */
  @Test public void job7BadCredentials() throws Exception {
    UserIdentityRQItem wrong = UserIdentityRQItem.UsernamePassword.newInstance(true, "dicom", "wrong");
    Scu bad = Scu.run(VERIFICATION, wrong, echoRq()), good = Scu.run(VERIFICATION, USER, echoRq());
    assertEquals(asList("C_ECHO_RSP 0"), bad.responses());
    assertEquals(asList("C_ECHO_RSP 0"), good.responses());
    assertFalse(bad.identityAccepted);
    assertTrue(good.identityAccepted);
    assertEquals("completed 0 failed 1", send(asList(read("implicit.dcm")), wrong));
  }

  /**
   * C-CANCEL: the peer takes the sub-operation's association but never answers the C-STORE. The
   * client's C-CANCEL leaves with the next event on the C-MOVE association, the SCP's Pending
   * response (every 10 s while sub-operations are outstanding); the SCP then ends the move as cancelled.
   */
  @Test public void job8CancelMove() throws Exception {
    BlockingQueue<Object> stalled = new LinkedBlockingQueue<>();
    acceptor = () -> new ReportScu(peer, stalled, 0);
    Watch st = Watch.moveStatuses();
    BlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
    DimseLayer dl = client();
    DicomImageRetrievalClient.RetrievalClient rc = DicomImageRetrievalClient.retrieveImage(dl, PEER, REPOS, scp,
        uid(GRAY8), uid(SERIES_8), uid(STUDY_8), Option.<SSLContext>getNone(), USER, retrieval(done));
    loop(dl);
    assertEquals("C_STORE_RQ", poll(stalled));
    assertNull(done.poll(500, TimeUnit.MILLISECONDS));
    rc.cancelMove();
    assertEquals(Boolean.FALSE, done.poll(15, TimeUnit.SECONDS));
    assertEquals(asList("C_MOVE_RSP Pending", "C_MOVE_RSP Cancel"), st.stop());
  }

  /** A C-FIND that the peer refuses (A700, out of resources): the search is reported as failed. */
  @Test public void job9FindRefused() throws Exception {
    acceptor = FindRefuser::new;
    Search s = new Search();
    DimseLayer dl = client();
    DicomImageSearchClient.runQuery(dl, PEER, new InetSocketAddress("127.0.0.1", peerPort), SearchRoot.StudyRoot,
        query("STUDY", "0020000D", "").getDataSet(null), Option.<SSLContext>getNone(), USER, s);
    loop(dl);
    assertEquals(Boolean.FALSE, poll(s.done));
  }

  // ---- the peers ----

  static Map<String, String> map(String... kv) {
    Map<String, String> m = new TreeMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return m;
  }

  static Query query(String level, String... kv) {
    Map<String, String> m = map(kv);
    m.put("00080052", level);
    return new Query(SearchRoot.StudyRoot, m, null);
  }

  static class Search implements DicomImageSearchClient.SearchListener {
    final List<Map<String, String>> matches = Collections.synchronizedList(new ArrayList<>());
    final BlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
    public void notifyMatchFound(DataSet d) {
      try {
        matches.add(DicomUtil.getMetadata(d.getInputStream(), d.getTransferSyntax(), 0L));
      } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public void notifySearchDone(boolean success) { done.add(success); }
    List<String> values(String tag) {
      List<String> ret = new ArrayList<>();
      synchronized (matches) { for (Map<String, String> m : matches) ret.add(m.get(tag)); }
      Collections.sort(ret);
      return ret;
    }
  }

  /**
   * The values of a tag in every match of a single C-FIND, sorted. The client asks for the release
   * once, on the final response: the SCP's pending responses (FF01) do not end the query.
   */
  static List<String> find(Query q, String tag) throws Exception {
    Search s = new Search();
    Watch w = Watch.releaseAgain();
    DimseLayer dl = client();
    DicomImageSearchClient.runQuery(dl, REPOS, scp, SearchRoot.StudyRoot, q.getDataSet(null), Option.<SSLContext>getNone(), USER, s);
    loop(dl);
    assertTrue(poll(s.done));
    assertEquals(Collections.emptyList(), w.stop());
    return s.values(tag);
  }

  static DicomImageTransferClient.TransferListener listener(BlockingQueue<String> done) {
    return (status, remaining, completed, failed, warning) -> {
      if (status != C_MOVE_RSP.Status.Pending)
        done.add((status == C_MOVE_RSP.Status.Success ? "" : status + " ") + "completed " + completed.getValue() + " failed " + failed.getValue());
    };
  }

  static byte[] read(String name) throws IOException { return Files.readAllBytes(new File(DIR, name).toPath()); }

  /** gray8.dcm as another instance of its series: SOP Instance UID ...84997.1 becomes ...8499<d>.1, d in 0-6, 8, 9. */
  static byte[] copyOfGray8(int i) throws IOException {
    String s = new String(read("gray8.dcm"), java.nio.charset.StandardCharsets.ISO_8859_1);
    return s.replace("1143.84997.1", "1143.8499" + (i < 7 ? i : i + 1) + ".1").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  /** DicomImageTransferClient.sendImages with a queue of Part 10 files, in one association. */
  static String send(List<byte[]> files, UserIdentityRQItem user) throws Exception {
    Map<AbstractSyntax, List<TransferSyntax>> pcs = new HashMap<>();
    Deque<DicomImageSource> sources = new ArrayDeque<>();
    for (byte[] f : files) {
      DicomImageSource s = DicomImageTransferClient.sourceOfStreamWithHeader(new ByteArrayInputStream(f));
      List<TransferSyntax> l = pcs.computeIfAbsent(new AbstractSyntax(s.getSopClass()), k -> new ArrayList<>());
      if (!l.contains(s.getTransferSyntax())) l.add(s.getTransferSyntax());
      sources.add(s);
    }
    DicomImageQueue q = new DicomImageQueue() {
      public boolean hasNext() { return !sources.isEmpty(); }
      public DicomImageSource next() { return sources.remove(); }
      public Map<AbstractSyntax, List<TransferSyntax>> getPresentationContextMap() { return pcs; }
      public NumberValue<?> remaining() { return IntegerValue.valueOf(sources.size()); }
    };
    BlockingQueue<String> done = new LinkedBlockingQueue<>();
    DimseLayer dl = client();
    DicomImageTransferClient.sendImages(dl, REPOS, scp, Option.<SSLContext>getNone(), user, q, listener(done), 0);
    loop(dl);
    return poll(done);
  }

  static DicomImageRetrievalClient.RetrievalListener retrieval(BlockingQueue<Boolean> done) {
    return new DicomImageRetrievalClient.RetrievalListener() {
      public void notifyImageReceived(DataSet d) {}
      public void notifyRetrievalDone(boolean success) { done.add(success); }
    };
  }

  /** What a class logs while watched, as the given function reads its records (null: left out). */
  static class Watch extends Handler {
    final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    final Logger log;
    final Function<LogRecord, String> read;

    Watch(String logger, Function<LogRecord, String> read) {
      this.log = Logger.getLogger(logger);
      this.read = read;
      log.addHandler(this);
    }

    /** The statuses of the C-MOVE responses the retrieval client gets. */
    static Watch moveStatuses() {
      return new Watch("oracle.ord.dicom.net.client.DicomImageRetrievalClient.MoveListener", r -> {
        for (Object p : r.getParameters() == null ? new Object[0] : r.getParameters())
          if (p instanceof C_MOVE_RSP) return "C_MOVE_RSP " + ((C_MOVE_RSP) p).getStatus();
        return null;
      });
    }

    /** A release asked for in a state that has none, as when asked for again. */
    static Watch releaseAgain() {
      return new Watch("oracle.ord.dicom.net.association.Association", r -> r.getMessage().contains("no transition")
          && Arrays.toString(r.getParameters()).contains("RELEASE") ? Arrays.toString(r.getParameters()) : null);
    }

    public void publish(LogRecord r) {
      String s = read.apply(r);
      if (s != null) seen.add(s);
    }

    List<String> stop() {
      log.removeHandler(this);
      return seen;
    }

    public void flush() {}
    public void close() {}
  }

  static C_ECHO_RQ echoRq() {
    return C_ECHO_RQ.ofCommandSet(command(us(CommandTag.CommandField, 0x0030), us(CommandTag.MessageID, 7),
        us(CommandTag.CommandDataSetType, 0x0101), ui(CommandTag.AffectedSOPClassUID, VERIFICATION)));
  }

  static N_ACTION_RQ nActionRq() {
    return N_ACTION_RQ.ofCommandSet(command(ui(CommandTag.RequestedSOPClassUID, Constants.DICOMProtocol.STORAGE_COMMITMENT_SERVICE_CLASS),
        us(CommandTag.CommandField, 0x0130), us(CommandTag.MessageID, 8), us(CommandTag.CommandDataSetType, 0x0000),
        ui(CommandTag.RequestedSOPInstanceUID, Constants.DICOMProtocol.STORAGE_COMMITMENT_SOP_INSTANCE), us(CommandTag.ActionTypeID, 1)));
  }

  static SetElement<CommandTag, ?, ?> us(CommandTag t, int v) { return Element.US.newInstance(t, US.newInstance(IntegerValue.valueOf(v))); }
  static SetElement<CommandTag, ?, ?> ui(CommandTag t, NumericUID v) { return Element.UI.newInstance(t, UI.newInstance(v)); }

  /** A command set in tag order. */
  @SafeVarargs
  static CommandSet command(SetElement<CommandTag, ?, ?>... es) {
    TreeMap<Integer, SetElement<CommandTag, ?, ?>> sorted = new TreeMap<>();
    for (SetElement<CommandTag, ?, ?> e : es) sorted.put(e.getTag().ordinal(), e);
    return CommandSet.newInstanceWithLength(new LinkedHashSet<>(sorted.values()));
  }

  static String us(DimseMessage m, CommandTag t) {
    SetElement<CommandTag, ?, ?> e = m.getCommandSet().getElementForTag(t);
    return e == null ? "-" : Integer.toHexString(((US) e.getValue()).getValue().getValue().intValue());
  }

  /** A requester for what the clients do not send (C-ECHO, N-ACTION): one request, then release. */
  static class Scu extends AbstractDimseServiceListener {
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final DicomMessage rq;
    boolean identityAccepted;

    Scu(DimseLayer dl, DicomMessage rq) {
      super(dl, new LinkedBlockingQueue<>());
      this.rq = rq;
    }

    static Scu run(NumericUID sopClass, UserIdentityRQItem user, DimseMessage rq) throws Exception {
      return run(sopClass, user, DicomMessage.newInstance(rq, PC));
    }

    static Scu run(NumericUID sopClass, UserIdentityRQItem user, DicomMessage rq) throws Exception {
      DimseLayer dl = client();
      Scu scu = new Scu(dl, rq);
      dl.newAssociation(AssociationRequest.newInstance(scp, ProtocolVersion.DICOM_V1, REPOS,
          ApplicationContextItem.newInstance(ApplicationContext.DICOM),
          asList(PresentationContextRQItem.newInstance(PC, new AbstractSyntax(sopClass),
              asList(rq.hasData() ? rq.getData().getTransferSyntax() : TransferSyntax.DICOM_DEFAULT))),
          UserInfoItem.newInstance(MaximumLengthItem.newInstance(IntegerValue.valueOf(65536)),
              ImplementationClassUIDItem.newInstance(Constants.ORACLE_DPA_UID), null, Collections.emptyMap(), null,
              Collections.emptyMap(), Collections.emptyMap(), user, null),
          Option.<SSLContext>getNone()), new Eager<>(scu));
      loop(dl);
      return scu;
    }

    List<String> responses() throws InterruptedException {
      List<String> ret = new ArrayList<>();
      for (String e = poll(events); !e.equals("CLOSED"); e = poll(events)) ret.add(e);
      return ret;
    }

    protected void processMessage(DimseService s, DimseService.MessageToApp m) {
      if (m instanceof IncomingDicomMessage) {
        DimseMessage c = ((IncomingDicomMessage) m).getMessage().getCommand();
        events.add(c.getType() + " " + us(c, CommandTag.Status));
        queue().add(OutgoingAssociationLayerMessage.newInstance(ReleaseRequest.newInstance()));
        return;
      }
      Association.MessageToApp a = ((IncomingAssociationLayerMessage) m).getMessage();
      if (a instanceof AcceptIndication) {
        identityAccepted = ((AcceptIndication) a).getUserInfo().getUserIdentityACItem() != null;
        queue().add(OutgoingDicomMessage.newInstance(rq));
      } else if (a instanceof ConnectionClosedIndication) {
        events.add("CLOSED");
      }
    }

    protected boolean handleException(State state, Throwable t) {
      events.add("ERROR " + t);
      return false;
    }
  }

  /**
   * The peer's side of the storage commitment report (PS3.4 J.3.3): takes the association, records the
   * N-EVENT-REPORT and answers it with the given status. Any other request is recorded and left unanswered.
   */
  static class ReportScu extends AbstractDimseServiceListener {
    final BlockingQueue<Object> out;
    final Set<DimseMessage> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    final int status;

    ReportScu(DimseLayer dl, BlockingQueue<Object> out, int status) {
      super(dl, new LinkedBlockingQueue<>());
      this.out = out;
      this.status = status;
    }

    protected void processMessage(DimseService s, DimseService.MessageToApp m) throws Exception {
      if (m instanceof IncomingDicomMessage) {
        DicomMessage d = ((IncomingDicomMessage) m).getMessage();
        DimseMessage c = d.getCommand();
        if (!(c instanceof N_EVENT_REPORT_RQ)) {
          if (seen.add(c)) out.add(c.getType().name());
          return;
        }
        if (!d.isComplete() || !seen.add(c)) return;
        out.add("event " + us(c, CommandTag.EventTypeID));
        out.add(DicomUtil.getMetadataWithSQ(d.getData().getInputStream(), d.getData().getTransferSyntax(), 0L));
        queue().add(OutgoingDicomMessage.newInstance(DicomMessage.newInstance(N_EVENT_REPORT_RSP.ofCommandSet(command(
            ui(CommandTag.AffectedSOPClassUID, Constants.DICOMProtocol.STORAGE_COMMITMENT_SERVICE_CLASS),
            us(CommandTag.CommandField, 0x8100), us(CommandTag.MessageIDBeingRespondedTo, Integer.parseInt(us(c, CommandTag.MessageID), 16)),
            us(CommandTag.CommandDataSetType, 0x0101), us(CommandTag.Status, status),
            ui(CommandTag.AffectedSOPInstanceUID, Constants.DICOMProtocol.STORAGE_COMMITMENT_SOP_INSTANCE),
            us(CommandTag.EventTypeID, Integer.parseInt(us(c, CommandTag.EventTypeID), 16)))), d.getPCID())));
        return;
      }
      Association.MessageToApp a = ((IncomingAssociationLayerMessage) m).getMessage();
      if (a instanceof AssociationIndication) {
        AssociationIndication ind = (AssociationIndication) a;
        queue().add(OutgoingAssociationLayerMessage.newInstance(ind.accept(Constants.ORACLE_DPA_UID,
            new ImplementationVersionName("PEER", Constants.US_ASCII), Collections.singleton(ApplicationContext.DICOM),
            AssociationLayer.newContextChooser(Constants.DICOMProtocol.SUPPORTED_ABSTRACT_SYNTAXES,
                Constants.DICOMProtocol.SUPPORTED_TRANSFER_SYNTAXES),
            Option.<NumberValue<?>>getNone())));
      } else if (a instanceof ReleaseIndication) {
        queue().add(OutgoingAssociationLayerMessage.newInstance(ReleaseResponse.newInstance()));
      }
    }

    protected boolean handleException(State state, Throwable t) {
      out.add("ERROR " + t);
      return false;
    }
  }

  /** The peer as a C-FIND SCP that refuses every query with Status A700 (out of resources). */
  static class FindRefuser extends ReportScu {
    FindRefuser() { super(peer, new LinkedBlockingQueue<>(), 0); }

    protected void processMessage(DimseService s, DimseService.MessageToApp m) throws Exception {
      if (!(m instanceof IncomingDicomMessage)) { super.processMessage(s, m); return; }
      DicomMessage d = ((IncomingDicomMessage) m).getMessage();
      if (!d.isComplete() || !seen.add(d.getCommand())) return;
      queue().add(OutgoingDicomMessage.newInstance(DicomMessage.newInstance(C_FIND_RSP.ofCommandSet(command(
          ui(CommandTag.AffectedSOPClassUID, Constants.DICOMProtocol.FIND_QR_STUDY_ROOT), us(CommandTag.CommandField, 0x8020),
          us(CommandTag.MessageIDBeingRespondedTo, Integer.parseInt(us(d.getCommand(), CommandTag.MessageID), 16)),
          us(CommandTag.CommandDataSetType, 0x0101), us(CommandTag.Status, 0xA700))), d.getPCID())));
    }
  }
}
