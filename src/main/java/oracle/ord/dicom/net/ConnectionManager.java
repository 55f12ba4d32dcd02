package oracle.ord.dicom.net;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.util.type.VoidType;

/**
 * A helper for registering {@link Connection} implementations
 * with a {@link ChannelNotificationHub},
 * while also providing notification translation and re-dispatching capabilities.
 * 
 * Connections can {@link #registerConnection register} with this 
 * ConnectionManager for select/unselect notifications on their underlying
 * channels.
 * This ConnectionManager also implements the {@link ChannelNotificationHub.Target} 
 * interface, which means it can be registered to handle select/unselect notifications
 * from a {@link ChannelNotificationHub}.
 */
public class ConnectionManager implements ChannelNotificationHub.Target {
    private static final String CLASS_NAME = ConnectionManager.class.getName();
    private static final Logger logger = Logger.getLogger(ConnectionManager.class.getCanonicalName());
    
    /**
     * A level of indirection for the items that can be registered with a ConnectionManager.
     * An implementation of this Interface is essentially able to manage the notifications
     * (selection/unselection events)
     * received from an underlying channel by the ConnectionManager that it has been
     * registered with.
     */
    public static interface Connection {
        /**
         * Get the underlying channel to which this is connected.
         */
        SelectableChannel getChannel();
        /**
         * Callback supplied to handle a {@link ChannelNotificationHub.Event}
         * if selection/unselection occurs on the channel to which this <code>Connection</code>
         * is connected.
         */
        void notifyEvent(ConnectionManager cm, ChannelNotificationHub.OpSet i);
        /**
         * Callback supplied to indicate that the registration status of this <code>Connection</code>
         * has changed with the provided {@link ConnectionManager}.
         */
        void notifyRegistrationChange(ConnectionManager cm, boolean is_registered);
    }
    
    private Map<SelectableChannel, Connection> connection_of_channel
        = new HashMap<SelectableChannel, Connection>();

    private final UUID id = UUID.randomUUID();
    
    private ChannelNotificationHub notifier;
    
    public ConnectionManager(ChannelNotificationHub notifier_) {
        if (notifier_ == null) {
            throw new IllegalArgumentException("The ChannelNotificationHub must be non-null!");
        }
        notifier = notifier_;
    }
    
    public void notifyRegistered(ChannelNotificationHub n) {
        logger.entering(CLASS_NAME, "notifyRegistered");
        logger.exiting(CLASS_NAME, "notifyRegistered");
    }
    
    public void notifyUnregistered(ChannelNotificationHub n) {
        logger.entering(CLASS_NAME, "notifyUnregistered");
        logger.exiting(CLASS_NAME, "notifyUnregistered");
    }
    
    public void notifyEvent(ChannelNotificationHub n, Collection<ChannelNotificationHub.Event> events) {
        logger.entering(CLASS_NAME, "notifyEvents");
        Iterator<ChannelNotificationHub.Event> iter = events.iterator();
        while (iter.hasNext()) {
            ChannelNotificationHub.Event e = iter.next();
            Connection c = connection_of_channel.get(e.chan);
            if (c == null) {
                logger.log(Level.WARNING, "WARNING: received event on unknown channel!");
                continue;
            }

            logger.log(Level.FINER, "Notify channel: {0}", c);
            c.notifyEvent(this, e.selected);            
        }
        logger.exiting(CLASS_NAME, "notifyEvents");
    }
    
    /**
     * Request redispatch of registrations maintained on the backing
     * {@link ChannelNotificationHub} this registry is registered with.
     * This uses the {@link ChannelNotificationHub#publishChannelRegistrations()}
     * method to facilitate the redispatch.
     */
    public void publishConnectionRegistrations() {
        notifier.publishChannelRegistrations();
    }
    
    /**
     * Register interest in a {@link Connection} object
     * with the {@link ChannelNotificationHub} used by this ConnectionManager whenever the
     * backing {@link SelectableChannel} associated to the <code>Connection</code> is deemed "ready"
     * for reading or writing.
     */
    public void registerConnection(Connection c, ChannelNotificationHub.OpSet ops) throws IOException {
        logger.entering(CLASS_NAME, "registerConnection");
        SelectableChannel sock = c.getChannel();
        boolean is_new = connection_of_channel.get(sock) == null;
        if (is_new) {
            sock.configureBlocking(false);
            connection_of_channel.put(sock, c);
        }
        notifier.registerChannel(sock, ops);       
        if (is_new) {
            c.notifyRegistrationChange(this, true);
        }
        logger.exiting(CLASS_NAME, "registerConnection");
    }
    
    /**
     * Un-register interest in a {@link Connection} object
     * with the {@link ChannelNotificationHub} used by this ConnectionManager.
     */
    public void unregisterConnection(Connection c, ChannelNotificationHub.OpSet ops) throws ChannelNotificationHub.NotFoundException {
        logger.entering(CLASS_NAME, "unregisterConnection");
        SelectableChannel sock = c.getChannel();
        if (connection_of_channel.get(sock) == null) {
            throw new ChannelNotificationHub.NotFoundException("Attempted to unregister an unknown channel!");
        }
        if (notifier.unregisterChannel(sock, ops)) {
            connection_of_channel.remove(sock);
        }
        boolean is_gone = connection_of_channel.get(sock) == null;
        if (is_gone) {
            c.notifyRegistrationChange(this, false);
        }
        logger.exiting(CLASS_NAME, "unregisterConnection");
    }
    
    public ChannelNotificationHub.OpSet getConnectionRegistration(Connection c) throws ChannelNotificationHub.NotFoundException {
        logger.entering(CLASS_NAME, "getConnectionRegistration");
        SelectableChannel sock = c.getChannel();
        if (connection_of_channel.get(sock) == null) {
            throw new ChannelNotificationHub.NotFoundException("Channel not found!");
        }
        logger.exiting(CLASS_NAME, "getConnectionRegistration");
        return notifier.getChannelRegistration(sock);
    }

    /** {@inheritDoc} */
    public UUID getUUID() {
        return id;
    }
    
    public int compareTo(ChannelNotificationHub.Target t) {
        return (this == t) ? 0 : this.id.compareTo(t.getUUID());
    }
    
    public final VoidType get(NetworkLayer<?, ?, ? extends VoidType, ?, ?> l, VoidType v) {
        throw new UnsupportedOperationException();
    }
}
