package oracle.ord.dicom.net.dimse;

import java.io.InputStream;

import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.dimse.message.DimseMessage;
import oracle.ord.dicom.net.dimse.message.DimseMessageType;
import oracle.ord.dicom.net.message.AbstractMessage;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * A complete DICOM message, consisting of a command dataset and an optional data dataset.
 */
public class DicomMessage extends AbstractMessage<DimseMessageType> {
    private final DimseMessage command;  // The command dataset
    private final Option<DataSet> data;  // The data dataset, if present
    private final PresentationContextID pcID;  // The presentation context ID
    
    private DicomMessage( DimseMessage command, Option<DataSet> data, PresentationContextID pcID ) {
        super( command.getType() );
        this.command = command;
        this.data = data;
        this.pcID = pcID;
    }
    
    /**
     * Initializes a new instance of a DicomMessage with the given command and data datasets, and the
     * given presentation context ID.
     * 
     * @param command  The command message as a DIMSE message
     * @param data  The data dataset as a raw data stream
     * @param pcID  The presentation context ID
     * @return A new DicomMessage instance with the given values
     */
    public static DicomMessage newInstance( DimseMessage command, InputStream data,
            PresentationContextID pcID ) {
        return newInstance( command, DataSet.newInstance( data, null ), pcID );
    }
    
    /**
     * Initializes a new instance of a DicomMessage with the given command and data datasets, and the
     * given presentation context ID.
     * 
     * @param command  The command message as a DIMSE message
     * @param data  The data dataset as a DataSet
     * @param pcID  The presentation context ID
     * @return A new DicomMessage instance with the given values
     */
    public static DicomMessage newInstance( DimseMessage command, DataSet data,
            PresentationContextID pcID ) {
        return new DicomMessage( command, new Option<DataSet>( data ), pcID );
    }
    
    /**
     * Initializes a new instance of a DicomMessage with the given command dataset, no data dataset,
     * and the given presentation context ID.
     * 
     * @param command  The command message as a DIMSE message
     * @param pcID  The presentation context ID
     * @return A new DicomMessage instance with the given values
     */
    public static DicomMessage newInstance( DimseMessage command, PresentationContextID pcID ) {
        return new DicomMessage( command, Option.<DataSet>getNone(), pcID );
    }
    
    /**
     * Returns the presentation context ID for the message.
     * 
     * @return The presentation context ID for the message
     */
    public PresentationContextID getPCID() { return pcID; }
    
    /**
     * Returns the DIMSE message type of the message's command dataset.
     * 
     * @return The DIMSE message type of the message's command dataset
     */
    @Override
    public DimseMessageType getType() { return command.getType(); }
    
    /**
     * Returns the DIMSE command dataset.
     * 
     * @return The DIMSE command dataset
     */
    public DimseMessage getCommand() { return command; }
    
    /**
     * Returns <code>true</code> iff the message has a data dataset.
     * 
     * @return <code>true</code> iff the message has a data dataset
     */
    public boolean hasData() { return !data.isNone(); }
    
    /**
     * Returns the data dataset for the message. If the message does not have a data dataset, the
     * behavior of this method is undefined.
     * 
     * @return The data dataset for the message
     */
    public DataSet getData() { return data.getValue(); }
    
    /**
     * Returns <code>true</code> iff the message is complete. A message is complete iff it does not have a
     * data dataset, or it has a non-streaming data dataset, or it has a streaming data dataset that is
     * done being streamed (including one that has been aborted).
     * 
     * @return <code>true</code> iff the message is complete
     */
    public boolean isComplete() {
        if( !hasData() ) return true;
        DataSet ds = getData();
        if( !(ds instanceof StreamingDataSet) ) return true;
        StreamingDataSet sds = (StreamingDataSet)ds;
        return sds.isComplete();
    }
    
    /**
     * Returns the data dataset for the message, assuming the message has a streaming data dataset.
     * 
     * @return The streaming data dataset for the message
     * @throws IllegalStateException  If the data dataset is not a streaming data dataset
     */
    public StreamingDataSet getStreamingData() {
        DataSet ds = getData();
        if( !(ds instanceof StreamingDataSet) ) throw new IllegalStateException();
        return (StreamingDataSet)ds;
    }
    
    /**
     * Returns the serializable version of the message. Always throws UnsupportedOperationException.
     * 
     * @return The serializable version of the message
     */
    @Override
    public ByteBufferSerializable getSerializable() { throw new UnsupportedOperationException(); }
    
    /**
     * Returns a String representative of the message.
     * 
     * @return A String representative of the message
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append( "[ DicomMessage | " );
            ret.append( "pcID" ); ret.append( ':' ); ret.append( pcID.toString() ); ret.append( " | " );
            ret.append( command.toString() ); ret.append( " | " );
            ret.append( "data" ); ret.append( ':' ); ret.append( data.toString() );
        ret.append( " ]" );
        return ret.toString();
    }
}
