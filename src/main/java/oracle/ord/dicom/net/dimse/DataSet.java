package oracle.ord.dicom.net.dimse;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.client.DicomObjectService;
import oracle.ord.dicom.net.association.pdu.item.PresentationDataValueItem;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.util.buffer.BufferPartitioner;
import oracle.ord.dicom.util.io.ByteBufferInputStream;
import oracle.ord.dicom.util.io.IOUtil;
import oracle.ord.dicom.util.io.SeekableByteBufferOutputStream;
import oracle.ord.dicom.util.iter.NullIterator;
import oracle.ord.dicom.util.iter.StreamingByteBufferIterator;
import oracle.ord.dicom.util.list.StreamingList;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.serialization.SerializationUtil;

public class DataSet {
    private static final Logger s_logger = Logger.getLogger(DataSet.class.getCanonicalName());
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    
    private final List<ByteBuffer> rawData;
    private final Option<DicomFileMetaInformation> fileMetaInfo;
    private final TransferSyntax  ts;

    DataSet(List<ByteBuffer> rawData, TransferSyntax ts, Option<DicomFileMetaInformation> fileMetaInfo) {
        this.rawData      = rawData;
        this.ts           = ts;
        this.fileMetaInfo = fileMetaInfo;
    }

    public static DataSet newInstance(List<ByteBuffer> rawData, TransferSyntax ts, Option<DicomFileMetaInformation> fileMetaInfo) {
        return new DataSet(rawData, ts, fileMetaInfo);
    }

    public static DataSet newInstance(List<ByteBuffer> rawData, TransferSyntax ts) {
        return newInstance(rawData, ts, Option.<DicomFileMetaInformation> getNone());
    }

    public static DataSet newInstance(InputStream rawData, TransferSyntax ts) {
        return newInstance(new StreamingList(new StreamingByteBufferIterator(rawData, 1024) {
            @Override
            protected void finalize() throws Throwable {
                IOUtil.safeClose(this);
                super.finalize();
            }
        }), ts);
    }
    
    public static DataSet newInstance(InputStream rawData, TransferSyntax ts, boolean transcode){
        if(transcode)
        {
            try
            {
                //write to a list of bytebuffers                                
                SeekableByteBufferOutputStream out = new SeekableByteBufferOutputStream(102400000);
                
                DicomObjectService svc = new DicomObjectService(IOUtil.<InputStream>autoClose(rawData), false);
                //the autoClose guarantees that the svc owns the inputstream and can use it as it sees fit
                svc.convert(ts.getUID().toString(), out, true);
                out.close();
                
                ByteBufferInputStream source = new ByteBufferInputStream(out.getBuffer().iterator());

                return newInstance(source, ts);
            }
            catch (Exception e)
            {
                s_logger.log(Level.WARNING, "Error transcoding image!", e);
                throw new IllegalStateException(e);
            }            
        }
        else return newInstance(rawData, ts);
    }
    
    /**
     * Whether this DataSet holds all of the data sent by the remote system.
     * 
     * @return Whether this data is complete or not.
     */
    public boolean isComplete() {
        return true;
    }

    /**
     * Obtain the {@link TransferSyntax} used in the data, if dataSet holds serialized data
     * 
     * @return the TransferSyntax used
     */
    public TransferSyntax getTransferSyntax() {
        return ts;
    }

    /**
     * Whether this DataSet holds the File Meta Information header, typically used
     * for files on disk
     * @return Whether this Data set holds file meta information
     */
    public boolean hasFileMetaInfo() {
        return !fileMetaInfo.isNone();    
    }
    
    /**
     * The DICOM File Meta info that can be associated with the underlying 
     * data set. This information is commonly only found in file on disk based data
     * sets
     * 
     * @return The file meta information object.
     */
    public DicomFileMetaInformation getFileMetaInfo() {
        return fileMetaInfo.getValue();    
    }


    /**
     * Obtain the underlying data (as a list of ByteBuffer).
     * 
     * @return The list of ByteBuffers holding the data
     */
    public List<ByteBuffer> getBytes() {
        return rawData;
    }

    /**
     * Obtain the underlying data (as a list of ByteBuffer) with header.
     * The returned list is a copy and simulates a file with its header and DicomDataObject
     * 
     * @return The list of ByteBuffers holding the data
     */
    public List<ByteBuffer> getBytesWithHeader() {
        List<ByteBuffer> l = new LinkedList();
        getHeaderBytes(l);
        l.addAll(rawData);
        return l;
    }

    void getHeaderBytes(List<ByteBuffer> l) {
        boolean res = SerializationUtil.serializeFully(fileMetaInfo.getValue().getSerializable(), l, 1024);
        if (!res) {
            throw new IllegalStateException();
        }
    }

    
    private static final Iterator<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> 
        emptyPDVIs = new NullIterator<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>>();

    public Iterator<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> getPDVIs(List<PresentationDataValueItem<ArrayList<ByteBuffer>>> cmd, final PresentationContextID pcID, NumberValue<?> maxLen){
        return getPDVIs(getBytes(), cmd, pcID, maxLen, true);
    }

    
    protected static Iterator<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>> getPDVIs(List<ByteBuffer> bytes, List<PresentationDataValueItem<ArrayList<ByteBuffer>>> cmd, final PresentationContextID pcID, final NumberValue<?> maxLen, final boolean isLast){
        final boolean useFirst;
        Iterator<ByteBuffer> source = bytes.iterator();
        final NumberValue<?> cmd_len = pdvi_length(cmd);
        final NumberValue<?> first_limit = NumberUtil.subtract(maxLen, cmd_len);
        useFirst = NumberCompare.compare(first_limit, ZeroValue.instance) > 0;
        Iterator<PDVPartition> factory = new Iterator<PDVPartition>(){
            private NumberValue<?> limit = useFirst ? first_limit : maxLen;
            @Override public boolean hasNext() { return true; }
            @Override public void remove() { throw new UnsupportedOperationException(); }
            @Override public PDVPartition next() {
                PDVPartition ret = new PDVPartition(limit, isLast, pcID);
                limit = maxLen;
                return ret;
            }};

        final Iterator<PDVPartition> iter = BufferPartitioner.partition(source, factory);
        if(!iter.hasNext()) return emptyPDVIs;
        if(useFirst)
        {
            PDVPartition partition = iter.next();
            boolean last = !iter.hasNext();
            cmd.add(partition.toPDV(last));
            if(last) return emptyPDVIs; // cmd filled the whole thing

        }
        return new Iterator<List<PresentationDataValueItem<ArrayList<ByteBuffer>>>>() {

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public List<PresentationDataValueItem<ArrayList<ByteBuffer>>> next() {
                PDVPartition partition = iter.next();
                boolean last = ! iter.hasNext();
                return Collections.singletonList(partition.toPDV(last));
            }

            @Override public void remove() {throw new UnsupportedOperationException();}
        };
    }
    
    
    /**
     * Get an inputstream over the data
     */
    public InputStream getInputStream() {
        return getInputStream(rawData.iterator());
    }

    /**
     * Get an inputstream over the data, with header
     */
    public InputStream getInputStreamWithHeader() {
        return getInputStream(getBytesWithHeader().iterator());
    }

    private static InputStream getInputStream(Iterator<ByteBuffer> iter) {
        return new ByteBufferInputStream(iter);
    }

    protected static int getLength(List<ByteBuffer> bufs) {
        Iterator<ByteBuffer> iter = bufs.iterator();
        int ret = 0;
        while(iter.hasNext()) {
            ByteBuffer buf = iter.next();
            ret += buf.limit();
        }
        return ret;
    }
    
    private static NumberValue<?> pdvi_length(List<PresentationDataValueItem<ArrayList<ByteBuffer>>>  pdv){
        NumberValue<?> ret = IntegerValue.valueOf(0);
        Iterator<PresentationDataValueItem<ArrayList<ByteBuffer>>> iter = pdv.iterator();
        while(iter.hasNext()) {
            ret = NumberUtil.add(ret, iter.next().getSize());
        }
        
        return ret;
    }
    
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append( "[ DataSet | length:");
        ret.append(getBytes() instanceof StreamingList ? "?" : getLength(getBytes()));
        ret.append(" | ");
        ret.append("complete:");
        ret.append(isComplete());
        ret.append(" ]");
        return ret.toString();
    }
}
