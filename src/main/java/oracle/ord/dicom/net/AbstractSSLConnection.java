/*
 * Wraps a selectable byte channel in TLS with an SSLEngine and gives plaintext to a subclass
 * through a ByteChannel view. Readiness events from an inner AbstractConnection set flags in State
 * and run doWorkLoop, which repeats read, unwrap, wrap, handshake and write steps until a full
 * pass makes no progress. Network bytes move from toUnwrap through engine.unwrap into toApp and
 * out via SSLByteChannel.read; application bytes move from SSLByteChannel.write into toWrap,
 * through engine.wrap into toWrite and onto the socket. A null from any BoundedBufferAllocator
 * makes the step stop and report no progress, or block the application's writes. After each loop
 * the subclass's notifyCanRead or notifyCanWrite runs once per block/unblock cycle, and any answer
 * other than NONE marks the connection for closing.
 */
package oracle.ord.dicom.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectableChannel;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import oracle.ord.dicom.util.buffer.BoundedBufferAllocator;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.io.InputOutputCloseable;

/**
 * C is the raw socket channel and F the caster type, both passed on unchanged to the inner
 * AbstractConnection.
 */
public abstract class AbstractSSLConnection<C extends SelectableChannel & ByteChannel, 
F extends CastUtility<InputOutputCloseable, C>>
implements ConnectionManager.Connection {
    //
    // Design overview:
    //
    //   An SSLEngine runs on top of an internal AbstractConnection. Data read from the socket is
    // queued in toUnwrap, unwrapped into toApp and handed to the application through SSLByteChannel.
    // Data written by the application is queued in toWrap, wrapped into toWrite and written to the
    // socket. doWorkLoop() keeps processing the queues until no further progress can be made.

    private static final ByteBuffer empty = ByteBuffer.allocateDirect(0);

    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private final String CLASS_NAME = getClass().getName();
    
    /**
     * Receives the selector events; its callbacks are routed back into this object's private
     * *Internal methods.
     */
    private final InternalConnection<C, F> internalConnection;
    private final SSLEngine engine;
    /**
     * Raw ciphertext channel of the socket; only doRead and doWrite touch it.
     */
    private final ByteChannel internalChannel;

    // ByteBuffer settings
    private final int buffer_size; // size of a single ByteBuffer
    /**
     * Supplies the socket read buffers queued in toUnwrap; also used for the merged buffer built
     * on BUFFER_UNDERFLOW.
     */
    private final BoundedBufferAllocator netAlloc;

    // incoming data from the TCP socket, not yet processed. once processed successfully,
    // moved into the toApp queue.
    private final LinkedList<ByteBuffer> toUnwrap = new LinkedList<ByteBuffer>();
    /**
     * Supplies unwrap output buffers; they are reclaimed in SSLByteChannel.read once the
     * application has drained them.
     */
    private final BoundedBufferAllocator unwrapAlloc;
    /**
     * Unwrap output under construction; it can collect the output of several unwrap calls before
     * it is moved to toApp.
     */
    private ByteBuffer unwrapScratch = null;

    // incoming data from the TCP socket, already successfully processed.
    private final Queue<ByteBuffer> toApp = new LinkedList<ByteBuffer>();
    /**
     * Supplies the copies of application data queued in toWrap; doWrap reclaims them once fully
     * consumed.
     */
    private final BoundedBufferAllocator appAlloc;

    // outgoing data from application layer, not yet processed. once processed successfully,
    // moved into the toWrite queue.
    private final Queue<ByteBuffer> toWrap = new LinkedList<ByteBuffer>();
    /**
     * Supplies wrap output buffers; doWrite reclaims them after they have been fully sent.
     */
    private final BoundedBufferAllocator wrapAlloc;
    /**
     * Wrap output under construction; null means the next doWrap allocates a fresh one.
     */
    private ByteBuffer wrapScratch = null;

    // outgoing data from the application layer, already successfully processed.
    private final Queue<ByteBuffer> toWrite = new LinkedList<ByteBuffer>();

    /**
     * Readiness and notification flags shared by the work loop and SSLByteChannel.
     */
    private final State state = new State();

    private final SSLByteChannel<C, F> sslChannel;

    public AbstractSSLConnection(C channel, SSLEngine engine)
    throws SSLException {
        // Defaults: 1,024,000 bytes per buffer and 20,480,000 as the queue_size given to each of
        // the four allocators.
        this(channel, engine, 1024*1000, 2048*10000);
    }

    public AbstractSSLConnection(C channel, SSLEngine engine, int buffer_size, int queue_size)
    throws SSLException {
        this.engine = engine;
        // The inner connection gets a reference to this before construction finishes, so its
        // callbacks must not run until the constructor returns.
        this.internalConnection = new InternalConnection<C, F>(this, channel);
        this.internalChannel = this.internalConnection.getByteChannel();
        this.sslChannel = new SSLByteChannel<C, F>(this);

        this.buffer_size = buffer_size;
        netAlloc = new BoundedBufferAllocator(queue_size);
        unwrapAlloc = new BoundedBufferAllocator(queue_size);
        appAlloc = new BoundedBufferAllocator(queue_size);
        wrapAlloc = new BoundedBufferAllocator(queue_size);
        // Only puts the engine into handshake mode; handshake records are exchanged when the work
        // loop first runs on a readiness event.
        engine.beginHandshake();
    }

    /**
     * Lifecycle and selector callbacks are delegated to the inner connection, which owns the
     * socket.
     */
    public void close() { this.internalConnection.close(); }
    public SelectableChannel getChannel() { return this.internalConnection.getChannel(); }
    public void notifyEvent(ConnectionManager manager, ChannelNotificationHub.OpSet selected) { this.internalConnection.notifyEvent(manager, selected); }
    public void notifyRegistrationChange(ConnectionManager manager, boolean registered) { this.internalConnection.notifyRegistrationChange(manager, registered); }

    /**
     * Called after unwrapped plaintext becomes readable through getByteChannel; a result other
     * than NONE makes the connection close.
     */
    protected abstract AbstractConnection.Action notifyCanRead();

    /**
     * Adapter that lets the raw connection report readiness and close events to the TLS layer
     * without exposing its private methods.
     */
    private static class InternalConnection<C extends SelectableChannel & ByteChannel, 
    F extends CastUtility<InputOutputCloseable, C>>
    extends AbstractConnection<C, F> {
        private final AbstractSSLConnection<C, F> externalConnection;

        private InternalConnection(AbstractSSLConnection<C, F> externalConnection, C channel) {
            super(channel);
            this.externalConnection = externalConnection;
        }

        protected Action notifyCanRead() { return externalConnection.notifyCanReadInternal(); }
        protected Action notifyCanWrite() { return externalConnection.notifyCanWriteInternal(); }
        protected void notifyClosed(boolean inputClosed, boolean outputClosed) { externalConnection.notifyClosedInternal(inputClosed, outputClosed); }
        protected F casterInstance() { return externalConnection.casterInstance(); }
    }

    /**
     * The socket is readable, so the loop may call doRead again.
     */
    private AbstractConnection.Action notifyCanReadInternal() {
        state.setCanRead(true);
        return doWorkLoop();
    }

    /**
     * Called when the application may write again through getByteChannel; a result other than NONE
     * makes the connection close.
     */
    protected abstract AbstractConnection.Action notifyCanWrite();

    /**
     * The socket is writable, so doWrite may resume draining toWrite.
     */
    private AbstractConnection.Action notifyCanWriteInternal() {
        state.setCanWrite(true);
        return doWorkLoop();
    }

    protected abstract void notifyClosed(boolean inputClosed, boolean outputClosed);
    private void notifyClosedInternal(boolean inputClosed, boolean outputClosed) {
        notifyClosed(inputClosed, outputClosed);
    }
    protected abstract F casterInstance();

    // operations

    private boolean doProcessHandshake() {
        // Reports true only when it ran delegated tasks or queued a wrap of the empty buffer;
        // every other status leaves the work to the other steps.
        SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
        switch (status) {
            case NEED_TASK:
                return doProcessTasks(); // clear this out every time we have anything to do on a connection

            case NEED_WRAP:
                // When toWrap already holds data, doWrap will call engine.wrap on its next pass
                // anyway, so no sentinel is added.
                if (!toWrap.isEmpty())
                    return false;

                // count on work loop method doing the wrapping with an empty buffer
                toWrap.add(empty);
                return true;

            // doUnwrap calls engine.unwrap whenever toUnwrap holds data, so handshake input needs
            // no extra step here.
            case NEED_UNWRAP:
                return false; // our unwrap methods handle this on a oneshot basis anyway

            case FINISHED:
                return false; // will keep coming, we don't care though

            case NOT_HANDSHAKING:
                return false; // and we don't care
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Runs every delegated engine task synchronously on the calling thread; true if at least one
     * ran.
     */
    private boolean doProcessTasks() {
        boolean ret = false;
        Runnable task = null;

        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
            ret = true;
        }
        return ret;
    }

    /**
     * Returns true after any read attempt, even an empty one; since canRead is then cleared, the
     * next pass returns false and the loop can end.
     */
    private boolean doRead() {
        if (!state.canRead())
            return false;
        // With no buffer available the data stays in the socket until unwrapping frees space.
        ByteBuffer buffer = netAlloc.allocate(buffer_size);
        if (buffer == null)
            return false;

        buffer.clear();
        int res;
        try {
            res = internalChannel.read(buffer);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Internal error", e);
            res = -1;
        }
        buffer.flip();

        // A result of 0 means no data right now, so reading pauses until the next readable event;
        // -1 or an exception also marks the connection for closing.
        if (res <= 0) {
            netAlloc.reclaim(buffer);
            state.setCanRead(false);
            if (res < 0) {
                state.setDoClose();
            }
        }
        else {
            toUnwrap.add(buffer);
        }
        return true;
    }

    /**
     * Sends the head of toWrite; a partially written buffer stays at the head, so records go out
     * in order.
     */
    private boolean doWrite() {
        if (!state.canWrite())
            return false;
        if (toWrite.isEmpty())
            return false;

        ByteBuffer buffer = toWrite.peek();
        // A fully sent buffer is only removed on the following pass, back into wrapAlloc, where it
        // came from.
        if (!buffer.hasRemaining()) {
            toWrite.remove();
            wrapAlloc.reclaim(buffer);
            return true;
        }
        
        int res;
        try {
            res = internalChannel.write(buffer);
        }
        catch (Exception e) {
            logger.log(Level.WARNING, "Internal error", e);
            res = -1;
        }

        // A result of 0 means the socket cannot take more now, so writing waits for the next
        // notifyCanWrite.
        if (res <= 0) {
            state.setCanWrite(false);
            if (res < 0) {
                state.setDoClose();
            }
        }
        return true;
    }

    /**
     * Wraps the head of toWrap into wrapScratch; the head stays queued until a wrap call consumes
     * it fully and produces nothing.
     */
    private boolean doWrap() throws SSLException {
        if (toWrap.isEmpty())
            return false;

        ByteBuffer buffer = toWrap.peek();
        // Scratch is allocated lazily; without one, wrapping waits for doWrite to free buffers.
        if (wrapScratch == null) {
            wrapScratch = wrapAlloc.allocate(buffer_size);
            if (wrapScratch == null)
                return false;
        }

        SSLEngineResult result = engine.wrap(buffer, wrapScratch);
        switch (result.getStatus()) {
            case OK:
            case CLOSED:
                break;
            // The full scratch goes to toWrite and is cleared, so the next pass allocates a new
            // one and retries the same input.
            case BUFFER_OVERFLOW:
                enqueueWrapScratch();
                break;
            case BUFFER_UNDERFLOW:
            default:
                throw new IllegalStateException(); // completely impossible states in this case
        }

        boolean didWrap = result.bytesProduced() > 0;

        // Output is flushed to toWrite at once, so each productive wrap call gets its own buffer,
        // and the application may write again.
        if (didWrap) {
            sslChannel.unblockWrite();

            // wrapScratch is null here only after the BUFFER_OVERFLOW branch already flushed it.
            if (wrapScratch != null)
                enqueueWrapScratch();
            return true;
        }

        // The shared empty sentinel is never returned to an allocator, since it did not come from
        // one.
        if (!buffer.hasRemaining()) {
            toWrap.remove();
            if (buffer != empty)
                appAlloc.reclaim(buffer);
        }

        // didWrap is always false at this point, so this reports whether input was consumed.
        return result.bytesConsumed() > 0 || didWrap;
    }

    /**
     * Flips the scratch into drain mode; an empty scratch goes back to its allocator instead of
     * being queued.
     */
    private void enqueueWrapScratch() {
        wrapScratch.flip();
        if (wrapScratch.hasRemaining())
            toWrite.add(wrapScratch);
        else
            wrapAlloc.reclaim(wrapScratch);
        wrapScratch = null;
    }

    /**
     * Unwraps the head of toUnwrap into unwrapScratch; plaintext reaches toApp only on
     * BUFFER_OVERFLOW or when an input buffer runs dry.
     */
    private boolean doUnwrap() throws SSLException {
        if (toUnwrap.isEmpty())
            return false;

        ByteBuffer buffer = toUnwrap.peek();

        // A fully consumed input buffer flushes the pending scratch so its plaintext becomes
        // readable without waiting for more network data.
        if (!buffer.hasRemaining()) {
            toUnwrap.remove();
            netAlloc.reclaim(buffer);
            if (unwrapScratch != null) {
                enqueueUnwrapScratch();
            }
            return true;
        }

        // Without a scratch buffer, unwrapping waits until the application reads and frees
        // buffers.
        if (unwrapScratch == null) {
            unwrapScratch = unwrapAlloc.allocate(buffer_size);
            if (unwrapScratch == null)
                return false;
        }

        SSLEngineResult result = engine.unwrap(buffer, unwrapScratch);
        switch (result.getStatus()) {
            case OK:
            case CLOSED:
                break;
            case BUFFER_OVERFLOW:
                enqueueUnwrapScratch();
                break;
            // The engine needs more bytes than the head buffer holds to finish a record; merging
            // the first two queued buffers gives it one contiguous input, e.g. 300 and 1000
            // remaining bytes become one 1300-byte buffer at the front. With only one buffer
            // queued, it falls through to the progress check and waits for more reads.
            case BUFFER_UNDERFLOW:
                // if possible, consolidate the first two buffers
                // regardless, continue
                if (toUnwrap.size() > 1) {
                    ByteBuffer first = toUnwrap.remove();
                    ByteBuffer second = toUnwrap.remove();
                    netAlloc.reclaim(first);
                    netAlloc.reclaim(second);
                    ByteBuffer joined = netAlloc.allocate(first.remaining() + second.remaining());
                    joined.put(first);
                    joined.put(second);
                    joined.flip();
                    toUnwrap.addFirst(joined);
                    return true;
                }
                break;
            default:
                throw new IllegalStateException(); // impossible states
        }

        return result.bytesConsumed() > 0 || result.bytesProduced() > 0;
    }

    /**
     * Queues the plaintext for the application and reopens SSLByteChannel.read.
     */
    private void enqueueUnwrapScratch() {
        unwrapScratch.flip();
        if (unwrapScratch.hasRemaining())
            
            {
            toApp.add(unwrapScratch);
            sslChannel.unblockRead();
        }
        else
            unwrapAlloc.reclaim(unwrapScratch);

        unwrapScratch = null;
    }

    /**
     * Returns CLOSE only when this call moved the connection from open to closing; e.g. a read
     * returning -1 yields CLOSE once, and later calls see openBefore false and return NONE.
     */
    private AbstractConnection.Action doWorkLoop() {
        // do any work available to be done
        // check for any unwrapped information that can be given to the app
        // check for any wrapped information that can be written
        boolean openBefore = !state.doClose();
        try {
            doWorkLoopImpl();

            // The application is told it can write once per blockWrite; the flag is cleared before
            // the callback so a write inside it that blocks again can re-arm it.
            if (state.appCanWrite() && state.needsWriteNotification()) {
                // notify app layer
                // hold off on asking for another write notification
                state.setNeedsWriteNotification(false);
                sslChannel.unblockWrite();
                if (notifyCanWrite() != AbstractConnection.Action.NONE) {
                    state.setDoClose();
                }
            }

            // Same pattern for reads: notifyCanRead runs once after each blockRead, once unwrapped
            // data has unblocked reading.
            if (state.appCanRead() && state.needsReadNotification()) {
                // notify app layer
                // hold off on asking for another read notification
                state.setNeedsReadNotification(false);
                sslChannel.unblockRead();
                if (notifyCanRead() != AbstractConnection.Action.NONE) {
                    state.setDoClose();
                }
            }
        }
        catch (Throwable t) {
            logger.log(Level.SEVERE, "Unrecoverable internal error occurred", t);
            state.setDoClose();
        }

        boolean closedAfter = state.doClose();
        return (openBefore && closedAfter) ? AbstractConnection.Action.CLOSE : AbstractConnection.Action.NONE;
    }

    /**
     * Each pass runs every step in a fixed order; the loop stops only after a pass where no step
     * reports work.
     */
    private void doWorkLoopImpl() throws SSLException {
        boolean cont = true;
        while (cont) {
            cont = false;
            if (doRead()) // returns boolean saying whether any work was done
                cont = true;

            if (doUnwrap()) // returns boolean saying whether any work was done
                cont = true;

            if (doWrap()) // returns boolean saying whether any work was done
                cont = true;

            if (doProcessHandshake()) // returns boolean saying whether any work was done
                cont = true;

            if (doWrite()) // returns boolean saying whether any work was done
                cont = true;
        }
    }

    public ByteChannel getByteChannel() {
        return this.sslChannel;
    }

    /**
     * canRead and canWrite track socket readiness; appCanRead and appCanWrite track whether the
     * application may proceed; the needs flags allow one callback per block. Writes start allowed,
     * reads start blocked.
     */
    private static final class State {
        private boolean canRead    = false;
        private boolean canWrite   = false;
        private boolean appCanRead = false;
        private boolean appCanWrite = true;
        private boolean needsReadNotification = true;
        private boolean needsWriteNotification = true;

        private boolean doClose = false;

        private void setCanRead(boolean canRead) {
            this.canRead = canRead;
        }

        private boolean canRead() {
            return this.canRead;
        }

        private void setCanWrite(boolean canWrite) {
            this.canWrite = canWrite;
        }

        private boolean canWrite() {
            return this.canWrite;
        }

        private void setAppCanRead(boolean appCanRead) {
            this.appCanRead = appCanRead;
        }

        private boolean appCanRead() {
            return this.appCanRead;
        }

        private void setAppCanWrite(boolean appCanWrite) {
            this.appCanWrite = appCanWrite;
        }

        private boolean appCanWrite() {
            return this.appCanWrite;
        }

        private void setNeedsWriteNotification(boolean needsWrite) {
            this.needsWriteNotification = needsWrite;
        }

        private boolean needsWriteNotification() {
            return this.needsWriteNotification;
        }

        private void setNeedsReadNotification(boolean needsRead) {
            this.needsReadNotification = needsRead;
        }

        private boolean needsReadNotification() {
            return this.needsReadNotification;
        }

        private void setDoClose() {
            this.doClose = true;
        }

        private boolean doClose() {
            return this.doClose;
        }
    }
    
    protected boolean inputClosed()
    {
        return internalConnection.inputClosed();
    }
    
    protected boolean outputClosed()
    {
        return internalConnection.outputClosed();
    }

    /**
     * Plaintext view for the subclass; stopRead and stopWrite mirror the app flags in State and
     * start the same way.
     */
    private static class SSLByteChannel<C extends SelectableChannel & ByteChannel, 
    F extends CastUtility<InputOutputCloseable, C>>
    implements ByteChannel {
        private final AbstractSSLConnection<C, F> sslConnection;
        private boolean stopRead  = true;
        private boolean stopWrite = false;

        private SSLByteChannel(AbstractSSLConnection<C, F> sslConnection) {
            this.sslConnection = sslConnection;
        }

        /**
         * Returns 0, never -1, when no plaintext is queued; the caller waits for notifyCanRead.
         */
        public int read(ByteBuffer dst) throws IOException {
            Queue<ByteBuffer> toApp = sslConnection.toApp;
            Queue<ByteBuffer> toWrap = sslConnection.toWrap;
            BoundedBufferAllocator appAlloc = sslConnection.appAlloc;
            BoundedBufferAllocator unwrapAlloc = sslConnection.unwrapAlloc;

            if (stopRead)
                return 0;

            if (toApp.isEmpty()) {
                // Blocking re-arms the read notification, so the next unwrapped data triggers
                // notifyCanRead.
                blockRead();
                return 0;
            }

            ByteBuffer src = toApp.peek();
            // Drained buffers are reclaimed and the next queued buffer is tried recursively.
            if (!src.hasRemaining()) {
                toApp.remove();
                unwrapAlloc.reclaim(src);
                return read(dst);
            }

            // Copies through a read-only view limited to count, e.g. dst with 100 free and src
            // with 250 left copies 100 and advances src to 150 left.
            int count = Math.min(dst.remaining(), src.remaining());
            ByteBuffer toRead = src.asReadOnlyBuffer();
            toRead.limit(toRead.position() + count);
            dst.put(toRead);
            src.position(src.position() + count);

            // Freed space may let unwrapping continue; this can call notifyCanRead or
            // notifyCanWrite again before read returns.
            sslConnection.doWorkLoop();

            return count;
        }

        public int write(ByteBuffer src) throws IOException {
            Queue<ByteBuffer> toApp = sslConnection.toApp;
            Queue<ByteBuffer> toWrap = sslConnection.toWrap;
            BoundedBufferAllocator appAlloc = sslConnection.appAlloc;
            BoundedBufferAllocator unwrapAlloc = sslConnection.unwrapAlloc;

            if (stopWrite)
                return 0;

            if (!src.hasRemaining())
                return 0;

            if (appAlloc == null)
                throw new IllegalStateException();

            // The data is copied so the caller may reuse src right away; a null buffer blocks
            // writing until doWrap produces output.
            ByteBuffer app = appAlloc.allocate(src.remaining());
            if (app == null) {
                blockWrite();
                return 0;
            }

            // Copies at most what the allocated buffer has room for and reports that count, so the
            // caller must retry any remainder.
            int count = Math.min(app.remaining(), src.remaining());
            ByteBuffer toWrite = src.asReadOnlyBuffer();
            toWrite.limit(toWrite.position() + count);
            app.put(toWrite);
            src.position(src.position() + count);
            app.flip();
            toWrap.add(app);

            // Runs the loop at once so the new data is wrapped and sent when the socket allows.
            sslConnection.doWorkLoop();

            return count;
        }

        /**
         * Closing goes through the connection's close(), not this view.
         */
        public boolean isOpen() { throw new UnsupportedOperationException(); }
        public void close() throws IOException { throw new UnsupportedOperationException(); }

        /**
         * Arms the read callback and stops reads until enqueueUnwrapScratch or doWorkLoop reopens
         * them.
         */
        private void blockRead() {
            sslConnection.state.setNeedsReadNotification(true);
            sslConnection.state.setAppCanRead(false);
            stopRead = true;
        }

        /**
         * Arms the write callback and stops writes until doWrap produces output.
         */
        private void blockWrite() {
            sslConnection.state.setNeedsWriteNotification(true);
            sslConnection.state.setAppCanWrite(false);
            stopWrite = true;
        }

        /**
         * Leaves needsReadNotification as is, so a callback already delivered is not repeated.
         */
        private void unblockRead() {
            sslConnection.state.setAppCanRead(true);
            stopRead = false;
        }

        private void unblockWrite() {
            sslConnection.state.setAppCanWrite(true);
            stopWrite = false;
        }
    }
}
