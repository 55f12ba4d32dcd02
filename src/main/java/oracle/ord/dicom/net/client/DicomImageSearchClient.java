package oracle.ord.dicom.net.client;

import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.ord.dicom.client.DICOMDatasetParser;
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
import oracle.ord.dicom.net.association.pdu.item.ImplementationVersionNameItem;
import oracle.ord.dicom.net.association.pdu.item.MaximumLengthItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextRQItem;
import oracle.ord.dicom.net.association.pdu.item.UserIdentityRQItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.client.support.SearchMacro;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.ApplicationContext;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
import oracle.ord.dicom.net.datatype.ImplementationVersionName;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.ProtocolVersion;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.AbstractDimseServiceListener;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.dimse.DicomMessage;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.net.dimse.iface.IncomingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.IncomingDicomMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingDicomMessage;
import oracle.ord.dicom.net.dimse.message.C_FIND_RQ;
import oracle.ord.dicom.net.dimse.message.C_FIND_RSP;
import oracle.ord.dicom.net.dimse.message.DimseMessage;
import oracle.ord.dicom.net.dimse.message.DimseMessageType;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.option.Option;

/**
 * Client implementation of the DICOM Query (C-FIND) service, optionally
 * followed by retrieval of the matched images.
 */
public class DicomImageSearchClient
{
    private static final ImplementationClassUID CLIENT_UID = Constants.ORACLE_DPA_UID;
    private static final ImplementationVersionName CLIENT_VERSION = new ImplementationVersionName("OracleDPA_12.1", Constants.US_ASCII);


    /**
     *<p> The Query/Retrieve Information Model - FIND SOP Classes defines the following levels:
     *    <br>- PATIENT,
     *    <br>- STUDY,
     *    <br>- SERIES and
     *    <br>- IMAGE.</p>
     *<br><p>
     * This class defines those levels and the required (mandatory) and optional attributes
     * that may (and should) be used in every level.
     *</p>
     */
    public enum SearchLevel {
        PATIENT("00100020",
                new String[] {
            "00100010"        // Patient's Name
                },
                new String[] {
             "00100021",        // Issuer of Patient ID
             "00081120",        // Referenced Patient Sequence
             "00081150",        // Referenced SOP Class UID
             "00081155",        // Referenced SOP Instance UID
             "00100030",        // Patient's Birth Date
             "00100032",        // Patient's Birth Time
             "00100040",        // Patient's Sex
             "00101000",        // Other Patient IDs
             "00101001",        // Other Patient Names
             "00102160",        // Ethnic Group
             "00104000",        // Patient Comments
             "00201200",        // Number of Patient Related Studies
             "00201202",        // Number of Patient Related Series
             "00201204",        // Number of Patient Related Instances
                }),
        STUDY("0020000D",
                new String[] {
            "00080020",        // Study Date
            "00080030",        // Study Time
            "00080050",        // Accession Number
            "00100010",        // Patient's Name
            "00100020",        // Patient ID
            "00200010",        // Study ID
                },
                new String[] {
             "00080061",        //Modalities in Study
             "00080062",        //SOP Classes in Study
             "00080090",        //Referring Physician's Name
             "00081030",        //Study Description
             "00081032",        //Procedure Code Sequence
             "00080100",        //Code Value
             "00080102",        //Coding Scheme Designator
             "00080103",        //Coding Scheme Version
             "00080104",        //Code Meaning
             "00081060",        //Name of Physician(s) Reading Study
             "00081080",        //Admitting Diagnoses Description
             "00081110",        //Referenced Study Sequence
             "00081150",        //Referenced SOP Class UID
             "00081155",        //Referenced SOP Instance UID
             "00081120",        //Referenced Patient Sequence
             "00081150",        //Referenced SOP Class UID
             "00081155",        //Referenced SOP Instance UID
             "00100021",        //Issuer of Patient ID
             "00100030",        //Patient's Birth Date
             "00100032",        //Patient's Birth Time
             "00100040",        //Patient's Sex
             "00101000",        //Other Patient IDs
             "00101001",        //Other Patient Names
             "00101010",        //Patient's Age
             "00101020",        //Patient's Size
             "00101030",        //Patient's Weight
             "00102160",        //Ethnic Group
             "00102180",        //Occupation
             "001021B0",        //Additional Patient History
             "00104000",        //Patient Comments
             "00201070",        //Other Study Numbers
             "00201200",        //Number of Patient Related Studies
             "00201202",        //Number of Patient Related Series
             "00201204",        //Number of Patient Related Instances
             "00201206",        //Number of Study Related Series
             "00201208",        //Number of Study Related Instances
                }),
        SERIES("0020000E",
                new String[] {
             "00080060",    // Modality
             "00200011"     // Series Number
                },
                new String[] {
             "00201209"     // Number of Series Related Instances
                }),
        IMAGE("00080018",
                new String[] {
             "00200013"     // Instance Number
                },
                new String[] {
             "00080016",    // SOP Class UID
             "00083001",    // Alternate Representation Sequence
             "0020000E",    // Series Instance UID
             "00081150",    // Referenced SOP Class UID
             "00081155",    // Referenced SOP Instance UID
             "0040A170",    // Purpose of Reference Code Sequence
             "00080100",    // Code Value
             "00080102",    // Coding Scheme Designator
             "00080103",    // Coding Scheme Version
             "00080104",    // Code Meaning
             "0008001A",    // Related General SOP Class UID
             "0040A043",    // Concept Name Code Sequence
             "00080100",    // Code Value
             "00080102",    // Coding Scheme Designator
             "00080103",    // Coding Scheme Version
             "00080104",    // Code Meaning
             "0040A504",    // Content Template Sequence
             "0040DB00",    // Template Identifier
             "00080105",    // Mapping Resource
             "00400512",    // Container Identifier
             "00400560",    // Specimen Description Sequence
             "00400551",    // Specimen Identifier
             "00400554",    // Specimen UID
                });

        public final String unique;
        public final Set<String> required;
        public final Set<String> optional;

        SearchLevel(String unique, String[] required, String[] optional)
        {
            this.unique = unique;
            Set<String> r = new TreeSet<String>();
            Set<String> o = new TreeSet<String>();
            r.addAll(Arrays.asList(required));
            o.addAll(Arrays.asList(optional));
            this.required = Collections.unmodifiableSet(r);
            this.optional = Collections.unmodifiableSet(o);
        }

        /**
         * Get the previous search level based on the given search root.
         *
         * @param searchRoot the current search root
         * @return the previous level that should be performed based on the search root.
         */
        public SearchLevel previous(SearchRoot searchRoot)
        {
            if (searchRoot == null || searchRoot == SearchRoot.NoRoot)
            {
                return null;
            }
            switch (this)
            {
                case PATIENT:  return null;
                case STUDY  :  return searchRoot == SearchRoot.StudyRoot? null : PATIENT;
                case SERIES :  return STUDY;
                case IMAGE  :  return SERIES;
            }
            throw new IllegalStateException("Unexpected search level: " + this);
        }

        /**
         * Get the set of parent element tag values which white list the metadata.
         *
         * @param searchRoot used to determine the previous (parent) Query/Retrieve level
         * @return the unique key elements for the search level's parent
         */
        public Set<String> getParentWhitelist(SearchRoot searchRoot)
        {
            SearchLevel prev = previous(searchRoot);
            Set<String> ret = prev == null? new TreeSet<String>() : prev.getWhitelist(searchRoot);
            return ret;
        }

        /**
         * Get the set of element tag values which white list the metadata.
         *
         * @param searchRoot used to determine the previous (parent) Query/Retrieve level
         * @return the unique key elements for the search level
         */
        public Set<String> getWhitelist(SearchRoot searchRoot)
        {
            Set<String> ret = getParentWhitelist(searchRoot);
            ret.add(unique);
            return ret;
        }
    }

    /**
     * The Query/Retrieve information model roots. Each root has its FIND SOP class
     * and the search levels it supports; the No Root search supports only the Image level.
     */
    public static enum SearchRoot
    {
        PatientRoot(Constants.DICOMProtocol.FIND_QR_PATIENT_ROOT, SearchLevel.PATIENT, SearchLevel.STUDY, SearchLevel.SERIES, SearchLevel.IMAGE),
        StudyRoot(Constants.DICOMProtocol.FIND_QR_STUDY_ROOT, SearchLevel.STUDY, SearchLevel.SERIES, SearchLevel.IMAGE),
        NoRoot(Constants.DICOMProtocol.FIND_QR_NOROOT, SearchLevel.IMAGE);

        private final NumericUID uid;
        private final EnumSet<SearchLevel> levels;
        private SearchRoot(NumericUID uid, SearchLevel... levels)
        {
            this.uid = uid;
            this.levels = EnumSet.copyOf(Arrays.asList(levels));
        }

        public boolean isValid(SearchLevel l) { return levels.contains(l); }
    }

    private static final Logger s_logger = Logger.getLogger(DicomImageSearchClient.class.getCanonicalName());
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());

    /** Utility class for defining a Query. */
    public static class Query
    {
        private final Logger logger = Logger.getLogger(getClass().getCanonicalName());

        private final SearchRoot searchRoot;
        private final Map<String, String> m_metadata;
        private final Set<String> whitelist;

        /**
         * Constructs a Query object with the given parameters.
         * The Query/Retrieve Level (0008,0052) entry of the map, if present, names the
         * search level of this query.
         *
         * @param searchRoot search root which should be used for lookups
         * @param metadata queryParams elements included in the query
         * @param whitelist queryParams elements to include in all downstream queries
         */
        public Query(SearchRoot searchRoot, Map<String, String> metadata, Set<String> whitelist)
        {
            if (searchRoot == null) throw new IllegalArgumentException();
            if (metadata == null) throw new IllegalArgumentException();

            this.searchRoot = searchRoot;
            m_metadata = metadata;

            this.whitelist = new TreeSet<String>();
            this.whitelist.addAll(metadata.keySet());
            if (whitelist != null) this.whitelist.addAll(whitelist);
        }

        public SearchLevel getSearchLevel()
        {
            // Query/Retrieve Level
            String sl = m_metadata.get("00080052");
            return sl == null || "".equals(sl)? null : SearchLevel.valueOf(sl);
        }

        /**
         * Get the dataset that can be used to issue the given search level
         * query.
         *
         * @param base dataset from which common metadata elements included in the query are copied.
         *             May be <code>null</code>.
         * @return the Dataset used to run the given query.
         */
        public DataSet getDataSet(DataSet base) throws Exception
        {
            TransferSyntax ts = TransferSyntax.DICOM_DEFAULT;
            Map<String, String> ret;
            if (base == null)
            {
                ret = m_metadata;
            }
            else if (ts.equals(base.getTransferSyntax()))
            {
                ret = new TreeMap<String, String>();
                Map<String, String> baseMetadata = DicomUtil.getMetadata(base.getInputStream(), ts, 0L);
                putAll(baseMetadata, ret, whitelist);
                putAll(m_metadata, ret, whitelist);
            }
            else
            {
                throw new IllegalArgumentException("Unsupported transfer syntax for search: " + base.getTransferSyntax());
            }

            // convert ret to dataset
            return DataSet.newInstance(DicomUtil.newDataset(ret).getDatasetStream(), ts);
        }

        public Query evalMacros()
        {
            Map<String, String> ret = new TreeMap<String, String>();
            for (Map.Entry<String, String> e : m_metadata.entrySet())
            {
                ret.put(e.getKey(), SearchMacro.evaluate(e.getValue()).toString());
            }
            return new Query(searchRoot, ret, whitelist);
        }

        @Override
        public String toString()
        {
            StringBuilder ret = new StringBuilder();
            ret.append("[ QUERY searchRoot=");
            ret.append(searchRoot.name());
            final String sep = " | ";
            for (Map.Entry<String, String> e : m_metadata.entrySet())
            {
                ret.append(sep);
                ret.append(e.getKey());
                ret.append("=");
                ret.append(e.getValue());
            }
            ret.append(" ]");
            return ret.toString();
        }
    }

    /**
     * Queries the given remote AE for each of the given queries and recursively
     * retrieves the images that matched.
     *
     * @param dl DICOM network library
     * @param dest The destination application entity for retrieved images
     * @param target The remote application entity that is queried
     * @param queries a list of queries to perform. each query returns a list of items
     * matching that query. for each item, the next query is run using the matches from
     * the previous query.
     * @param ssl optional ssl configuration
     * @param authInfo credentials to run the query or retrieval as a specific user.
     * @param l images returned as matches to the queries.
     * @param connListeners the asynchronous connection sequence.
     */
    public static void queryAndRetrieve(
            final DimseLayer dl,
            final ApplicationEntityTitle dest,
            final ApplicationEntityTitle target,
            final SocketAddress targetAddr,
            List<Query> queries,
            Option<SSLContext> ssl,
            UserIdentityRQItem authInfo,
            final DicomImageRetrievalClient.RetrievalListener l,
            final ListIterator<Lazy<DimseService.DimseServiceListener>> connListeners)
    throws Exception
    {
        final AtomicLong pendingRetrievals = new AtomicLong(1);
        final AtomicBoolean retrievalSuccess = new AtomicBoolean(true);

        /** The listener used for retrieve operations. */
        class RL implements DicomImageRetrievalClient.RetrievalListener
        {
            @Override
            public void notifyImageReceived(DataSet retrievedImage)
            {
                l.notifyImageReceived(retrievedImage);
            }

            @Override
            public void notifyRetrievalDone(boolean success)
            {
                if (!success) retrievalSuccess.set(false);
                if (pendingRetrievals.decrementAndGet() == 0)
                {
                    l.notifyRetrievalDone(retrievalSuccess.get());
                }
            }

        }
        final RL rl = new RL();

        class SL implements SearchListener
        {
            @Override
            public void notifyMatchFound(DataSet metadata)
            {
                pendingRetrievals.incrementAndGet();
                try
                {
                    DICOMDatasetParser p = new DICOMDatasetParser();
                    Map<String, String> metadataMap = p.parseDataset(
                            metadata.getInputStream(), metadata.getTransferSyntax().getUID().toString());
                    NumericUID sopInstance = new NumericUID(metadataMap.get("00080018"), Constants.US_ASCII);
                    NumericUID seriesInstance = new NumericUID(metadataMap.get("0020000E"), Constants.US_ASCII);
                    NumericUID studyInstance = new NumericUID(metadataMap.get("0020000D"), Constants.US_ASCII);
                    connListeners.add(Eager.newInstance(
                                DicomImageRetrievalClient.retrieveImage(dl, dest, target, targetAddr, sopInstance, seriesInstance, studyInstance, ssl, authInfo, rl)));
                    connListeners.previous();
                }
                catch (Exception e)
                {
                    pendingRetrievals.decrementAndGet();
                    s_logger.log(Level.WARNING, "Internal error", e);
                }
            }

            @Override
            public void notifySearchDone(boolean success)
            {
                if (!success) retrievalSuccess.set(false);
                if (pendingRetrievals.decrementAndGet() == 0)
                {
                    l.notifyRetrievalDone(retrievalSuccess.get());
                }
            }
        }
        final SL sl = new SL();

        runQuery(dl, target, targetAddr, queries, ssl, authInfo, sl);
    }

    /**
     * Run a recursive query against the given target using the given queries.  Queries recursively
     * execute at multiple levels in order of search level use the successfully matched element from
     * the prior (parent) search level as the parent elements for the next query.
     * @param dl DICOM communication layer library handle
     * @param target target application entity
     * @param queries Series of queries to run at a given search level - these queries are recursive
     * @param ssl SSL Context for secure TLS(SSL) transport
     * @param authInfo  credentials to run the query or retrieval as a specific user
     * @param t is the SearchListener that is notified upon each successful matches.
     * @throws Exception if a basic initialize of the query fails, mismatched search root probably
     */
    public static void runQuery(
            final DimseLayer dl,
            final ApplicationEntityTitle target,
            final SocketAddress targetAddr,
            List<Query> queries,
            Option<SSLContext> ssl,
            UserIdentityRQItem authInfo,
            final SearchListener t)
    throws Exception
    {
        final int maxLevel = queries.size();
        if (maxLevel == 0) { t.notifySearchDone(true); return; }

        final AtomicLong pendingQueries = new AtomicLong(0);
        final AtomicBoolean searchSuccess = new AtomicBoolean(true);

        Query query = queries.get(0);
        pendingQueries.incrementAndGet();

        class L implements SearchListener
        {
            private final int level;
            private final Query query;

            L(int l)
            {
                level = l;
                query = l >= maxLevel? null : queries.get(l);
            }

            @Override
            public void notifyMatchFound(DataSet metadata)
            {
                if (level == maxLevel)
                {
                    t.notifyMatchFound(metadata);
                    return;
                }

                pendingQueries.incrementAndGet();

                try
                {
                    runQuery(dl, target, targetAddr, query.searchRoot, query.getDataSet(metadata), ssl, authInfo, new L(level + 1));
                }
                catch (Exception e)
                {
                    pendingQueries.decrementAndGet();
                    s_logger.log(Level.WARNING, "Internal error", e);
                }
            }

            @Override
            public void notifySearchDone(boolean success)
            {
                if (!success) searchSuccess.set(false);
                if (pendingQueries.decrementAndGet() == 0)
                {
                    t.notifySearchDone(searchSuccess.get());
                }
            }
        }

        runQuery(dl, target, targetAddr, query.searchRoot, query.getDataSet(null), ssl, authInfo, new L(1));
    }

    /**
     * Run the given query against the given target.
     * @param dl DICOM communication layer library handle
     * @param target target application entity
     * @param searchRoot Search root
     * @param query The dataset to send as the query
     * @param ssl SSL Context for secure TLS(SSL) transport
     * @param authInfo Credentials to run the query or retrieval as a specific user
     * @param t Is the SearchListener that is notified upon each successful matches.
     * @throws Exception
     */
    public static void runQuery(
            final DimseLayer dl,
            final ApplicationEntityTitle target,
            final SocketAddress targetAddr,
            SearchRoot searchRoot,
            DataSet query,
            Option<SSLContext> ssl,
            UserIdentityRQItem authInfo,
            final SearchListener t)
    throws Exception
    {
        verifySearchLevel(searchRoot, query);

        NumericUID sopClass = searchRoot.uid;
        DimseMessage cmd = C_FIND_RQ.newInstance(sopClass, IntegerValue.valueOf(0), IntegerValue.valueOf(0));
        DicomMessage msg = DicomMessage.newInstance(cmd, query, Constants.DICOMProtocol.DEFAULT_PCID);

        FindListener listener = new FindListener(
                dl,
                target,
                msg,
                t);

        List<PresentationContextRQItem> ctxs = new LinkedList<PresentationContextRQItem>();
        TransferSyntax queryTS = query.getTransferSyntax();
        ctxs.add(PresentationContextRQItem.newInstance(
                Constants.DICOMProtocol.DEFAULT_PCID,
                    new AbstractSyntax(sopClass),
                    Collections.singletonList(queryTS)));
        if (!queryTS.equals(TransferSyntax.DICOM_DEFAULT))
        {
            ctxs.add(PresentationContextRQItem.newInstance(
                    Constants.DICOMProtocol.ALT_PCID,
                    new AbstractSyntax(sopClass),
                    Collections.singletonList(TransferSyntax.DICOM_DEFAULT)));
        }

        AssociationRequest req = AssociationRequest.newInstance(
                targetAddr,
                ProtocolVersion.DICOM_V1, //: ProtocolVersion;
                target,                   //: ApplicationEntityTitle;
                ApplicationContextItem.newInstance(ApplicationContext.DICOM),
                ctxs,
                UserInfoItem.newInstance(
                        MaximumLengthItem.newInstance(ZeroValue.instance),
                        ImplementationClassUIDItem.newInstance(CLIENT_UID),
                        null,
                        Collections.emptyMap(),
                        ImplementationVersionNameItem.newInstance(CLIENT_VERSION),
                        Collections.emptyMap(),
                        Collections.emptyMap(),
                        authInfo,
                        null),
                ssl);
        dl.newAssociation(req, new Eager<DimseService.DimseServiceListener>(listener));
    }

    /**
     * TODO: verify that the metadata includes the required elements of this search level.
     * @param searchRoot
     * @param query
     */
    private static void verifySearchLevel(SearchRoot searchRoot, DataSet query)
    {

    }

    private static class FindListener extends AbstractDimseServiceListener
    {
        private final Logger logger = Logger.getLogger(getClass().getCanonicalName());

        private final DimseLayer dimseLayer;
        private final ApplicationEntityTitle target;
        private final DicomMessage findCommand;
        private final SearchListener searchListener;
        private boolean didConnect = false;
        private boolean success = true;

        private FindListener(
                DimseLayer dimseLayer,
                ApplicationEntityTitle target,
                DicomMessage findCommand,
                SearchListener searchListener)
        {
            super(dimseLayer, new LinkedBlockingQueue<>());
            this.dimseLayer = dimseLayer;
            this.target = target;
            this.findCommand = findCommand;
            this.searchListener = searchListener;
        }

        private void doProcessConnectionClosedIndication(DimseService service, ConnectionClosedIndication msg) throws Exception
        {
            logger.log(Level.INFO, "DICOM association to {0} closed", target.getTitle());
            searchListener.notifySearchDone(success);
        }

        private void doProcessAcceptAssociationIndication(DimseService service, AcceptIndication msg) throws Exception
        {
            didConnect = true;
            if (!msg.getAccepted())
            {
                logger.log(Level.WARNING, "DICOM association to {0} was rejected", target.getTitle());
                success = false;
                // don't continue
                return;
            }

            logger.log(Level.INFO, "{0} <-- {1}\n\t{2}",
                    new Object[]{target.getTitle(), dimseLayer.getAETitle().getTitle(), findCommand});

            queue().add(OutgoingDicomMessage.newInstance(findCommand));
        }

        private void doProcessReleaseIndication(DimseService service, ReleaseIndication msg) throws Exception
        {
            // The other side wants to release. Concurrency doesn't matter in C-FIND SCU
            // since we only release after we have received the final query result.
            ReleaseResponse res = ReleaseResponse.newInstance();
            queue().add(alm(res));
        }

        private static DimseService.MessageFromApp alm(Association.MessageFromApp m)
        {
            return OutgoingAssociationLayerMessage.newInstance(m);

        }

        private void processAssociationMessage(DimseService service, Association.MessageToApp msg) throws Exception
        {
            switch (msg.getType())
            {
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
                    // we scheduled the release
                    break;
                case ASSOCIATION_ABORT_INDICATION:
                    success = false;
                    logger.log(Level.WARNING, "Association with {0} aborted; received: {1}",
                            new Object[]{target.getTitle(), msg});
                    break;
                default:
                    logger.log(Level.WARNING, "Ignoring incoming Association message: {0}", msg);
                    break;
            }
        }

        private void doProcessDimse(DimseService service, DimseMessage message, DataSet ds, PresentationContextID pcID) throws Exception
        {
            DimseMessageType t = message.getType();
            switch (t)
            {
                case C_FIND_RSP:
                    if (!( message instanceof C_FIND_RSP))
                    {
                        throw new IllegalStateException();
                    }
                    C_FIND_RSP rsp = (C_FIND_RSP)message;

                    logger.log(Level.INFO, "{1} <-- {0}\n\t{2}",
                            new Object[]{target.getTitle(), dimseLayer.getAETitle().getTitle(), rsp});

                    NumberValue<?> status = rsp.getStatus();
                    // both FF00 and FF01 are Pending (PS3.4 C.4.1.1.4)
                    if (NumberCompare.compare(status, Constants.DICOMProtocol.FIND_PENDING_STATUS) == 0 ||
                        NumberCompare.compare(status, IntegerValue.valueOf(0xff01)) == 0)
                    {
                        // ignore pending. we don't care about optional elements in the response
                    }
                    else
                    {
                        // assume final result and release the association
                        if (NumberCompare.compare(status, IntegerValue.valueOf(0)) != 0) success = false;
                        ReleaseRequest r = ReleaseRequest.newInstance();
                        queue().add(alm(r));
                    }

                    if (ds != null)
                    {
                        // Successful match found.
                        searchListener.notifyMatchFound(ds);
                    }
                    break;
                default:
                    logger.log(Level.WARNING, "Ignoring incoming DIMSE message: {0}", message);
                    break;
            }
        }

        private void processDicomMessage(DimseService service, DicomMessage msg) throws Exception
        {
            doProcessDimse(service, msg.getCommand(), msg.hasData()? msg.getData() : null, msg.getPCID());
        }

        @Override
        protected void processMessage(
                DimseService service,
                DimseService.MessageToApp msg) throws Exception
        {
            switch (msg.getType())
            {
                case INCOMING_DICOM:
                {
                    processDicomMessage(service, ((IncomingDicomMessage)msg).getMessage());
                    break;
                }
                case ASSOCIATION_LAYER_MESSAGE:
                {
                    processAssociationMessage(service, ((IncomingAssociationLayerMessage)msg).getMessage());
                    break;
                }
                default:

            }
        }

        @Override
        protected boolean handleException(State s, Throwable t) throws Exception
        {
            logger.log(Level.WARNING, "Error", t);
            if (!sentAbort())
            {
                sendAbort();
                // don't continue
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    private static <K, V> void putAll(Map<K, V> source, Map<K, V> dest, Set<K> whitelist)
    {
        for (Map.Entry<K, V> e : source.entrySet())
        {
            K key = e.getKey();
            if (whitelist.contains(key)) dest.put(key, e.getValue());
        }
    }

    /**
     * The SearchListener provides hooks into the search process through callback
     * methods.
     */
    public interface SearchListener
    {
        public void notifyMatchFound(DataSet metadata);
        public void notifySearchDone(boolean success);
    }
}
