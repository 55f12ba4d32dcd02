/*
 * Stand-in for the application server's work-manager API (CommonJ, outside code not available
 * here): runs work asynchronously. Only an application server provides one (through JNDI).
 */
package commonj.work;

public interface WorkManager {

    void schedule(Work work);
}
