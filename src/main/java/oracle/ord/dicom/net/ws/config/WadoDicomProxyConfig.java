/*
 * Reads a crawler configuration XML document, validated against a schema on the class path, into
 * an immutable value: the local application entity title, its bind port and SSL flag, a table of
 * remote hosts with their socket addresses, the hosts to reach over SSL, and per-host
 * username/password identity items. Construction goes only through newInstance, which parses the
 * document and fills local holder objects through an inner parser class before calling the private
 * constructor. The SSL context is wrapped in a Lazy, so the JKS keystore is loaded and the TLS
 * context built only when a caller forces it. On serialization the instance is replaced by the XML
 * text, which is parsed again through newInstance on deserialization.
 */
package oracle.ord.dicom.net.ws.config;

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
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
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
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.xml.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Value type encapsulating configuration information as defined within a
 * DICOM crawler configuration file.
 */
public class WadoDicomProxyConfig
    implements Serializable {

    /**
     * Static logger for the static parsing, serialization and validation code, which has no
     * instance logger to use.
     */
    private static final Logger s_logger =
        Logger.getLogger(WadoDicomProxyConfig.class.getCanonicalName());

    /**
     * Instance logger used by getAuthInfo; java.util.logging.Logger is not Serializable, which
     * writeReplace sidesteps by never writing the fields.
     */
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private final String CLASS_NAME = getClass().getName();

    private final ApplicationEntityTitle title;
    private final int bindPort;
    private final boolean useSSL;
    /**
     * One TLS context source shared by getHostSSLContext and getSSLContext; forcing it can throw
     * IllegalStateException when the keystore cannot be loaded.
     */
    private final Lazy<Option<SSLContext>> ssl;
    private final Map<ApplicationEntityTitle, InetSocketAddress> dicomHosts;
    /**
     * Titles whose host element has useSSL parsed as true; getSSLContext checks membership here.
     */
    private final Set<ApplicationEntityTitle> sslHosts;
    /**
     * Only hosts whose auth settings resolved to true and that carry both a username and a
     * password get an entry.
     */
    private final Map<ApplicationEntityTitle, Lazy<UserIdentityRQItem>> authMap;
    /**
     * Kept so writeReplace can turn the configuration back into XML text.
     */
    private final Document xmlDoc;

    /** Constructor for <tt>WadoDicomProxyConfig</tt> */
    private WadoDicomProxyConfig(final ApplicationEntityTitle title,
                                 final int bindPort,
                                 final boolean useSSL,
                                 final Lazy<Option<SSLContext>> ssl,
                                 final Map<ApplicationEntityTitle, InetSocketAddress> dicomHosts,
                                 final Set<ApplicationEntityTitle> sslHosts,
                                 final Map<ApplicationEntityTitle, Lazy<UserIdentityRQItem>> authMap,
                                 final Document xmlDoc) {

        this.title = title;
        this.bindPort = bindPort;
        this.useSSL = useSSL;
        this.ssl = ssl;
        // Both maps are exposed or read through unmodifiable views, so getDicomHosts hands out a
        // read-only map.
        this.dicomHosts = Collections.unmodifiableMap(dicomHosts);
        this.sslHosts = sslHosts;
        this.authMap = Collections.unmodifiableMap(authMap);
        this.xmlDoc = xmlDoc;

    }

    /**
     * Create a new instance of <tt>WadoDicomProxyConfig</tt> from the
     * XML document accessible via the specified <tt>InputSource</tt>.
     */
    public static WadoDicomProxyConfig newInstance(final InputSource input)
        throws IOException,
            ParserConfigurationException,
            SAXException,
            XPathExpressionException {

        //
        // Initialize document builder.
        //
        DocumentBuilder builder = newDocumentBuilder();

        //
        // Parse the XML document. Remember: this is an expensive operation
        // requiring the contents of the document be validated against the
        // specified schema.
        //

        final Document doc = builder.parse(input);

        //
        // Enclosed parser class is responsible for the details of parsing
        // each node.
        //

        final ObjectRef<ApplicationEntityTitle> title = new ObjectRef<ApplicationEntityTitle>(null);
        // Local classes can capture only final locals, so each parsed value lives in a mutable
        // ObjectRef that the Parser writes and the factory reads afterwards.
        final ObjectRef<Integer> port = new ObjectRef<Integer>(null);
        final Map<ApplicationEntityTitle, InetSocketAddress> hosts = new HashMap<ApplicationEntityTitle, InetSocketAddress>();
        final HashSet<ApplicationEntityTitle> sslHosts = new HashSet<ApplicationEntityTitle>();
        final HashMap<ApplicationEntityTitle, Lazy<UserIdentityRQItem>> authMap = new HashMap<ApplicationEntityTitle, Lazy<UserIdentityRQItem>>();
        // useSSL and hasKeyStore start false, so a document without the bind useSSL attribute or
        // an SSL element yields no SSL at all.
        final ObjectRef<Boolean> useSSL = new ObjectRef<Boolean>(false);
        final ObjectRef<Boolean> hasKeyStore = new ObjectRef<Boolean>(false);
        final ObjectRef<String> keyStore = new ObjectRef<String>(null);
        final ObjectRef<String> keyStore_pw = new ObjectRef<String>(null);

        // Relative XPath expressions are compiled from the same XPath object inside the Parser
        // methods.
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();

        // Absolute paths evaluated against the document root: the crawler element and every host
        // element.
        final XPathExpression
            p_crawler = xpath.compile("/ordim_wado_config/wado"), // Crawler configuration
            p_dicom_hosts = xpath.compile("/ordim_wado_config/hosts/host"); // DICOM hosts

        // Local class so its methods can reach doc, xpath and the holder objects directly.
        class Parser {
            /** Parsing logic for cralwer configuration */
            private void parseCrawler()
                throws XPathExpressionException {
                // Sub-expressions below are relative, so they are evaluated with this wado element
                // as context.
                final Node n = evaluate(p_crawler, doc);
                final XPathExpression
                    p_title = xpath.compile("title"),
                    p_port = xpath.compile("bind/@port"),
                    p_useSSL = xpath.compile("bind/@useSSL"),
                    p_ssl = xpath.compile("SSL"),
                    p_ks = xpath.compile("SSL/@keystore"),
                    p_pw = xpath.compile("SSL/@password");
                final Node
                    n_title = evaluate(p_title, n),
                    n_port = evaluate(p_port, n),
                    n_useSSL = evaluateOpt(p_useSSL, n),
                    n_ssl = evaluate(p_ssl, n),
                    n_ks = evaluate(p_ks, n),
                    n_pw = evaluate(p_pw, n);
                //
                // Initialize values.
                //
                title.set(new ApplicationEntityTitle(n_title.getTextContent(),
                                                     Constants.US_ASCII,
                                                     16));
                // Integer.valueOf throws NumberFormatException for text that is not a decimal
                // integer, which aborts newInstance.
                port.set(Integer.valueOf(n_port.getTextContent()));
                // The presence of bind/@useSSL also marks a keystore as expected, so the lazy SSL
                // builder will try to load one; Boolean.valueOf gives true only for "true" in any
                // letter case.
                if (n_useSSL != null) {
                    useSSL.set(Boolean.valueOf(n_useSSL.getTextContent()));
                    hasKeyStore.set(true);
                }
                // An SSL element alone enables the keystore path without turning on SSL for the
                // bind port.
                if (n_ssl != null)
                    hasKeyStore.set(true);
                if (n_ks != null)
                    keyStore.set(n_ks.getTextContent());
                if (n_pw != null)
                    keyStore_pw.set(n_pw.getTextContent());
            }

            private void parseDicomHosts()
                throws XPathExpressionException {
                // Every host element is visited; with none, the host, SSL and auth tables stay
                // empty.
                final NodeList l = evaluateList(p_dicom_hosts, doc);
                final XPathExpression
                    p_title = xpath.compile("@title"),
                    p_address = xpath.compile("@address"),
                    p_port = xpath.compile("@port"),
                    p_useSSL = xpath.compile("@useSSL"),
                    p_useAuth = xpath.compile("@useAuth"),
                    p_username = xpath.compile("@username"),
                    p_password = xpath.compile("@password");

                for (int i = 0, length = l.getLength(); i < length; i++) {
                    final Node n_host = l.item(i);
                    final Node
                        n_title = evaluate(p_title, n_host),
                        n_address = evaluate(p_address, n_host),
                        n_port = evaluate(p_port, n_host),
                        n_useSSL = evaluate(p_useSSL, n_host),
                        n_useAuth = evaluate(p_useAuth, n_host),
                        n_username = evaluate(p_username, n_host),
                        n_password = evaluate(p_password, n_host);

                    // Built with the same encoding and length argument as the local title.
                    final ApplicationEntityTitle title = new ApplicationEntityTitle(
                                                n_title.getTextContent(),
                                                Constants.US_ASCII,
                                                16);

                    // Titles that compare equal overwrite earlier entries, so the last host
                    // element wins. InetSocketAddress throws IllegalArgumentException for a port
                    // outside 0 to 65535.
                    hosts.put(title,
                              new InetSocketAddress(n_address.getTextContent(),
                                                    Integer.valueOf(n_port.getTextContent()).intValue()));
                    // A missing useSSL attribute leaves the host out of sslHosts, same as "false".
                    if (n_useSSL != null) {
                        final boolean useSSL = Boolean.valueOf(n_useSSL.getTextContent());
                        if (useSSL)
                            sslHosts.add(title);
                    }

                    //
                    // useAuth is optional. Determine default value based on usage of attributes
                    // username and password. (If both are present, default to true; otherwise, false.)
                    //
                    boolean use_auth = true;
                    // Example: useAuth absent with username and password present keeps true;
                    // useAuth="false" gives false even when both credentials are present; useAuth
                    // absent and password missing gives false.
                    if (n_useAuth != null) {
                        use_auth = Boolean.valueOf(n_useAuth.getTextContent());
                    }
                    else if (n_username == null || n_password == null) {
                        use_auth = false;
                    }
                    final boolean useAuth = use_auth;

                    //
                    // Configure host authentication information, if specified.
                    //
                    if (useAuth) {
                        // Reached with use_auth true even when useAuth="true" was given explicitly
                        // but a credential is missing; that case only logs a warning and the host
                        // gets no auth entry.
                        if (n_username != null && n_password != null) {
                            final String username = n_username.getTextContent();
                            final String password = n_password.getTextContent();
                            // Eager holds the already-built item so the map can keep the Lazy type
                            // used for auth values.
                            authMap.put(
                                title,
                                Eager.newInstance(
                                    UserIdentityRQItem.UsernamePassword.newInstance(
                                        true, username, password)));
                        }
                        else {
                            s_logger.log(Level.WARNING,
                                         "Both a username and password must be supplied for remote host '{0}'",
                                         title);
                        }
                    }
                }
            }

            /**
             * Crawler settings first, then the host table; each writes its own holders, both from
             * the same parsed document.
             */
            private void parseAll()
                throws XPathExpressionException {
                parseCrawler();
                parseDicomHosts();
            }

            //--------------- XPath evaluation wrappers ---------------//
            private Node evaluate(final XPathExpression exp, final Object ctx)
                throws XPathExpressionException {
                // With XPathConstants.NODE a path that matches nothing yields null rather than an
                // exception, which the null checks in the parse methods rely on.
                return (Node) exp.evaluate(ctx, XPathConstants.NODE);
            }
            /**
             * Like evaluate, but an evaluation error is also turned into null instead of
             * propagating.
             */
            private Node evaluateOpt(final XPathExpression exp, final Object ctx) {
                try {
                    return (Node) exp.evaluate(ctx, XPathConstants.NODE);
                } catch (XPathExpressionException e) {
                    return null;
                }
            }
            private NodeList evaluateList(final XPathExpression exp, final Object ctx)
                throws XPathExpressionException {
                // Returns all matches in document order; an empty NodeList when nothing matches.
                return (NodeList) exp.evaluate(ctx, XPathConstants.NODESET);
            }
        }
        // After this call every holder except the keystore ones has been set or newInstance has
        // already thrown.
        new Parser().parseAll();

        //
        // PKI-related values are lazy because they are (potentially) very
        // expensive to set up.
        //
        class PKI {
            /**
             * Called before the keystore is loaded; a missing keystore path or password raises
             * UnsupportedOperationException, which the builder's catch wraps in
             * IllegalStateException.
             */
            private void update() {
                if (keyStore.get() == null || keyStore_pw.get() == null)
                    throw new UnsupportedOperationException();
            }
        };
        final PKI pki = new PKI();

        // port.get() is unboxed to int; parseCrawler has set it before this point.
        return new WadoDicomProxyConfig(title.get(), port.get(),
                                        useSSL.get(),
                                        new LazyValue<Option<SSLContext>>() {
                                            // Runs the full PKI setup each time the Lazy wrapper
                                            // calls it, reading the holders captured at parse
                                            // time.
                                            @Override public Option<SSLContext> get() {
                                                // No SSL or bind useSSL in the crawler element means
                                                // no context, regardless of which hosts requested
                                                // SSL.
                                                if (!hasKeyStore.get())
                                                    return Option.getNone();
                                                try {
                                                    pki.update();
                                                    final String ks_loc = keyStore.get();
                                                    final String pw = keyStore_pw.get();
                                                    // The keystore is always read as JKS format.
                                                    final KeyStore ks = KeyStore.getInstance("JKS");
                                                    final char[] passphrase = (pw == null) ? new char[0] : pw.toCharArray();
                                                    // Looked up on the class path first, then as a file
                                                    // path.
                                                    final InputStream ks_in = getKeyStoreStream(ks_loc);
                                                    try {
                                                        ks.load(ks_in, passphrase);
                                                    }
                                                    finally {
                                                        // Closed in finally so a load failure, such as a
                                                        // wrong password, does not leak the stream.
                                                        ks_in.close();
                                                    }
                                                    final KeyManagerFactory kmf = getKeyManagerFactory();
                                                    // The same passphrase unlocks the store and the
                                                    // private keys inside it.
                                                    kmf.init(ks, passphrase);
                                                    final TrustManagerFactory tmf = getTrustManagerFactory();
                                                    // The same keystore serves as trust store, so only
                                                    // certificates it holds are trusted by the resulting
                                                    // context.
                                                    tmf.init(ks);
                                                    SSLContext ctx = SSLContext.getInstance("TLS");
                                                    // A null SecureRandom makes the context use its
                                                    // default source of randomness.
                                                    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                                                    return Option.some(ctx);
                                                }
                                                catch (Throwable t) {
                                                    // Every failure, checked or not, surfaces to the
                                                    // caller of force as IllegalStateException carrying
                                                    // the original cause.
                                                    throw new IllegalStateException(t);
                                                }
                                            }
                                        },
                                        hosts, sslHosts, authMap, doc);
    }

    /**
     * Example: a value of "keystore.jks" present on the class path wins over a file of that name
     * in the working directory; only when the lookup returns null or throws is it opened as a
     * file.
     */
    private static InputStream getKeyStoreStream(final String ks)
        throws FileNotFoundException {
        try {
            final InputStream ret = getResourceAsStream(ks);
            if (ret != null)
                return ret;
        }
        catch (Throwable t) { /* do nothing */ }
        return new FileInputStream(ks);
    }
    private static InputStream getResourceAsStream(final String resource) {
        // A null context class loader throws here; getKeyStoreStream catches that and falls back
        // to the file.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
    }

    /** The common DICOM name associated with the service being provided */
    public ApplicationEntityTitle getTitle() { return title; }

    /** The port on which the service is listening */
    public int getBindPort() { return bindPort; }

    /**
     * An optional SSL context built using the keystore associated with
     * this service.
     *
     * Returns a <tt>SSLContext</tt> if and only if this service is
     * configured to communicate over SSL.
     */
    public Option<SSLContext> getHostSSLContext() { return useSSL ? ssl.force() : Option.<SSLContext>getNone(); }

    /**
     * An optional SSL context built using the kestore associated with
     * this service.
     *
     * Returns a <tt>SSLContext</tt> if and only if the associated service
     * configuration indicates a preference to make requests against
     * <tt>ae</tt> over SSL.
     */
    public Option<SSLContext> getSSLContext(ApplicationEntityTitle ae) {
        // Requires both a host marked useSSL and a keystore configured in the crawler section;
        // otherwise none is returned.
        return sslHosts.contains(ae) ? ssl.force() : Option.<SSLContext>getNone();
    }

    /**
     * Returns the authentication information for <tt>ae</tt>, or <tt>null</tt> if
     * none is provided.
     */
    public UserIdentityRQItem getAuthInfo(ApplicationEntityTitle ae) {
        try {
            // Any exception from forcing the value is logged and reported as null, so callers
            // cannot tell a failure from a host without credentials.
            return authMap.containsKey(ae) ? authMap.get(ae).force() : null;
        }
        catch (Throwable t) {
            logger.log(Level.WARNING, "Unable to retrieve authentication info for '{0}'", ae);
            return null;
        }
    }

    /**
     * Returns the mapping of configured application entities to remote hosts.
     */
    public Map<ApplicationEntityTitle,InetSocketAddress> getDicomHosts() { return dicomHosts; }

    /**
     * Serialization writes only the XML text, not the parsed fields, SSL context or loggers.
     */
    protected Object writeReplace()
        throws ObjectStreamException {
        return delegate(xmlDoc);
    }

    private static Object delegate(final Document xmlDoc)
        throws ObjectStreamException {
        // Declared in a static method, so it holds no reference to a configuration instance and
        // serializes just the string.
        class Delegate implements Serializable {
            private final String s;
            private Delegate(final String s) {
                this.s = s;
            }
            /**
             * Deserialization reparses and revalidates the text through newInstance; any parse or
             * schema error is logged and reported as StreamCorruptedException.
             */
            private Object readResolve()
                throws ObjectStreamException {
                try {
                    return WadoDicomProxyConfig.newInstance(new InputSource(new StringReader(s)));
                }
                catch (Exception e) {
                    s_logger.log(Level.WARNING, "Internal error", e);
                    throw new StreamCorruptedException();
                }
            }
        }
        // An instance without a document cannot be written.
        if (xmlDoc == null)
            throw new InvalidObjectException("XML unavailable");
        final StringWriter w = new StringWriter();
        try {
            // Any failure while writing the DOM is reported as InvalidObjectException, dropping
            // the original exception.
            XMLUtil.writeDOM(w, xmlDoc);
        }
        catch (Exception e) {
            throw new InvalidObjectException("XML not serializable");
        }
        final String s = w.toString();
        return new Delegate(s);
    }

    //------------------ Helpers ------------------//
    private static DocumentBuilder newDocumentBuilder()
        throws ParserConfigurationException {
        //
        // Document builder is enabled for support for namespaces
        // as well as validating parsing.
        //
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the XML Schema validation set up below.
        factory.setNamespaceAware(true);
        // Validation applies the XSD named below rather than a DTD, since DOCTYPE declarations are
        // rejected.
        factory.setValidating(true);

        // Reject DOCTYPE declarations so no external entities or DTDs are resolved.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        //
        // Set the schema being validated against.
        //
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                             "http://www.w3.org/2001/XMLSchema");
        // The schema is located through this class's loader; getResource returns null when
        // ordim_wado_config.xsd is absent, and toString then throws.
        factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource",
                             WadoDicomProxyConfig.class.getClassLoader().getResource("ordim_wado_config.xsd").toString());

        // Request a builder that can be used for validating XML documents.
        final DocumentBuilder builder = factory.newDocumentBuilder();
        // Stops here rather than accepting documents the schema was never applied to.
        if (!builder.isValidating())
            throw new IllegalStateException();
        // Warnings are only logged; errors and fatal errors are rethrown so any schema violation
        // aborts the parse.
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(final SAXParseException e) {
                s_logger.log(Level.WARNING, "XML validation warning", e);
            }
            public void error(final SAXParseException e) throws SAXException {
                throw e;
            }
            public void fatalError(final SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return builder;
    }

    /**
     * Tries the first X.509 algorithm name and falls back to the second when this runtime's
     * providers lack the first.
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
     * Same fallback order as the key manager factory, so both come from matching algorithm names
     * when available.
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
