/*
 * Connects a DICOM network service to a content repository reached through an RIDC environment.
 * Received instances are checked in as documents. C-FIND and C-MOVE requests are answered by
 * repository searches, and duplicate checks look at both search hits and a work-in-progress list.
 * A map from DICOM tag strings to repository field names, taken from the environment, drives the
 * translation in both directions. The nested search class turns an incoming query dataset into a
 * text query, and its result set is read one hit at a time, as an attribute map for a find
 * response or as a retrievable result for a move response.
 */
package oracle.ord.dicom.net.repos11;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.InvalidPropertyException;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.client.DICOMDatasetParser;
import oracle.ord.dicom.client.DicomServiceException;
import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.client.DicomImageSearchClient.SearchLevel;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.dimse.DataTag;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.net.dimse.message.C_FIND_RQ;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.net.repos11.ridc.OrdDICOMRIDCDocument;
import oracle.ord.dicom.net.repos11.ridc.OrdDICOMRIDCDocument.Property;
import oracle.ord.dicom.net.repos11.ridc.OrdDICOMRIDCDocument.Type;
import oracle.ord.dicom.net.repos11.ridc.OrdDICOMRIDCEnv;
import oracle.ord.dicom.net.repos11.ridc.OrdDICOMRIDCSearch;
import oracle.ord.dicom.net.repos11.ridc.OrdDICOMRIDCSearch.SearchResultSet;
import oracle.ord.dicom.net.repos11.ridc.OrdDICOMRIDCTable;
import oracle.ord.dicom.obj.DICOMDataset;
import oracle.ord.dicom.repos.DicomPref;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.set.BoundedLinkedHashSet;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;

public class DICOMUCMRIDCService extends DICOMReposService
{
    // Static logging
    private static final Logger s_logger = Logger.getLogger(DICOMUCMRIDCService.class.getCanonicalName());
    private final Logger logger = Logger.getLogger(this.getClass().getCanonicalName());
    private final String CLASS_NAME = this.getClass().getName();
    
    // Class variables
    private final OrdDICOMRIDCEnv m_ridc_env;
    private final Map<String, String> m_dicom_map;
    private final Properties m_checkin_config = new Properties();
    
    /**
     * Runs once when the class loads and sets two runtime DICOM preferences for the whole process;
     * any failure is only logged, so the class still loads with whatever preferences were already
     * in effect.
     */
    static
    {
        try
        {
            DicomPref.getRuntimePref().setPrefParam("XML_SKIP_ATTR", "102400");
            DicomPref.getRuntimePref().setPrefParam("SQ_WRITE_LEN", "true");
        }
        catch (Throwable t)
        {
            s_logger.log(Level.WARNING, "Error", t);
        }
        final long skip_len = DicomAttrValue.SKIP_LEN;
    }
    
    /**
     * Takes the RIDC environment and the tag-to-field map from the adapter config, then seeds the
     * check-in properties that processCheckIn later passes to every document it creates.
     */
    public DICOMUCMRIDCService(DimseLayer dl, DICOMReposAdapterConfig spec) throws IOException, InvalidPropertyException, DicomServiceException, IdcClientException
    {
        super(dl, spec);
        
        // Keeps the copy returned by duplicate() instead of the configured environment, so
        // authenticate() and searches in this service go through their own instance.
        m_ridc_env = spec.getRIDCEnv().duplicate();
        // Keys are DICOM tag strings such as DataTag.SOPInstanceUID.stringValue(), and values are
        // repository metadata field names; lookups of unmapped tags return null.
        m_dicom_map = m_ridc_env.getDICOMUCMMap();
        
        // Add default metadata to the checkin metadata
        m_checkin_config.putAll(spec.getDefaultMetadata());
        
        // Determine if we're checking into fixed folders
        final String dicomFolderID = spec.getDicomFolder();
        final String xmlFolderID = spec.getXMLFolder();
        // A configured folder ID pins checked-in DICOM documents to that folder with file type
        // "owner"; with no ID, no folder properties are added and the repository's own placement
        // applies.
        if (dicomFolderID != null)
        {
            m_checkin_config.put(Property.DICOM_FOLDER_GUID.name(), dicomFolderID);
            m_checkin_config.put(Property.DICOM_FOLDER_FILE_TYPE.name(), "owner");
        }
        // Same as above for the XML rendition, which uses its own folder properties so the two
        // document types can land in different folders.
        if (xmlFolderID != null)
        {
            m_checkin_config.put(Property.DICOM_XML_FOLDER_GUID.name(), xmlFolderID);
            m_checkin_config.put(Property.DICOM_XML_FOLDER_FILE_TYPE.name(), "owner");
        }
    }
    
    /**
     * Success requires both that authenticate() returns normally and that the environment then
     * reports a valid connection; any exception, including a runtime one, becomes false instead of
     * propagating.
     */
    @Override
    protected boolean authenticateSession(String username, String password)
    {
        try
        {
            logger.log(Level.INFO, "Attempting to authenticate user {0}", username);
            m_ridc_env.authenticate(username, password);
            return m_ridc_env.isConnectionValid();
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Authentication failed", t);
            return false;
        }
    }
    
    @Override
    protected void notifyClosedImpl(final DimseService ds)
    {
    }
    
    /**
     * Builds a map keyed by SOP Instance UID from the repository's work-in-progress search, for
     * use by existsInRepo when a document is not yet found by a normal search.
     */
    @Override
    protected Map<NumericUID, InstanceAttrs> getWorkInProgress()
    {
        final Map<NumericUID, InstanceAttrs> ret = new LinkedHashMap<NumericUID, InstanceAttrs>();
        
        // These three lookups turn DICOM tags into repository field names; the availability field
        // may be unmapped, in which case every entry gets a null availability.
        final String instanceField = m_dicom_map.get(DataTag.SOPInstanceUID.stringValue());
        final String classField = m_dicom_map.get(DataTag.SOPClassUID.stringValue());
        final String availabilityField = m_dicom_map.get(DataTag.InstanceAvailability.stringValue());
        
        final OrdDICOMRIDCSearch search = new OrdDICOMRIDCSearch(m_ridc_env);
        final OrdDICOMRIDCSearch.WorkInProgressResultSet results = search.workInProgress();
        while (results.hasNext())
        {
            final DataObject d = results.next();
            final String sopInstanceUID = (String) d.get(instanceField);
            final String sopClassUID = (String) d.get(classField);
            final String instanceAvailability = availabilityField == null ? null : (String) d.get(availabilityField);
            
            // Rows lacking either UID field are skipped, so the map holds only entries that can be
            // matched on both instance and class.
            if (sopInstanceUID != null && sopClassUID != null)
            {
                NumericUID sopInstance = new NumericUID(sopInstanceUID, Constants.US_ASCII);
                final NumericUID sopClass = new NumericUID(sopClassUID, Constants.US_ASCII);
                // Stored availability text is upper-cased before valueOf, so "online" matches
                // ONLINE; a value naming no enum constant makes valueOf throw, and the exception
                // leaves this method.
                final DicomUtil.InstanceAvailability availability = instanceAvailability == null ? null : DicomUtil.InstanceAvailability.valueOf(instanceAvailability.toUpperCase());
                // LinkedHashMap keeps the search order; if two rows share an instance UID, the
                // later row replaces the earlier one.
                ret.put(sopInstance, new InstanceAttrs()
                {
                    @Override
                    public NumericUID getSopInstance() { return sopInstance; }
                    
                    @Override
                    public NumericUID getSopClass() { return sopClass; }
                    
                    @Override
                    public DicomUtil.InstanceAvailability getAvailability() { return availability; }
                });
            }
        }
        
        return ret;
    }
    
    /**
     * Confirms a stored instance by a repository search on its instance UID, then checks that the
     * document content can be read, that it is ONLINE when forCommit is set, and that the class
     * matches. If any step fails, it falls back to the work-in-progress map. A null sopClassUID
     * skips the class comparison in both paths.
     */
    @Override
    protected boolean existsInRepo(NumericUID sopClassUID, NumericUID sopInstanceUID, Map<NumericUID, InstanceAttrs> workInProgress, boolean forCommit)
    {
        if(sopInstanceUID == null)
        {
            logger.log(Level.SEVERE, "SOP Instance UID missing!");
            return false;
        }
        
        final String sopInstanceUIDStr = sopInstanceUID.toString();
        // The UID is looked up under two tags, SOP Instance UID and Media Storage SOP Instance
        // UID, so a document mapped through either field is found; the two single-key queries are
        // joined with <OR>.
        final TreeMap<String, Object> meta1 = new TreeMap<String, Object>();
        meta1.put(DataTag.SOPInstanceUID.stringValue(), sopInstanceUIDStr);
        final TreeMap<String, Object> meta2 = new TreeMap<String, Object>();
        meta2.put(DataTag.MediaStorageSOPInstanceUID.stringValue(), sopInstanceUIDStr);
        String s = "";
        // Passing a null dataset is possible here because these maps hold only plain string
        // values, never the date-typed values that read start and end dates from the dataset.
        try { s = DICOMUCMRIDCSearch.buildQuery(this, null, meta1) + " <OR> "; } catch (Throwable t) { }
        try { s += DICOMUCMRIDCSearch.buildQuery(this, null, meta2); } catch (Throwable t) { }
        final String query_string = s;
        if (query_string == null || query_string.length() == 0)
        {
            logger.log(Level.SEVERE, "Unable to build query string!");
            return false;
        }
        
        {
            final OrdDICOMRIDCSearch search = new OrdDICOMRIDCSearch(m_ridc_env);
            final OrdDICOMRIDCSearch.SearchResultSet results = search.runQuery(query_string);
            // Only the first hit is examined; later hits for the same UID are not consulted.
            boolean ret = results.hasNext();
            if (ret)
            {
                logger.log(Level.WARNING, "existsInRepo: in search results: {0}", sopInstanceUID);
                final DataObject d = results.next();
                // A search hit alone is not trusted: docExists opens the content by its dID and
                // reads one byte to prove the stored file can be retrieved.
                final boolean exists = docExists(search, (String) d.get("dID"));
                logger.log(Level.WARNING, "existsInRepo: doc exists: {0}", exists);
                if (exists)
                {
                    // For storage commitment an unmapped availability field counts as not present,
                    // and so does any stored value other than ONLINE (case-insensitive), so
                    // NEARLINE or UNAVAILABLE documents fail the commit check.
                    if (forCommit)
                    {
                        // Check that the image is online
                        final String availField = m_dicom_map.get(DataTag.InstanceAvailability.stringValue());
                        if (availField == null ||
                            "".equals(availField))
                            return false;
                        else if (!"ONLINE".equalsIgnoreCase((String) d.get(availField)))
                            return false;
                    }
                    
                    if (sopClassUID == null)
                        return true;
                    final String sopClassUIDStr = sopClassUID.toString();
                    final String classField1 = m_dicom_map.get(DataTag.SOPClassUID.stringValue());
                    final String classField2 = m_dicom_map.get(DataTag.MediaStorageSOPClassUID.stringValue());
                    
                    // At some point, this class may need to do some parsing of the DICOM studies associated with this sopInstanceUID?
                    if (sopClassUIDStr.equals(d.get(classField1)) || sopClassUIDStr.equals(d.get(classField2)))
                        return true;
                }
            }
            
            // also check if this transaction is in progress
            {
                // Example: forCommit true with a WIP entry of matching class but availability
                // NEARLINE gives false; the same entry with forCommit false gives true.
                final InstanceAttrs attrs = workInProgress.get(sopInstanceUID);
                final boolean wip = attrs != null &&
                        (sopClassUID == null || sopClassUID.equals(attrs.getSopClass())) &&
                        (!forCommit || DicomUtil.InstanceAvailability.ONLINE.equals(attrs.getAvailability()));
                if (wip)
                    logger.log(Level.WARNING, "existsInRepo: in WiP: {0}", sopInstanceUID);
                return wip;
            }
        }
    }
    
    /**
     * Returns true only when a stream is obtained and one read() call on it completes without an
     * exception; a null stream or any exception gives false. The stream is closed in every case
     * where it was opened.
     */
    private static boolean docExists(OrdDICOMRIDCSearch search, String dID)
    {
        try
        {
            final InputStream in = search.getDocAsStream(dID);
            if (in == null)
                return false;
            try
            {
                in.read();
            }
            finally
            {
                in.close();
            }
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }
    
    /**
     * Creates one repository document and checks in the DICOM file, the XML rendition, or both, as
     * the check-in config selects. Any exception is passed to handleException and the method
     * returns false.
     */
    @Override
    protected boolean processCheckIn(final DimseService ds, final Lazy<InputStream> ins)
    {
        boolean dicom_checkin;
        boolean xml_checkin;
        boolean dicom_ret;
        boolean xml_ret;
        
        dicom_ret = xml_ret = false;
        try
        {
            // Generate a document
            OrdDICOMRIDCDocument doc = new OrdDICOMRIDCDocument(m_ridc_env);

            // Set document parameters
            Properties customMetadata = new Properties();
            // Per-association properties (remote AE title, availability) go into a separate
            // Properties object so the shared m_checkin_config is never changed per instance.
            setInstanceProperties(customMetadata);
            doc.setDocumentProperties(m_checkin_config, customMetadata);

            String file_name = getFileName();
            
            // Ensure that either 1 checkin completes, else fail
            dicom_checkin = Boolean.parseBoolean(m_checkin_config.getProperty(Property.DICOM_DOC_CHECKIN.name(),
                    "true"));
            xml_checkin = Boolean.parseBoolean(m_checkin_config.getProperty(Property.DICOM_XML_CHECKIN.name(),
                    "false"));
            
            logger.log(Level.INFO, "Process UCM Checkin: DICOM({0}), XML({1})", new Boolean[]{dicom_checkin, xml_checkin});
            // Ensure that atleast 1 checkin completes, else fail
            if (dicom_checkin)
            {
                // ins.force() is called separately for each check-in, and the name returned by the
                // first check-in is passed in as the name for the second.
                file_name = doc.checkinDocument(ins.force(), file_name, Type.DICOM_DOC);
                dicom_ret = (file_name != null && !file_name.equals(""));
            }
            if (xml_checkin)
            {
                file_name = doc.checkinDocument(ins.force(), file_name, Type.DICOM_XML);
                xml_ret = (file_name != null && !file_name.equals(""));
            }
        }
        catch (Throwable t)
        {
            handleException(ds, t);
            return false;
        }
        
        // True only if at least one check-in was enabled and each enabled one returned a non-empty
        // name. Example: DICOM on, XML on, DICOM name "x", XML name "" gives true && true && false
        // = false. Both disabled gives false.
        return (dicom_checkin || xml_checkin) && (!dicom_checkin || dicom_ret) && (!xml_checkin || xml_ret);
    }
    
    @Override
    protected SearchResponse processSearch(final C_FIND_RQ findReq, final DataSet dataset, final PresentationContextID pcID, final ApplicationEntityTitle localAE) throws Exception
    {
        // doSearch runs the repository query here; rows are converted to response attribute maps
        // only as the response iterator is advanced.
        return new DICOMUCMRIDCSearchResponse
        (
            DICOMUCMRIDCSearch.doSearch(this, dataset),
            findReq,
            pcID,
            cancelableRequests,
            localAE
        );
    }
    
    @Override
    protected MoveSearchResponse processMove(final DataSet dataset) throws Exception
    {
        return new DICOMUCMRIDCMoveSearchResponse(DICOMUCMRIDCSearch.doSearch(this, dataset));
    }
    
    /**
     * Each property is set in its own try block, so a missing remote AE title does not stop the
     * availability property from being set, and the reverse.
     */
    private void setInstanceProperties(Properties props)
    {
        // Set remoteAE for checkin
        try
        {
            final ApplicationEntityTitle remoteAE = this.remoteAE.get();
            if (remoteAE != null)
                props.setProperty(Property.DICOM_REMOTE_AE.name(), remoteAE.getTitle().toString());
        }
        catch (IllegalStateException e)
        {
            logger.log(Level.WARNING, "Remote AE title is missing for association!");
        }
        
        // Set instance availability for checkin
        try
        {
            // The availability value is stored under the repository field mapped for
            // InstanceAvailability, not under a fixed property name; an unmapped field is turned
            // into an exception so it takes the same log-and-skip path as any other failure.
            final String instanceAvailability = m_dicom_map.get(DataTag.InstanceAvailability.stringValue());
            if (instanceAvailability == null)
                throw new IllegalStateException();
            props.setProperty(instanceAvailability, getInstanceAvailability().value);
        }
        catch (Throwable t)
        {
            logger.log(Level.WARNING, "Unable to set instance availability!", t);
        }
    }
    
    /**
     * ONLINE only when the DICOM document itself is checked in and DICOM_DOC_ORIGINAL is true;
     * otherwise NEARLINE if a WADO link is enabled; otherwise UNAVAILABLE. Example: DOC_CHECKIN
     * true, DOC_ORIGINAL false, WADO true gives NEARLINE. Unset keys fall back to each Property's
     * defaultValue().
     */
    private DicomUtil.InstanceAvailability getInstanceAvailability()
    {
        if ("true".equalsIgnoreCase(m_checkin_config.getProperty(Property.DICOM_DOC_CHECKIN.name(), Property.DICOM_DOC_CHECKIN.defaultValue())))
        {
            if ("true".equalsIgnoreCase(m_checkin_config.getProperty(Property.DICOM_DOC_ORIGINAL.name(), Property.DICOM_DOC_ORIGINAL.defaultValue())))
                return DicomUtil.InstanceAvailability.ONLINE;
        }
        
        if ("true".equalsIgnoreCase(m_checkin_config.getProperty(Property.DICOM_WADO_LINK_ENABLE.name(), Property.DICOM_WADO_LINK_ENABLE.defaultValue())))
            return DicomUtil.InstanceAvailability.NEARLINE;
        
        return DicomUtil.InstanceAvailability.UNAVAILABLE;
    }
    
    // Returns the "auto-set" file name
    private String getFileName()
    {
        return "ORACLE_DICOM_AUTO_SET";
    }
    
    // Internal classes
    private static class DICOMUCMRIDCSearch
    {
        // Statics
        private static final int maxConstraints = 10;
        private static final Logger s_logger = Logger.getLogger(DICOMUCMRIDCSearch.class.getCanonicalName());
        private final Logger logger = Logger.getLogger(this.getClass().getCanonicalName());
        private final String CLASS_NAME = this.getClass().getName();
        
        // Member variables
        private final DICOMUCMRIDCService service;
        private final DICOMDataset dataset;
        private final Map<String, Object> metadata;
        private final TransferSyntax transferSyntax;
        private final SearchResultSet results;
        private final Map<String, OrdDICOMRIDCTable> studyTable;
        private final String study_uid_ucm_name;
        private final SearchLevel searchLevel;
        /**
         * The same set instance is handed to runQuery and shared with DICOMUCMRIDCSearchResponse,
         * which adds keys to it while results are being read.
         */
        private final Set<String> constraints;
        
        // Private Constructor
        private DICOMUCMRIDCSearch(DICOMUCMRIDCService service, DICOMDataset dataset, Map<String, Object> metadata, TransferSyntax transferSyntax, SearchLevel searchLevel, Set<String> constraints, SearchResultSet results)
        {
            this.service = service;
            this.dataset = dataset;
            this.metadata = metadata;
            this.transferSyntax = transferSyntax;
            this.results = results;
            // An empty name, set when the Study UID tag is unmapped, disables the study-table
            // lookup in populateNewMetadata.
            study_uid_ucm_name = service.m_dicom_map.containsKey(DataTag.StudyUID.stringValue()) ? service.m_dicom_map.get(DataTag.StudyUID.stringValue()) : "";
            // Study-level counts and lists are not stored per document, so a table is built only
            // when the request asks for at least one of these four attributes; otherwise
            // studyTable stays null.
            final boolean needsStudyTable = metadata.containsKey(DataTag.NumberOfInstancesInStudy.stringValue()) ||
                    metadata.containsKey(DataTag.ModalitiesInStudy.stringValue()) ||
                    metadata.containsKey(DataTag.NumberOfSeriesInStudy.stringValue()) ||
                    metadata.containsKey(DataTag.SOPClassesInStudy.stringValue());
            studyTable = needsStudyTable ? new TreeMap<String, OrdDICOMRIDCTable>() : null;
            this.searchLevel = searchLevel;
            this.constraints = constraints;
        }
        
        /**
         * Parses the request dataset into a tag-to-value metadata map and a DICOMDataset, builds
         * the query text, then runs it keyed on the repository field for the level's unique
         * attribute.
         */
        private static DICOMUCMRIDCSearch doSearch(final DICOMUCMRIDCService service, final DataSet data_set) throws Exception
        {
            final DICOMDatasetParser parser = new DICOMDatasetParser();
            final Map<String, Object> metadata = DicomUtil.getSearchMetadata(parser, data_set);
            final DICOMDataset ds = parser.getDataset();
            
            final OrdDICOMRIDCSearch search = new OrdDICOMRIDCSearch(service.m_ridc_env);
            final String query_string = buildQuery(service, ds, metadata);
            
            final Object sl = metadata.get(DataTag.QueryRetrieveLevel.stringValue());
            // A missing, non-string or empty Query/Retrieve Level rejects the request; a string
            // naming no SearchLevel constant makes valueOf throw instead.
            if (sl == null || !(sl instanceof String) || "".equals(sl))
                throw new IllegalArgumentException();
            
            final SearchLevel searchLevel = SearchLevel.valueOf((String) sl);
            Set<String> constraints = new BoundedLinkedHashSet<String>(maxConstraints);
            
            final SearchResultSet results;
            if (query_string == null || query_string.length() == 0)
                results = null;
            else
            {
                s_logger.log(Level.INFO, "UCM Query: {0}", query_string);
                results = search.runQuery(query_string, service.m_dicom_map.get(searchLevel.unique), constraints);
            }
            
            return new DICOMUCMRIDCSearch(service, ds, metadata, data_set.getTransferSyntax(), searchLevel, constraints, results);
        }
        
        /**
         * Escapes backslash first and then backtick, so a value cannot end the backtick-quoted
         * literal early. Example: a`b\c becomes a\`b\\c; escaping backtick first would double the
         * backslash it had just added.
         */
        private static String escapeQueryValue(String s)
        {
            if (s == null)
                return null;
            return s.replace("\\", "\\\\").replace("`", "\\`");
        }
        
        
        /**
         * Builds text of the form "dDocType <matches> `DICOM` <AND> field <matches> `value` ...".
         * Tags without a mapped field are left out, as are null, List, "*" and empty values.
         * Example: {PatientID: "12`3"} with PatientID mapped to xPid gives dDocType <matches>
         * `DICOM` <AND> xPid <matches> `12\`3`.
         */
        private static String buildQuery(DICOMUCMRIDCService service, DICOMDataset dataset, Map<String, Object> meta)
        {
            final StringBuilder query = new StringBuilder();
            
            // Always search for DicomDoc
            query.append("dDocType <matches> `DICOM`");
            
            for (Map.Entry<String, Object> entry : meta.entrySet())
            {
                final String key = entry.getKey();
                if (!service.m_dicom_map.containsKey(key))
                    continue;
                
                final Object raw = entry.getValue();
                if (raw == null ||
                    raw instanceof List)
                    continue;
                
                final Object objValue = raw;
                final String s_raw = raw.toString();
                // A lone "*" is a universal match in a C-FIND request, so it adds no clause and
                // every document passes that key.
                if ("*".equals(s_raw))
                    continue;
                final String value = escapeQueryValue(s_raw);
                if (value.length() <= 0)
                    continue;
                if (query.length() > 0)
                    query.append(" <AND> ");
                
                final String ucm_meta_name;
                // Modalities in Study is searched through the Modality field when one is mapped
                if ("00080061".equals(key) && service.m_dicom_map.containsKey("00080060"))
                    ucm_meta_name = service.m_dicom_map.get("00080060");
                else
                    ucm_meta_name = service.m_dicom_map.get(key);
                final String meta_type = service.m_ridc_env.getMetaType(ucm_meta_name);

                // Date-typed fields become an inclusive range read from the dataset, not from the
                // metadata value. A start date D becomes field >= encoded "D 00:00:00" and an end
                // date E becomes field <= encoded "E 23:59:59", so both whole end days are
                // included; an open side adds no bound.
                if ("date".equalsIgnoreCase(meta_type))
                {
                    String start_date = dataset.getStartDate(key);
                    String end_date = dataset.getEndDate(key);

                    s_logger.log(Level.FINER, "Query date range: {0} - {1}", new String[] {start_date, end_date});
                    
                    StringBuilder dquery = new StringBuilder();
                    
                    if (start_date != null && start_date.length() > 0)
                    {
                        String dstr = changeDateFormat(start_date + " 00:00:00", "yyyyMMdd HH:mm:ss");
                        dquery.append(ucm_meta_name);
                        dquery.append(" >= ");
                        dquery.append("`");
                        dquery.append(dstr);
                        dquery.append("`");
                    }
                    if (end_date != null && end_date.length() > 0)
                    {
                        String dstr = changeDateFormat(end_date + " 23:59:59", "yyyyMMdd HH:mm:ss");
                        
                        if (dquery.length() > 0)
                            dquery.append(" <AND> ");

                        dquery.append(ucm_meta_name);
                        dquery.append(" <= ");
                        dquery.append("`");
                        dquery.append(dstr);
                        dquery.append("`");
                    }

                    query.append(dquery);
                }
                else if (objValue instanceof DicomUtil.MultiValue)
                {
                    String sep = "";
                    query.append(" (");
                    for (final String v : ((DicomUtil.MultiValue) objValue).values())
                    {
                        query.append(sep);
                        query.append(ucm_meta_name);
                        query.append(" <matches> ");
                        query.append("`");
                        query.append(escapeQueryValue(v));
                        query.append("`");
                        sep = " <OR> ";
                    }
                    query.append(")");
                }
                else
                {
                    query.append(ucm_meta_name);
                    query.append(" <matches> ");
                    query.append("`");
                    query.append(value);
                    query.append("`");
                }
            }
            
            return query.toString();
        }
        
        /**
         * Parses the text with the given pattern and re-encodes it with the RIDC library's date
         * encoding; a parse or encode failure is logged and yields "", which is then placed
         * between the backticks.
         */
        private static String changeDateFormat(String dstr, String pattern)
        {
            SimpleDateFormat sfd1 = new SimpleDateFormat(pattern);

            String ret;
            try
            {
                final Date date = sfd1.parse(dstr);
                ret = DataObjectEncodingUtils.encodeDate(date);
            }
            catch(Throwable t)
            {
                s_logger.log(Level.SEVERE, "Error encoding date string!", t);
                ret = "";
            }
            
            return ret;
        }
        
        /**
         * Converts one hit into a DICOM tag to string map for move results. It walks every mapped
         * tag, and tags whose field is empty or missing on the hit are left out entirely.
         */
        private Map<String, String> getMetadata(final DataObject sres)
        {
            final Map<String, String> ret = new TreeMap<String, String>();
            for (final String tag : service.m_dicom_map.keySet())
            {
                final String field = service.m_dicom_map.get(tag);
                if (field == null)
                    continue;
                
                String v = this.getUCMField(sres, field);
                if (v.length() <= 0)
                    continue;
                
                ret.put(tag, v);
            }
            return ret;
        }

        /**
         * Date-typed fields are read as Date values and written back as DICOM-style yyyyMMdd;
         * other fields are read as strings. Both paths return "" instead of null, so callers can
         * test length safely.
         */
        private String getUCMField(final DataObject sres, String field)
        {
            final String v;
            if ("date".equalsIgnoreCase(service.m_ridc_env.getMetaType(field)))
            {
                java.util.Date date = sres.getDate(field);
                if (date == null)
                {
                    v = "";
                }
                else
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");  
                    v = sdf.format(date).toString();
                }
            }
            else
            {
                v = (String)sres.get(field);
                if (v == null)
                    return "";
            }
            return v;
        }
        
        /**
         * Builds one C-FIND response row with exactly the tags the request asked for. Requested
         * tags not present on the hit are returned as empty values, and the request's
         * Query/Retrieve Level is copied back as-is.
         */
        private Map<String, String> populateNewMetadata(final DataObject sres, final Map<String, Object> old_meta)
        {
            final Map<String, String> new_meta = new TreeMap<String, String>();
            
            for (String tag : old_meta.keySet())
            {
                String ucm_meta_name = service.m_dicom_map.get(tag);
                
                if (!sres.containsKey(ucm_meta_name))
                {
                    new_meta.put(tag, "");
                    continue;
                }
                
                String ucm_meta_value = getUCMField(sres, ucm_meta_name);
                if (ucm_meta_value.length() <= 0)
                    new_meta.put(tag, "");
                else
                    new_meta.put(tag, ucm_meta_value);
            }
            
            // doSearch has already rejected requests without a string level, so the get here is
            // non-null.
            new_meta.put(DataTag.QueryRetrieveLevel.stringValue(), old_meta.get(DataTag.QueryRetrieveLevel.stringValue()).toString());
            
            // Study aggregates are filled only when a table was needed and the hit carries a
            // non-empty study UID; a hit with an empty UID returns the row without them.
            if (studyTable != null && study_uid_ucm_name.length() > 0 && sres.containsKey(study_uid_ucm_name))
            {
                final String study_uid_value = (String) sres.get(study_uid_ucm_name);
                if (study_uid_value.length() <= 0)
                    return new_meta;
                final OrdDICOMRIDCTable t = getStudyTable(study_uid_value);
                if (old_meta.containsKey(DataTag.NumberOfInstancesInStudy.stringValue()))
                    new_meta.put(DataTag.NumberOfInstancesInStudy.stringValue(), t.getNumberOfInstancesInStudy());
                if (old_meta.containsKey(DataTag.NumberOfSeriesInStudy.stringValue()))
                    new_meta.put(DataTag.NumberOfSeriesInStudy.stringValue(), t.getNumberOfSeriesInStudy());
                if (old_meta.containsKey(DataTag.ModalitiesInStudy.stringValue()))
                    new_meta.put(DataTag.ModalitiesInStudy.stringValue(), t.getModalitiesInStudy());
                if (old_meta.containsKey(DataTag.SOPClassesInStudy.stringValue()))
                    new_meta.put(DataTag.SOPClassesInStudy.stringValue(), t.getSOPClassesInStudy());
            }
            
            return new_meta;
        }
        
        /**
         * Caches one statistics table per study UID for the life of this search, so many hits from
         * the same study create the table only once.
         */
        private OrdDICOMRIDCTable getStudyTable(String studyInstanceUID)
        {
            if (studyTable.containsKey(studyInstanceUID))
            {
                return studyTable.get(studyInstanceUID);
            }
            else
            {
                final OrdDICOMRIDCTable t = OrdDICOMRIDCTable.newInstance(service.m_ridc_env, studyInstanceUID);
                studyTable.put(studyInstanceUID, t);
                return t;
            }
        }
    }
    
    /**
     * Feeds the generic find response an iterator that reads repository hits one at a time and
     * turns each into a response row through populateNewMetadata.
     */
    private static class DICOMUCMRIDCSearchResponse extends SearchResponse
    {
        /**
         * Number of times a key may occur before it is added as an extra query constraint.
         */
        private static final int thresh = 50;
        private final DICOMUCMRIDCSearch m_ucm_search;
        private final Map<String, Integer> keyMap = new TreeMap<String, Integer>();
        
        private DICOMUCMRIDCSearchResponse(final DICOMUCMRIDCSearch ucm_search, C_FIND_RQ dimseMsg, PresentationContextID pid, Map<NumberValue<?>, Cancelable> cancelableRequests, final ApplicationEntityTitle localAE)
        {
            super
            (
                dimseMsg,
                ucm_search.searchLevel,
                new Iterator<Map<String, String>>()
                {
                    private final Iterator<DataObject> m_results_iter = ucm_search.results;
                    private final Map<String, Object> searchMetadata = ucm_search.metadata;
                    
                    @Override
                    public boolean hasNext()
                    {
                        return m_results_iter.hasNext();
                    }

                    @Override
                    public void remove()
                    {
                        m_results_iter.remove();
                    }

                    @Override
                    public Map<String, String> next()
                    {
                        final DataObject sres = m_results_iter.next();
                        return ucm_search.populateNewMetadata(sres, searchMetadata);
                    }
                },
                pid,
                ucm_search.transferSyntax,
                cancelableRequests,
                localAE
            );
            this.m_ucm_search = ucm_search;
        }
        
        /**
         * Counts how often each key is seen. The first occurrence returns false and every later
         * one returns true. On the occurrence that lifts the count to 50, the key is added to the
         * shared constraints set and its count resets to 1. Example: occurrences 1, 2, 50 give
         * false, true, and then true with a constraint added and the count back at 1. A null key
         * is never counted.
         */
        @Override
        protected boolean isDuplicateKey(String key)
        {
            if(key == null)
            {
                return false;
            }
            
            if(keyMap.containsKey(key))
            {
                Integer count = keyMap.get(key);
                ++count;
                if(count >= thresh)
                {
                    // Add the key as a constraint.
                    m_ucm_search.constraints.add(key);
                    
                    // Reset count and allow duplicating key before rebuilding
                    keyMap.put(key, 1);
                    return true;
                }
                
                // Otherwise keep track of duplication count
                keyMap.put(key, count);
                return true;
            }
            
            // First occurrence of this key
            keyMap.put(key, 1);
            return false;
        }
    }
    
    /**
     * Adapts the result set into move results; each hit is wrapped lazily in a MoveResult as the
     * iterator advances, and removal is not supported.
     */
    private static class DICOMUCMRIDCMoveSearchResponse extends MoveSearchResponse
    {
        private DICOMUCMRIDCMoveSearchResponse(final DICOMUCMRIDCSearch ucm_search)
        {
            super(new Iterator<DICOMMoveResult>()
            {
                private final DICOMUCMRIDCSearch m_ucm_search = ucm_search;
                private final Iterator<DataObject> m_results_iter = ucm_search.results;
                
                @Override
                public boolean hasNext()
                {
                    return m_results_iter.hasNext();
                }

                @Override
                public void remove()
                {
                    throw new UnsupportedOperationException();
                }

                @Override
                public DICOMMoveResult next()
                {
                    final DataObject sres = m_results_iter.next();
                    final MoveResult next = new MoveResult(m_ucm_search, sres);
                    return next;
                }
            });
        }
    }
    
    /**
     * One instance to send for a C-MOVE, built from a single repository hit. Its content comes
     * either from the repository by document ID or from the hit's WADO link.
     */
    private static class MoveResult extends DICOMMoveResult
    {
        private final DICOMUCMRIDCSearch m_ucm_search;
        private final String docID;
        private final Lazy<URL> wadoLink;
        
        private MoveResult(final DICOMUCMRIDCSearch ucm_search, final DataObject dObj)
        {
            // Attributes come from getMetadata, so only non-empty mapped fields are present; the
            // service's auxiliary image store is passed to the base class.
            super(ucm_search.getMetadata(dObj), ucm_search.service.auxImageStore);
            m_ucm_search = ucm_search;
            docID = (String) dObj.get("dID");
            final String wadoField = "ORACLE_DICOM_WADO_LINK";
            // The WADO link URL is parsed only when first needed; a missing or malformed value is
            // logged and yields null instead of an exception.
            wadoLink = new LazyValue<URL>()
            {
                @Override
                public URL get()
                {
                    try
                    {
                        return new URL((String) dObj.get("ORACLE_DICOM_WADO_LINK"));
                    }
                    catch (Throwable t)
                    {
                        MoveResult.this.logger.log(Level.SEVERE, "Error retrieving WADO URL", t);
                        return null;
                    }
                }
            };
        }

        /**
         * With useRemote the stream comes from the WADO URL, and a null URL becomes an IOException
         * naming the document ID; otherwise the repository content for dID is opened through a
         * fresh search object. When withHeader is false, getHeaderLength() bytes are skipped
         * before the stream is returned, so the caller starts after the header.
         */
        @Override
        protected InputStream getInputStream(boolean useRemote, boolean withHeader) throws IOException
        {
            final InputStream ret;
            if (useRemote)
            {
                final URL url = wadoLink.force();
                if (url == null)
                    throw new IOException("WADO URL unavailable for " + docID);
                ret = url.openStream();
            }
            else
                ret = new OrdDICOMRIDCSearch(m_ucm_search.service.m_ridc_env).getDocAsStream(docID);
            if (!withHeader)
                DicomUtil.skipFully(ret, getHeaderLength());
            return ret;
        }
    }
}
