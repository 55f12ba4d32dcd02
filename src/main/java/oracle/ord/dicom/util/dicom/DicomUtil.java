/*
 * Reads the file meta information at the head of a DICOM stream and reports the offset where the
 * dataset begins, which the dataset helpers then skip to before parsing. Parsed datasets become
 * maps keyed by 8-digit hex tags, with sequences as nested lists of maps and multi-valued
 * attributes as backslash-joined MultiValue views. In the other direction, datasets are built from
 * such maps by first encoding one zero-length element per key and then letting the dataset fill in
 * the values. The helpers that parse a dataset close the stream they are given in finally, whether
 * parsing succeeds or fails.
 */
package oracle.ord.dicom.util.dicom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.client.DICOMDatasetParser;
import oracle.ord.dicom.client.DicomServiceException;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtSQ;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.dimse.DataTag;
import oracle.ord.dicom.net.dimse.DicomFileMetaInformation;
import oracle.ord.dicom.obj.DICOMDataset;
import oracle.ord.dicom.util.io.ByteBufferInputStream;
import oracle.ord.dicom.util.io.CompositeInputStream;
import oracle.ord.dicom.util.io.IOUtil;
import oracle.ord.dicom.util.ref.ObjectRef;

public class DicomUtil {
    private static final Logger s_logger = Logger.getLogger(DicomUtil.class.getCanonicalName());

    public static enum InstanceAvailability {
        ONLINE, UNAVAILABLE, NEARLINE;

        /**
         * Always equal to the constant's own name, as set in the constructor.
         */
        public final String value;
        private InstanceAvailability() { this.value = name(); }
    }

    /**
     * Lets a multi-valued attribute be used as its backslash-joined string while still giving the
     * separate values.
     */
    public static interface MultiValue extends CharSequence {
        public List<String> values();
    }

    public static DicomFileMetaInformation getFileMetaInformation(InputStream imageFile, ObjectRef<Long> rem_r) throws Exception {
        return getFileMetaInformation(imageFile, rem_r, null);
    }

    /**
     * On return rem_r holds the stream offset of the first byte after the meta information, and
     * rest_r, if given, receives a stream that starts at that same byte.
     */
    public static DicomFileMetaInformation getFileMetaInformation(InputStream imageFile, ObjectRef<Long> rem_r,
                                                                  final ObjectRef<InputStream> rest_r) throws Exception {
        class Reader {
            /**
             * The parser may hand back, through bufr, a buffer it has not finished with; the loop
             * feeds it again until add reports completion. A null or empty buffer means more input
             * is needed, signalled by returning null. On completion, the bytes left in the
             * returned buffer are the ones that belong to the dataset, not to the meta
             * information.
             */
            private DicomFileMetaInformation parseFully(DicomFileMetaInformation.Parser parser, ByteBuffer buf, ObjectRef<Long> rem_r) throws Exception {
                final ObjectRef<DicomFileMetaInformation> ret = new ObjectRef<DicomFileMetaInformation>(null);
                final ObjectRef<ByteBuffer> bufr = new ObjectRef<ByteBuffer>(buf);
                for(;;) {
                    final ByteBuffer b = bufr.get();
                    if(b == null || !b.hasRemaining())
                        return null;

                    // Cleared before each call, so a non-null value afterwards can only come from
                    // the parser.
                    bufr.set(null);

                    if(parser.add(b, ret, bufr))
                        break;
                }

                final ByteBuffer rem = bufr.get();
                rem_r.set((rem == null) ? 0l : (long)rem.remaining());                
                return ret.get();
            }

            /**
             * The last rem bytes of b were read from the channel but not consumed, so they are
             * replayed from a duplicate of b before the rest of the image stream. A duplicate
             * shares the bytes but leaves b's own position untouched.
             */
            private InputStream getRemainingStream(ByteBuffer b, long rem, InputStream image) {
                if(rem <= 0)
                    return image;

                final ByteBuffer unread = b.duplicate();
                unread.position(unread.limit() - (int)rem);
                final Queue<InputStream> l = new LinkedList<InputStream>();
                l.add(new ByteBufferInputStream(Collections.singletonList(unread).iterator()));
                l.add(image);
                return new CompositeInputStream(l, true);
            }
        }

        final Reader reader = new Reader();
        final DicomFileMetaInformation.Parser parser = new DicomFileMetaInformation.Parser();
        InputStream in = imageFile;        
        final ReadableByteChannel fchan = Channels.newChannel(in);
        // Input is pulled through the channel at most 16 bytes at a time, so the read never goes
        // far past the end of the meta information.
        final ByteBuffer b = ByteBuffer.allocate(16);
        long position = 0;
        DicomFileMetaInformation meta;
        do {
            int res = fchan.read(b);
            if(res < 0) throw new IllegalStateException("Unexpected EOF!");
            position += res;
            b.flip();
            rem_r.set(0l); 
            meta = reader.parseFully(parser, b, rem_r);
        } while(meta == null);

        // Subtracting the unconsumed tail gives the true end of the meta information: for example,
        // 160 bytes read with 6 left over gives offset 154.
        final long rem = rem_r.get(), pos = position - rem;
        rem_r.set(pos);

        if(rest_r != null)
            rest_r.set(reader.getRemainingStream(b, rem, Channels.newInputStream(fchan)));

        return meta;
    }

    /**
     * Skips count bytes, reading where skip makes no progress; stops early only at the end of the
     * stream. Returns the number of bytes skipped.
     */
    public static long skipFully(InputStream in, long count) throws IOException {
        long toSkip = count;
        while(toSkip > 0) {
            long n = in.skip(toSkip);
            if(n <= 0) {
                // A single read tells a stalled skip apart from the end of the stream, and the
                // byte it returns is counted as skipped.
                if(in.read() < 0) break;
                n = 1;
            }
            toSkip -= n;
        }
        return count - toSkip;
    }

    /**
     * pos is normally the offset reported by getFileMetaInformation, and the transfer syntax UID
     * tells the parser how to decode the elements.
     */
    public static Map<String, String> getMetadata(InputStream in, TransferSyntax ts, long pos) throws Exception {
        try {
            skipFully(in, pos);
            final DICOMDatasetParser p = new DICOMDatasetParser();
            final Map<String, String> ret = p.parseDataset(in, ts.getUID().toString());
            return ret;
        }
        finally {
            try { in.close(); } catch(Throwable t) {}
        }
    }

    public static Map<String, Object> getMetadataWithSQ(InputStream in, TransferSyntax ts, long pos) throws Exception {
        return getMetadataWithSQ(new DICOMDatasetParser(), in, ts, pos);
    }

    /**
     * The caller may pass its own parser; the dataset it builds is read back from it after
     * parsing.
     */
    public static Map<String, Object> getMetadataWithSQ(DICOMDatasetParser p, InputStream in, TransferSyntax ts, long pos) throws Exception {
        try {
            in.skip(pos);
            p.parseDataset(in, ts.getUID().toString());                
            final DICOMDataset ds = p.getDataset();
            return getAllMetadata(ds);
        }
        finally {
            try { in.close(); } catch(Throwable t) {}
        }
    }

    /**
     * Keys are hex tag strings in a TreeMap, so entries come out sorted by tag. Attributes whose
     * item count or value cannot be read are logged and left out rather than failing the whole
     * dataset.
     */
    private static Map<String, Object> getAllMetadata(DicomDataSet ds) throws Exception {
        final Map<String, Object> metadata = new TreeMap<String, Object>();
        for(DicomAttrTag tag : ds.getAllAttrTags(false)) {
            final String name = tag.getAttrTagInHex();
            final DicomAttrValue value = ds.getAttrValue(tag, false);
            final int value_vm;
            try { value_vm = value.getNumItems(); }
            catch(Throwable t) {
                s_logger.log(Level.WARNING, "Error retrieving value VM for DICOM tag: " + name, t);
                continue;
            }

            final DicomDt dtValue = value.getValue();
            if(dtValue instanceof DicomDtSQ) {
                final DicomDtSQ sq = (DicomDtSQ)dtValue;
                final List<Map<String,Object>> l = new LinkedList<Map<String,Object>>();
                // Sequence items are fetched from index 1 until getDataset returns null. An
                // exception also ends the walk, keeping the items already gathered, and each item
                // is flattened by the same method recursively.
                int i = 1;
                try {
                    for(DicomDataSet sqDS = null; (sqDS = sq.getDataSet(i)) != null; i++)
                        l.add(getAllMetadata(sqDS));
                } catch(Throwable t) {}
                metadata.put(name, l);
            } else {                
                if(value_vm > 1) {
                    final String[] value_arr;
                    try { value_arr = value.getStringArrayValue(); }
                    catch(Throwable t) {
                        s_logger.log(Level.WARNING, "Error retrieving value for DICOM array tag: " + name, t);
                        continue;
                    }
                                        
                    // Values are joined with a backslash: for example, the values A and B become
                    // the string A\B, while values() still returns both.
                    final StringBuilder res = new StringBuilder();
                    String sep = "";
                    for(String v : value_arr) {                        
                        res.append(sep);
                        res.append(v);
                        sep = "\\";
                    }
                    final String combined = res.toString();
                    final MultiValue multiValue;
                    metadata.put(name, multiValue = new MultiValue() {
                        public List<String> values() {
                            return Arrays.asList(value_arr);
                        }
                        
                        public char charAt(int i) {
                            return combined.charAt(i);
                        }
                        
                        public int length() {
                            return combined.length();
                        }
                        
                        public CharSequence subSequence(int s, int e) {
                            return combined.subSequence(s, e);
                        }

                        public String toString() {
                            return combined;
                        }
                    });
                } else {
                    // With at most one value, only the first one is fetched, as a plain string.
                    try { metadata.put(name, value.getStringValue(1)); }
                    catch(Throwable t) {
                        s_logger.log(Level.WARNING, "Error retrieving value for DICOM tag: " + name, t);
                        continue;
                    }
                }
            }
        }

        return metadata;
    }

    public static DICOMDataset getDataset(InputStream in, TransferSyntax ts, long pos) throws Exception {
        try {
            in.skip(pos);
            final DICOMDatasetParser p = new DICOMDatasetParser();
            p.parseDataset(in, ts.getUID().toString());
            return p.getDataset();
        }
        finally {
            try { in.close(); } catch(Throwable t) {}
        }
    }

    /**
     * Byte order within each entry follows the entry layout below, and the order of the entries
     * follows the iteration order of the set. The array starts zeroed, so advancing the position
     * by 4 leaves a zero length.
     */
    private static byte[] emptyDatasetBytes(final Set<String> tags) {
        final byte[] bytes = new byte[tags.size() * 8];

        // each entry: group and element in little endian, followed by a zero 4-byte length
        class TagWriter {
            private final ByteBuffer b = ByteBuffer.wrap(bytes);
            private void init() {
                for(String tag : tags) {
                    writeTag(tag);
                    b.position(b.position() + 4);
                }
            }

            /**
             * Expects 8 hex digits, group then element; any other length is rejected, and a
             * non-hex digit makes Short.valueOf throw NumberFormatException.
             */
            private void writeTag(String tag) {
                if(tag.length() != 8)
                    throw new IllegalArgumentException();

                // For the tag 00100010 this writes the bytes 10 00 10 00.
                b.put((byte) (Short.valueOf(tag.substring(2,4), 16) & 0xff));
                b.put((byte) (Short.valueOf(tag.substring(0,2), 16) & 0xff));
                b.put((byte) (Short.valueOf(tag.substring(6,8), 16) & 0xff));
                b.put((byte) (Short.valueOf(tag.substring(4,6), 16) & 0xff));
            }
        }

        new TagWriter().init();
        return bytes;
    }

    /**
     * The skeleton is always parsed as DICOM_DEFAULT. For any other transfer syntax its elements
     * are copied into a new dataset declared with that syntax, and any parse failure is rethrown
     * unchecked.
     */
    public static DICOMDataset emptyDataset(Set<String> tags, TransferSyntax ts) {
        final byte[] bytes = emptyDatasetBytes(tags);
        try {
            final DICOMDataset res = getDataset(new ByteArrayInputStream(bytes), TransferSyntax.DICOM_DEFAULT, 0l);
            if(TransferSyntax.DICOM_DEFAULT.equals(ts)) return res;
            final DICOMDataset ret = new DICOMDataset(ts.getUID().toString());
            ret.setInputStream(null);
            ret.supplementWith(res);
            return ret;
        }
        catch(Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Each key of metadata must be an 8-digit hex tag, since the keys become the elements of the
     * skeleton dataset.
     */
    public static DICOMDataset newDataset(Map<String,String> metadata) throws DicomException, DicomServiceException, IOException {
        return newDataset(metadata, TransferSyntax.DICOM_DEFAULT);
    }

    public static DICOMDataset newDataset(Map<String,String> metadata, TransferSyntax ts) throws DicomException, DicomServiceException, IOException {
        final DICOMDataset ret = emptyDataset(metadata.keySet(), ts);
        ret.updateMetadata(metadata);
        return ret;
    }

    public static DICOMDataset newDatasetWithSQ(Map<String,Object> metadata) throws DicomException, DicomServiceException, IOException {
        return newDatasetWithSQ(metadata, TransferSyntax.DICOM_DEFAULT);
    }

    public static DICOMDataset newDatasetWithSQ(Map<String,Object> metadata, TransferSyntax ts) throws DicomException, DicomServiceException, IOException {
        final DICOMDataset ret = emptyDataset(metadata.keySet(), ts);
        // Unlike newDataset, values may be nested lists of maps, which are handed on to
        // updateMetadataSQ.
        ret.updateMetadataSQ(metadata, true);
        return ret;
    }

    public static enum Modality {
        AS,
        AU,
        BI,
        CD,
        CF,
        CP,
        CR,
        CS,
        CT,
        DD,
        DG,
        DM,
        DS,
        DX,
        EC,
        ECG,
        EPS,
        EM,
        ES,
        FA,
        FS,
        GM,
        HC,
        HD,
        IO,
        IVUS,
        KO,
        LP,
        LS,
        MA,
        MG,
        MR,
        MS,
        NM,
        OCT,
        OP,
        OPM,
        OPR,
        OPV,
        OT,
        PR,
        PT,
        PX,
        RD,
        REG,
        RF,
        RG,
        RP,
        RS,
        RT,
        RTDOSE,
        RTIMAG,
        RTIMAGE,
        RTPLAN,
        RTRECORD,
        RTSTRUCT,
        SC,
        SEG,
        SM,
        SMR,
        SR,
        ST,
        TG,
        US,
        VF,
        VL,
        XA,
        XC
    }

    /**
     * The tag is looked up in the same 8-digit hex form that the metadata maps use. An absent tag
     * gives null, while a code not listed in Modality makes valueOf throw
     * IllegalArgumentException.
     */
    public static Modality getModality(Map<String,String> metadata) {
        final String m = metadata.get("00080060");
        if(m == null) return null;
        return Modality.valueOf(m);
    }

    /**
     * Reads the SOP Class UID attribute, tag (0008,0016), as US-ASCII.
     */
    public static NumericUID getSopClass(Map<String,String> metadata) {
        final String s = metadata.get("00080016");
        if(s == null) return null;
        return new NumericUID(s, Constants.US_ASCII);
    }

    /**
     * Reads the SOP Instance UID attribute, tag (0008,0018), as US-ASCII.
     */
    public static NumericUID getSopInstance(Map<String,String> metadata) {
        final String s = metadata.get("00080018");
        if(s == null) return null;
        return new NumericUID(s, Constants.US_ASCII);
    }

    public static Map<String, Object> getSearchMetadata(DICOMDatasetParser parser, DataSet data_set) throws Exception {
        // The data set stream holds no meta information, so parsing starts at offset 0 with the
        // data set's own transfer syntax.
        final Map<String, Object> metadata = getMetadataWithSQ(parser, IOUtil.autoClose(data_set.getInputStream()), data_set.getTransferSyntax(), 0);

        // Both tags are removed from the result, so they never appear among the returned search
        // attributes.
        metadata.remove(DataTag.SpecificCharacterSet.stringValue());
        metadata.remove(DataTag.RetrieveAETitle.stringValue());

        return metadata;
    }
}
