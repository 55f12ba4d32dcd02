package oracle.ord.dicom.util.timer;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

/**
 * A TimerManager is responsible for managing a set of registered
 * Timers.
 */
public class TimerManager {

  public TimerManager( TimeUnit unit ) {
    this.unit = unit;
  }

  private final PriorityQueue< Timer > queue =
    new PriorityQueue< Timer >( 11, comparator );

  private final TimeUnit unit;

  private static final Comparator< Timer > comparator =
    new Comparator< Timer >() {
      public int compare( Timer t1, Timer t2 ) {
        if( t1.timeUnit() != t2.timeUnit() )
          throw new IllegalArgumentException();

        long diff = t1.expiry() - t2.expiry();
        if( diff < 0 ) return -1;
        else if( diff > 0 ) return 1;
        else return 0;
      }
    };

  /**
   * Returns true iff there are registered timers.
   */
  public boolean hasRegisteredTimers() {
    return !queue.isEmpty();
  }

  /**
   * Returns the time-scale interpretation of all time points
   * provided to methods in this class.
   */
  public TimeUnit timeUnit() {
    return unit;
  }

  /**
   * Returns the expiry time of the next timer to be processed,
   * if any exists.  If no timers are registered,
   * <code>Long.MAX_VALUE</code> is returned.
   */
  public long getFirstExpiry() {
    if( !hasRegisteredTimers() )
      return Long.MAX_VALUE;
    else
      return queue.peek().expiry();
  }

  /**
   * Returns the relative difference between the current time
   * and the expiry time of the next timer to be processed,
   * if any exists.  If no timers are registered,
   * <code>Long.MAX_VALUE</code> is returned.
   */
  public long timeUntilFirstExpiry() {
    if( !hasRegisteredTimers() )
      return Long.MAX_VALUE;
    else
      return queue.peek().timeUntilExpiry();
  }

  /**
   * Adds a timer to the manager.
   * @param timeout The time point or timeout (in this manager's
   * time unit) at which the timer will expire.
   * @param relative If true, the <code>timeout</code> parameter
   * is interpreted as a relative timeout; otherwise, it is an
   * absolute expiration time.
   * @param listener An expiry listener that will be notified
   * when this Timer expires.
   * @return A Timer that may be used to cancel this timer.
   */
  public Timer register( long timeout, boolean relative,
                         Timer.Listener listener ) {
    if( relative )
      timeout += currentTime( unit );

    Timer ret = new Timer( timeout, unit, listener );
    queue.add( ret );
    return ret;
  }

  /**
   * Cancels a timer by removing it from the manager.
   * @param t The timer to cancel.
   * @return true iff the timer was removed.
   */
  public boolean cancel( Timer t ) {
    TimeUnit unit = t.timeUnit();
    if( this.unit != unit )
      throw new IllegalArgumentException();

    return queue.remove( t );
  }

  /**
   * Runs all expiration callbacks for timers that have
   * "elapsed" in the time-scale provided by the {@link #timeUnit()}
   * method.
   * @return true iff at least one timer expired
   * @see Timer.Listener
   */
  public boolean processTimers() {
    boolean ret = false;

    while( !queue.isEmpty() ) {
      Timer t = queue.peek();
      if( !t.processTimer() )
        break;
      ret = true;
      queue.remove( t );
    }

    return ret;
  }


  // Returns the current time in the given unit.
  static long currentTime( TimeUnit unit ) {
    switch( unit ) {
    case MILLISECONDS:
      return System.currentTimeMillis();
    case NANOSECONDS:
      return System.nanoTime();
    case MICROSECONDS:
      return TimeUnit.NANOSECONDS.toMicros(
          currentTime( TimeUnit.NANOSECONDS ) );
    case SECONDS:
      return TimeUnit.MILLISECONDS.toSeconds(
          currentTime( TimeUnit.MILLISECONDS ) );
    default:
      throw new IllegalStateException();
    }
  }

}
