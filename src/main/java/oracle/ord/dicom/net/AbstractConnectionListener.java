/*
 * Listener bound to exactly one ConnectionManager: it hands that manager to the load-balancing
 * base as a one-element set, and chooseManager returns it for every new connection.
 */
package oracle.ord.dicom.net;

import java.nio.channels.SelectableChannel;
import java.util.Set;
import java.util.logging.Logger;

import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.set.SingletonSet;

public abstract class AbstractConnectionListener<Connection extends ConnectionManager.Connection> extends AbstractLoadBalancingConnectionListener<Connection>
{
  private static final String CLASS_NAME = AbstractConnectionListener.class.getName();
  private static final Logger logger = Logger.getLogger( AbstractConnectionListener.class.getCanonicalName() );

  private final ConnectionManager manager;

  public AbstractConnectionListener( SelectableChannel c, ConnectionManager manager )
  {
    super( c, new SingletonSet<ConnectionManager>( manager ) );

    if ( manager == null )
      throw new IllegalArgumentException( "The ConnectionManager must be non-null!" );

    this.manager = manager;
  }

  /**
   * Ignores both arguments, since the set holds only the manager given to the constructor.
   */
  @Override
  protected ConnectionManager chooseManager( Lazy<Connection> c, Set<ConnectionManager> managerSet )
  {
    logger.entering( CLASS_NAME, "chooseManager" );
    logger.exiting( CLASS_NAME, "chooseManager" );
    return manager;
  }
}
