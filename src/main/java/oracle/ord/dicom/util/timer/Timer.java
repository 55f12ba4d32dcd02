package oracle.ord.dicom.util.timer;

import java.util.concurrent.TimeUnit;

/**
 * A Timer is a single-use timed event handler. It is
 * registered with a {@link TimerManager} to receive a
 * notification once a particular time on a particular
 * time-scale passes.
 */
public class Timer {

  public Timer( long absTime, TimeUnit unit, Listener listener ) {
    this.absTime = absTime;
    this.unit = unit;
    this.listener = listener;
  }

  private final long absTime;
  private final TimeUnit unit;
  private final Listener listener;

  private boolean expired = false;

  /**
   * Returns the absolute time point at which this timer
   * will expire.  Time points are assumed to be in
   * different time-scales depending on the manager to which
   * this timer is registered.
   */
  public long expiry() {
    return absTime;
  }

  /**
   * Returns the time-scale interpretation of the value returned
   * by the {@link #expiry()} method.
   */
  public TimeUnit timeUnit() {
    return unit;
  }

  /**
   * Returns the relative difference between the current time
   * and the time point at which this timer will expire.
   */
  public long timeUntilExpiry() {
    return absTime - TimerManager.currentTime( unit );
  }

  /**
   * Returns true iff this timer has fired.
   */
  public boolean expired() {
    return expired;
  }

  /**
   * Called by a timer manager to check if this timer has
   * expired.  If so, its associated listener is notified.
   * @return true iff the timer has expired
   */
  public boolean processTimer() {
    if( expired )
      throw new IllegalStateException();

    long time = TimerManager.currentTime( unit );
    if( absTime > time ) {
      return false;

    } else {
      expired = true;
      listener.notifyTimerExpired( this, time );
      return true;
    }
  }


  /**
   * Called by a {@link TimerManager} when a timer has expired.
   */
  public interface Listener {

    /**
     * Called when a timer expires.
     * @param timer This timer.
     * @param time The system time at which the timer expired in the
     * time-scale returned by the {@link Timer#timeUnit()} method.
     */
    void notifyTimerExpired( Timer timer, long time );

  }

}
