package oracle.ord.dicom.net.dimse;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.util.io.ByteBufferInputStream;
import oracle.ord.dicom.util.io.CompositeInputStream;
import oracle.ord.dicom.util.option.Option;

/**
 * {@code StreamingDataSet} is a specialized child of DataSet used for handling datasets
 * whose data arrives piece by piece, for example from across a network.<br>
 * <br>
 * Call {@link #getStreamingInputStream()} to get {@link InputStream} instances that read the data
 * received so far and any data added later, until the data set is marked complete or aborted.
 * Reads from such a stream may block while waiting for more data.
 */
public class StreamingDataSet extends DataSet {
    private final Logger logger = Logger.getLogger( getClass().getCanonicalName() );
    
    // The raw data; one way or another we will have to keep a reference to this
    private final List<ByteBuffer> rawData;
    
    // The queues to return streamed bytes
    private final LinkedHashSet<Stream> queues = new LinkedHashSet<Stream>();
    // Whether streaming is done
    private boolean streamingDone = false;
    // Whether or not this streaming data set has been aborted
    private boolean aborted = false;
    
    // Private initializer
    private StreamingDataSet( final List<ByteBuffer> rawData, final TransferSyntax ts,
            final Option<DicomFileMetaInformation> fileMetaInfo ) {
        super( rawData, ts, fileMetaInfo );
        this.rawData = rawData;
    }
    
    /**
     * Returns a new {@code StreamingDataSet} instance with the given initial data, transfer syntax and
     * file meta information.
     * 
     * @param rawData  The initial data as a series of ByteBuffers; further data is appended to this list
     * @param ts  The transfer syntax of the raw data
     * @param fileMetaInfo  The optional file meta information of the data
     * @return A new instance of {@code StreamingDataSet}
     */
    public static StreamingDataSet newInstance( final List<ByteBuffer> rawData, final TransferSyntax ts,
            final Option<DicomFileMetaInformation> fileMetaInfo ) {
        return new StreamingDataSet( rawData, ts, fileMetaInfo );
    }
    
    /**
     * Initializes and returns a new {@code StreamingDataSet} with an empty list of buffers and the
     * indicated transfer syntax and file meta information. Equivalent to calling
     * {@link #newInstance(List, TransferSyntax, Option)} with an empty List.
     * 
     * @param ts  The transfer syntax of the data stream
     * @param fileMetaInfo  The optional file meta information of the data stream
     */
    public static StreamingDataSet newInstance( TransferSyntax ts,
            Option<DicomFileMetaInformation> fileMetaInfo ) {
        return newInstance( new LinkedList<ByteBuffer>(), ts, fileMetaInfo );
    }
    
    /**
     * Adds the given data to the current dataset, streaming duplicates of the given buffers to all
     * current streaming {@link InputStream} instances returned by this class. The contents of the
     * buffers are not copied.
     * 
     * @param buffers  The buffers of data to add
     * @throws IllegalStateException  If the data set is already complete
     */
    public void addData( final List<ByteBuffer> buffers ) {
        synchronized( queues ) {
            if( isComplete() ) throw new IllegalStateException();
            // Add to base buffer list and copies
            for( final ByteBuffer b : buffers ) rawData.add( b.duplicate() );
            // Add to all current queues
            for( final Stream q : queues ) addBuffers( q, buffers );
        }
    }
    
    /**
     * Adds the given data to the current dataset, streaming a duplicate of the given buffer to all
     * current streaming {@link InputStream} instances returned by this class. The contents of the
     * buffer are not copied.
     * 
     * @param buffer  The buffer of data to add
     * @throws IllegalStateException  If the data set is already complete
     */
    public void addData( final ByteBuffer buffer ) {
        synchronized( queues ) {
            if( isComplete() ) throw new IllegalStateException();
            // Add to base buffer list and copy
            rawData.add( buffer.duplicate() );
            // Add to all current queues
            for( final Stream q : queues ) addBuffer( q, buffer );
        }
    }
    
    /**
     * Returns true iff data transfer is done, either by completion or by abort.
     */
    @Override
    public boolean isComplete() { synchronized( queues ) { return streamingDone; } }
    
    /**
     * Returns true iff this streaming data set has been aborted. If this streaming data set has not yet
     * been marked as complete, this method will return false.
     */
    public boolean isAborted() { synchronized( queues ) { return aborted; } }
    
    /**
     * Aborts all outstanding streams.
     */
    public void abort() {
        synchronized( queues ) {
            // Ignore if already complete
            if( isComplete() ) return;
            // Signal abort to all streams
            streamingDone = true;
            aborted = true;
            for( final Stream s : queues ) s.abort();
            queues.clear();
        }
    }
    
    /**
     * Indicates that all data has been received, and all existing <code>InputStream</code> instances
     * should reach EOF once all buffers passed to them have been read.
     */
    public void markComplete() {
        synchronized( queues ) {
            // Ignore if already complete
            if( isComplete() ) return;
            // Terminate streams
            streamingDone = true;
            for( final Stream s : queues ) s.terminate();
            queues.clear();
        }
    }
    
    /**
     * Returns a new input stream over this data set's data, including data added later by
     * {@link #addData(List)} or {@link #addData(ByteBuffer)} until the data set is complete. If the
     * data set is already complete, a plain input stream over the data is returned.<br>
     * <br>
     * Clients should call {@link InputStream#close()} when they are finished, so that the stream is
     * removed from this data set and stops receiving data.
     * 
     * @return A new streaming input stream instance representing this data set's data
     */
    public InputStream getStreamingInputStream() {
        synchronized( queues ) {
            if( isComplete() ) return super.getInputStream();
            Stream ret = newQueue();
            queues.add( ret );
            return ret;
        }
    }
    
    /**
     * Like {@link #getStreamingInputStream()}, but the stream starts with this data set's header
     * bytes.<br>
     * <br>
     * Note: See the notes under {@link #getStreamingInputStream()} regarding when to call
     * close().
     * 
     * @return A new streaming input stream instance representing this data set's header and data
     */
    public InputStream getStreamingInputStreamWithHeader() {
        synchronized( queues ) {
            if( isComplete() ) return super.getInputStreamWithHeader();
            Stream ret = newQueueWithHeader();
            queues.add( ret );
            return ret;
        }
    }
    
    /**
     * Returns a new input stream over this data set's data.
     * 
     * @return A new input stream instance, reflecting this data set's data in its entirety
     * @throws IllegalStateException  If the data set is not yet complete
     */
    @Override
    public InputStream getInputStream() {
        synchronized( queues ) {
            if( !isComplete() ) throw new IllegalStateException();
            return super.getInputStream(); // Inherit parent's
        }
    }
    
    /**
     * Returns a new input stream over this data set's header and data.
     * 
     * @return A new input stream instance, reflecting this data set's data in its entirety
     * @throws IllegalStateException  If the data set is not yet complete
     */
    @Override
    public InputStream getInputStreamWithHeader() {
        synchronized( queues ) {
            if( !isComplete() ) throw new IllegalStateException();
            return super.getInputStreamWithHeader(); // Inherit parent's
        }
    }
    
    /**
     * Returns a new Stream instance that contains all buffers received so far.<br>
     * <br>
     * SYNCHRONIZATION NOTE: Callers MUST synchronize on {@code queues} and should check for
     * completion!
     */
    private Stream newQueue() {
        final LinkedBlockingQueue<InputStream> ret = new LinkedBlockingQueue<InputStream>();
        final Stream rets = new Stream( ret );
        // Fill in the stream with the contents of this data set and return
        addBuffers( rets, rawData );
        return rets;
    }
    
    /**
     * Returns a new Stream instance that contains the header followed by all buffers received so
     * far.<br>
     * <br>
     * SYNCHRONIZATION NOTE: Callers MUST synchronize on {@code queues} and should check for
     * completion!
     */
    private Stream newQueueWithHeader() {
        final LinkedBlockingQueue<InputStream> ret = new LinkedBlockingQueue<InputStream>();
        // Create a linked list of buffers to add first
        LinkedList<ByteBuffer> header = new LinkedList<ByteBuffer>();
        // ..that we make the header
        getHeaderBytes( header );
        final Stream rets = new Stream( ret );
        // Fill in the stream with the header and then contents of this data set and return
        addBuffers( rets, header );
        addBuffers( rets, rawData );
        return rets;
    }
    
    private static void addBuffers( Stream dest, List<ByteBuffer> buffers ) {
        for ( final Iterator<ByteBuffer> iter = buffers.iterator(); iter.hasNext(); ) {
            final ByteBuffer b = iter.next();
            addBuffer( dest, b );
        }
    }
    
    private static void addBuffer( Stream dest, final ByteBuffer b ) {
        dest.addBuffer( b.duplicate() );
    }
    
    private class Stream extends CompositeInputStream {
        private final LinkedBlockingQueue<InputStream> q;
        
        private Stream( LinkedBlockingQueue<InputStream> q ) {
            super( q, true, false );
            this.q = q;
        }
        
        private void addBuffer( final ByteBuffer b ) {
            addStream( new ByteBufferInputStream( Collections.singleton( b ).iterator() ) );
        }
        
        @Override
        public void close() { cleanup(); }
        
        @Override
        public void finalize() { cleanup(); }
        
        private void cleanup() {
            synchronized( queues ) {
                // If we haven't gotten a termination signal, abort
                if( !terminated() ) abort();
                // Remove ourselves from the list of queues
                queues.remove( this );
            }
        }
    }
    
    @Override
    public String toString() {
        final StringBuilder ret = new StringBuilder();
        final boolean complete = isComplete();
        ret.append( "[ DataSet | " );
            ret.append( "length:" );
            if( !complete ) ret.append( ">=" );
            synchronized( queues ) { ret.append( getLength( rawData ) ); }
            ret.append( " | " );
            ret.append( "complete" ); ret.append( ':' ); ret.append( complete );
        ret.append( " ]" );
        return ret.toString();
    }
}
