/*
 * Reads a crawler configuration from an XML document checked against the ordim_crawler_config.xsd
 * schema and turns it into the local AE title, per-host SSL and login settings, and one
 * CrawlerTarget per job. newInstance runs a local Parser over the crawler, hosts, datasets and
 * jobs sections in that order, because jobs look up hosts and datasets by name. The SSL context
 * and each target's SSL and login values are lazy and call back into the finished config, which is
 * stored in a holder only after construction. Serialization writes the parsed document out as XML
 * text, and deserialization parses that text again through newInstance.
 */
package oracle.ord.dicom.net.crawler.config;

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
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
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
import oracle.ord.dicom.net.client.DicomImageSearchClient.Query;
import oracle.ord.dicom.net.client.DicomImageSearchClient.SearchLevel;
import oracle.ord.dicom.net.client.DicomImageSearchClient.SearchRoot;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the parsed DOM so that writeReplace can serialize the configuration as XML rather than as
 * its runtime objects.
 */
public class DicomCrawlerConfig implements Serializable{

  private final static Logger logger =
    Logger.getLogger(DicomCrawlerConfig.class.getCanonicalName());

  private final static Map<String, TimeUnit> timeUnitMap =
    new TreeMap<String, TimeUnit>();

  private final static Map<String, SearchRoot> searchRootMap =
    new TreeMap<String, SearchRoot>();

  static {
    timeUnitMap.put("ms", TimeUnit.MILLISECONDS);
    timeUnitMap.put("s", TimeUnit.SECONDS);
    timeUnitMap.put("h", TimeUnit.HOURS);
    timeUnitMap.put("m", TimeUnit.MINUTES);
    timeUnitMap.put("d", TimeUnit.DAYS);
    
    // Only the lower-case spellings below are recognized.
    searchRootMap.put("patient",SearchRoot.PatientRoot);
    searchRootMap.put("study",SearchRoot.StudyRoot);
    searchRootMap.put("no_root",SearchRoot.NoRoot);
  }

  /**
   * One polling job: which remote AE to query, where it listens, which AE receives results, how
   * often to run, and the queries to send. SSL and login values come through lazy suppliers, so
   * they are built only when a caller asks for them.
   */
  public static class CrawlerTarget {
    /**
     * Shared by all targets and guarded by synchronizing on itself; it holds the IDs of targets
     * not yet finalized so newUUID can avoid reusing one.
     */
    private static final Set<UUID> targetIDs = new TreeSet<UUID>();
    /**
     * Assigned at construction through newUUID, so every target gets an ID distinct from those of
     * live targets, even two targets built from identical settings.
     */
    private final UUID id = newUUID();

    private final ApplicationEntityTitle targetAE;
    private final SocketAddress targetAddr;

    private final ApplicationEntityTitle destAE;

    private final long queryPeriod;
    private final TimeUnit periodUnits;

    private final boolean repeat;

    private final List<Query> queries;

    /**
     * Both suppliers are filled in by newInstance and delegate to the owning config's per-AE
     * lookups for targetAE.
     */
    private final Lazy<Option<SSLContext>> ssl;
    private final Lazy<UserIdentityRQItem> authInfo;

    public CrawlerTarget(ApplicationEntityTitle targetAE,
      SocketAddress targetAddr, ApplicationEntityTitle destAE,
      long queryPeriod, TimeUnit periodUnits, boolean repeat,
      List<Query> queries, Lazy<Option<SSLContext>> ssl,
      Lazy<UserIdentityRQItem> authInfo) {
      this.targetAE = targetAE;
      this.targetAddr = targetAddr;
      this.destAE = destAE;
      this.queryPeriod = queryPeriod;
      this.periodUnits = periodUnits;
      this.repeat = repeat;
      this.queries = queries;
      this.ssl = ssl;
      this.authInfo = authInfo;
    }

    public UUID getID() {
      return id;
    }

    public ApplicationEntityTitle getTargetAE() {
      return targetAE;
    }

    public SocketAddress getTargetAddress() {
      return targetAddr;
    }

    public ApplicationEntityTitle getDestAE() {
      return destAE;
    }

    public long getQueryPeriod() {
      return queryPeriod;
    }

    public TimeUnit getPeriodUnits() {
      return periodUnits;
    }

    public boolean getRepeat() {
      return repeat;
    }

    public List<Query> getQueries() {
      return queries;
    }

    /**
     * Forces the lazy supplier, so an SSL setup failure surfaces here as an exception rather than
     * during parsing.
     */
    public Option<SSLContext> getSSLContext() {
      return ssl.force();
    }

    public UserIdentityRQItem getAuthInfo() {
      return authInfo.force();
    }

    /**
     * TimeUnit.convert truncates toward zero and saturates at Long.MAX_VALUE; for example, a
     * period of 5 MINUTES gives 300000, and 2 HOURS gives 7200000.
     */
    public long getQueryPeriodMS() {
      return TimeUnit.MILLISECONDS.convert(queryPeriod, periodUnits);
    }

    /**
     * Releases this target's ID from the shared set when the object is collected, so the set does
     * not keep growing with discarded targets.
     */
    @Override
    protected void finalize() {
      synchronized (targetIDs) {
        targetIDs.remove(id);
      }
    }

    /**
     * Draws random UUIDs until one is not in the set, then records it, all under the set's lock so
     * two threads cannot claim the same value.
     */
    private static UUID newUUID() {
      UUID ret;
      synchronized (targetIDs) {
        do {
          ret = UUID.randomUUID();
        }
        while (targetIDs.contains(ret));
        targetIDs.add(ret);
      }

      return ret;
    }

  }

  private final ApplicationEntityTitle hostAE;

  private final Lazy<Option<SSLContext>> ssl;

  private final Set<CrawlerTarget> targets;

  private final Set<ApplicationEntityTitle> sslHosts;

  /**
   * Holds login data only for hosts whose auth settings passed the checks in parseDicomHosts; it
   * is wrapped in an unmodifiable view in the constructor.
   */
  private final Map<ApplicationEntityTitle, Lazy<UserIdentityRQItem>> authMap;

  /**
   * Never null after construction; when none is passed, generateXML supplies it.
   */
  private final Document xmlDoc;

  public DicomCrawlerConfig(ApplicationEntityTitle hostAE,
    Lazy<Option<SSLContext>> ssl, Set<CrawlerTarget> targets,
    Set<ApplicationEntityTitle> sslHosts,
    Map<ApplicationEntityTitle, Lazy<UserIdentityRQItem>> authMap,
    Document xmlDoc) {
    this.hostAE = hostAE;
    this.ssl = ssl;
    this.targets = targets;
    this.sslHosts = sslHosts;
    // The view is read-only, but it still reflects the caller's map, so the caller should not
    // change that map after passing it in.
    this.authMap = Collections.unmodifiableMap(authMap);
    this.xmlDoc = (xmlDoc == null)?generateXML():xmlDoc;
  }

  public ApplicationEntityTitle getHostAE() {
    return hostAE;
  }

  /**
   * Returns the shared context only for AEs marked useSSL, so every SSL host gets the same context
   * built from the single configured keystore, and any other AE gets an empty Option.
   */
  public Option<SSLContext> getSSLContext(ApplicationEntityTitle ae) {
    return sslHosts.contains(ae) ? ssl.force() : Option.<SSLContext>getNone();
  }

  /**
   * Returns null both when the AE has no login entry and when forcing the lazy value throws; in
   * the second case a warning is logged and the exception is not passed on.
   */
  public UserIdentityRQItem getAuthInfo(ApplicationEntityTitle ae) {
    try {
      return authMap.containsKey(ae) ? authMap.get(ae).force() : null;
    }
    catch (Throwable t) {
      logger.log(Level.WARNING,
        "Unable to retrieve authentication info for ''{0}''", ae);
      return null;
    }
  }

  public Set<CrawlerTarget> getCrawlerTargets() {
    return targets;
  }

  /**
   * Parses and validates the input, collects every section into local collections, then builds the
   * config. Parse errors, schema violations, unknown target hosts and bad time units all make this
   * throw before a config is returned.
   */
  public static DicomCrawlerConfig newInstance(InputSource input)
    throws IOException, ParserConfigurationException, SAXException,
    XPathExpressionException {

    // Pairs a host's AE title with its socket address, under the title text used as the lookup key
    // by jobs.
    @SuppressWarnings("unused")
    class CrawlerHost {
      final ApplicationEntityTitle title;
      final InetSocketAddress address;

      CrawlerHost(ApplicationEntityTitle title, InetSocketAddress address) {
        this.title = title;
        this.address = address;
      }
    }

    DocumentBuilder builder = newDocumentBuilder();

    final Document doc = builder.parse(input);

    // Lambda-free local and anonymous classes below can only capture final locals, so values set
    // during parsing are kept in mutable ObjectRef holders.
    final ObjectRef<ApplicationEntityTitle> title =
      new ObjectRef<ApplicationEntityTitle>(null);

    final Map<String, Map<String, String>> datasets =
      new TreeMap<String, Map<String, String>>();
    final Map<String, CrawlerHost> hosts = new TreeMap<String, CrawlerHost>();
    final HashSet<ApplicationEntityTitle> sslHosts =
      new HashSet<ApplicationEntityTitle>();
    final HashMap<ApplicationEntityTitle, Lazy<UserIdentityRQItem>> authMap =
      new HashMap<ApplicationEntityTitle, Lazy<UserIdentityRQItem>>();
    final Set<CrawlerTarget> targets = new HashSet<CrawlerTarget>();

    // SSL is on only when an SSL element exists; the keystore path and password stay null when
    // their attributes are absent.
    final ObjectRef<Boolean> hasKeyStore = new ObjectRef<Boolean>(false);
    final ObjectRef<String> keyStore = new ObjectRef<String>(null);
    final ObjectRef<String> keyStore_pw = new ObjectRef<String>(null);
    // Filled only after the config is constructed; the target lazies read it, so they must not be
    // forced before newInstance returns.
    final ObjectRef<DicomCrawlerConfig> config_r =
      new ObjectRef<DicomCrawlerConfig>(null);

    XPathFactory factory = XPathFactory.newInstance();
    XPath xpath = factory.newXPath();
    final XPathExpression p_crawler =
      xpath.compile("/ordim_crawler_config/crawler");
    final XPathExpression p_dicom_hosts =
      xpath.compile("/ordim_crawler_config/hosts/host");
    final XPathExpression p_datasets =
      xpath.compile("/ordim_crawler_config/datasets/dataset");
    final XPathExpression p_jobs =
      xpath.compile("/ordim_crawler_config/jobs/job");

    // Walks the parsed document and fills the collections above; each method compiles its own
    // relative XPath expressions and evaluates them against one element.
    class Parser {
      private void parseCrawler() throws XPathExpressionException {
        // With XPathConstants.NODE, evaluate returns null when nothing matches, which is why the
        // optional SSL nodes are null-checked below.
        Node n = evaluate(p_crawler, doc);

        XPathExpression p_title = xpath.compile("title");
        XPathExpression p_ssl = xpath.compile("SSL");
        XPathExpression p_ks = xpath.compile("SSL/@keystore");
        XPathExpression p_pw = xpath.compile("SSL/@password");
        Node n_title = evaluate(p_title, n);
        Node n_ssl = evaluate(p_ssl, n);
        Node n_ks = evaluate(p_ks, n);
        Node n_pw = evaluate(p_pw, n);

        title.set(new ApplicationEntityTitle(n_title.getTextContent(),
          Constants.US_ASCII, 16));

        // enable SSL only if <SSL> section is present
        if (n_ssl != null)
          hasKeyStore.set(true);

        // A keystore or password given without an enclosing SSL element is stored, but SSL stays
        // off because hasKeyStore remains false.
        if (n_ks != null)
          keyStore.set(n_ks.getTextContent());

        if (n_pw != null)
          keyStore_pw.set(n_pw.getTextContent());
      }

      private void parseDicomHosts() throws XPathExpressionException {
        NodeList l = evaluateList(p_dicom_hosts, doc);
        XPathExpression p_title = xpath.compile("@title");
        XPathExpression p_address = xpath.compile("@address");
        XPathExpression p_port = xpath.compile("@port");
        XPathExpression p_useSSL = xpath.compile("@useSSL");
        XPathExpression p_useAuth = xpath.compile("@useAuth");
        XPathExpression p_username = xpath.compile("@username");
        XPathExpression p_password = xpath.compile("@password");

        int length = l.getLength();

        for (int i = 0; i < length; i++) {
          Node n_host = l.item(i);
          Node n_title = evaluate(p_title, n_host);
          Node n_address = evaluate(p_address, n_host);
          Node n_port = evaluate(p_port, n_host);
          Node n_useSSL = evaluate(p_useSSL, n_host);
          Node n_useAuth = evaluate(p_useAuth, n_host);
          Node n_username = evaluate(p_username, n_host);
          Node n_password = evaluate(p_password, n_host);

          // Hosts are keyed by the raw title text; a later host with the same title replaces the
          // earlier entry in hosts.
          final String title = n_title.getTextContent();
          ApplicationEntityTitle aetitle =
            new ApplicationEntityTitle(n_title.getTextContent(),
              Constants.US_ASCII, 16);

          // The port text goes through Integer.valueOf, so non-numeric text throws
          // NumberFormatException and stops the whole parse.
          hosts.put(title, new CrawlerHost(aetitle, new InetSocketAddress(
            n_address.getTextContent(), Integer.valueOf(n_port.getTextContent())
              .intValue())));

          // Boolean.valueOf is true only for "true" in any case, so any other text, including
          // "yes", leaves the host without SSL.
          if (n_useSSL != null) {
            final boolean useSSL = Boolean.valueOf(n_useSSL.getTextContent());

            if (useSSL) {
              sslHosts.add(aetitle);
            }
          }

          // An explicit useAuth decides; without it, login is used only when both username and
          // password are given. For example, username alone with no useAuth means no login, while
          // useAuth="true" with username alone logs a warning and stores no login.
          boolean use_auth = true;

          if (n_useAuth != null) {
            use_auth = Boolean.valueOf(n_useAuth.getTextContent());
          }
          else if ((n_username == null) || (n_password == null)) {
            use_auth = false;
          }

          final boolean useAuth = use_auth;

          if (useAuth) {
            if ((n_username == null) || (n_password == null)) {
              logger
                .log(
                  Level.WARNING,
                  "Both a username and password must be supplied for remote host ''{0}''",
                  title);
              // The host stays in hosts because it was added above; only its auth entry is
              // skipped.
              continue;
            }
            final String username = n_username.getTextContent();
            final String password = n_password.getTextContent();

            // The credentials are fixed at parse time, so Eager wraps an already-built value
            // instead of computing one later.
            authMap.put(
              aetitle,
              Eager.newInstance(UserIdentityRQItem.UsernamePassword
                .newInstance(true, username, password)));
          }

        }
      }

      /**
       * Builds one tag-to-value map per named dataset; a repeated dataset name replaces the
       * earlier map.
       */
      private void parseDatasets() throws XPathExpressionException {
        NodeList l = evaluateList(p_datasets, doc);
        XPathExpression p_name = xpath.compile("@name");

        int length = l.getLength();

        for (int i = 0; i < length; i++) {
          Node n_ds = l.item(i);
          Node n_name = evaluate(p_name, n_ds);
          String name = n_name.getTextContent();

          Map<String, String> ds = new TreeMap<String, String>();

          parseDataset(n_ds, ds);

          datasets.put(name, ds);
        }
      }

      /**
       * Each value element becomes one entry keyed by its tag attribute; a repeated tag keeps the
       * last value, and the map is ordered by the tag text.
       */
      private void parseDataset(Node n_ds, Map<String, String> ds)
        throws XPathExpressionException {
        NodeList l = evaluateList(xpath.compile("value"), n_ds);

        XPathExpression p_tag = xpath.compile("@tag");

        int length = l.getLength();

        for (int i = 0; i < length; i++) {
          Node n_value = l.item(i);
          Node n_tag = evaluate(p_tag, n_value);

          String tag = n_tag.getTextContent();
          String value = n_value.getTextContent();

          ds.put(tag, value);

        }
      }

      /**
       * Turns each job into a CrawlerTarget; hosts and datasets must already be parsed, since
       * targets and queries are resolved from them by name.
       */
      private void parseJobs() throws XPathExpressionException {
        NodeList l = evaluateList(p_jobs, doc);
        XPathExpression p_target_title = xpath.compile("target/@title");
        XPathExpression p_dest_title = xpath.compile("dest/@title");
        XPathExpression p_duration = xpath.compile("period/@duration");
        XPathExpression p_units = xpath.compile("period/@timeUnit");
        XPathExpression p_search = xpath.compile("search");

        int length = l.getLength();

        for (int i = 0; i < length; i++) {
          Node n_job = l.item(i);
          Node n_target_title = evaluate(p_target_title, n_job);
          Node n_dest_title = evaluate(p_dest_title, n_job);
          Node n_duration = evaluate(p_duration, n_job);
          Node n_units = evaluate(p_units, n_job);
          Node n_search = evaluate(p_search, n_job);

          List<Query> q = new LinkedList<Query>();

          parseJobSearch(n_search, q);

          // The target is resolved by its title text against the hosts section, so a job naming a
          // host not defined there throws IllegalStateException.
          final CrawlerHost target = hosts.get(n_target_title.getTextContent());

          if (target == null) {
            throw new IllegalStateException("ERROR: AE '"
              + n_target_title.getTextContent()
              + "' not defined in <hosts> section");
          }

          ApplicationEntityTitle dest_title =
            new ApplicationEntityTitle(n_dest_title.getTextContent(),
              Constants.US_ASCII, 16);

          // Non-numeric duration text throws NumberFormatException.
          long duration = Long.valueOf(n_duration.getTextContent()).longValue();

          TimeUnit units =
            timeUnitMap.get(n_units.getTextContent());

          if (units == null) {
            throw new IllegalStateException("ERROR: '"
              + n_units.getTextContent() + "' is not a valid time unit value");
          }

          // Every target created here has repeat set to true. The two anonymous suppliers take SSL
          // and login from the host's settings through the finished config, so both are the same
          // for every job that targets that host.
          CrawlerTarget t =
            new CrawlerTarget(target.title, target.address, dest_title,
              duration, units, true, q, new LazyValue<Option<SSLContext>>() {
                @Override
                public Option<SSLContext> get() {
                  // config_r is filled only after construction, so this works only once
                  // newInstance has returned.
                  return config_r.get().getSSLContext(target.title);
                }
              }, new LazyValue<UserIdentityRQItem>() {

                @Override
                public UserIdentityRQItem get() {
                  return config_r.get().getAuthInfo(target.title);
                }

              });

          targets.add(t);
        }
      }

      /**
       * Builds one Query per query element, combining the named search root, the named dataset's
       * tag values and the whitelist derived from them.
       */
      private void parseJobSearch(Node n_search, List<Query> q)
        throws XPathExpressionException {
        NodeList l = evaluateList(xpath.compile("query"), n_search);
        XPathExpression p_search_root = xpath.compile("@searchRoot");
        XPathExpression p_dataset = xpath.compile("@dataset");

        int length = l.getLength();

        Set<String> whitelist = new TreeSet<String>();

        for (int i = 0; i < length; i++) {
          Node n_query = l.item(i);
          Node n_search_root = evaluate(p_search_root, n_query);
          Node n_dataset = evaluate(p_dataset, n_query);

          SearchRoot search_root = searchRootMap.get(n_search_root.getTextContent());
          // The dataset is resolved by name against the datasets section parsed earlier.
          Map<String, String> dataset = datasets.get(n_dataset.getTextContent());
          q.add(new Query(search_root, dataset, getWhitelist(search_root, dataset)));
        }
      }

      /**
       * The order matters: parseJobs reads hosts and datasets, so those sections must be parsed
       * first.
       */
      private void parseAll() throws XPathExpressionException {
        parseCrawler();
        parseDicomHosts();
        parseDatasets();
        parseJobs();
      }

      /**
       * Returns null when the expression matches nothing, so callers that read the text of the
       * result expect the element or attribute to exist.
       */
      private Node evaluate(XPathExpression exp, Object ctx)
        throws XPathExpressionException {
        return (Node) exp.evaluate(ctx, XPathConstants.NODE);
      }

      private Node evaluateOpt(XPathExpression exp, Object ctx) {
        try {
          return (Node) exp.evaluate(ctx, XPathConstants.NODE);
        }
        catch (XPathExpressionException e) {
          return null;
        }
      }

      /**
       * XPathConstants.NODESET yields an empty NodeList rather than null when nothing matches, so
       * the loops above simply run zero times.
       */
      private NodeList evaluateList(XPathExpression exp, Object ctx)
        throws XPathExpressionException {
        return (NodeList) exp.evaluate(ctx, XPathConstants.NODESET);
      }

    }

    new Parser().parseAll();

    // Checks that both the keystore location and its password were configured before the SSL
    // context is built.
    class PKI {
      // both keystore location and password must be configured
      private void update() {
        if ((keyStore.get() == null) || (keyStore_pw.get() == null)) {
          throw new UnsupportedOperationException();
        }
      }
    }

    final PKI pki = new PKI();

    // The SSL supplier reads the holders filled by the parser and builds a TLS context only when
    // it is first forced.
    final DicomCrawlerConfig ret =
      new DicomCrawlerConfig(title.get(), new LazyValue<Option<SSLContext>>() {

        @Override
        public Option<SSLContext> get() {
          // Without an SSL element the result is an empty Option and no keystore is touched.
          if (hasKeyStore.get() == false)
            return Option.getNone();

          try {
            pki.update();

            String ks_loc = keyStore.get();
            String pw = keyStore_pw.get();

            // The same JKS store and passphrase supply both the local key material and the trusted
            // certificates.
            KeyStore ks = KeyStore.getInstance("JKS");
            char[] passphrase =
              (pw == null) ? new char[0] : pw.toCharArray();
            InputStream ks_in = getKeyStoreStream(ks_loc);
            try {
              ks.load(ks_in, passphrase);
            }
            finally {
              ks_in.close();
            }

            // The passphrase unlocks the private keys as well as the store, so both must share one
            // password.
            KeyManagerFactory kmf = getKeyManagerFactory();
            kmf.init(ks, passphrase);

            TrustManagerFactory tmf = getTrustManagerFactory();
            tmf.init(ks);

            SSLContext ctx = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the context use the default source of randomness.
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            return Option.some(ctx);

          }
          catch (Throwable t) {
            // Every failure, including a missing keystore setting reported by pki.update, is
            // rethrown unchecked, so it reaches whoever forces the supplier.
            throw new IllegalStateException(t);
          }

        }
      }, targets, sslHosts, authMap, doc);

    // From here on the target suppliers can reach the config through config_r.
    config_r.set(ret);

    return ret;
  }
  
  /**
   * Looks up the location as a resource on the thread's context class loader first; if that gives
   * null or throws, the location is opened as a file path.
   */
  private static InputStream getKeyStoreStream(String ks) throws FileNotFoundException {
    try {
      InputStream ret = getResourceAsStream(ks);
      if (ret != null)
        return ret;
    }
    catch (Throwable t) {}
    
    return new FileInputStream(ks);
  }
  
  private static InputStream getResourceAsStream(String resource) {
    return Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
    
  }

  /**
   * Replaces this object in the serialized stream with a proxy holding the document as XML text,
   * so the lazy values and the DOM are never written directly.
   */
  protected Object writeReplace() throws ObjectStreamException {
    if (xmlDoc == null)
      throw new InvalidObjectException("XML unavailable");

    StringWriter w = new StringWriter();

    try {
      XMLUtil.writeDOM(w, xmlDoc);
    } catch (Exception e) {
      throw new InvalidObjectException("XML not serializable");
    }
    
    return xmlProxy(w.toString());
  }

  /**
   * On deserialization the proxy parses the XML again through newInstance, which rebuilds every
   * target with fresh IDs and new lazy values; any parse failure is logged and reported as
   * StreamCorruptedException.
   */
  private static Serializable xmlProxy(final String s) {
    return new Serializable() {

      private Object readResolve() throws ObjectStreamException {
        try {
        return newInstance(new InputSource(new StringReader(s)));
        }
        catch (Exception e) {
          logger.log(Level.WARNING, "Internal error", e);
          throw new StreamCorruptedException();
        }
      }

    };
  }

  public Document generateXML() {
    throw new UnsupportedOperationException();
  }

  /**
   * Creates a namespace-aware builder that validates against ordim_crawler_config.xsd, loaded from
   * this class's class loader.
   */
  private static DocumentBuilder newDocumentBuilder()
    throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(true);
    // validation uses the XML schema, so DOCTYPE declarations are not needed
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
      "http://www.w3.org/2001/XMLSchema");
    factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", DicomCrawlerConfig.class
      .getClassLoader().getResource("ordim_crawler_config.xsd").toString());

    DocumentBuilder builder = factory.newDocumentBuilder();
    // a document that breaks the schema is refused, not only reported
    builder.setErrorHandler(new DefaultHandler() {
      public void error(SAXParseException e) throws SAXException {
        throw e;
      }
    });
    // Makes sure the validation setting took effect, because parsing depends on the schema being
    // enforced.
    if (!builder.isValidating()) {
      throw new IllegalStateException();
    }
    return builder;

  }

  /**
   * Reads the Query/Retrieve Level value from a dataset; a missing or empty value gives an empty
   * whitelist, so no parent attributes are allowed.
   */
  private static Set<String> getWhitelist(SearchRoot searchRoot,
    Map<String, String> metadata) {
    // (0008,0052) Query/Retrieve Level
    String l = metadata.get("00080052");

    if ((l == null) || "".equals(l)) {
      return new TreeSet<String>();
    }

    // SearchLevel.valueOf needs the exact enum constant name, so any other text throws
    // IllegalArgumentException.
    SearchLevel level = SearchLevel.valueOf(l);

    return level.getParentWhitelist(searchRoot);
  }
  
  /**
   * Tries the SunX509 algorithm and falls back to the second name when the running JVM does not
   * provide the first; if neither exists, NoSuchAlgorithmException is thrown.
   */
  private static KeyManagerFactory getKeyManagerFactory() throws NoSuchAlgorithmException {
    try {
      return KeyManagerFactory.getInstance("SunX509");
    }
    catch (NoSuchAlgorithmException e) {
      return KeyManagerFactory.getInstance("IbmX509");
    }
  }
  
  /**
   * Uses the same two-step algorithm lookup as getKeyManagerFactory, for the trust manager
   * factory.
   */
  private static TrustManagerFactory getTrustManagerFactory() throws NoSuchAlgorithmException {
    try {
      return TrustManagerFactory.getInstance("SunX509");
    }
    catch (NoSuchAlgorithmException e) {
      return TrustManagerFactory.getInstance("IbmX509");
    }
  }

}
