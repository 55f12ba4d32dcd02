/*
 * Wraps a selectable byte channel as a connection driven by readiness events from one or more
 * ConnectionManagers. notifyEvent keeps only the selected operations this connection registered,
 * opens the matching direction of the wrapped byte channel, lets the subclass's notifyCanRead or
 * notifyCanWrite act, applies the returned Action, and then refreshes its registration. Subclasses
 * read and write through the NotifyingByteChannel from getByteChannel. That channel shares the
 * canRead/canWrite and closed flags with the outer class and re-registers interest once a read or
 * write stops. Closing either direction unregisters it from every manager in activeManagerSet and
 * reports to notifyClosed.
 */
package oracle.ord.dicom.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.io.IOUtil;
import oracle.ord.dicom.util.io.InputOutputCloseable;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;

public abstract class AbstractConnection<C extends SelectableChannel & ByteChannel, F extends CastUtility<InputOutputCloseable, C>>
  implements ConnectionManager.Connection
{
  private static final String CLASS_NAME = AbstractConnection.class.getName();
  private static final Logger logger = Logger.getLogger( AbstractConnection.class.getCanonicalName() );

  /**
   * Tells the connection what to do after a subclass handles a readiness event; NONE, like any
   * value handleAction does not list, leaves the connection as it is.
   */
  public enum Action
  {
    SHUTDOWN_INPUT,
    SHUTDOWN_OUTPUT,
    CLOSE,
    NONE
  }

  private final C channel;
  /**
   * Cast of the channel through casterInstance(), computed on demand and used only for the half
   * shutdowns in doCloseInput and doCloseOutput.
   */
  private final Lazy<InputOutputCloseable> closeableChannel;
  /**
   * True from the moment a READ event is delivered until the next read through byteChannel; while
   * it is true, tryRegister unregisters READ rather than registering it.
   */
  private boolean canRead = false;
  private boolean canWrite = false;
  /**
   * Set when a direction is shut down and never cleared; reads or writes on a closed direction
   * throw IOException, and tryRegister stops asking for that direction.
   */
  private boolean inputClosed = false;
  private boolean outputClosed = false;

  private final UUID id = UUID.randomUUID();

  private final NotifyingByteChannel byteChannel;

  /**
   * Managers that currently hold this connection, kept current by notifyRegistrationChange and
   * ordered by UUID; every close path walks this set to unregister.
   */
  private final Set<ConnectionManager> activeManagerSet = new TreeSet<ConnectionManager>( new Comparator<ConnectionManager>()
  {
    @Override
    public int compare( ConnectionManager c1, ConnectionManager c2 )
    {
      if ( c1 == c2 )
        return 0;
      int ret = c1.getUUID().compareTo( c2.getUUID() );
      if ( ret == 0 )
        throw new IllegalStateException(); //No two managers should have the same UUID!
      return ret;
    }
  } );

  private final static ChannelNotificationHub.Op ACCEPT = ChannelNotificationHub.Op.ACCEPT;
  @SuppressWarnings("unused")
  private final static ChannelNotificationHub.Op CONNECT = ChannelNotificationHub.Op.CONNECT;
  private final static ChannelNotificationHub.Op READ = ChannelNotificationHub.Op.READ;
  private final static ChannelNotificationHub.Op WRITE = ChannelNotificationHub.Op.WRITE;

  /**
   * Fixed single-op sets used to drop just one direction when that side is shut down.
   */
  private final static ChannelNotificationHub.OpSet INPUT_OPS = new ChannelNotificationHub.ImmutableOpSet( new ChannelNotificationHub.OpSet( READ ) );
  private final static ChannelNotificationHub.OpSet OUTPUT_OPS = new ChannelNotificationHub.ImmutableOpSet( new ChannelNotificationHub.OpSet( WRITE ) );

  /**
   * casterInstance() is called from the lazy value rather than here, so no subclass method runs
   * before the subclass constructor has finished.
   */
  public AbstractConnection( C channel )
  {
    if ( channel == null )
      throw new IllegalArgumentException( "Socket must be non-null!" );

    this.channel = channel;

    byteChannel = new NotifyingByteChannel( channel );

    closeableChannel = new LazyValue<InputOutputCloseable>()
    {
      @Override
      public InputOutputCloseable get()
      {
        return casterInstance().cast( channel );
      }
    };
  }

  @Override
  public String toString()
  {
    return "Connection: " + id.toString();
  }

  @Override
  public SelectableChannel getChannel()
  {
    return channel;
  }

  public ByteChannel getByteChannel()
  {
    return byteChannel;
  }

  @Override
  public void notifyRegistrationChange( ConnectionManager manager, boolean registered )
  {
    if ( registered )
      activeManagerSet.add( manager );
    else
      activeManagerSet.remove( manager );
  }

  /**
   * Intersects the selected ops with what this connection registered on this manager, so only ops
   * asked of this manager are acted on; a failure while fetching the registration becomes
   * IllegalStateException. Only READ and WRITE are dispatched, and any other op is ignored.
   */
  @Override
  public void notifyEvent( ConnectionManager manager, ChannelNotificationHub.OpSet selected )
  {
    logger.entering( CLASS_NAME, "notifyEvent" );
    ChannelNotificationHub.OpSet my_selected = null;
    try
    {
      my_selected = new ChannelNotificationHub.OpSet( manager.getConnectionRegistration( this ) );
      my_selected.retainAll( selected );
    }
    catch ( Exception e )
    {
      logger.log( Level.SEVERE, "Internal error", e );
      throw new IllegalStateException( e );
    }

    logger.log( Level.FINER, "Selected operations for this channel: {0}", my_selected );

    Iterator<ChannelNotificationHub.Op> iter = my_selected.iterator();

    while ( iter.hasNext() )
    {
      ChannelNotificationHub.Op op = iter.next();
      switch ( op )
      {
        case READ:
          processRead( manager );
          break;
        case WRITE:
          processWrite( manager );
          break;
      }
    }
    logger.exiting( CLASS_NAME, "notifyEvent" );
  }

  private void handleAction( Action action, ConnectionManager manager )
  {
    switch ( action )
    {
      case SHUTDOWN_INPUT:
        doCloseInput();
        break;
      case SHUTDOWN_OUTPUT:
        doCloseOutput();
        break;
      case CLOSE:
        doClose();
        break;
    }
  }

  protected void unblockRead()
  {
    byteChannel.unblockRead();
  }

  protected void unblockWrite()
  {
    byteChannel.unblockWrite();
  }

  /**
   * Opens reads, lets the subclass consume data, applies its Action, then refreshes interest: if
   * the subclass read at least once, canRead is false and READ is registered again; otherwise READ
   * stays unregistered until a later read through byteChannel comes up empty.
   */
  private void processRead( ConnectionManager manager )
  {
    unblockRead();
    handleAction( notifyCanRead(), manager );
    tryRegister( manager );
  }

  /**
   * Same sequence as processRead, for the write direction.
   */
  private void processWrite( ConnectionManager manager )
  {
    unblockWrite();
    handleAction( notifyCanWrite(), manager );
    tryRegister( manager );
  }

  protected abstract Action notifyCanRead();

  protected abstract Action notifyCanWrite();

  protected abstract void notifyClosed( boolean inputClosed, boolean outputClosed );

  protected abstract F casterInstance();

  /**
   * Registers each open direction that is not currently marked ready and unregisters the rest.
   * Example: canRead true, canWrite false and both open gives register {WRITE}, unregister {READ}.
   * When both directions are closed, doClose has already unregistered everything, so nothing is
   * touched; a missing registration on unregister is ignored.
   */
  private void tryRegister( ConnectionManager manager )
  {
    if ( inputClosed && outputClosed )
      return;

    ChannelNotificationHub.OpSet reg_ops = new ChannelNotificationHub.OpSet();
    ChannelNotificationHub.OpSet unreg_ops = new ChannelNotificationHub.OpSet();

    if ( !canRead && !inputClosed )
      reg_ops.add( READ );
    else
      unreg_ops.add( READ );

    if ( !canWrite && !outputClosed )
      reg_ops.add( WRITE );
    else
      unreg_ops.add( WRITE );

    try
    {
      manager.registerConnection( this, reg_ops );
    }
    catch ( IOException e )
    {
      logger.log( Level.SEVERE, "Internal error", e );
      throw new IllegalStateException( e );
    }

    try
    {
      manager.unregisterConnection( this, unreg_ops );
    }
    catch ( ChannelNotificationHub.NotFoundException e )
    {
    }
  }

  /**
   * Shuts down reading only; if writing is already shut, the whole connection is closed instead.
   * The finally block shuts the input and calls notifyClosed(true, false) even if unregistering
   * throws.
   */
  private void doCloseInput()
  {
    if ( outputClosed )
    {
      doClose();
      return;
    }

    inputClosed = true;
    try
    {
      Iterator<ConnectionManager> iter = activeManagerSet.iterator();
      while ( iter.hasNext() )
      {
        ConnectionManager manager = iter.next();

        try
        {
          manager.unregisterConnection( this, INPUT_OPS );
        }
        catch ( ChannelNotificationHub.NotFoundException e )
        {
        }
      }
    }
    finally
    {
      IOUtil.safeShutdownInput( closeableChannel.force() );
      notifyClosed( inputClosed, outputClosed );
    }
  }

  /**
   * Mirror of doCloseInput for the write side, reporting notifyClosed(false, true).
   */
  private void doCloseOutput()
  {
    if ( inputClosed )
    {
      doClose();
      return;
    }

    outputClosed = true;
    try
    {
      Iterator<ConnectionManager> iter = activeManagerSet.iterator();
      while ( iter.hasNext() )
      {
        ConnectionManager manager = iter.next();

        try
        {
          manager.unregisterConnection( this, OUTPUT_OPS );
        }
        catch ( ChannelNotificationHub.NotFoundException e )
        {
        }
      }
    }
    finally
    {
      IOUtil.safeShutdownOutput( closeableChannel.force() );
      notifyClosed( inputClosed, outputClosed );
    }
  }

  /**
   * Marks both directions closed first, which turns tryRegister into a no-op. It then unregisters
   * whatever each manager still holds for this connection and closes the channel, and
   * notifyClosed(true, true) runs even if unregistering throws.
   */
  private void doClose()
  {
    logger.entering( CLASS_NAME, "doClose" );

    inputClosed = true;
    outputClosed = true;

    try
    {
      Iterator<ConnectionManager> iter = activeManagerSet.iterator();
      while ( iter.hasNext() )
      {
        ConnectionManager manager = iter.next();
        try
        {
          ChannelNotificationHub.OpSet ops = manager.getConnectionRegistration( this );
          manager.unregisterConnection( this, ops );
        }
        catch ( ChannelNotificationHub.NotFoundException e )
        {
        }
      }
    }
    finally
    {
      IOUtil.safeClose( channel );
      notifyClosed( inputClosed, outputClosed );
    }

    logger.exiting( CLASS_NAME, "doClose" );
  }

  public void close()
  {
    logger.entering( CLASS_NAME, "close" );
    doClose();
    logger.exiting( CLASS_NAME, "close" );
  }

  /**
   * Both flags give a full close and one flag gives the matching half shutdown; with neither flag
   * set nothing happens.
   */
  public void close( boolean inputClosed, boolean outputClosed )
  {
    if ( inputClosed )
    {
      if ( outputClosed )
        doClose();
      else
        doCloseInput();
    }
    else
    {
      if ( outputClosed )
        doCloseOutput();
    }
  }

  protected boolean inputClosed()
  {
    return inputClosed;
  }

  protected boolean outputClosed()
  {
    return outputClosed;
  }

  /**
   * Called from byteChannel when a read or write stops, so every manager gets the ops this
   * connection now needs.
   */
  private void tryRegisterAll()
  {
    for ( ConnectionManager manager : activeManagerSet )
      tryRegister( manager );
  }

  /**
   * ByteChannel handed to subclasses; it forwards I/O to the raw channel while tracking readiness
   * in canRead/canWrite and its own stop flags.
   */
  private class NotifyingByteChannel implements ByteChannel
  {
    private final C channel;
    /**
     * Set when a read returned 0 or -1, failed, or found the channel closed; further reads then
     * return 0 without touching the channel until unblockRead clears the flag on the next READ
     * event.
     */
    private boolean stopRead = false;
    private boolean stopWrite = false;

    private NotifyingByteChannel( C channel )
    {
      this.channel = channel;
    }

    @Override
    public int read( ByteBuffer buffer ) throws IOException
    {
      if ( inputClosed )
        throw new IOException( "Cannot read from a closed channel!" );
      if ( stopRead )
        return 0;
      // ret stays -1 when the read throws, so the stop check below treats a failure like the end
      // of data.
      int ret = -1;
      IOException err = null;
      try
      {
        ret = ( (ReadableByteChannel)channel ).read( buffer );
      }
      catch ( IOException e )
      {
        // The input side is shut down here; the exception is rethrown only after interest has been
        // refreshed below.
        err = e;
        stopRead = true;
        doCloseInput();
      }

      // Any read, even one that got data, uses up the readiness granted by the last READ event.
      canRead = false;
      stopRead |= ( ret <= 0 );

      stopRead |= !channel.isOpen();

      if ( stopRead )
        tryRegisterAll();

      if ( err != null )
        throw err;
      return ret;
    }

    @Override
    public int write( ByteBuffer buffer ) throws IOException
    {
      if ( outputClosed )
        throw new IOException( "Cannot write to a closed channel!" );
      if ( stopWrite )
        return 0;
      int ret = -1;
      IOException err = null;
      try
      {
        ret = ( (WritableByteChannel)channel ).write( buffer );
      }
      catch ( IOException e )
      {
        // A failed write shuts the output side before the exception is rethrown below.
        err = e;
        stopWrite = true;
        doCloseOutput();
      }

      canWrite = false;
      // A zero-byte write stops further writes and re-registers WRITE, so writing resumes on the
      // next WRITE event.
      stopWrite |= ( ret <= 0 );

      stopWrite |= !channel.isOpen();

      if ( stopWrite )
        tryRegisterAll();

      if ( err != null )
        throw err;
      return ret;
    }

    @Override
    public boolean isOpen()
    {
      return channel.isOpen();
    }

    /**
     * Closing is refused here; it goes through the connection's close methods or a returned
     * Action, which keep the managers and notifyClosed in step.
     */
    @Override
    public void close() throws IOException
    {
      throw new UnsupportedOperationException();
    }

    /**
     * Called at the start of processRead: marks the connection ready and lets reads through again.
     */
    private void unblockRead()
    {
      canRead = true;
      stopRead = false;
    }

    /**
     * Write-side counterpart of unblockRead, called at the start of processWrite.
     */
    private void unblockWrite()
    {
      canWrite = true;
      stopWrite = false;
    }
  }
}
