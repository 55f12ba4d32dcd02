/*
 * Buffers bytes bound for another OutputStream in a fixed-capacity circular queue, so callers can
 * seek backwards over recently written data and overwrite it before it is flushed. It also tracks
 * the logical position and the total length written. Writes overwrite queued bytes from the buffer
 * position and append the rest past the end. When the position reaches capacity, all but the
 * newest seek-buffer bytes are sent to the target stream. m_bufferPos, m_filePointer and m_length
 * always move together through incrBufferPos and decrBufferPos, and calls are accepted only while
 * the state is OPEN.
 */
package oracle.ord.dicom.io;

import java.io.IOException;
import java.io.OutputStream;

import oracle.ord.dicom.util.CircularArrayQueue;

/**
 * Wraps an arbitrary OutputStream, providing the ability to seek within an internal
 * buffer, as well as determine the length of the written data.
 */

public class DicomSeekBufferOutputStream extends DicomOutputStream
{
    /**
     * Defaults give a 32 KiB queue, of which 8 KiB are kept after a partial flush; that kept
     * amount bounds how far back a seek can go.
     */
    private static final int BUFFER_SIZE = 1024 * 32;
    private static final int SEEK_BUFFER_SIZE = 1024 * 8;

    protected enum State {
        INVALID,
        OPEN,
        CLOSED
    }

    /**
     * Becomes OPEN at the end of the constructor and CLOSED in close; ensureOpen rejects every
     * other state.
     */
    private State m_state = State.INVALID;

    private OutputStream m_os;
    private CircularArrayQueue m_buffer;
    private long m_filePointer = 0;
    /**
     * Highest position ever reached by writing; seek never moves beyond it.
     */
    private long m_length = 0;
    /**
     * Offset of the logical position inside the queue, which is also the number of retained bytes
     * before it and so the limit for backward seeks.
     */
    private int m_bufferPos = 0;
    private int m_seekBufferSize = 0;


    public DicomSeekBufferOutputStream(OutputStream fOs) {
        this(fOs, BUFFER_SIZE, SEEK_BUFFER_SIZE);
    }

    public DicomSeekBufferOutputStream(OutputStream fOs, int buffSize) {
        this(fOs, buffSize, SEEK_BUFFER_SIZE);
    }

    public DicomSeekBufferOutputStream(OutputStream fOs, int buffSize, int seekBuffSize) {
        // The superclass is given no stream; the target is kept in m_os and reached only through
        // flushBuffer, flush and close.
        super(null);

        if (buffSize <= 0) {
            throw new IllegalArgumentException("Invalid bufferSize");
        }

        // The seek size must be below the capacity so that a partial flush removes at least one
        // byte and an exhausted buffer can always make room.
        if (seekBuffSize >= buffSize || seekBuffSize <= 0) {
            throw new IllegalArgumentException("Invalid seekBufferSize");
        }

        m_os = fOs;
        m_buffer = new CircularArrayQueue(buffSize);
        m_seekBufferSize = seekBuffSize;

        m_state = State.OPEN;
    }

    /**
     * Copy a bunch of things from the provided DicomOutputStream.
     * They are:
     *
     *      DicomObject, from getDicomObj()
     *      Scope, from getCurScope()
     *      ByteOrder, from getByteOrder()
     *      VRType, from getVRType()
     */
    public void copySettings(DicomOutputStream src) throws IOException {
        setDicomObj(src.getDicomObj());
        setCurScope(src.getCurScope());
        setByteOrder(src.getByteOrder());
        setVRType(src.getVRType());
    }

    public long length() throws IOException {
        ensureOpen();

        return m_length;
    }

    public long getFilePointer() throws IOException {
        ensureOpen();

        return m_filePointer;
    }

    public void seek(long pos) throws IOException {
        ensureOpen();

        if (pos < 0) {
            throw new IOException("Attempted to seek before the start of the stream");
        }

        // Positions past the end are clamped to the length, so seeking forward never extends the
        // stream; for example, with length 100 and pointer 40, seek(150) moves to 100.
        pos = Math.min(pos, m_length);

        long delta = m_filePointer - pos;

        if (delta == 0) {
            return;
        }
        else if (delta > 0) {
            // Backward moves are limited to bytes still in the queue: with m_bufferPos at 8192,
            // seeking back 9000 bytes fails.
            if (delta > getSeekLength()) {
                throw new IOException("Attempted to seek back out of the buffer");
            }
            decrBufferPos((int)delta);
        } else {
            incrBufferPos((int)-delta);
        }
    }

    public void truncate(long arg0) throws IOException {
        ensureOpen();

        // Always fails once the stream is known to be open.
        throw new IOException("Method not supported");
    }

    public void close() throws IOException {
        try {
            if (m_state == State.OPEN) {
                // The first close flushes every queued byte, not just those beyond the seek area; a
                // second close sees CLOSED and does nothing.
                flushBuffer(true);
            }
        } finally {
            if (m_state != State.CLOSED) {
                m_os.close();
                m_state = State.CLOSED;
            }
        }
    }

    public void flush() throws IOException {
        ensureOpen();

        // Only bytes before the current position are sent; bytes ahead of it stay queued so they
        // can still be overwritten.
        m_bufferPos -= m_buffer.remove(m_os, m_bufferPos);
        m_os.flush();
    }

    @Override
    public void write(byte[] buff) throws IOException {
        write(buff, 0, buff.length);
    }

    @Override
    public void write(byte[] buff, int off, int len) throws IOException {
        ensureOpen();

        if (buff == null) {
            throw new NullPointerException(
                "Null array reference passed to write.");
        } else if (off < 0) {
            throw new IndexOutOfBoundsException(
                "Attempted to write with negative buffer offset");
        } else if (len < 0) {
            throw new IndexOutOfBoundsException(
                "Attempted to write with negative buffer length");
        } else if (off + len > buff.length) {
            throw new IndexOutOfBoundsException(
                "Attempted write would overflow the buffer");
        } else if (len == 0) {
            return;
        }

        while(len > 0) {
            // Room is made first; each pass then overwrites queued bytes from the position and
            // appends the rest, possibly taking fewer than len when capacity is hit, and the loop
            // continues from the advanced offset.
            if (isBufferExhausted()) {
                flushBuffer(false);
            }

            int lenWritten = replaceAndAdd(m_buffer, m_bufferPos, buff, off, len);
            len -= lenWritten;
            off += lenWritten;

            incrBufferPos(lenWritten);
        }
    }

    /**
     * Returns the total bytes taken from src: the count overwritten from start plus the count
     * appended after the queued data.
     */
    private static int replaceAndAdd(CircularArrayQueue queue, int start, byte[] src, int offset, int length) {
        int replaceLen = queue.replace(start, src, offset, length);
        offset += replaceLen;
        length -= replaceLen;

        int addLen = queue.add(src, offset, length);
        return replaceLen + addLen;
    }

    private static void replaceAndAdd(CircularArrayQueue queue, int index, byte newVal) {
        try {
            // If replace rejects the index with IllegalArgumentException, the byte is appended to
            // the queue instead.
            queue.replace(index, newVal);
        }
        catch (IllegalArgumentException e) {
            queue.add(newVal);
        }
    }

    @Override
    public void write(int b) throws IOException {
        ensureOpen();

        while (isBufferExhausted()) {
            flushBuffer(false);
        }

        replaceAndAdd(m_buffer, m_bufferPos, (byte)b);
        incrBufferPos(1);
    }

    @Override
    public int getSeekLength() {
        // Bytes before the current position that are still held in the queue, hence the largest
        // allowed backward seek.
        return m_bufferPos;
    }

    private void flushBuffer(boolean isClosing) throws IOException {
        // A partial flush keeps the newest m_seekBufferSize bytes; with the defaults and a full
        // 32768-byte queue, 24576 bytes go to m_os and m_bufferPos drops from 32768 to 8192.
        int flushLen = isClosing ? m_buffer.getSize() : Math.max((m_buffer.getSize() - m_seekBufferSize), 0);

        int lenFlushed = m_buffer.remove(m_os, flushLen);
        m_bufferPos -= lenFlushed;
    }

    private void incrBufferPos(int incr) {
        // Moving forward also pushes the length out when the write goes past the previous end.
        m_bufferPos += incr;

        m_filePointer += incr;

        if (m_length < m_filePointer)
            m_length = m_filePointer;
    }

    private void decrBufferPos(int decr) {
        m_bufferPos -= decr;

        m_filePointer -= decr;
    }

    private void ensureOpen() throws IOException {
        if (m_state != State.OPEN) {
            throw new IOException("Attempted to operate on a closed stream");
        }
    }

    private int getBufferRemaining() {
        return m_buffer.getCapacity() - m_bufferPos;
    }

    private boolean isBufferExhausted() {
        return (getBufferRemaining() <= 0);
    }
}
