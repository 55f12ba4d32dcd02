/*
 * Connects an association-layer message channel to an application-facing DicomMessageChannel, with
 * a one-message slot in each direction and a loop that moves data between them. Incoming
 * association messages are read one at a time into incomingMsg_buf. Association events pass
 * straight through to the application, while payload fragments are parsed into a DIMSE command and
 * a streaming data set, then delivered as a DicomMessage through toApp_buf. Outgoing application
 * messages land in fromApp_buf, are queued or serialized into PDV item lists, and are written from
 * outgoingMsg_buf in FIFO order. Readiness flags in State, association callbacks through Listener,
 * and notifications queued on the DimseLayer together decide when doWorkLoop runs and when the
 * application is told it can read or write.
 */
package oracle.ord.dicom.net.dimse;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.association.iface.AcceptIndication;
import oracle.ord.dicom.net.association.iface.AcceptResponse;
import oracle.ord.dicom.net.association.iface.AssociationIndication;
import oracle.ord.dicom.net.association.iface.ReadIndication;
import oracle.ord.dicom.net.association.iface.WriteRequest;
import oracle.ord.dicom.net.association.pdu.item.PresentationDataValueItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.iface.IncomingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.IncomingDicomMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingDicomMessage;
import oracle.ord.dicom.net.dimse.message.C_STORE_RQ;
import oracle.ord.dicom.net.dimse.message.DimseMessage;
import oracle.ord.dicom.net.dimse.message.DimseMessageFactory;
import oracle.ord.dicom.net.dimse.vr.UI;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.iter.CompositeIterator;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class DimseService {
  private final Logger logger = Logger.getLogger(this.getClass().getCanonicalName());
  /**
   * Used as the source-class argument of the entering/exiting trace calls below.
   */
  private final String CLASS_NAME = this.getClass().getName();

  /**
   * Flags shared by the service, its Listener and DicomMessageChannel. canRead/canWrite track
   * whether the association channel accepted the last read/write and are set again by association
   * notifications. appCanRead/appCanWrite track whether the application-side channel is unblocked.
   * needsReadNotification/needsWriteNotification record that the application was blocked and must
   * get a listener callback once it is unblocked.
   */
  private static final class State {
    private Association.ProtocolState protocolState;
    private boolean canRead;
    private boolean canWrite;
    private boolean appCanRead;
    private boolean appCanWrite;
    private boolean needsReadNotification;
    private boolean needsWriteNotification;
    private boolean needsProcessAppMessage;
    private boolean needsProcessAssociationMessage;
    private boolean needsParseDicomDataSet;
    private boolean isClosed;
    private boolean isProvider;
    private boolean parseErrorOccurred;

    /**
     * The association side starts writable but not readable, so reading waits for the first
     * notifyCanRead. The application starts read-blocked with a read notification already pending,
     * so the first delivered message produces a notifyCanRead callback.
     */
    private State() {
      protocolState = Association.ProtocolState.Sta1;
      canRead = false;
      canWrite = true;
      appCanRead = false;
      appCanWrite = false;
      needsReadNotification = true;
      needsWriteNotification = false;
      needsProcessAppMessage = false;
      needsProcessAssociationMessage = false;
      needsParseDicomDataSet = false;
      isClosed = false;
      isProvider = false;
      parseErrorOccurred = false;
    }

    private void setCanRead(boolean canRead) {
      this.canRead = canRead;
    }

    private boolean canRead() {
      return canRead;
    }

    private void setCanWrite(boolean canWrite) {
      this.canWrite = canWrite;
    }

    private boolean canWrite() {
      return canWrite;
    }

    private void setAppCanRead(boolean canRead) {
      appCanRead = canRead;
    }

    private boolean appCanRead() {
      return appCanRead;
    }

    private void setAppCanWrite(boolean canWrite) {
      appCanWrite = canWrite;
    }

    private boolean appCanWrite() {
      return appCanWrite;
    }

    private void setNeedsReadNotification(boolean rdn) {
      needsReadNotification = rdn;
    }

    private boolean needsReadNotification() {
      return needsReadNotification;
    }

    private void setNeedsWriteNotification(boolean wrn) {
      needsWriteNotification = wrn;
    }

    private boolean needsWriteNotification() {
      return needsWriteNotification;
    }

    private void setNeedsProcessAppMessage(boolean pam) {
      needsProcessAppMessage = pam;
    }

    private boolean needsProcessAppMessage() {
      return needsProcessAppMessage;
    }

    private void setNeedsProcessAssociationMessage(boolean pnm) {
      needsProcessAssociationMessage = pnm;
    }

    private boolean needsProcessAssociationMessage() {
      return needsProcessAssociationMessage;
    }

    private void setNeedsParseDicomDataSet(boolean pds) {
      needsParseDicomDataSet = pds;
    }

    private boolean needsParseDicomDataSet() {
      return needsParseDicomDataSet;
    }

    /**
     * Written only by Listener.notifyStateTransition; isOpen and doTryNotifyApp read it to detect
     * the Closed state.
     */
    private void setProtocolState(Association.ProtocolState s) {
      protocolState = s;
    }

    private Association.ProtocolState protocolState() {
      return protocolState;
    }

    private void setIsClosed() {
      isClosed = true;
    }

    private boolean isClosed() {
      return isClosed;
    }

    private boolean isProvider() {
      return isProvider;
    }

    private void setIsProvider() {
      isProvider = true;
    }

    private boolean parseErrorOccurred() {
      return parseErrorOccurred;
    }

    private void setParseErrorOccurred() {
      parseErrorOccurred = true;
    }
  }

  /**
   * The type of message that is passed to the application.  This
   * enumeration is interpreted as follows:
   *
   * INCOMING_DICOM: An incoming DICOM message was received.
   *
   * ASSOCIATION_LAYER_MESSAGE: A message that directly pertains to
   * the association layer was received from the association layer.
   */
  public static enum MessageToAppType {
    INCOMING_DICOM,
    ASSOCIATION_LAYER_MESSAGE
  }

  public static interface MessageToApp {public MessageToAppType getType();};

  /**
   * The type of message that can be received from the application
   * layer.  This enumeration is interpreted as follows:
   *
   * OUTGOING_DICOM: An outgoing DICOM message;
   *
   * ASSOCIATION_LAYER_MESSAGE: A message to the association layer.
   */
  public static enum MessageFromAppType {
    OUTGOING_DICOM,
    ASSOCIATION_LAYER_MESSAGE
  }

  public static interface MessageFromApp {public MessageFromAppType getType();};

  /**
   * Resolved through force() wherever the association or its message channel is needed.
   */
  private final Lazy<Association> association;
  private final Listener associationListener;
  private DimseLayer dimseLayer = null;
  private final Lazy<DimseServiceListener> dimseServiceListener;
  private final DicomMessageChannel messageChannel;
  /**
   * Single slot for the next message to the application; while it is non-null, no further message
   * can be delivered until the application reads this one.
   */
  private MessageToApp toApp_buf = null;
  /**
   * Single slot for the last message written by the application; it is cleared only once the
   * message has been queued or serialized, and write throws if it is still occupied.
   */
  private MessageFromApp fromApp_buf = null;
  /**
   * Association message read but not yet fully handled; doRead fetches nothing new while this is
   * set, so it also holds back reading while a parsed payload waits for the application.
   */
  private Association.MessageToApp incomingMsg_buf = null;
  /**
   * FIFO of messages for the association channel; doWrite sends the head and removes it only after
   * a successful write.
   */
  private final LinkedList<Association.MessageFromApp> outgoingMsg_buf = new LinkedList<Association.MessageFromApp>();
  /**
   * Iterator over the PDV item lists of the outgoing DICOM message being serialized; each list
   * becomes one WriteRequest.
   */
  private Iterator<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> pdvi_buf = null;
  /**
   * Keeps pdviNotify queued at most once at a time.
   */
  private boolean pdvi_pending_notify = false;
  /**
   * Parsed message waiting for toApp_buf to become free.
   */
  private DicomMessage payload_buf = null;
  /**
   * Accumulates command-set fragments, possibly across several read indications, until the last
   * fragment arrives.
   */
  private List<ByteBuffer> dicomCmdSet_buf = new LinkedList<ByteBuffer>();
  /**
   * Together with pcID_buf and dicomDataSet_buf, holds the message currently being parsed, so
   * data-set fragments from later read indications continue the same message.
   */
  private DimseMessage dimseMsg_buf = null;
  private PresentationContextID pcID_buf = null;
  private StreamingDataSet dicomDataSet_buf = null;
  /**
   * Presentation context ID to transfer syntax. It is replaced on an accepted AcceptIndication or
   * an outgoing accepted AcceptResponse, and consulted when an incoming data set starts.
   */
  private Map<PresentationContextID, TransferSyntax> pcMap = new TreeMap<PresentationContextID, TransferSyntax>();
  /**
   * Taken from the peer's AssociationIndication user info; used only to build file meta
   * information for C_STORE_RQ data sets.
   */
  private ImplementationClassUID remoteICUID = null;
  /**
   * Default limit, replaced by any positive maximum length reported in the peer's user info;
   * outgoing fragments are limited to this value minus 30.
   */
  private NumberValue<?> maxLength = IntegerValue.valueOf(1024000);
  private final AppNotify appNotify = new AppNotify(this);
  private final PDVINotify pdviNotify = new PDVINotify(this);
  /**
   * Prevents queuing more than one deferred resumption of the work loop.
   */
  private boolean needsLoopNotification = false;

  private final State state = new State();

  /**
   * setDimseLayer must be called before the first notification or unblock, because unblockRead,
   * unblockWrite and serializeOutgoingDicomMessage use dimseLayer without a null check.
   */
  public DimseService(Lazy<Association> association, Lazy<DimseServiceListener> dimseServiceListener) {
    this.association = association;
    this.dimseServiceListener = dimseServiceListener;
    this.associationListener = new Listener(this);
    this.messageChannel = new DicomMessageChannel(this);
  }

  public Association getAssociation() {
    return this.association.force();
  }

  Association.AssociationListener getAssociationListener() {
    return this.associationListener;
  }

  public void setDimseLayer(DimseLayer dimseLayer) {
    this.dimseLayer = dimseLayer;
  }

  public DimseLayer getDimseLayer() {
    return this.dimseLayer;
  }

  private boolean canSendApplicationMessage() {
    return this.toApp_buf == null;
  }

  /**
   * Besides filling the slot, unblocks the application's read side and queues AppNotify, so the
   * listener hears about the message later from the dimse layer's queue rather than inside this
   * call.
   */
  private void sendApplicationMessage(MessageToApp msg) {
    if (!canSendApplicationMessage())
      throw new IllegalStateException();
    this.toApp_buf = msg;
    unblockRead();
  }

  public DicomMessageChannel getMessageChannel() {
    return this.messageChannel;
  }

  Listener getAssociationListenerImpl() {
    return this.associationListener;
  }

  /**
   * Receives association callbacks and forwards readiness to the service. It binds to the first
   * association it is called with, which must be the service's own, and then rejects any other.
   */
  static class Listener implements Association.AssociationListener {
    private final Logger logger = Logger.getLogger(this.getClass().getCanonicalName());
    private final String CLASS_NAME = this.getClass().getName();

    private final DimseService dimseService;
    private Association association = null;

    private Listener(DimseService dimseService) {
      this.dimseService = dimseService;
    }

    Association getAssociation() {
      if (this.association == null)
        throw new IllegalStateException();
      return this.association;
    }

    /**
     * Records toState whether before is true or false; reaching Closed is reported to the
     * DimseServiceListener right away.
     */
    public void notifyStateTransition(Association association, boolean before, Association.ProtocolState fromState, Association.ProtocolState toState, Association.ProtocolAction action) {
      logger.log(Level.FINER, "Transition: {0} --> {1} --> {2}", new Object[] {fromState, action, toState});
      this.dimseService.state.setProtocolState(toState);
      if (toState == Association.ProtocolState.Closed)
        dimseService.dimseServiceListener.force().notifyClosed(dimseService);
    }
    
    /**
     * The first call must pass the same instance that getAssociation() returns; later calls must
     * pass the bound instance, otherwise IllegalStateException.
     */
    private void checkAssociation(Association association) {
      if (this.association == null) {
        this.association = association;
        if (this.association != this.dimseService.getAssociation())
          throw new IllegalStateException();
        return;
      } else {
        if (this.association != association)
          throw new IllegalStateException();
      }
    }

    public void notifyCanRead(Association association) {
      checkAssociation(association);
      this.dimseService.notifyCanReadInternal();
    }

    public void notifyCanWrite(Association association) {
      checkAssociation(association);
      this.dimseService.notifyCanWriteInternal();
    }
  }

  /**
   * Runs from AppNotify through the dimse layer's queue. Each pending flag is cleared before its
   * callback, so one blocked period produces at most one notifyCanRead and one notifyCanWrite.
   * Read notifications are still sent after Closed so the application can drain the remaining
   * messages.
   */
  private void doTryNotifyApp() {
    if (state.appCanRead() && state.needsReadNotification()) {
      state.setNeedsReadNotification(false);
      messageChannel.unblockRead();
      this.dimseServiceListener.force().notifyCanRead(this);
    }
    if (state.protocolState() == Association.ProtocolState.Closed) {
      // Do not notify writes once the association has been closed
      return;
    }
    if (state.appCanWrite() && state.needsWriteNotification()) {
      state.setNeedsWriteNotification(false);
      messageChannel.unblockWrite();
      this.dimseServiceListener.force().notifyCanWrite(this);
    }
  }

  /**
   * Returns true only when a new association message was taken into incomingMsg_buf. It returns
   * false while the association is unreadable or the previous message is still unhandled. A null
   * read or a thrown error, which is logged and treated as null, clears canRead so nothing more is
   * read until notifyCanRead.
   */
  public boolean doRead() {
    logger.entering(CLASS_NAME, "doRead");

    if (!state.canRead()) {
      logger.exiting(CLASS_NAME, "doRead");
      return false;
    }
    if (this.incomingMsg_buf != null) {
      logger.exiting(CLASS_NAME, "doRead");
      return false;
    }
    Association.AssociationMessageChannel channel = this.association.force().getMessageChannel();
    Association.MessageToApp msg = null;
    try {
      msg = channel.read();
    } catch(Throwable t) {
      logger.log(Level.SEVERE, "Error reading message", t);
    }
    final Association.MessageToApp message = msg;
    this.incomingMsg_buf = message;
    if (this.incomingMsg_buf == null) {
      state.setCanRead(false);
      logger.exiting(CLASS_NAME, "doRead");
      return false;
    }
    logger.exiting(CLASS_NAME, "doRead");
    return true;
  }

  /**
   * Returns true only when the head message was written and removed. A false or failed write
   * leaves the message at the head and clears canWrite, so it is retried after
   * notifyCanWriteInternal sets canWrite again.
   */
  public boolean doWrite() {
    logger.entering(CLASS_NAME, "doWrite");

    if (this.outgoingMsg_buf.isEmpty()) {
      logger.exiting(CLASS_NAME, "doWrite");
      return false;
    }
    if (!state.canWrite()) {
      logger.log(Level.FINEST, "Writing is disabled; wait for a notification...");
      logger.exiting(CLASS_NAME, "doWrite");
      return false;
    }
    Association.AssociationMessageChannel channel = this.association.force().getMessageChannel();
    Association.MessageFromApp msg = this.outgoingMsg_buf.getFirst();
    boolean written = false;
    try {
      written = channel.write(msg);
    } catch(Throwable t) {
      logger.log(Level.SEVERE, "Error writing message", t);
    }
    boolean success = written;
    if (!success) {
      state.setCanWrite(false);
      logger.exiting(CLASS_NAME, "doWrite");
      return false;
    }
    this.outgoingMsg_buf.removeFirst();
    logger.exiting(CLASS_NAME, "doWrite");
    return true;
  }

  /**
   * Resumes taking PDV item lists of a multi-fragment outgoing message, one list per notification.
   */
  private static class PDVINotify implements AssociationLayer.Notifiable {
    private final DimseService dimseService;

    private PDVINotify(DimseService dimseService) {
      this.dimseService = dimseService;
    }

    public void doNotify() {
      // Cleared first so serializeOutgoingDicomMessage can queue this notifier again for the next
      // list.
      dimseService.pdvi_pending_notify = false;
      if (this.dimseService.pdvi_buf == null)
        return;
      dimseService.doWorkLoop();
    }
  }

  private static class AppNotify implements AssociationLayer.Notifiable {
    private final DimseService dimseService;

    private AppNotify(DimseService dimseService) {
      this.dimseService = dimseService;
    }

    public void doNotify() {
      dimseService.doTryNotifyApp();
    }
  }

  /**
   * Unblocking the channel sets appCanRead; the queued AppNotify then sends the listener callback
   * if one is pending.
   */
  public void unblockRead() {
    messageChannel.unblockRead();
    dimseLayer.queueForAppNotification(appNotify);
  }

  public void unblockWrite() {
    messageChannel.unblockWrite();
    dimseLayer.queueForAppNotification(appNotify);
  }

  /**
   * Catches everything, so an internal failure is only logged and never propagates into an
   * association callback or into the application's read/write call.
   */
  private void doWorkLoop() {
    try {
      doWorkLoopImpl();
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Unrecoverable internal error occurred", t);
    }
  }

  /**
   * Each pass runs five steps in a fixed order and repeats while any step reports progress.
   * Application messages are turned into outgoing work before serialization, and reading and
   * handling precede writing, so one pass can carry a message from fromApp_buf to the association.
   * The loop is capped at 100000 passes.
   */
  private void doWorkLoopImpl() {
    int loopCount = 100000;
    boolean cont = true;
    while (cont) {
      cont = false;
      boolean result = processIncomingApplicationMessage();
      logger.log(Level.FINEST, "Work loop; processIncomingApplicationMessage() = " + result);
      cont |= result;
      result = serializeOutgoingDicomMessage();
      logger.log(Level.FINEST, "Work loop; serializeOutgoingDicomMessage() = " + result);
      cont |= result;
      result = doRead();
      logger.log(Level.FINEST, "Work loop; doRead() = " + result);
      cont |= result;
      result = processIncomingAssociationMessage();
      logger.log(Level.FINEST, "Work loop; processIncomingAssociationMessage() = " + result);
      cont |= result;
      result = doWrite();
      logger.log(Level.FINEST, "Work loop; doWrite() = " + result);
      cont |= result;
      // On the 100000th pass the loop stops even if work remains, and a delayed notification is
      // queued to run doWorkLoop again later.
      if (--loopCount > 0)
        continue;
      if (!needsLoopNotification) {
        // Resume the remaining work later through the dimse layer's
        // delayed notification queue.
        needsLoopNotification = true;
        logger.log(Level.INFO, "Deferring DimseService work loop");
        getDimseLayer().queueForDelayedAppNotification(new AssociationLayer.Notifiable() {
            public void doNotify() {
              needsLoopNotification = false;
              logger.log(Level.INFO, "Resuming DimseService work loop");
              doWorkLoop();
            }});
      }
      break;
    }
  }

  /**
   * Entry point for association readability: re-enables doRead, then lets the loop drain what can
   * now be read.
   */
  private void notifyCanReadInternal() {
    logger.entering(CLASS_NAME, "notifyCanReadInternal");

    state.setCanRead(true);
    doWorkLoop();
    logger.exiting(CLASS_NAME, "notifyCanReadInternal");
  }

  private void notifyCanWriteInternal() {
    logger.entering(CLASS_NAME, "notifyCanWriteInternal");

    state.setCanWrite(true);
    // If the application was blocked on write, it is unblocked now that the association side
    // accepts writes again.
    if (state.needsWriteNotification())
      unblockWrite();
    doWorkLoop();
    logger.exiting(CLASS_NAME, "notifyCanWriteInternal");
  }


  /**
   * Does nothing while the application has not read the previous message. In that case payload_buf
   * and incomingMsg_buf stay set, which also stops doRead. Delivery clears incomingMsg_buf, so the
   * read indication counts as handled.
   */
  private void trySendPayload() {
    if (!canSendApplicationMessage())
      return;
    DicomMessage msg = this.payload_buf;
    this.payload_buf = null;
    this.incomingMsg_buf = null;
    IncomingDicomMessage m = IncomingDicomMessage.newInstance(msg);
    sendApplicationMessage(m);
  }

  /**
   * Sums buffer limits over all items; for example, items holding buffers with limits 100 and
   * 50+20 give 170.
   */
  private static long payloadLength(List<PresentationDataValueItem<ArrayList<ByteBuffer>>> payload) {
    long ret = 0;
    Iterator<PresentationDataValueItem<ArrayList<ByteBuffer>>> iter = payload.iterator();
    while (iter.hasNext()) {
      long size = length(iter.next().getValue()).getValue().longValue();
      ret += size;
    }
    return ret;
  }

  /**
   * Consumes items from the shared iterator until the last command fragment. It returns true only
   * when the command is complete and has no data set. When a data set follows, it sets
   * needsParseDicomDataSet and returns false, leaving the iterator just after the command so
   * parseDataSet continues in the same payload. Any non-command item throws, which
   * doProcessReadIndication turns into a parse error.
   */
  private boolean parseCommandSet(Iterator<PresentationDataValueItem<ArrayList<ByteBuffer>>> iter) throws ParseException {
    logger.log(Level.FINER, "Parsing the command set");
    boolean done = false;
    while (iter.hasNext()) {
      PresentationDataValueItem<ArrayList<ByteBuffer>> item = iter.next();
      this.pcID_buf = item.getPCID();
      if (!item.isCommandSet()) {
        logger.exiting(CLASS_NAME, "doProcessReadIndication");
        throw new IllegalStateException();
      }
      ArrayList<ByteBuffer> bytes = item.getValue();
      this.dicomCmdSet_buf.addAll(bytes);
      if (!item.isLastFragment())
        continue;
      // The buffers are cleared after parsing so the next command starts empty.
      this.dimseMsg_buf = parseDimseMessage(this.dicomCmdSet_buf);
      this.dicomCmdSet_buf.clear();
      boolean hasDataSet = this.dimseMsg_buf.hasDataSet();
      state.setNeedsParseDicomDataSet(hasDataSet);
      done = !hasDataSet;
      break;
    }
    return done;
  }

  /**
   * Only C_STORE_RQ gets file meta information, built from the command's affected SOP class and
   * instance UIDs, the transfer syntax and the peer's implementation class UID; every other
   * message gets none.
   */
  private static Option<DicomFileMetaInformation> getFMI(DimseMessage dimseMsg_buf, TransferSyntax ts, ImplementationClassUID remoteICUID) {
    Option<DicomFileMetaInformation> fmi;
    if (dimseMsg_buf instanceof C_STORE_RQ) {
      CommandSet cs = dimseMsg_buf.getCommandSet();
      NumericUID sopClassUID = ((UI)cs.getElementForTag(CommandTag.AffectedSOPClassUID).getValue()).getValue();
      NumericUID sopInstanceUID = ((UI)cs.getElementForTag(CommandTag.AffectedSOPInstanceUID).getValue()).getValue();
      ImplementationClassUID icUID = remoteICUID;
      fmi = new Option<DicomFileMetaInformation>(DicomFileMetaInformation.newInstance(sopClassUID, sopInstanceUID, ts, icUID));
    } else {
      fmi = Option.<DicomFileMetaInformation>getNone();
    }
    return fmi;
  }

  /**
   * The incoming done value is returned unchanged if no items remain. It becomes true when the
   * streaming data set is created on the first data item, so a DicomMessage can be delivered
   * before all fragments arrive. Later fragments are appended to the same data set. The last
   * fragment marks it complete and clears needsParseDicomDataSet.
   */
  private boolean parseDataSet(boolean done, Iterator<PresentationDataValueItem<ArrayList<ByteBuffer>>> iter) {
    logger.log(Level.FINER, "Parsing the data set");
    while (iter.hasNext()) {
      PresentationDataValueItem<ArrayList<ByteBuffer>> item = iter.next();
      if (this.dicomDataSet_buf == null) {
        done = true;
        this.pcID_buf = item.getPCID();
        // The transfer syntax comes from the PCID of the first data item, as negotiated in pcMap.
        TransferSyntax ts = this.pcMap.get(this.pcID_buf);
        Option<DicomFileMetaInformation> fmi = getFMI(this.dimseMsg_buf, ts, this.remoteICUID);
        this.dicomDataSet_buf = StreamingDataSet.newInstance(ts, fmi);
      }
      if (item.isCommandSet()) {
        logger.exiting(CLASS_NAME, "doProcessReadIndication");
        throw new IllegalStateException();
      }
      ArrayList<ByteBuffer> bytes = item.getValue();
      logger.log(Level.FINER, "Added " + length(bytes).getValue() + " bytes to the data set!");
      this.dicomDataSet_buf.addData(bytes);
      if (!item.isLastFragment()) {
        logger.log(Level.FINER, "Data set PDV is not the last");
        continue;
      }
      logger.log(Level.FINER, "DONE parsing the data set");
      state.setNeedsParseDicomDataSet(false);
      this.dicomDataSet_buf.markComplete();
      done = true;
      break;
    }
    return done;
  }

  /**
   * If a payload is already waiting, the same indication has been parsed, so only delivery is
   * retried. After a parse error, every later read indication is dropped, because nothing here
   * clears that flag.
   */
  private void doProcessReadIndication(ReadIndication msg) {
    logger.entering(CLASS_NAME, "doProcessReadIndication");

    if (this.payload_buf != null) {
      trySendPayload();
      logger.exiting(CLASS_NAME, "doProcessReadIndication");
      return;
    }
    if (state.parseErrorOccurred()) {
      this.incomingMsg_buf = null;
      logger.exiting(CLASS_NAME, "doProcessReadIndication");
      return;
    }
    try {
      doParseIncomingMessage(msg);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Enountered error parsing messsage", t);
      state.setParseErrorOccurred();
      // Partial parse state is reset so a failed message leaves nothing behind for the buffers.
      if (this.dicomDataSet_buf != null) {
        this.dicomDataSet_buf.abort();
        this.dicomDataSet_buf = null;
      }
      this.payload_buf = null;
      this.incomingMsg_buf = null;
      state.setNeedsParseDicomDataSet(false);
    }
    logger.exiting(CLASS_NAME, "doProcessReadIndication");
  }

  /**
   * Example: one indication carrying a last command fragment and a last data fragment.
   * parseCommandSet returns false and flags a data set. parseDataSet creates the data set, adds
   * the data and clears the flag, so fullyDone is true, the payload includes the data set, and
   * parse state is reset. If the data fragment is not the last, the payload is still built with
   * the streaming data set, but dimseMsg_buf, pcID_buf and dicomDataSet_buf are kept for later
   * fragments.
   */
  private void doParseIncomingMessage(ReadIndication msg) throws ParseException {
    logger.entering(CLASS_NAME, "doParseIncomingMessage");

    List<PresentationDataValueItem<ArrayList<ByteBuffer>>> payload = msg.getPayload();
    Iterator<PresentationDataValueItem<ArrayList<ByteBuffer>>> iter = payload.iterator();
    boolean done = false;
    if (!state.needsParseDicomDataSet())
      done = parseCommandSet(iter);
    if (state.needsParseDicomDataSet())
      done = parseDataSet(done, iter);
    if (done) {
      boolean fullyDone = !state.needsParseDicomDataSet();
      if (fullyDone) {
        // A completed message must use up the whole indication; trailing items throw.
        if (iter.hasNext())
          throw new IllegalStateException();
      }
      if (this.dimseMsg_buf.hasDataSet()) {
        if (this.dicomDataSet_buf == null)
          throw new IllegalStateException();
        this.payload_buf = DicomMessage.newInstance(this.dimseMsg_buf, this.dicomDataSet_buf, this.pcID_buf);
      } else {
        if (!fullyDone)
          throw new IllegalStateException();
        this.payload_buf = DicomMessage.newInstance(this.dimseMsg_buf, this.pcID_buf);
      }
      if (fullyDone) {
        this.dimseMsg_buf = null;
        this.pcID_buf = null;
        this.dicomDataSet_buf = null;
        state.setNeedsParseDicomDataSet(false);
      }
      trySendPayload();
      logger.exiting(CLASS_NAME, "doParseIncomingMessage");
      return;
    }
    // Nothing was completed and no payload waits, so this indication is fully consumed and doRead
    // may fetch the next.
    if (this.payload_buf == null) {
      logger.log(Level.FINEST, "Clearing incomingMsg_buf");
      this.incomingMsg_buf = null;
    }
    logger.exiting(CLASS_NAME, "doParseIncomingMessage");
  }

  /**
   * Feeds each buffer to the incremental parser. Bytes the parser did not take come back through
   * bufRef and are fed again until none remain. A message that completes with bytes left over
   * throws. If the message is still incomplete after all buffers, one empty buffer gives the
   * parser a final turn, and null is returned if that does not finish it.
   */
  static private DimseMessage parseDimseMessage(List<ByteBuffer> bufs) throws MessageParseException, ParseException {
    DimseMessageFactory.Parser dimseParser = DimseMessageFactory.newParser();
    final ObjectRef<DimseMessage> msgRef = new ObjectRef<DimseMessage>(null);
    final ObjectRef<ByteBuffer> bufRef = new ObjectRef<ByteBuffer>(null);
    Iterator<ByteBuffer> biter = bufs.iterator();
    while (biter.hasNext()) {
      ByteBuffer buf = biter.next();
      boolean cont = true;
      while (cont) {
        boolean done = dimseParser.add(buf, msgRef, bufRef);
        if (done) {
          ByteBuffer rest = bufRef.get();
          bufRef.set(null);
          if (rest == null || rest.remaining() == 0)
            return msgRef.get();
          throw new IllegalStateException();
        } else {
          ByteBuffer rest = bufRef.get();
          bufRef.set(null);
          if (rest == null || rest.remaining() == 0)
            cont = false;
          else
            buf = rest;
        }
      }
    }
    // a last element of length 0 is only parsed on one more turn of the parser
    if (dimseParser.add(ByteBuffer.allocate(0), msgRef, bufRef))
      return msgRef.get();
    return null;
  }

  /**
   * Serializes the command into buffers from a LimitedByteBufferAllocator bounded by the message
   * length and maxLen. Each buffer becomes one PDV item in its own list, which later becomes its
   * own WriteRequest. Only the buffer on which serialization finishes gets the last-fragment flag.
   * It throws if the allocator yields no buffer or runs out before serialization completes.
   */
  static private void serializeDimse(DimseMessage msg, PresentationContextID pcID, List<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> pdvs, NumberValue<?> maxLen) {
    NumberValue<?> msgLength = msg.byteLength();
    SerializationUtil.LimitedByteBufferAllocator newbufs = new SerializationUtil.LimitedByteBufferAllocator(msgLength, maxLen);
    if (!newbufs.hasNext())
      throw new IllegalStateException();
    ByteBufferSerializable toSerialize = msg.getSerializable();
    ObjectRef<ByteBuffer> rest = new ObjectRef<ByteBuffer>(null);
    while (newbufs.hasNext()) {
      ByteBuffer buf = newbufs.next();
      rest.set(null);
      boolean res = SerializationUtil.serializeFully(toSerialize, buf, rest);
      boolean last = res;
      ArrayList<ByteBuffer> bufs = new ArrayList<ByteBuffer>(1);
      bufs.add(buf);
      BitSet messageControlHeader = PresentationDataValueItem.getControlHeader(false, last);
      PresentationDataValueItem<ArrayList<ByteBuffer>> ret = PresentationDataValueItem.newInstance(bufs, IntegerValue.valueOf(buf.limit()), pcID, messageControlHeader, SerializationUtil.SerializeArray.instance);
      List<PresentationDataValueItem<ArrayList<ByteBuffer>>> retl = new LinkedList<PresentationDataValueItem<ArrayList<ByteBuffer>>>();
      retl.add(ret);
      pdvs.add(retl);
      if (res)
        return;
    }
    throw new IllegalStateException();
  }

  /**
   * pdvs must be non-empty, since getLast on an empty LinkedList throws; serializeDimse either
   * adds at least one list or throws.
   */
  private static Iterator<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> serializeDataSet(DataSet ds, PresentationContextID pcID, LinkedList<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> pdvs, NumberValue<?> maxLen) {
    List<PresentationDataValueItem<ArrayList<ByteBuffer>>> cmd = pdvs.getLast();
    Iterator<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> iter = ds.getPDVIs(cmd, pcID, maxLen);
    return iter;
  }

  /**
   * Sums limit(), not remaining(); for example, buffers with limits 10 and 4 give 14 whatever
   * their positions.
   */
  static private NumberValue<?> length(List<ByteBuffer> bufs) {
    long ret = 0;
    Iterator<ByteBuffer> iter = bufs.iterator();
    while (iter.hasNext()) {
      ByteBuffer b = iter.next();
      ret += b.limit();
    }
    return LongValue.valueOf(ret);
  }

  /**
   * Does nothing while the application slot is full, leaving the message in incomingMsg_buf for a
   * later pass. The peer's implementation class UID is kept only from an AssociationIndication. A
   * maximum length of zero or less leaves maxLength unchanged.
   */
  private void processAssociationPassthrough() {
    if (!canSendApplicationMessage())
      return;
    Association.MessageToApp msg = this.incomingMsg_buf;
    if (msg instanceof AssociationIndication) {
      AssociationIndication indication = (AssociationIndication)msg;
      UserInfoItem userInfo = indication.getUserInfo();
      this.remoteICUID = userInfo.getImplementationClassUID();
      NumberValue<?> max = userInfo.getMaxLength();
      if (NumberCompare.compare(max, ZeroValue.instance) > 0)
        this.maxLength = max;
    } else if (msg instanceof AcceptIndication) {
      AcceptIndication accept = (AcceptIndication)msg;
      if (accept.getAccepted()) {
        UserInfoItem userInfo = accept.getUserInfo();
        NumberValue<?> max = userInfo.getMaxLength();
        if (NumberCompare.compare(max, ZeroValue.instance) > 0)
          this.maxLength = max;
      }
    }
    sendApplicationMessage(IncomingAssociationLayerMessage.newInstance(msg));
    this.incomingMsg_buf = null;
  }

  /**
   * Returns true only when the pending message was consumed. The accepted AcceptIndication
   * handling below runs again on every retry while the message waits for the application slot.
   */
  private boolean processIncomingAssociationMessage() {
    logger.entering(CLASS_NAME, "processIncomingAssociationMessage");
    if (this.incomingMsg_buf == null) {
      logger.exiting(CLASS_NAME, "processIncomingAssociationMessage");
      return false;
    }
    state.setNeedsProcessAssociationMessage(true);
    {
      Association.MessageToApp msg = this.incomingMsg_buf;
      Association.MessageToAppType msgType = msg.getType();

      if (msg instanceof AcceptIndication) {
        AcceptIndication accept = (AcceptIndication)msg;
        if (accept.getAccepted()) {
          this.pcMap = accept.getPresentationContextMap();
          UserInfoItem userInfo = accept.getUserInfo();
          NumberValue<?> max = userInfo.getMaxLength();
          if (NumberCompare.compare(max, ZeroValue.instance) > 0)
            this.maxLength = max;
        }
      }

      logger.log(Level.FINEST, "Message received from association layer: {0}", msgType);
      switch (msgType) {
        // An in-progress incoming data set is aborted, then the close is passed through like the
        // other association events.
        case CONNECTION_CLOSED_INDICATION:
          state.setIsClosed();
          if (dicomDataSet_buf != null)
            dicomDataSet_buf.abort();
          /* fall through */
        case ACCEPT_ASSOCIATION_INDICATION:
        case NEW_CONNECTION_INDICATION:
        case NEW_ASSOCIATION_INDICATION:
        case ASSOCIATION_RELEASE_INDICATION:
        case ASSOCIATION_RELEASE_CONFIRMATION:
        case ASSOCIATION_ABORT_INDICATION:
          processAssociationPassthrough();
          break;
        case READ_PAYLOAD_INDICATION:
          doProcessReadIndication((ReadIndication)msg);
          break;
        // Any other type is not consumed; it stays in incomingMsg_buf and the method reports no
        // progress.
        default:
          break;
      }
    }
    boolean didProcess = this.incomingMsg_buf == null;
    state.setNeedsProcessAssociationMessage(!didProcess);
    logger.exiting(CLASS_NAME, "processIncomingAssociationMessage");
    return didProcess;
  }

  /**
   * Waits until all queued writes have gone out before queuing the association message, so it
   * follows everything already written. An accepted AcceptResponse also sets the presentation
   * context map used for incoming data sets.
   */
  private void processOutgoingAssociationMessage() {
    if (!(this.fromApp_buf instanceof OutgoingAssociationLayerMessage))
      throw new IllegalStateException();
    OutgoingAssociationLayerMessage msg = (OutgoingAssociationLayerMessage)this.fromApp_buf;
    if (!this.outgoingMsg_buf.isEmpty())
      /* The message cannot be processed yet; try again later */
      return;
    Association.MessageFromApp message = msg.getMessage();
    if (message instanceof AcceptResponse) {
      AcceptResponse response = (AcceptResponse)message;

      if (response.getAccepted()) {
        this.pcMap = response.getPresentationContextMap();
      }
    }
    this.outgoingMsg_buf.add(message);
    this.fromApp_buf = null;
  }

  /**
   * Waits while another message is being serialized or writes are queued, so fragments of two
   * messages never interleave. With a data set, the composite iterator yields the command lists
   * before the data set's lists. A serialization failure drops the message but still clears
   * fromApp_buf, so the application can write again.
   */
  private void processOutgoingDicomMessage() {
    if (!(this.fromApp_buf instanceof OutgoingDicomMessage))
      throw new IllegalStateException();
    OutgoingDicomMessage msg = (OutgoingDicomMessage)this.fromApp_buf;
    if ((this.pdvi_buf != null) ||
        (!this.outgoingMsg_buf.isEmpty()))
      /* Cannot process the message; try again later */
      return;

    DicomMessage dmsg = msg.getMessage();
    PresentationContextID pcID = msg.getPresentationContext();

    LinkedList<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> pdvs = new LinkedList<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>>();
    // For example, the default 1024000 gives a fragment limit of 1023970.
    NumberValue<?> maxLen = NumberUtil.subtract(this.maxLength, IntegerValue.valueOf(30));
    try {
      serializeDimse(dmsg.getCommand(), pcID, pdvs, maxLen);
      if (dmsg.hasData()) {
        Iterator<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> data_iter = serializeDataSet(dmsg.getData(), pcID, pdvs, maxLen);
        this.pdvi_buf = CompositeIterator.newInstance(pdvs.iterator(), data_iter);
      } else {
        this.pdvi_buf = pdvs.iterator();
      }
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Error while serializing message; skipping", t);
      this.pdvi_buf = null;
    }
    this.fromApp_buf = null;
  }

  /**
   * Moves one PDV item list per call into the write queue. When more lists remain, it queues
   * pdviNotify and returns false, so the work loop does not spin on serialization; the rest are
   * taken one per notification. It returns true when the iterator is exhausted, including when it
   * was empty, or when building a request fails, which drops the remaining lists.
   */
  private boolean serializeOutgoingDicomMessage() {
    if (this.pdvi_buf == null) {
      /* Nothing to serialize. */
      return false;
    }
    if (!this.pdvi_buf.hasNext()) {
      this.pdvi_buf = null;
      return true;
    }
    WriteRequest request = null;
    try {
      request = WriteRequest.newInstance(this.pdvi_buf.next());
    } catch(Throwable t) {
      logger.log(Level.SEVERE, "Error while serializing message; skipping", t);
      this.pdvi_buf = null;
      return true;
    }
    final WriteRequest req = request;
    this.outgoingMsg_buf.add(req);
    if (this.pdvi_buf.hasNext()) {
      if (!this.pdvi_pending_notify) {
        this.pdvi_pending_notify = true;
        dimseLayer.queueForAppNotification(this.pdviNotify);
      }
      /* There is more data, but this message was processed, so try
       * again later (to wait for notifications) */
      return false;
    } else {
      this.pdvi_buf = null;
      return true;
    }
  }

  /**
   * Dispatches the application's message and returns true only when its slot was cleared; a
   * message that must wait stays in place for a later pass.
   */
  private boolean processIncomingApplicationMessage() {
    logger.entering(CLASS_NAME, "processIncomingApplicationMessage");
    if (this.fromApp_buf == null) {
      logger.exiting(CLASS_NAME, "processIncomingApplicationMessage");
      return false;
    }
    state.setNeedsProcessAppMessage(true);

    {
    MessageFromApp msg = this.fromApp_buf;
    MessageFromAppType msgType = msg.getType();
    logger.log(Level.FINEST, "Message received from application: {0}", msgType);
    switch(msgType) {
      case OUTGOING_DICOM:
        processOutgoingDicomMessage();
        break;
      case ASSOCIATION_LAYER_MESSAGE:
        processOutgoingAssociationMessage();
        break;
      default:
        throw new IllegalStateException();
    }
    }
    boolean didProcess = this.fromApp_buf == null;
    state.setNeedsProcessAppMessage(!didProcess);
    logger.exiting(CLASS_NAME, "processIncomingApplicationMessage");
    return didProcess;
  }

  /**
   * Application-facing channel. stopRead and stopWrite gate the application; read and write return
   * null or false instead of blocking the thread. Reading starts gated until the first delivered
   * message unblocks it.
   */
  public static class DicomMessageChannel implements Channel {
    private final Logger logger = Logger.getLogger(this.getClass().getCanonicalName());
    private final String CLASS_NAME = this.getClass().getName();

    private final DimseService service;
    private boolean stopRead = true;
    private boolean stopWrite = false;

    private DicomMessageChannel(DimseService service) {
      this.service = service;
    }
    
    /**
     * Returns the waiting message without removing it, or null while reads are gated; an ungated
     * channel with an empty slot throws.
     */
    public MessageToApp peek() {
      if (stopRead)
        return null;
      MessageToApp ret = this.service.toApp_buf;
      if (ret == null)
        throw new IllegalStateException();
      return ret;
    }

    /**
     * After taking the message, the work loop runs at once so the next payload or event can refill
     * the slot. If nothing refills it, reads are gated and a read notification is marked, so the
     * listener's notifyCanRead fires when the next message arrives. Both association sides are
     * then polled again, and each poll reruns the work loop.
     */
    public MessageToApp read() throws IOException {
      logger.entering(CLASS_NAME, "read");
      if (stopRead) {
        logger.exiting(CLASS_NAME, "read");
        return null;
      }
      MessageToApp ret = this.service.toApp_buf;
      this.service.toApp_buf = null;
      if (ret == null)
        throw new IllegalStateException();
      this.service.doWorkLoop();
      {
        boolean appCanRead = this.service.toApp_buf != null;
        this.service.state.setAppCanRead(appCanRead);
        stopRead |= !appCanRead;
      }
      if (stopRead) {
        logger.log(Level.FINEST, "Blocking READ for the application");
        this.service.state.setNeedsReadNotification(true);
      }

      // Poll for the written message
      if (this.service.state.canWrite())
        this.service.notifyCanWriteInternal();

      // Poll for the received message
      if (this.service.state.canRead())
        this.service.notifyCanReadInternal();

      logger.exiting(CLASS_NAME, "read");
      return ret;
    }

    public boolean canWrite() {
      return !stopWrite;
    }

    /**
     * Returning true means the message was accepted, not that it was sent. If the work loop could
     * not consume it, further writes are gated until unblockWrite, with a write notification
     * pending. Writing while fromApp_buf is still full but writes are ungated throws.
     */
    public boolean write(MessageFromApp m) throws IOException {
      logger.entering(CLASS_NAME, "write");
      if (!isOpen())
        throw new IOException("Cannot write to a closed channel!");
      if (m == null)
        throw new IllegalArgumentException();
      if (stopWrite) {
        logger.exiting(CLASS_NAME, "write");
        return false;
      }
      if (this.service.fromApp_buf != null)
        throw new IllegalStateException();
      this.service.fromApp_buf = m;
      this.service.doWorkLoop();
      {
        boolean appCanWrite = this.service.fromApp_buf == null;
        this.service.state.setAppCanWrite(appCanWrite);
        stopWrite |= !appCanWrite;
      }
      if (stopWrite) {
        logger.log(Level.FINEST, "Blocking WRITE for the application");
        this.service.state.setNeedsWriteNotification(true);
      }

      // Poll for the written message
      if (this.service.state.canWrite())
        this.service.notifyCanWriteInternal();

      // Poll for the received message
      if (this.service.state.canRead())
        this.service.notifyCanReadInternal();

      logger.exiting(CLASS_NAME, "write");
      return true;
    }
    
    /**
     * Only the Closed state counts as closed; every other state, including the initial Sta1,
     * reports open.
     */
    public boolean isOpen() {
      switch(this.service.state.protocolState()) {
        case Closed:
          return false;
        default:
          return true;
      }
    }

    /**
     * The channel cannot be closed by itself; closing happens through the association, reported
     * via Listener.
     */
    public void close() throws IOException {
      throw new UnsupportedOperationException();
    }

    /**
     * Also sets appCanRead so doTryNotifyApp can send a pending read notification.
     */
    private void unblockRead() {
      logger.entering(CLASS_NAME, "unblockRead");
      this.service.state.setAppCanRead(true);
      stopRead = false;
      logger.exiting(CLASS_NAME, "unblockRead");
    }

    private void unblockWrite() {
      logger.entering(CLASS_NAME, "unblockWrite");
      this.service.state.setAppCanWrite(true);
      stopWrite = false;
      logger.exiting(CLASS_NAME, "unblockWrite");
    }
  }

  /**
   * notifyClosed comes from Listener when the association reaches Closed; notifyCanRead and
   * notifyCanWrite come from doTryNotifyApp, run from the dimse layer's notification queue.
   */
  public static interface DimseServiceListener {

    public void notifyClosed(DimseService dimseService);

    public void notifyCanRead(DimseService dimseService);

    public void notifyCanWrite(DimseService dimseService);
  }
}
