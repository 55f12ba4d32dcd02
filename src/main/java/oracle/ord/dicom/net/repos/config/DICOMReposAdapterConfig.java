/*
 * Holds the settings of a DICOM repository adapter, read from an XML document that is checked
 * against ordim_adapter_config.xsd: the local AE title and port, remote DICOM hosts with their
 * addresses and SSL and login data, and either a content-server (RIDC) connection or a database
 * connection. newInstance reads the document with XPath into local holders, picks the repository
 * type from whether a database configuration name is present, and passes everything to the private
 * constructor, which wraps the collections read-only and sets up lazy values for the SSL context,
 * the credentials and the connection environments. Credentials missing from the document are
 * looked up through the application server's credential mappers only when first asked for.
 * Accessors for one repository type throw IllegalStateException on a config of the other type.
 * Serialization writes the XML text, and deserialization rebuilds the object by parsing that text
 * again.
 */
package oracle.ord.dicom.net.repos.config;

import com.ibm.wsspi.security.auth.callback.WSMappingCallbackHandlerFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.pdu.item.UserIdentityRQItem;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.repos.DicomImageStore;
import oracle.ord.dicom.net.repos11.DICOMReposService;
import oracle.ord.dicom.net.repos11.db.OrdDICOMDBEnv;
import oracle.ord.dicom.net.repos11.ridc.OrdDICOMRIDCDocument;
import oracle.ord.dicom.net.repos11.ridc.OrdDICOMRIDCEnv;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.xml.XMLUtil;
import oracle.stellent.ridc.IdcClientException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Configuration for the DICOM repos adapter.
 */
public class DICOMReposAdapterConfig implements Serializable {

    /**
     * Static logger for code with no instance at hand: the local parser and credential classes
     * inside newInstance and the serialization proxy.
     */
    private static final Logger s_logger =
        Logger.getLogger(DICOMReposAdapterConfig.class.getCanonicalName());
    /**
     * Per-instance logger named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger =
        Logger.getLogger(getClass().getCanonicalName());

    /**
     * The two repository kinds a config can describe, each tied to the service-level ReposType
     * that getReposType reports. newInstance picks UCM when no database configuration name was
     * read and DB otherwise.
     */
    private enum Type {
        DB(DICOMReposService.ReposType.ORACLE_DATABASE),
        UCM(DICOMReposService.ReposType.ORACLE_UCM_RIDC),;

        private final DICOMReposService.ReposType reposType;
        Type(DICOMReposService.ReposType t) {
            reposType = t;
        }
    }

    /**
     * Orders configs by the text of their AE title. A null config or a null title compares as the
     * empty string, so it sorts before any config with a non-empty title.
     */
    public static class Comparator implements java.util.Comparator<DICOMReposAdapterConfig> {

        /**
         * Shared instance; the constructor is private, so this is the only one.
         */
        public static final Comparator instance = new Comparator();
        private Comparator() {};

        public int compare(DICOMReposAdapterConfig d1,
                DICOMReposAdapterConfig d2) {
            // Example: titles "STORE_B" and "STORE_A" give a positive result, so "STORE_A" sorts
            // first.
            return string(d1).compareTo(string(d2));
        }

        /**
         * Builds the sort key: the title's text, or an empty string when the config or its title
         * is null.
         */
        public static String string(DICOMReposAdapterConfig d) {
            StringBuilder b = new StringBuilder();
            if (d != null && d.title != null)
                b.append(d.title.getTitle());
            return b.toString();
        }

    }

    /**
     * AE title this adapter answers to, from adapter/title.
     */
    private final ApplicationEntityTitle title;

    private final int port;

    private final boolean useSSL;

    private final Lazy<Option<SSLContext>> ssl;

    /**
     * Remote AE title to host address and port, one entry per DICOM/hosts/host element.
     */
    private final Map<ApplicationEntityTitle, SocketAddress> AE_map;

    /**
     * Remote titles whose host element had useSSL="true"; getSSLContext hands out the shared
     * context only for these.
     */
    private final Set<ApplicationEntityTitle> sslHosts;

    /**
     * Login data sent to each remote host that uses authentication; hosts without an entry get
     * null from getAuthInfo.
     */
    private final Map<ApplicationEntityTitle, Lazy<UserIdentityRQItem>> authMap;

    private final boolean errorOnDup = false;


    /**
     * URL of the content server or the database, taken from whichever connection element was read
     * last.
     */
    private final String connectionURL;

    /**
     * Lazy so that a login missing from the document is only looked up through the credential
     * mappers when something first asks for it.
     */
    private final Lazy<String> username;

    private final Lazy<String> password;

// ----- //
// UCM   //
// ----- //

    private final Map<String, String> defaultMetadataValues;

    /**
     * Content-server client environment, built from the URL and the credentials when getRIDCEnv
     * forces it.
     */
    private final Lazy<OrdDICOMRIDCEnv> ridcEnv;

    /**
     * Collection ID of the folder named by the DICOM_DOC_FOLDER default property; null when that
     * lookup fails.
     */
    private final Lazy<String> dicomFolder;

    /**
     * Collection ID of the folder named by the DICOM_XML_FOLDER default property; null when that
     * lookup fails.
     */
    private final Lazy<String> xmlFolder;


    private final DicomImageStore auxImageStore;

    /**
     * Document this config came from, or one generated from the fields; writeReplace serializes
     * it.
     */
    private final Document xmlDoc;


    /**
     * Decides which of the UCM-only and database-only accessors may be called.
     */
    private final Type type;


    private final String dbConfigDoc;

    /**
     * Database environment built from the configuration name, URL and credentials when getDBEnv
     * forces it.
     */
    private final Lazy<OrdDICOMDBEnv> dbEnv;


    public ApplicationEntityTitle getApplicationEntityTitle() {
        return title;
    }

    public int getPort() {
        return port;
    }

    public boolean useSSL() {
        return useSSL;
    }

    public boolean errorOnDup() {
        // Always reports false, whatever the errorOnDup field holds.
        return false;
    }

    public Option<SSLContext> getHostSSLContext() {
        // Gives the shared context only when the bind element asked for SSL. A keystore failure
        // surfaces here as the IllegalStateException thrown while the lazy context is built.
        return useSSL ?
            ssl.force() : Option.<SSLContext>getNone();
    }

    public Option<SSLContext> getSSLContext(ApplicationEntityTitle ae) {
        // Per-host choice: a remote title not in sslHosts gets none even when the adapter itself
        // listens with SSL.
        return sslHosts.contains(ae) ?
                ssl.force() : Option.<SSLContext>getNone();
    }

    public UserIdentityRQItem getAuthInfo(ApplicationEntityTitle ae) {
        try {
            // Returns null for a host without an auth entry. Any error while forcing the stored
            // value is logged, and null is returned as well, so callers see no exception.
            return authMap.containsKey(ae) ? authMap.get(ae).force() : null;
        }
        catch (Throwable t) {
            logger.log(Level.WARNING,
                    "Unable to retrieve authentication info for '{0}'", ae);
            return null;
        }
    }

    public Map<ApplicationEntityTitle, SocketAddress> getApplicationEntityTitleMap() {
        return AE_map;
    }


    public DICOMReposService.ReposType getReposType() {
        return type.reposType;
    }


    public String getConnectionURL() {
        return connectionURL;
    }

    public String getUsername() {
        // May start the credential-mapper lookup when the document gave no username, and can then
        // throw IllegalStateException if no mapper supplies one.
        return username.force();
    }

    public String getPassword() {
        // Same lookup as getUsername; both values are filled in together by the same mapper call.
        return password.force();
    }


// -------- //
// UCM-ONLY //
// -------- //

    public OrdDICOMRIDCEnv getRIDCEnv() {
        // Throws IllegalStateException on a database config before anything is built.
        checkConfigDoc(Type.UCM);
        return ridcEnv.force();
    }

    public String getDicomFolder() {
        checkConfigDoc(Type.UCM);
        // May be null when the folder lookup failed, since that lazy value logs and returns null.
        return dicomFolder.force();
    }

    public String getXMLFolder() {
        checkConfigDoc(Type.UCM);
        return xmlFolder.force();
    }

    public Map<String, String> getDefaultMetadata() {
        checkConfigDoc(Type.UCM);
        // Read-only view of the name/value pairs from UCM/properties/property, kept in key order
        // because the builder used a TreeMap.
        return defaultMetadataValues;
    }


// ------------- //
// DATABASE-ONLY //
// ------------- //

    public OrdDICOMDBEnv getDBEnv() {
        // Throws IllegalStateException on a UCM config; a failure to build the environment arrives
        // as a RuntimeException.
        checkConfigDoc(Type.DB);
        return dbEnv.force();
    }


    public String getProtocolDocumentName() {
        // Only DB configs have this name; on those it is never null, since a null name would have
        // made the type UCM.
        checkConfigDoc(Type.DB);
        return dbConfigDoc;
    }



    /**
     * Available for both types; null when no storage element was given.
     */
    public DicomImageStore getAuxImageStore() {
        return auxImageStore;
    }


    /**
     * Guard shared by the type-specific accessors; the exception has no message.
     */
    private void checkConfigDoc(Type type) {
        if (this.type != type)
            throw new IllegalStateException();
    }


    /**
     * Tests the connection of whichever environment this type uses. Building that environment may
     * itself open a connection and look up credentials.
     */
    public boolean isConnectionValid()
    {
        try
        {
            // Dispatches through getReposType, so each branch calls only the accessor that
            // checkConfigDoc allows for this config.
            switch (getReposType())
            {
                case ORACLE_UCM_RIDC:
                    return getRIDCEnv().isConnectionValid();
                case ORACLE_DATABASE:
                    return getDBEnv().isConnectionValid();
                default:
                    return false;
            }
        }
        catch (Throwable t)
        {
            // Failures while building the environment, such as missing credentials or a bad URL,
            // end up here as well and are reported as an invalid connection.
            logger.log(Level.WARNING, "Error testing connection validity", t);
            return false;
        }
    }


    /**
     * Called last in the constructor. It checks only that the lazy holders exist, not their
     * values, so a missing login is not caught here. connectionURL must be non-null, which means
     * the document needs either a UCM or a database connection element. dbConfigDoc and
     * auxImageStore may be null.
     */
    private void validate() {
        // Zero, negative or absent ports are refused; an absent port would already have failed
        // earlier while unboxing.
        if (port <= 0)
            throw new IllegalArgumentException();
        Object[] fields =
            new Object[] {
                title, ssl, AE_map, connectionURL, username, password,
                defaultMetadataValues};
        for (Object f : fields)
            if (f == null)
                throw new IllegalArgumentException();
    }


    /**
     * Only newInstance calls this. The maps passed in are local to that call, and the read-only
     * views below keep callers from changing them through the getters.
     */
    private DICOMReposAdapterConfig(
            final Type type,
            final ApplicationEntityTitle title,
            final int port,
            final boolean useSSL,
            final Lazy<Option<SSLContext>> ssl,
            final Map<ApplicationEntityTitle, SocketAddress> AE_map,
            final Set<ApplicationEntityTitle> sslHosts,
            final Map<ApplicationEntityTitle, Lazy<UserIdentityRQItem>> authMap,
            final String connectionURL,
            final Lazy<String> username,
            final Lazy<String> password,
            final Map<String, String> defaultMetadataValues,
            final String dbConfigDoc,
            final DicomImageStore auxImageStore,
            final Document xmlDoc) {
        this.type = type;
        this.dbConfigDoc = dbConfigDoc;
        this.title = title;
        this.port = port;
        this.useSSL = useSSL;
        this.ssl = ssl;
        // Collections.unmodifiableMap throws NullPointerException on null, so the hosts and auth
        // maps must always be passed, even when empty.
        this.AE_map = Collections.unmodifiableMap(AE_map);
        this.sslHosts = Collections.unmodifiableSet(sslHosts);
        this.authMap = Collections.unmodifiableMap(authMap);
        this.connectionURL  = connectionURL;
        this.username = username;
        this.password = password;
        this.defaultMetadataValues =
            Collections.unmodifiableMap(defaultMetadataValues);
        // Only the anonymous object is created here; no content-server connection happens until
        // the value is forced. Client errors are rethrown unchecked because get cannot declare
        // them.
        this.ridcEnv = new LazyValue<OrdDICOMRIDCEnv>()
            {
                public OrdDICOMRIDCEnv get()
                {
                    try
                    {
                        return new OrdDICOMRIDCEnv(
                            getConnectionURL(),
                            getUsername(),
                            getPassword());
                    }
                    catch (IdcClientException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            };
        // Looks up the folder by the name stored under the DICOM_DOC_FOLDER property. Unlike
        // ridcEnv, it logs any failure and yields null instead of throwing.
        this.dicomFolder = new LazyValue<String>()
            {
                public String get()
                {
                    try
                    {
                        return getRIDCEnv().getCollectionIDForFolder(
                                getDefaultMetadata().get(
                                    OrdDICOMRIDCDocument.Property
                                        .DICOM_DOC_FOLDER.name()));
                    }
                    catch (Throwable t)
                    {
                        logger.log(Level.WARNING,
                                "Error retrieving specified DICOM folder",
                                t);
                        return null;
                    }
                }
            };
        // Same lookup as dicomFolder, using the DICOM_XML_FOLDER property.
        this.xmlFolder = new LazyValue<String>()
            {
                public String get()
                {
                    try
                    {
                        return getRIDCEnv().getCollectionIDForFolder(
                                getDefaultMetadata().get(
                                    OrdDICOMRIDCDocument.Property
                                        .DICOM_XML_FOLDER.name()));
                    }
                    catch (Throwable t)
                    {
                        logger.log(Level.WARNING,
                                "Error retrieving specified XML folder",
                                t);
                        return null;
                    }
                }
            };
        // getProtocolDocumentName inside this body throws IllegalStateException on a UCM config,
        // so forcing this only works for DB configs, which getDBEnv already ensures.
        this.dbEnv = new LazyValue<OrdDICOMDBEnv>()
            {
                public OrdDICOMDBEnv get()
                {
                    try
                    {
                        return new OrdDICOMDBEnv(
                            getProtocolDocumentName(),
                            getConnectionURL(),
                            getUsername(),
                            getPassword());
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            };
        this.auxImageStore = auxImageStore;
        // When no document is given, one is generated from the fields just set. That generation
        // forces the username and password, so this must stay after those assignments and may
        // already trigger the credential lookup.
        this.xmlDoc = xmlDoc == null ? generateXML() : xmlDoc;
        // The message uses the default toString, so it shows the class and identity hash, not any
        // setting or password.
        logger.info("Creating DICOMReposAdapterConfig: " + this);
        validate();
    }


    /**
     * Builds a parser that checks documents against ordim_adapter_config.xsd. The schema must be
     * on the path of this class's loader: getResource returns null otherwise, and the toString
     * call then fails.
     */
    private static DocumentBuilder newDocumentBuilder()
    throws ParserConfigurationException {
        DocumentBuilderFactory factory =
            DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(true);
        // Any DOCTYPE in the input makes the parse fail, so documents cannot bring their own DTD
        // or entity definitions.
        factory.setFeature(
                "http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setAttribute(
                "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                "http://www.w3.org/2001/XMLSchema");
        factory.setAttribute(
                "http://java.sun.com/xml/jaxp/properties/schemaSource",
                DICOMReposAdapterConfig.class.getClassLoader()
                    .getResource("ordim_adapter_config.xsd").toString());
        DocumentBuilder builder = factory.newDocumentBuilder();
        // a document that breaks the schema is refused, not only reported
        builder.setErrorHandler(new DefaultHandler() {
            // DefaultHandler.error does nothing, so without this override schema violations would
            // be ignored and parsing would go on.
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        // Some JAXP parsers may not support validation; refusing them here keeps unvalidated
        // documents from being accepted.
        if (!builder.isValidating())
            throw new IllegalStateException();
        return builder;
    }


    /**
     * Parses and validates the document, reads every section into local holders, then builds the
     * config. Parse and schema errors surface as SAXException. Credentials and the SSL context are
     * not resolved here but on first use of the returned object.
     */
    public static DICOMReposAdapterConfig newInstance(
            final InputSource input) throws
                IOException,
                ParserConfigurationException,
                SAXException,
                XPathExpressionException {

        DocumentBuilder builder = newDocumentBuilder();
        Document doc = builder.parse(input);

        // The local Parser, CM and PKI classes below may only capture final locals, so every value
        // they fill in is kept in a final holder or collection instead of a plain variable.
        final ObjectRef<ApplicationEntityTitle> title =
            new ObjectRef<ApplicationEntityTitle>(null);
        final ObjectRef<Integer> port =
            new ObjectRef<Integer>(null);
        // Starts false, so a document with no bind/@useSSL attribute gives a host without SSL.
        final ObjectRef<Boolean> useSSL =
            new ObjectRef<Boolean>(false);
        final ObjectRef<Boolean> hasKeyStore =
            new ObjectRef<Boolean>(false);
        final ObjectRef<String> keyStore =
            new ObjectRef<String>(null);
        final ObjectRef<String> keyStore_pw =
            new ObjectRef<String>(null);
        final HashMap<ApplicationEntityTitle, SocketAddress> AE_map =
                new HashMap<ApplicationEntityTitle, SocketAddress>();
        final HashSet<ApplicationEntityTitle> sslHosts =
                new HashSet<ApplicationEntityTitle>();
        final HashMap<ApplicationEntityTitle, Lazy<UserIdentityRQItem>> authMap =
                new HashMap<ApplicationEntityTitle, Lazy<UserIdentityRQItem>>();
        final ObjectRef<String> connectionURL = new ObjectRef<String>(null);
        final ObjectRef<String> username = new ObjectRef<String>(null);
        final ObjectRef<String> password = new ObjectRef<String>(null);
        final ObjectRef<String> dbConfigDoc = new ObjectRef<String>(null);
        final ObjectRef<DicomImageStore> auxImageStore =
            new ObjectRef<DicomImageStore>(null);
        // A TreeMap keeps the default properties sorted by name, and the generated XML lists them
        // in that order.
        final TreeMap<String, String> defaultMetadata =
            new TreeMap<String, String>();
        // The absolute paths are compiled once; each parse method compiles its own relative paths
        // and evaluates them against the section's node.
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();

        final XPathExpression p_adapter =
            xpath.compile("/ordim_adapter_config/adapter");
        final XPathExpression p_ucm_connection =
            xpath.compile("/ordim_adapter_config/UCM/connection");
        final XPathExpression p_ucm_default_metadata =
                xpath.compile("/ordim_adapter_config/UCM/properties/property");
        final XPathExpression p_db_connection =
                xpath.compile("/ordim_adapter_config/database/connection");
            final XPathExpression p_db_config_doc =
                xpath.compile("/ordim_adapter_config/database/configuration");
        final XPathExpression p_dicom_hosts =
            xpath.compile("/ordim_adapter_config/DICOM/hosts/host");
        final XPathExpression p_dicom_wado =
            xpath.compile("/ordim_adapter_config/DICOM/wado");
        final XPathExpression p_aux_storage =
            xpath.compile("/ordim_adapter_config/storage");

        /** Reads each section of the document into the values above. */
        class Parser
        {
            /**
             * Reads the adapter section. Titles use US-ASCII with the same two arguments as the
             * remote host titles.
             */
            private void parseAdapter() throws XPathExpressionException
            {
                Node n = evaluate(p_adapter, doc);

                final XPathExpression p_title =
                    xpath.compile("title");
                final XPathExpression p_port =
                    xpath.compile("bind/@port");
                final XPathExpression p_useSSL =
                    xpath.compile("bind/@useSSL");
                final XPathExpression p_ssl =
                    xpath.compile("SSL");
                final XPathExpression p_ks =
                    xpath.compile("SSL/@keystore");
                final XPathExpression p_pw =
                    xpath.compile("SSL/@password");

                // With XPathConstants.NODE, a path that matches nothing gives null instead of an
                // exception, so the null checks below detect absent optional attributes and
                // elements.
                Node n_title = evaluate(p_title, n);
                Node n_port = evaluate(p_port, n);
                Node n_useSSL = evaluateOpt(p_useSSL, n);
                Node n_ssl = evaluate(p_ssl, n);
                Node n_ks = evaluate(p_ks, n);
                Node n_pw = evaluate(p_pw, n);

                title.set(
                        new ApplicationEntityTitle(n_title.getTextContent(),
                                            Constants.US_ASCII,
                                            16));
                // A non-numeric port throws NumberFormatException, which escapes newInstance
                // unwrapped.
                port.set(Integer.valueOf(n_port.getTextContent()));


                // Boolean.valueOf is true only for "true" in any case; "yes" or "1" gives false.
                // Either this attribute or an SSL element marks the keystore as configured, which
                // later decides whether an SSL context is built at all.
                if (n_useSSL != null) {
                    useSSL.set(Boolean.valueOf(n_useSSL.getTextContent()));
                    hasKeyStore.set(true);
                }
                if (n_ssl != null)
                    hasKeyStore.set(true);
                if (n_ks != null)
                    keyStore.set(n_ks.getTextContent());
                if (n_pw != null)
                    keyStore_pw.set(n_pw.getTextContent());
            }

            /**
             * Optional section. The login element is optional too; without it the username and
             * password stay null and are looked up through the credential mappers later.
             */
            private void parseUCMConnection() throws XPathExpressionException {
                final Node n = evaluateOpt(p_ucm_connection, doc);
                if (n == null)
                    return;
                final XPathExpression p_url =
                    xpath.compile("url/@location");
                final XPathExpression p_login =
                    xpath.compile("login");
                final XPathExpression p_username =
                    xpath.compile("@username");
                final XPathExpression p_password =
                    xpath.compile("@password");
                Node n_url = evaluate(p_url, n);
                Node n_login = evaluateOpt(p_login, n);
                // Reading url/@location when no url element exists gives a null node and a
                // NullPointerException here.
                connectionURL.set(n_url.getTextContent());
                if (n_login != null)
                {
                    Node n_username = evaluate(p_username, n_login);
                    Node n_password = evaluate(p_password, n_login);
                    username.set(n_username.getTextContent());
                    password.set(n_password.getTextContent());
                }
            }


            /**
             * Same shape as the UCM connection, but the login sits in a schema element with a name
             * attribute. Since this runs after parseUCMConnection, a document with both sections
             * keeps the database URL, and the database login when a schema element is present.
             */
            private void parseDBConnection() throws
                XPathExpressionException {
                final Node n = evaluateOpt(p_db_connection, doc);
                if (n == null)
                    return;
                final XPathExpression p_url =
                    xpath.compile("url/@location");
                final XPathExpression p_schema =
                    xpath.compile("schema");
                final XPathExpression p_username =
                    xpath.compile("@name");
                final XPathExpression p_password =
                    xpath.compile("@password");
                Node n_url = evaluate(p_url, n);
                Node n_schema = evaluateOpt(p_schema, n);
                connectionURL.set(n_url.getTextContent());
                if (n_schema != null)
                {
                    Node n_username = evaluate(p_username, n_schema);
                    Node n_password = evaluate(p_password, n_schema);
                    username.set(n_username.getTextContent());
                    password.set(n_password.getTextContent());
                }
            }


            /**
             * The presence of this name is what makes newInstance choose the DB type.
             */
            private void parseDBConfigDoc() throws XPathExpressionException {
                final Node n = evaluateOpt(p_db_config_doc, doc);
                if (n == null)
                    return;
                final XPathExpression p_name =
                    xpath.compile("@name");
                Node n_name = evaluate(p_name, n);
                dbConfigDoc.set(n_name.getTextContent());
            }


            /**
             * Each property's name and value become one default-metadata entry; a repeated name
             * keeps the last value in document order.
             */
            private void parseUCMDefaultMetadata() throws
                XPathExpressionException {
                final NodeList l = evaluateListOpt(p_ucm_default_metadata, doc);
                if (l == null)
                    return;
                final XPathExpression p_name =
                    xpath.compile("@name");
                final XPathExpression p_value =
                    xpath.compile("@value");
                for (int i=0, length=l.getLength(); i<length; i++) {
                    Node n_property = l.item(i);
                    Node n_name = evaluate(p_name, n_property);
                    Node n_value = evaluate(p_value, n_property);
                    defaultMetadata.put(
                        n_name.getTextContent(), n_value.getTextContent());
                }
            }


            /**
             * Reads every remote host. Title, address and port are needed; useSSL, useAuth,
             * username and password may be absent and then come back as null nodes.
             */
            private void parseDicomHosts() throws XPathExpressionException {
                final NodeList l = evaluateList(p_dicom_hosts, doc);

                final XPathExpression p_title =
                    xpath.compile("@title");
                final XPathExpression p_address =
                    xpath.compile("@address");
                final XPathExpression p_port =
                    xpath.compile("@port");
                final XPathExpression p_useSSL =
                    xpath.compile("@useSSL");
                final XPathExpression p_useAuth =
                    xpath.compile("@useAuth");
                final XPathExpression p_username =
                    xpath.compile("@username");
                final XPathExpression p_password =
                    xpath.compile("@password");

                for (int i=0, length=l.getLength(); i<length; i++) {

                    Node n_host = l.item(i);

                    Node n_title = evaluate(p_title, n_host);
                    Node n_address = evaluate(p_address, n_host);
                    Node n_port = evaluate(p_port, n_host);
                    Node n_useSSL = evaluate(p_useSSL, n_host);
                    Node n_useAuth = evaluate(p_useAuth, n_host);
                    Node n_username = evaluate(p_username, n_host);
                    Node n_password = evaluate(p_password, n_host);

                    ApplicationEntityTitle title =
                        new ApplicationEntityTitle(n_title.getTextContent(),
                                            Constants.US_ASCII,
                                            16);

                    // InetSocketAddress resolves the host name here, during parsing. A later host
                    // whose title equals an earlier one replaces its address.
                    AE_map.put(title,
                        new InetSocketAddress(
                            n_address.getTextContent(),
                            Integer.valueOf(n_port.getTextContent())));

                    if (n_useSSL != null) {
                        boolean useSSL =
                            Boolean.valueOf(n_useSSL.getTextContent());
                        if (useSSL)
                            sslHosts.add(title);
                    }

                    // Decision table: an explicit useAuth attribute wins; without it,
                    // authentication is on only when both username and password are given.
                    // Example: username="u" with no password and no useAuth gives false, so the
                    // host has no auth entry and no warning is logged.
                    boolean use_auth = true;
                    if (n_useAuth != null)
                        use_auth = Boolean.valueOf(n_useAuth.getTextContent());
                    else if (n_username == null || n_password == null)
                        use_auth = false;
                    boolean useAuth = use_auth;

                    if (useAuth) {
                        // With useAuth="true" but no password, only a warning is logged; the host
                        // is still added, but getAuthInfo returns null for it.
                        if (n_username == null || n_password == null) {
                            s_logger.log(Level.WARNING,
                    "Both a username and password must be supplied for remote host '{0}'",
                    title);
                        }
                        else {
                            final String username = n_username.getTextContent();
                            final String password = n_password.getTextContent();
                            // The identity item is built now and wrapped as an already-evaluated
                            // value, so getAuthInfo does no further work for these hosts.
                            authMap.put(title,
                                Eager.newInstance(
                                    UserIdentityRQItem.UsernamePassword
                                        .newInstance(
                                            true, username, password)));
                        }
                    }

                }
            }


            /**
             * The wado section may be present, but nothing is read from it.
             */
            private void parseDICOMWado() throws XPathExpressionException {
                /* Ignore; not implemented */
                evaluateOpt(p_dicom_wado, doc);
            }


            /**
             * The named class must be loadable by Class.forName, implement DicomImageStore and
             * have a public no-argument constructor.
             */
            private void parseAuxStorage() throws XPathExpressionException {
                final Node n = evaluateOpt(p_aux_storage, doc);
                if (n == null)
                    return;
                final XPathExpression p_className =
                    xpath.compile("@className");
                final Node n_className = evaluate(p_className, n);
                final String className = n_className.getTextContent();
                try {
                    final Class<?> storeClass = Class.forName(className);
                    if (!DicomImageStore.class.isAssignableFrom(storeClass))
                        throw
                            new ClassCastException(className +
                                " is not a subclass of " +
                                DicomImageStore.class.getCanonicalName());
                    // Class.newInstance passes on any exception the constructor throws, even
                    // checked ones; the catch below turns every failure into an
                    // IllegalArgumentException that names the class.
                    DicomImageStore store =
                        (DicomImageStore)storeClass.newInstance();
                    auxImageStore.set(store);
                }
                catch (Throwable t) {
                    throw
                        new IllegalArgumentException(
        "Unable to instantiate class for auxiliary storage: " + className, t);
                }
            }



            /**
             * The order matters: the database connection is read after the UCM one, so its URL and
             * login overwrite any from the UCM section, as described for parseDBConnection.
             */
            private void parseAll() throws XPathExpressionException {
                parseAdapter();
                parseUCMConnection();
                parseUCMDefaultMetadata();
                parseDBConnection();
                parseDBConfigDoc();
                parseDicomHosts();
                parseDICOMWado();
                parseAuxStorage();
            }

            /**
             * Lets XPathExpressionException propagate; a missing match simply gives null.
             */
            private Node evaluate(XPathExpression exp, Object ctx) throws
            XPathExpressionException {
                return (Node)exp.evaluate(ctx, XPathConstants.NODE);
            }

            /**
             * Differs from evaluate only in turning an evaluation error into null; an unmatched
             * path already gives null either way.
             */
            private Node evaluateOpt(XPathExpression exp, Object ctx) {
                try {
                    return (Node)exp.evaluate(ctx, XPathConstants.NODE);
                }
                catch (XPathExpressionException e) {
                    return null;
                }
            }

            private NodeList evaluateList(XPathExpression exp, Object ctx) throws
            XPathExpressionException {
                // An unmatched path gives an empty list, not null, so the host loop simply runs
                // zero times.
                return (NodeList)exp.evaluate(ctx, XPathConstants.NODESET);
            }

            private NodeList evaluateListOpt(XPathExpression exp, Object ctx) {
                try {
                    return (NodeList)exp.evaluate(ctx, XPathConstants.NODESET);
                }
                catch (XPathExpressionException e) {
                    return null;
                }
            }

        }

        // Parse the document
        new Parser().parseAll();

        // Looks up the username/password through the server's credential mappers
        class CM {

            /**
             * Asks one credential mapper for the remote user mapped to the server user at this
             * resource, then for that remote user's password. It stores both and returns true only
             * when both are non-null; errors are logged and reported as false, so the caller moves
             * on to the next mapper.
             */
            private boolean update(
                    MBeanServer server,
                    String resourceID,
                    String wls_username,
                    ObjectName mapper) {
                final Logger logger = s_logger;
                try {
                    String remote_username = (String)server.invoke(mapper,
                        "getRemoteUserName",
                        new Object[] { resourceID, wls_username },
                        new String[] { "java.lang.String", "java.lang.String" });
                    String remote_password =
                        (String)server.invoke(mapper,
                            "getRemotePassword",
                            new Object[] { resourceID, remote_username },
                            new String[] { "java.lang.String", "java.lang.String" });
                    if (remote_username == null || remote_password == null)
                        return false;
                    username.set(remote_username);
                    password.set(remote_password);
                    return true;
                }
                catch (Throwable t) {
                    logger.log(Level.WARNING, "Warning", t);
                }
                return false;
            }

            /**
             * Uses the subject of the current server thread; it throws when that class is absent,
             * and update then moves on to the next lookup.
             */
            private Set<Principal> getCurrentPrincipals() throws Exception {
                // The WebLogic security class is looked up reflectively
                Class cls = Class.forName( "weblogic.security.Security" );
                Method m = cls.getDeclaredMethod( "getCurrentSubject" );
                Subject s = (Subject)m.invoke( null );
                return s.getPrincipals();
            }

            private String getDBResourceID(String URL) throws Exception {
                URI uri = null;
                try {
                    uri = new URI( URL );
                }
                catch ( URISyntaxException e ) {
                    // A text that fails to parse is retried once with a "//" prefix so a bare
                    // host:port form can be read as an authority. If the text already starts with
                    // "//", the original error is rethrown.
                    if ( URL.startsWith( "//" ) ) {
                        throw e;
                    }
                    uri = new URI( "//" + URL );
                }
                if ( uri.getScheme() != null ) {
                    return getDBResourceID( uri.getRawSchemeSpecificPart() );
                }
                String resourceID =
                    "type=<remote>, protocol=jdbc, remoteHost=" +
                         uri.getHost() + ", remotePort=" +
                         uri.getPort() + ", path=" + uri.getPath();
                return resourceID;
            }

            private String getResourceID(String URL) throws Exception
            {
                if ( URL.startsWith( "jdbc:" ) )
                {
                    return getDBResourceID( URL );
                }
                URL url = new URL( connectionURL.get() );
                String resourceID =
                    "type=<remote>, protocol=" +
                        url.getProtocol() + ", remoteHost=" +
                        url.getHost() + ", remotePort=" +
                        url.getPort() + ", path=" +
                        url.getPath();
                return resourceID;
            }

            /**
             * Fills the shared username and password holders. It first tries each JMX credential
             * mapper, then a JAAS principal mapping, and throws IllegalStateException when neither
             * gives both values. It runs each time a lazy credential getter finds its holder still
             * null.
             */
            private void update()
            {
                final Logger logger = s_logger;
                logger.info(
                        "No username/password supplied, using credential mapper");

                // Try to use the WebLogic credential mapper service
                try
                {
                    InitialContext ctx = new InitialContext();
                    // The first principal of the current subject is taken as the server user; an
                    // empty set throws NoSuchElementException, which the catch below logs before
                    // the next lookup is tried.
                    String wls_username =
                        getCurrentPrincipals().iterator().next().getName();

                    final String resourceID =
                        getResourceID(connectionURL.get());
                    logger.log(Level.INFO, "Using resourceID: {0}", resourceID);

                    MBeanServer s;
                    try
                    {
                        // Tries the component-scoped JNDI name first and falls back to the global
                        // runtime name when that lookup fails.
                        s = (MBeanServer)
                            ctx.lookup("java:comp/env/jmx/runtime");
                    }
                    catch (Throwable t)
                    {
                        s = (MBeanServer)
                            ctx.lookup("java:comp/jmx/runtime");
                    }
                    final MBeanServer server = s;
                    final ObjectName service =
                        new ObjectName(
                          "com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
                    // Follows the runtime MBeans from the runtime service to the domain, its
                    // security configuration and its default realm, whose credential mappers are
                    // asked in turn.
                    ObjectName domainMBean =
                        (ObjectName)server.getAttribute(service, "DomainConfiguration");
                    ObjectName securityConfiguration =
                        (ObjectName)server.getAttribute(domainMBean, "SecurityConfiguration");
                    ObjectName defaultRealm =
                        (ObjectName)server.getAttribute(securityConfiguration, "DefaultRealm");
                    ObjectName[] credentialMappers =
                        (ObjectName[])
                            (ObjectName[])server.getAttribute(defaultRealm, "CredentialMappers");

                    // Try each mapper until one works
                    for (ObjectName mapper : credentialMappers)
                    {
                        if (update(
                                server,
                                resourceID,
                                wls_username,
                                mapper)) {
                            break;
                        }
                    }
                }
                catch (Throwable t)
                {
                    logger.log(Level.SEVERE, "Error", t);
                }

                // Both values must be present; a mapper that gave only one never stores it, so
                // this check means a full pair was found.
                if (username.get() != null && password.get() != null)
                    return;

                // Now we try the WebSphere mapper service
                try
                {
                    // The second lookup uses a JAAS login with the mapping callback handler and a
                    // fixed alias entry, then reads the first private credential of the resulting
                    // subject as a PasswordCredential.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("com.ibm.mapping.authDataAlias", "OrdDicomAdapter");

                    CallbackHandler handler =
                        WSMappingCallbackHandlerFactory.getInstance()
                            .getCallbackHandler(map, null);
                    LoginContext loginContext = new LoginContext("DefaultPrincipalMapping", handler);
                    loginContext.login();
                    Subject subject = loginContext.getSubject();
                    Set credentials = subject.getPrivateCredentials();
                    PasswordCredential passwordCredential =
                        (PasswordCredential)credentials.iterator().next();
                    username.set(passwordCredential.getUserName());
                    password.set(new String(passwordCredential.getPassword()));
                }
                catch (Throwable t)
                {
                    logger.log(Level.SEVERE, "Error", t);
                }

                if (username.get() != null && password.get() != null)
                    return;

                throw new IllegalStateException(
                        "Unable to find login credentials for '" +
                        connectionURL.get() + "'");
            }
        }

        // Built once per newInstance call and captured by both lazy credential getters, so both go
        // through the same lookup and holders.
        final CM cm = new CM();

        /** Requires both a keystore location and a keystore password. */
        class PKI {
            private void update() {

                // An SSL setup needs both the keystore location and its password. When either is
                // missing, the exception below is caught by the SSL lazy value and rethrown as
                // IllegalStateException.
                if (keyStore.get() != null && keyStore_pw.get() != null)
                    return;

                throw new UnsupportedOperationException();
            }
        }

        // This is the hook that will be delegated to by the returned
        // configuration object
        final PKI pki = new PKI();

        // Type rule: a document with database/configuration name="PROTO" gives a DB config whose
        // getProtocolDocumentName returns "PROTO"; a document without that element gives a UCM
        // config, whatever connection sections it has.
        DICOMReposAdapterConfig ret =
            new DICOMReposAdapterConfig(
                    dbConfigDoc.get() == null ?
                        Type.UCM : Type.DB,
                    title.get(),
                    port.get(),
                    useSSL.get(),
                    new LazyValue<Option<SSLContext>>() {

                        // Builds the SSL context from a JKS keystore. The same store supplies both
                        // the key and the trust managers, and any failure comes back as
                        // IllegalStateException from the force call.
                        public Option<SSLContext> get() {

                            if (!hasKeyStore.get()) {
                                return Option.getNone();
                            }

                            try {

                                pki.update();
                                String ks_loc = keyStore.get();
                                String pw = keyStore_pw.get();

                                KeyStore ks = KeyStore.getInstance("JKS");
                                // pki.update has already required a password, so the empty
                                // passphrase is only reached if that check is relaxed.
                                char[] passphrase =
                                    pw == null ? new char[0] : pw.toCharArray();
                                InputStream ks_in = getKeyStoreStream(ks_loc);
                                try {
                                    ks.load(ks_in, passphrase);
                                }
                                finally {
                                    // Closing in finally releases the keystore file or resource
                                    // even when load fails on a wrong password or a corrupt store.
                                    ks_in.close();
                                }
                                KeyManagerFactory kmf = getKeyManagerFactory();
                                kmf.init(ks, passphrase);
                                TrustManagerFactory tmf = getTrustManagerFactory();
                                tmf.init(ks);
                                SSLContext ctx = SSLContext.getInstance("TLS");
                                ctx.init(kmf.getKeyManagers(),
                                         tmf.getTrustManagers(), null);
                                return Option.some(ctx);
                            }
                            catch (Throwable t) {
                                throw new IllegalStateException(t);
                            }
                        }
                    },
                    AE_map,
                    sslHosts,
                    authMap,
                    connectionURL.get(),
                    new LazyValue<String>() {

                        public String get()
                        {
                            // Example: with no login in the document, the first call finds null,
                            // runs the credential lookup, and returns whatever it stored. If the
                            // lookup found nothing it throws instead of returning null.
                            String s = username.get();
                            if (s != null)
                                return s;
                            cm.update();
                            return username.get();
                        }
                    },
                    new LazyValue<String>() {

                        public String get()
                        {
                            String s = password.get();
                            if (s != null)
                                return s;
                            cm.update();
                            return password.get();
                        }
                    },
                    defaultMetadata,
                    dbConfigDoc.get(),
                    auxImageStore.get(),
                    doc);
        return ret;
    }


    /**
     * The keystore location is tried first as a resource of the thread's context class loader,
     * then as a file path. Any error in the resource lookup, including a null loader, is ignored,
     * and only FileNotFoundException from the file step propagates.
     */
    private static InputStream getKeyStoreStream(String ks)
    throws FileNotFoundException {
        try {
            InputStream ret = getResourceAsStream(ks);
            if (ret != null)
                return ret;
        }
        catch (Throwable t) {}
        return new FileInputStream(ks);
    }


    private static InputStream getResourceAsStream(String resource) {
        return Thread.currentThread()
            .getContextClassLoader().getResourceAsStream(resource);
    }


    /**
     * Serialization writes a small proxy holding the document as XML text instead of this object's
     * fields, whose lazy values and loggers would not serialize. The document is never null after
     * construction, so the first check is a guard only.
     */
    protected Object writeReplace() throws ObjectStreamException {
        if (xmlDoc == null)
            throw new InvalidObjectException("XML unavailable");
        StringWriter w = new StringWriter();
        try {
            XMLUtil.writeDOM(w, xmlDoc);
        }
        catch (Exception e) {
            throw new InvalidObjectException("XML not serializable");
        }
        return xmlProxy(w.toString());
    }


    /**
     * On deserialization readResolve parses the text again through newInstance, so the receiving
     * side needs the schema resource and recomputes credentials and the SSL context on first use.
     * Any failure is logged and reported as StreamCorruptedException.
     */
    private static Serializable xmlProxy(final String s) {
        return new Serializable() {
            private Object readResolve()
            throws ObjectStreamException
            {
                try {
                    return newInstance(new InputSource(new StringReader(s)));
                }
                catch (Exception e) {
                    s_logger.log(Level.WARNING, "Internal error", e);
                    throw new StreamCorruptedException();
                }
            }
        };
    }


    /**
     * Rebuilds an XML document from the fields, following the same element layout that newInstance
     * reads. The adapter part carries only the title and port, and each host carries only title,
     * address and port. Forcing the username and password may trigger the credential lookup; any
     * failure comes back as IllegalArgumentException.
     */
    public Document generateXML() {
        final DICOMReposAdapterConfig config = this;
        try {
            DocumentBuilder builder = newDocumentBuilder();
            final Document ret = builder.newDocument();
            class XMLBuilder {

                private void addAdapter(Document d, Element root) {
                    Element e = d.createElement("adapter");
                    Element title = d.createElement("title");
                    // The document is built without namespaces, in line with the
                    // noNamespaceSchemaLocation set on the root.
                    title.setTextContent(config.title.getTitle().toString());
                    e.appendChild(title);
                    Element bind = d.createElement("bind");
                    bind.setAttribute("port", ""+config.port);
                    e.appendChild(bind);
                    root.appendChild(e);
                }

                private void addUCM(Document d, Element root) {
                    Element e = d.createElement("UCM");
                    Element connection = d.createElement("connection");
                    Element url = d.createElement("url");
                    url.setAttribute("location", config.connectionURL);
                    connection.appendChild(url);
                    Element login = d.createElement("login");
                    // Written in the login element with a username attribute, matching what
                    // parseUCMConnection reads.
                    login.setAttribute("username", config.username.force());
                    login.setAttribute("password", config.password.force());
                    connection.appendChild(login);
                    e.appendChild(connection);
                    Element properties = d.createElement("properties");
                    for (Map.Entry<String, String> entry :
                        config.defaultMetadataValues.entrySet()) {
                        Element p = d.createElement("property");
                        p.setAttribute("name", entry.getKey());
                        p.setAttribute("value", entry.getValue());
                        properties.appendChild(p);
                    }
                    e.appendChild(properties);
                    root.appendChild(e);
                }

                private void addDB(Document d, Element root) {
                    Element e = d.createElement("database");
                    Element connection = d.createElement("connection");
                    Element url = d.createElement("url");
                    url.setAttribute("location", config.connectionURL);
                    connection.appendChild(url);
                    Element schema = d.createElement("schema");
                    // The database form stores the user in a name attribute of the schema element,
                    // matching parseDBConnection.
                    schema.setAttribute("name", config.username.force());
                    schema.setAttribute("password", config.password.force());
                    connection.appendChild(schema);
                    e.appendChild(connection);
                    Element configuration = d.createElement("configuration");
                    // config.dbConfigDoc is only reached for DB configs, where it is non-null.
                    configuration.setAttribute("name", config.dbConfigDoc);
                    e.appendChild(configuration);
                    root.appendChild(e);
                }

                private void addDICOM(Document d, Element root) {
                    Element e = d.createElement("DICOM");
                    Element hosts = d.createElement("hosts");
                    for (Map.Entry<ApplicationEntityTitle, SocketAddress> entry :
                        config.AE_map.entrySet()) {
                        Element host = d.createElement("host");
                        host.setAttribute("title", entry.getKey().getTitle().toString());
                        // The cast holds because AE_map only ever receives InetSocketAddress
                        // values from parseDicomHosts. The numeric host address is written, not
                        // the name from the original document.
                        InetSocketAddress addr = (InetSocketAddress)entry.getValue();
                        host.setAttribute("address", addr.getAddress().getHostAddress());
                        host.setAttribute("port", ""+addr.getPort());
                        hosts.appendChild(host);
                    }
                    e.appendChild(hosts);
                    root.appendChild(e);
                }

                private void addAuxStorage(Document d, Element root) {
                    DicomImageStore auxImageStore =
                            getAuxImageStore();
                    if (auxImageStore == null)
                        return;
                    Element e = d.createElement("storage");
                    // Only the class name is written; parseAuxStorage will create a new instance
                    // from it, so any state of the current store is not carried over.
                    e.setAttribute("className", auxImageStore.getClass().getName());
                    root.appendChild(e);
                }

                /**
                 * Sections are added in the order adapter, connection, DICOM hosts, storage. The
                 * choice between UCM and database follows this config's type.
                 */
                private void addAll(Document d) throws Exception {
                    Element root = d.createElement("ordim_adapter_config");
                    root.setAttribute("xmlns:xsi",
                                      "http://www.w3.org/2001/XMLSchema-instance");
                    root.setAttribute("xsi:noNamespaceSchemaLocation",
                                      "ordim_adapter_config.xsd");
                    addAdapter(d, root);
                    if (config.type == Type.UCM) {
                        addUCM(d, root);
                    }
                    else {
                        addDB(d, root);
                    }
                    addDICOM(d, root);
                    addAuxStorage(d, root);
                    d.appendChild(root);
                }
            }
            new XMLBuilder().addAll(ret);
            return ret;
        }
        catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }


    /**
     * Prefers the SunX509 algorithm and falls back to IbmX509 on runtimes that lack it; if both
     * are missing, the second NoSuchAlgorithmException propagates.
     */
    private static KeyManagerFactory getKeyManagerFactory()
    throws NoSuchAlgorithmException {
        try {
            return KeyManagerFactory.getInstance("SunX509");
        }
        catch (NoSuchAlgorithmException e) {
            return KeyManagerFactory.getInstance("IbmX509");
        }
    }

    /**
     * Same fallback order as the key manager factory, so both factories come from the same
     * algorithm family on a given runtime.
     */
    private static TrustManagerFactory getTrustManagerFactory()
    throws NoSuchAlgorithmException {
        try {
            return TrustManagerFactory.getInstance("SunX509");
        }
        catch (NoSuchAlgorithmException e) {
            return TrustManagerFactory.getInstance("IbmX509");
        }
    }

}
