package oracle.ord.dicom.net.association;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Channel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import oracle.ord.dicom.net.AbstractConnection;
import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.ConnectionManager;
import oracle.ord.dicom.net.Connections;
import oracle.ord.dicom.net.NetworkLayer;
import oracle.ord.dicom.net.association.iface.AbortIndication;
import oracle.ord.dicom.net.association.iface.AcceptIndication;
import oracle.ord.dicom.net.association.iface.AcceptResponse;
import oracle.ord.dicom.net.association.iface.AssociationIndication;
import oracle.ord.dicom.net.association.iface.AssociationInitiation;
import oracle.ord.dicom.net.association.iface.AssociationRequest;
import oracle.ord.dicom.net.association.iface.ConnectionClosedIndication;
import oracle.ord.dicom.net.association.iface.ConnectionIndication;
import oracle.ord.dicom.net.association.iface.ReadIndication;
import oracle.ord.dicom.net.association.iface.ReleaseConfirmation;
import oracle.ord.dicom.net.association.iface.ReleaseIndication;
import oracle.ord.dicom.net.association.iface.WriteRequest;
import oracle.ord.dicom.net.association.pdu.A_ABORT;
import oracle.ord.dicom.net.association.pdu.A_ASSOCIATE_AC;
import oracle.ord.dicom.net.association.pdu.A_ASSOCIATE_RJ;
import oracle.ord.dicom.net.association.pdu.A_ASSOCIATE_RQ;
import oracle.ord.dicom.net.association.pdu.A_RELEASE_RP;
import oracle.ord.dicom.net.association.pdu.A_RELEASE_RQ;
import oracle.ord.dicom.net.association.pdu.AbstractAssociationMessage;
import oracle.ord.dicom.net.association.pdu.AssociationMessageFactory;
import oracle.ord.dicom.net.association.pdu.P_DATA_TF;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.buffer.BoundedBufferAllocator;
import oracle.ord.dicom.util.cast.SafeCast;
import oracle.ord.dicom.util.io.IOUtil;
import oracle.ord.dicom.util.io.SocketChannelToIOCloseable;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;
import oracle.ord.dicom.util.timer.Timer;
import oracle.ord.dicom.util.timer.TimerManager;
import oracle.ord.dicom.util.type.VoidType;

/**
 * <p> Represents a DICOM association.  This class is used internally by the DICOM library.
 * <p>
 * It runs the DICOM upper layer state machine, moving messages between the network
 * connection and the application's message channel.
 */
public class Association {
  
	
  /** Internal logging */
  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  private final String CLASS_NAME = getClass().getName();
  
  /** Link to the AssociationLayer */
  private AssociationLayer associationLayer = null;
  
  /** The connection encapsulates the network operations */
  private final Lazy<Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener>> connection;
  
  /** The connection listener keeps track of network events */
  private final ConnectionListener connectionListener;
  
  /** The app sets and keeps it's listener here */
  private final Lazy<AssociationListener> associationListener;
  
  /** We are fairly stateful; keep all the state together here */
  private final State state;
  
  /** The local entity title */
  private final ApplicationEntityTitle title;
  
  /** Bounds how much we buffer */
  private final BoundedBufferAllocator fromNet_alloc;
  
  /** Buffers read from the network, waiting to be parsed */
  private final Queue<ByteBuffer> parsingQueue = new LinkedList<ByteBuffer>();
  
  /** Bytes to go to the network, from our send buffers */
  private final ByteBuffer toNet_buf;
  
  /** One-slot buffers for messages to and from the application and the network */
  private MessageToApp toApp_buf = null;
  private MessageFromApp fromApp_buf = null;
  private AbstractAssociationMessage outgoingMsg_buf = null;
  private ByteBufferSerializable outgoingMsg_ser = null;
  private final ObjectRef<ByteBuffer> serBufRef = new ObjectRef<ByteBuffer>(null);
  private AbstractAssociationMessage incomingMsg_buf = null;
  private final ObjectRef<ByteBuffer> parserBufRef = new ObjectRef<ByteBuffer>(null);
  private final ObjectRef<AbstractAssociationMessage> parserMsgRef = new ObjectRef<AbstractAssociationMessage>(null);
  private final AssociationMessageFactory.Parser<ArrayList<ByteBuffer>> parser = 
    AssociationMessageFactory.newParser(SafeCast.getSafeCast(), SerializationUtil.SerializeArray.instance);
  
  /** Sometime we need to defer work */
  private boolean needsLoopNotification = false;
  
  /** The API messages channel to the application */
  private final AssociationMessageChannel messageChannel;
  
  /** Static STM to initialize once for all associations; store it as a map of maps */
  private static final EnumMap<ProtocolState, EnumMap<ProtocolEvent,ProtocolTransition>> stateTransitionMap = 
    new EnumMap<ProtocolState, EnumMap<ProtocolEvent,ProtocolTransition>>(ProtocolState.class);
  
  /** Needed for ARTIM timer */
  private final TimerManager timerManager;
  
  /** Detect when ARTIM expires */
  private final Timer.Listener timerListener = new Timer.Listener() {
    @Override
    public void notifyTimerExpired(Timer t, long currentTime) {
      logger.log(Level.WARNING, "ARTIM TIMER EXPIRED");
      handleArtimTimerExpired(t, currentTime);
    }
  };
  
  /** Shared application notification task */
  private final AppNotify appNotify = new AppNotify(this);
  
  /** Explicit ID */
  private final ID associationID;
  public ID getAssociationID() {
    return associationID;
  }
  
  /** 
   * Unambigous association identification.  In addition to the local and remote 
   * AET, this includes a unique ID number to distinguish an Association instance 
   * from another.  The remote AET may not be available when the association ID 
   * is instantiated.
   */
  public static class ID {
    
    /** 
     * We will tag each association with a unique number, so that 
     * associations between the same entities can be told apart.
     */
    private static AtomicLong counter = new AtomicLong();

    /** Local and remote titles; the local one is set up at construction time */
    private final ApplicationEntityTitle local;
    private ApplicationEntityTitle remote = null;

    /** Each object has a unique identification */
    private final long uid = counter.incrementAndGet();

    /**
     * Create a new ID from the application's local AET.
     * @param local the local Application Entity Title.
     */
    public ID(ApplicationEntityTitle local) {
      if (local == null) throw new IllegalArgumentException();
      this.local = local;
    }

    /**
     * Set the remote AET which this ID describes, once it is known
     * from an outgoing or incoming association request.
     * @param remote the remote association AET.
     */
    public void setRemoteAE(ApplicationEntityTitle remote) {
      this.remote = remote;
    }

    /**
     * Returns the local Application Entity Title which this ID describes.
     * @return the local association AET.
     */
    public ApplicationEntityTitle getLocalAE() {
      return local;
    }

    /**
     * Returns the remote Application Entity Title which this ID describes.
     * @return the remote association AET.
     */
    public ApplicationEntityTitle getRemoteAE() {
      return remote;
    }

    /**
     * The objects have unique IDs, even if they have equal AETs.
     * @return a unique ID.
     */
    public long getUID() {
      return uid;
    }

    /**
     * Returns a user-friendly representation.
     * @return the description of the object.
     */
    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      b.append(local.toString()).append(' ').append("<=>").append(' ')
        .append(remote == null? "?" : remote.toString())
        .append('(').append(uid).append(')');
      return b.toString();
    }
    
    /**
     * Objects with the same UID are equal.
     * @param o the object to compare.
     * @return true if and only if the parameter has the same UID.
     */
    @Override
    public boolean equals(Object o) {
      if (o == null || !(o instanceof ID)) return false;
      ID id = (ID)o;
      return this.uid == id.uid;
    }
  }

  /**
   * The state machine used for this protocol.
   */
  public static enum ProtocolState {
    Sta1, Sta2, Sta3, Sta4, Sta5, Sta6, Sta7, Sta8, Sta9, Sta10, Sta11, Sta12, Sta13, Closed
  }  
  
  /**
   * The actions the machine can perform, used to trigger protocol transitions from an event.
   */
  public static enum ProtocolAction {
    AE_1, AE_2, AE_3, AE_4, AE_5, AE_6, AE_7, AE_8, 
    DT_1, DT_2, 
    AR_1, AR_2, AR_3, AR_4, AR_5, AR_6, AR_7, AR_8, AR_9, AR_10,
    AA_1, AA_2, AA_3, AA_4, AA_5, AA_6, AA_7, AA_8
  }
  
  /**
   * Used to trigger proper protocol transitions.  Includes events from either the application
   * or the network.
   */
  private static enum ProtocolEvent {
    INITIATE_ASSOCIATION,
    CONNECTION_CONFIRMED,
    RECV_A_ASSOCIATE_AC,
    RECV_A_ASSOCIATE_RJ,
    INCOMING_CONNECTION,
    RECV_A_ASSOCIATE_RQ,
    PRIMITIVE_ACCEPT_ASSOCIATION_RP,
    PRIMITIVE_REJECT_ASSOCIATION_RP,
    PRIMITIVE_APP_WANTS_SEND_RQ,
    RECV_P_DATA_TF,
    PRIMITIVE_RELEASE_ASSOCIATION_RQ,
    RECV_A_RELEASE_RQ,
    RECV_A_RELEASE_RP,
    PRIMITIVE_RELEASE_ASSOCIATION_RP,
    PRIMITIVE_ABORT_ASSOCIATION_RQ,
    RECV_A_ABORT,
    TRANSPORT_CLOSED,
    ARTIM_TIMER,
    UNRECOGNIZED_PDU
  }
  
  /**
   * A protocol action together with its allowed destination states.  Instances are
   * cached, so equal transitions are shared.
   */
  private static class ProtocolTransition {

    // cache of transitions, by action and then by destinations
    private static final Map<ProtocolAction, Map<EnumSet<ProtocolState>, ProtocolTransition>> cache = 
      new EnumMap<ProtocolAction, Map<EnumSet<ProtocolState>, ProtocolTransition>>(ProtocolAction.class);

    private final ProtocolAction action;
    private final EnumSet<ProtocolState> destinations;

    private ProtocolTransition(ProtocolAction action, EnumSet<ProtocolState> dests) {
      if (dests.contains(ProtocolState.Sta1)) {
        dests.remove(ProtocolState.Sta1);
        dests.add(ProtocolState.Closed);
      }
      this.action = action;
      this.destinations = dests;
    }

    private static ProtocolTransition newInstance(ProtocolAction action, ProtocolState... dests) {      
      return newInstance(action, EnumSet.of(dests[0], dests));
    }

    private static ProtocolTransition newInstance(ProtocolAction action, EnumSet<ProtocolState> dests) {

      // look up the transitions registered for this action
      Map<EnumSet<ProtocolState>, ProtocolTransition> map = cache.get(action);
      if (map == null) {
        map = new HashMap<EnumSet<ProtocolState>, ProtocolTransition>();
        cache.put(action, map);
      }

      // look up pre-existing destinations registered to this action
      Map<EnumSet<ProtocolState>, ProtocolTransition> actionMap = map;
      ProtocolTransition res = actionMap.get(dests);
      if (res != null) return res;

      // else, add this to the cache, and move along
      ProtocolTransition ret = new ProtocolTransition(action, dests);
      actionMap.put(dests, ret);
      return ret;
    }

    public String toString() {
      String ret = "[" + action + ",{";
      String prefix = "";
      for (Iterator<ProtocolState> iter = destinations.iterator(); iter.hasNext(); ) {
        ret += prefix + iter.next();
        prefix = ",";
      }
      ret += "}]";
      return ret;
    }

  }
  
  /**
   * The state for the Association protocol STA.
   */
  private static final class State {
    
    private final Association association;
    private State(Association association) {
      this.association = association;
    }
    
    /** Protocol state and flow control */
    private ProtocolState protocolState = ProtocolState.Sta1;
    private Queue<ProtocolEvent> protocolEventQ = new LinkedList<ProtocolEvent>();
    private boolean canRead = false;
    private boolean canWrite = true;
    private boolean appCanRead = false;
    private boolean appCanWrite = false;
    private boolean needsWrite = false;
    private boolean needsReadNotification = true;
    private boolean needsWriteNotification = false;

    private boolean transportClosed = false;
    private boolean isClosed = false;
    private boolean isProvider = false;
    private boolean parseErrorOccurred = false;

    /** We hold on to a few PDUs, and of course the ARTIM timer info */
    private long artimTimeout = 60000L;
    private Timer ARTIM = null;
    private A_ASSOCIATE_RQ assocReq = null;
    
    /**
     * Property used to indicate whether a read operation will succeed.
     * @param canRead the read value to indicate.
     */
    private void setCanRead(boolean canRead) {
      this.canRead = canRead;
    }
    
    /**
     * Additional property used to indicate whether a read operation will succeed.
     * @return a read value to indicate.
     */
    private boolean canRead() {
      return this.canRead;
    }
    
    /**
     * Property used to indicate whether a write operation will succeed.
     * @param canWrite the write value to indicate.
     */
    private void setCanWrite(boolean canWrite) {
      this.canWrite = canWrite;
    }
    
    /**
     * Additional property used to indicate whether a write operation will succeed.
     * @return a write value to indicate.
     */
    private boolean canWrite() {
      return this.canWrite;
    }

    /**
     * Property used to indicate whether a read message to the application will succeed.
     * @param canRead the read value to indicate.
     */
    private void setAppCanRead(boolean canRead) {
      this.appCanRead = canRead;
    }

    /**
     * Additional property used to indicate whether a read message to the application will succeed.
     * @return an app read value to indicate.
     */
    private boolean appCanRead() {
      return this.appCanRead;
    }

    /**
     * Property used to indicate whether a write message from the application will succeed.
     * @param canWrite the write value to indicate.
     */
    private void setAppCanWrite(boolean canWrite) {
      this.appCanWrite = canWrite;
    }

    /**
     * Additional property used to indicate whether a write message from the application will succeed.
     * @return an app write value to indicate.
     */
    private boolean appCanWrite() {
      return this.appCanWrite;
    }

    /**
     * Property used to determine if we have a write to pass along.
     * @return the write status.
     */
    private boolean needsWrite() {
      return this.needsWrite;
    }
    
    /**
     * Property used to determine if we have a write to pass along.
     * @param needsWrite the write status.
     */
    private void setNeedsWrite(boolean needsWrite) {
      this.needsWrite = needsWrite;
    } 
    
    /**
     * Property used to determine if the app needs read notification.
     * @param rdn the read notification status.
     */
    private void setNeedsReadNotification(boolean rdn) {
      needsReadNotification = rdn;
    }
    
    /**
     * Property used to determine if the app needs read notification.
     * @return the read notification status.
     */
    private boolean needsReadNotification() {
      return needsReadNotification;
    }

    /**
     * Property used to notify the app when it can write again.
     * @param wrn the write notification status.
     */
    private void setNeedsWriteNotification(boolean wrn) {
      needsWriteNotification = wrn;
    }
    
    /**
     * Property used to notify the app when it can write again.
     * @return the write notification status.
     */
    private boolean needsWriteNotification() {
      return needsWriteNotification;
    }
    
    /**
     * Property used for app message transition state.
     * @param s the new state.
     */
    private void setProtocolState(ProtocolState s) {
      this.protocolState = s;
    }
    
    /**
     * Property used for app message transition state.
     * @return the current state.
     */
    private ProtocolState protocolState() {
      return protocolState;
    }
    
    /**
     * Property used to hold an preceding A_ASSOCIATE_RQ, for upper-layer responses.
     * @param req the new request.
     */
    private void setAssociationRequest(A_ASSOCIATE_RQ req) {
      if (assocReq != null) throw new IllegalStateException();
      assocReq = req;
    }
    
    /**
     * Property used to hold an preceding A_ASSOCIATE_RQ, for upper-layer responses.
     * @return the preceding request.
     */
    private A_ASSOCIATE_RQ getAssociationRequest() {
      return assocReq;
    }
    
    /**
     * Property used to hold an preceding A_ASSOCIATE_RQ, for upper-layer responses.
     */
    private void clearAssociationRequest() {
      if (assocReq == null) throw new IllegalStateException();
      assocReq = null;
    }
    
    /**
     * Property used to set a length of time for ARTIM timeouts.
     * @param timeout the new timeout value.
     */
    private void setArtimTimeout(long timeout) {
      if (timeout <= 0)  throw new IllegalArgumentException();
      artimTimeout = timeout;
    }
    
    /**
     * Property used to hold the ARTIM timer.
     */
    private void setArtimTimer() {
      if (ARTIM != null) throw new IllegalStateException();
      ARTIM = association.timerManager.register(artimTimeout, true, association.timerListener);
    }
    
    /**
     * Property used to hold the ARTIM timer.
     * @return the current timer.
     */
    private Timer artimTimer() {
      return ARTIM;
    }
    
    /**
     * Property used to hold the ARTIM timer.
     * @return is it set?
     */
    private boolean artimTimerIsSet() {
      return ARTIM != null;
    }
    
    /**
     * Property used to hold the ARTIM timer.
     */
    private void clearArtimTimer() {
      if (ARTIM == null) throw new IllegalStateException();
      association.timerManager.cancel(ARTIM);
      ARTIM = null;
    }
    
    /**
     * Property used to hold the ARTIM timer.
     */
    private void resetArtimTimer() {
      if (artimTimerIsSet()) clearArtimTimer();
      setArtimTimer();
    }
    
    /**
     * Set a ProtocolEvent to trigger a state transition action.
     * @param event the new event.
     */
    private void setProtocolEvent(ProtocolEvent event) {
      if (event == null) throw new IllegalArgumentException();
      this.protocolEventQ.add(event);
    }
    
    /**
     * Peek at a ProtocolEvent to trigger a state transition action.
     * @return the new event, or null.
     */
    private ProtocolEvent protocolEvent() {
      return this.protocolEventQ.peek();
    }
    
    /**
     * Clear a ProtocolEvent (once it is consumed) to trigger a state transition action.
     */
    private void clearProtocolEvent() {
      if (this.protocolEventQ.isEmpty()) throw new IllegalStateException();
      this.protocolEventQ.remove();
    }
    
    /**
     * Property used to determine the network state for the connection.
     */
    private void setTransportClosed() {
      this.transportClosed = true;
    }
    
    /**
     * Property used to determine the network state for the connection.
     * @return the transport state.
     */
    private boolean transportClosed() {
      return this.transportClosed;
    }
    
    /**
     * Property used to determine the network state for the connection.
     */
    private void setIsClosed() {
      this.isClosed = true;
    }
    
    /**
     * Property used to determine the network state for the connection.
     * @return the transport state.
     */
    private boolean isClosed() {
      return this.isClosed;
    }
    
    /**
     * Holds a new connection until the lazy connection value has taken it.
     */
    private Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener> connection;
    
    /**
     * This is how the state machine retrieves the connection used.
     * @param c the new connection.
     */
    private void setConnection(Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener> c) {
      this.connection = c;
      association.connection.force();
      connection = null;
    }
    
    /**
     * This is how the state machine retrieves the connection used.
     * @return the connection.
     */
    private Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener> connection() {
      if (connection == null) return association.connection.force();
      return connection;
    }
    
    /**
     * Is this the side that accepted the incoming connection?
     * @return the provider status.
     */
    private boolean isProvider() {
      return this.isProvider;
    }

    /**
     * Mark this as the side that accepted the incoming connection.
     */
    private void setIsProvider() {
      this.isProvider = true;
    }
    
    /**
     * Has a fatal parser error occurred?
     * @return has a fatal parser error occurred.
     */
    private boolean parseErrorOccurred() {
      return this.parseErrorOccurred;
    }
    
    /**
     * Record that a fatal parser error occurred.
     */
    private void setParseErrorOccurred() {
      this.parseErrorOccurred = true;
    }
    
  }
  
  
  /**
   * Creates an association for the given local title.
   * @param title the local title.
   * @param associationListener the app notification listener.
   * @param timerManager the manager for the ARTIM timeouts.
   * @param artimTimeout the timeout for ARTIM timers, milliseconds.
   */
  public Association(
      ApplicationEntityTitle title, Lazy<AssociationListener> associationListener,
      TimerManager timerManager, long artimTimeout) {
    
    this.title = title;
    this.timerManager = timerManager;
    this.associationID = new ID(title);
    this.state = new State(this);
    this.state.setArtimTimeout(artimTimeout);
    this.connection = new LazyValue<Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener>>() {
      @Override
      public Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener> get() {
        Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener> c = state.connection;
        if (c == null) throw new IllegalStateException();
        return c;
      }
    };
    this.connectionListener = new ConnectionListener(this);
    this.associationListener = associationListener;
    this.fromNet_alloc = new BoundedBufferAllocator(4096000L);
    this.toNet_buf = ByteBuffer.allocateDirect(100 * 1024);
    this.messageChannel = new AssociationMessageChannel(this);

  }
  
  // **********************
  // INTERNAL PUBLIC API
  // **********************
  
 /**
  * App cannot access the internals of the class, but has to get to
  * the message channel.
  * @return the message channel.
  */
 public AssociationMessageChannel getMessageChannel() {
    return messageChannel;
  }
  
  
  // **********************
  // INTERNAL PRIVATE API
  // **********************
  
  /**
   * Runs the work loop that moves data between the application, the state machine
   * and the network; unexpected errors are logged.
   */
  private void doWorkLoop() {
    try {
      doWorkLoopImpl();
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Unrecoverable internal error occurred", t);
    }
  }
  
  private void doWorkLoopImpl() {
    
    // If the work loop is too long, break out and do other things
    int loopCount = 100000;
    
    // Repeat while any step made progress, or until busy
    for (boolean cont = true; cont; ) {
      cont = false;
      
      boolean b;
      
      // turn a pending application message into a protocol event, unless another event is pending
      b = processIncomingApplicationMessage();
      logger.log(Level.FINEST, "Work loop; processIncomingApplicationMessage() = " + b);
      cont |= b;
      
      // earliest possible posting to state machine.
      b = handleProtocolEvent();
      logger.log(Level.FINEST, "Work loop; handleProtocolEvent() = " + b);
      cont |= b;

      // read as much as we can
      b = doRead();
      logger.log(Level.FINEST, "Work loop; doRead() = " + b);
      cont |= b;

      // parse as much as we can
      b = doParse();
      logger.log(Level.FINEST, "Work loop; doParse() = " + b);
      cont |= b;


      // second look to see if, after a read/parse, layer events need processing
      b = processIncomingNetworkMessage();
      logger.log(Level.FINEST, "Work loop; processIncomingNetworkMessage() = " + b);
      cont |= b;

      // second look to see if, after a read/parse, we need to process state machine events
      b = handleProtocolEvent();
      logger.log(Level.FINEST, "Work loop; handleProtocolEvent() = " + b);
      cont |= b;
      
      // serialize out what we can
      b = doSerialize();
      logger.log(Level.FINEST, "Work loop; doSerialize() = " + b);
      cont |= b;
      
      // write out what has been serialized
      b = doWrite();
      logger.log(Level.FINEST, "Work loop; doWrite() = " + b);
      cont |= b;
      
      // finally, handle a closed transport
      b = doClose();
      logger.log(Level.FINEST, "Work loop; doClose() = " + b);
      cont |= b;
      
      // Keep going while the loop budget lasts.
      if (--loopCount > 0) continue;

      // If we don't have a notification scheduled, schedule it.
      if (!needsLoopNotification) {
        needsLoopNotification = true;
        logger.log(Level.INFO, "Deferring Association work loop");
        getAssociationLayer().queueForDelayedAppNotification(
            new AssociationLayer.Notifiable() {
              @Override
              public void doNotify() {
                needsLoopNotification = false;
                logger.log(Level.INFO, "Resuming Association work loop");
                doWorkLoop();
              }
            });
      }
      
      // The loop budget is spent; stop here.
      break;
    }
    
  }

  // notification in: read
  private AbstractConnection.Action notifyCanReadInternal() {
    logger.entering(CLASS_NAME, "notifyCanReadInternal");
    if (state.transportClosed()) return AbstractConnection.Action.NONE;
    
    state.setCanRead(true);
    doWorkLoop();
    
    logger.exiting(CLASS_NAME, "notifyCanReadInternal");
    return AbstractConnection.Action.NONE;
  }
  
  // notification in: write
  private AbstractConnection.Action notifyCanWriteInternal() {
    logger.entering(CLASS_NAME, "notifyCanWriteInternal");
    state.setCanWrite(true);
    doWorkLoop();
    if (fromApp_buf == null) unblockWrite();
    logger.exiting(CLASS_NAME, "notifyCanWriteInternal");
    return AbstractConnection.Action.NONE;
  }
  
  // notification in: closed
  private void notifyClosedInternal(boolean inputClosed, boolean outputClosed) {
    logger.entering(CLASS_NAME, "notifyClosedInternal");
    Object[] params = {inputClosed, outputClosed};
    logger.log(Level.FINER,"notifyClosedInternal: {0} {1}", params);
    logger.exiting(CLASS_NAME, "notifyClosedInternal");
  }
  
  // notification in: ARTIM timer
  private void handleArtimTimerExpired(Timer t, long currentTime) {
    state.setProtocolEvent(ProtocolEvent.ARTIM_TIMER);
    doWorkLoop();
  }
  
  
  
  // ************************************
  // IO methods: with state machine type
  // ************************************
  
  
  private boolean canSendNetworkMessage() {
    return this.outgoingMsg_buf == null;
  }
  
  private void sendNetworkMessage(AbstractAssociationMessage msg) {
    logger.entering(CLASS_NAME, "sendNetworkMessage");
    if (!canSendNetworkMessage()) throw new IllegalStateException();
    this.outgoingMsg_buf = msg;
    this.outgoingMsg_ser = msg.getSerializable();
    logger.exiting(CLASS_NAME, "sendNetworkMessage");
  }
  
  private boolean canSendApplicationMessage() {
    return this.toApp_buf == null;
  }
  
  private void sendApplicationMessage(MessageToApp msg) {
    if (!canSendApplicationMessage()) throw new IllegalStateException();
    this.toApp_buf = msg;
    unblockRead();
  }
  
  private void checkMsgFromAppType(MessageFromAppType ty) {
    if (fromApp_buf == null || fromApp_buf.getType() != ty) throw new IllegalStateException();
  }
  
  private void checkMsgFromNetType(PDUType ty) {
    if (incomingMsg_buf == null || incomingMsg_buf.getType() != ty) throw new IllegalStateException();
  }
  
  private void clearFromAppBuf() {
    fromApp_buf = null;
  }
  
  private void clearIncomingMsgBuf() {
    incomingMsg_buf = null;
  }
  
  private P_DATA_TF<ArrayList<ByteBuffer>> getPData() {
    return (P_DATA_TF<ArrayList<ByteBuffer>>)incomingMsg_buf;
  }
  
  private boolean doClose() {
    
    // only once the transport is closed, and only once
    if (!state.transportClosed() || state.isClosed()) return false;

    // as the transport is gone, remove these directives, we cannot read/write
    state.setCanRead(false);
    state.setCanWrite(false);
    toNet_buf.clear();
    state.setNeedsWrite(false);
    
    // test the sub-buffers for emptiness
    boolean hasNetData = !parsingQueue.isEmpty(),
            hasNetMessage = incomingMsg_buf != null,
            hasProtocolEvent = state.protocolEvent() != null,
            hasAppMessage = toApp_buf != null,      
            nonempty = hasNetData ||
              hasNetMessage ||
              hasProtocolEvent ||
              hasAppMessage,
            nonempty_ret = (hasNetData ||
              hasProtocolEvent ||
              hasNetMessage) && 
              !hasAppMessage;
    
    // if the state machine has not reached Closed yet, let it handle the closed transport
    if (state.protocolState() != ProtocolState.Closed) {
      
      // wait until the pending input has been consumed
      if (nonempty) return nonempty_ret;
      state.setProtocolEvent(ProtocolEvent.TRANSPORT_CLOSED);
      return true;
    }
    
    if (nonempty) return nonempty_ret;
    state.setIsClosed();
    sendApplicationMessage(ConnectionClosedIndication.instance); // will post read's notification
    
    // do this for transport hygiene
    try {
      IOUtil.safeClose(this.connection.force());
    } catch (Throwable t) {
      logger.log(Level.WARNING, "Error retrieving connection to close", t);
    }
    
    // return true because there is something to be done
    return true;
  }
  
  // Note: closing dumps what the network needs to do.
  private void dumpOutgoingBuffers() {
    fromApp_buf = null;
    outgoingMsg_buf = null;
    outgoingMsg_ser = null;
    serBufRef.set(null);
    toNet_buf.clear();
    state.setNeedsWrite(false);
  }
  
  // *********************
  // Protocol transitions
  // *********************
  
  /**
   * Given a protocol transition, perform all actions and transition.
   * @param transition the ProtocolTransition.
   * @return the next protocol state, or null if the action cannot run yet.
   */
  private ProtocolState doProtocolTransition(ProtocolTransition transition) {
    
    ProtocolState s; 
    
    // catch both runtime exceptions and errors like OOM
    try {
      s = doProtocolAction(transition.action);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Error processing protocol action; closing", t);
      return ProtocolState.Closed;
    }

    //  return immediately if the action cannot run yet
    if (s == null) return s;    
    boolean valid = isValidTransition(transition, s);

    if (!valid) {
      logger.log(Level.SEVERE, "Invalid protocol transition; closing: {0} -\\-> {1}", new Object[]{transition, s});
      return ProtocolState.Closed;
    }

    return s;
  }
  
  private ProtocolState doProtocolAction(ProtocolAction action) {
    
    switch(action) {
      case AE_1: { // TCP setup and connect
        
        checkMsgFromAppType(MessageFromAppType.NEW_ASSOCIATION_REQUEST);
        final AssociationRequest req = (AssociationRequest)fromApp_buf;
        
        // open a non-blocking socket and start connecting
        SocketChannel s = null;
        
        try {
          s = SocketChannel.open();
          s.configureBlocking(false);
          s.connect(req.getDestAddress());
        }
        catch (IOException e) { IOUtil.safeClose(s); state.setTransportClosed(); return ProtocolState.Sta4; }
        
        final SocketChannel sock = s;
        
        // use TLS only if the request carries an SSL context
        Option<SSLContext> ssl = req.getSSLContext();
        Lazy<ConnectionListener> ll = new Eager<ConnectionListener>(getListener());
        final AssociationLayer.Connection ret; 
        if (ssl == Option.NONE) ret = new AssociationLayer.TCPConnection(sock, ll);
        else {
          try {
            
            // create a new engine to manage this connection
            SSLContext ssl_ctx = ssl.getValue();
            SSLEngine engine = AssociationLayer.getSSLEngine(ssl_ctx, true);
            ret = new AssociationLayer.SSLConnection(sock, engine, ll);
          }
          catch (SSLException e) { IOUtil.safeClose(sock); state.setTransportClosed(); return ProtocolState.Sta4; }
        }
        
        // will retrieve connection when CONNECTED
        req.setConnection(new Eager<>(ret));
        
        final ChannelNotificationHub notifier = associationLayer.getNotificationHub();
        final ConnectionManager connManager = associationLayer.getConnectionManager();
        notifier.registerNotificationTarget(
            new ChannelNotificationHub.Target() {

              private final UUID id = UUID.randomUUID();

              public void notifyRegistered(ChannelNotificationHub notifier) {
              }

              public void notifyUnregistered(ChannelNotificationHub notifier) {
              }

              public void notifyEvent(ChannelNotificationHub notifier, Collection<ChannelNotificationHub.Event> events) {
                state.setConnection(ret);
                boolean b = true;
                try {
                  // give the socket up to ten tries, a second apart, to finish connecting
                  for (int i = 0; i < 10; ++i) {
                    if (sock.finishConnect()) { b = false; break; }
                    Thread.sleep(1000L);
                  }
                  final boolean connect_failed = b;
                  if (connect_failed) throw new IOException("Socket did not finish connecting!");

                  if (Association.this.fromApp_buf != null) {
                    throw new IllegalStateException("Connection failed: " + connect_failed + "\nfromApp_buf != null: " + (Association.this.fromApp_buf != null));
                  }

                  // hand the connection over and continue with the request
                  connManager.registerConnection(ret, AssociationLayer.CONNECTION_OPS);
                  notifier.unregisterChannel(sock, AssociationLayer.INITIATE_OPS);
                  notifier.unregisterNotificationTarget(this, AssociationLayer.INITIATE_OPS);
                  fromApp_buf = req;
                  state.setProtocolEvent(ProtocolEvent.CONNECTION_CONFIRMED);
                  doWorkLoop();

                } catch (Throwable t) {
                  logger.log(Level.WARNING, "Error", t);
                  notifier.unregisterChannel(sock, AssociationLayer.INITIATE_OPS);
                  notifier.unregisterNotificationTarget(this, AssociationLayer.INITIATE_OPS);
                  state.setTransportClosed();
                  doWorkLoop();
                }
              }

              public UUID getUUID() {
                return id;
              }

              public int compareTo(ChannelNotificationHub.Target target) {
                return id.compareTo(target.getUUID());
              }

              public final VoidType get(NetworkLayer<?,?,? extends VoidType,?,?> l, VoidType v) {
                throw new UnsupportedOperationException();
              }
            }, 
            AssociationLayer.INITIATE_OPS);
        notifier.registerChannel(sock, AssociationLayer.INITIATE_OPS);
        
        clearFromAppBuf();
        return ProtocolState.Sta4;
      }
      case AE_2: { // Send A_ASSOCIATE_RQ-PDU
        
        // the connection is confirmed; the remote title comes from the AssociationRequest.
        if (!canSendNetworkMessage()) return null;
        
        checkMsgFromAppType(MessageFromAppType.NEW_ASSOCIATION_REQUEST);
        AssociationRequest req = (AssociationRequest)fromApp_buf;
        associationID.setRemoteAE(req.getDestTitle());
        
        // build the request and send it
        A_ASSOCIATE_RQ msg = A_ASSOCIATE_RQ.newInstance(
            req.getVersion(),
            title,
            req.getDestTitle(),
            req.getApplicationContext(),
            req.getPresentationContexts(),
            req.getUserInfo());
        
        sendNetworkMessage(msg);
        clearFromAppBuf();
        return ProtocolState.Sta5;
      }  
      case AE_3: { // Issue A_ASSOCIATE confirmation (accept) primitive
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.A_ASSOCIATE_AC);
        A_ASSOCIATE_AC req = (A_ASSOCIATE_AC)incomingMsg_buf;
        
        AcceptIndication msg = AcceptIndication.newInstance(req);
        sendApplicationMessage(msg);
        clearIncomingMsgBuf();
        return ProtocolState.Sta6;
      } 
      case AE_4: { // Issue A_ASSOCIATE confirmation (reject) primitive
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.A_ASSOCIATE_RJ);
        AcceptIndication msg = AcceptIndication.newInstance(false);
        sendApplicationMessage(msg);
        clearIncomingMsgBuf();
        
        dumpOutgoingBuffers();
        return ProtocolState.Closed;
      } 
      case AE_5: { // Issue connection indication and start ARTIM timer
        
        if (!canSendApplicationMessage()) return null;
        
        // The network connection is already set at this point.
        checkMsgFromAppType(MessageFromAppType.NEW_ASSOCIATION_INITIATED);
        AssociationInitiation req = (AssociationInitiation)fromApp_buf;
        
        state.setConnection(req.getConnection());
        
        ConnectionIndication msg = ConnectionIndication.newInstance();
        sendApplicationMessage(msg);
        state.setIsProvider();

        state.setArtimTimer();
        clearFromAppBuf();
        return ProtocolState.Sta2;
      }  
      case AE_6: {  // Stop ARTIM timer; Issue A_ASSOCIATE indication primitive
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.A_ASSOCIATE_RQ);
        state.clearArtimTimer();

        A_ASSOCIATE_RQ req = (A_ASSOCIATE_RQ)incomingMsg_buf;
        associationID.setRemoteAE(req.getCallingEntity());
        
        AssociationIndication msg = AssociationIndication.newInstance(
            req.getProtocolVersion(),
            req.getCallingEntity(),
            req.getCalledEntity(),
            req.getApplicationContext(),
            req.getPresentationContexts(),
            req.getUserInfo());
        
        sendApplicationMessage(msg);
        clearIncomingMsgBuf();
        state.setAssociationRequest(req);
        return ProtocolState.Sta3;
      }
      case AE_7: { // Send A_ASSOCIATE_AC-PDU
        
        if (!canSendNetworkMessage()) return null;
        checkMsgFromAppType(MessageFromAppType.ACCEPT_ASSOCIATION_RESPONSE);
        AcceptResponse res = (AcceptResponse)fromApp_buf;
        A_ASSOCIATE_RQ req = state.getAssociationRequest();
        
        // if the response was a reject, assert error
        if (!res.getAccepted()) throw new IllegalStateException();
        
        A_ASSOCIATE_AC msg = A_ASSOCIATE_AC.newInstance(
            req.getProtocolVersion(),
            req.getCallingEntity(),
            title,
            res.getApplicationContext(),
            res.getPresentationContexts(),
            res.getUserInfo());
        
        sendNetworkMessage(msg);
        clearFromAppBuf();
        state.clearAssociationRequest();
        return ProtocolState.Sta6;
      }
      case AE_8: { // Send A_ASSOCIATE_RJ-PDU and start ARTIM timer
        
        if (!canSendNetworkMessage()) return null;
        checkMsgFromAppType(MessageFromAppType.ACCEPT_ASSOCIATION_RESPONSE);
        AcceptResponse res = (AcceptResponse)fromApp_buf;
        state.getAssociationRequest();
        
        // if the response was an accept, assert error
        if (res.getAccepted()) throw new IllegalStateException();
        
        A_ASSOCIATE_RJ msg = A_ASSOCIATE_RJ.newInstance(
            res.getResult(),
            res.getSource(),
            res.getReason());
        
        sendNetworkMessage(msg);
        clearFromAppBuf();
        state.clearAssociationRequest();
        
        state.setArtimTimer();
        return ProtocolState.Sta13;
      }
      case DT_1: { // Send P_DATA-TF PDU
        
        if (!canSendNetworkMessage()) return null;
        checkMsgFromAppType(MessageFromAppType.WRITE_PAYLOAD_REQUEST);
        WriteRequest req = (WriteRequest)fromApp_buf;
        
        P_DATA_TF<ArrayList<ByteBuffer>> msg = P_DATA_TF.newInstance(req.getPayload());
        sendNetworkMessage(msg);
        
        clearFromAppBuf();
        return ProtocolState.Sta6;
      } 
      case DT_2: { // Send P_DATA indication primitive
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.P_DATA_TF);
        P_DATA_TF<ArrayList<ByteBuffer>> req = getPData();
        
        ReadIndication msg = ReadIndication.newInstance(req.getPayload());
        sendApplicationMessage(msg);
        
        clearIncomingMsgBuf();
        return ProtocolState.Sta6;
      }
      case AR_1: { // Send A_RELEASE-RQ PDU
        
        if (!canSendNetworkMessage()) return null;
        checkMsgFromAppType(MessageFromAppType.RELEASE_ASSOCIATION_REQUEST);
        A_RELEASE_RQ msg = A_RELEASE_RQ.newInstance();
        
        sendNetworkMessage(msg);
        
        clearFromAppBuf();
        return ProtocolState.Sta7;
      }
      case AR_2: { // Issue A_RELEASE indication primitive
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.A_RELEASE_RQ);
        
        ReleaseIndication msg = ReleaseIndication.newInstance();
        sendApplicationMessage(msg);
        
        clearIncomingMsgBuf();
        return ProtocolState.Sta8;
      }
      case AR_3: { // Issue A_RELEASE confirmation primitive and close transport connection
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.A_RELEASE_RP);
        
        ReleaseConfirmation msg = ReleaseConfirmation.newInstance();
        sendApplicationMessage(msg);
        
        clearIncomingMsgBuf();
        
        dumpOutgoingBuffers();
        return ProtocolState.Closed;
      } 
      case AR_4: { // Issue A_RELEASE-RP PDU and start ARTIM timer
        
        if (!canSendNetworkMessage()) return null;
        checkMsgFromAppType(MessageFromAppType.RELEASE_ASSOCIATION_RESPONSE);
        
        A_RELEASE_RP msg = A_RELEASE_RP.newInstance();
        sendNetworkMessage(msg);
        
        clearFromAppBuf();
        
        state.setArtimTimer();
        return ProtocolState.Sta13;
      } 
      case AR_5: { // Stop ARTIM timer and close transport connection
        
        state.clearArtimTimer();
        
        dumpOutgoingBuffers();
        return ProtocolState.Closed;
      }
      case AR_6: { // Issue P-DATA indication
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.P_DATA_TF);
        P_DATA_TF<ArrayList<ByteBuffer>> req = getPData();
        
        ReadIndication msg = ReadIndication.newInstance(req.getPayload());
        sendApplicationMessage(msg);
        
        clearIncomingMsgBuf();
        return ProtocolState.Sta7;
      }
      case AR_7: { // Send P-DATA-TF PDU
        
        if (!canSendNetworkMessage()) return null;
        checkMsgFromAppType(MessageFromAppType.WRITE_PAYLOAD_REQUEST);
        WriteRequest req = (WriteRequest)fromApp_buf;
        
        P_DATA_TF<ArrayList<ByteBuffer>> msg = P_DATA_TF.newInstance(req.getPayload());
        sendNetworkMessage(msg);
        
        clearFromAppBuf();
        return ProtocolState.Sta8;
      } 
      case AR_8: { // Issue A-RELEASE indication (release collision)
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.A_RELEASE_RQ);
        
        ReleaseIndication msg = ReleaseIndication.newInstance();
        sendApplicationMessage(msg);
        
        clearIncomingMsgBuf();
        
        if (state.isProvider()) return ProtocolState.Sta10;
        return ProtocolState.Sta9;
      }
      case AR_9: { // Send A_RELEASE-RP PDU
        
        if (!canSendNetworkMessage()) return null;
        checkMsgFromAppType(MessageFromAppType.RELEASE_ASSOCIATION_RESPONSE);
        
        A_RELEASE_RP msg = A_RELEASE_RP.newInstance();
        sendNetworkMessage(msg);
        
        clearFromAppBuf();
        return ProtocolState.Sta11;
      }
      case AR_10: { // Issue A_RELEASE confirmation primitive
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.A_RELEASE_RP);
        
        ReleaseConfirmation msg = ReleaseConfirmation.newInstance();
        sendApplicationMessage(msg);
        
        clearIncomingMsgBuf();
        return ProtocolState.Sta12;
      }
      case AA_1: { // Send A_ABORT PDU (service user source) and start (or restart) ARTIM timer
        
        if (!canSendNetworkMessage()) return null;
        A_ABORT msg = A_ABORT.newInstance(A_ABORT.Source.DICOM_UL_SERVICE_USER, Option.<A_ABORT.Reason>getNone());
        sendNetworkMessage(msg);
        
        state.resetArtimTimer();
        return ProtocolState.Sta13;
      }
      case AA_2: { // Stop ARTIM timer if running. Close connection
        
        if (state.artimTimerIsSet()) state.clearArtimTimer();
        
        dumpOutgoingBuffers();
        return ProtocolState.Closed;
      } 
      case AA_3: { // Issue A ABORT indication and close transport connection
        
        if (!canSendApplicationMessage()) return null;
        checkMsgFromNetType(PDUType.A_ABORT);
        A_ABORT req = (A_ABORT)incomingMsg_buf;
        
        logger.log(Level.WARNING, "AbortIndication in AA_3");
        AbortIndication msg = AbortIndication.newInstance(req.getSource(), req.getReason());
        sendApplicationMessage(msg);
        clearIncomingMsgBuf();
        
        dumpOutgoingBuffers();
        return ProtocolState.Closed;
      } 
      case AA_4: { // Issue A ABORT indication and close transport connection
        
        if (!canSendApplicationMessage()) return null;
        logger.log(Level.WARNING, "AbortIndication in AA_4");
        AbortIndication msg = AbortIndication.newInstance(
            A_ABORT.Source.DICOM_UL_SERVICE_PROVIDER, 
            new Option<A_ABORT.Reason>(A_ABORT.Reason.REASON_NOT_SPECIFIED));
        sendApplicationMessage(msg);
        
        dumpOutgoingBuffers();
        return ProtocolState.Closed;
      } 
      case AA_5: { // Stop ARTIM timer
        
        state.clearArtimTimer();
        
        dumpOutgoingBuffers();
        return ProtocolState.Closed;
      } 
      case AA_6: { // Ignore PDU
        
        clearIncomingMsgBuf();
        return ProtocolState.Sta13;
      }
      case AA_7: { // Send A_ABORT PDU
        
        if (!canSendNetworkMessage()) return null;
        
        A_ABORT msg = A_ABORT.newInstance(A_ABORT.Source.DICOM_UL_SERVICE_USER, Option.<A_ABORT.Reason>getNone());
        sendNetworkMessage(msg);
        
        clearIncomingMsgBuf();
        return ProtocolState.Sta13;
      }
      case AA_8: // Send A-ABORT PDU (service provider source), issue an A-P-ABORT indication and start ARTIM timer
        
        if (!canSendNetworkMessage() || !canSendApplicationMessage()) return null;
        
        Option<A_ABORT.Reason> reason = new Option<A_ABORT.Reason>(A_ABORT.Reason.UNEXPECTED_PDU);
        logger.log(Level.WARNING, "AbortIndication in AA_8");
        AbortIndication amsg = AbortIndication.newInstance(A_ABORT.Source.DICOM_UL_SERVICE_PROVIDER, reason);
        A_ABORT nmsg = A_ABORT.newInstance(A_ABORT.Source.DICOM_UL_SERVICE_PROVIDER, reason);
        
        sendApplicationMessage(amsg);
        sendNetworkMessage(nmsg);
                
        state.setArtimTimer();
        return ProtocolState.Sta13;
      default:
    }
    
    throw new IllegalStateException();
  }
  
  /**
   * Look at the protocol for the state machine, and change states if one is required.
   * @return if an event was transitioned.
   */
  private boolean handleProtocolEvent() {
    logger.entering(CLASS_NAME, "handleProtocolEvent");
    
    // Get the source state, the event, and the transition once for this operation
    final ProtocolState src = state.protocolState();
    final ProtocolEvent event = state.protocolEvent();
    if (event == null) {
      logger.exiting(CLASS_NAME, "handleProtocolEvent");
      return false;
    }
    
    logger.log(Level.FINEST, "Processing protocol event: {0}", event);
    switch (src) {
      case Closed: {
        
        state.clearProtocolEvent();
        
        if (isApplicationEvent(event)) clearFromAppBuf();
        else if (isNetworkEvent(event)) clearIncomingMsgBuf();
        logger.exiting(CLASS_NAME, "handleProtocolEvent");
        return true;
      }
      default: {
        
        ProtocolTransition transition = getTransitionForEvent(event);
        if (transition == null) {
          logger.log(Level.WARNING, "Protocol event has no transition; ignoring: {0}", event);
          state.clearProtocolEvent();
          
          if (isApplicationEvent(event)) clearFromAppBuf();
          else if (isNetworkEvent(event)) clearIncomingMsgBuf();
          logger.exiting(CLASS_NAME, "handleProtocolEvent");
          return true;
        }
        
        ProtocolState dest = doProtocolTransition(transition);
        if (dest == null) {
          logger.exiting(CLASS_NAME, "handleProtocolEvent");
          return false;
        }
        
        state.clearProtocolEvent();
        state.setProtocolState(dest);
        
        if (dest == ProtocolState.Closed) state.setTransportClosed();
        try {
          associationListener.force().notifyStateTransition(this, false, src, dest, transition.action);
        } catch (Throwable t) {
          logger.log(Level.WARNING, "Error notifying listener of state transition event", t);
        }
        logger.exiting(CLASS_NAME, "handleProtocolEvent");
        return true;
      }
    }
  }

  // check allowed state transitions
  private static boolean isValidTransition(ProtocolTransition transition, ProtocolState dest) {
    return transition.destinations.contains(dest);
  }
  
  
  // incoming interface: application -> state machine
  private boolean processIncomingApplicationMessage() {
    logger.entering(CLASS_NAME, "processIncomingApplicationMessage");
    
    // if there is no message pending, do nothing
    if (fromApp_buf == null) {
      logger.exiting(CLASS_NAME, "processIncomingApplicationMessage");
      return false;
    }
    
    // if any other event is pending, do nothing
    if (state.protocolEvent() != null) {
      logger.exiting(CLASS_NAME, "processIncomingApplicationMessage");
      return false;
    }
    
    // put this message onto the state machine message queue as an event
    final MessageFromApp msg = fromApp_buf;
    final MessageFromAppType msgType = msg.getType();
    logger.log(Level.FINEST, "Message received from application: {0}", msgType);
    switch(msgType) {
      case NEW_ASSOCIATION_REQUEST:
        state.setProtocolEvent(ProtocolEvent.INITIATE_ASSOCIATION); break;
      case NEW_ASSOCIATION_INITIATED:
        state.setProtocolEvent(ProtocolEvent.INCOMING_CONNECTION); break;
      case ACCEPT_ASSOCIATION_RESPONSE: {
        final AcceptResponse aresp = (AcceptResponse)msg;
        final boolean accepted = aresp.getAccepted();
        final ProtocolEvent event = 
          accepted ? 
            ProtocolEvent.PRIMITIVE_ACCEPT_ASSOCIATION_RP : 
            ProtocolEvent.PRIMITIVE_REJECT_ASSOCIATION_RP;
        state.setProtocolEvent(event);
        break;
      }
      case WRITE_PAYLOAD_REQUEST: 
        state.setProtocolEvent(ProtocolEvent.PRIMITIVE_APP_WANTS_SEND_RQ); break;
      case RELEASE_ASSOCIATION_REQUEST:
        state.setProtocolEvent(ProtocolEvent.PRIMITIVE_RELEASE_ASSOCIATION_RQ); break;
      case RELEASE_ASSOCIATION_RESPONSE:
        state.setProtocolEvent(ProtocolEvent.PRIMITIVE_RELEASE_ASSOCIATION_RP); break;
      case ABORT_ASSOCIATION_REQUEST:
        state.setProtocolEvent(ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ); break;
      default: 
        throw new IllegalStateException();
    }
    
    logger.exiting(CLASS_NAME, "processIncomingApplicationMessage");
    return true;
  }
  
  /**
   * Test for whether or not an Association Event is from the Application.
   * @param event the event to test.
   * @return the boolean described.
   */
  private static boolean isApplicationEvent(ProtocolEvent event) {
    switch (event) {
      case INITIATE_ASSOCIATION:
      case INCOMING_CONNECTION:
      case PRIMITIVE_ACCEPT_ASSOCIATION_RP:
      case PRIMITIVE_REJECT_ASSOCIATION_RP:
      case PRIMITIVE_APP_WANTS_SEND_RQ:
      case PRIMITIVE_RELEASE_ASSOCIATION_RQ:
      case PRIMITIVE_RELEASE_ASSOCIATION_RP:
      case PRIMITIVE_ABORT_ASSOCIATION_RQ:
        return true;
    }
    return false;
  }
  
  // incoming interface: network -> state machine
  private boolean processIncomingNetworkMessage() {
    logger.entering(CLASS_NAME, "processIncomingNetworkMessage");
    
    // if there is no message pending, do nothing
    if (incomingMsg_buf == null) {
      logger.exiting(CLASS_NAME, "processIncomingNetworkMessage");
      return false;
    }
    
    // if any other event is pending, do nothing
    if (state.protocolEvent() != null) {
      logger.exiting(CLASS_NAME, "processIncomingApplicationMessage");
      return false;
    }
    
    // put this message onto the state machine message queue as an event
    final AbstractAssociationMessage msg = this.incomingMsg_buf;
    final PDUType msgType = msg.getType();
    logger.log(Level.FINEST, "Message received from network: {0}", msgType);
    switch (msgType) {
      case A_ASSOCIATE_RQ: 
        state.setProtocolEvent(ProtocolEvent.RECV_A_ASSOCIATE_RQ); break;
      case A_ASSOCIATE_AC: 
        state.setProtocolEvent(ProtocolEvent.RECV_A_ASSOCIATE_AC); break;
      case A_ASSOCIATE_RJ: 
        state.setProtocolEvent(ProtocolEvent.RECV_A_ASSOCIATE_RJ); break;
      case P_DATA_TF:
        state.setProtocolEvent(ProtocolEvent.RECV_P_DATA_TF); break;
      case A_RELEASE_RQ:
        state.setProtocolEvent(ProtocolEvent.RECV_A_RELEASE_RQ); break;
      case A_RELEASE_RP:
        state.setProtocolEvent(ProtocolEvent.RECV_A_RELEASE_RP); break;
      case A_ABORT: 
        state.setProtocolEvent(ProtocolEvent.RECV_A_ABORT); break;
    }
    
    logger.exiting(CLASS_NAME, "processIncomingNetworkMessage");
    return true;
  }
    
  /**
   * Test for whether or not an Association Event is from the network.
   * @param event the event to test.
   * @return the boolean described.
   */
  private static boolean isNetworkEvent(ProtocolEvent event) {
    switch (event) {

      case RECV_A_ASSOCIATE_RQ:
      case RECV_A_ASSOCIATE_AC:
      case RECV_A_ASSOCIATE_RJ:
        
      case RECV_P_DATA_TF:
      
      case RECV_A_RELEASE_RQ:
      case RECV_A_RELEASE_RP:
      
      case RECV_A_ABORT:
        return true;
    }
    return false;
  }
  
  public boolean doRead() {
    logger.entering(CLASS_NAME, "doRead");
    
    // if we don't have data to read, exit
    if (!state.canRead()) {
      logger.exiting(CLASS_NAME, "doRead");
      return false;
    }
    
    // try to get an allocation
    ByteBuffer fromNet_buf = fromNet_alloc.allocate(10240);
    if (fromNet_buf == null) {
      logger.exiting(CLASS_NAME, "doRead");
      return false;
    }
    
    // get the channel and do the read
    ByteChannel fromNet = this.connection.force().getByteChannel();
    
    int before = fromNet_buf.remaining(), 
    mres = -1;
    
    // a read reporting EOF after filling the buffer counts the bytes filled
    try {
      mres = fromNet.read(fromNet_buf);
      int after = fromNet_buf.remaining();
      if (mres == -1 && before > after) mres = before - after; 
    } catch (ClosedChannelException e) {
      logger.log(Level.INFO, "Channel closed", e);
    } catch(Throwable t) {
      logger.log(Level.SEVERE, "Error enountered reading from the network", t);
    }
    final int res = mres;
    
    // we should see if there is anything there.
    boolean didRead = res > 0;
    
    state.setCanRead(didRead);
    logger.log(Level.FINEST, "Read {0} bytes from the socket", res);
    
    // Note: if there is anything to read, queue it up.  If nothing to be read,
    // or there was a parser error, just reclaim it.
    if (!didRead || state.parseErrorOccurred()) {
      
      // reclaim, and mark the transport closed on EOF.
      fromNet_alloc.reclaim(fromNet_buf);
      if (res < 0) {
        state.setTransportClosed();
        logger.exiting(CLASS_NAME, "doRead");
        return true;
      }
      return didRead;
    }
    
    // there's something there, queue it up for parsing
    fromNet_buf.flip();
    if (!fromNet_buf.hasRemaining()) throw new IllegalStateException();
    this.parsingQueue.add(fromNet_buf);
    return true;
  }
  
  public boolean doWrite() {
    logger.entering(CLASS_NAME, "doWrite");
    
    if (!state.needsWrite()) {
      logger.exiting(CLASS_NAME, "doWrite");
      return false;
    }
    
    logger.log(Level.FINEST, "Pending bytes to write to the network: {0}", toNet_buf.remaining());
    if (!state.canWrite()) {
      logger.log(Level.FINEST, "Writing is disabled; wait for a notification...");
      logger.exiting(CLASS_NAME, "doWrite");
      return false;
    }
    
    if (toNet_buf.remaining() <= 0) {
      toNet_buf.clear();
      state.setNeedsWrite(false);
      logger.exiting(CLASS_NAME, "doWrite");
      return true;
    }
    
    ByteChannel toNet = this.connection.force().getByteChannel();
    
    int mres = -1;
    try {
      mres = toNet.write(toNet_buf);
    } catch (ClosedChannelException e) { 
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Error enountered writing to the network", t);
    }
    final int res = mres;

    logger.log(Level.FINEST, "Wrote {0} bytes to the network", res);
    boolean didWrite = res > 0;
    state.setCanWrite(didWrite);
    
    // if there is no progress made, wait for the next write indication
    if (!didWrite) {
      
      // a failed or closed channel drops the pending write
      if (res < 0) {
        state.setNeedsWrite(false);
        logger.exiting(CLASS_NAME, "doWrite");
        return true;
      }
      logger.exiting(CLASS_NAME, "doWrite");
      return false;
    }
    
    // progress was made
    return true;
  }
  
  public boolean doParse() {
    logger.entering(CLASS_NAME, "doParse");
    
    // get a pending parsed message
    AbstractAssociationMessage msg = this.parserMsgRef.get();
    if (msg != null) {
      
      // if we can't consume it, don't
      if (this.incomingMsg_buf != null) {
        logger.exiting(CLASS_NAME, "doParse");
        return false;
      }
      
      // put the message pending into the consumption state
      this.parserMsgRef.set(null);
      this.incomingMsg_buf = msg;
      logger.exiting(CLASS_NAME, "doParse");
      return true;
    }
    
    // there is nothing pending; parse more
    if (this.parsingQueue.isEmpty()) {
      logger.exiting(CLASS_NAME, "doParse");
      return false;
    }
    
    // something to parse
    final ByteBuffer b = this.parsingQueue.peek();
    
    logger.log(Level.FINEST, "Pending bytes to parse: {0}", b.remaining());
    
    // do the parsing, but catch all errors
    boolean m = false;
    try {
      m = parseFully(b);
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Enountered error parsing messsage", t);
      state.setParseErrorOccurred();
      state.setProtocolEvent(ProtocolEvent.UNRECOGNIZED_PDU);
      b.position(b.limit());
    }
    final boolean messageProduced = m;
    
    if (messageProduced) logger.log(Level.FINEST, 
      "Successfully parsed a message of type: {0}", parserMsgRef.get().getType());

    // get rid of the input buffer if it is fully consumed
    if (!b.hasRemaining()) {
      this.parsingQueue.remove();
      this.fromNet_alloc.reclaim(b);
    }
    logger.exiting(CLASS_NAME, "doParse");
    return true;
  }
  
  public boolean doSerialize() {
    logger.entering(CLASS_NAME, "doSerialize");
    
    // if the work hasn't been written out yet, do nothing
    if (state.needsWrite()) {
      logger.exiting(CLASS_NAME, "doSerialize");
      return false;
    }
    
    // if there's data waiting to be transfered, do nothing
    if (!isClear(toNet_buf)) {
      logger.exiting(CLASS_NAME, "doSerialize");
      return false;
    }
    
    // if there's no data, just return
    if (outgoingMsg_buf == null) {
      logger.exiting(CLASS_NAME, "doSerialize");
      return false;
    }
    
    // so, we have an outgoing message, and no pending writes.  Serialize.
    boolean m = true;
    try {
      m = serializeFully();
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Enountered error serializing messsage; skipping", t);
      toNet_buf.clear();
    }
    
    final boolean messageSerialized = m;
    if (messageSerialized) {
      outgoingMsg_buf = null;
      outgoingMsg_ser = null;
    }
    
    // if there's data to write out
    if (!isClear(toNet_buf)) {
      toNet_buf.flip();
      state.setNeedsWrite(true);
      logger.exiting(CLASS_NAME, "doSerialize");
      return true;
    }
    
    logger.exiting(CLASS_NAME, "doSerialize");
    return messageSerialized;
  }
  
  // possibly queued application notifications
  private static class AppNotify implements AssociationLayer.Notifiable {
    private final Association a;
    private AppNotify(Association a) { this.a = a; }
    public void doNotify() { a.doTryNotifyApp(); }
  }
  
  private void doTryNotifyApp() {
    if (state.appCanRead() && state.needsReadNotification()) {
      state.setNeedsReadNotification(false);
      messageChannel.unblockRead();
      associationListener.force().notifyCanRead(this);
    }
    if (state.transportClosed()) return;
    if (state.appCanWrite() && state.needsWriteNotification()) {
      state.setNeedsWriteNotification(false);
      messageChannel.unblockWrite();
      associationListener.force().notifyCanWrite(this);
    }
  }
  
  public void unblockRead() {
    messageChannel.unblockRead();
    associationLayer.queueForAppNotification(appNotify);
  }
  
  public void unblockWrite() {
    messageChannel.unblockWrite();
    associationLayer.queueForAppNotification(appNotify);
  }
  
  private boolean parseFully(ByteBuffer fromNet_buf) throws MessageParseException, ParseException {
    logger.entering(CLASS_NAME, "parseFully");
    
    boolean success = false;
    final int total = fromNet_buf.remaining();
    
    // parse out, if we're able to
    ByteBuffer buf = fromNet_buf.slice();
    parserBufRef.set(buf.asReadOnlyBuffer());
    parserMsgRef.set(null);
    ByteBuffer rem = null;
    do {
      ByteBuffer b = parserBufRef.get();
      parserBufRef.set(null);
      success = parser.add(b, parserMsgRef, parserBufRef);
      rem = parserBufRef.get();
    } while (rem != null && !success);
    
    // get the remainder, and adjust the buffer
    ByteBuffer rem1 = parserBufRef.get();
    final int bufrem = rem1 == null ? 0 : rem1.remaining();
    final int bytesConsumed = total - bufrem;
    
    logger.log(Level.FINEST, "Parser consumed: {0} bytes", bytesConsumed);
    
    // adjust the buffer accordingly
    final int updatedPosition = fromNet_buf.position() + bytesConsumed;
    fromNet_buf.position(updatedPosition);
    logger.exiting(CLASS_NAME, "parseFully");
    return success;
  }
  
  private boolean serializeFully() {
    
    boolean res = false;
    
    // reset the ref
    serBufRef.set(toNet_buf);
    while (!res) {
      
      ByteBuffer b = serBufRef.get();
      if (b == null) break;
      
      serBufRef.set(null);
      try {
        res = outgoingMsg_ser.serializeToBuffer(b, this.serBufRef);
      } catch (Throwable t) {
        logger.log(Level.SEVERE, "Error serializing message: {0}", 
          outgoingMsg_ser.getClass().getName());
        throw new IllegalStateException(t);
      }
    }
    
    ByteBuffer brest = serBufRef.get();
    final int rem = brest == null ? 0 : brest.remaining();
    final int req = this.toNet_buf.limit() - rem;
    this.toNet_buf.position(req);
    serBufRef.set(null);
    
    return res;
  }

  public static class ConnectionListener implements Connections.ConnectionListener<SocketChannel, SocketChannelToIOCloseable, ConnectionListener> {
    
    /** Internal logging */
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private final String CLASS_NAME = getClass().getName();
    
    private final Association association;
    private ConnectionListener(Association association) {
      this.association = association;
    }
    public AbstractConnection.Action notifyCanRead(Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener> connection) {
      logger.entering(CLASS_NAME, "notifyCanRead");
      if (connection != association.connection.force()) throw new IllegalArgumentException();
      logger.exiting(CLASS_NAME, "notifyCanRead");
      return association.notifyCanReadInternal();
    }
    public AbstractConnection.Action notifyCanWrite(Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener> connection) {
      logger.entering(CLASS_NAME, "notifyCanWrite");
      if (connection != association.connection.force()) throw new IllegalArgumentException();
      logger.exiting(CLASS_NAME, "notifyCanWrite");
      return association.notifyCanWriteInternal();
    }
    public void notifyClosed(Connections.Connection<SocketChannel, SocketChannelToIOCloseable, ConnectionListener> connection, boolean inputClosed, boolean outputClosed) {
      logger.entering(CLASS_NAME, "notifyClosed");
      if (connection != association.connection.force()) throw new IllegalArgumentException();
      logger.exiting(CLASS_NAME, "notifyClosed");
      association.notifyClosedInternal(inputClosed, outputClosed);
    }
  }
  
  
  // ************************
  // EXTERNAL Public API
  // ************************
  
  
  public void setAssociationLayer(AssociationLayer associationLayer) {
    this.associationLayer = associationLayer;
  }
  
  public AssociationLayer getAssociationLayer() {
    return associationLayer;
  }
  
  ConnectionListener getListener() {
    return connectionListener;
  }

  
  //
  // UTILITY
  //
  
  private static boolean isClear(ByteBuffer buf) {
    return buf.position() == 0 && buf.limit() == buf.capacity();
  }
  
  //
  // PUBLIC STATIC INTERFACES & CLASSES
  //
  
  /** Messages sent back to the app through the AM channel */
  public static enum MessageToAppType { 
    ACCEPT_ASSOCIATION_INDICATION,
    NEW_CONNECTION_INDICATION,
    NEW_ASSOCIATION_INDICATION,
    READ_PAYLOAD_INDICATION,
    ASSOCIATION_RELEASE_INDICATION,
    ASSOCIATION_RELEASE_CONFIRMATION,
    ASSOCIATION_ABORT_INDICATION,
    CONNECTION_CLOSED_INDICATION
  }
  /** Messages sent from the app through the AM channel */
  public static enum MessageFromAppType { 
    NEW_ASSOCIATION_REQUEST,
    NEW_ASSOCIATION_INITIATED,
    ACCEPT_ASSOCIATION_RESPONSE,
    WRITE_PAYLOAD_REQUEST,
    RELEASE_ASSOCIATION_REQUEST,
    RELEASE_ASSOCIATION_RESPONSE,
    ABORT_ASSOCIATION_REQUEST
  }
  
  /** Messages to the app extend this interface */
  public static interface MessageToApp { public MessageToAppType getType(); }
  /** Messages from the app extend this interface */
  public static interface MessageFromApp { public MessageFromAppType getType(); }
  
  /** Receives state transition and read/write readiness notifications for the app */
  public static interface AssociationListener {
    /**
     * Notified of each protocol state transition.
     * @param a the calling class.
     * @param fromApp from the app.
     * @param start the start state.
     * @param dest the next state.
     * @param action the transition.
     */
    public void notifyStateTransition(Association a, boolean fromApp, ProtocolState start, ProtocolState dest, ProtocolAction action);
    public void notifyCanRead(Association a);
    public void notifyCanWrite(Association a);
  }
  
  /**
   * Each Association creates one of these.  It is used as a channel between the association
   * and the application.  It holds at most one message in each direction.
   */
  public static class AssociationMessageChannel implements Channel {

    /** Internal logging */
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private final String CLASS_NAME = getClass().getName();
    
    private final Association association;
    private boolean stopRead = true, stopWrite = false;
    private AssociationMessageChannel(Association association) { this.association = association; }

    /**
     * Look at the current content of the message channel read.
     * @return the message to peek at.
     */
    public MessageToApp peek() {
      if (stopRead) return null;
      MessageToApp ret = association.toApp_buf; 
      if (ret == null) throw new IllegalStateException();
      return ret;
    }
    
    /**
     * Read the current content of the message channel read.
     * @return the message read.
     * @throws IOException
     */
    public MessageToApp read() throws IOException {
      logger.entering(CLASS_NAME, "read");
      if (stopRead) {
        logger.exiting(CLASS_NAME, "read");
        return null;
      }
      MessageToApp ret = association.toApp_buf;
      association.toApp_buf = null;
      if (ret == null) throw new IllegalStateException();
      association.doWorkLoop();
      boolean appCanRead = association.toApp_buf != null;
      association.state.setAppCanRead(appCanRead);
      stopRead |= !appCanRead;
      if (stopRead) {
        logger.log(Level.FINEST, "Blocking READ for the application");
        association.state.setNeedsReadNotification(true);
      }
      logger.exiting(CLASS_NAME, "read");
      return ret;
    }
    
    /**
     * Write content to the message channel.
     * @param m the message to write out.
     * @return whether or not the write was successful.
     * @throws IOException
     */
    public boolean write(MessageFromApp m) throws IOException {
      logger.entering(CLASS_NAME, "write");
      if (!isOpen()) throw new IOException("Cannot write to a closed channel!");
      if (m == null) throw new IllegalArgumentException();
      if (stopWrite) {
        logger.exiting(CLASS_NAME, "write");
        return false;
      }
      if (association.fromApp_buf != null) throw new IllegalStateException();
      
      
      association.fromApp_buf = m;
      association.doWorkLoop();
      boolean appCanWrite = association.fromApp_buf == null;
      association.state.setAppCanWrite(appCanWrite);
      stopWrite |= !appCanWrite;
      if (stopWrite) {
        logger.log(Level.FINEST, "Blocking WRITE for the application");
        association.state.setNeedsWriteNotification(true);
      }
      logger.exiting(CLASS_NAME, "write");
      return true;
    }
    
    /**
     * Is the message channel open for use?
     * @return whether the message channel is open.
     */
    public boolean isOpen() {
      switch (association.state.protocolState()) {
        case Closed:
          return false;
        default:
          return true;
      }
    }
    
    /**
     * Close the message channel; not supported.
     * @throws IOException 
     */
    public void close() throws IOException { throw new UnsupportedOperationException(); }
    
    /**
     * Unblock the message channel for app reading.
     */
    private void unblockRead() {
      logger.entering(CLASS_NAME, "unblockRead");
      association.state.setAppCanRead(true);
      stopRead = false;
      logger.exiting(CLASS_NAME, "unblockRead");
    }
    
    /**
     * Unblock the message channel for app writing.
     */
    private void unblockWrite() {
      logger.entering(CLASS_NAME, "unblockWrite");
      association.state.setAppCanWrite(true);
      stopWrite = false;
      logger.exiting(CLASS_NAME, "unblockWrite");
    }
    
  }
  
  //
  // Static initializer for the state transition logic
  //
  private static void initSTM() {
    stateTransitionMap.put(ProtocolState.Sta1, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta2, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta3, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta4, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta5, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta6, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta7, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta8, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta9, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta10, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta11, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta12, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
    stateTransitionMap.put(ProtocolState.Sta13, new EnumMap<ProtocolEvent, ProtocolTransition>(ProtocolEvent.class));
  }
  
  private static void addSta1Transitions() {
    addStateTransition(ProtocolState.Sta1, ProtocolEvent.INITIATE_ASSOCIATION, ProtocolAction.AE_1, ProtocolState.Sta4);
    addStateTransition(ProtocolState.Sta1, ProtocolEvent.INCOMING_CONNECTION, ProtocolAction.AE_5, ProtocolState.Sta2);
  }
  
  private static void addSta2Transitions() {
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AE_6, ProtocolState.Sta3, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_2, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_5, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.ARTIM_TIMER, ProtocolAction.AA_2, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta2, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_1, ProtocolState.Sta13);
  }
  
  private static void addSta3Transitions() {
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.PRIMITIVE_ACCEPT_ASSOCIATION_RP, ProtocolAction.AE_7, ProtocolState.Sta6);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.PRIMITIVE_REJECT_ASSOCIATION_RP, ProtocolAction.AE_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta3, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_8, ProtocolState.Sta13);
  }
  
  private static void addSta4Transitions() {
    addStateTransition(ProtocolState.Sta4, ProtocolEvent.CONNECTION_CONFIRMED, ProtocolAction.AE_2, ProtocolState.Sta5);
    addStateTransition(ProtocolState.Sta4, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_2, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta4, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
  }
  
  private static void addSta5Transitions() {
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AE_3, ProtocolState.Sta6);
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AE_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta5, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_8, ProtocolState.Sta13);
  }
  
  private static void addSta6Transitions() {
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.PRIMITIVE_APP_WANTS_SEND_RQ, ProtocolAction.DT_1, ProtocolState.Sta6);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.DT_2, ProtocolState.Sta6);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.PRIMITIVE_RELEASE_ASSOCIATION_RQ, ProtocolAction.AR_1, ProtocolState.Sta7);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AR_2, ProtocolState.Sta8);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta6, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_8, ProtocolState.Sta13);
  }
  
  private static void addSta7Transitions() {
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AR_6, ProtocolState.Sta7);
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AR_8, ProtocolState.Sta9, ProtocolState.Sta10);
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AR_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta7, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_8, ProtocolState.Sta13);
  }
  
  private static void addSta8Transitions() {
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.PRIMITIVE_APP_WANTS_SEND_RQ, ProtocolAction.AR_7, ProtocolState.Sta8);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.PRIMITIVE_RELEASE_ASSOCIATION_RP, ProtocolAction.AR_4, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta8, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_8, ProtocolState.Sta13);
  }
  
  private static void addSta9Transitions() {
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.PRIMITIVE_RELEASE_ASSOCIATION_RP, ProtocolAction.AR_9, ProtocolState.Sta11);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta9, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_8, ProtocolState.Sta13);
  }
  
  private static void addSta10Transitions() {
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AR_10, ProtocolState.Sta12);
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta10, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_8, ProtocolState.Sta13);
  }
  
  private static void addSta11Transitions() {
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AR_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta11, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_8, ProtocolState.Sta13);
  }
  
  private static void addSta12Transitions() {
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AA_8, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.PRIMITIVE_RELEASE_ASSOCIATION_RP, ProtocolAction.AR_4, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.PRIMITIVE_ABORT_ASSOCIATION_RQ, ProtocolAction.AA_1, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_3, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AA_4, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta12, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_8, ProtocolState.Sta13);
  }
  
  private static void addSta13Transitions() {
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.RECV_A_ASSOCIATE_AC, ProtocolAction.AA_6, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.RECV_A_ASSOCIATE_RJ, ProtocolAction.AA_6, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.RECV_A_ASSOCIATE_RQ, ProtocolAction.AA_7, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.RECV_P_DATA_TF, ProtocolAction.AA_6, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.RECV_A_RELEASE_RQ, ProtocolAction.AA_6, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.RECV_A_RELEASE_RP, ProtocolAction.AA_6, ProtocolState.Sta13);
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.RECV_A_ABORT, ProtocolAction.AA_2, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.TRANSPORT_CLOSED, ProtocolAction.AR_5, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.ARTIM_TIMER, ProtocolAction.AA_2, ProtocolState.Sta1);
    addStateTransition(ProtocolState.Sta13, ProtocolEvent.UNRECOGNIZED_PDU, ProtocolAction.AA_7, ProtocolState.Sta13);
  }
  
  private static void addStateTransition(
      ProtocolState from, ProtocolEvent e, ProtocolAction a, ProtocolState... dests) {
    stateTransitionMap.get(from).put(e, ProtocolTransition.newInstance(a, dests));
  }
  
  // look up the transition for an event in the current state
  private ProtocolTransition getTransitionForEvent(ProtocolEvent event) {
    ProtocolState s = state.protocolState();
    ProtocolTransition ret = stateTransitionMap.get(s).get(event);
    return ret;
  }
  
  static {
    initSTM();
    addSta1Transitions();
    addSta2Transitions();
    addSta3Transitions();
    addSta4Transitions();
    addSta5Transitions();
    addSta6Transitions();
    addSta7Transitions();
    addSta8Transitions();
    addSta9Transitions();
    addSta10Transitions();
    addSta11Transitions();
    addSta12Transitions();
    addSta13Transitions();
  }
  
}
