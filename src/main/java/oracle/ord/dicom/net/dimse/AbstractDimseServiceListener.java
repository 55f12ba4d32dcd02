package oracle.ord.dicom.net.dimse;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.net.association.iface.AbortRequest;
import oracle.ord.dicom.net.association.iface.AssociationIndication;
import oracle.ord.dicom.net.dimse.iface.IncomingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingAssociationLayerMessage;
import oracle.ord.dicom.util.timer.Timer;
import oracle.ord.dicom.util.timer.TimerManager;

/**
 * AbstractDimseServiceListener manages a DIMSE service. This class manages
 * interacting with the {@link DimseTimer} as well as actuating the queue.
 *
 */
public abstract class AbstractDimseServiceListener implements DimseService.DimseServiceListener {

  /**
   * The current state of the {@link AbstractDimseServiceListener}
   */
  public static enum State {
    /**
     * Reading from the network
     */
    READ,
    /**
     * Writing to the network
     */
    WRITE,
    /**
     * DIMSE timeout
     */
    DIMSE_TIMER
  }
  
  private final DimseLayer dimseLayer;
  private final BlockingQueue<DimseService.MessageFromApp> outgoing;
  private final DimseTimer dimseTimer;
  private final DimseTimer.AbortTarget abortTarget;
  
  private boolean canRead = false;
  private boolean canWrite = true;
  private boolean sentAbort = false;
  
  private final String className = getClass().getCanonicalName();
  private final Logger logger = Logger.getLogger(this.className);
  
  protected BlockingQueue<DimseService.MessageFromApp> queue() {
    return this.outgoing;
  }
  
  /**
   * Process an incoming message
   * 
   * @param service The DIMSE service on which the message was read.
   * @param m The message
   * @throws Exception If there was an exception
   */
  protected abstract void processMessage(DimseService service, DimseService.MessageToApp m)
    throws Exception;
  
  /**
   * Handle an exception that occurred in the process of reading, writing,
   * or parsing messages.
   * 
   * @param current The current state of the {@link AbstractDimseServiceListener}.
   * @param t The exception.
   * @return True if this method handled the exception; false otherwise.
   * @throws Exception If there was an exception
   */
  protected abstract boolean handleException(State current, Throwable t)
    throws Exception;
  
  /**
   * Constructs a new AbstractDimseServiceListener.
   * 
   * @param q A queue of outgoing messages to send on the wire.
   */
  protected AbstractDimseServiceListener(final DimseLayer dimseLayer, final BlockingQueue<DimseService.MessageFromApp> q) {
    this.dimseLayer = dimseLayer;
    this.outgoing = q;
    this.abortTarget = new DimseTimer.AbortTarget() {

      public void abort(DimseService dimseService) {
        try {
          if (!handleException(State.DIMSE_TIMER, new Exception("DIMSE timer expired"))) {
            sendAbort();
          }
        } catch (Throwable t) {
          sendAbort();
        }
      }

      public boolean aborted() {
        return AbstractDimseServiceListener.this.sentAbort();
      }

      public TimerManager getTimerManager() {
        return AbstractDimseServiceListener.this.dimseLayer.getTimerManager();
      }
    };
    this.dimseTimer = new DimseTimer(this.abortTarget);
  }
  
  /**
   * Sends an A-ABORT
   */
  protected void sendAbort() {
    if (this.sentAbort) {
      return;
    }
    this.sentAbort = true;
    this.dimseTimer.cancel();
    this.logger.log(Level.SEVERE, "Sending A-ABORT");
    try {
      final OutgoingAssociationLayerMessage out =
        OutgoingAssociationLayerMessage.newInstance(AbortRequest.newInstance());
      this.queue().add(out);
    } catch (Throwable t) {
      this.logger.log(Level.SEVERE, "Error sending A-ABORT", t);
      return;
    }
  }
  
  protected boolean sentAbort() {
    return this.sentAbort;
  }
  
  /**
   * Returns the current DimseTimer
   * 
   * @return the current DimseTimer
   */
  protected DimseTimer getDimseTimer() {
    return this.dimseTimer;
  }
  
  private boolean doRead(final DimseService service) throws Exception {
    final String method = "doRead";
    this.logger.entering(this.className, method);
    if (!this.canRead) {
      this.logger.exiting(this.className, method);
      return false;
    }
    if (this.outgoing.remainingCapacity() <= 0) {
      this.logger.exiting(this.className, method);
      return false;
    }
    final DimseService.DicomMessageChannel c = service.getMessageChannel();
    final DimseService.MessageToApp msg = c.read();
    if (msg == null) {
      this.canRead = false;
      this.logger.exiting(this.className, method);
      return false;
    }
    if (msg instanceof IncomingAssociationLayerMessage
      && ((IncomingAssociationLayerMessage) msg).getMessage()
        instanceof AssociationIndication) {
      this.dimseTimer.register(service);
    } else {
      this.dimseTimer.reset();
    }
    try {
      this.processMessage(service, msg);
    } catch (Throwable t) {
      final boolean ret = this.handleException(State.READ, t);
      this.logger.exiting(this.className, method);
      return ret;
    }
    this.logger.exiting(this.className, method);
    return true;
  }
  
  private boolean doWrite(final DimseService service) throws Exception {
    final String method = "doWrite";
    this.logger.entering(this.className, method);
    if (!this.canWrite) {
      this.logger.exiting(this.className, method);
      return false;
    }
    if (this.outgoing.isEmpty()) {
      this.logger.exiting(this.className, method);
      return false;
    }
    final DimseService.DicomMessageChannel c = service.getMessageChannel();
    if (!c.isOpen()) {
      this.outgoing.clear();
      this.canWrite = false;
      this.logger.exiting(this.className, method);
      return true;
    }
    final DimseService.MessageFromApp msg = this.outgoing.peek();
    try {
      this.logger.logp(Level.FINER, this.className, method, "Trying to write message: {0}", msg);
      this.dimseTimer.reset();
      final boolean didWrite = c.write(msg);
      this.logger.logp(Level.FINER, this.className, method, "Message written: {0}", didWrite);
      if (!didWrite) {
        this.canWrite = false;
        this.logger.exiting(this.className, method);
        return true;
      }
      this.outgoing.remove();
    } catch (Throwable t) {
      final boolean ret = this.handleException(State.WRITE, t);
      this.logger.exiting(this.className, method);
      return ret;
    }
    this.logger.exiting(this.className, method);
    return true;
  }
  
  private void doWork(final DimseService service) throws Exception {
    final String method = "doWork";
    this.logger.entering(this.className, method);
    boolean cont = true;
    while (cont) {
      cont = false;
      // Use |= rather than || so that doWrite() is still called when
      // doRead() has returned true.
      cont |= this.doRead(service);
      cont |= this.doWrite(service);
    }
    this.logger.exiting(this.className, method);
  }
  
  final public void notifyClosed(final DimseService service) {
    final String method = "notifyClosed";
    this.logger.entering(this.className, method);
    this.dimseTimer.cancel();
    try {
      this.notifyClosedImpl(service);
    } catch (Exception e) {
      this.logger.logp(Level.WARNING, this.className, method, "Error", e);
    }
    this.logger.exiting(this.className, method);
  }
  
  protected void notifyClosedImpl(final DimseService service) {
    // Do nothing
  }
  
  public void notifyCanRead(final DimseService service) {
    final String method = "notifyCanRead";
    this.logger.entering(this.className, method);
    this.canRead = true;
    try {
      this.doWork(service);
    } catch (Exception e) {
      this.logger.logp(Level.WARNING, this.className, method, "Error", e);
    }
    this.logger.exiting(this.className, method);
  }
  
  public void notifyCanWrite(final DimseService service) {
    final String method = "notifyCanWrite";
    this.logger.entering(this.className, method);
    this.canWrite = true;
    try {
      this.doWork(service);
    } catch (Exception e) {
      this.logger.logp(Level.WARNING, this.className, method, "Error", e);
    }
    this.logger.exiting(this.className, method);
  }
  
  /**
   * Convenience class which handles anything "special" that needs to be done
   * with the DIMSE timer after the initial AssociationIndication is received,
   * as well as cancelling the DIMSE timer once the association has closed.
   * 
   *
   */
  public static class DimseTimer implements Timer.Listener {
    
    public interface AbortTarget {
      void abort(DimseService dimseService);
      boolean aborted();
      TimerManager getTimerManager();
    }
    
    private final WeakReference<AbortTarget> target_r;
    private WeakReference<DimseService> dimse_r;
    private final long pendingTimeout;
    private boolean needsRegister = true;
    private boolean doAbort = true;
    private boolean cancel = false;
    
    /**
     * Constructs a new DimseTimer
     * 
     * @param target The abort target.
     */
    public DimseTimer(final AbortTarget target) {
      this.target_r = new WeakReference<AbortTarget>(target);
      this.dimse_r = new WeakReference<DimseService>(null);
      this.pendingTimeout = target.getTimerManager()
        .timeUnit().convert(60000L,
          TimeUnit.MILLISECONDS);
    }
    
    public void notifyTimerExpired(final Timer t, final long currentTime) {
      this.needsRegister = true;
      final AbortTarget target = this.target_r.get();
      final DimseService dimseService = this.dimse_r.get();
      if (this.cancel || target == null || target.aborted()) {
        return;
      }
      if (this.doAbort) {
        if (dimseService != null) {
          target.abort(dimseService);
        }
        this.cancel = true;
      }
      if (!this.cancel) {
        this.doAbort = true;
        this.register(dimseService);
      }
    }
    
    /**
     * Registers this DimseTimer with the {@link DimseService}.
     * 
     * @param dimseService The DimseService to register this DimseTimer.
     */
    public void register(final DimseService dimseService) {
      if (!this.needsRegister) {
        return;
      }
      this.needsRegister = false;
      this.dimse_r = new WeakReference<DimseService>(dimseService);
      final AbortTarget target = this.target_r.get();
      if (target == null) {
        return;
      }
      target.getTimerManager().register(this.pendingTimeout, true, this);
    }
    
    /**
     * "Resets" this DimseTimer. Once reset, the next expiry of the timeout
     * does not call method <code>abort</code> on the {@link AbortTarget};
     * instead the timer is registered again.
     */
    public void reset() {
      this.doAbort = false;
    }
    
    /**
     * Cancels the timer, e.g. if the DIMSE service is no longer in need of
     * the timer.
     */
    public void cancel() {
      this.cancel = true;
    }
  }
  
}
