/*
 * Serializes the overridden ConnectionManager operations on this object's monitor, so hub-driven
 * event dispatch and callers registering or unregistering connections on other threads never
 * interleave their reads and writes of the shared channel-to-connection map;
 * publishConnectionRegistrations is not overridden and stays unlocked.
 */
package oracle.ord.dicom.net;

import java.io.IOException;
import java.util.Collection;

/**
 * This implementation simply makes the methods of {@link ConnectionManager}
 * {@link SynchronizedConnectionManager#notifyRegistered(ChannelNotificationHub)
 * synchronized using Java monitors.}
 */
public class SynchronizedConnectionManager extends ConnectionManager {
    public SynchronizedConnectionManager(ChannelNotificationHub h) {
        super(h);
    }

    public synchronized void notifyRegistered(ChannelNotificationHub n) {
        super.notifyRegistered(n);
    }
    
    public synchronized void notifyUnregistered(ChannelNotificationHub n) {
        super.notifyUnregistered(n);
    }

    /**
     * Each connection's notifyEvent callback runs while this monitor is held, so a callback that
     * re-enters registerConnection on the same thread does not block.
     */
    public synchronized void notifyEvent(ChannelNotificationHub n,
        Collection<ChannelNotificationHub.Event> events) {
        super.notifyEvent(n, events);
    }

    /**
     * The hub call and the connection's notifyRegistrationChange callback both run inside the
     * lock.
     */
    public synchronized void registerConnection(ConnectionManager.Connection c, ChannelNotificationHub.OpSet ops) throws IOException {
        super.registerConnection(c, ops);
    }
    
    public synchronized void unregisterConnection(ConnectionManager.Connection c, ChannelNotificationHub.OpSet ops) throws ChannelNotificationHub.NotFoundException {
        super.unregisterConnection(c, ops);
    }
    
    public synchronized ChannelNotificationHub.OpSet getConnectionRegistration(ConnectionManager.Connection c) throws ChannelNotificationHub.NotFoundException {
        return super.getConnectionRegistration(c);
    }
}
