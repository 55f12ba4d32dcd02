/*
 * Uploads a stream to the content server as a new document with a CHECKIN_UNIVERSAL request.
 * Callers first hand over the mandatory and custom Properties through setDocumentProperties.
 * checkinDocument then creates a binder and fills it through makeDataBinder, which runs
 * setProperties over the mandatory set, demanding every required Property the Type uses, and then
 * over the custom set, demanding nothing. The stream is attached as primaryFile and the reply's
 * dDocTitle is returned. Property maps recognized keys to binder fields, required flags and
 * defaults, and Type selects which groups of them apply.
 */
package oracle.ord.dicom.net.repos11.ridc;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.TransferFile;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Class to provide method to manipulate document in ECM storage. All of the
 * methods implemented in this class are not intended for public use; please use
 * the methods provided the repository class.
 */
public class OrdDICOMRIDCDocument extends OrdDICOMRIDCBase {

    /**
     * ALL is used by both Types, while DOC and XML are each used by one. NONE belongs to no Type,
     * so properties in it are never written to the binder.
     */
    public enum PropertyGroup {
                               ALL, NONE, DOC, XML
    }

    /**
     * Keys in the supplied Properties are the constant names, such as DICOM_DOC_TYPE, and each
     * maps to a binder field, here dDocType. Several DOC and XML constants share a field, so only
     * the one whose group the Type uses is written. The required constants have a null default and
     * must be present.
     */
    public enum Property {
        SECURITY_GROUP(PropertyGroup.ALL, "dSecurityGroup", true, null), SECURITY_ACCOUNT(
                PropertyGroup.ALL, "dSecurityAccount", false, ""), DICOM_WADO_LINK_ENABLE(
                PropertyGroup.ALL, "DICOM_WADO_LINK_ENABLE", false, "false"), DICOM_WADO_LINK_PREFIX(
                PropertyGroup.ALL, "DICOM_WADO_LINK_PREFIX", false, ""), DICOM_REMOTE_AE(
                PropertyGroup.ALL, "DICOM_REMOTE_AE", false, ""), DICOM_DOC_CHECKIN(
                PropertyGroup.DOC, "DICOM_DOC_CHECKIN", false, "true"),

        DICOM_DOC_ORIGINAL(PropertyGroup.DOC, "DICOM_DOC_ORIGINAL", false,
                "true"), DICOM_DOC_PREVIEW(PropertyGroup.DOC,
                "DICOM_DOC_PREVIEW", false, "false"), DICOM_DOC_TYPE(
                PropertyGroup.DOC, "dDocType", true, null), DICOM_DOC_TITLE(
                PropertyGroup.DOC, "dDocTitle", false, ""), DICOM_DOC_COMMENTS(
                PropertyGroup.DOC, "xComments", false, ""), DICOM_RELEASE_DATE(
                PropertyGroup.DOC, "dInDate", false, ""), DICOM_DOC_NAME(
                PropertyGroup.DOC, "dDocName", false, ""), DICOM_FOLDER_GUID(
                PropertyGroup.DOC, "fParentGUID", false, ""), DICOM_FOLDER_FILE_TYPE(
                PropertyGroup.DOC, "fFileType", false, ""), DICOM_DOC_FOLDER(
                PropertyGroup.NONE, "", false, ""), DICOM_XML_CHECKIN(
                PropertyGroup.NONE, "", false, "false"),

        DICOM_XML_TYPE(PropertyGroup.XML, "dDocType", true, null),

        DICOM_XML_TITLE(PropertyGroup.XML, "dDocTitle", false, ""), DICOM_XML_COMMENTS(
                PropertyGroup.XML, "xComments", false, ""), DICOM_XML_RELEASE_DATE(
                PropertyGroup.XML, "dInDate", false, ""), DICOM_XML_NAME(
                PropertyGroup.XML, "dDocName", false, ""), DICOM_XML_FOLDER_GUID(
                PropertyGroup.XML, "fParentGUID", false, ""), DICOM_XML_FOLDER_FILE_TYPE(
                PropertyGroup.XML, "fFileType", false, ""), DICOM_XML_FOLDER(
                PropertyGroup.NONE, "", false, "");

        /**
         * Starts with every constant; the static block below strips the non-required ones, leaving
         * SECURITY_GROUP, DICOM_DOC_TYPE and DICOM_XML_TYPE.
         */
        private static final EnumSet<Property> ALL_REQUIRED = EnumSet
                .allOf(Property.class);

        /**
         * Passed for the custom properties so that nothing is demanded of them. It is empty, so
         * the removals in setProperties leave it unchanged.
         */
        private static final EnumSet<Property> NONE = EnumSet
                .noneOf(Property.class);

        static {
            Iterator<Property> iter = ALL_REQUIRED.iterator();
            while (iter.hasNext()) {
                Property p = iter.next();
                if (!p.required)
                    iter.remove();
            }
        }

        /**
         * Returns a copy because setProperties removes entries as they are satisfied. Handing out
         * the shared set would empty it for later check-ins.
         */
        public static EnumSet<Property> allRequired() {
            return ALL_REQUIRED.clone();
        }

        private final PropertyGroup group;

        private final String field;

        private final boolean required;

        private final String defaultValue;

        Property(PropertyGroup group, String field, boolean required,
                String defaultValue) {
            this.group = group;
            this.field = field;
            this.required = required;
            this.defaultValue = defaultValue;
        }

        public String field() {
            return field;
        }

        public String defaultValue() {
            return defaultValue;
        }
    }

    private static final EnumSet<Property> allProperties = EnumSet
            .allOf(Property.class);

    /**
     * DICOM_DOC uses the ALL and DOC groups, and DICOM_XML uses the ALL and XML groups.
     */
    public enum Type {
        DICOM_DOC(PropertyGroup.ALL, PropertyGroup.DOC), DICOM_XML(
                PropertyGroup.ALL, PropertyGroup.XML);

        private final EnumSet<PropertyGroup> groups;

        Type(PropertyGroup g, PropertyGroup...r) {
            groups = EnumSet.of(g, r);
        }

        private boolean uses(Property p) {
            return groups.contains(p.group);
        }
    }

    private final Logger logger = Logger.getLogger(getClass()
            .getCanonicalName());

    @SuppressWarnings("unused")
    private final String CLASS_NAME = getClass().getName();

    private Properties m_props = null;

    private Properties m_cus_props = null;

    public OrdDICOMRIDCDocument(OrdDICOMRIDCEnv env) {
        super(env);
    }

    public void setDocumentProperties(Properties man_props,
            Properties cus_props) {
        // The mandatory set must be non-null before checkinDocument is called, but the custom set
        // may be null and is then skipped.
        m_props = man_props;
        m_cus_props = cus_props;
    }

    /**
     * Check-in a file and return the document title from the response.
     */
    public String checkinDocument(InputStream doc_stream, String file_name,
            Type doc_type) {
        // Stays "" on any failure, including a missing required property, because every throwable
        // is caught and only logged.
        String documentID = "";
        try {
            if (m_props == null)
                throw new IOException("doc property is null!");
            if (doc_stream == null)
                throw new IOException("doc input stream is null!");
            DataBinder dataBinder = client().createBinder();
            dataBinder.putLocal("IdcService", "CHECKIN_UNIVERSAL");
            makeDataBinder(doc_type, dataBinder, file_name);
            TransferFile file = new TransferFile();
            file.setFileName(file_name);
            file.setInputStream(doc_stream);
            file.setContentLength(-1L);
            dataBinder.addFile("primaryFile", file);
            ServiceResponse response = sendRequest(dataBinder);
            DataBinder responseData = response.getResponseAsBinder();
            documentID = responseData.getLocal("dDocTitle");
        } catch (Throwable t) {
            handleException(t);
        }
        return documentID;
    }

    /**
     * Skips properties the Type does not use. For example, DICOM_XML_TITLE is ignored for
     * DICOM_DOC, so dDocTitle can only come from DICOM_DOC_TITLE. It throws for a required
     * property absent from props. An empty value writes nothing, so an empty DICOM_DOC_COMMENTS
     * sets no xComments.
     */
    private void setProperty(Type ty, DataBinder dataBinder, Properties props,
            Property p) {
        if (!ty.uses(p)) {
            return;
        }
        String name = p.name();
        if (p.required && !props.containsKey(name)) {
            throw new IllegalStateException(
                    "Unspecified value for required property: " + name);
        }
        String value = props.getProperty(name, p.defaultValue);
        if (value.length() > 0) {
            dataBinder.putLocal(p.field, value);
        }
    }

    /**
     * Anything still in the set at this point was never supplied, so it is logged and the check
     * fails with an IllegalStateException. A null or empty set passes.
     */
    private void checkRequired(EnumSet<Property> required) {
        if (required == null || required.isEmpty())
            return;
        logger.log(Level.SEVERE, "Missing required properties: {0}",
                required);
        throw new IllegalStateException();
    }

    /**
     * First drops from required every property the Type does not use, so DICOM_XML_TYPE is not
     * demanded for DICOM_DOC. Each known name is written via setProperty and crossed off the set.
     * For example, DICOM_DOC with only SECURITY_GROUP supplied leaves DICOM_DOC_TYPE in the set
     * and fails. Names that are not constants are copied into the binder as raw fields.
     */
    private void setProperties(Type ty, DataBinder dataBinder,
            Properties props, EnumSet<Property> required) throws Exception {
        for (Property p : allProperties) {
            if (!ty.uses(p))
                required.remove(p);
        }
        if (props == null) {
            checkRequired(required);
            return;
        }
        Enumeration<?> names = props.propertyNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement().toString();
            try {
                // valueOf throws IllegalArgumentException for names that are not constants, which
                // sends them to the raw-field path. The IllegalStateException from setProperty is
                // not caught here.
                Property p = Property.valueOf(name);
                setProperty(ty, dataBinder, props, p);
                required.remove(p);
            } catch (IllegalArgumentException e) {
                // not a known property
                if (!isUCMFieldName(name))
                    logger.log(Level.WARNING, "Encountered unknown option: {0}",
                            name);
                // Unknown names are still written; the prefix test only decides whether a warning
                // is logged. Null or empty values are skipped.
                try {
                    String value = props.getProperty(name);
                    if (value == null || value.equals(""))
                        continue;
                    // Fields whose metadata type is "date" must hold eight-digit yyyyMMdd text and
                    // are stored as dates; all other values are stored as strings.
                    if (isDateType(name)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        dataBinder.getLocalData().setDate(name, sdf.parse(value));
                    }
                    else {
                        dataBinder.putLocal(name, value);
                    }
                } catch (Throwable t){
                    logger.log(Level.WARNING,
                            "Encountered unknown error setting property: {0}",
                            name);
                }
            }
        }
        checkRequired(required);
    }

    /**
     * Matches names beginning with "d", "x" or "DICOM_", for example xComments. It is used only to
     * silence the unknown-option warning.
     */
    private static boolean isUCMFieldName(String name) {
        return name.startsWith("d") || name.startsWith("x")
                || name.startsWith("DICOM_");
    }

    /**
     * The order of steps sets precedence. Custom properties run after the mandatory ones, so a
     * custom entry for the same field overwrites the earlier value. dDocTitle is set last to the
     * file name, overriding any title property. Checked exceptions are wrapped in
     * IllegalStateException, and runtime exceptions pass through unchanged.
     */
    private DataBinder makeDataBinder(Type ty, DataBinder dataBinder, String file_name) {
        try {
            dataBinder.putLocal("dDocAccount", "");
        } catch (Throwable t) {
        }
        try {
            setProperties(ty, dataBinder, m_props, Property.allRequired());
            setProperties(ty, dataBinder, m_cus_props, Property.NONE);
            dataBinder.putLocal("dDocTitle", file_name);
        } catch (Throwable t) {
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new IllegalStateException(t);
        }
        return dataBinder;
    }

    /**
     * A null metadata type throws inside equalsIgnoreCase, which the catch in setProperties
     * absorbs.
     */
    private boolean isDateType(String name) {
        return getMetaType(name).equalsIgnoreCase("date");
    }
}
