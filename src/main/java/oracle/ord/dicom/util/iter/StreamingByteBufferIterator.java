/*
 * Reads a channel, or an InputStream wrapped as one, in chunks and returns each chunk as a
 * read-only view. A backing buffer of bufsize bytes is shared by several chunks until it fills.
 * When a read reports end of stream, next returns one empty buffer and hasNext turns false; close
 * also ends the iteration.
 */
package oracle.ord.dicom.util.iter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Convert a {@link ReadableByteChannel} into a lazy stream of read-only {@link ByteBuffer} entries.
 */
public class StreamingByteBufferIterator implements Iterator<ByteBuffer>, Closeable {
    private static final ByteBuffer EMPTY = ByteBuffer.allocateDirect(0);
    private final ReadableByteChannel in;
    private ByteBuffer cur;
    private final int bufsize;
    private boolean done = false;

    public StreamingByteBufferIterator(final ReadableByteChannel in, final int bufsize) {
        this.in = in;
        this.bufsize = bufsize;
        // Starting with the zero-capacity EMPTY buffer makes the first next() allocate a real one.
        cur = EMPTY;
    }

    public StreamingByteBufferIterator(final InputStream in, final int bufsize) {
        this(Channels.newChannel(in), bufsize);
    }

    @Override
    public void close() throws IOException {
        done = true;
        in.close();
    }

    /**
     * Return true unless we encounter EOF.
     *
     * @return true unless we encounter EOF.
     */
    @Override
    public boolean hasNext() { return !done; }

    @Override
    public ByteBuffer next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        } else {
            if (!cur.hasRemaining()) {
                // A new buffer is allocated only once the current one is full; until then each
                // read fills the space after the bytes already handed out.
                cur = ByteBuffer.allocate(bufsize);
            }

            final int count;
            try { count = in.read(cur); }
            catch (IOException e) { throw new RuntimeException(e); }

            int res = count;
            // Only -1 ends the stream; a read of 0 bytes still returns a zero-length buffer.
            if (res == -1) { done = true; return EMPTY; }
            final ByteBuffer ret = cur.asReadOnlyBuffer();
            // Example: with bufsize 8 and a read of 3 bytes, the view is flipped to cover bytes 0
            // to 2, and cur is sliced to the last 5 bytes so that later reads don't overwrite
            // them.
            ret.flip();
            cur = cur.slice();
            return ret;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
