/*
 * A CleanupManager job that releases image I/O state. It deregisters all service providers from
 * the default IIORegistry. It also runs the JAI seekable-stream cleanup thread directly, found by
 * reflection on a private static field. Each lookup of that thread also removes it from the JVM
 * shutdown hooks, so init() can detach it early. Errors in each step are caught and logged.
 */
package oracle.ord.dicom.util.jai;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.spi.IIORegistry;

import oracle.ord.dicom.util.gc.CleanupManager;

public class JaiCleanup implements CleanupManager.CleanupJob {
    public static final JaiCleanup instance = new JaiCleanup();

    /**
     * Retrieve the private cleanup thread, if it exists, from the seekable stream APIs in JAI, and
     * remove it from the JVM shutdown hooks.
     *
     * @return A reference to the JAI cleanup thread, if it exists; null otherwise
     */
    private static Thread getCleanupThread() throws Exception {
        final Class c = Class.forName("com.sun.media.jai.codec.FileCacheSeekableStream");
        final Field f = c.getDeclaredField("cleanupThread");
        f.setAccessible(true);
        // The field is static, so get(null) reads it without an instance; a null value is returned
        // as is and skips removing the hook.
        final Thread t = (Thread)f.get(null);
        if (t != null) {
            // Errors here, such as those thrown once JVM shutdown has begun, are ignored so that
            // the thread is still returned.
            try { Runtime.getRuntime().removeShutdownHook(t); } catch (Throwable ignore) { }
        }
        return t;
    }

    public static void init() {
        try { getCleanupThread(); } catch (Throwable ignore) { }
    }

    private JaiCleanup() { }

    private final Logger logger = Logger.getLogger(this.getClass().getCanonicalName());
    private static final Logger s_logger = Logger.getLogger(JaiCleanup.class.getCanonicalName());

    @Override
    public void run() {
        logger.log(Level.INFO, "Running JAI cleanup thread");
        try {
            IIORegistry.getDefaultInstance().deregisterAll();
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Error in IIORegistry.deregisterAll()", e);
        }
        try {
            final Thread t = getCleanupThread();
            if (t != null) {
                try {
                    // Calling run() rather than start() does the cleanup on the calling thread and
                    // waits for it to finish.
                    t.run();
                } finally {
                    getCleanupThread();
                }
            } else {
                s_logger.log(Level.WARNING, "Unable to retrieve the JAI cleanup thread " +
                                            "for removal from the JVM shutdown hooks!");
            }
        } catch (Throwable e) {
            logger.log(Level.WARNING, "Error running JAI cleanup thread", e);
        }
        logger.log(Level.INFO, "JAI cleanup thread has finished");
    }
}
