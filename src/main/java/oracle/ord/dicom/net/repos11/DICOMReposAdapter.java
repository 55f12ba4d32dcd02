/*
 * Starts a DICOM repository adapter server. main reads a config file, applies a shared log format,
 * builds the adapter through newAdapter, and runs it on the calling thread. newAdapter chains an
 * association layer and a DIMSE layer onto one notification hub and registers a connection
 * listener on a server socket at the configured port. Repository services come from
 * DICOMReposServiceFactory. The AdapterHandle it returns runs the DIMSE select loop until stop
 * clears its flag, keeping any failure for getException.
 */
package oracle.ord.dicom.net.repos11;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.lazy.Thunk;
import oracle.ord.dicom.util.logging.LogFormatter;
import oracle.ord.dicom.util.option.Option;

import org.xml.sax.InputSource;

public class DICOMReposAdapter
{
  public static class AdapterHandle
    implements Runnable
  {
    private final ChannelNotificationHub notifier;
    private final DimseLayer dl;
    /**
     * The loop-continue flag read by the thunk in run; it is volatile so that a stop from another
     * thread is seen by the loop thread.
     */
    private volatile Boolean cont;
    /**
     * The Throwable that ended run, or null if none was caught.
     */
    private Throwable ex;

    private AdapterHandle(ChannelNotificationHub notifier,
      DimseLayer dl)
    {
      this.cont = true;
      this.ex = null;
      this.notifier = notifier;
      this.dl = dl;
    }

    @Override
    public void run()
    {
      final long heartbeat = 10000;
      // This timeout of 10000 is in milliseconds, as the TimeUnit argument states.
      final long SELECT_TIMEOUT = 10000;
      try
      {
        dl.runSelectLoop(new Thunk<Boolean>()
        {
          @Override
          public Boolean force()
          {
            // Reads cont afresh on each force, so a later stop is reflected.
            return cont;
          }
        }, new Eager<Long>(heartbeat), SELECT_TIMEOUT,
          TimeUnit.MILLISECONDS);
      } catch (Throwable t)
      {
        // Any Throwable, Errors included, is kept for getException instead of propagating, so
        // callers must check it after run returns.
        this.ex = t;
        return;
      } finally
      {
        // Runs on normal and failed exit alike, leaving the flag cleared and the notifier woken.
        stop();
      }
    }

    public Throwable getException()
    {
      return this.ex;
    }

    public void stop()
    {
      this.cont = false;
      Thread.yield();
      // The flag is cleared before the wake, so a loop woken here that re-checks cont finds it
      // false.
      notifier.wakeSelect();
    }
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length != 1)
    {
      System.err.println("Usage: DICOMReposAdapter [config]");
      System.exit(1);
    }
    DICOMReposAdapter.initLogging();
    Logger.getLogger(DICOMReposAdapter.class.getCanonicalName());
    DICOMReposAdapter.class.getName();
    // The sole argument is a path to an XML config file, parsed through an InputSource.
    DICOMReposAdapterConfig spec =
      DICOMReposAdapterConfig.newInstance(new InputSource(
        new FileInputStream(args[0])));
    AdapterHandle adapter = newAdapter(spec, Level.INFO);
    // Blocks the main thread until the select loop ends; a stored failure is then rethrown wrapped
    // in an Exception.
    adapter.run();
    if (adapter.getException() != null)
    {
      throw new Exception(adapter.getException());
    }
  }

  public static AdapterHandle newAdapter(
    DICOMReposAdapterConfig spec)
    throws IOException
  {
    return newAdapter(spec, Level.FINER);
  }

  public static AdapterHandle newAdapter(
    final DICOMReposAdapterConfig spec,
    Level heartbeatLevel)
    throws IOException
  {
    final int BUFFER_SIZE = 1024000;
    ApplicationEntityTitle title =
      spec.getApplicationEntityTitle();
    SocketAddress bindAddress =
      new InetSocketAddress(spec.getPort());
    Option<SSLContext> ssl = spec.getHostSSLContext();
    final ChannelNotificationHub notifier =
      new ChannelNotificationHub(SelectorProvider.provider());
    AssociationLayer al = new AssociationLayer(title, notifier);
    final DimseLayer dl = new DimseLayer(al);
    dl.setHeartbeatLevel(heartbeatLevel);
    DimseLayer.registerNewConnectionListener(notifier,
      bindAddress, ServerSocketChannel.open(),
      Collections.<DimseLayer> singleton(dl),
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
          return new LazyValue<DimseService.DimseServiceListener>()
          {
            @Override
            public DimseService.DimseServiceListener get()
            {
              return DICOMReposServiceFactory
                .createReposService(dl, spec,
                  spec.getReposType());
            }
          };
        }

        @Override
        public void remove()
        {
          throw new UnsupportedOperationException();
        }
      }, BUFFER_SIZE, ssl);
    return new AdapterHandle(notifier, dl);
  }

  private static void initLogging()
  {
    DicomRepos.isMidTier();
    // Apply the log format to the handlers of this logger and its parents
    Logger l = Logger.getLogger("oracle.ord.dicom");
    l.setUseParentHandlers(true);
    LogFormatter fmt =
      new LogFormatter(
        new SimpleDateFormat("HH:mm:ss"),
        LogFormatter.Field.Date,
        ",",
        LogFormatter.Field.SequenceNumber,
        " ",
        LogFormatter.Field.Level,
        "\t- ",
        LogFormatter.Field.Message,
        " ",
        LogFormatter.Field.Exception,
        "\n");
    // Walks from the oracle.ord.dicom logger through each parent up to the root, whose getParent
    // is null, and gives every handler found the same formatter.
    while (l != null)
    {
      for (Handler h : l.getHandlers())
      {
        h.setFormatter(fmt);
      }
      l = l.getParent();
    }
  }
}
