package oracle.ord.dicom.net.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.iface.AcceptIndication;
import oracle.ord.dicom.net.association.iface.AssociationRequest;
import oracle.ord.dicom.net.association.iface.ConnectionClosedIndication;
import oracle.ord.dicom.net.association.iface.ReleaseIndication;
import oracle.ord.dicom.net.association.iface.ReleaseRequest;
import oracle.ord.dicom.net.association.iface.ReleaseResponse;
import oracle.ord.dicom.net.association.pdu.item.ApplicationContextItem;
import oracle.ord.dicom.net.association.pdu.item.ImplementationClassUIDItem;
import oracle.ord.dicom.net.association.pdu.item.MaximumLengthItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextRQItem;
import oracle.ord.dicom.net.association.pdu.item.SopClassCommonExtendedNegotiationItem;
import oracle.ord.dicom.net.association.pdu.item.UserIdentityRQItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.ApplicationContext;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.ProtocolVersion;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.AbstractDimseServiceListener;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.dimse.DicomFileMetaInformation;
import oracle.ord.dicom.net.dimse.DicomMessage;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.net.dimse.iface.IncomingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.IncomingDicomMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingDicomMessage;
import oracle.ord.dicom.net.dimse.message.C_MOVE_RSP;
import oracle.ord.dicom.net.dimse.message.C_STORE_RQ;
import oracle.ord.dicom.net.dimse.message.C_STORE_RSP;
import oracle.ord.dicom.net.dimse.message.DimseMessage;
import oracle.ord.dicom.net.dimse.message.DimseMessageType;
import oracle.ord.dicom.util.buffer.BufferUtil;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.io.ByteBufferInputStream;
import oracle.ord.dicom.util.io.CompositeInputStream;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.SerializationUtil;
import oracle.ord.dicom.util.timer.Timer;

public class DicomImageTransferClient {
    
    private static final Logger s_logger = Logger.getLogger(DicomImageTransferClient.class.getCanonicalName());

    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    
    /**
     * Implements the {@code DicomImageSource} interface using lazily-acquired
     * resources.
     *
     * @param image {@code Lazy<InputStream>} providing the input stream for the
     *            DICOM image.
     * @return a {@code DicomImageSource} providing the relevant information
     *         drawn from the DICOM stream.
     * @throws Exception in case of error
     */
    public static DicomImageSource sourceOfStream(final Lazy<InputStream> image) throws Exception {
        // Extract information for data set
        ObjectRef<Long> headerLen_r = new ObjectRef<Long>(0L);
        final TransferSyntax ts = getTransferSyntax(image.force(), headerLen_r);
        final Long headerLen = headerLen_r.get();
        if ((ts == null) || (headerLen == null))
            throw new IllegalArgumentException();
        Map<String, String> metadata = DicomUtil.getMetadata(image.force(), ts, headerLen);
        final NumericUID sopClass = getSopClass(metadata);
        final NumericUID sopInstance = getSopInstance(metadata);
        if ((sopClass == null) || (sopInstance == null))
            throw new IllegalArgumentException();

        // Return an instance
        return new DicomImageSource() {

            @Override
            public Long getHeaderLength() {
                return headerLen;
            }

            @Override
            public TransferSyntax getTransferSyntax() {
                return ts;
            }

            @Override
            public NumericUID getSopClass() {
                return sopClass;
            }

            @Override
            public NumericUID getSopInstance() {
                return sopInstance;
            }

            @Override
            public InputStream getInputStream(boolean withHeader) throws IOException {
                InputStream ret = image.force();
                if (!withHeader)
                    DicomUtil.skipFully(ret, getHeaderLength());
                return ret;
            }
        };
    }

    /**
     * Extracts the data set information from an input stream representing a
     * file-based DICOM image. This data can be used to transfer the image to
     * storage SCPs. The resulting implementation's
     * {@code getInputStream(boolean)} method may be called only once.
     *
     * @param image an {@code InputStream} positioned at the beginning of the
     *            DICOM file
     * @return a {@code DicomImageSource} providing the relevant information
     *         drawn from the DICOM stream.
     * @throws Exception in case of error
     */
    public static DicomImageSource sourceOfStreamWithHeader(final InputStream image) throws Exception {
        ObjectRef<Long> headerLen_r = new ObjectRef<Long>(0L);
        ObjectRef<InputStream> imageNoHeader_r = new ObjectRef<InputStream>(null);
        final DicomFileMetaInformation fmi = DicomUtil.getFileMetaInformation(image, headerLen_r, imageNoHeader_r);
        final InputStream imageNoHeader = imageNoHeader_r.get();
        final List<ByteBuffer> fmi_bytes = new LinkedList<ByteBuffer>();
        final boolean serialized = SerializationUtil.serializeFully(fmi.getSerializable(), fmi_bytes, 1024 /* shouldn't serialize longer than that */);
        if (!serialized)
            throw new IllegalStateException("Unable to serialize the DICOM File Meta Information Header.");
        final long headerLen = BufferUtil.length(fmi_bytes);
        return new DicomImageSource() {

            private boolean didGetIS = false;

            @Override
            public Long getHeaderLength() {
                return headerLen;
            }

            @Override
            public TransferSyntax getTransferSyntax() {
                return fmi.getTransferSyntax();
            }

            @Override
            public NumericUID getSopClass() {
                return fmi.getSopClass();
            }

            @Override
            public NumericUID getSopInstance() {
                return fmi.getSopInstance();
            }

            @Override
            public InputStream getInputStream(boolean withHeader) throws IOException {
                if (didGetIS)
                    throw new IllegalStateException("Already retrieved InputStream");
                didGetIS = true;
                if (!withHeader) {
                    return imageNoHeader;
                } else {
                    Queue<InputStream> l = new LinkedList<InputStream>();
                    l.add(new ByteBufferInputStream(fmi_bytes.iterator()));
                    l.add(imageNoHeader);
                    return new CompositeInputStream(l, true);
                }
            }
        };
    }

    /**
     * Indicates the status of an image transfer
     */
    public static interface TransferListener {

        public void notifyTransferStatus(final C_MOVE_RSP.Status status, final NumberValue<?> remaining, final NumberValue<?> completed, final NumberValue<?> failed, final NumberValue<?> warning);
    }

    private static final ImplementationClassUID CLIENT_UID = Constants.ORACLE_DPA_UID;

    /**
     * Sends a single image to a storage SCP with a retry count of 1.
     *
     * @param dl the DimseLayer used for this send
     * @param dest the DICOM AE destination title
     * @param destaddr the remote destination potentially qualified from the
     *            DICOM AE title
     * @param ssl an {@link Option} providing an SSLContext for an SSL
     *            connection, an empty {@link Option} otherwise
     * @param authInfo {@link UserIdentityRQItem} instance containing
     *            information about the requesting user
     * @param image {@code Lazy<InputStream>} providing the input stream for the
     *            DICOM image.
     * @param t a {@link TransferListener} that receives real-time updates
     *            regarding the status of the transfer
     * @throws Exception in case of error
     */
    public static void sendImage(final DimseLayer dl, final ApplicationEntityTitle dest, final SocketAddress destaddr, final Option<SSLContext> ssl, final UserIdentityRQItem authInfo, final Lazy<InputStream> image, final TransferListener t) throws Exception {
        sendImage(dl, dest, destaddr, ssl, authInfo, image, t, 1);
    }

    public static void sendImage(final DimseLayer dl, final ApplicationEntityTitle dest, final SocketAddress destaddr, final Option<SSLContext> ssl, final UserIdentityRQItem authInfo, final Lazy<InputStream> image, final TransferListener t_in, final int maxRetryCount) throws Exception {
        TransferListener t = CleanupTransferListener.newInstance(t_in);
        // Convert image to DicomImageSource. Early termination possible.
        DicomImageSource source;
        try {
            source = sourceOfStream(image);
        } catch (Exception e) {
            // This method will definitely fail
            s_logger.log(Level.SEVERE, "Malformed DICOM image; transfer aborted", e);
            t.notifyTransferStatus(C_MOVE_RSP.Status.SubOperationError, IntegerValue.valueOf(0), IntegerValue.valueOf(0), IntegerValue.valueOf(1), IntegerValue.valueOf(0));
            return;
        }
        sendImage(dl, dest, destaddr, ssl, authInfo, source, t, maxRetryCount);
    }

    /**
     * Sends a single image to a storage SCP (with specified retry count)
     *
     * @param dl the DimseLayer used for this send
     * @param dest the DICOM AE destination title
     * @param destaddr the remote destination potentially qualified from the
     *            DICOM AE title
     * @param ssl an {@link Option} providing an SSLContext for an SSL
     *            connection, an empty {@link Option} otherwise
     * @param authInfo {@link UserIdentityRQItem} instance containing
     *            information about the requesting user
     * @param image {@link DicomImageSource} providing the relevant information
     *            for the DICOM image.
     * @param t a {@link TransferListener} that receives real-time updates
     *            regarding the status of the transfer
     * @param maxRetryCount the number of retries that the client will perform
     *            upon failure
     * @throws Exception in case of error
     */
    public static void sendImage(final DimseLayer dl, final ApplicationEntityTitle dest, final SocketAddress destaddr, final Option<SSLContext> ssl, final UserIdentityRQItem authInfo, final DicomImageSource image, final TransferListener t, final int maxRetryCount) throws Exception {
        sendImages(dl, dest, destaddr, ssl, authInfo, new SingletonDicomImageQueue(image), t, maxRetryCount);
    }

    public static interface DicomImageQueue extends Iterator<DicomImageSource> {

        public Map<AbstractSyntax, List<TransferSyntax>> getPresentationContextMap();

        public NumberValue<?> remaining();
    }

    private static class SingletonDicomImageQueue implements DicomImageQueue {

        private final DicomImageSource image;
        private boolean hasNext = true;

        private SingletonDicomImageQueue(DicomImageSource image) {
            this.image = image;
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public DicomImageSource next() {
            if (!hasNext())
                throw new NoSuchElementException();
            hasNext = false;
            return image;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Map<AbstractSyntax, List<TransferSyntax>> getPresentationContextMap() {
            AbstractSyntax as = new AbstractSyntax(image.getSopClass());
            TransferSyntax ts = image.getTransferSyntax();
            return Collections.singletonMap(as, Collections.singletonList(ts));
        }

        @Override
        public NumberValue<?> remaining() {
            return IntegerValue.valueOf(hasNext() ? 1 : 0);
        }
    }

    public static void sendImages(final DimseLayer dl, final ApplicationEntityTitle dest, final SocketAddress destaddr, final Option<SSLContext> ssl, final UserIdentityRQItem authInfo, final DicomImageQueue images, final TransferListener t_in, final int maxRetryCount) throws Exception {
        TransferListener t = CleanupTransferListener.newInstance(t_in);
        List<PresentationContextRQItem> pc_rq = new LinkedList<PresentationContextRQItem>();
        Map<PCKey, PresentationContextID> pckey_map = new HashMap<PCKey, PresentationContextID>();
        Map<NumericUID, SopClassCommonExtendedNegotiationItem> extMap = new HashMap<NumericUID, SopClassCommonExtendedNegotiationItem>();
        // Build maps
        buildMaps(images.getPresentationContextMap(), pc_rq, pckey_map, extMap);

        // Build request
        AssociationRequest req = AssociationRequest.newInstance(/* Socket address */destaddr, /* Use Protocol V1 */ProtocolVersion.DICOM_V1,
                /* Who we are talking to */dest,
                /* Use DICOM application context by default */ApplicationContextItem.newInstance(ApplicationContext.DICOM),
                /* List of transfer syntaxes to try */pc_rq,
                /* No extra user info except mandatory items */UserInfoItem.newInstance(MaximumLengthItem.newInstance(ZeroValue.instance), ImplementationClassUIDItem.newInstance(CLIENT_UID), null,
                // No asynchronous operations window negotiation
                Collections.emptyMap(), null,
                // No SCP role negotiation
                Collections.emptyMap(), extMap, authInfo, null), ssl);

        // Submit request
        final ObjectRef<Listener> listener_r = new ObjectRef<Listener>(null);

        Listener listener = new Listener(dl, t, images, pckey_map, dest, new Runnable() {

            @Override
            public void run() {
                if (maxRetryCount <= 0) {
                    long failed = listener_r.get().remaining;
                    t.notifyTransferStatus(C_MOVE_RSP.Status.SubOperationError, LongValue.valueOf(0L), LongValue.valueOf(0L), LongValue.valueOf(failed), LongValue.valueOf(0L));
                    s_logger.log(Level.WARNING, "Maximum retry count exceeded; transfer to {0} aborted", dest.getTitle());
                    return;
                }
                try {
                    sendImages(dl, dest, destaddr, ssl, authInfo, images, t, maxRetryCount - 1);
                } catch (Exception e) {
                    s_logger.log(Level.WARNING, "Image transfer failed", e);
                }
            }
        });
        listener_r.set(listener);

        dl.newAssociation(req, new Eager<>(listener));
    }

    /**
     * Fills the presentation context request items, the presentation context
     * ID map and the extended negotiation map from the available source
     * information. <b>Note: pc_rq, pc_map and extMap are out parameters.</b>
     */
    private static void buildMaps(Map<AbstractSyntax, List<TransferSyntax>> pc, List<PresentationContextRQItem> pc_rq, Map<PCKey, PresentationContextID> pc_map, Map<NumericUID, SopClassCommonExtendedNegotiationItem> extMap) {
        short pcid = 1;
        for (Map.Entry<AbstractSyntax, List<TransferSyntax>> e : pc.entrySet()) {
            AbstractSyntax as = e.getKey();
            List<TransferSyntax> ts_l = e.getValue();

            // Add extended negotiation for this abstract syntax
            SopClassCommonExtendedNegotiationItem ext = SopClassCommonExtendedNegotiationItem.newInstance(as.getUID(), Constants.DICOMProtocol.STORAGE_SERVICE_CLASS, Collections.emptyList());
            extMap.put(as.getUID(), ext);

            for (TransferSyntax ts : ts_l) {
                // The ID to be used for this particular DICOM image
                PresentationContextID id = PresentationContextID.ofShort(pcid);

                // The key to be used to map this DICOM image to this id
                PCKey key = new PCKey(as, ts);

                // A presentation context request item for this DICOM image
                PresentationContextRQItem rq = PresentationContextRQItem.newInstance(id, as, getTransferSyntaxList(ts));

                // Do the maps
                pc_map.put(key, id);
                pc_rq.add(rq); // pc_rq treated as an out parameter here
                pcid += 2;
            }
        }
    }

    /**
     * Returns a transfer syntax negotiation list that should cover most cases.
     */
    private static List<TransferSyntax> getTransferSyntaxList(TransferSyntax sourceTS) {
        if (sourceTS.equals(TransferSyntax.DICOM_DEFAULT))
            return Arrays.asList(sourceTS, TransferSyntax.EXPLICIT_VR_LITTLE_ENDIAN);
        else if (sourceTS.equals(TransferSyntax.EXPLICIT_VR_LITTLE_ENDIAN))
            return Arrays.asList(sourceTS, TransferSyntax.DICOM_DEFAULT);
        return Arrays.asList(sourceTS, TransferSyntax.EXPLICIT_VR_LITTLE_ENDIAN, TransferSyntax.DICOM_DEFAULT);
    }

    private static NumericUID getSopClass(Map<String, String> metadata) {
        String v = metadata.get("00080016");
        return (v == null) ? null : new NumericUID(v, Constants.US_ASCII);
    }

    private static NumericUID getSopInstance(Map<String, String> metadata) {
        String v = metadata.get("00080018");
        return (v == null) ? null : new NumericUID(v, Constants.US_ASCII);
    }

    private static TransferSyntax getTransferSyntax(InputStream imageFile, ObjectRef<Long> headerLen_r) throws Exception {
        try {
            return DicomUtil.getFileMetaInformation(imageFile, headerLen_r).getTransferSyntax();
        } finally {
            try {
                imageFile.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * The relevant data about a DICOM image.
     */
    public static interface DicomImageSource {

        /**
         * @return the header length, used as an offset for
         *         {@link #getInputStream(boolean) getInputStream(false)}.
         */
        public Long getHeaderLength();

        /**
         * @return the transfer syntax encoding for the given stream
         */
        public TransferSyntax getTransferSyntax();

        /**
         * @return the storage SOP Class UID for the given stream
         */
        public NumericUID getSopClass();

        /**
         * @return the storage SOP Instance UID for the given stream
         */
        public NumericUID getSopInstance();

        /**
         * @param withHeader a {@code boolean} indicating whether to set the
         *            {@code InputStream} to the beginning of the file (true) or
         *            the beginning of the data set (false).
         * @return the input stream positioned at the correct offset. If the
         *         header is to be read, reading should begin at the beginning
         *         of the file (using an offset of 0, see
         *         {@link #getHeaderLength()}) followed by data set otherwise
         *         reading of the data set should proceed starting where the
         *         header leaves off (using an offset equal to the length of the
         *         header length).
         *
         * @throws java.io.IOException on error
         */
        public InputStream getInputStream(boolean withHeader) throws IOException;
    }

    private static class PCKey {

        private final AbstractSyntax as;
        private final TransferSyntax ts;

        private PCKey(AbstractSyntax as, TransferSyntax ts) {
            this.as = as;
            this.ts = ts;
        }

        public int hashCode() {
            return as.hashCode() + ts.hashCode();
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof PCKey))
                return false;
            PCKey k = (PCKey) obj;
            return as.equals(k.as) && ts.equals(k.ts);
        }

        public static PCKey newInstance(final DicomImageSource image) {
            return new PCKey(new AbstractSyntax(image.getSopClass()), image.getTransferSyntax());
        }
    }

    private static class CleanupTransferListener implements TransferListener {

        private final Logger logger = Logger.getLogger(getClass().getCanonicalName());

        private TransferListener listener = null;
        private boolean sent = false;

        // Preserve user's information for last update...
        private Long remaining = 0L;
        private Long completed = 0L;
        private Long failed = 0L;
        private Long warning = 0L;

        private CleanupTransferListener(final TransferListener t) {
            listener = t;
        }

        public static CleanupTransferListener newInstance(final TransferListener t) {
            if (t instanceof CleanupTransferListener)
                return (CleanupTransferListener) t;
            else
                return new CleanupTransferListener(t);
        }

        @Override
        public void notifyTransferStatus(C_MOVE_RSP.Status status, final NumberValue<?> remaining, final NumberValue<?> completed, final NumberValue<?> failed, final NumberValue<?> warning) {
            synchronized (this) {
                if (sent)
                    return;
                TransferListener listener = this.listener;

                if (status != C_MOVE_RSP.Status.Pending) {
                    sent = true;
                    this.listener = null; // Clean up resources
                }

                // Save last successful update
                this.remaining = remaining.getValue().longValue();
                this.completed = completed.getValue().longValue();
                this.failed = failed.getValue().longValue();
                this.warning = warning.getValue().longValue();

                // Prevent a user-level exception from causing the code to fail here
                try {
                    listener.notifyTransferStatus(status, remaining, completed, failed, warning);
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "Error", t);
                }
            }
        }
    }

    private static class Listener extends AbstractDimseServiceListener {

        private final Logger logger = Logger.getLogger(getClass().getCanonicalName());

        private final DimseLayer dimseLayer;
        private final TransferListener transferListener;
        private final DicomImageQueue images;
        private final ApplicationEntityTitle dest;
        private final Runnable retryCont;

        private Map<PresentationContextID, TransferSyntax> negotiatedTS = Collections.emptyMap();
        private final Map<PCKey, PresentationContextID> pcKeyMap;
        private InputStream imageIn = null;

        private boolean didConnect = false;

        private long remaining = 0L;
        private long completed = 0L;
        private long failed = 0L;
        private long warning = 0L;

        private Listener(final DimseLayer dimseLayer, final TransferListener transferListener, final DicomImageQueue images, final Map<PCKey, PresentationContextID> pcKeyMap, final ApplicationEntityTitle dest, final Runnable retryCont) {
            super(dimseLayer, new LinkedBlockingQueue<>());
            this.dimseLayer = dimseLayer;
            this.transferListener = CleanupTransferListener.newInstance(transferListener);
            this.images = images;
            this.pcKeyMap = pcKeyMap;
            this.dest = dest;
            this.retryCont = retryCont;

            // Set the initial remaining to the number of images
            NumberValue<?> remaining = images.remaining();
            if (NumberCompare.compare(remaining, ZeroValue.instance) < 0)
                throw new IllegalArgumentException();
            this.remaining = remaining.getValue().longValue();
        }

        private InputStream getInputStream(final DicomImageSource image, boolean withHeader) throws IOException {
            InputStream ret = image.getInputStream(withHeader);
            imageIn = ret;
            return ret;
        }

        private void tryClose() {
            try {
                if (imageIn != null)
                    imageIn.close();
            } catch (Throwable t) {
                // NO-OP
            } finally {
                imageIn = null;
            }
        }

        private void doProcessConnectionClosedIndication(final DimseService service, final ConnectionClosedIndication msg) throws Exception {
            Long retryTimeout = 3000L;
            tryClose();

            if (!didConnect) {
                logger.log(Level.WARNING, "Connection to {0} failed; retrying send in {1}ms", new Object[] { dest.getTitle(), retryTimeout });

                dimseLayer.getTimerManager().register(retryTimeout, true, new Timer.Listener() {

                    @Override
                    public void notifyTimerExpired(Timer t, long currentTime) {
                        logger.log(Level.INFO, "Retrying image transfer to {0}", dest.getTitle());
                        retryCont.run();
                    }
                });
                return;
            }

            logger.log(Level.INFO, "DICOM association to {0} closed", dest.getTitle());

            transferListener.notifyTransferStatus(C_MOVE_RSP.Status.Success, LongValue.valueOf(0L), LongValue.valueOf(completed), LongValue.valueOf(failed + remaining), LongValue.valueOf(warning));
        }

        private void doProcessAcceptAssociationIndication(final DimseService service, final AcceptIndication msg) throws Exception {
            didConnect = true;
            if (!msg.getAccepted()) {
                logger.log(Level.WARNING, "DICOM association to {0} was rejected", dest.getTitle());
                return;
            }

            Map<PresentationContextID, TransferSyntax> pcMap = msg.getPresentationContextMap();
            if (pcMap.isEmpty())
                throw new IllegalStateException();
            negotiatedTS = pcMap;

            sendNextImage();
        }

        private void sendNextImage() throws Exception {
            if (!images.hasNext())
                return;

            tryClose();

            DicomImageSource image = images.next();
            PCKey key = PCKey.newInstance(image);
            PresentationContextID pcid = pcKeyMap.get(key);
            if (pcid == null)
                throw new IllegalStateException();
            TransferSyntax negotiatedTS = this.negotiatedTS.get(pcid);
            if (negotiatedTS == null)
                throw new IllegalStateException();

            DataSet d;
            if (image.getTransferSyntax().equals(negotiatedTS)) {
                logger.log(Level.INFO, "Transferring image with transfer syntax {0}", image.getTransferSyntax());
                d = DataSet.newInstance(getInputStream(image, false), image.getTransferSyntax());
            } else {
                logger.log(Level.INFO, "Transcoding image from {0} to {1} for transfer", new Object[] { image.getTransferSyntax(), negotiatedTS });
                try {
                    d = DataSet.newInstance(getInputStream(image, true), negotiatedTS, true);
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, "Error transcoding image", t);
                    ReleaseRequest r = ReleaseRequest.newInstance();
                    queue().add(alm(r));
                    updateTransferStatus(C_STORE_RSP.Status.Failure_NoProcess);
                    return;
                }
            }
            final DataSet ds = d;

            DimseMessage cmd = C_STORE_RQ.newInstance(image.getSopClass(), image.getSopInstance(),
                IntegerValue.valueOf(0),
                IntegerValue.valueOf(0));

            DicomMessage dmsg = DicomMessage.newInstance(cmd, ds, pcid);

            logger.log(Level.INFO, "{0} <-- {1}\n\t{2}", new Object[] { dest.getTitle(), dimseLayer.getAETitle().getTitle(), dmsg });

            queue().add(OutgoingDicomMessage.newInstance(dmsg));
        }

        private void doProcessReleaseIndication(DimseService service, ReleaseIndication msg) throws Exception {
            ReleaseResponse res = ReleaseResponse.newInstance();
            queue().add(alm(res));
        }

        private void doStop() {
            queue().clear();
        }

        private static DimseService.MessageFromApp alm(Association.MessageFromApp m) {
            return OutgoingAssociationLayerMessage.newInstance(m);
        }

        private void processAssociationMessage(DimseService service, Association.MessageToApp msg) throws Exception {
            switch (msg.getType()) {
            case ACCEPT_ASSOCIATION_INDICATION:
                doProcessAcceptAssociationIndication(service, (AcceptIndication) msg);
                break;
            case CONNECTION_CLOSED_INDICATION:
                doProcessConnectionClosedIndication(service, (ConnectionClosedIndication) msg);
                break;
            case ASSOCIATION_RELEASE_INDICATION:
                doProcessReleaseIndication(service, (ReleaseIndication) msg);
                break;
            case ASSOCIATION_RELEASE_CONFIRMATION:
                doStop();
                break;
            case ASSOCIATION_ABORT_INDICATION:
                logger.log(Level.WARNING, "Association with {0} aborted; received: {1}", new Object[] { dest.getTitle(), msg });
                doStop();
                break;
            default:
                // Ignore
                logger.log(Level.WARNING, "Ignoring incoming Association message: {0}", msg);
                break;
            }
        }

        private void updateTransferStatus(final C_STORE_RSP.Status statusReply) {
            remaining -= 1L;
            switch (statusReply) {
            case Success:
                completed += 1L;
                break;
            case Warning_Coercion:
            case Warning_NoMatch:
            case Warning_TagsDiscarded:
            case Warning_AttrList:
                warning += 1L;
                break;
            default:
                failed += 1L;
            }
            transferListener.notifyTransferStatus(C_MOVE_RSP.Status.Pending, LongValue.valueOf(remaining), LongValue.valueOf(completed), LongValue.valueOf(failed), LongValue.valueOf(warning));
        }

        private void doProcessDimse(DimseService service, DimseMessage message, PresentationContextID pcID) throws Exception {
            DimseMessageType t = message.getType();
            switch (t) {
            case C_STORE_RSP:
                if (!(message instanceof C_STORE_RSP))
                    throw new IllegalStateException();
                C_STORE_RSP rsp = (C_STORE_RSP) message;
                logger.log(Level.INFO, "{1} <-- {0}\n\t{2}", new Object[] { dest.getTitle(), dimseLayer.getAETitle().getTitle(), rsp });

                C_STORE_RSP.Status sr;
                try {
                    sr = rsp.getStatus();
                } catch (Throwable ex) {
                    logger.log(Level.WARNING, "Error retrieving C-STORE-RSP status", ex);
                    sr = C_STORE_RSP.Status.Failure_NoProcess;
                }

                final C_STORE_RSP.Status statusReply = sr;
                updateTransferStatus(statusReply);

                if (images.hasNext()) {
                    sendNextImage();
                } else {
                    ReleaseRequest r = ReleaseRequest.newInstance();
                    queue().add(alm(r));
                }
                break;

            default:
                // Ignore
                logger.log(Level.WARNING, "Ignoring incoming DIMSE message: {0}", message);
                break;
            }
        }

        private void processDicomMessage(DimseService service, DicomMessage msg) throws Exception {
            doProcessDimse(service, msg.getCommand(), msg.getPCID());
        }

        @Override
        protected void processMessage(DimseService service, DimseService.MessageToApp msg) throws Exception {
            switch (msg.getType()) {
            case INCOMING_DICOM:
                processDicomMessage(service, ((IncomingDicomMessage) msg).getMessage());
                break;
            case ASSOCIATION_LAYER_MESSAGE:
                processAssociationMessage(service, ((IncomingAssociationLayerMessage) msg).getMessage());
                break;
            default:
                // Ignore
                break;
            }
        }

        @Override
        protected boolean handleException(AbstractDimseServiceListener.State s, Throwable t) throws Exception {
            logger.log(Level.WARNING, "Error", t);
            // Send abort notice (else transfer listener won't receive status!)
            if (!sentAbort()) {
                sendAbort();
                return true;
            }
            return false;
        }

        protected void sendAbort() {
            if (sentAbort())
                return;
            try {
                transferListener.notifyTransferStatus(C_MOVE_RSP.Status.SubOperationError, LongValue.valueOf(remaining), LongValue.valueOf(completed), LongValue.valueOf(failed), LongValue.valueOf(warning));
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Error", t);
            }
            super.sendAbort();
        }
    }
}
