/*
 * Adapts a SocketChannel to the InputOutputCloseable interface through one shared converter. Each
 * cast returns a new wrapper that keeps no state of its own: the shutdown queries and calls go
 * straight to the channel's socket, and close closes the channel itself.
 */
package oracle.ord.dicom.util.io;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import oracle.ord.dicom.util.cast.CastUtility;

/**
 * A {@link CastUtility} that can create an {@link InputOutputCloseable} view of a {@link SocketChannel}.
 */
public class SocketChannelToIOCloseable implements CastUtility<InputOutputCloseable, SocketChannel> {
    /**
     * Shared instance; the constructor is private, so callers use this object rather than creating
     * their own.
     */
    public static final SocketChannelToIOCloseable instance = new SocketChannelToIOCloseable();

    private SocketChannelToIOCloseable() { }

    @Override
    public InputOutputCloseable cast(final SocketChannel c) {
        return new InputOutputCloseable() {
            @Override public boolean isInputShutdown() { return c.socket().isInputShutdown(); }
            @Override public boolean isOutputShutdown() { return c.socket().isOutputShutdown(); }
            @Override public void shutdownInput() throws IOException {
                c.socket().shutdownInput();
            }
            @Override public void shutdownOutput() throws IOException { c.socket().shutdownOutput(); }
            @Override public void close() throws IOException { c.close(); }
        };
    }
}
