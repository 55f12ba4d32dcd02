/*
 * Stores incoming DICOM instances in a database and answers C-FIND and C-MOVE queries from it. A
 * check-in inserts the instance through OrdDICOMDBStore, then queues its SOP Instance UID for a
 * background daemon thread that calls processDICOM and commits each one. One such thread and queue
 * exist per database environment; they are kept in a static map that is always accessed under its
 * own lock, and a thread removes its entry when it exits. Queries go through
 * DICOMDBSearch.doSearch, which turns the request's keys into encoded search terms and runs
 * OrdDICOMDBSearch. The find and move responses then build each row's attributes only as their
 * iterators are advanced.
 */
package oracle.ord.dicom.net.repos11;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.InvalidPropertyException;

import oracle.ord.dicom.client.DICOMDatasetParser;
import oracle.ord.dicom.client.DicomServiceException;
import oracle.ord.dicom.net.client.DicomImageSearchClient;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.dimse.DataTag;
import oracle.ord.dicom.net.dimse.DicomMessage;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.net.dimse.iface.OutgoingDicomMessage;
import oracle.ord.dicom.net.dimse.message.C_FIND_RQ;
import oracle.ord.dicom.net.dimse.message.C_FIND_RSP;
import oracle.ord.dicom.net.dimse.message.DimseMessage;
import oracle.ord.dicom.net.repos.DicomImageStore;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.net.repos11.db.OrdDICOMDBEnv;
import oracle.ord.dicom.net.repos11.db.OrdDICOMDBSearch;
import oracle.ord.dicom.net.repos11.db.OrdDICOMDBStore;
import oracle.ord.dicom.net.repos11.db.OrdDICOMDBStudyAttributes;
import oracle.ord.dicom.net.repos11.db.OrdDICOMDBUtil;
import oracle.ord.dicom.obj.DICOMDataset;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.ref.IntegerRef;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.stellent.ridc.model.impl.DataObjectEncodingUtils;

public class DICOMDBService extends DICOMReposService
{
  /**
   * Update threads keyed by database environment, shared by every service whose environment is an
   * equal key. Entries are stored under a duplicate of the service's environment but looked up
   * with the service's own, so the lookup depends on OrdDICOMDBEnv equality treating a duplicate
   * as equal to its source.
   */
  private final static Map<OrdDICOMDBEnv, DICOMUpdateThread> updateThreads =
    new HashMap<OrdDICOMDBEnv, DICOMUpdateThread>();
  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  private final String CLASS_NAME = getClass().getName();
  private final OrdDICOMDBEnv s_db_env;
  private final Map<String, String> s_tag_type;
  private final Set<String> s_dicom_tags;
  private NumberValue<?> lastComplete = IntegerValue.valueOf(-1);
  /**
   * Resolved on the first force() call, so the update thread starts on the first successful
   * check-in rather than when the service is constructed.
   */
  private final Lazy<DICOMQueue> m_dicom_queue;
  
  public DICOMDBService(DimseLayer dl, DICOMReposAdapterConfig spec)
    throws IOException,
           InvalidPropertyException,
           DicomServiceException,
           Exception
  {
    super(dl, spec);
    // Each service works on its own copy of the configured environment; authenticateSession
    // authenticates against this copy.
    s_db_env = spec.getDBEnv().duplicate();
    s_tag_type = s_db_env.getTagType();
    // Read-only view of the configured tags; s_tag_type maps each tag to a type name, and the type
    // "date" switches getSearchData to range terms.
    s_dicom_tags = Collections.unmodifiableSet(s_tag_type.keySet());
    m_dicom_queue = new LazyValue<DICOMQueue>()
    {
      @Override
      public DICOMQueue get()
      {
        // Checking for a thread and starting one happen under the map lock, so two services with
        // equal environments cannot both start a thread.
        synchronized (DICOMDBService.updateThreads)
        {
          if (!DICOMDBService.updateThreads.containsKey(s_db_env))
          {
            // the update thread gets its own copy of the environment
            OrdDICOMDBEnv env = s_db_env.duplicate();
            DICOMQueue queue = new DICOMQueue();
            DICOMUpdateThread t = new DICOMUpdateThread(env, queue);
            DICOMDBService.updateThreads.put(env, t);
            t.start();
          }
          // All services with equal environments get the same thread's queue, so their check-ins
          // feed one consumer.
          return DICOMDBService.updateThreads.get(s_db_env).m_queue;
        }
      }
    };
  }
  
  /**
   * Only signals each thread and does not wait for it. A thread's finally block must take the same
   * lock to remove itself, so it cannot change the map while this loop iterates.
   */
  public static void stopUpdateThreads()
  {
    synchronized (DICOMDBService.updateThreads)
    {
      for(DICOMUpdateThread t : DICOMDBService.updateThreads.values())
        t.notifyStop();
    }
  }
  
  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
  }
  
  @Override
  protected boolean authenticateSession(String username, String password)
  {
    // Any Throwable from authenticating or from the connection check is logged and reported as a
    // failed login.
    try
    {
      logger.log(Level.INFO, "Attempting to authenticate user {0}", username);
      s_db_env.authenticate(username, password);
      return s_db_env.isConnectionValid();
    }
    catch (Throwable t)
    {
      logger.log(Level.WARNING, "Authentication failed", t);
      return false;
    }
  }
  
  @Override
  protected void notifyClosedImpl(DimseService service)
  {
  }

  @Override
  protected boolean processCheckIn(DimseService ds, Lazy<InputStream> ins)
  {
    boolean ret = true;

    try
    {
      OrdDICOMDBStore dbstore = new OrdDICOMDBStore(s_db_env, false);
      String[] dicomID = OrdDICOMDBUtil.getDicomID(ins.force());
      OrdDICOMDBStore.InsertStatus status;

      // dicomID[0] is SOP Instance UID, dicomID[1] is SOP Class UID
      status = dbstore.insertDicom(ins.force(), dicomID[0]);

      // A Failure status fails the check-in, and Success queues the instance for processing. Any
      // other status neither fails nor queues it.
      if (status == OrdDICOMDBStore.InsertStatus.Failure)
      {
        logger.log(Level.WARNING, "DICOM insert failure");
        ret = false;
      }
      else if (status == OrdDICOMDBStore.InsertStatus.Success)
      {
        // The key DICOM_00080018 carries the SOP Instance UID and is the queue key; the update
        // thread later reads DICOM_REMOTE_AE from the same Properties.
        Properties prop = new Properties();
        prop.setProperty("DICOM_00080018", dicomID[0]);
        // add DICOM_00080016 sop class uid
        prop.setProperty("DICOM_00080016", dicomID[1]);
        try
        {
          // If the remote AE title cannot be obtained, the error is logged and the instance is
          // still queued, without DICOM_REMOTE_AE.
          ApplicationEntityTitle l_remoteAE = remoteAE.get();
          if (l_remoteAE != null)
          prop.setProperty("DICOM_REMOTE_AE", l_remoteAE.getTitle().toString());
        }
        catch(IllegalStateException e)
        {
          logger.log(Level.SEVERE, "Error", e);
          logger.log(Level.WARNING, "Remote AE title is missing for association!");
        }

        // Overwrite is true, so a repeated check-in of the same UID replaces the pending
        // Properties. When 1024 entries are already queued, this call may wait up to five seconds
        // for room.
        m_dicom_queue.force().addDICOM(prop, true);
      }

    }
    catch (Throwable t)
    {
      // Any error from the insert or from queuing goes to handleException, and the check-in
      // reports failure.
      handleException(ds, t);
      ret = false;
    }

    return ret;
  }

  /**
   * Bounded queue of pending instances keyed by SOP Instance UID. LinkedHashMap keeps insertion
   * order, and re-putting an existing key keeps its original position, so a replaced entry is not
   * moved to the back.
   */
  private static class DICOMQueue
  {
    private final int max_size = 1024;
    private LinkedHashMap<String, Properties> m_queue = new LinkedHashMap<String, Properties>();

    /**
     * Waits at most once, for five seconds, instead of looping. wait releases the monitor so
     * getDICOM can remove entries, and the room check is repeated afterwards. An interrupt is
     * swallowed and also ends the wait early.
     */
    private synchronized boolean waitForRoom()
    {
      if (getSize() < max_size)
        return true;
      
      try    
      { 
        wait(5000);
      }
      catch (InterruptedException e)
      {
      }
      return (getSize() < max_size); 
    }

    /**
     * Returns false when the UID is missing or the queue is still full after the wait. With
     * overwrite false, an existing entry for the UID is kept as it is. The wait for room happens
     * even when the UID is already queued.
     */
    public synchronized boolean addDICOM(Properties p, boolean overwrite)
    {
      String dicomID = p.getProperty("DICOM_00080018");

      if (dicomID == null)
        return false;

      if (!waitForRoom())
        return false;

      if (overwrite || !m_queue.containsKey(dicomID))
        m_queue.put(dicomID, p);

      // Wakes the consumer blocked in getDICOM and any producers waiting on this monitor.
      notifyAll();

      return true;
    }
    /**
     * Waits for at most one five-second period, then returns null on timeout or if the thread's
     * interrupt flag is set; the caller loops. An interrupt during the wait surfaces as
     * InterruptedException from wait.
     */
    public synchronized Properties getDICOM() throws InterruptedException
    {
      while(m_queue.isEmpty())
      {
        wait(5000);
        if (Thread.currentThread().isInterrupted())
          return null;
        if (m_queue.isEmpty())
          return null;
      }

      // Takes the oldest entry, since the first key in insertion order is the earliest queued UID.
      // Removing it and notifying frees room for a producer blocked in waitForRoom.
      String dicomID = m_queue.keySet().iterator().next();
      Properties ret = m_queue.get(dicomID);
      m_queue.remove(dicomID);
      notifyAll();
      return ret;
    }
    public synchronized int getSize()
    {
      return m_queue.size();
    }
    public synchronized Properties get(String dicomID)
    {
      return m_queue.get(dicomID);
    }

  }
  /**
   * Single consumer of one environment's queue. It is a daemon thread so it does not keep the JVM
   * alive, and cont is cleared once by notifyStop.
   */
  private static class DICOMUpdateThread extends Thread
  {
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private final OrdDICOMDBEnv m_db_env;
    private final AtomicBoolean cont = new AtomicBoolean(true);
    private final DICOMQueue m_queue;

    private DICOMUpdateThread(OrdDICOMDBEnv dbenv, DICOMQueue q)
    {
      super();

      m_db_env = dbenv;
      m_queue = q;

      this.setDaemon(true);
    }

    /**
     * Re-queues every UID the store reports as unprocessed when the thread starts. Overwrite is
     * false, so a check-in already queued with its remote AE is not replaced by a bare UID.
     * Requeued entries carry no DICOM_REMOTE_AE, so processDICOM receives null for it.
     */
    private void populateUnprocessed()
    {
      try
      {
        synchronized (m_queue)
        {
          OrdDICOMDBStore dbstore = new OrdDICOMDBStore(m_db_env, true);
          for (String dicomID : dbstore.getAllUnprocessed())
          {
            Properties prop = new Properties();
            prop.setProperty("DICOM_00080018", dicomID);
            m_queue.addDICOM(prop, false);
          }
        }
      }
      catch (Throwable t)
      {
        logger.log(Level.WARNING, "Unable to resume processing DICOM images", t);
      }
    }
    /**
     * Loop: take an entry, process it, commit, and repeat until a stop has been requested and the
     * queue is empty. The thread's map entry is removed however the loop ends.
     */
    public void run()
    {
      logger.log(Level.INFO, "DICOM update thread started");
      try
      {
        populateUnprocessed();

        while(true)
        {
          OrdDICOMDBStore dbstore = new OrdDICOMDBStore(m_db_env, true);

          String dicomID = null;
          Properties prop = null;

          synchronized(m_queue)
          {
            // The stop test and the take share the queue lock, so once stopped, the entries still
            // queued are drained before the thread exits.
            if (!cont.get() && m_queue.getSize() <= 0)
              break;

            prop = m_queue.getDICOM();
          }
          // A null means the wait timed out or was interrupted; looping back re-checks the stop
          // condition.
          if (prop == null)
            continue;

          dicomID = prop.getProperty("DICOM_00080018");

          if (dicomID == null)
            continue;

          String dicom_remote_ae = prop.getProperty("DICOM_REMOTE_AE");

          // A new store is created on each pass, and each instance is committed on its own after
          // processing.
          dbstore.processDICOM(dicomID, dicom_remote_ae);
          dbstore.commit();
        }
      }
      catch(InterruptedException e)
      {
        // interrupted by notifyStop; shutdown is logged below
      }
      finally
      {
        // Also runs when processDICOM or commit throws, so a failed thread leaves updateThreads
        // and a later lookup will not find it.
        logger.log(Level.INFO, "DICOM update thread stopped");
        synchronized(updateThreads)
        {
          updateThreads.remove(m_db_env);
        }
      }
    }

    /**
     * Only the first call acts, because of cont. The interrupt ends a wait in getDICOM, which only
     * waits when the queue is empty. If the interrupt arrives while an entry is being processed,
     * the flag stays set: the queue keeps draining, and the next wait on an empty queue throws at
     * once.
     */
    public void notifyStop()
    {
      if (!cont.get())
        return;

      logger.log(Level.INFO, "DICOM update thread stopping");
      cont.set(false);
      interrupt();
      synchronized(m_queue)
      {
        // Also wakes producers waiting for room in waitForRoom.
        m_queue.notifyAll();
      }
    }
  }
  
  /**
   * State of one query: the parsed request dataset, the requested keys with their values, the
   * database result rows and an optional per-study cache. Both response classes use it to turn
   * rows into attribute maps.
   */
  private static class DICOMDBSearch
  {
    private final static Logger s_logger = Logger.getLogger(DICOMDBSearch.class.getCanonicalName());
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private final String CLASS_NAME = getClass().getName();
    private final OrdDICOMDBEnv s_db_env;
    private final DicomImageStore auxImageStore;
    private final Set<String> s_dicom_tags;
    private final DICOMDataset dataset;
    private final Map<String, Object> metadata;
    private final TransferSyntax transferSyntax;
    private final Iterator<Map<String, String>> results;
    private final int result_count;
    private final Map<String, OrdDICOMDBStudyAttributes> studyTable;
    private final DicomImageSearchClient.SearchLevel searchLevel;
     
    private DICOMDBSearch(OrdDICOMDBEnv s_db_env, DicomImageStore auxImageStore, Set<String> s_dicom_tags,
      DICOMDataset dataset, Map<String, Object> metadata, TransferSyntax transferSyntax,
      DicomImageSearchClient.SearchLevel searchLevel, Iterator<Map<String, String>> results,
      int result_count)
      throws DicomServiceException, IOException
    {
      this.s_db_env = s_db_env;
      this.auxImageStore = auxImageStore;
      this.s_dicom_tags = s_dicom_tags;
      this.dataset = dataset;
      this.metadata = metadata;
      this.transferSyntax = transferSyntax;
      this.results = results;
      this.result_count = result_count;
      // The per-study cache is needed only when at least one study-level count or list is among
      // the requested keys.
      boolean needsStudyTable = metadata.containsKey(DataTag.NumberOfInstancesInStudy.stringValue()) ||
                                metadata.containsKey(DataTag.ModalitiesInStudy.stringValue()) ||
                                metadata.containsKey(DataTag.NumberOfSeriesInStudy.stringValue()) ||
                                metadata.containsKey(DataTag.SOPClassesInStudy.stringValue());
      // TreeMap keyed by Study Instance UID, so rows of the same study share one
      // OrdDICOMDBStudyAttributes lookup.
      this.studyTable = needsStudyTable ? new TreeMap<String, OrdDICOMDBStudyAttributes>() : null;
      this.searchLevel = searchLevel;
    }
    
    /**
     * Encodes each requested key as tag + operator + value, using EQ, LK (pattern) or BT (range).
     * For example, key 00100010 with value SM*TH? becomes 00100010LKSM%TH_. datalen receives the
     * number of keys that produced at least one term, not the number of terms: a key with three
     * values adds three strings but counts once.
     */
    @SuppressWarnings("unchecked")
    private static String[] getSearchData(DICOMDBService service, DICOMDataset dataset,
                                          Map<String, Object> data, IntegerRef datalen)
    {
      LinkedList<String> ll = new LinkedList<String>();
      int keyCount = 0;

      for(Map.Entry<String, Object> entry : data.entrySet())
      {
        String key = entry.getKey();
        boolean addedKey = false;
        Object raw = entry.getValue();
        List<String> vals;
        
        // A null value or a value of an unrecognised type becomes one empty match value, so the
        // key still yields a term.
        if (raw == null)
          vals = Collections.singletonList("");
        else if (raw instanceof String)
        {
          String s;

          // A lone * means match anything. It is replaced by an empty value and written back into
          // the caller's metadata map, so later steps see an empty string.
          if ("*".equals(raw))
          {
            s = "";
            entry.setValue(s);
          }
          else
            s = (String)raw;
          
          vals = Collections.singletonList(s);
        }
        else if (DicomUtil.MultiValue.class.isInstance(raw))
          vals = ((DicomUtil.MultiValue)raw).values();
        else
          vals = Collections.singletonList("");
        
        for(String val : vals)
        {
          // Key 00080061 is searched as an EQ term on tag 00080060 when that tag is configured,
          // one term per value.
          if ("00080061".equals(key) &&
              service.s_dicom_tags.contains("00080060"))
          {
            ll.add("00080060" + "EQ" + val);
            addedKey = true;
            continue;
          }
        
          if (service.s_dicom_tags.contains(key))
          {
            // s_tag_type has an entry for every key in s_dicom_tags, so get never returns null
            // here. For date-typed tags the range comes from the dataset rather than from val.
            if (service.s_tag_type.get(key).equalsIgnoreCase("date"))
            {
              String start_date = dataset.getStartDate(key);
              String end_date = dataset.getEndDate(key);

              // A missing bound is written as 00000000, so a start date with no end date yields
              // key + BT + start + 00000000. When both bounds are empty the BT term has an empty
              // value.
              if ((start_date == null || start_date.length() == 0) &&
                  (end_date == null || end_date.length() == 0))
              {
                start_date = end_date = "";
              }
              else if (start_date == null || start_date.length() == 0)
                start_date = "00000000";
              else if (end_date == null || end_date.length() == 0)
                end_date = "00000000";

              val = start_date + end_date;

              ll.add(key + "BT" + val);
              addedKey = true;
              continue;
            }
            else if (val.length() > 0)
            {
              val = val.replace('*', '%');
              val = val.replace('?', '_');
            }

            ll.add(key + "LK" + val);
            addedKey = true;
            continue;
          }

          // The query level is always sent as an EQ term, even when it is not a configured tag.
          // Keys that are neither configured nor the level produce no term.
          if (DataTag.QueryRetrieveLevel.stringValue().equals(key))
          {
            ll.add(key + "EQ" + val);
            addedKey = true;
            continue;
          }
        }

        if (addedKey)
          ++keyCount;
      }

      datalen.set(keyCount);
      
      return ll.toArray(new String[ll.size()]);
    }
    
    /**
     * Parses the request into metadata and a dataset, encodes the terms, runs the database search
     * and captures the level and result count. For a move, the level is forced to IMAGE, and
     * InstanceAvailability and SOPInstanceUID are added so that every row identifies an instance.
     */
    private static DICOMDBSearch doSearch(DICOMDBService service, DataSet data_set, boolean forMove)
      throws Exception
    {
      DICOMDatasetParser parser = new DICOMDatasetParser();
      Map<String, Object> metadata = DicomUtil.getSearchMetadata(parser, data_set);
      DICOMDataset ds = parser.getDataset();
      OrdDICOMDBSearch search = new OrdDICOMDBSearch(service.s_db_env);

      if (forMove)
      {
        // need query retrieve level and instance availability
        metadata.put(DataTag.QueryRetrieveLevel.stringValue(), DicomImageSearchClient.SearchLevel.IMAGE.name());
        metadata.put(DataTag.InstanceAvailability.stringValue(), "");

        if (!metadata.containsKey(DataTag.SOPInstanceUID.stringValue()))
          metadata.put(DataTag.SOPInstanceUID.stringValue(), "");
      }
      
      IntegerRef datalen = new IntegerRef(0);
      String[] search_data = getSearchData(service, ds, metadata, datalen);
      Object sl = metadata.get(DataTag.QueryRetrieveLevel.stringValue());
      DicomImageSearchClient.SearchLevel searchLevel;

      // A missing or empty level, or one that is not a String, is rejected; valueOf also throws
      // for an unknown level name.
      if (sl == null || !(sl instanceof String) || "".equals(sl))
        throw new IllegalArgumentException();

      searchLevel = DicomImageSearchClient.SearchLevel.valueOf((String)sl);

      // Moves start the count at 0 and finds at -1; the search may overwrite it.
      // DICOMDBMoveSearchResponse treats a negative count as unknown.
      IntegerRef result_count = new IntegerRef(forMove ? 0 : -1);
      Iterator<Map<String,String>> results;

      // Any request that passes the level check contributes at least the level term, so this
      // branch is reached with an empty array only by requests that are then rejected.
      if (search_data.length == 0)
      {
        results = null;
      }
      else
      {
        results = search.search(search_data, datalen.get(), result_count);
      }

      return new DICOMDBSearch(service.s_db_env, service.auxImageStore, service.s_dicom_tags,
                               ds, metadata, data_set.getTransferSyntax(), searchLevel, results,
                               result_count.get());
    }

    private static String changeDateFormat(String dstr, String pattern)
    {
      SimpleDateFormat sfd1  = new SimpleDateFormat(pattern);
      String dstring = null;
      try
      {
        Date date = sfd1.parse(dstr);
        dstring = DataObjectEncodingUtils.encodeDate(date);
      }
      catch (Throwable t)
      {
        s_logger.log(Level.SEVERE,
                     "Error", t);
      }
      return dstring;
    }
    
    /**
     * Keeps only configured tags whose row value is non-empty, sorted by tag.
     */
    private Map<String, String> getMetadata(Map<String, String> sres)
    {
      Map<String, String> ret = new TreeMap<String, String>();
      String v;
      for(String tag : s_dicom_tags)
      {
        v = sres.get(tag);
        if (v != null && v.length() > 0)
          ret.put(tag, v);
      }
      return ret;
    }
    /**
     * Values that are not Strings, such as multi-valued entries, are stored as an empty string, as
     * is null.
     */
    private static void putNonNull(Map<String,String> map,
                                   String key,
                                   Object value)
    {
      putNonNull(map, key, value != null && value instanceof String ? (String)value : "");
    }
    private static void putNonNull(Map<String,String> map,
                                   String key,
                                   String value)
    {
      if (value == null)
        value = "";
      map.put(key, value);
    }
    /**
     * The keys of the result are exactly the requested keys, except that InstanceAvailability is
     * dropped for rows without a SOP Instance UID. A non-empty row value wins, and otherwise the
     * request's value is echoed. For example, a requested name of SM* with no row value stays SM*,
     * while an empty request value with row value X becomes X.
     */
    private Map<String, String> populateNewMetadata(Map<String, String> sres, Map<String, Object> old_meta)
    {
      Map<String, String> new_meta = new TreeMap<String, String>();
      // populate metadata with passed-in sres
      for(String tag : old_meta.keySet())
      {
        if (sres.containsKey(tag))
        {
          String value = sres.get(tag);
          if (value != null && value.length() > 0)
            new_meta.put(tag, value);
          else
            putNonNull(new_meta, tag, old_meta.get(tag));
        }
        else
        {
          // add to new metadata all tags in old metadata that aren't in sres
          // (e.g. - when sres doesn't contain any data for tag)
          putNonNull(new_meta, tag, old_meta.get(tag));
        }
      }

      // replace InstanceAvailability with the availability stored for the instance
      if (new_meta.containsKey(DataTag.InstanceAvailability.stringValue()))
      {
        new_meta.remove(DataTag.InstanceAvailability.stringValue());

        String instance_uid_value = sres.get(DataTag.SOPInstanceUID.stringValue());
        // Availability is looked up per instance from the environment rather than taken from the
        // search row.
        if (instance_uid_value != null && instance_uid_value.length() > 0)
          new_meta.put(DataTag.InstanceAvailability.stringValue(), s_db_env.getInstanceAvailability(instance_uid_value));
      }

      // populate study table
      if (studyTable != null && s_dicom_tags.contains(DataTag.StudyUID.stringValue()))
      {
        // Without a study UID in the row, the study-level keys keep the request's values.
        String study_uid_value = sres.get(DataTag.StudyUID.stringValue());
        if (study_uid_value == null || study_uid_value.length() <= 0)
          return new_meta;

        OrdDICOMDBStudyAttributes t;
        
        // The first row of a study creates and caches its attributes, and later rows of that study
        // reuse them.
        if (studyTable.containsKey(study_uid_value))
        {
          t = studyTable.get(study_uid_value);
        }
        else
        {
          t = new OrdDICOMDBStudyAttributes(s_db_env, study_uid_value);
          studyTable.put(study_uid_value, t);
        }

        if (new_meta.containsKey(DataTag.NumberOfInstancesInStudy.stringValue()))
        {
          new_meta.remove(DataTag.NumberOfInstancesInStudy.stringValue());
          new_meta.put(DataTag.NumberOfInstancesInStudy.stringValue(),
                       t.getStudyAttribute(DataTag.NumberOfInstancesInStudy.stringValue()));
        }
        if (new_meta.containsKey(DataTag.NumberOfSeriesInStudy.stringValue()))
        {
          new_meta.remove(DataTag.NumberOfSeriesInStudy.stringValue());
          new_meta.put(DataTag.NumberOfSeriesInStudy.stringValue(),
                       t.getStudyAttribute(DataTag.NumberOfSeriesInStudy.stringValue()));
        }
        if (new_meta.containsKey(DataTag.ModalitiesInStudy.stringValue()))
        {
          new_meta.remove(DataTag.ModalitiesInStudy.stringValue());
          new_meta.put(DataTag.ModalitiesInStudy.stringValue(),
                       t.getStudyAttribute(DataTag.ModalitiesInStudy.stringValue()));
        }
        if (new_meta.containsKey(DataTag.SOPClassesInStudy.stringValue()))
        {
          new_meta.remove(DataTag.SOPClassesInStudy.stringValue());
          new_meta.put(DataTag.SOPClassesInStudy.stringValue(),
                       t.getStudyAttribute(DataTag.SOPClassesInStudy.stringValue()));
        }

        return new_meta;
      }

      return new_meta;
    }
  }
  
  /**
   * C-FIND response whose row iterator passes each database row through populateNewMetadata, so
   * attributes are built only as rows are consumed.
   */
  private static class DICOMDBSearchResponse extends DICOMReposService.SearchResponse
  {
    private Iterator<Map<String, String>> m_results_iter = null;
    private C_FIND_RQ dimseMsg;
    private DimseService.MessageFromApp lastMsg;
    private PresentationContextID m_pid = null;
    private DICOMDBSearch m_db_search = null;
    private final DicomImageSearchClient.SearchLevel searchLevel;
    private final Set<String> keySet = new TreeSet<String>();

    private DICOMDBSearchResponse(final DICOMDBSearch db_search,
                                  C_FIND_RQ dimseMsg,
                                  PresentationContextID pid,
                                  Map<NumberValue<?>, DICOMReposService.Cancelable> cancelableRequests,
                                  ApplicationEntityTitle localAE)
    {
      // The wrapping iterator assumes db_search.results is not null.
      super(dimseMsg, db_search.searchLevel,
            new Iterator<Map<String, String>>()
            {
              private final Iterator<Map<String, String>> m_results_iter =
                db_search.results;

              public boolean hasNext()
              {
                return m_results_iter.hasNext();
              }

              public void remove()
              {
                m_results_iter.remove();
              }

              public Map<String, String> next()
              {
                Map<String, String> sres = m_results_iter.next();
                return db_search.populateNewMetadata(sres, db_search.metadata);
              }
            },
            pid, db_search.transferSyntax, cancelableRequests, localAE
           );
      m_db_search = db_search;
      this.dimseMsg = dimseMsg;
      m_pid = pid;
      // Builds a C-FIND response with Success status for this request, bound to the request's
      // presentation context, and keeps it as lastMsg.
      DimseMessage dimseRspMsg =
          C_FIND_RSP.newInstance( dimseMsg, false,
              C_FIND_RSP.Status.Success);
        DicomMessage dicomRspMsg = DicomMessage.newInstance( dimseRspMsg, m_pid);
    
        lastMsg = OutgoingDicomMessage.newInstance( dicomRspMsg);
        Object sl = db_search.metadata.get(DataTag.QueryRetrieveLevel.stringValue());

        // Repeats the level check from doSearch on the same metadata, so the same inputs are
        // rejected.
        if (sl == null || !(sl instanceof String) || "".equals(sl))
          throw new IllegalArgumentException();

        searchLevel = DicomImageSearchClient.SearchLevel.valueOf((String)sl);
    }

    /**
     * No key is ever reported as a duplicate.
     */
    @Override
    protected boolean isDuplicateKey(String key)
    {
      return false;
    }
  }
  /**
   * One instance to send in a C-MOVE. The base class receives only the configured tags that have
   * values. Content is read from the database by SOP Instance UID, or from a WADO URL when remote
   * retrieval is requested.
   */
  private static class MoveResult extends DICOMReposService.DICOMMoveResult
  {
    private final OrdDICOMDBSearch search;
    private final String docID;
    private final Lazy<URL> wadoLink;

    private MoveResult(DICOMDBSearch db_search,
                       Map<String, String> dObj)
    {
      super(db_search.getMetadata(dObj), db_search.auxImageStore);

      search = new OrdDICOMDBSearch(db_search.s_db_env);
      docID = dObj.get(DataTag.SOPInstanceUID.stringValue());

      // An empty UID is only logged; the later database or WADO lookup still receives it.
      if (docID == null || "".equals(docID))
        logger.log(Level.WARNING, "SOP Instance UID is empty: {0}", dObj);
      
      // The WADO link is looked up only when a remote stream is requested. Any failure is logged
      // and yields null, which getInputStream turns into an IOException.
      wadoLink = new LazyValue<URL>()
      {
        @Override
        public URL get()
        {
          try
          {
            String link = search.getWADOLink(docID);
            logger.log(Level.INFO, "WADO link: {0}", link);
            return new URL(link);
          }
          catch(Throwable t)
          {
            logger.log(Level.SEVERE, "Error retrieving WADO URL", t);
            return null;
          }
        }
      };
    }

    /**
     * Without the header, the first getHeaderLength() bytes are skipped; a stream shorter than
     * that raises IOException rather than returning a partial stream.
     */
    protected InputStream getInputStream(boolean useRemote, boolean withHeader) throws IOException
    {
      InputStream ret;
      
      if (useRemote)
      {
        URL url = wadoLink.force();
        if (url == null)
          throw new IOException("WADO URL unavailable for " + docID);
        ret = url.openStream();
      }
      else
        ret = search.getDicom(docID);

      if (!withHeader)
      {
        long headerLength = getHeaderLength();
        if (DicomUtil.skipFully(ret, headerLength) < headerLength)
          throw new IOException("Unexpected end of stream while skipping header");
      }
      
      return ret;
    }
  }
  /**
   * C-MOVE response that counts down the known number of results and offers the presentation
   * contexts loaded from the database.
   */
  private static class DICOMDBMoveSearchResponse extends DICOMReposService.MoveSearchResponse
  {
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private int remaining = -1;
    private Map<AbstractSyntax, List<TransferSyntax>> pcMap = Collections.emptyMap();

    private DICOMDBMoveSearchResponse(final DICOMDBSearch db_search,
                                      Iterator<DICOMReposService.DICOMMoveResult> iter)
    {
      super(iter);

      remaining = db_search.result_count;

      try
      {
        // If the presentation context map cannot be loaded, the failure is logged and the map
        // stays empty.
        pcMap = new OrdDICOMDBSearch(db_search.s_db_env).getPresentationContextMap();
      }
      catch(Throwable t)
      {
        logger.log(Level.WARNING, "Error retrieving presentation context map", t);
      }
    }

    /**
     * The iterator must decrement the response's counter, but the response needs the iterator in
     * its constructor, so the ObjectRef is filled in right after construction. next() is only
     * reachable after this method returns, so ref.get() is never null there.
     */
    public static DICOMDBMoveSearchResponse newInstance(final DICOMDBSearch db_search)
    {
      final ObjectRef<DICOMDBMoveSearchResponse> ref = new ObjectRef<DICOMDBMoveSearchResponse>(null);
      Iterator<DICOMReposService.DICOMMoveResult> iter = new Iterator<DICOMReposService.DICOMMoveResult>()
      {
        private final DICOMDBSearch m_db_search = db_search;
        private final Iterator<Map<String, String>> m_results_iter =
          db_search.results;

        public boolean hasNext()
        {
          return m_results_iter.hasNext();
        }

        public void remove()
        {
          //
          //  NOT SUPPORTED
          //
          throw new UnsupportedOperationException();
        }

        public DICOMReposService.DICOMMoveResult next()
        {
          Map<String, String> sres = m_results_iter.next();
          DICOMReposService.DICOMMoveResult next =
            new MoveResult(m_db_search, db_search.populateNewMetadata(sres, m_db_search.metadata));
          ref.get().updateRemaining();
          return next;
        }
      };

      DICOMDBMoveSearchResponse ret = new DICOMDBMoveSearchResponse(db_search, iter);
      ref.set(ret);

      return ret;
    }

    /**
     * Stops at zero and leaves a negative (unknown) count untouched. For example, a count of 3
     * reaches 0 after three results.
     */
    private void updateRemaining()
    {
      if (remaining > 0)
        --remaining;
    }
    public Map<AbstractSyntax, List<TransferSyntax>> getPresentationContextMap()
    {
      //
      // loaded from the database when the response is created
      //
      return pcMap;
    }

    /**
     * A negative count defers to the base class's answer; otherwise the local countdown is
     * returned.
     */
    @Override
    public NumberValue<?> remaining()
    {
      return remaining < 0 ? super.remaining() : IntegerValue.valueOf(remaining);
    }
  }

  /**
   * Always empty, so this service's own check-ins never count as in progress.
   */
  @Override
  protected Map<NumericUID, DICOMReposService.InstanceAttrs> getWorkInProgress()
  {
    //
    // work in progress is not tracked; everything goes in the DB
    //
    return Collections.emptyMap();
  }

  /**
   * Checks run in order: a missing UID fails; an entry in workInProgress with a SOP class matches
   * when the requested class is null or equal; outside a commit no database lookup is made. For a
   * commit, the instance must exist in the repository and its availability must be ONLINE.
   */
  @Override
  protected boolean existsInRepo(NumericUID sopClassUID,
                                 NumericUID sopInstanceUID,
                                 Map<NumericUID, DICOMReposService.InstanceAttrs> workInProgress,
                                 boolean forCommit)
  {
    //
    // can't check existence w/o it -- should be there
    //
    if (sopInstanceUID == null)
    {
      logger.log(Level.SEVERE, "SOP Instance UID missing!");
      return false;
    }

    DICOMReposService.InstanceAttrs attrs = workInProgress.get(sopInstanceUID);
    NumericUID sc = attrs == null ? null : attrs.getSopClass();

    // For example, an entry with SOP class C matches a request for class C or for a null class,
    // but not a request for class D, which then falls through to the database check.
    if (sc != null && (sopClassUID == null || sc.equals(sopClassUID)))
    {
      return true;
    }

    if (!forCommit)
      return false;

    String sopInstanceUIDStr = sopInstanceUID.toString();
    OrdDICOMDBSearch search = new OrdDICOMDBSearch(s_db_env);

    if (!search.existsInRepos(sopInstanceUIDStr))
      return false;

    return "ONLINE".equals(s_db_env.getInstanceAvailability(sopInstanceUIDStr));
  }

  /**
   * C-FIND path: runs the search without the move-only keys and wraps it in a streaming find
   * response.
   */
  @Override
  protected SearchResponse processSearch(C_FIND_RQ findReq,
                                         DataSet dataset,
                                         PresentationContextID pcID,
                                         ApplicationEntityTitle localAE)
    throws Exception
  {
    return new DICOMDBSearchResponse(DICOMDBSearch.doSearch(this, dataset, false),
                                     findReq,
                                     pcID,
                                     cancelableRequests,
                                     localAE
                                    );
  }

  /**
   * C-MOVE path: runs the search at IMAGE level and wraps it so that each row becomes a
   * MoveResult.
   */
  @Override
  protected MoveSearchResponse processMove(DataSet dataset)
    throws Exception
  {
    return DICOMDBMoveSearchResponse.newInstance(DICOMDBSearch.doSearch(this, dataset, true));
  }
}
