/*
 * Schedules one periodic or one-shot job per configured target on a caller-supplied Timer and runs
 * each job as JCA Work through a WorkManager. Each timer tick submits a CrawlerAction, whose run
 * builds a fresh DIMSE stack, sends the target's queries with queryAndRetrieve and runs a select
 * loop until retrieval reports it is done or release stops it. The crawlers map, keyed by target
 * ID, is shared by the scheduler and the actions, which remove themselves when cancelled or when a
 * one-shot run ends. scheduleCrawlers may run only on an empty instance, and cancelCrawlers
 * cancels and releases every remaining action.
 */
package oracle.ord.dicom.net.crawler;

import java.nio.channels.spi.SelectorProvider;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkManager;

import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.client.DicomImageRetrievalClient;
import oracle.ord.dicom.net.client.DicomImageSearchClient;
import oracle.ord.dicom.net.crawler.config.DicomCrawlerConfig;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.Thunk;
import oracle.ord.dicom.util.ref.ObjectRef;

public class DicomCrawler
{
  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  private final String CLASS_NAME = getClass().getName();

  private final DicomCrawlerConfig config;
  private final WorkManager manager;
  private final Map<UUID,CrawlerAction> crawlers = new TreeMap<UUID,CrawlerAction>();

  public DicomCrawler(DicomCrawlerConfig config, WorkManager manager)
  {
    this.config = config;
    this.manager = manager;
  }

  public void scheduleCrawlers(Timer timer)
  {
    synchronized (crawlers) {
      // A second call while any crawler is still registered throws IllegalStateException.
      if (!crawlers.isEmpty())
        throw new IllegalStateException();
      Set<DicomCrawlerConfig.CrawlerTarget> targets = config.getCrawlerTargets();
      logger.log(Level.INFO, "Preparing to schedule {0} crawlers", targets.size());
      for (DicomCrawlerConfig.CrawlerTarget target : targets) {
        scheduleCrawler(timer, target);
      }
    }
  }

  public void scheduleCrawler(Timer timer, final DicomCrawlerConfig.CrawlerTarget target)
  {
    synchronized (crawlers) {
      long period = target.getQueryPeriodMS();
      // The task needs the action and the action needs the task, so the task reads the action
      // through this holder, which is filled in before the task is scheduled.
      final ObjectRef<CrawlerAction> actionRef = new ObjectRef<CrawlerAction>(null);
      TimerTask task=new TimerTask() {
        // Per-task guard: a tick that finds the previous one still inside doWork logs a warning
        // and returns instead of running twice.
        private AtomicBoolean running=new AtomicBoolean(false);

        @Override
        public void run()
        {
          if (running.compareAndSet(false, true) == false) {
            logger.log(Level.WARNING, "Previous invocation of crawler job still not done; skipping run to avoid overlap");
            return;
          }
          CrawlerAction action=actionRef.get(); //TODO Shouldn't this be before spawning the TimerTask?
          try {
            // doWork blocks until the action's run returns, so running stays true for the whole
            // crawl; if the WorkManager fails the submission, the action is cancelled, which stops
            // its future ticks and removes it from the map.
            manager.doWork(action);
          } catch (Exception e) {
            action.cancel();
            action.release(); //FIXME Schedule for worker? Could help to unblock JVM shutdown
            return;
          } finally {
            running.set(false);
          }
        }
      };
      CrawlerAction action=new CrawlerAction(this, target, task);
      actionRef.set(action);
      logger.log(Level.INFO, "Period for crawler: {0}ms", period);
      // A repeating target first runs after one period and then again every period with fixed
      // delay; otherwise it runs once after one period.
      if (target.getRepeat()) {
        timer.schedule(task, period, period);
      } else {
        timer.schedule(task, period);
      }

      crawlers.put(target.getID(), action);
      logger.log(Level.INFO, "Crawler {0} scheduled", target.getID());
    }
  }

  public void cancelCrawlers()
  {
    synchronized (crawlers) {
      // cancel() removes the crawler from the map, so iterate over a copy
      for (CrawlerAction c : new LinkedList<CrawlerAction>(crawlers.values())) {
        c.cancel();
        c.release();
      }
    }
  }

  public boolean hasScheduledCrawlers()
  {
    synchronized (crawlers) {
      return !crawlers.isEmpty();
    }
  }

  public void cancelCrawler(DicomCrawlerConfig.CrawlerTarget target)
  {
    CrawlerAction action;
    synchronized (crawlers) {
      action = crawlers.get(target.getID());
    }
    // Does nothing for a target with no scheduled action; because cancel removes the entry, a
    // repeated call is a no-op.
    if (action == null) return;
    action.cancel();
    action.release();
  }

  //FIXME Overhaul authentication for crawler (JSON file?) - Cases: attempting retrieval upon database transfer failure, possible change of credentials, etc.
  private static class CrawlerAction
    implements Work
  {
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());

    private final DicomCrawler crawler;
    private final DicomCrawlerConfig config;
    private final DicomCrawlerConfig.CrawlerTarget target;
    private final TimerTask task;
    /**
     * Keep-going flag handed to the select loop: true at construction, cleared by RL when
     * retrieval ends or by release, and set back to true after a normal loop exit for the next
     * tick.
     */
    private final AtomicBoolean c;
    /**
     * Written by cancel and read in run's finally block, both under this object's monitor, so a
     * run that ends during cancellation sees the final value.
     */
    private final AtomicBoolean cancelled;
    /**
     * The thread executing run, or null between runs, so release knows what to interrupt.
     */
    private final AtomicReference<Thread> timerThread;

    private CrawlerAction(DicomCrawler crawler,final DicomCrawlerConfig.CrawlerTarget target, final TimerTask task)
    {
      this.crawler = crawler;
      this.config = crawler.config;
      this.target = target;
      this.task = task;
      this.c = new AtomicBoolean(true);
      this.cancelled = new AtomicBoolean(false);
      this.timerThread = new AtomicReference<Thread>(null);
    }

    public void run()
    {
      try {
        timerThread.set(Thread.currentThread());
        logger.log(Level.INFO, "Crawler {0} started", target.getID());
        doWork();
        logger.log(Level.INFO, "Crawler {0} finished", target.getID());
      } catch (Throwable e) {
        LogRecord r = new LogRecord(Level.WARNING, "Crawler {0} exited prematurely");
        r.setParameters(new Object[] { target.getID() });
        r.setThrown(e);
        logger.log(r);
      } finally {
        timerThread.set(null);
        synchronized (crawler.crawlers) {
          synchronized (cancelled) {
            boolean c = cancelled.get();
            // A repeating, uncancelled crawler stays in the map for its next tick; a one-shot or
            // cancelled one is removed once its run ends.
            if (!target.getRepeat() || c) {
              logger.log(Level.INFO, 
                         c ? "Crawler {0} cancelled during run" :
                             "Crawler {0} not renewed",
                         target.getID());
              crawler.crawlers.remove(target.getID());
            }
          }
        }
      }
    }

    private void doWork()
      throws Exception
    {
      final long SELECT_TIMEOUT=3000;
      final long heartbeat=10000;
      // A new hub and layer stack is built on every run, so no connection state carries over
      // between ticks.
      ChannelNotificationHub notifier = new ChannelNotificationHub(SelectorProvider.provider());
      AssociationLayer al = new AssociationLayer(config.getHostAE(), notifier);
      DimseLayer dl = new DimseLayer(al);
      // Handed to queryAndRetrieve and drained by the select-loop thunk below.
      final ListIterator<Lazy<DimseService.DimseServiceListener>> listeners = (new LinkedList<Lazy<DimseService.DimseServiceListener>>()).listIterator();

      final List<DicomImageSearchClient.Query> queries = new LinkedList<DicomImageSearchClient.Query>();
      for (final DicomImageSearchClient.Query query : target.getQueries()) {
        // Queries go through evalMacros on every run rather than once at scheduling, so each crawl
        // evaluates them anew.
        DicomImageSearchClient.Query q = query.evalMacros();
        logger.log(Level.INFO, "Adding query: {0}", q);
        queries.add(q);
      }

      class RL
        implements DicomImageRetrievalClient.RetrievalListener
      {
        private int count = 0;
        public void notifyImageReceived(DataSet ds)
        {
          if (ds == null) return;
        }

        public void notifyRetrievalDone(boolean success)
        {
          logger.log(Level.INFO,
                     "Retrieval finished for crawler {0} (success={1})",
                     new Object[] { target.getID(), success });
          // Clearing c makes the select-loop thunk below return false, whether or not retrieval
          // succeeded.
          c.set(false);
        }
      }

      DicomImageSearchClient.queryAndRetrieve(dl,
                       target.getDestAE(),
                       target.getTargetAE(),
                       target.getTargetAddress(),
                       queries,
                       target.getSSLContext(),
                       target.getAuthInfo(),
                       new RL(),
                       listeners);

      dl.runSelectLoop(
        new Thunk<Boolean>()
        {
          public Boolean force()
          {
            // Reads the flag first, then walks back from the cursor removing every entry, so each
            // call leaves the list empty behind the cursor.
            boolean ret = c.get();
            while (listeners.hasPrevious()) {
              listeners.previous();
              listeners.remove();
            }
            return ret;
          }
        },
        new Eager(SELECT_TIMEOUT),
        heartbeat,
        TimeUnit.MILLISECONDS);
        c.set(true);
    }

    public void release()
    {//FIXME Worker thread? Could help to unblock JVM shutdown
      // Clearing c makes the next thunk call return false, and the interrupt reaches the thread
      // inside run, if any; failures while interrupting are ignored.
      c.set(false);
      try {
        Thread t=timerThread.get();
        if (t != null) t.interrupt();
      } catch (Throwable t) {}
    }

    //TODO No way to automatcally renew cancelled jobs
    private void cancel()
    {
      synchronized (crawler.crawlers) {
        synchronized (cancelled) {
          try {
            // Stops further ticks of this target's task; a run already in progress is not stopped by
            // this, only by release.
            task.cancel();
          } catch (Exception e) {}
          cancelled.set(true); //Note we can set this here as it's only read in run() while holding the same lock
          logger.log(Level.INFO, "Crawler {0} cancelled", target.getID());
          crawler.crawlers.remove(target.getID()); //Since run() may not get called?
        }
      }
    }
  }
}
