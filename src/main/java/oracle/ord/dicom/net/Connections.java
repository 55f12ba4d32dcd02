package oracle.ord.dicom.net;

import java.io.Closeable;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectableChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.io.InputOutputCloseable;
import oracle.ord.dicom.util.lazy.Lazy;

/**
 * Some {@link Connection} implementations that can adapt a
 * {@link SelectableChannel} to a {@link InputOutputCloseable}
 * object using a {@link CastUtility}, and that forward their
 * notifications to a {@link ConnectionListener}.
 */
public class Connections {
	
	/**
	 * An interface for a {@link ConnectionListener} that can receive callbacks from a {@link Connection}
	 * to process the content of the compound {@link SelectableChannel} plus {@link CastUtility}.
	 */
	public interface ConnectionListener<
		C extends SelectableChannel & ByteChannel,
		F extends CastUtility<InputOutputCloseable, C>,
		L extends ConnectionListener<C, F, L>> {
		/**
		 * Notification when the interior buffers of a {@link Connection#getByteChannel()}
		 * are ready to be read from.
		 */
		AbstractConnection.Action notifyCanRead(Connection<C, F, L> connection);
		/**
		 * Notification when the interior buffers of a {@link Connection#getByteChannel()}
		 * are ready to be written to.
		 */
		AbstractConnection.Action notifyCanWrite(Connection<C, F, L> connection);
		/**
		 * Notification when the underlying {@link Connection#getByteChannel()} is discovered
		 * to be half-closed at either the input and/or the output.
		 */
		void notifyClosed(Connection<C, F, L> connection, boolean at_input, boolean at_output);
	}
	
	/**
	 * An interface for a {@link Connection} that exposes its byte channel
	 * and the {@link ConnectionListener} that handles its notifications.
	 */
	public interface Connection<
		C extends SelectableChannel & ByteChannel,
		F extends CastUtility<InputOutputCloseable, C>,
		L extends ConnectionListener<C, F, L>>
    extends ConnectionManager.Connection, Closeable {
		ByteChannel getByteChannel();
		L getListener();
		void close();
	}
	
	/**
	 * An implementation of a non-ssl application level TCP connection
	 * with an abstract {@link SelectableChannel} that can be registered into a
	 * {@link ChannelNotificationHub}.
	 * Its {@link AbstractConnection#notifyCanRead()}, {@link AbstractConnection#notifyCanWrite()},
	 * and {@link AbstractConnection#notifyClosed(boolean, boolean)} notifications are
	 * forwarded to its {@link ConnectionListener}.
	 */
	public static class TCPConnection<
		C extends SelectableChannel & ByteChannel,
		F extends CastUtility<InputOutputCloseable, C>,
		L extends ConnectionListener<C, F, L>>
    extends AbstractConnection<C, F>
    implements Connection<C, F, L> {
		
		private final Lazy<L> listener;
		private final F casterInstance;
		
		public TCPConnection(C chan, Lazy<L> l, F f) {
			super(chan);
			this.listener = l;
			this.casterInstance = f;
		}
		
		public static <
			C extends SelectableChannel & ByteChannel,
			F extends CastUtility<InputOutputCloseable, C>,
			L extends ConnectionListener<C, F, L>>
		TCPConnection<C, F, L> newInstance(C chan, Lazy<L> l, F f) {
			return new TCPConnection<C, F, L>(chan, l, f);
		} 
		
		protected Action notifyCanRead() {
			return listener.force().notifyCanRead(this);
		}
		
		protected Action notifyCanWrite() {
			return listener.force().notifyCanWrite(this);
		}
		
		protected void notifyClosed(boolean at_input, boolean at_output) {
			listener.force().notifyClosed(this, at_input, at_output);
		}
		
		protected F casterInstance() {
			return casterInstance;
		}
		
		public L getListener() {
			return listener.force();
		}
	}
	
    /**
     * An implementation of an SSL-encrypted application level connection
     * with an abstract {@link SSLEngine} and {@link SelectableChannel} that can
     * be registered into a {@link ChannelNotificationHub}.
     * Its
     * {@link AbstractSSLConnection#notifyCanRead()},
     * {@link AbstractSSLConnection#notifyCanWrite()},
     * and
     * {@link AbstractSSLConnection#notifyClosed(boolean, boolean)}
     * notifications are forwarded to its {@link ConnectionListener}.
     */
    public static class SSLConnection<
    	C extends SelectableChannel & ByteChannel,
        F extends CastUtility<InputOutputCloseable, C>,
        L extends ConnectionListener<C, F, L>>
    extends AbstractSSLConnection<C, F>
    implements Connection<C, F, L> {
    	
    	private final Lazy<L> listener;
		private final F casterInstance;
    	
		public SSLConnection(C chan, SSLEngine engine, Lazy<L> l, F f) throws SSLException {
			super(chan, engine);
			this.listener = l;
			this.casterInstance = f;
		}
		
		public static <
			C extends SelectableChannel & ByteChannel,
		    F extends CastUtility<InputOutputCloseable, C>,
		    L extends ConnectionListener<C, F, L>>
		SSLConnection<C, F, L> newInstance(C chan, SSLEngine engine, Lazy<L> l, F f) throws SSLException {
			return new SSLConnection<C, F, L>(chan, engine, l, f);
		} 
		
		protected AbstractConnection.Action notifyCanRead() {
			return listener.force().notifyCanRead(this);
		}
		
		protected AbstractConnection.Action notifyCanWrite() {
			return listener.force().notifyCanWrite(this);
		}
		
		protected void notifyClosed(boolean at_input, boolean at_output) {
			listener.force().notifyClosed(this, at_input, at_output);
		}
		
		protected F casterInstance() {
			return casterInstance;
		}
		
		public L getListener() {
			return listener.force();
		}
    }
}
