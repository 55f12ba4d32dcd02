/*
 * Accepts connections on a listening channel that a ChannelNotificationHub watches for ACCEPT. On
 * an event it sets canConnect and hands the subclass's notifyCanConnect a one-shot Registry.
 * Through it the subclass either registers the new connection with a manager picked by
 * chooseManager or skips it. ACCEPT interest is dropped while an acceptance is pending and
 * restored once register or skip runs. A false result from notifyCanConnect unregisters and closes
 * the listening channel.
 */
package oracle.ord.dicom.net;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.util.io.IOUtil;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.set.ImmutableSet;
import oracle.ord.dicom.util.type.VoidType;

public abstract class AbstractLoadBalancingConnectionListener<Connection extends ConnectionManager.Connection> implements ChannelNotificationHub.Target
{
  private static final String CLASS_NAME = AbstractLoadBalancingConnectionListener.class.getName();
  private static final Logger logger = Logger.getLogger( AbstractLoadBalancingConnectionListener.class.getCanonicalName() );

  private final UUID id = UUID.randomUUID();

  private final SelectableChannel c;
  private final Set<ConnectionManager> managerSet;
  private boolean closed = false;

  /**
   * True between an ACCEPT event and the matching register or skip; while it is set, tryRegister
   * keeps ACCEPT unregistered.
   */
  private boolean canConnect = false;

  private static final ChannelNotificationHub.Op ACCEPT = ChannelNotificationHub.Op.ACCEPT;

  private static final ChannelNotificationHub.OpSet LISTENER_OPS = new ChannelNotificationHub.ImmutableOpSet( new ChannelNotificationHub.OpSet( ACCEPT ) );

  /**
   * Rejects a null channel and a null or empty manager set, and wraps the set in an ImmutableSet
   * unless it already is one.
   */
  public AbstractLoadBalancingConnectionListener( SelectableChannel c, Set<ConnectionManager> managerSet )
  {
    if ( c == null )
      throw new IllegalArgumentException( "The Channel on which to listen must be non-null!" );
    if ( managerSet == null || managerSet.isEmpty() )
      throw new IllegalArgumentException( "The ConnectionManager set must be non-null and non-empty!" );

    this.c = c;

    if ( managerSet instanceof ImmutableSet )
      this.managerSet = managerSet;
    else
      this.managerSet = new ImmutableSet<ConnectionManager>( managerSet );
  }

  @Override
  public void notifyRegistered( ChannelNotificationHub notifier )
  {
    logger.entering( CLASS_NAME, "notifyRegistered" );
    logger.exiting( CLASS_NAME, "notifyRegistered" );
  }

  @Override
  public void notifyUnregistered( ChannelNotificationHub notifier )
  {
    logger.entering( CLASS_NAME, "notifyUnregistered" );
    logger.exiting( CLASS_NAME, "notifyUnregistered" );
  }

  @Override
  public void notifyEvent( final ChannelNotificationHub notifier, Collection<ChannelNotificationHub.Event> events )
  {
    logger.entering( CLASS_NAME, "notifyEvents" );

    // While a previous acceptance is still pending, an event only reapplies the interest (ACCEPT
    // off) and returns without calling the subclass.
    if ( canConnect )
    {
      tryRegister( notifier );
      logger.exiting( CLASS_NAME, "notifyEvents" );
      return;
    }

    logger.log( Level.FINER, "Selected events: {0}", events );

    // Set before the callback so that register or skip inside notifyCanConnect find a pending
    // acceptance.
    canConnect = true;

    // Stays false until this method has applied the interest itself. A register or skip made while
    // notifyCanConnect runs leaves the update to the tryRegister below. Example: the subclass
    // keeps the registry and registers later, so the tryRegister below sees canConnect true and
    // drops ACCEPT; then register clears canConnect, and tryReg, now seeing true, registers ACCEPT
    // again.
    final AtomicBoolean doTryRegister = new AtomicBoolean( false );
    boolean close = !( notifyCanConnect( new Registry<Connection>()
                                                    {
                                                      // Once register or skip has run, skip does nothing.
                                                      private boolean used = false;

                                                      @Override
                                                      public ConnectionManager register( Lazy<Connection> c, ChannelNotificationHub.OpSet ops ) throws IOException
                                                      {
                                                        logger.entering( CLASS_NAME, "register" );

                                                        if ( c == null )
                                                          throw new IllegalArgumentException( "The specified connection must be non-null!" );
                                                        // canConnect is false once the acceptance was
                                                        // consumed, by a register or by skip, so a second
                                                        // register is refused.
                                                        if ( !canConnect )
                                                          throw new IllegalStateException( "Only one connection can be registered at a time!" );
                                                        canConnect = false;
                                                        used = true;

                                                        ConnectionManager manager;
                                                        // The finally block re-arms interest even if
                                                        // choosing or registering the connection throws;
                                                        // canConnect was cleared above, so a failed
                                                        // registration still counts as consumed.
                                                        try
                                                        {
                                                          manager = chooseManager( c, managerSet );
                                                          manager.registerConnection( c.force(), ops );
                                                        }
                                                        finally
                                                        {
                                                          tryReg();
                                                        }

                                                        logger.exiting( CLASS_NAME, "register" );
                                                        return manager;
                                                      }

                                                      @Override
                                                      public void skip()
                                                      {
                                                        logger.entering( CLASS_NAME, "skip" );

                                                        if ( used )
                                                          return;
                                                        used = true;
                                                        canConnect = false;

                                                        tryReg();

                                                        logger.exiting( CLASS_NAME, "skip" );
                                                      }

                                                      // Locking doTryRegister makes the flag check and the
                                                      // interest change one step with respect to the block
                                                      // at the end of notifyEvent.
                                                      private void tryReg()
                                                      {
                                                        synchronized ( doTryRegister )
                                                        {
                                                          if ( doTryRegister.get() )
                                                            tryRegister( notifier );
                                                        }
                                                      }
                                                    } ) );

    if ( close )
    {
      doClose( notifier );
    }
    else
    {
      synchronized ( doTryRegister )
      {
        tryRegister( notifier );
        doTryRegister.set( true );
      }
    }
  }

  /**
   * A pending acceptance removes ACCEPT; otherwise ACCEPT is asked for again.
   */
  private void tryRegister( ChannelNotificationHub notifier )
  {
    logger.entering( CLASS_NAME, "tryRegister" );
    if ( canConnect )
      notifier.unregisterChannel( c, LISTENER_OPS );
    else
      notifier.registerChannel( c, LISTENER_OPS );
    logger.exiting( CLASS_NAME, "tryRegister" );
  }

  /**
   * Removes all of the channel's current interest, tolerating a channel the hub does not know, and
   * closes it in the finally block even if unregistering throws.
   */
  private void doClose( ChannelNotificationHub notifier )
  {
    logger.entering( CLASS_NAME, "doClose" );
    try
    {
      notifier.unregisterChannel( c, notifier.getChannelRegistration( c ) );
    }
    catch ( ChannelNotificationHub.NotFoundException e )
    {}
    finally
    {
      IOUtil.safeClose( c );
      closed = true;
    }
    logger.exiting( CLASS_NAME, "doClose" );
  }

  protected abstract boolean notifyCanConnect( Registry<Connection> registry );

  protected abstract ConnectionManager chooseManager( Lazy<Connection> c, Set<ConnectionManager> managerSet );

  @Override
  public UUID getUUID()
  {
    return id;
  }

  @Override
  public int compareTo( ChannelNotificationHub.Target other )
  {
    // Orders targets by UUID; the same instance compares equal without a lookup.
    if ( this == other )
      return 0;
    return id.compareTo( other.getUUID() );
  }

  @Override
  public final VoidType get( NetworkLayer<?, ?, ? extends VoidType, ?, ?> source, VoidType request )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Handed to notifyCanConnect for a single acceptance: register forces the Lazy connection,
   * registers it with the manager chooseManager picks and returns that manager, while skip gives
   * up the acceptance.
   */
  public interface Registry<Connection>
  {
    public static final String CLASS_NAME = Registry.class.getName();
    public static final Logger logger = Logger.getLogger( Registry.class.getCanonicalName() );

    ConnectionManager register( Lazy<Connection> c, ChannelNotificationHub.OpSet ops ) throws IOException;

    void skip();
  }
}
