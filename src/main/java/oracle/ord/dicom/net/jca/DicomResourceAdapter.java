/*
 * JCA resource adapter that creates one DicomNetworkListener for each activated
 * DicomActivationSpec and keeps them in a synchronized map. endpointActivation checks the port and
 * the repository connection, then registers and starts the listener, undoing both if start fails.
 * endpointDeactivation removes and releases one listener, and stop releases them all. start takes
 * the container's WorkManager, which listeners use to run their work.
 */
package oracle.ord.dicom.net.jca;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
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
import oracle.ord.dicom.repos.DicomRepos;

public class DicomResourceAdapter implements ResourceAdapter, Serializable {

    /**
     * Keyed by the spec instance. DicomActivationSpec does not override equals, so two distinct
     * spec objects are always separate keys.
     */
    private final transient Map<DicomActivationSpec, DicomNetworkListener> dicomListeners = Collections.synchronizedMap(new HashMap<DicomActivationSpec, DicomNetworkListener>());
    private transient WorkManager workManager;
    private final transient Logger logger = Logger.getLogger(getClass()
            .getCanonicalName());

    static {
        // Runs once when the class loads, before start registers this adapter with
        // Constants.Cleanup.
        Constants.Cleanup.init();
    }

    @Override
    public void start(BootstrapContext ctx)
            throws ResourceAdapterInternalException {
        logger.info("start");
        // Listeners created by endpointActivation submit themselves to this WorkManager.
        workManager = ctx.getWorkManager();
        initLogging();
        // Starts every listener registered so far; any listener that is not IDLE makes this start
        // throw.
        for (DicomNetworkListener dicomListener : dicomListeners.values())
            dicomListener.start();
        logger.log(Level.INFO, "Register for cleanup");
        Constants.Cleanup.registerConsumer(this);
    }

    @Override
    public void stop() {
        logger.info("stop");
        for (DicomNetworkListener dicomListener : dicomListeners.values())
            dicomListener.release();
        logger.log(Level.INFO, "Unregister for cleanup");
        Constants.Cleanup.unregisterConsumer(this);
    }

    @Override
    public void endpointActivation(MessageEndpointFactory messageEndpointFactory, ActivationSpec activationSpec) throws ResourceException {

        logger.log(Level.INFO, "{0} Version: {1}", new Object[]{"Oracle DICOM Protocol Adapter", "OracleDPA_12.1"});

        logger.info("endpointActivation");

        if (!(activationSpec instanceof DicomActivationSpec)) {
            throw new NotSupportedException("Invalid spec, Should be a "
                    + DicomActivationSpec.class.getName() + " was: "
                    + activationSpec);
        }
        DicomActivationSpec dicomActivationSpec = (DicomActivationSpec) activationSpec;
        initDicomActivationSpec(dicomActivationSpec);

        // Check listen port
        ServerSocket s = null;
        try {
            s = new ServerSocket();
            s.setReuseAddress(true);
            // Binds a throwaway socket to the configured port and closes it at once, so an
            // occupied port fails activation before any listener exists.
            s.bind(new InetSocketAddress(dicomActivationSpec.getReposAdapterConfig().getPort()));
            s.close();
        }
        catch (Throwable e) {
            if (s != null) {
                try {
                    s.close();
                }
                catch (IOException ignored) {
                }
            }
            throw new ResourceException(e);
        }

        // Check DB connection
        if (!dicomActivationSpec.getReposAdapterConfig().isConnectionValid()) {
            throw new ResourceException("Unable to connect to the image repository; verify that the connection info & credentials are correct");
        }

        DicomNetworkListener dicomListener = DicomNetworkListener.newInstance(workManager, dicomActivationSpec);
        // The listener is registered before it starts, so a failed start can be undone by removing
        // the same key.
        addToKnownListeners(dicomActivationSpec, dicomListener);
        try {
            dicomListener.start();
        }
        catch (ResourceException e) {
            logger.log(Level.WARNING, "Internal error", e);
            // On failure the listener is released and unregistered, leaving nothing behind. A
            // ResourceException is rethrown as it is, and anything else is wrapped in one.
            dicomListener.release();
            dicomListeners.remove(dicomActivationSpec);
            throw e;
        }
        catch (Throwable e) {
            logger.log(Level.WARNING, "Internal error", e);
            dicomListener.release();
            dicomListeners.remove(dicomActivationSpec);
            throw new ResourceException(e);
        }
    }

    private void addToKnownListeners(DicomActivationSpec dicomActivationSpec, DicomNetworkListener dicomListener) throws NotSupportedException {
        // The check and the insert happen under the map's own lock, so two concurrent activations
        // of the same spec cannot both register.
        DicomNetworkListener previousValue = putIfAbsent(dicomListeners, dicomActivationSpec, dicomListener);
        if (previousValue != null) {
            throw new NotSupportedException("A socket activation spec already exists with the same port: \n  previous: " + previousValue + " this: " + dicomActivationSpec);
        }
    }

    private <K, V> V putIfAbsent(Map<K, V> map, K key, V value) {
        synchronized (map) {
            V ret = map.get(key);
            if (ret == null)
                map.put(key, value);
            return ret;
        }
    }

    private void initDicomActivationSpec(DicomActivationSpec dicomActivationSpec) {
        // No-op
    }

    @Override
    public void endpointDeactivation(MessageEndpointFactory endpointFactory,
            ActivationSpec spec) {
        logger.info("endpointDeactivation");
        // The given spec is the lookup key. An unknown spec raises IllegalArgumentException and
        // nothing is released.
        DicomNetworkListener l = dicomListeners.remove(spec);
        if (l == null)
            throw new IllegalArgumentException();
        l.release();
    }

    @Override
    public XAResource[] getXAResources(ActivationSpec[] specs)
            throws ResourceException {
        // The adapter offers no XA resources, and every call shares the same empty array.
        return empty_xa;
    }

    private static void initLogging() {
        // The return value is discarded. The next step makes records from loggers under
        // oracle.ord.dicom also go to the parent handlers.
        DicomRepos.isMidTier();
        Logger packageLogger = Logger.getLogger("oracle.ord.dicom");
        packageLogger.setUseParentHandlers(true);
    }

    private final static XAResource[] empty_xa = new XAResource[0];

}
