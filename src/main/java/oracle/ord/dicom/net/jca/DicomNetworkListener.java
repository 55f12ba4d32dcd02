/*
 * Container Work that runs the DICOM network listener. start moves the state from IDLE to STARTING
 * and submits this object to the WorkManager. run then moves it to RUNNING and blocks in the DIMSE
 * select loop, while release moves RUNNING to STOPPING so the loop's continue check becomes false
 * (and STARTING to STOPPING, so a run that has not begun yet does not start the loop).
 * When run ends, stop returns the state to IDLE and notifies stateLock, which wakes release as it
 * waits in stopRunThread. Every state read and transition goes through stateLock.
 */
package oracle.ord.dicom.net.jca;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkManager;

import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.net.repos11.DICOMReposServiceFactory;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.lazy.Thunk;
import oracle.ord.dicom.util.option.Option;

public class DicomNetworkListener implements Work {

	private static enum State {
		IDLE, STARTING, RUNNING, STOPPING, EXCEPTION
	}

	/**
	 * Allowed source states for each transition: a transition applies only when the current state
	 * is in its set.
	 */
	@SuppressWarnings("unchecked")
	private static final EnumSet<State> START = EnumSet.of(State.IDLE);
	@SuppressWarnings("unchecked")
	private static final EnumSet<State> RUN = EnumSet.of(State.STARTING);
	@SuppressWarnings("unchecked")
	private static final EnumSet<State> CONTINUE = EnumSet.of(State.RUNNING);
	@SuppressWarnings("unchecked")
	private static final EnumSet<State> RELEASE = EnumSet.of(State.STARTING, State.RUNNING);
	/**
	 * STOP accepts RUNNING as well as STOPPING, so a loop that ends on its own, without a release,
	 * still returns to IDLE.
	 */
	@SuppressWarnings("unchecked")
	private static final EnumSet<State> STOP = EnumSet
			.of(State.RUNNING, State.STOPPING);

	private final Logger logger = Logger
			.getLogger(DicomNetworkListener.class.getName());
	private final WorkManager workManager;
	/**
	 * Guarded by stateLock. No allowed set contains EXCEPTION, so once that state is reached,
	 * start can never succeed again.
	 */
	private State state = State.IDLE;
	private final Object stateLock = new Object();
	private final DicomActivationSpec spec;
	/**
	 * The thread executing run. It is set under stateLock and cleared by stop, and stopRunThread
	 * uses it to decide whether to wait or to interrupt.
	 */
	private Thread runThread = null;

	private DicomNetworkListener(WorkManager workManager, DicomActivationSpec spec) {
		this.workManager = workManager;
		this.spec = spec;
	}

	public static DicomNetworkListener newInstance(WorkManager workManager, DicomActivationSpec spec) {
		return new DicomNetworkListener(workManager, spec);
	}

	public void start() throws ResourceAdapterInternalException {
		logger.info("DICOM Network Listener: Start");
		try {
			// Only an IDLE listener can start. A second start while STARTING or RUNNING fails and
			// surfaces as a ResourceAdapterInternalException.
			if (!setAndCheckState(State.STARTING, START)) {
				logger.info("DICOM Network Listener: Start DONE(ex1)");
				throw new IllegalStateException();
			}
			try {
				workManager.startWork(this);
			} catch (Throwable e) {
				// The work was not started, so the listener returns to IDLE and can start again.
				setState(State.IDLE, EnumSet.of(State.STARTING, State.STOPPING));
				throw e;
			}
		} catch (Throwable e) {
			logger.info("DICOM Network Listener: Start DONE(ex2)");
			throw new ResourceAdapterInternalException(e);
		}
		logger.info("DICOM Network Listener: Start DONE");
	}


	private void stopRunThread() {
		synchronized (stateLock) {
			if (runThread == null)
				return;
			logger.log(Level.INFO, "Stopping runThread");

			try {
				// wait releases stateLock, which lets run's stop take the lock, clear runThread
				// and call notifyAll. The wait ends on that notification or after 15 seconds.
				stateLock.wait(15*1000);
			} catch (Throwable t) {
				logger.log(Level.WARNING, "Error joining runThread", t);
			}

			if (runThread != null && runThread.isAlive()) {
				try {
					// If the loop thread is still alive after the first wait, it is interrupted
					// and given up to 60 more seconds.
					runThread.interrupt();
					stateLock.wait(60*1000);
				} catch (Throwable t) {
					logger.log(Level.SEVERE,
							"Error joining runThread (w/ interrupt)", t);
				}
			}

			if (runThread != null && runThread.isAlive()) {
				logger.log(Level.SEVERE, "Unable to join runThread!");
			} else {
				logger.log(Level.INFO, "Stopped runThread");
			}
			runThread = null;
		}
	}

	public void release() {
		logger.info("DICOM Network Listener: Release");
		// The result is only logged: stopRunThread is called even when the state was not RUNNING.
		boolean res = setAndCheckState(State.STOPPING, RELEASE);
		stopRunThread();
		if (res) {
			logger.info("DICOM Network Listener: Release DONE");
		}
		else {
			logger.info("DICOM Network Listener: Release DONE(ex1)");
		}
	}

	public void run() {
		logger.info("DICOM Network Listener: Run");
		try {
			// The transition and the recording of runThread happen under one lock, so
			// stopRunThread never sees RUNNING without the thread being set.
			synchronized (stateLock) {
				if (!setAndCheckState(State.RUNNING, RUN)) {
					logger.info("DICOM Network Listener: Run DONE(ex1)");
					throw new IllegalStateException();
				}
				runThread = Thread.currentThread();
			}
			doSelectLoop();
		}
		catch (Throwable t) {
			logger.log(Level.SEVERE, "ERROR:", t);
		}
		finally {
			// Runs even after a failure, so anything waiting in stopRunThread is always woken.
			stop();
		}
	}

	private void stop() {
		synchronized(stateLock) {
			runThread = null;
			if (!setAndCheckState(State.IDLE, STOP)) {
				logger.log(Level.SEVERE, "Error transitioning to IDLE state from: {0}",
						getState());
				// A run that ends from any state other than RUNNING or STOPPING forces EXCEPTION,
				// skipping the allowed-set check.
				setState(State.EXCEPTION, null);
			}
			stateLock.notifyAll();
		}
	}

	private void doSelectLoop() throws Exception {
		logger.log(Level.INFO, "DICOM Network Adapter Starting");
		// This local spec shadows the field: it holds the parsed configuration, freshly loaded
		// from the activation spec.
		final DICOMReposAdapterConfig spec = this.spec
				.getReposAdapterConfig();
		final ApplicationEntityTitle title = spec.getApplicationEntityTitle();
		logger.log(Level.INFO, "Binding to port: {0}", spec.getPort());
		final SocketAddress bindAddress = new InetSocketAddress(spec.getPort());
		final Option<SSLContext> ssl = spec.getHostSSLContext();
		final ChannelNotificationHub notifier = new ChannelNotificationHub(SelectorProvider.provider());
		final AssociationLayer al = new AssociationLayer(title, notifier);
		final DimseLayer dl = new DimseLayer(al);

		final int BUFFER_SIZE = 1024000;
		final long SELECT_TIMEOUT = 10 * 1000;
		final long heartbeat = 10 * 1000;
		final ServerSocketChannel ssock = ServerSocketChannel.open();
		// Reuse-address lets the port be bound again right after an earlier socket on it has
		// closed.
		ssock.socket().setReuseAddress(true);
		
		try {
			DimseLayer.registerNewConnectionListener(
					notifier,
					bindAddress,
					ssock,
					Collections.singleton(dl),
					new Iterator<Lazy<DimseService.DimseServiceListener>>() {

						@Override
						public boolean hasNext() {
							return true;
						}

						@Override
						public Lazy<DimseService.DimseServiceListener> next() {
							return new LazyValue<DimseService.DimseServiceListener>() {
								@Override
								public DimseService.DimseServiceListener get() {
									return DICOMReposServiceFactory.createReposService(dl, spec, spec.getReposType());
								}
							};
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
					}, BUFFER_SIZE, ssl);
			logger.log(Level.INFO, "DICOM Network Adapter Started");
			dl.runSelectLoop(
					new Thunk<Boolean>() {
						@Override
						public Boolean force() {
							// TODO: check message pool for listener errors
							return checkState(CONTINUE);
						}
					},
					new Eager<Long>(SELECT_TIMEOUT),
					heartbeat, TimeUnit.MILLISECONDS);
		}
		catch (Exception e) {
			// Errors are logged and not rethrown, so the finally block still closes the server
			// socket and run ends normally.
			logger.log(Level.WARNING, "Internal error", e);
		}
		finally {
			try {
				ssock.close();
				notifier.selectAndNotify(0); // a closed registered channel is let go at the next select
			}
			catch (Throwable t) {
				// Ignore
			}
			logger.log(Level.INFO, "DICOM Network Adapter Stopped");
		}
	}

	private State getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	/**
	 * Returns the previous state, and writes the new one only when the previous state is in
	 * allowed. A null allowed set permits any transition.
	 */
	private State setState(State state, EnumSet<State> allowed) {
		synchronized (stateLock) {
			State ret = this.state;
			if (checkState(ret, allowed))
				this.state = state;
			return ret;
		}
	}

	private boolean setAndCheckState(State state, EnumSet<State> allowed) {
		State s = setState(state, allowed);
		// Checks the previous state again, so true means the write happened. For example, IDLE
		// with START returns true and the state becomes STARTING, while RUNNING with START returns
		// false and leaves the state unchanged.
		return checkState(s, allowed);
	}

	private static boolean checkState(State s, EnumSet<State> allowed) {
		return allowed == null || allowed.contains(s);
	}

	private boolean checkState(EnumSet<State> allowed) {
		return checkState(getState(), allowed);
	}

}
