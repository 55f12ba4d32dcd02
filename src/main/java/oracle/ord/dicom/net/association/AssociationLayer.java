/*
 * Runs one DICOM association endpoint on top of a channel notification hub; each layer owns an AE
 * title, a millisecond timer manager and a synchronized connection manager registered for read and
 * write events. Callers drive it by calling selectAndNotify repeatedly, which selects on the hub,
 * then delivers queued application notifications, then fires expired timers, in that order.
 * Outgoing associations start with newAssociation. Incoming ones come through the static
 * registerNewConnectionListener, which binds a non-blocking server socket and hands each accepted
 * socket, optionally wrapped in SSL, to one of several layers in round-robin order. The static
 * chooser methods build computed maps that answer which abstract syntaxes are accepted and which
 * offered transfer syntax is picked.
 */
package oracle.ord.dicom.net.association;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import oracle.ord.dicom.net.AbstractLoadBalancingConnectionListener;
import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.ConnectionManager;
import oracle.ord.dicom.net.Connections;
import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.SynchronizedConnectionManager;
import oracle.ord.dicom.net.association.iface.AssociationInitiation;
import oracle.ord.dicom.net.association.iface.AssociationRequest;
import oracle.ord.dicom.net.association.pdu.item.SopClassCommonExtendedNegotiationItem;
import oracle.ord.dicom.net.association.pdu.item.TransferSyntaxItem;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.util.io.SocketChannelToIOCloseable;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.map.DynamicMap;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.timer.TimerManager;

public class AssociationLayer
{
  private static final Logger s_logger = Logger.getLogger(AssociationLayer.class.getCanonicalName());
  private static final String S_CLASS_NAME = AssociationLayer.class.getName();
  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  private final String CLASS_NAME = getClass().getName();

  /**
   * Only ACCEPT; both the listening server channel and its listener target are registered with
   * this set.
   */
  private static final ChannelNotificationHub.OpSet LISTENER_OPS = new ChannelNotificationHub.ImmutableOpSet(
    new ChannelNotificationHub.OpSet(
        ChannelNotificationHub.Op.ACCEPT
    )
  );

  static final ChannelNotificationHub.OpSet INITIATE_OPS = new ChannelNotificationHub.ImmutableOpSet(
    new ChannelNotificationHub.OpSet(
      ChannelNotificationHub.Op.CONNECT
    )
  );

  /**
   * READ and WRITE: the connection manager is registered for these in the constructor, and each
   * accepted connection is registered with them in notifyCanConnect.
   */
  static final ChannelNotificationHub.OpSet CONNECTION_OPS = new ChannelNotificationHub.ImmutableOpSet(
    new ChannelNotificationHub.OpSet(ChannelNotificationHub.Op.READ, ChannelNotificationHub.Op.WRITE)
  );

  private static final int MAX_ITER_LIMIT = 10;

  private final ChannelNotificationHub notifier;
  private final ConnectionManager connManager;
  private final ApplicationEntityTitle title;
  private final TimerManager timers;
  /**
   * Holds notifications queued with queueForDelayedAppNotification; they move to the pending queue
   * only after a round's pending queue is drained, so they run one round later.
   */
  private final Queue<Notifiable> newAppNotifications = new LinkedList<Notifiable>();
  /**
   * Holds notifications to run in the current call of doAppNotifications.
   */
  private final Queue<Notifiable> pendingAppNotifications = new LinkedList<Notifiable>();

  public AssociationLayer(ApplicationEntityTitle title, ChannelNotificationHub notifier)
  {
    this.title = title;
    this.notifier = notifier;
    // Timers count in milliseconds, and selectAndNotify takes the minimum of its timeout and
    // timeUntilFirstExpiry, so the caller's timeout is compared in that same unit.
    this.timers = new TimerManager(TimeUnit.MILLISECONDS);

    this.connManager = new SynchronizedConnectionManager(notifier);
    // Registering the manager for READ and WRITE gives the hub a target for connection events;
    // without it those events would have nowhere to go.
    notifier.registerNotificationTarget(this.connManager, CONNECTION_OPS);
  }

  public ApplicationEntityTitle getAETitle() { return title; }
  public TimerManager getTimerManager() { return timers; }
  ChannelNotificationHub getNotificationHub() { return notifier; }
  ConnectionManager getConnectionManager() { return this.connManager; }

  public static interface Notifiable
  {
      public void doNotify();
  }

  public void queueForAppNotification(Notifiable notifiable)
  {
    pendingAppNotifications.add(notifiable);
  }

  public void queueForDelayedAppNotification(Notifiable notifiable)
  {
    newAppNotifications.add(notifiable);
  }

  private boolean hasPendingAppNotifications()
  {
    return !(pendingAppNotifications.isEmpty());
  }

  /**
   * True when either queue is non-empty; selectAndNotify uses this to avoid blocking while
   * notifications are waiting.
   */
  private boolean hasAppNotifications()
  {
    return !(pendingAppNotifications.isEmpty() && newAppNotifications.isEmpty());
  }

  // Notifications queued while notifying are delivered in the next round
  private void doAppNotifications()
  {
    // The loop rechecks the queue on each pass, so anything added with queueForAppNotification
    // from inside doNotify also runs in this same call; only delayed notifications wait.
    while (hasPendingAppNotifications())
    {
      Notifiable a = pendingAppNotifications.remove();
      a.doNotify();
    }
    // Delayed notifications are promoted only after the drain, so a doNotify that keeps queueing
    // delayed work cannot keep this loop running; that work runs on the next call.
    pendingAppNotifications.addAll(newAppNotifications);
    newAppNotifications.clear();
  }

  public void selectAndNotify(long timeout) throws IOException
  {
    // Selects without waiting when notifications are queued, otherwise waits at most until the
    // first timer expires. Example: a timeout of 5000 with a timer due in 200 gives a wait of 200;
    // with a queued notification the wait is 0.
    final long maxDelay = hasAppNotifications() ? 0L
      : Math.min(timeout, timers.timeUntilFirstExpiry());

    // Pending channel registrations are published before selecting so that channels registered
    // since the last round take part in this select.
    notifier.publishChannelRegistrations(); 
    notifier.selectAndNotify(maxDelay);

    // Application notifications run after this round's channel events, and expired timers are
    // processed last.
    doAppNotifications();
    timers.processTimers();
  }

  public Association newAssociation(AssociationRequest req, Lazy<Association.AssociationListener> listener)
    throws IOException
  {
    // The association uses this layer's title and timers and is linked back to the layer before
    // the request is written on its message channel.
    final Association ret = new Association(title, listener, timers, 60000L);
    ret.setAssociationLayer(this);
    final Association.AssociationMessageChannel channel = ret.getMessageChannel();
    channel.write(req);
    return ret;
  }

  public void wakeSelect()
  {
    notifier.wakeSelect();
  }

  public static AbstractLoadBalancingConnectionListener<Connection> registerNewConnectionListener(
    ChannelNotificationHub notifier, SocketAddress address,
    ServerSocketChannel ssock, Set<AssociationLayer> layers,
    Iterator<Lazy<Association.AssociationListener>> listeners,
    int buffer_size, final Option<SSLContext> ssl
  ) throws IOException
  {
    // Keyed by connection manager and ordered by UUID, so iteration order, and with it the
    // round-robin order, is fixed. The same instance compares equal, while two distinct managers
    // with equal UUIDs make put throw IllegalStateException.
    final Map<ConnectionManager, AssociationLayer> layerMap = new TreeMap<ConnectionManager, AssociationLayer>(
      new Comparator<ConnectionManager>()
      {
        @Override public int compare(ConnectionManager first, ConnectionManager second)
        {
          if(first == second) return 0;
          final int ret = first.getUUID().compareTo(second.getUUID());
          if (ret == 0) throw new IllegalStateException(); // UUID collision
          return ret;
        }
      }
    );

    final Iterator<AssociationLayer> iter = layers.iterator(); while (iter.hasNext())
    {
      final AssociationLayer layer = iter.next();
      // Each layer is reachable from its own connection manager, which is what chooseManager
      // returns.
      layerMap.put(layer.connManager, layer);
    }

    // The constructor binds the server socket, so binding errors surface here as IOException
    // before anything is registered with the hub.
    final ConnectionListener ret = new ConnectionListener(
      notifier, address, ssock, layerMap, listeners, buffer_size, ssl
    );
    s_logger.log(Level.FINER, "REGISTER AssociationLayer.ConnectionListener");
    // The listener becomes the ACCEPT target and the server channel is registered for ACCEPT, so
    // incoming connections reach notifyCanConnect.
    notifier.registerNotificationTarget(ret, LISTENER_OPS);
    notifier.registerChannel(ssock, LISTENER_OPS);
    return ret;
  }

  /**
   * Accepts incoming sockets and spreads them over the given layers. chooseManager and the lazy
   * connection built in notifyCanConnect share the next field: it holds the chosen manager until
   * that connection reads and clears it.
   */
  private static final class ConnectionListener
    extends AbstractLoadBalancingConnectionListener<Connection>
  {
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private final String CLASS_NAME = getClass().getName();

    private final ChannelNotificationHub notifier;
    private ServerSocketChannel ssock;

    private final Map<ConnectionManager, AssociationLayer> layerMap;
    private final Option<SSLContext> ssl;
    /**
     * Round-robin position over the manager set; it is restarted from the beginning once
     * exhausted.
     */
    private Iterator<ConnectionManager> rr_iter = null;
    /**
     * Shared by all accepted connections; each connection takes one listener when its lazy value
     * is first read.
     */
    private final Iterator<Lazy<Association.AssociationListener>> listeners;
    private ConnectionManager next;

    public ConnectionListener(
      ChannelNotificationHub notifier, SocketAddress address,
      ServerSocketChannel ssock,
      Map<ConnectionManager, AssociationLayer> layerMap,
      Iterator<Lazy<Association.AssociationListener>> listeners, int buffer_size,
      Option<SSLContext> ssl
    ) throws IOException
    {
      // The superclass receives the TreeMap key set, so managers are offered in UUID order.
      super(ssock, layerMap.keySet());

      this.notifier = notifier;
      this.layerMap = layerMap;
      this.listeners = listeners;
      this.ssock = ssock;
      this.ssl = ssl;

      final ServerSocket serverSocket = ssock.socket();
      // The receive buffer is set before binding because accepted sockets inherit it, and sizes
      // above the default window must be set before bind.
      serverSocket.setReceiveBufferSize(buffer_size);
      // Binds with a backlog of 1000 pending connections.
      serverSocket.bind(address, 1000);
      // Non-blocking, so accept in notifyCanConnect returns null when no connection is waiting.
      ssock.configureBlocking(false);
    }

    private AssociationLayer getAssociationLayerOfManager(ConnectionManager manager) { return layerMap.get(manager); }

    // Round-robin over the managers; the chosen one is kept until the lazy connection consumes it
    @Override public ConnectionManager chooseManager(Lazy<Connection> conn, Set<ConnectionManager> managerSet)
    {
      // Example with managers A and B: the first call picks A. After the connection clears next,
      // the following call picks B. The iterator is then exhausted and restarts at A.
      if((rr_iter == null) || (!rr_iter.hasNext())) rr_iter = managerSet.iterator();
      // A manager already chosen but not yet taken by a connection is returned again, so repeated
      // calls before get see the same manager.
      if(next == null) next = rr_iter.next();
      return next;
    }

    private static void logConnectionEstablished(Logger logger, Level level, SocketChannel sock)
    {
      // Returns early so that the remote address is looked up only when the message will actually
      // be logged.
      if(!logger.isLoggable(level))
      {
        return;
      }
      final Socket s = sock.socket();
      final SocketAddress remote = s.getRemoteSocketAddress();
      logger.log(level, "New connection established with: {0}", remote);
    }

    /**
     * Handles one ACCEPT event and returns true in every case. A failed or empty accept is logged
     * and skipped instead of registered.
     */
    @Override public boolean notifyCanConnect(Registry<Connection> registry)
    {
      logger.entering(CLASS_NAME, "notifyCanConnect");
      try
      {
        final SocketChannel sock = ssock.accept();
        // A null channel means nothing was pending; it is treated like a failed accept.
        if (sock == null) throw new IOException();
        if(!sock.finishConnect()) throw new IOException();
        logConnectionEstablished(logger, Level.INFO, sock);
        // The connection is built only when the registry first reads this value, using whichever
        // manager next holds at that moment, so chooseManager must have run before get.
        final Lazy<Connection> conn = new LazyValue<Connection>()
        {
          @Override public Connection get()
          {
            logger.log(Level.FINEST, "START AssociationLayer (lazy) get connection");
            try
            {
              final ConnectionManager manager = next;
              // Clearing next lets the following chooseManager call advance to the next layer.
              next = null;
              final AssociationLayer layer = layerMap.get(manager);
              // Takes one listener from the shared iterator; if the iterator is exhausted, the
              // resulting exception is wrapped below as IllegalStateException.
              final Association association = new Association(layer.title, listeners.next(), layer.timers, 60000L);
              association.setAssociationLayer(layer);
              final Association.ConnectionListener listener = association.getListener();
              final Lazy<Association.ConnectionListener> listenerRef = new Eager<Association.ConnectionListener>(listener);
              final Connection ret;
              // Option.NONE is compared by reference: only that instance gives a plain TCP
              // connection, and any other option must supply an SSLContext for a server-mode
              // engine.
              if (ssl == Option.NONE)
                ret = new TCPConnection(sock, listenerRef);
              else
              {
                final SSLContext ssl_ctx = ssl.getValue();
                final SSLEngine engine = getSSLEngine(ssl_ctx, false);
                ret = new SSLConnection(sock, engine, listenerRef);
              }
              logger.log(Level.FINEST, "MID AssociationLayer (lazy) get connection");
              final Association.AssociationMessageChannel channel = association.getMessageChannel();
              // An initiation message carrying the new connection is written on the association's
              // message channel before the connection is returned.
              final AssociationInitiation req = AssociationInitiation.newInstance(ret);
              channel.write(req); 
              logger.log(Level.FINEST, "END AssociationLayer (lazy) get connection");
              return ret;
            } catch(Exception e)
            {
              logger.log(Level.SEVERE, "Internal error", e);
              // Any failure while building the connection is logged and rethrown unchecked, since
              // get declares no checked exceptions.
              throw new IllegalStateException(e);
            }
          }
        };
        logger.log(Level.FINEST, "Register connection...");
        registry.register(conn, CONNECTION_OPS);
        logger.log(Level.FINEST, "DONE registering connection!");
      } catch(IOException e)
      {
        logger.log(Level.INFO, "Incoming connection failed", e);
        // The registry is told to skip this accept instead of registering a connection.
        registry.skip();
      }
      return true;
    }
  }

  /**
   * Fixes the generic parameters so that TCP and SSL connections share one type over socket
   * channels and association connection listeners.
   */
  public static interface Connection extends Connections.Connection<SocketChannel,SocketChannelToIOCloseable,Association.ConnectionListener> { }

  static class TCPConnection
    extends Connections.TCPConnection<SocketChannel,SocketChannelToIOCloseable,Association.ConnectionListener>
    implements Connection
  {
    public TCPConnection(SocketChannel channel, Lazy<Association.ConnectionListener> listener)
    {
      super(channel, listener, SocketChannelToIOCloseable.instance);
    }
  }

  static class SSLConnection
    extends Connections.SSLConnection<SocketChannel,SocketChannelToIOCloseable,Association.ConnectionListener>
    implements Connection
  {
    public SSLConnection(SocketChannel channel, SSLEngine engine, Lazy<Association.ConnectionListener> listener)
      throws SSLException
    {
      super(channel, engine, listener, SocketChannelToIOCloseable.instance);
    }
  }

  public static Map<AbstractSyntax,Map<List<TransferSyntaxItem>,TransferSyntaxItem>>
  newContextChooser(final Set<AbstractSyntax> supportedAS, final Map<TransferSyntax,Integer> supportedTS)
  {
    // Defaults to no extended negotiation with level 2 storage off, so only abstract syntaxes in
    // supportedAS are accepted.
    return newContextChooser(supportedAS, supportedTS, Collections.<NumericUID,SopClassCommonExtendedNegotiationItem>emptyMap(), false);
  }

  public static Map<AbstractSyntax,Map<List<TransferSyntaxItem>,TransferSyntaxItem>>
  newContextChooser(final Set<AbstractSyntax> supportedAS, final Map<TransferSyntax,Integer> supportedTS,
                    final Map<NumericUID,SopClassCommonExtendedNegotiationItem> ext, final boolean level2_storage)
  {
    // Membership is computed on each query rather than stored.
    return new DynamicMap<AbstractSyntax,Map<List<TransferSyntaxItem>,TransferSyntaxItem>>()
    {
      private final Map<List<TransferSyntaxItem>,TransferSyntaxItem> tsChooser = newTransferSyntaxChooser(supportedTS);

      @Override public boolean containsKey(Object key)
      {
        // A key is accepted when it is in supportedAS or when level2_storage is on and ext has an
        // entry for it whose service class UID is the storage service class.
        return supportedAS.contains(key) || (level2_storage && ext.containsKey(key) &&
          Constants.DICOMProtocol.STORAGE_SERVICE_CLASS.equals(ext.get(key).getServiceClassUID()));
      }

      @Override public Map<List<TransferSyntaxItem>,TransferSyntaxItem> get(Object key)
      {
        // An abstract syntax that is not accepted throws rather than returning null.
        if(!containsKey(key)) throw new NoSuchElementException();
        // Every accepted abstract syntax gets the same transfer syntax chooser, built once from
        // supportedTS.
        return tsChooser;
      }
    };
  }

  public static Map<List<TransferSyntaxItem>,TransferSyntaxItem> newTransferSyntaxChooser(final Map<TransferSyntax,Integer> supported)
  {
    return new DynamicMap<List<TransferSyntaxItem>,TransferSyntaxItem>()
    {
      @Override public boolean containsKey(Object key)
      {
        // Any List counts as an offer, including an empty one.
        return (key instanceof List);
      }

      // Picks the offered transfer syntax with the best (lowest) priority, or null if none is supported
      @Override public TransferSyntaxItem get(Object key)
      {
        if(!containsKey(key)) throw new NoSuchElementException();
        // Collections.min throws NoSuchElementException for an empty offer list.
        final TransferSyntaxItem item = Collections.min((List<TransferSyntaxItem>) key, new Comparator<TransferSyntaxItem>()
        {
          @Override public int compare(TransferSyntaxItem t1, TransferSyntaxItem t2)
          {
            return getPriority(t1)-getPriority(t2);
          }
        });
        // Unsupported syntaxes rank at Integer.MAX_VALUE, so an unsupported minimum means nothing
        // in the offer is supported. Example: with supported {A:1, B:0}, the offer [A, C, B] ranks
        // 1, MAX_VALUE, 0 and returns B, while the offer [C] returns null.
        if(!supported.containsKey(item.getValue())) return null;
        return item;
      }

      private int getPriority(TransferSyntaxItem item)
      {
        TransferSyntax ts = item.getValue();
        int ret = (supported.containsKey(ts) ? supported.get(ts) : Integer.MAX_VALUE);
        return ret;
      }
    };
  }

  /**
   * Creates a fresh engine from ctx. The client flag selects client mode; in server mode, client
   * certificates are neither required nor requested.
   */
  static SSLEngine getSSLEngine(SSLContext ctx, boolean client)
  {
    final SSLEngine engine = ctx.createSSLEngine();
    engine.setUseClientMode(client);
    if(!client)
    {
      engine.setNeedClientAuth(false);
      engine.setWantClientAuth(false);
    }
    return engine;
  }
}
