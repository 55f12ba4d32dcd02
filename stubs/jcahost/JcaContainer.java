/*
 * Stand-in for a JCA 1.7 container (an application server; outside code, not available here)
 * hosting one resource adapter with one activated endpoint. It does the container's part and no
 * more: a BootstrapContext whose WorkManager runs the adapter's Work on an executor and whose
 * createTimer gives a Timer; ResourceAdapter.start; an activation spec made with its config
 * property set (as a JavaBean property) and setResourceAdapter; endpointActivation; and on stop
 * endpointDeactivation and ResourceAdapter.stop. Neither adapter here uses the
 * MessageEndpointFactory, so none is made (null is passed), and there are no transactions.
 *
 *   java -cp target/dicom-1.0.0.jar:target/lib/*:CONFDIR jcahost.JcaContainer RA SPEC PROPERTY=VALUE
 *
 * VALUE names a classpath resource (hence CONFDIR on the class path). It runs until the JVM is
 * stopped (Ctrl-C, kill), which deactivates the endpoint and stops the adapter.
 */
package jcahost;

import java.beans.PropertyDescriptor;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkContext;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;
import javax.transaction.TransactionSynchronizationRegistry;

public class JcaContainer implements BootstrapContext, WorkManager {

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "jca-work");
        t.setDaemon(true);
        return t;
    });
    private final ResourceAdapter ra;
    private final ActivationSpec spec;

    /** Starts the adapter, makes the activation spec with property=value and activates it. */
    public JcaContainer(String raClass, String specClass, String property, String value) throws Exception {
        ra = (ResourceAdapter) Class.forName(raClass).getDeclaredConstructor().newInstance();
        ra.start(this);
        try {
            spec = (ActivationSpec) Class.forName(specClass).getDeclaredConstructor().newInstance();
            new PropertyDescriptor(property, spec.getClass()).getWriteMethod().invoke(spec, value);
            spec.setResourceAdapter(ra);
            ra.endpointActivation(null, spec);
        } catch (Exception e) {
            stopAdapter();
            throw e;
        }
    }

    /** Deactivates the endpoint and stops the adapter. */
    public void stop() throws InterruptedException {
        try {
            ra.endpointDeactivation(null, spec);
        } finally {
            stopAdapter();
        }
    }

    private void stopAdapter() throws InterruptedException {
        ra.stop();
        executor.shutdown();
        executor.awaitTermination(30, TimeUnit.SECONDS);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || args[2].indexOf('=') < 1) {
            System.err.println("Usage: JcaContainer RESOURCE_ADAPTER_CLASS ACTIVATION_SPEC_CLASS PROPERTY=VALUE");
            System.exit(1);
        }
        int eq = args[2].indexOf('=');
        JcaContainer c = new JcaContainer(args[0], args[1], args[2].substring(0, eq), args[2].substring(eq + 1));
        System.out.println("started " + args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                c.stop();
                System.out.println("stopped " + args[0]);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }

    // BootstrapContext

    public WorkManager getWorkManager() {
        return this;
    }

    public Timer createTimer() {
        return new Timer(true);
    }

    public XATerminator getXATerminator() {
        return null;
    }

    public boolean isContextSupported(Class<? extends WorkContext> workContextClass) {
        return false;
    }

    public TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() {
        return null;
    }

    // WorkManager: the forms without start timeout, execution context and listener

    /** Runs the Work on the executor and returns when it has completed. */
    public void doWork(Work work) throws WorkException {
        try {
            executor.submit(work).get();
        } catch (ExecutionException e) {
            throw new WorkCompletedException(e.getCause());
        } catch (Exception e) {
            throw new WorkRejectedException(e);
        }
    }

    /** Runs the Work on the executor and returns when it has started. */
    public long startWork(Work work) throws WorkException {
        long t0 = System.currentTimeMillis();
        CountDownLatch started = new CountDownLatch(1);
        try {
            executor.execute(() -> {
                started.countDown();
                work.run();
            });
            started.await();
        } catch (Exception e) {
            throw new WorkRejectedException(e);
        }
        return System.currentTimeMillis() - t0;
    }

    /** Runs the Work on the executor and returns at once. */
    public void scheduleWork(Work work) throws WorkException {
        try {
            executor.execute(work);
        } catch (Exception e) {
            throw new WorkRejectedException(e);
        }
    }

    public void doWork(Work work, long startTimeout, ExecutionContext ec, WorkListener l) throws WorkException {
        throw new WorkRejectedException("not offered by the stand-in");
    }

    public long startWork(Work work, long startTimeout, ExecutionContext ec, WorkListener l) throws WorkException {
        throw new WorkRejectedException("not offered by the stand-in");
    }

    public void scheduleWork(Work work, long startTimeout, ExecutionContext ec, WorkListener l) throws WorkException {
        throw new WorkRejectedException("not offered by the stand-in");
    }
}
