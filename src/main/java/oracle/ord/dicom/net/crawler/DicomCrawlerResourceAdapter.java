/*
 * JCA resource adapter that turns each endpoint activation into a running set of DICOM crawlers.
 * start keeps the bootstrap context and its WorkManager, which every later activation needs, so
 * start must come before endpointActivation. endpointActivation creates a timer from the context
 * and a Listener that loads the configuration through the activation spec and schedules a
 * DicomCrawler on that timer, then records the Listener by spec. endpointDeactivation removes that
 * Listener and shuts down its crawlers and timer. No XA resources are offered.
 */
package oracle.ord.dicom.net.crawler;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.crawler.config.DicomCrawlerConfig;
import oracle.ord.dicom.repos.DicomRepos;

public class DicomCrawlerResourceAdapter
  implements ResourceAdapter, Serializable
{
  /**
   * Synchronized so activations and deactivations on different threads can share it; an entry
   * exists from activation until deactivation with the same spec.
   */
  private final transient Map<DicomCrawlerActivationSpec,Listener> dicomCrawlers = Collections.synchronizedMap(new HashMap<DicomCrawlerActivationSpec,Listener>());
  private transient BootstrapContext ctx;
  private transient WorkManager workManager;

  private final transient Logger logger = Logger.getLogger(getClass().getCanonicalName());

  static {
    // Runs once at class load, before start registers the adapter with Constants.Cleanup.
    Constants.Cleanup.init();
  }

  public void start(BootstrapContext ctx)
    throws ResourceAdapterInternalException
  {
    logger.info("start");
    this.ctx = ctx;
    this.workManager = ctx.getWorkManager();
    initLogging();
    logger.log(Level.INFO, "Register for cleanup");
    Constants.Cleanup.registerConsumer(this);
  }

  public void stop()
  {
    logger.info("stop");
    logger.log(Level.INFO, "Unregister for cleanup");
    Constants.Cleanup.unregisterConsumer(this);
  }

  public void endpointActivation(MessageEndpointFactory messageEndpointFactory,
                                 ActivationSpec activationSpec)
    throws ResourceException
  {
    logger.log(Level.INFO, "{0} Version: {1}", new Object[] {"Oracle DICOM Crawler", "OracleDPA_12.1"});
    logger.info("endpointActivation");
    // Any other spec type is rejected before a timer or listener is created.
    if (!(activationSpec instanceof DicomCrawlerActivationSpec))
      throw (new NotSupportedException("Invalid spec, Should be a " +
        DicomCrawlerActivationSpec.class.getName() + " was: " + activationSpec));

    DicomCrawlerActivationSpec dicomActivationSpec = (DicomCrawlerActivationSpec)activationSpec;

    Timer timer = null;
    try {
      // Each activation gets its own timer, so closing one listener cancels only its own tasks;
      // any failure here, config parsing included, becomes a ResourceException.
      timer = ctx.createTimer();
      Listener listener = Listener.newInstance(this, dicomActivationSpec, timer);
      listener.startCrawling();
      dicomCrawlers.put(dicomActivationSpec, listener);
    } catch (Exception e) {
      if (timer != null)
        timer.cancel();
      throw new ResourceException(e);
    }
  }

  public void endpointDeactivation(MessageEndpointFactory endpointFactory,
    ActivationSpec spec)
  {
    logger.info("endpointDeactivation");
    Listener l = dicomCrawlers.remove(spec);
    // A spec that was never activated, or is deactivated twice, throws IllegalArgumentException.
    if (l == null)
      throw new IllegalArgumentException();
    l.close();
  }

  private static final XAResource[] empty_xa = new XAResource[0];

  public XAResource[] getXAResources(ActivationSpec[] specs)
      throws ResourceException
  {
    return empty_xa;
  }

  private static class Listener
    implements Serializable
  {
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());

    private DicomCrawler crawler = null;
    private DicomCrawlerResourceAdapter ra = null;
    private DicomCrawlerActivationSpec activationSpec = null;
    private Timer timer = null;
    /**
     * Guards crawler so starting, stopping and closing cannot interleave; crawler is non-null
     * exactly while this listener has crawlers scheduled.
     */
    private final Object lock = new Object();

    public static Listener newInstance(DicomCrawlerResourceAdapter ra,
      DicomCrawlerActivationSpec activationSpec,
      Timer timer)
    {
      Listener ret = new Listener();
      ret.activationSpec = activationSpec;
      ret.ra = ra;
      ret.timer = timer;
      return ret;
    }

    private void startCrawling()
    {
      synchronized (lock) {
        // A second call while crawling does nothing.
        if (crawler != null) return;
        crawler = new DicomCrawler(getCrawlerConfig(), ra.workManager);
        crawler.scheduleCrawlers(timer);
      }
    }

    private void stopCrawling()
    {
      synchronized (lock) {
        if (crawler == null) return;
        crawler.cancelCrawlers();
        // Clearing the reference lets a later startCrawling build a new DicomCrawler from a
        // freshly loaded config.
        crawler = null;
      }
    }

    private void close()
    {
      synchronized (lock) {
        stopCrawling();
        // Crawlers are cancelled first; after Timer.cancel the timer accepts no new tasks, so a
        // closed listener cannot schedule crawlers again.
        timer.cancel(); //TODO EJB backed timers, etc.
        timer.purge();
      }
    }

    private DicomCrawlerConfig getCrawlerConfig()
    {
      return activationSpec.getConfig();
    }
  }

  private static void initLogging()
  {
    DicomRepos.isMidTier();
    Logger dicom = Logger.getLogger("oracle.ord.dicom");
    // Records from the oracle.ord.dicom logger tree also go to the parent loggers' handlers.
    dicom.setUseParentHandlers(true);
  }
}
