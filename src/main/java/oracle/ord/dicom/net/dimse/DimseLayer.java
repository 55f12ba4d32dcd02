package oracle.ord.dicom.net.dimse;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.ord.dicom.net.AbstractLoadBalancingConnectionListener;
import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.association.iface.AssociationRequest;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.lazy.Thunk;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.timer.Timer;
import oracle.ord.dicom.util.timer.TimerManager;

/**
 * This class represents the DIMSE layer of the DICOM network stack, wrapping the Association layer.
 * 
 * <p>It exposes methods for initiating new association requests and for running the select loop of
 * the underlying association connections.
 */
public class DimseLayer {
    private final Logger logger = Logger.getLogger( getClass().getCanonicalName() );
    private final String CLASS_NAME = getClass().getName();
    private Level heartbeatLevel = Level.FINER;
    private final AssociationLayer associationLayer;
    
    /**
     * Initializes a new instance with the given underlying AssociationLayer.
     */
    public DimseLayer( AssociationLayer associationLayer ) {
        this.associationLayer = associationLayer;
    }
    
    /**
     * Initializes a new instance with the given underlying application entity title and
     * ChannelNotificationHub.
     * 
     * @param title  The underlying application entity title
     * @param notifier  The underlying ChannelNotificationHub
     */
    public DimseLayer( ApplicationEntityTitle title, ChannelNotificationHub notifier ) {
        this( new AssociationLayer( title, notifier ) );
    }
    
    /**
     * Returns the application entity title of the underlying connections.
     * 
     * @return The application entity title of the underlying connections
     */
    public ApplicationEntityTitle getAETitle() { return associationLayer.getAETitle(); }
    
    /**
     * Returns the timer manager of the underlying association layer.
     * 
     * @return The timer manager of the underlying association layer
     */
    public TimerManager getTimerManager() { return associationLayer.getTimerManager(); }
    
    /**
     * Performs a selection across the underlying channels and handles all changes in channel state.
     * 
     * @param timeout  The maximum amount of time to wait for a change in channel state
     * @throws IOException  Thrown on IO error
     */
    public void selectAndNotify( long timeout ) throws IOException {
        associationLayer.selectAndNotify( timeout );
    }
    
    /**
     * Wakes the underlying selector thread.
     */
    public void wakeSelect() { associationLayer.wakeSelect(); }
    
    /**
     * Sets the log level for the heartbeats that runSelectLoop puts into the log every
     * heartbeat interval.  By default the level is {@code Level.FINER}. A {@code null} level is ignored.
     */
    public void setHeartbeatLevel( final Level l ) {
        if( l == null ) return;
        heartbeatLevel = l;
    }
    
    /**
     * Runs a convenient select loop.
     * 
     * @param cond  Generator for loop continuation condition
     * @param timeout  Generator for select timeout
     * @param heartbeat  Period for heartbeats, which just put a log entry (at a certain level) to show
     *    you that the select loop is still going.
     * @param hb_unit  Time unit of the heartbeat
     * @throws IOException  Thrown on IO error
     */
    public void runSelectLoop( Thunk<Boolean> cond, Thunk<Long> timeout, final long heartbeat,
            TimeUnit hb_unit ) throws IOException {
        final long hb = getTimerManager().timeUnit().convert( heartbeat, hb_unit );
        class Heartbeat implements Timer.Listener {
            volatile boolean stopped = false;
            @Override
            public void notifyTimerExpired( Timer t, long currentTime ) {
                if( stopped ) return;
                logger.log( heartbeatLevel, "Heartbeat" );
                register();
            }
            private void register() {
                // Register hb in the future again
                getTimerManager().register( hb, true, this );
            }
        }
        final Heartbeat hrt = new Heartbeat();
        hrt.register();
        try {
            runSelectLoop( cond, timeout );
        } finally {
            hrt.stopped = true;
        }
    }
    
    /**
     * Runs a convenient select loop.
     * 
     * @param cond  Generator for loop continuation condition
     * @param timeout  Generator for select timeout
     * @throws IOException  Thrown on IO error
     */
    public void runSelectLoop( Thunk<Boolean> cond, Thunk<Long> timeout )
            throws IOException {
        while( cond.force() ) selectAndNotify( timeout.force() );
    }
    
    /**
     * Pushes a Notifiable onto the notification stack for immediate notification.
     * 
     * @param notifiable  The Notifiable to push
     */
    public void queueForAppNotification( AssociationLayer.Notifiable notifiable ) {
        associationLayer.queueForAppNotification( notifiable );
    }
    
    /**
     * Pushes a Notifiable onto the notification queue for delayed notification.
     * 
     * @param notifiable  The Notifiable to queue
     */
    public void queueForDelayedAppNotification( AssociationLayer.Notifiable notifiable ) {
        associationLayer.queueForDelayedAppNotification( notifiable );
    }
    
    /**
     * Provides access to the underlying AssociationLayer.
     */
    AssociationLayer getAssociationLayer() { return associationLayer; }
    
    /**
     * Creates a new association from the provided request metadata and returns a
     * {@link DimseService} that lazily refers to it.
     * 
     * @param req  Metadata about the requested association
     * @param listener  A lazy listener for the DIMSE service events
     * @return A {@link DimseService} instance that represents the new association
     * @throws IOException  Thrown on IO error when creating the association
     */
    public DimseService newAssociation( AssociationRequest req,
            Lazy<DimseService.DimseServiceListener> listener ) throws IOException {
        // Create a lazy reference to the association that is filled in below
        final ObjectRef<Association> assoc_r = new ObjectRef<Association>( null );
        Lazy<Association> assoc_l = new LazyValue<Association>() {
            @Override
            public Association get() {
                return assoc_r.get();
            }
        };
        // Create a new DimseService instance with the underlying association being lazily gotten from the
        // lazy reference defined above, and with Dimse listener
        final DimseService ret = new DimseService( assoc_l, listener );
        ret.setDimseLayer( this );
        // Create a listener to give to AssociationLayer.newAssociation that lazily gets the appropriate
        // association listener from the DimseService instance created above
        Lazy<Association.AssociationListener> aListener = new LazyValue<Association.AssociationListener>() {
            @Override
            public Association.AssociationListener get() {
                return ret.getAssociationListener();
            }
        };
        // Create the association
        Association assoc = associationLayer.newAssociation( req, aListener );
        // Save the created association into the lazy reference
        assoc_r.set( assoc );
        return ret;
    }
    
    /**
     * Registers a new listener for incoming connections on the association layers underlying the
     * given DIMSE layers. Each incoming association gets a newly constructed {@link DimseService}
     * built from the next of the given lazy DIMSE service listeners; when the association is known,
     * the service is attached to the DIMSE layer whose association layer it belongs to.
     * 
     * @param notifier  The {@link ChannelNotificationHub} to which the given layers have been added
     * @param address  The address this listener will bind to
     * @param ssock  The channel on which this listener should listen
     * @param layers  The DimseLayer instances from which any new connections will be accepted
     * @param listeners  The lazy DIMSE service listeners, one for each new association
     * @param buffer_size  The buffer size to use for reading data from the channels
     * @param ssl  A configured SSLContext to use for TLS, or none to not use TLS
     * @return The {@link AbstractLoadBalancingConnectionListener} instance registered by the
     *    underlying association layer
     * @throws IOException  Thrown on IO error
     */
    public static AbstractLoadBalancingConnectionListener<AssociationLayer.Connection> registerNewConnectionListener(
            ChannelNotificationHub notifier, SocketAddress address, ServerSocketChannel ssock, Set<DimseLayer> layers,
            final Iterator<Lazy<DimseService.DimseServiceListener>> listeners, int buffer_size, Option<SSLContext> ssl )
            throws IOException {
        // Map each AssociationLayer to the DimseLayer wrapping it
        final Map<AssociationLayer, DimseLayer> assocLayers = new HashMap<AssociationLayer, DimseLayer>( layers.size() );
        for ( final Iterator<DimseLayer> iter = layers.iterator(); iter.hasNext(); ) {
            DimseLayer l = iter.next();
            // Map the association layer underlying the dimse layer to the dimse layer
            assocLayers.put( l.getAssociationLayer(), l );
        }
        // Now create an iterator that, when it gets the association listener instance, generates a new
        // DimseService given the lazy packaged listener
        Iterator<Lazy<Association.AssociationListener>> assocListeners = new Iterator<Lazy<Association.AssociationListener>>() {
            @Override
            public void remove() { throw new UnsupportedOperationException(); }
            @Override
            public boolean hasNext() { return listeners.hasNext(); }
            @Override
            public Lazy<Association.AssociationListener> next() {
                final Lazy<DimseService.DimseServiceListener> next = listeners.next();
                // The reference to the DimseService whose listener to return
                final ObjectRef<DimseService> s_r = new ObjectRef<DimseService>( null );
                // Our DimseService will be able to underlyingly lazily access the association instance here
                final Lazy<Association> assoc = new LazyValue<Association>() {
                    @Override
                    public Association get() {
                        DimseService d = s_r.get();
                        // Get the underlying association
                        Association a = d.getAssociationListenerImpl().getAssociation();
                        // Get its association layer
                        AssociationLayer al = a.getAssociationLayer();
                        // Get the dimse layer given this layer
                        DimseLayer dl = assocLayers.get( al );
                        d.setDimseLayer( dl );
                        return a;
                    }
                };
                // Now create the DimseService with this association and the given DIMSE listener
                final DimseService newService = new DimseService( assoc, next );
                s_r.set( newService );
                // Return the lazy listener of the underlying association layer from this service
                return new LazyValue<Association.AssociationListener>() {
                    @Override
                    public Association.AssociationListener get() {
                        return newService.getAssociationListener();
                    }
                };
            }
        };
        // Finally register the new connection listener of the underlying AssociationLayers
        return AssociationLayer.registerNewConnectionListener( notifier, address, ssock,
                assocLayers.keySet(), assocListeners, buffer_size, ssl );
    }
}
