/*
 * Deploys a DICOM resource adapter and a crawler through JcaContainer and checks them from outside
 * over DICOM. The checks use a C-ECHO requester, a C-STORE sender and a study-level C-FIND. Each
 * builds its own DimseLayer, and loop() runs that layer's select loop until the call's listener
 * sets its done flag or 10 s pass. The crawler test also starts two repository adapters in this
 * JVM on daemon threads, stores into one and polls the other for the moved study. Listener
 * callbacks hand results back through atomics and a synchronized set.
 */
package oracle.ord.dicom.jobs;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

import jcahost.JcaContainer;
import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.iface.AcceptIndication;
import oracle.ord.dicom.net.association.iface.AssociationRequest;
import oracle.ord.dicom.net.association.iface.ReleaseRequest;
import oracle.ord.dicom.net.association.pdu.item.ApplicationContextItem;
import oracle.ord.dicom.net.association.pdu.item.ImplementationClassUIDItem;
import oracle.ord.dicom.net.association.pdu.item.MaximumLengthItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextRQItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.client.DicomImageSearchClient;
import oracle.ord.dicom.net.client.DicomImageSearchClient.SearchRoot;
import oracle.ord.dicom.net.client.DicomImageTransferClient;
import oracle.ord.dicom.net.datatype.*;
import oracle.ord.dicom.net.dimse.*;
import oracle.ord.dicom.net.dimse.dataset.Element;
import oracle.ord.dicom.net.dimse.iface.IncomingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.IncomingDicomMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingDicomMessage;
import oracle.ord.dicom.net.dimse.message.C_ECHO_RQ;
import oracle.ord.dicom.net.dimse.message.C_MOVE_RSP;
import oracle.ord.dicom.net.dimse.vr.UI;
import oracle.ord.dicom.net.dimse.vr.US;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.net.repos11.DICOMReposAdapter;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.option.Option;

/**
 * The resource adapter and the crawler, each run through the container stand-in (jcahost) with a
 * config resource from src/test/resources/jca, over 127.0.0.1. The resource adapter (AE JCA_REPOS,
 * 41291) answers the project's C-ECHO and frees its port on stop; the crawler (every 2 s) moves
 * the studies of the repository adapter TARGET (41292) to the repository adapter DEST (41293),
 * and once cancelled moves no more.
 */
public class JcaCrawlerIT {

  /**
   * Study Instance UID of explicit.dcm, the study the crawler is expected to move.
   */
  static final String EXPLICIT_STUDY = "1.2.826.0.1.3680043.2.1143.1";
  /**
   * Study Instance UID of gray8.dcm, stored only after the crawler is stopped.
   */
  static final String GRAY8_STUDY = "1.2.826.0.1.3680043.2.1143.84997.2";

  /**
   * In a container the adapters' cleanup jobs run when the last adapter stops (undeployment);
   * they deregister the JVM's ImageIO plugins, which the other tests of this JVM still use, so
   * the test holds a consumer of its own.
   */
  @BeforeClass
  public static void holdCleanup() {
    // Registered once before any test runs, so the hold covers both deployments.
    Constants.Cleanup.registerConsumer(JcaCrawlerIT.class);
  }

  @Test(timeout = 60000)
  public void resourceAdapterAnswersEchoAndStops() throws Exception {
    JcaContainer c = new JcaContainer("oracle.ord.dicom.net.jca.DicomResourceAdapter",
        "oracle.ord.dicom.net.jca.DicomActivationSpec", "adapterConfig", "jca/adapter.xml");
    try {
      long deadline = System.currentTimeMillis() + 10000;
      // free() is true while nothing listens, so this waits for the adapter's listener, checking
      // every 100 ms for up to 10 s.
      while (free(41291)) {
        assertTrue("listener not bound after 10 s", System.currentTimeMillis() < deadline);
        Thread.sleep(100);
      }
      // Status 0 is success; -1 would mean no C-ECHO-RSP arrived.
      assertEquals(0, echo("JCA_REPOS", 41291));
    } finally {
      // Stopping in finally releases the port even when the echo fails, which the check after the
      // block relies on.
      c.stop();
    }
    assertTrue("port 41291 free again", free(41291));
  }

  @Test(timeout = 90000)
  public void crawlerMovesStudiesUntilCancelled() throws Exception {
    DICOMReposAdapter.AdapterHandle target = adapter("jca/target.xml"), dest = adapter("jca/dest.xml");
    try {
      // Stored before the crawler is deployed, so its first passes already find a study on TARGET.
      store("dicom/explicit.dcm", "TARGET", 41292);
      JcaContainer c = new JcaContainer("oracle.ord.dicom.net.crawler.DicomCrawlerResourceAdapter",
          "oracle.ord.dicom.net.crawler.DicomCrawlerActivationSpec", "crawlerConfig", "jca/crawler.xml");
      try {
        // Polled every 500 ms for up to 20 s, about ten periods of the 2 s crawler.
        long deadline = System.currentTimeMillis() + 20000;
        while (!studies("DEST", 41293).contains(EXPLICIT_STUDY)) {
          assertTrue("no study on DEST after 20 s", System.currentTimeMillis() < deadline);
          Thread.sleep(500);
        }
      } finally {
        // Stopping the container cancels the crawler; everything after this runs with it gone.
        c.stop();
      }
      store("dicom/gray8.dcm", "TARGET", 41292);
      // The 5 s wait spans more than two crawler periods, so a crawler still running would have
      // moved the study by now.
      Thread.sleep(5000);
      // Shows that the store itself worked, so its absence on DEST is due to the cancel and not to
      // a failed store.
      assertTrue(studies("TARGET", 41292).contains(GRAY8_STUDY));
      assertFalse("moved after cancel", studies("DEST", 41293).contains(GRAY8_STUDY));
    } finally {
      // Both repository adapters are stopped even when an assertion fails, so their ports are
      // released.
      target.stop();
      dest.stop();
    }
  }

  /**
   * Loads the config from the classpath and returns as soon as the adapter's thread starts; the
   * daemon thread does not keep the JVM alive.
   */
  static DICOMReposAdapter.AdapterHandle adapter(String config) throws Exception {
    DICOMReposAdapter.AdapterHandle ret = DICOMReposAdapter.newAdapter(DICOMReposAdapterConfig.newInstance(
        new InputSource(JcaCrawlerIT.class.getClassLoader().getResourceAsStream(config))));
    Thread t = new Thread(ret);
    t.setDaemon(true);
    t.start();
    return ret;
  }

  static ApplicationEntityTitle ae(String s) {
    return new ApplicationEntityTitle(s, Constants.US_ASCII, 16);
  }

  /**
   * Each call gets its own notification hub, so no two requesters share a selector.
   */
  static DimseLayer layer(String title) throws IOException {
    return new DimseLayer(ae(title), new ChannelNotificationHub(SelectorProvider.provider()));
  }

  /** Runs the requester's select loop until done, for at most 10 s. */
  static void loop(DimseLayer dl, AtomicBoolean done) throws IOException {
    long end = System.currentTimeMillis() + 10000;
    dl.runSelectLoop(() -> !done.get() && System.currentTimeMillis() < end, new Eager<>(100L));
    // Fails if the deadline, not the listener, ended the loop.
    assertTrue("requester timed out", done.get());
  }

  static boolean free(int port) {
    // Reuse-address lets the probe bind a port still held by closed connections, so a port counts
    // as taken only while something listens; try-with-resources releases the probe at once.
    try (ServerSocket s = new ServerSocket()) {
      s.setReuseAddress(true);
      s.bind(new InetSocketAddress("127.0.0.1", port));
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  static final NumericUID VERIFICATION = new NumericUID("1.2.840.10008.1.1", Constants.US_ASCII);
  static final PresentationContextID PC = PresentationContextID.ofShort((short) 1);

  /** C-ECHO (PS3.7 9.3.5) then release; the C-ECHO-RSP status, or -1 if there was none. */
  static int echo(String called, int port) throws Exception {
    DimseLayer dl = layer("ECHOSCU");
    Echo echo = new Echo(dl);
    // One presentation context proposing Verification with the default transfer syntax, a 16384
    // maximum PDU length and no TLS; the listener is handed over already built.
    dl.newAssociation(AssociationRequest.newInstance(new InetSocketAddress("127.0.0.1", port),
        ProtocolVersion.DICOM_V1, ae(called), ApplicationContextItem.newInstance(ApplicationContext.DICOM),
        Collections.singletonList(PresentationContextRQItem.newInstance(PC, new AbstractSyntax(VERIFICATION),
            Collections.singletonList(TransferSyntax.DICOM_DEFAULT))),
        UserInfoItem.newInstance(MaximumLengthItem.newInstance(IntegerValue.valueOf(16384)),
            ImplementationClassUIDItem.newInstance(Constants.ORACLE_DPA_UID)), Option.<SSLContext>getNone()),
        new Eager<>(echo));
    loop(dl, echo.done);
    return echo.status.get();
  }

  /** The requester's side: C-ECHO-RQ once accepted, A-RELEASE-RQ on the C-ECHO-RSP. */
  static class Echo extends AbstractDimseServiceListener {
    /**
     * Stays -1 unless a response arrives.
     */
    final AtomicInteger status = new AtomicInteger(-1);
    final AtomicBoolean done = new AtomicBoolean();

    Echo(DimseLayer dl) {
      super(dl, new LinkedBlockingQueue<>());
    }

    protected void processMessage(DimseService s, DimseService.MessageToApp m) {
      // The only DICOM message expected here is the C-ECHO-RSP; its Status is kept and the
      // association released.
      if (m instanceof IncomingDicomMessage) {
        SetElement<CommandTag, ?, ?> e = ((IncomingDicomMessage) m).getMessage().getCommand()
            .getCommandSet().getElementForTag(CommandTag.Status);
        status.set(((US) e.getValue()).getValue().getValue().intValue());
        queue().add(OutgoingAssociationLayerMessage.newInstance(ReleaseRequest.newInstance()));
        return;
      }
      Association.MessageToApp a = ((IncomingAssociationLayerMessage) m).getMessage();
      // A refused association sends nothing; only the connection closing then ends the wait.
      if (a instanceof AcceptIndication && ((AcceptIndication) a).getAccepted()) {
        // The insertion order of the set is the order of the command elements; 0x0030 is the
        // C-ECHO-RQ command field and 0x0101 means no data set follows.
        Set<SetElement<CommandTag, ?, ?>> rq = new LinkedHashSet<>();
        rq.add(Element.UI.newInstance(CommandTag.AffectedSOPClassUID, UI.newInstance(VERIFICATION)));
        rq.add(Element.US.newInstance(CommandTag.CommandField, US.newInstance(IntegerValue.valueOf(0x0030))));
        rq.add(Element.US.newInstance(CommandTag.MessageID, US.newInstance(IntegerValue.valueOf(1))));
        rq.add(Element.US.newInstance(CommandTag.CommandDataSetType, US.newInstance(IntegerValue.valueOf(0x0101))));
        queue().add(OutgoingDicomMessage.newInstance(DicomMessage.newInstance(
            C_ECHO_RQ.ofCommandSet(CommandSet.newInstanceWithLength(rq)), PC)));
      } else if (a.getType() == Association.MessageToAppType.CONNECTION_CLOSED_INDICATION) {
        done.set(true);
      }
    }

    protected boolean handleException(State state, Throwable t) {
      // Any failure also ends the wait, so loop() returns and the caller sees the status still at
      // -1.
      done.set(true);
      return false;
    }
  }

  /** C-STORE of a test resource through the project's storage requester. */
  static void store(String resource, String called, int port) throws Exception {
    // Read fully up front so the supplier can hand out a fresh stream each time it is called.
    byte[] image = JcaCrawlerIT.class.getClassLoader().getResourceAsStream(resource).readAllBytes();
    AtomicReference<C_MOVE_RSP.Status> status = new AtomicReference<>();
    AtomicBoolean done = new AtomicBoolean();
    DimseLayer dl = layer("STORESCU");
    DicomImageTransferClient.sendImage(dl, ae(called), new InetSocketAddress("127.0.0.1", port),
        Option.<SSLContext>getNone(), null, () -> new ByteArrayInputStream(image),
        (s, remaining, completed, failed, warning) -> {
          // Pending reports are skipped; the first final status ends the wait and must be Success.
          if (s != C_MOVE_RSP.Status.Pending) {
            status.set(s);
            done.set(true);
          }
        });
    loop(dl, done);
    assertEquals(C_MOVE_RSP.Status.Success, status.get());
  }

  /** The Study Instance UIDs that a study-root C-FIND at STUDY level finds. */
  static Set<String> studies(String called, int port) throws Exception {
    Map<String, String> keys = new TreeMap<>();
    // Standard query keys: Query/Retrieve Level set to STUDY, and an empty Study Instance UID so
    // each match returns it.
    keys.put("00080052", "STUDY");
    keys.put("0020000D", "");
    Set<String> ret = Collections.synchronizedSet(new HashSet<>());
    AtomicBoolean done = new AtomicBoolean();
    DimseLayer dl = layer("FINDSCU");
    DicomImageSearchClient.runQuery(dl, ae(called), new InetSocketAddress("127.0.0.1", port), SearchRoot.StudyRoot,
        new DicomImageSearchClient.Query(SearchRoot.StudyRoot, keys, null).getDataSet(null),
        Option.<SSLContext>getNone(), null, new DicomImageSearchClient.SearchListener() {
          public void notifyMatchFound(DataSet ds) {
            try {
              // trim() removes padding such as a trailing NUL, so the UIDs compare equal to the
              // bare constants; checked exceptions are rethrown unchecked because the listener
              // method declares none.
              ret.add(DicomUtil.getMetadata(ds.getInputStream(), ds.getTransferSyntax(), 0L).get("0020000D").trim());
            } catch (Exception e) {
              throw new IllegalStateException(e);
            }
          }

          public void notifySearchDone(boolean success) {
            done.set(true);
          }
        });
    loop(dl, done);
    return ret;
  }
}
