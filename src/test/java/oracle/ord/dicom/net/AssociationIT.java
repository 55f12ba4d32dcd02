/*
 * Runs DICOM associations over loopback with the project's stack on both ends: listen() sets up
 * the acceptor before each test, and request(String) dials it as requester. Both ends use Peer,
 * which turns each indication and DIMSE message into a text label on a queue, so a test compares
 * the labels each side saw up to the connection closing. Some tests skip the requester and write
 * an A-ASSOCIATE-RQ on a plain socket, then read the answering PDUs byte by byte to check their
 * encoding. Each DimseLayer is driven by a daemon thread of its own, which polls until the
 * volatile flag on is cleared after the test.
 */
package oracle.ord.dicom.net;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.association.iface.*;
import oracle.ord.dicom.net.association.pdu.*;
import oracle.ord.dicom.net.association.pdu.item.*;
import oracle.ord.dicom.net.datatype.*;
import oracle.ord.dicom.net.dimse.*;
import oracle.ord.dicom.net.dimse.dataset.Element;
import oracle.ord.dicom.net.dimse.iface.*;
import oracle.ord.dicom.net.dimse.message.*;
import oracle.ord.dicom.net.dimse.vr.*;
import oracle.ord.dicom.util.lazy.*;
import oracle.ord.dicom.util.number.*;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.*;

/**
 * Associations over 127.0.0.1 through the project's stack on both sides: the
 * listener registered as DICOMReposAdapter.newAdapter registers it, the
 * requester dialling as the clients in net/client do (PS3.8 9.2, PS3.7 9.3.5).
 */
public class AssociationIT {

  /**
   * The Verification SOP Class, the only abstract syntax these requests propose.
   */
  static final NumericUID VERIFICATION = new NumericUID("1.2.840.10008.1.1", Constants.US_ASCII);
  static final PresentationContextID PC = PresentationContextID.ofShort((short) 1);
  /**
   * until() reads events up to this label, so every expected list ends with it.
   */
  static final String CLOSED = "CONNECTION_CLOSED_INDICATION";

  /**
   * Labels from the accepting side, shared by every Peer the listener creates during one test.
   */
  private final BlockingQueue<String> acceptor = new LinkedBlockingQueue<>();
  /**
   * Read by the loop threads and cleared by stop() on the test thread, hence volatile.
   */
  private volatile boolean on = true;
  private int port;

  static ApplicationEntityTitle ae(String s) {
    return new ApplicationEntityTitle(s, Constants.US_ASCII, s.length());
  }

  /**
   * Either side, as the clients' Listeners and DICOMReposService: the acceptor takes ECHO_SCP, and ABORT_SCP
   * which aborts on the C-ECHO-RQ, rejecting other called AE titles; the requester echoes, then releases.
   */
  static class Peer extends AbstractDimseServiceListener {
    final BlockingQueue<String> events;
    /**
     * Set per association from the called AE title; it decides whether a C-ECHO-RQ gets a response
     * or an abort.
     */
    private boolean abort;

    Peer(DimseLayer dl, BlockingQueue<String> events) {
      super(dl, new LinkedBlockingQueue<>());
      this.events = events;
    }

    /**
     * DIMSE messages are labelled with type, message ID / ID being responded to and status, in
     * hex, with "-" where absent: the acceptor's echo request reads "C_ECHO_RQ 7/- status -".
     */
    protected void processMessage(DimseService s, DimseService.MessageToApp m) {
      if (m instanceof IncomingDicomMessage) {
        DicomMessage d = ((IncomingDicomMessage) m).getMessage();
        DimseMessage c = d.getCommand();
        events.add(c.getType() + " " + us(c, CommandTag.MessageID) + "/" + us(c, CommandTag.MessageIDBeingRespondedTo)
            + " status " + us(c, CommandTag.Status));
        // Only the requester receives a C-ECHO-RSP, and it then releases; the acceptor answers a
        // request with a response on the same presentation context, unless the association is to
        // abort.
        if (c instanceof C_ECHO_RSP) send(ReleaseRequest.newInstance());
        else if (abort) sendAbort();
        else queue().add(OutgoingDicomMessage.newInstance(DicomMessage.newInstance(C_ECHO_RSP.newInstance((C_ECHO_RQ) c), d.getPCID())));
        return;
      }
      Association.MessageToApp a = ((IncomingAssociationLayerMessage) m).getMessage();
      String label = a.getType().name();
      if (a instanceof AcceptIndication) label += ((AcceptIndication) a).getAccepted() ? " accepted" : " rejected";
      // The abort source is taken from the indication's text, which names the service user when
      // the peer aborted.
      if (a instanceof AbortIndication) label += a.toString().contains("DICOM_UL_SERVICE_USER") ? " by user" : " by provider";
      events.add(label);
      if (a instanceof AssociationIndication) {
        AssociationIndication ind = (AssociationIndication) a;
        // ABORT_SCP is accepted just like ECHO_SCP, and only the flag differs; any other called
        // title is rejected permanently by the service user with reason called AE title not
        // recognized.
        abort = ind.getCalledAE().equals(ae("ABORT_SCP"));
        send(abort || ind.getCalledAE().equals(ae("ECHO_SCP"))
            ? ind.accept(Constants.ORACLE_DPA_UID, new ImplementationVersionName("TEST", Constants.US_ASCII),
                Collections.singleton(ApplicationContext.DICOM),
                AssociationLayer.newContextChooser(Constants.DICOMProtocol.SUPPORTED_ABSTRACT_SYNTAXES,
                    Constants.DICOMProtocol.SUPPORTED_TRANSFER_SYNTAXES),
                new Option<NumberValue<?>>(IntegerValue.valueOf(16384)))
            : AcceptResponse.newRejectInstance(A_ASSOCIATE_RJ.Result.REJECTED_PERMANENT,
                A_ASSOCIATE_RJ.Source.DICOM_UL_SERVICE_USER, A_ASSOCIATE_RJ.Reason.CALLED_AE_TITLE_NOT_RECOGNIZED));
      } else if (a instanceof ReleaseIndication) {
        // The acceptor answers a release request; its own events then end with the connection
        // closing.
        send(ReleaseResponse.newInstance());
      } else if (a instanceof AcceptIndication && ((AcceptIndication) a).getAccepted()) {
        // Only the requester gets an AcceptIndication, and once accepted it sends the echo request
        // with message ID 7 on context 1.
        queue().add(OutgoingDicomMessage.newInstance(DicomMessage.newInstance(echoRq(7), PC)));
      }
    }

    protected boolean handleException(State state, Throwable t) {
      // An error becomes a label, so a test expecting a fixed list fails showing the error.
      events.add("ERROR " + t);
      return false;
    }

    private void send(Association.MessageFromApp m) {
      queue().add(OutgoingAssociationLayerMessage.newInstance(m));
    }
  }

  /**
   * Command field 0x0030 is C-ECHO-RQ and data set type 0x0101 means no data set follows (PS3.7);
   * the LinkedHashSet keeps the elements in insertion order.
   */
  static C_ECHO_RQ echoRq(int id) {
    Set<SetElement<CommandTag, ?, ?>> s = new LinkedHashSet<>();
    s.add(Element.UI.newInstance(CommandTag.AffectedSOPClassUID, UI.newInstance(VERIFICATION)));
    s.add(Element.US.newInstance(CommandTag.CommandField, US.newInstance(IntegerValue.valueOf(0x0030))));
    s.add(Element.US.newInstance(CommandTag.MessageID, US.newInstance(IntegerValue.valueOf(id))));
    s.add(Element.US.newInstance(CommandTag.CommandDataSetType, US.newInstance(IntegerValue.valueOf(0x0101))));
    return C_ECHO_RQ.ofCommandSet(CommandSet.newInstanceWithLength(s));
  }

  static String us(DimseMessage m, CommandTag t) {
    SetElement<CommandTag, ?, ?> e = m.getCommandSet().getElementForTag(t);
    // The value is printed in hex: ID 7 gives "7" and status 0x8030 would give "8030".
    return e == null ? "-" : Integer.toHexString(((US) e.getValue()).getValue().getValue().intValue());
  }

  /** The project's listener with a Peer for each association, registered as DICOMReposAdapter.newAdapter does. */
  static int listen(ChannelNotificationHub hub, DimseLayer dl, int port, BlockingQueue<String> events)
      throws IOException {
    // Bound to port 0, the system picks a free port, which is read back from the socket once
    // registration has bound it.
    ServerSocketChannel ssock = ServerSocketChannel.open();
    // The endless stream supplies a fresh Peer for each accepted association, all writing to the
    // same queue.
    DimseLayer.registerNewConnectionListener(hub, new InetSocketAddress("127.0.0.1", port), ssock,
        Collections.singleton(dl), Stream.<Lazy<DimseService.DimseServiceListener>>generate(
            () -> new Eager<>(new Peer(dl, events))).iterator(), 65536, Option.<SSLContext>getNone());
    return ssock.socket().getLocalPort();
  }

  /** A request for the Verification SOP Class, as DicomImageTransferClient.sendImages makes its own. */
  static AssociationRequest request(int port, String called, int maxLength) {
    // One presentation context, ID 1, offering only the default transfer syntax, with the given
    // Maximum Length Received in the user information.
    return AssociationRequest.newInstance(new InetSocketAddress("127.0.0.1", port), ProtocolVersion.DICOM_V1,
        ae(called), ApplicationContextItem.newInstance(ApplicationContext.DICOM),
        Collections.singletonList(PresentationContextRQItem.newInstance(PC, new AbstractSyntax(VERIFICATION),
            Collections.singletonList(TransferSyntax.DICOM_DEFAULT))),
        UserInfoItem.newInstance(MaximumLengthItem.newInstance(IntegerValue.valueOf(maxLength)),
            ImplementationClassUIDItem.newInstance(Constants.ORACLE_DPA_UID)), Option.<SSLContext>getNone());
  }

  /** Each stack runs its select loop on a thread of its own, started once the stack is set up. */
  void loop(DimseLayer dl) {
    // The select loop runs until on turns false; an IOException is rethrown unchecked and ends the
    // thread.
    Thread t = new Thread(() -> {
      try {
        while (on) dl.selectAndNotify(20);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    // As daemons, loops still running cannot keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }

  @Before
  public void listen() throws IOException {
    ChannelNotificationHub hub = new ChannelNotificationHub(SelectorProvider.provider());
    DimseLayer dl = new DimseLayer(ae("ECHO_SCP"), hub);
    port = listen(hub, dl, 0, acceptor);
    loop(dl);
  }

  @After
  public void stop() {
    // JUnit makes a new instance per test, so this stops only the loops this test started.
    on = false;
  }

  /** What the project's requester sees of an association to the called AE title. */
  List<String> request(String called) throws Exception {
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    DimseLayer dl = new DimseLayer(ae("ECHOSCU"), new ChannelNotificationHub(SelectorProvider.provider()));
    // The association is requested before the loop starts, so its events are handled from the
    // first poll.
    dl.newAssociation(request(port, called, 16384), new Eager<>(new Peer(dl, events)));
    loop(dl);
    return until(events);
  }

  static List<String> until(BlockingQueue<String> q) throws InterruptedException {
    List<String> ret = new ArrayList<>();
    long deadline = System.currentTimeMillis() + 10000;
    // One 10-second deadline covers all polls; once it passes, the wait is negative, poll returns
    // null at once and the test fails with the labels so far.
    while (!ret.contains(CLOSED)) {
      String e = q.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
      if (e == null) fail("timed out; so far " + ret);
      ret.add(e);
    }
    return ret;
  }

  @Test
  public void echoThenRelease() throws Exception {
    assertEquals(asList("ACCEPT_ASSOCIATION_INDICATION accepted", "C_ECHO_RSP -/7 status 0",
        "ASSOCIATION_RELEASE_CONFIRMATION", CLOSED), request("ECHO_SCP"));
    assertEquals(asList("NEW_CONNECTION_INDICATION", "NEW_ASSOCIATION_INDICATION", "C_ECHO_RQ 7/- status -",
        "ASSOCIATION_RELEASE_INDICATION", CLOSED), until(acceptor));
  }

  /** A wrong called AE title: A-ASSOCIATE-RJ rejected-permanent (1), service-user (1), called AE not recognized (7). */
  @Test
  public void rejectedOnCalledTitle() throws Exception {
    assertEquals(asList("ACCEPT_ASSOCIATION_INDICATION rejected", CLOSED), request("NOBODY"));
    assertEquals(asList("NEW_CONNECTION_INDICATION", "NEW_ASSOCIATION_INDICATION", CLOSED), until(acceptor));
    // The rejection on the wire: type 3, reserved, length 4, reserved, result 1, source 1, reason
    // 7.
    try (Socket s = raw("NOBODY", 16384)) {
      assertArrayEquals(new byte[] { 3, 0, 0, 0, 0, 4, 0, 1, 1, 7 }, readPdu(s));
    }
  }

  /** The acceptor aborts instead of answering: the requester gets the A-ABORT indication (service user). */
  @Test
  public void abortedByAcceptor() throws Exception {
    assertEquals(asList("ACCEPT_ASSOCIATION_INDICATION accepted", "ASSOCIATION_ABORT_INDICATION by user", CLOSED),
        request("ABORT_SCP"));
    assertEquals(asList("NEW_CONNECTION_INDICATION", "NEW_ASSOCIATION_INDICATION", "C_ECHO_RQ 7/- status -", CLOSED),
        until(acceptor));
  }

  /** PS3.8 D.1: the acceptor sends no P-DATA-TF longer than the requester's Maximum Length Received. */
  @Test
  public void acceptorKeepsToRequestersMaximumLength() throws Exception {
    // A Maximum Length Received of 64 is proposed, and the first answer must be an A-ASSOCIATE-AC
    // (type 2).
    try (Socket s = raw("ECHO_SCP", 64)) {
      assertEquals(2, readPdu(s)[0]);
      byte[] cmd = bytes(echoRq(9).getSerializable());
      // P-DATA-TF: type 4, reserved, PDU length 6 + cmd (the 4-byte PDV length, PCID and header),
      // PDV length 2 + cmd, context 1, header 3 (command, last fragment); 12 bytes precede the
      // command.
      s.getOutputStream().write(ByteBuffer.allocate(12 + cmd.length).put((byte) 4).put((byte) 0)
          .putInt(6 + cmd.length).putInt(2 + cmd.length).put((byte) 1).put((byte) 3).put(cmd).array());
      byte[] pdu;
      do {
        pdu = readPdu(s);
        assertEquals(4, pdu[0]);
        // pdu.length - 6 is the PDU length field, which must not exceed the 64 proposed.
        assertTrue("P-DATA-TF of length " + (pdu.length - 6), pdu.length - 6 <= 64);
      } while ((pdu[11] & 2) == 0);
    }
  }

  /** A socket to the listener on which the A-ASSOCIATE-RQ has gone, as Association (AE-2) writes it. */
  Socket raw(String called, int maxLength) throws IOException {
    Socket s = new Socket("127.0.0.1", port);
    s.setSoTimeout(5000);
    AssociationRequest r = request(port, called, maxLength);
    // The PDU is built from the request's parts with calling title RAW, and the test reads the
    // answer itself.
    s.getOutputStream().write(bytes(A_ASSOCIATE_RQ.newInstance(r.getVersion(), ae("RAW"), r.getDestTitle(),
        r.getApplicationContext(), r.getPresentationContexts(), r.getUserInfo()).getSerializable()));
    return s;
  }

  static byte[] readPdu(Socket s) throws IOException {
    DataInputStream in = new DataInputStream(s.getInputStream());
    byte[] head = new byte[6];
    in.readFully(head);
    // The 4-byte length at bytes 2-5 is read big endian (ByteBuffer's default): a rejection with
    // length 4 gives a 10-byte array.
    byte[] ret = Arrays.copyOf(head, 6 + ByteBuffer.wrap(head, 2, 4).getInt());
    in.readFully(ret, 6, ret.length - 6);
    return ret;
  }

  static byte[] bytes(ByteBufferSerializable s) {
    ByteBuffer b = ByteBuffer.allocate(4096);
    // Serialization writes into a 4096-byte buffer; the flip, with its limit, then copies out only
    // the bytes written.
    SerializationUtil.serializeFully(s, b, new ObjectRef<>(null));
    b.flip();
    return Arrays.copyOf(b.array(), b.limit());
  }
}
