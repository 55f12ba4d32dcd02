/*
 * JAX-RS application that answers HTTP GET requests for a DICOM object by retrieving it from a
 * configured remote AE and streaming its bytes back. Resource.configure loads the configuration
 * once and schedules a long-running DicomNetworkListener on a commonj WorkManager. That listener
 * accepts incoming DICOM storage connections on the bind port and passes each received image to a
 * callback registered under its SOP instance UID. doWado resolves the target AE and calls
 * retrieveDICOM, which sends the retrieve request, registers such a callback and runs its own
 * select loop until the retrieval reports done. The static configuration, listener, work manager
 * and the s_lock startup handshake are shared by all requests.
 */
package oracle.ord.dicom.net.ws;

import commonj.work.Work;
import commonj.work.WorkManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.association.pdu.item.UserIdentityRQItem;
import oracle.ord.dicom.net.client.DicomImageRetrievalClient;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.net.ws.config.WadoDicomProxyConfig;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.Thunk;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.ref.ObjectRef;

import org.xml.sax.InputSource;

public class WadoDicomProxy extends Application
{
  private final static Logger s_logger = 
    Logger.getLogger(WadoDicomProxy.class.getCanonicalName());
  private final static String S_CLASS_NAME =
    WadoDicomProxy.class.getName();

  /**
   * Runs once when the class loads, before any instance registers itself as a cleanup consumer in
   * init.
   */
  static
  {
    Constants.Cleanup.init();
  }

  /**
   * Called by the container after construction; release undoes the registration before the
   * instance is discarded.
   */
  @PostConstruct
  private void init()
  {
    initLogging();

    s_logger.log(Level.INFO, "Register for cleanup");
    Constants.Cleanup.registerConsumer(this);
  }

  @PreDestroy
  private void release()
  {
    s_logger.log(Level.INFO, "Unregister for cleanup");
    Constants.Cleanup.unregisterConsumer(this);
  }

  @Path("resource")
  public static class Resource
  {
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private final String CLASS_NAME = getClass().getName();

    /**
     * Startup handshake monitor: configure waits on it and the listener thread calls notifyAll
     * once its accept listener is registered.
     */
    private final static Object s_lock = new Object();
    /**
     * These statics are shared by every Resource instance, and configure sets each of them at most
     * once while it succeeds.
     */
    private static WadoDicomProxyConfig wadoConfig = null;
    private static DicomNetworkListener dicomListener = null;
    private static WorkManager workManager = null;

    /**
     * The container injects the servlet context into each resource instance. Because configure is
     * static, synchronized and skips parts already set, only the first successful call does any
     * work.
     */
    @Context
    public void setServletContext(ServletContext servletCtx)
    {
      configure(servletCtx);
    }

    private static synchronized void configure(ServletContext servletCtx)
    {
      s_logger.log(Level.INFO, "{0} Version: {1}", new Object[] { "Oracle DICOM WADO Proxy", "OracleDPA_12.1" });

      // The init parameter names a classpath resource, which is loaded through the thread's
      // context class loader.
      final String config = servletCtx.getInitParameter("wadoConfig");

      try 
      { 
        // If parsing fails the field stays null, so a later injection tries again.
        if (null == wadoConfig) 
        {
          InputStream in = getResourceAsStream(config);
          try
          {
            wadoConfig = WadoDicomProxyConfig.newInstance(new InputSource(in));
          }
          finally
          {
            if (in != null)
              tryClose(in);
          }
        }
      }
      catch (Exception e)
      {
        s_logger.log(Level.SEVERE, 
                     "Error reading WADO configuration", 
                     e);
      }

      try 
      { 
        // start up the DICOM network listener, looking up a work manager
        // through an InitialContext
        if (null == dicomListener) 
        {
          // Three JNDI names are tried in turn; only NameNotFoundException moves to the next name,
          // and any other naming error goes to the outer catch.
          InitialContext ctx = new InitialContext();
          try 
          {
            workManager = (WorkManager)ctx.lookup("java:comp/env/APP-INF/lib/dicom-net_wado.war");
          } 
          catch (NameNotFoundException nnfex) 
          {
            try 
            {
              workManager = (WorkManager)ctx.lookup("/APP-INF/lib/dicom-net_wado.war");
            } 
            catch (NameNotFoundException nnfexx) 
            {
              workManager = (WorkManager)ctx.lookup("wm/default");
            }
            
          }
          
          
          dicomListener = new DicomNetworkListener(wadoConfig, workManager);
          // Scheduling happens while s_lock is held. The listener thread needs the same lock to
          // call notifyAll, so it can only notify after wait has released the lock, and the
          // notification cannot be missed. The wait is bounded at 10 seconds, so configure returns
          // even if the listener never signals.
          synchronized (s_lock) 
          {
            workManager.schedule(dicomListener);
            try
            {
              s_lock.wait(10000);
            }
            catch (Throwable t)
            {
            }
          }
        }
      }
      catch (Throwable t)
      {
        s_logger.log(Level.SEVERE, 
                     "Error accessing WorkManager", 
                     t);
      }
    }

    /**
     * Serves GET resource/{ae_title}/wado. The path segment is turned into an AE title of at most
     * 16 US-ASCII characters and looked up among the configured DICOM hosts.
     */
    @GET
    @Path("{ae_title}/wado")
    @Produces("application/octet-stream")
    public Response doWado(@Context UriInfo info,
                           @PathParam("ae_title") String ae_title)
    {
      MultivaluedMap<String, String> queryParams = info.getQueryParameters();
      final ApplicationEntityTitle self = wadoConfig.getTitle();
      final ApplicationEntityTitle target = 
        new ApplicationEntityTitle(ae_title,
                                   Constants.US_ASCII,
                                   16);

      SocketAddress destAddress = wadoConfig.getDicomHosts().get(target);
      // An unknown AE title yields 404 without any network traffic.
      if (null == destAddress) 
      {
        logger.log(Level.WARNING, 
                   "''{0}'' is not a known AE title", 
                   ae_title);
        Response.ResponseBuilder b = 
          Response.status(Response.Status.NOT_FOUND);
        return b.build();
      }

      // The object, series and study UIDs come from the objectUID, seriesUID and studyUID query
      // parameters.
      NumericUID sop = 
        new NumericUID(queryParams.getFirst("objectUID"), Constants.US_ASCII);
      NumericUID series =
        new NumericUID(queryParams.getFirst("seriesUID"), Constants.US_ASCII);
      NumericUID study =
        new NumericUID(queryParams.getFirst("studyUID"), Constants.US_ASCII);
      
      try
      {
        // Each request builds its own context, with its own notification hub and DIMSE layer and
        // the target's SSL context and user identity, separate from the listener's context.
        DicomContext ctx = 
          new DicomContext(self,
                           wadoConfig.getSSLContext(target),
                           wadoConfig.getAuthInfo(target));
        final DataSet image = 
          retrieveDICOM(dicomListener, ctx, target, destAddress, sop, series, study);
        // Null means the retrieval finished without the network listener delivering an image for
        // this SOP UID.
        if (null == image) 
        {
          Response.ResponseBuilder b = 
            Response.status(Response.Status.NOT_FOUND);
          return b.build();
        }

        Response.ResponseBuilder b = 
          Response.ok();
        // Lets pages from any origin read the response, and names the download after the SOP UID,
        // e.g. "1.2.3.dcm".
        b.header("Access-Control-Allow-Origin", "*")
         .header("Content-Disposition", 
                 "attachment; filename=\"" + sop.toString() + ".dcm\"")
         .entity(new StreamingOutput()
                 {
                   @Override
                   public void write(OutputStream out)
                     throws IOException
                   {
                     try
                     { 
                       // If the data set carries file meta information, it is written with its
                       // header.
                       List<ByteBuffer> imageData = 
                         image.hasFileMetaInfo()
                         ? image.getBytesWithHeader()
                         : image.getBytes();

                       WritableByteChannel cout = Channels.newChannel(out);
                       for (ByteBuffer b : imageData)
                       {
                         // Writing read-only views leaves the positions of the data set's own
                         // buffers unchanged.
                         cout.write(b.asReadOnlyBuffer());
                       }
                       out.close();
                       cout.close();
                     }
                     catch (Exception e)
                     {
                       // Every failure during streaming, including IOException, is rethrown
                       // unchecked.
                       throw new RuntimeException(e);
                     }
                   }
                 });
        return b.build();
      }
      catch (Exception e)
      {
        // Any failure while setting up or running the retrieval becomes a 500 response.
        logger.log(Level.WARNING, 
                   "Error encountered retrieving DICOM image", 
                   e);
        Response.ResponseBuilder b = 
          Response.status(Response.Status.INTERNAL_SERVER_ERROR);
        return b.build();
      }
    }

  }

  /**
   * Callback for one pending retrieval that receives the image stored under its SOP UID.
   */
  private static interface DicomImageListener
  {
    public void notifyImageReceived(DataSet retrievedImage);
  }

  /**
   * Bundles the local AE title, optional SSL context and user identity with a notification hub, an
   * association layer on that hub and a DIMSE layer on top, which drives the select loop.
   */
  private static class DicomContext
  {
    private final ApplicationEntityTitle host_title;
    private final Option<SSLContext> ssl;
    private final UserIdentityRQItem authInfo;
    private final ChannelNotificationHub notifier;
    private final AssociationLayer al;
    private final DimseLayer dl;

    private DicomContext(ApplicationEntityTitle host_title,
                         Option<SSLContext> ssl,
                         UserIdentityRQItem authInfo)
      throws Exception
    {
      this.host_title = host_title;
      this.ssl = ssl;
      this.authInfo = authInfo;
      this.notifier = new ChannelNotificationHub(SelectorProvider.provider());
      this.al = new AssociationLayer(host_title, this.notifier);
      this.dl = new DimseLayer(this.al);
    }

  }

  /**
   * Work item for incoming storage connections. It keeps a per-SOP-UID queue of waiting retrievals
   * and runs until release clears the cont flag.
   */
  private static class DicomNetworkListener
    implements Work, DicomImageRetrievalClient.StorageListener
  {
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());

    private final WadoDicomProxyConfig config;
    private final WorkManager wm;
    /**
     * SOP UID string to listeners in registration order. Every access synchronizes on this map.
     */
    private final Map<String, LinkedHashSet<DicomImageListener>> registrations;
    private final ObjectRef<Boolean> cont;
    
    private DicomNetworkListener(WadoDicomProxyConfig config,
                                 WorkManager wm)
    {
      this.registrations = new TreeMap<String,LinkedHashSet<DicomImageListener>>();
      this.cont = new ObjectRef<Boolean>(true);
      this.config = config;
      this.wm = wm;
    }

    /**
     * Creates the set on first use; registering the same listener twice keeps one entry.
     */
    private void register(String sopInstanceUID, DicomImageListener listener)
    {
      synchronized (registrations)
      {
        LinkedHashSet<DicomImageListener> listeners = null;
        if (registrations.containsKey(sopInstanceUID))
        {
          listeners = registrations.get(sopInstanceUID);
        }
        else
        {
          listeners = new LinkedHashSet<DicomImageListener>();
          registrations.put(sopInstanceUID, listeners);
        }
        listeners.add(listener);
      }
    }

    /**
     * Removes sets once they are empty, so every set left in the map has at least one listener.
     */
    private void unregister(String sopInstanceUID, DicomImageListener listener)
    {
      synchronized (registrations)
      {
        if (! registrations.containsKey(sopInstanceUID))
        {
          return;
        }
        LinkedHashSet<DicomImageListener> listeners = registrations.get(sopInstanceUID);
        listeners.remove(listener);
        if (listeners.isEmpty()) 
        {
          registrations.remove(sopInstanceUID);
        }
      }
    }

    /**
     * Returns the earliest registered listener, so a received image goes to the oldest pending
     * request for that UID. Empty sets are never stored, so next() always has an element.
     */
    private DicomImageListener nextListener(String sopInstanceUID)
    {
      synchronized (registrations)
      {
        if (! registrations.containsKey(sopInstanceUID))
        {
          return null;
        }
        LinkedHashSet<DicomImageListener> listeners = registrations.get(sopInstanceUID);
        Iterator<DicomImageListener> iter = listeners.iterator();
        DicomImageListener ret = iter.next();
        return ret;
      }
    }

    @Override
    public void run()
    {
      logger.log(Level.INFO, "WADO run loop: started");
      try
      {
        runImpl();
      }
      catch (Throwable t)
      {
        logger.log(Level.SEVERE, "Error in run loop", t);
      }
      logger.log(Level.INFO, "WADO run loop: stopped");
    }

    /**
     * Opens and binds the server socket, signals configure, serves connections until release, then
     * closes the socket.
     */
    private void runImpl()
      throws Exception
    {
      final long heartbeat = 10000L;
      final int BUFFER_SIZE = 1024000;
      final long SELECT_TIMEOUT = 3000L;
      
      ServerSocketChannel ssock = ServerSocketChannel.open();
      SocketAddress bindAddress = new InetSocketAddress(this.config.getBindPort());

      // Incoming connections use the host SSL context and no user identity.
      final DicomContext ctx = 
        new DicomContext(this.config.getTitle(),
                         this.config.getHostSSLContext(),
                         null);

      final DicomNetworkListener listener = this;
      
      // Because hasNext always returns true, each accepted connection gets a fresh storage
      // listener wrapped in Eager, and this object is its storage callback.
      DimseLayer.registerNewConnectionListener(ctx.notifier,
                                               bindAddress,
                                               ssock,
                                               Collections.singleton(ctx.dl),
                                               new Iterator<Lazy<DimseService.DimseServiceListener>>()
                                               {
                                                 @Override
                                                 public boolean hasNext()
                                                 {
                                                   return true;
                                                 }
                                                 @Override
                                                 public Lazy<DimseService.DimseServiceListener> next()
                                                 {
                                                   return new Eager<DimseService.DimseServiceListener>(DicomImageRetrievalClient.newStorageListener(ctx.dl, listener));
                                                 }
                                                 @Override
                                                 public void remove()
                                                 {
                                                   throw new UnsupportedOperationException();
                                                 }
                                               },
                                               BUFFER_SIZE,
                                               ctx.ssl);
      // Wakes configure, which is waiting on s_lock, once the accept listener is in place.
      synchronized (Resource.s_lock) 
      {
        Resource.s_lock.notifyAll();
      }
      
      // The thunk reads cont, so release called from another thread is what ends this loop.
      ctx.dl.runSelectLoop(new Thunk<Boolean>()
                           {
                             @Override
                             public Boolean force()
                             {
                               return cont.get();
                             }
                           },
                           new Eager<Long>(SELECT_TIMEOUT),
                           heartbeat,
                           TimeUnit.MILLISECONDS);

      // signal the accept listener to close the associated ServerSocketChannel
      ssock.socket().close();
    }

    /**
     * Called by the WorkManager to stop the work; it only clears the flag that the select loop
     * reads.
     */
    public void release() 
    {
      logger.log(Level.INFO, "Releasing WADO network listener thread");
      this.cont.set(false);
    }

    /**
     * Reports the work as long-running to the WorkManager, matching the loop that lasts until
     * release.
     */
    public boolean isDaemon()
    {
      return true;
    }

    public void notifyStorageDone(boolean success)
    {
      
    }

    /**
     * Holds the registrations lock across lookup, removal and the callback, so two images for one
     * UID cannot go to the same listener. An image with no waiting listener is dropped.
     */
    public void notifyImageReceived(NumericUID affectedSOPInstanceUID, 
                                    DataSet retrievedImage)
    {
      synchronized (registrations) 
      {
        String sop = affectedSOPInstanceUID.toString();

        DicomImageListener listener = nextListener(sop);
        if (listener == null)
          return;

        unregister(sop, listener);
        listener.notifyImageReceived(retrievedImage);
      }
    }
  }

  /**
   * Sends the retrieve request on the per-request DIMSE layer and blocks in its select loop until
   * notifyRetrievalDone clears cont. The image itself arrives through the shared network listener,
   * which fills ret.
   */
  private static DataSet retrieveDICOM(DicomNetworkListener l,
                                       DicomContext ctx,
                                       ApplicationEntityTitle dest_title,
                                       SocketAddress destAddress,
                                       NumericUID sop,
                                       NumericUID series,
                                       NumericUID study)
    throws Exception
  {
    final long heartbeat = 10000L;
    final int BUFFER_SIZE = 1024000;
    final long SELECT_TIMEOUT = 10000L;

    // ObjectRef holders let the anonymous callbacks change these values.
    final ObjectRef<Boolean> cont = new ObjectRef<Boolean>(true);
    final ObjectRef<DataSet> ret = new ObjectRef<DataSet>(null);

    // set up connection and request object retrieval
    DicomImageRetrievalClient.retrieveImage(ctx.dl,
                                            ctx.host_title,
                                            dest_title,
                                            destAddress,
                                            sop,
                                            series,
                                            study,
                                            ctx.ssl,
                                            ctx.authInfo,
                                            new DicomImageRetrievalClient.RetrievalListener()
                                            {
                                              @Override
                                              public void notifyImageReceived(DataSet retrievedImage)
                                              {
                                                // images arrive through the network listener
                                              }
                                              @Override
                                              public void notifyRetrievalDone(boolean success)
                                              {
                                                s_logger.log(Level.INFO, 
                                                             "Image transfer done (success={0})", 
                                                             success);
                                                cont.set(false);
                                              }
                                            });

    // Runs on the network listener's thread, inside its registrations lock.
    DicomImageListener listener = 
      new DicomImageListener()
      {
        @Override
        public void notifyImageReceived(DataSet image)
        {
          ret.set(image);
        }
      };

    // The finally block removes the registration even if the loop throws; if an image already
    // arrived, unregister finds nothing and returns.
    l.register(sop.toString(), listener);
    try
    {
      ctx.dl.runSelectLoop(new Thunk<Boolean>()
                           {
                             @Override
                             public Boolean force()
                             {
                               return cont.get();
                             }
                           },
                           new Eager<Long>(SELECT_TIMEOUT),
                           heartbeat,
                           TimeUnit.MILLISECONDS);
    }
    finally
    {
      l.unregister(sop.toString(), listener);
    }

    // Still null if no image was delivered for this SOP UID before the retrieval ended.
    return ret.get();
  }

  /**
   * Only Resource is exposed as a root resource class.
   */
  public Set<Class<?>> getClasses() 
  {
    return Collections.<Class<?>>singleton(WadoDicomProxy.Resource.class);
  }

  /**
   * Returns null if the context class loader finds no such resource.
   */
  private static InputStream getResourceAsStream(String resource)
  {
    return Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
  }

  /**
   * Close failures are ignored, so they never hide an earlier configuration error.
   */
  private static void tryClose(InputStream in)
  {
    try {
      in.close();
    } catch (IOException ioex) {
    }
  }

  /**
   * Calls DicomRepos.isMidTier and discards its result, then makes the oracle.ord.dicom logger
   * pass records to its parent handlers.
   */
  private static void initLogging()
  {
    DicomRepos.isMidTier();
    Logger logger =
      Logger.getLogger("oracle.ord.dicom");
    logger.setUseParentHandlers(true);
  }

}
