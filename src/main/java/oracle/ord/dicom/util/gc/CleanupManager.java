package oracle.ord.dicom.util.gc;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanupManager {

  private final Logger logger = Logger.getLogger(CleanupManager.class.getCanonicalName());
  private final Set<Object> consumers = new LinkedHashSet<Object>();
  private final Set<CleanupJob> jobs = new LinkedHashSet<CleanupJob>();
 
  private boolean cleanupThreadRunning = false;
  private final Thread cleanupThread;
  
  public CleanupManager() {
    final CleanupManager manager = this;
    this.cleanupThread = new Thread() {
      
      @Override
      public void run() {
        synchronized(manager) {
          logger.log(Level.INFO, "Running cleanup thread: {0}", getId());
          for(CleanupJob j : jobs) {
            runJob(j);
          }
          cleanupThreadRunning = false;
          logger.log(Level.INFO, "Finished running cleanup thread: {0}", getId());
          manager.notifyAll();
        }
      }
      
      private void runJob(CleanupJob j) {
        try {
          j.run();
        } catch (Throwable ex) {
          logger.log(Level.WARNING, "Error running job in cleanup thread: " + getId(), ex);
        }
      }
    };
    cleanupThread.setDaemon(true);
  }
  
  public void init() {
  }
    
  public boolean registerConsumer(Object consumer) {
    return register(consumers, consumer, true);
  }
  
  public boolean registerJob(CleanupJob job) {
    return register(jobs, job, true);
  }
  
  private <T> boolean register(Set<T> s, T v, boolean reg) {
    synchronized(this) {
      while(true) {
        if(!cleanupThreadRunning) {
          if(reg)
            s.add(v);
          else
            s.remove(v);
          return true;
        }
        try { wait(); }
        catch(InterruptedException e) { return false; }
      }
    }
  }

  public boolean unregisterConsumer(Object consumer) {
    synchronized(this) {
      if (consumers.isEmpty()) {
        logger.log(Level.WARNING, "No consumers are available to unregister!");
        return false;
      } else if (cleanupThreadRunning) {
        logger.log(Level.SEVERE, "ERROR: Cleanup thread is running, but there are still consumers!");
        return false;
      } else if (!consumers.contains(consumer)) {
        logger.log(Level.WARNING, "Attempted to unregister a consumer that was not registered!");
        return false;
      } else {

        consumers.remove(consumer);
        if ((consumers.isEmpty())&& (!cleanupThreadRunning)) {
          // last consumer gone: run the cleanup jobs
          cleanupThreadRunning = true;
          Thread t = new Thread(cleanupThread);
          t.setDaemon(true);
          t.start();
        }
        return true;
      }
    }
  }
  
  public boolean unregisterJob(CleanupJob job) {
    return register(jobs, job, false);
  }
  
  public interface CleanupJob extends Runnable {
    // Contract : run anything you want here, unless if it exceeds the scope of this object
    // this includes cyclic calls to any of the consumers, or the cleanup manager itself
    // if you do so, you will be blocked by the lock
    // you should make no assumption on the thread context or lock held by the current thread
  }
}
