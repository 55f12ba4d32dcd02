/*
 * Stand-in for the application server's work-manager API (CommonJ, outside code not available
 * here): a unit of work to run.
 */
package commonj.work;

public interface Work extends Runnable {

    /** Asks the work to end early. */
    void release();

    /** Whether the work runs for a long time (its own thread, not a pooled one). */
    boolean isDaemon();
}
