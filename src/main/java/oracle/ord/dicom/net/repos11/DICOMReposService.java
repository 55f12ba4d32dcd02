/*
 * Accepts DICOM associations and serves a repository over them. Association and DIMSE requests
 * arrive through the DimseServiceListener callbacks, process_ turns each one into an iterator of
 * outgoing messages, and doWork drains those iterators in arrival order over the message channel.
 * C-STORE, C-FIND, C-MOVE, C-ECHO, storage-commitment N-ACTION and C-CANCEL are handled here,
 * while subclasses supply authentication, search, move lookup, check-in and existence checks. A
 * C-STORE whose data is still streaming is checked in on a separate thread: that thread starts at
 * the first notification and is joined when the request completes, and checkin_thread carries this
 * state between the two calls. C-FIND and C-MOVE work is registered by message ID in
 * cancelableRequests so a C-CANCEL or a closing association can stop it, and a DIMSE timer that is
 * reset on traffic sends an A-ABORT when it expires.
 */
package oracle.ord.dicom.net.repos11;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.association.iface.AbortRequest;
import oracle.ord.dicom.net.association.iface.AssociationIndication;
import oracle.ord.dicom.net.association.iface.ReleaseIndication;
import oracle.ord.dicom.net.association.iface.ReleaseResponse;
import oracle.ord.dicom.net.association.pdu.item.SopClassCommonExtendedNegotiationItem;
import oracle.ord.dicom.net.association.pdu.item.SopClassExtendedNegotiationItem;
import oracle.ord.dicom.net.association.pdu.item.UserIdentityACItem;
import oracle.ord.dicom.net.association.pdu.item.UserIdentityRQItem;
import oracle.ord.dicom.net.client.DicomImageSearchClient;
import oracle.ord.dicom.net.client.DicomImageTransferClient;
import oracle.ord.dicom.net.client.DicomImageTransferClient.DicomImageQueue;
import oracle.ord.dicom.net.client.DicomImageTransferClient.DicomImageSource;
import oracle.ord.dicom.net.client.DicomImageTransferClient.TransferListener;
import oracle.ord.dicom.net.client.DicomStorageCommitmentClient;
import oracle.ord.dicom.net.client.DicomStorageCommitmentClient.ReferencedSOP;
import oracle.ord.dicom.net.client.DicomStorageCommitmentClient.ReferencedSOP.Failure;
import oracle.ord.dicom.net.client.DicomStorageCommitmentClient.ReportTransferListener;
import oracle.ord.dicom.net.client.DicomStorageCommitmentClient.StorageCommitmentReport;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
import oracle.ord.dicom.net.datatype.ImplementationVersionName;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.dimse.AbstractDimseServiceListener.DimseTimer;
import oracle.ord.dicom.net.dimse.DataSet;
import oracle.ord.dicom.net.dimse.DataTag;
import oracle.ord.dicom.net.dimse.DicomMessage;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.DimseService;
import oracle.ord.dicom.net.dimse.DimseService.DimseServiceListener;
import oracle.ord.dicom.net.dimse.DimseService.MessageFromApp;
import oracle.ord.dicom.net.dimse.DimseService.MessageToApp;
import oracle.ord.dicom.net.dimse.StreamingDataSet;
import oracle.ord.dicom.net.dimse.iface.IncomingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.IncomingDicomMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingAssociationLayerMessage;
import oracle.ord.dicom.net.dimse.iface.OutgoingDicomMessage;
import oracle.ord.dicom.net.dimse.message.C_CANCEL_RQ;
import oracle.ord.dicom.net.dimse.message.C_ECHO_RQ;
import oracle.ord.dicom.net.dimse.message.C_ECHO_RSP;
import oracle.ord.dicom.net.dimse.message.C_FIND_RQ;
import oracle.ord.dicom.net.dimse.message.C_FIND_RSP;
import oracle.ord.dicom.net.dimse.message.C_MOVE_RQ;
import oracle.ord.dicom.net.dimse.message.C_MOVE_RSP;
import oracle.ord.dicom.net.dimse.message.C_MOVE_RSP.Status;
import oracle.ord.dicom.net.dimse.message.C_STORE_RQ;
import oracle.ord.dicom.net.dimse.message.C_STORE_RSP;
import oracle.ord.dicom.net.dimse.message.DimseMessage;
import oracle.ord.dicom.net.dimse.message.N_ACTION_RQ;
import oracle.ord.dicom.net.dimse.message.N_ACTION_RSP;
import oracle.ord.dicom.net.repos.DicomImageStore;
import oracle.ord.dicom.net.repos.DicomImageStore.CommitmentResponse;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.obj.DICOMDataset;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.io.IOUtil;
import oracle.ord.dicom.util.iter.NullIterator;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.ref.SingleAssignmentRef;
import oracle.ord.dicom.util.timer.Timer;
import oracle.ord.dicom.util.timer.TimerManager;

public abstract class DICOMReposService implements DimseServiceListener {
  
  @SuppressWarnings("unused")
  
  public static enum ReposType{ORACLE_DATABASE, ORACLE_UCM, ORACLE_UCM_RIDC};
  
  private static final Logger s_logger = Logger.getLogger(DICOMReposService.class.getCanonicalName());
  
  /**
   * Named after the runtime class, so records from a concrete subclass are logged under that
   * subclass's name rather than this one.
   */
  private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
  
  /**
   * Sent as the implementation class UID in every A-ASSOCIATE-AC built by
   * processAssociationMessage; SERVER_VERSION below goes alongside it as the implementation
   * version name.
   */
  static final ImplementationClassUID SERVER_UID = Constants.ORACLE_DPA_UID;

  static final ImplementationVersionName SERVER_VERSION =
    new ImplementationVersionName("OracleDPA_12.1", Constants.US_ASCII);
  
  /**
   * Registered against the DimseService once an association is accepted, reset after every request
   * processed and every message written, and cancelled when an abort is sent or the association
   * closes; on expiry it calls abortTarget.abort.
   */
  private final DimseTimer dimseTimer;
  /**
   * Connects the timer to this service: expiry is handled like any other error through
   * handleException, aborted() exposes sentAbort so the timer can see that an A-ABORT has already
   * been queued, and timers come from the DIMSE layer's TimerManager.
   */
  private final DimseTimer.AbortTarget abortTarget;
  
  /**
   * FIFO of response iterators, one per processed request. Only the head iterator is drained at a
   * time, so all responses of one request are written before any of the next. A null entry from
   * process is taken off the queue like an already-exhausted iterator.
   */
  private final Queue<Iterator<MessageFromApp>> messages =
    new LinkedList<Iterator<MessageFromApp>>();
  
  /**
   * Message already taken from responseMsgIter but not yet accepted by the channel. It stays set
   * when write returns false, so the same message is tried again on a later pass instead of being
   * lost.
   */
  private MessageFromApp responseMsg = null;
  
  /**
   * Iterator currently being drained, or null when dequeueNextMessage must take the next one from
   * messages.
   */
  private Iterator<MessageFromApp> responseMsgIter = null;
  
  /**
   * Set only by the first handleException call; after that, errors are logged but no second
   * A-ABORT is queued.
   */
  private boolean sentAbort = false;

  /**
   * Messages written since doWork was last entered; doWork resets it, including when re-entered
   * through enqueueMessages, and doWrite yields once it reaches 10.
   */
  private int sentCount = 0;
  
  /**
   * True while a delayed app notification is queued with the DIMSE layer, so a long run of writes
   * queues only one; the notification clears it before running doWork.
   */
  private boolean needsAppNotification = false;
  
  protected final DICOMReposAdapterConfig spec;
  
  protected final DimseLayer dimseLayer;
  
  /**
   * Maps configured AE titles to socket addresses. It resolves C-MOVE destinations and the return
   * address for storage commitment reports, and a title absent from it gets a failure status
   * instead of a connection.
   */
  protected final Map<ApplicationEntityTitle, SocketAddress> s_AE_map;
  
  // Set on AAssociateRQ received
  protected final SingleAssignmentRef<ApplicationEntityTitle> remoteAE =
    SingleAssignmentRef.newInstance();
  
  /**
   * Outstanding C-FIND and C-MOVE work, keyed by the request's message ID. C-CANCEL looks entries
   * up by the message ID being responded to. Entries are removed when their final response is
   * produced, when cancelled through C-CANCEL, or when cancelRequests clears the map.
   */
  protected final Map<NumberValue<?>, Cancelable> cancelableRequests = 
    new TreeMap<NumberValue<?>, Cancelable>();
  
  protected static interface Cancelable { public void cancel(); }

  /**
   * Last DIMSE command handled in the COMPLETE state; if the same command object is delivered
   * again it is skipped, so a request is not processed twice. The weak reference avoids keeping
   * the command and its data alive.
   */
  protected WeakReference<DimseMessage> lastComplete = new WeakReference<DimseMessage>(null);
  
  /**
   * Optional secondary store from the configuration; when null, checkAuxStoreCap reports no
   * capability, so every hook path is skipped.
   */
  protected final DicomImageStore auxImageStore;
  
  public DICOMReposService(DimseLayer dl, DICOMReposAdapterConfig spec) {
    this.dimseLayer = dl;
    this.spec = spec;
    this.s_AE_map = spec.getApplicationEntityTitleMap();
    this.auxImageStore = spec.getAuxImageStore();
    
    abortTarget = new DimseTimer.AbortTarget() {
      @Override
      public void abort(DimseService dimseService) {
        handleException(dimseService, new Exception("DIMSE timer expired"));
      }
      @Override
      public boolean aborted() {
        return sentAbort;
      }
      @Override
      public TimerManager getTimerManager() {
        return dimseLayer.getTimerManager();
      }
    };
    // Created here, but only started when register is called after an association is accepted.
    dimseTimer = new DimseTimer(abortTarget);
  }
  
  /**
   * If the object is collected without notifyClosed having run, any check-in thread is still
   * aborted and pending C-FIND/C-MOVE work is cancelled.
   */
  @Override
  protected void finalize()
  throws Throwable {
    abortCheckin();
    cancelRequests();
    super.finalize();
  }
  
  /**
   * Cancels every registered request, logging and continuing past a failure of any single cancel,
   * then empties the map.
   */
  private void cancelRequests() {
    try{
      for(Map.Entry<NumberValue<?>, Cancelable> e : cancelableRequests.entrySet()) {
        try{
          Cancelable c = e.getValue();
          c.cancel();
        }catch(Throwable t) {
          logger.log(Level.WARNING, "Error cancelling pending request", t);
        }
      }
      cancelableRequests.clear();
    }catch(Throwable t) {
      logger.log(Level.WARNING, "Error cancelling pending requests");
    }
  }
  
  /**
   * Streams C-FIND results as an iterator of responses. next yields one Pending response with a
   * data set for each result whose unique key is not a duplicate, then one final response: Success
   * by default, or Cancel after cancel. hasNext stays true until that final response is returned,
   * which also removes the request from cancelableRequests.
   */
  protected static abstract class SearchResponse
  implements Iterator<MessageFromApp>, Cancelable {
    protected final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    protected final C_FIND_RQ dimseMsg;
    protected final DicomImageSearchClient.SearchLevel searchLevel;
    protected final PresentationContextID m_pid;
    protected final TransferSyntax transferSyntax;
    protected final Map<NumberValue<?>, Cancelable> cancelableRequests;
    protected final ApplicationEntityTitle localAE;
    protected final Iterator<Map<String,String>> m_results_iter;
    protected MessageFromApp lastMsg;
    private boolean cancelled = false;
    
    protected SearchResponse(C_FIND_RQ dimseMsg,
        DicomImageSearchClient.SearchLevel searchLevel,
        Iterator<Map<String,String>> results,
        PresentationContextID pid,
        TransferSyntax transferSyntax,
        Map<NumberValue<?>, Cancelable> cancelableRequests,
        ApplicationEntityTitle localAE) {
      this.dimseMsg = dimseMsg;
      this.searchLevel = searchLevel;
      this.m_results_iter = results;
      this.m_pid = pid;
      this.transferSyntax = transferSyntax;
      this.cancelableRequests = cancelableRequests;
      this.localAE = localAE;
      // The final Success response is built up front, so an empty or null result iterator still
      // yields exactly one response.
      DimseMessage dimseRspMsg =
        C_FIND_RSP.newInstance(dimseMsg, false, C_FIND_RSP.Status.Success);
      DicomMessage dicomRspMsg =
        DicomMessage.newInstance(dimseRspMsg, m_pid);
      lastMsg = OutgoingDicomMessage.newInstance(dicomRspMsg);
    }

    protected boolean cancelled() { return cancelled; }
    
    /**
     * Receives the value of the search level's unique attribute for a result row, which is null if
     * the row lacks it; returning true drops the row from the responses.
     */
    protected abstract boolean isDuplicateKey(String key);
    
    /**
     * Only swaps the final response for one with Cancel status; next sees the flag, stops reading
     * results and returns that response. Calling it a second time, or after the final response has
     * been sent, does nothing.
     */
    @Override
    public void cancel() {
      if(cancelled || !hasNext()) return;
      cancelled = true;
      DimseMessage dimseRspMsg =
        C_FIND_RSP.newInstance(dimseMsg, false, C_FIND_RSP.Status.Cancel);
      DicomMessage dicomRspMsg =
        DicomMessage.newInstance(dimseRspMsg, m_pid);
      lastMsg = OutgoingDicomMessage.newInstance(dicomRspMsg);
    }
    
    @Override
    public boolean hasNext() {
      // No look-ahead into the results is needed, because lastMsg stays non-null until the final
      // response is handed out.
      return lastMsg != null;
    }
    
    @Override
    public MessageFromApp next() {
      if(!cancelled()) {
        while( m_results_iter != null && m_results_iter.hasNext() ) {
          // process next file
          final Map<String,String> new_meta = m_results_iter.next();
          
          // Every returned row is tagged with this service's AE title as the retrieve AE, written
          // into the map that the results iterator supplied.
          new_meta.put(DataTag.RetrieveAETitle.stringValue(), localAE.getTitle().toString());
          
          final String key = new_meta.get(searchLevel.unique);
          if(isDuplicateKey(key)) {
            continue;
          }
          InputStream data_stream;
          try {
            // A row that cannot be turned into a data set throws a RuntimeException out of doWork.
            // When doWork was entered from a channel notification, this ends in handleException
            // and an A-ABORT rather than in skipping the row.
            DICOMDataset data_set = DicomUtil.newDatasetWithSQ((Map)new_meta, transferSyntax);
            data_stream = IOUtil.autoClose(data_set.getDatasetStream());
          }catch(Throwable t) {
            logger.log(Level.WARNING, "ERROR: data set not ready!", t);
            throw new RuntimeException("data set is not ready!!", t);
          }
          // Each match is sent with status Pending_MissOptions, with the row's data stream
          // attached.
          DimseMessage dimseRspMsg =
            C_FIND_RSP.newInstance(dimseMsg, true, C_FIND_RSP.Status.Pending_MissOptions);

          DicomMessage dicomRspMsg =
            DicomMessage.newInstance(dimseRspMsg, data_stream, m_pid);
          return OutgoingDicomMessage.newInstance(dicomRspMsg);
        }
      }
      // Reached when the results are exhausted or the search was cancelled. After this, hasNext is
      // false and a C-CANCEL with this message ID finds nothing to cancel.
      if(lastMsg != null) {
        final MessageFromApp msg = lastMsg;
        lastMsg = null;
        final NumberValue<?> messageID = dimseMsg.getMessageID();
        cancelableRequests.remove(messageID);
        return msg;
      }
      else throw new NoSuchElementException("There are no more messages to send!");
    }

    @Override
    public void remove() { throw new UnsupportedOperationException(); }
    
  }
  
  /**
   * Image queue for C-MOVE over DICOMMoveResult rows, buffering at most one validated row. Its
   * empty presentation context map makes sendImages treat the move as streaming, sending images
   * one transfer each, and remaining() reports -1.
   */
  protected static abstract class MoveSearchResponse
    implements DicomImageQueue, Cancelable {
    
    protected final Logger logger = Logger.getLogger(getClass().getCanonicalName());

    private final Iterator<DICOMMoveResult> m_results_iter;
    private DICOMMoveResult next = null;
    private boolean cancelled = false;
    
    protected MoveSearchResponse(Iterator<DICOMMoveResult> results) {
      this.m_results_iter = results;
    }

    public Map<AbstractSyntax, List<TransferSyntax>> getPresentationContextMap() {
      return Collections.emptyMap();
    }
    
    public NumberValue<?> remaining() { return IntegerValue.valueOf(-1); }
    
    /**
     * Drops the buffered row; processNext then returns at once, so hasNext stays false and the
     * rest of the results are never read.
     */
    @Override
    public void cancel() {
      if(cancelled) return;
      cancelled = true;
      next = null;
      
    }
    
    /**
     * Pulls rows until one yields a transfer syntax, which forces its lazy source and opens the
     * image. Rows that throw are logged and skipped, so one bad image does not end the move.
     * Nothing is pulled while a row is already buffered.
     */
    private void processNext() {
      if(cancelled) return;
      while(next == null && m_results_iter != null && m_results_iter.hasNext() ) {
        try{
          final DICOMMoveResult next = m_results_iter.next();
          // Ensure it is compatible
          next.getTransferSyntax();
          // The local next shadows the field; only a row that passed the check is buffered.
          this.next = next;
          return;
        }catch(Throwable t) {
          logger.log(Level.WARNING, "Error processing MOVE result", t);
        }
      }
    }
    
    /**
     * hasNext and next both call processNext, so either can be called first; next hands out the
     * buffered row and clears the buffer for the following call.
     */
    @Override
    public boolean hasNext() {
      processNext();
      return next != null;
    }

    @Override
    public DicomImageSource next() {
      processNext();
      final DICOMMoveResult next = this.next;
      if(next == null) throw
        new NoSuchElementException("There are no more messages to send!");
      this.next = null;
      return next;
    }    

    @Override
    public void remove() { throw
      new UnsupportedOperationException("Results can not be removed!"); 
    }

  }
  
  /**
   * Runs the check-in of a streaming C-STORE while its data is still arriving; process_ starts it
   * in the PRE state and joins it in POST.
   */
  protected static abstract class CheckinThread extends Thread {
    /**
     * Written by the check-in thread and read by the request thread after join, hence volatile.
     */
    private volatile boolean sendSuccess = false;
    /**
     * Asks the in-flight transfer to stop; abortCheckin calls it before joining.
     */
    protected abstract void abort();
  }
  
  /**
   * A C-MOVE match backed by its metadata row. Header values and the stream come from a lazily
   * built DicomImageSource, which is rebuilt after each stream is handed out. When the auxiliary
   * store supports RETRIEVE, the image bytes come from that store instead of from the subclass.
   */
  protected static abstract class DICOMMoveResult implements DicomImageSource {
    protected final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    private final String CLASS_NAME = getClass().getName();
    protected final Map<String,String> meta;
    /**
     * Set after getInputStream hands out a stream, so the next call builds a new source rather
     * than reading through one whose stream is already consumed.
     */
    private boolean needsRefresh = true;
    private Lazy<DicomImageSource> source = null;
    private final Lazy<DicomImageStore.Image> retrieveHook;
    
    protected DICOMMoveResult(final Map<String,String> metadata,
      final DicomImageStore store) {
      this.meta = metadata;
      // Non-null only when the store supports RETRIEVE. It looks the image up by the row's SOP
      // Instance UID and passes a read-only view of the metadata. A row without that UID throws
      // IllegalArgumentException, and an IOException from the store is rethrown as
      // IllegalStateException.
      this.retrieveHook = checkAuxStoreCap(store, DicomImageStore.Capability.RETRIEVE) ?
        new LazyValue<DicomImageStore.Image>() {
          public DicomImageStore.Image get() {
            final String sopInstanceUID =
              metadata.get(DataTag.SOPInstanceUID.stringValue());
            if(sopInstanceUID == null) throw
              new IllegalArgumentException("No SOP Instance UID specified");
            try{
              return store.retrieve(sopInstanceUID,
                Collections.unmodifiableMap(metadata));
            }catch(IOException e) { throw new IllegalStateException(e); }
          }
        } : null;
      // Creates the first source, so header getters such as getTransferSyntax work before any
      // stream has been requested.
      setSourceInternal();
    }

    /**
     * Replaces the source only when the previous one has been used; the new LazyValue opens the
     * image through getInputStreamWithHeader when forced.
     */
    private void setSourceInternal() {
      if(!needsRefresh) return;
      source = new LazyValue<DicomImageSource>() {
        @Override
        public DicomImageSource get() {
          try{
            final DicomImageSource ret =
              DicomImageTransferClient.sourceOfStreamWithHeader(
                IOUtil.autoClose(getInputStreamWithHeader()));
            return ret;
          }catch(Exception e) { throw new IllegalStateException(e); }
        }
      };
      needsRefresh = false;
    }

    public InputStream getInputStream() throws IOException {
      return getInputStream(true);
    }
    
    @Override
    public InputStream getInputStream(boolean withHeader)
    throws IOException {
      // Forcing the source is what opens the image. Afterwards the header getters keep reading
      // from this same source until the next getInputStream replaces it.
      setSourceInternal();
      final InputStream ret = source.force().getInputStream(withHeader);
      needsRefresh = true;
      return ret;
    }

    /**
     * With a retrieve hook, the stream always comes from the auxiliary store. Otherwise the
     * InstanceAvailability attribute picks the subclass path: a value such as NEARLINE or OFFLINE
     * gives remote = true, while ONLINE in any letter case, an empty value or a missing attribute
     * gives false.
     */
    public InputStream getInputStreamWithHeader() throws IOException {
      final boolean withHeader = true;
      if(retrieveHook != null) {
        final DicomImageStore.Image dicom;
        try{ dicom = retrieveHook.force(); }catch(Throwable t) {
          throw new IOException(t);
        }
        final InputStream image = dicom.getInputStream();
        return image;
      }
      final String availability = meta.get(DataTag.InstanceAvailability.stringValue());
      logger.log(Level.INFO, "Instance availability: {0}", availability);
      final boolean useRemote =
        availability != null &&
        !"".equals(availability) &&
        !DicomUtil.InstanceAvailability.ONLINE.value.equalsIgnoreCase(availability) &&
        retrieveHook == null;
      return getInputStream(useRemote, withHeader);
    }
    
    /**
     * Supplies the image bytes from the subclass's repository; remote tells it the instance is not
     * marked ONLINE.
     */
    protected abstract InputStream getInputStream(boolean remote, boolean withHeader)
    throws IOException;

    /**
     * These getters force the current source, which opens the image on first use if nothing has
     * opened it yet.
     */
    @Override
    public Long getHeaderLength() {
      return source.force().getHeaderLength();
    }

    @Override
    public TransferSyntax getTransferSyntax() {
      return source.force().getTransferSyntax();
    }
    
    @Override
    public NumericUID getSopClass() {
      return source.force().getSopClass();
    }
    @Override
    public NumericUID getSopInstance() {
      return source.force().getSopInstance();
    }
    
  }
  
  /**
   * PRE: request data still arriving and no check-in running. COMPLETE: data fully received with
   * no check-in running. POST: data complete while a check-in thread from the PRE call is still
   * recorded.
   */
  protected enum CheckinState { COMPLETE, PRE, POST }
  
  protected abstract boolean authenticateSession(String username, String password);

  /**
   * Instances being checked in that may not yet be visible in the repository; passed through to
   * existsInRepo.
   */
  protected abstract Map<NumericUID, InstanceAttrs> getWorkInProgress();
  
  /**
   * sopClassUID is null when called from checkNoDuplicates, which also passes checkAvailability
   * false; storage commitment passes both UIDs and true.
   */
  protected abstract boolean existsInRepo(NumericUID sopClassUID,
    NumericUID sopInstanceUID, Map<NumericUID, InstanceAttrs> wip,
    boolean checkAvailability);
  
  /**
   * The returned response is registered in cancelableRequests under the request's message ID and
   * then queued as the request's response iterator.
   */
  protected abstract SearchResponse processSearch(C_FIND_RQ findReq, DataSet dataset,
    PresentationContextID pcID, ApplicationEntityTitle localAE) throws Exception;
  
  /**
   * Rows are sent by sendImages; a MoveSearchResponse that keeps the empty presentation context
   * map selects per-image streaming.
   */
  protected abstract MoveSearchResponse processMove(DataSet dataset)
  throws Exception;
  
  /**
   * Stores one image, with a stream that is opened only if forced. The result, combined with any
   * auxiliary store result, becomes the C-STORE success flag.
   */
  protected abstract boolean processCheckIn(DimseService ds, Lazy<InputStream> dataset);
  
  /**
   * Called last in notifyClosed, after the timer, any check-in and all pending requests have been
   * stopped.
   */
  protected abstract void notifyClosedImpl(DimseService dservice);
  
  /**
   * Non-null from the PRE notification of a streaming C-STORE until its POST notification or an
   * abort; getCheckinState reads non-null as POST.
   */
  protected CheckinThread checkin_thread = null;
  
  @Override
  public void notifyClosed(final DimseService service) {
    logger.log(Level.FINER, "Association close notification");
    // The timer is cancelled first, then any check-in thread is stopped and pending requests
    // cancelled, so the subclass cleanup runs with none of them still active.
    dimseTimer.cancel();
    abortCheckin();
    cancelRequests();
    notifyClosedImpl(service);
  }
  
  /**
   * Reads and writes share one loop, so either channel event drives both directions; any throwable
   * ends in handleException and an A-ABORT.
   */
  @Override
  public void notifyCanRead(final DimseService dservice) {
    try{
      doWork(dservice);
    }catch(Throwable t) { handleException(dservice, t); }
  }
  
  @Override
  public void notifyCanWrite(final DimseService dservice) {
    try{
      doWork(dservice);
    }catch(Throwable t) { handleException(dservice, t); }
  }
  
  /**
   * Both calls are joined with the non-short-circuit |, so each pass tries a write even when the
   * read made progress; the loop stops on the first pass where neither did.
   */
  private void doWork(final DimseService dservice) throws Exception {
    sentCount = 0; // Reset sent count
    // Keep reading and writing until neither makes progress
    boolean res = true;
    while(res = (false | doRead(dservice) | doWrite(dservice) ));
  }
  
  /**
   * A null read means no message is available yet. The request's responses are queued through
   * enqueueMessages, which re-enters doWork before this pass continues.
   */
  private boolean doRead(final DimseService dservice) throws Exception {
    final MessageToApp requestMsg = dservice.getMessageChannel().read();
    if(requestMsg == null) return false;
    logger.log(Level.INFO, "Received message <{0}>: {1}",
      new Object[] { dservice.getAssociation().getAssociationID().toString(),
      requestMsg.toString()});
    enqueueMessages(dservice, process(dservice, requestMsg));
    return true;
  }
  
  /**
   * Advances the write state by one step per call and returns true whenever it changed something:
   * it takes the next iterator off the queue, drops an exhausted one, or pulls the next message.
   * It does nothing while a message is waiting to be written. A null message pulled from an
   * iterator is only logged and leaves responseMsg null, so it is skipped.
   */
  private boolean dequeueNextMessage() {
    if(responseMsg != null) return false;
    if(responseMsgIter == null && !messages.isEmpty()) {
      responseMsgIter = messages.remove();
      return true;
    }
    else if(responseMsgIter == null) {
      return false;
    }
    // responseMsgIter != null
    else if(!responseMsgIter.hasNext()) {
      responseMsgIter = null;
      return true;
    }
    // responseMsgIter != null && iteratorIter.hasNext()
    else { 
      responseMsg = responseMsgIter.next();
      if(responseMsg == null) logger.log(Level.WARNING, "Attempted to send NULL message");
      return true;
    }
  }
  
  /**
   * A dequeue step counts as progress on its own, so doWork loops again before writing. When the
   * channel refuses the message, it stays in responseMsg and the write resumes on a later
   * notifyCanWrite.
   */
  private boolean doWrite(final DimseService dservice) throws IOException {
    if( dequeueNextMessage() ) return true;
    if( responseMsg == null ) return false;
    final MessageFromApp msg = responseMsg;
    final boolean res =
      dservice.getMessageChannel().write(msg);
    if(!res) {
      logger.log(Level.FINER, "Message write delayed");
      return false;
    }
    responseMsg = null;
    logger.log(Level.INFO, "Sent message     <{0}>: {1}",
      new Object[] { dservice.getAssociation().getAssociationID().toString(),
      msg.toString()});
    logger.log(Level.FINER, "Messages remaining to write: {0}", responseMsgIter.hasNext());
    // Each message written restarts the DIMSE timer.
    dimseTimer.reset();
    sentCount++;
    // From the tenth write since doWork was entered, doWrite returns false and one delayed
    // notification is queued with the DIMSE layer; that notification later clears
    // needsAppNotification and calls doWork again. This ends the loop unless reads keep it going.
    if(sentCount >= 10) {
      if(!needsAppNotification) {
        needsAppNotification = true;
        dservice.getDimseLayer().queueForDelayedAppNotification(
          new AssociationLayer.Notifiable() {
            @Override
            public void doNotify() {
              needsAppNotification = false;
              try{
                doWork(dservice);
              }catch(Throwable t) { handleException(dservice, t); }
            }
          }
        );
      }
      return false;
    }
    return true;
  }
  
  /**
   * Appends the iterator, which may be null, and runs doWork at once so the messages go out
   * without waiting for a channel notification. It is called from inside doWork as well as from
   * the C-MOVE listener and timer.
   */
  void enqueueMessages(DimseService ds, Iterator<MessageFromApp> messages)
  throws Exception {
    this.messages.add(messages);
    doWork(ds);
  }
  

  // TBD: Revise
  void handleException(final DimseService ds, final Throwable t) {
    // Every error is logged, but only the first one stops the timer, queues an A-ABORT and aborts
    // a running check-in. The A-ABORT goes to the back of the message queue, so responses already
    // queued are written first.
    logger.log(Level.SEVERE, "Error", t);
    if(sentAbort) return;
    sentAbort = true;
    dimseTimer.cancel();
    logger.log(Level.SEVERE, "Sending A-ABORT");
    try{
      final OutgoingAssociationLayerMessage out =
        OutgoingAssociationLayerMessage.newInstance(
          AbortRequest.newInstance());
      enqueueMessages(ds, Collections.singleton((MessageFromApp)out).iterator());
    }catch(Throwable e) {
      logger.log(Level.SEVERE, "Error sending A-ABORT", e);
    }
    abortCheckin();
  }

  /**
   * Gives the check-in thread 10 seconds to stop after abort(), then interrupts it and waits up to
   * 60 more seconds, so the caller can block for about 70 seconds. checkin_thread is cleared
   * whether or not the thread ended.
   */
  private void abortCheckin() {
    if(checkin_thread == null) return;
    logger.log(Level.WARNING, "Aborting image check-in: START");
    try{
      checkin_thread.abort();
    }catch(Throwable t) { logger.log(Level.WARNING, "Error aborting checkin_thread", t); }
    try{
      checkin_thread.join(10000L);
    }catch(Throwable t) { logger.log(Level.WARNING, "Error joining checkin_thread", t); }
    if(checkin_thread.isAlive())  {
      try{
        checkin_thread.interrupt();
        checkin_thread.join(60000L);
      }catch(Throwable t) { logger.log(Level.SEVERE, "Error joining checkin_thread (w/ interrupt)", t); }
    }
    checkin_thread = null;
    logger.log(Level.WARNING, "Aborting image check-in: DONE");
  }
  
  
  /**
   * Any failure while handling a request becomes an A-ABORT and a null response iterator.
   */
  Iterator<MessageFromApp> process(final DimseService ds,
    final MessageToApp requestMsg) {
    try{
      final Iterator<MessageFromApp> res =
        process_(ds, requestMsg);
      return res;
    }catch(Throwable t) {
      handleException(ds, t);
      return null;
    }
  }
  
  Iterator<MessageFromApp> process_(final DimseService ds,
      final MessageToApp requestMsg) throws Exception {
    // Every incoming message restarts the DIMSE timer.
    dimseTimer.reset();
    switch(requestMsg.getType()) {
    case ASSOCIATION_LAYER_MESSAGE:
      final IncomingAssociationLayerMessage inAssMsg =
        (IncomingAssociationLayerMessage) requestMsg;
      return processAssociationMessage(ds, inAssMsg);
    default:
      // TBD: ignore
    }
    // DicomMessage
    final IncomingDicomMessage inDicomMsg =
      (IncomingDicomMessage) requestMsg;
    // TBD: dicomReqMessage ref must never be retained
    final DicomMessage dicomReqMsg = inDicomMsg.getMessage();
    // Anything that is not an association-layer message is treated as a DICOM message; the command
    // selects the handler, and the check-in state decides whether the request's data is ready.
    final DimseMessage dimseMsg = dicomReqMsg.getCommand();
    DimseMessage dimseRspMsg = null;
    logger.log(Level.INFO, "Received DIMSE message of type: {0}", dimseMsg.getType());
    boolean sendSuccess = false;
    switch(dimseMsg.getType()) {
    case C_STORE_RQ:
      // TBD: Are TS48 and TS60 better handled?
      final NumericUID sopInstanceUID =
        ((C_STORE_RQ)dimseMsg).getAffectedSOPInstanceUID();
      // TBD: One possible issue is whether the status is stale during iteration
      final CheckinState checkin_state = getCheckinState(dicomReqMsg);
      // Example: a large C-STORE first arrives incomplete (PRE) and starts the check-in thread
      // with no response. When its data completes it arrives again as POST, and the C-STORE-RSP is
      // sent with the thread's result. A request that arrives already complete is checked in
      // directly (COMPLETE).
      switch(checkin_state) {
      case PRE: {
        final StreamingDataSet sds = dicomReqMsg.getStreamingData();
        final DataSet dataset = sds;
          // Checks in while the data streams; if the first attempt fails and the transfer was not
          // aborted, it waits one second and tries once more.
          checkin_thread = new CheckinThread() {
          @Override
          public void run() {
            if(!doCheckin()) {
              if(sds.isAborted()) {
                logger.log(Level.WARNING,
                  "Image transfer incomplete; will not retry check-in");
              }
              else {
                logger.log(Level.WARNING, "Retrying check-in");
                try{ Thread.sleep(1000); }catch(Exception ex) { }
                super.sendSuccess = doCheckin();
              }
            }
            else super.sendSuccess = true;
          }
          @Override
          protected void abort() {
            sds.abort();
          }
          private boolean doCheckin() {
            return processStreamingCheckIn(sopInstanceUID, ds, sds);
          }
        };
        checkin_thread.start();
        return null;
      }
      case COMPLETE:
        // The same command object seen again as COMPLETE produces no second check-in and no second
        // response.
        if(lastComplete.get() == dimseMsg) {
          logger.log(Level.INFO, "C-STORE-RQ: Skipping duplicate COMPLETE!");
          return null;
        }
        lastComplete = new WeakReference<DimseMessage>(dimseMsg);
        final DataSet dataset = dicomReqMsg.getData();
        // A failed check-in is retried once right away; the response reports the second attempt's
        // result.
        if(!processCheckIn(sopInstanceUID, ds, dataset)) {
          logger.log(Level.WARNING, "Retrying check-in");
          sendSuccess = processCheckIn(sopInstanceUID, ds, dataset);
        }
        else sendSuccess = true;
        break;
      case POST:
        // Waits up to 60 seconds for the thread started in PRE; a thread still running is
        // interrupted and the store is reported as failed. The thread is cleared in both cases, so
        // the next request starts from PRE or COMPLETE.
        checkin_thread.join(60000L);
        if(checkin_thread.isAlive()) {
          checkin_thread.interrupt();
          sendSuccess = false;
        }
        else sendSuccess = checkin_thread.sendSuccess;
        checkin_thread = null;
        break;
      default: throw new IllegalStateException();
      }
      // The boolean decides between a success and a failure C-STORE-RSP.
      dimseRspMsg = C_STORE_RSP.newInstance((C_STORE_RQ)dimseMsg,
        sendSuccess);
      final DicomMessage dicomRspMsg =
        DicomMessage.newInstance(dimseRspMsg, dicomReqMsg.getPCID());
      final OutgoingDicomMessage responseMsg =
        OutgoingDicomMessage.newInstance(dicomRspMsg);
      return Collections.singletonList((MessageFromApp)responseMsg).iterator();
    case C_FIND_RQ:
      // A search runs only once its identifier is complete. COMPLETE falls through into POST after
      // the duplicate check, and POST occurs here only while a check-in thread is recorded.
      switch(getCheckinState(dicomReqMsg)) {
      case PRE:
        return null;
      case COMPLETE:
        if(lastComplete.get() == dimseMsg) {
          logger.log(Level.INFO, "C-FIND-RQ: Skipping duplicate COMPLETE!");
          return null;
        }
        lastComplete = new WeakReference<DimseMessage>(dimseMsg);
      case POST:
        final DataSet dataset = dicomReqMsg.getData();
        final C_FIND_RQ findReq = (C_FIND_RQ)dimseMsg;
        final SearchResponse metadata =
          processSearch(findReq, dataset, dicomReqMsg.getPCID(), dimseLayer.getAETitle());
        final NumberValue<?> messageID = findReq.getMessageID();
        // Registered so a C-CANCEL can stop it; the SearchResponse removes itself when it returns
        // its final response.
        cancelableRequests.put(messageID, metadata);
        return metadata;
      default: throw new IllegalStateException();
      }
    case C_MOVE_RQ:
      switch(getCheckinState(dicomReqMsg)) {
      case PRE:
        return null;
      case COMPLETE:
        if(lastComplete.get() == dimseMsg) {
          logger.log(Level.INFO, "C-MOVE-RQ: Skipping duplicate COMPLETE!");
          return null;
        }
        lastComplete = new WeakReference<DimseMessage>(dimseMsg);
      case POST:
        final DataSet dataset = dicomReqMsg.getData();
        final C_MOVE_RQ moveReq = (C_MOVE_RQ)dimseMsg;
        final MoveSearchResponse images = processMove(dataset);
        // sendImages queues every C-MOVE-RSP itself, so no iterator is returned.
        sendImages(ds, moveReq, dicomReqMsg.getPCID(), images);
        return null;
      default: throw new IllegalStateException();
      }
    // Answered at once, whatever the check-in state.
    case C_ECHO_RQ: {
      final DicomMessage dicomEchoRspMsg =
        DicomMessage.newInstance(C_ECHO_RSP.newInstance( (C_ECHO_RQ)dimseMsg ),
          dicomReqMsg.getPCID());
      return Collections.singleton(
        (MessageFromApp)OutgoingDicomMessage.newInstance(dicomEchoRspMsg)).iterator();
    }
    // Storage commitment: the identifier gives the transaction UID and the list of referenced SOP
    // instances. The N-ACTION-RSP is answered here, and the commitment result goes out separately
    // as a report to the calling AE.
    case N_ACTION_RQ:
      switch(getCheckinState(dicomReqMsg)) {
      case PRE:
        return null;
      case COMPLETE:
        if(lastComplete.get() == dimseMsg) {
          logger.log(Level.INFO, "N-ACTION-RQ: Skipping duplicate COMPLETE!");
          return null;
        }
        lastComplete = new WeakReference<DimseMessage>(dimseMsg);
      case POST:
        final DataSet dataset = dicomReqMsg.getData();
        // Reads the identifier into a map that keeps sequences as lists of maps.
        final Map<String, Object> metadata =
          DicomUtil.getMetadataWithSQ(dataset.getInputStream(), dataset.getTransferSyntax(), 0L);
        final NumericUID transactionUID = new NumericUID(
          (String)(metadata.get(DataTag.TransactionUID.stringValue())),
          Constants.US_ASCII);
        
        @SuppressWarnings("unchecked")
        final List<Map<String,Object>> l =
          (List<Map<String,Object>>)(metadata.get(DataTag.ReferencedSOPSequence.stringValue()));
        final int totalSize = l.size();
        // An empty reference list is answered with status 0x0110 and no report is sent.
        if(totalSize <= 0 ) {
          final DicomMessage dicomRspMsg2 =
            DicomMessage.newInstance( N_ACTION_RSP.newStorageCommitmentResponse(
              (N_ACTION_RQ)dimseMsg, 0x0110), dicomReqMsg.getPCID());
          return Collections.singleton(
            (MessageFromApp)OutgoingDicomMessage.newInstance(dicomRspMsg2)).iterator();
        }
        // The report is computed on the first call to succeeded() or failed(), so the repository
        // and store lookups run only when the report is being sent, and only once.
        final StorageCommitmentReport report = new StorageCommitmentReport(){
          private final Iterator<Map<String,Object>> iter = l.iterator();
          private final List<ReferencedSOP> succeeded = new LinkedList<ReferencedSOP>();
          private final List<Failure> failed = new LinkedList<Failure>();
          private boolean init = false;

          // A null answer or any exception from the store counts as ProcessingFailure.
          private CommitmentResponse getHookCommit(final NumericUID sopClassUID,
            final NumericUID sopInstanceUID) {
            try{
              final CommitmentResponse res =
                auxImageStore.getStorageCommitment(sopInstanceUID.toString(),
                  sopClassUID.toString());
              if(res == null) throw new NullPointerException();
              return res;
            }catch(Throwable t) { return CommitmentResponse.ProcessingFailure; }
          }
          
          private void init() {
            if(init) return;
            init = true;
            logger.log(Level.INFO, "Preparing Storage Commitment Report for {0} image(s)",
              totalSize);
            
            // With a STORAGE_COMMIT-capable auxiliary store, every instance is judged by that
            // store alone. Otherwise each instance is looked up with existsInRepo against one
            // work-in-progress map fetched here, and anything not found is reported as
            // NoSuchObject.
            final boolean useHook =
              checkAuxStoreCap(auxImageStore, DicomImageStore.Capability.STORAGE_COMMIT);
            final Map<NumericUID, InstanceAttrs> wip =
              useHook ? Collections.<NumericUID,InstanceAttrs>emptyMap() :
                getWorkInProgress();
            while(iter.hasNext()) {
              Map<String,Object> m = iter.next();
              ReferencedSOP sop = ReferencedSOP.ofMap(m);
              if(useHook) {
                final CommitmentResponse res =
                  getHookCommit(sop.sopClassUID, sop.sopInstanceUID);
                // Each store answer maps to the failure reason of the same name; any other answer
                // becomes ProcessingFailure.
                switch(res) {
                case Success: succeeded.add(sop); break;
                case NoSuchObject:
                  failed.add(sop.failure(Failure.Reason.NoSuchObject));
                  break;
                case ResourceLimitation:
                  failed.add(sop.failure(Failure.Reason.ResourceLimitation));
                  break;
                case UnsupportedSOPClass:
                  failed.add(sop.failure(Failure.Reason.UnsupportedSOPClass));
                  break;
                case ClassInstanceConflict:
                  failed.add(sop.failure(Failure.Reason.ClassInstanceConflict));
                  break;
                case DuplicateTransaction:
                  failed.add(sop.failure(Failure.Reason.DuplicateTransaction));
                  break;
                default: failed.add(sop.failure(Failure.Reason.ProcessingFailure));
                }
                continue;
              }
              if(existsInRepo(sop.sopClassUID, sop.sopInstanceUID,
                wip, true)) {
                succeeded.add(sop);
              }
              else {
                failed.add(
                  sop.failure(Failure.Reason.NoSuchObject));
              }
            }
            logger.log(Level.INFO,
              "Prepared Storage Commitment Report for {0} Succeeded, {1} Failed",
              new Object[] { succeeded.size(), failed.size() });
          }
          
          @Override
          public List<ReferencedSOP> succeeded() {
            init();
            return succeeded;
          }

          @Override
          public List<ReferencedSOP.Failure> failed() {
            init();
            return failed;
          }
        };
        
        // The report goes back to the AE that opened this association, resolved through the
        // configured map.
        final ApplicationEntityTitle dest = remoteAE.get();
        // TBD:
        // This approach is susceptible to session hijacking
        // Needs more thought
        final SocketAddress destaddr = s_AE_map.get(dest);
        final int status;
        // An unregistered caller gets status 0x0110 and no report. Otherwise status 0 is returned,
        // the report is handed to DicomStorageCommitmentClient, and its outcome is only logged.
        if(destaddr == null) {
          status = 0x0110;
          logger.log(Level.WARNING, "Unknown AE title encountered while processing storage commitment request: {0}",
            dest.toString());
        }
        else {
          status = 0;
          DicomStorageCommitmentClient.sendReport(dimseLayer, dest, destaddr,
            spec.getSSLContext(dest), spec.getAuthInfo(dest), transactionUID, report, new ReportTransferListener() {
            @Override
            public void notifyTransferDone(boolean success) {
              logger.log(Level.INFO, "Storage Commitment Report sent (success = "+success+")");
            }
          }, 3);
        }
        final DicomMessage dicomRspMsg2 =
          DicomMessage.newInstance( N_ACTION_RSP.newStorageCommitmentResponse(
            (N_ACTION_RQ)dimseMsg, status), dicomReqMsg.getPCID());
        return Collections.singleton(
          (MessageFromApp)OutgoingDicomMessage.newInstance(dicomRspMsg2)).iterator();
      default: throw new IllegalStateException();
      }
    // Looks up the C-FIND or C-MOVE by the message ID it refers to; an unknown ID is ignored. No
    // response is sent for the C-CANCEL itself, since the cancelled request sends its own Cancel
    // response.
    case C_CANCEL_RQ:
      final C_CANCEL_RQ cancelReq = (C_CANCEL_RQ)dimseMsg;
      final NumberValue<?> messageID = cancelReq.getMessageIDBeingRespondedTo();
      final Cancelable toCancel = cancelableRequests.get(messageID);
      if(toCancel!=null) {
        toCancel.cancel();
        cancelableRequests.remove(messageID);
      }
      return null;
    // Unsupported DIMSE commands are logged and get no response.
    default:
      logger.log(Level.WARNING, "Ignoring incoming DIMSE message: {0}", dimseMsg);
      return null;
    }
  }
  
  /**
   * Turns association-layer events into replies: new associations are accepted and releases are
   * answered. New-connection, closed-connection and other events produce nothing to send.
   */
  private Iterator<MessageFromApp> processAssociationMessage(
    DimseService dimseService,
    final IncomingAssociationLayerMessage inAssMsg) {
    final Association.MessageToApp msg = inAssMsg.getMessage();
    
    switch(msg.getType()) {
    case NEW_ASSOCIATION_INDICATION:
      final AssociationIndication newAssocMessage =
        (AssociationIndication)msg;
      // Records the calling AE, which is later used to address storage commitment reports.
      remoteAE.set(newAssocMessage.getCallingAE());
      // TBD: logic needs to determine negotiated UPL
      Option<UserIdentityACItem> res = Option.getNone();
      try{
        final UserIdentityRQItem authReq =
          newAssocMessage.getUserInfo().getUserIdentityRQItem();
        // Only a username and password identity is checked. A failure, or an exception while
        // checking, is only logged and leaves no identity response, and the association is still
        // accepted below. A positive response is returned only when authentication succeeded and
        // the requester asked for one.
        if(authReq != null &&
           authReq instanceof UserIdentityRQItem.UsernamePassword) {
          final UserIdentityRQItem.UsernamePassword passAuthReq =
            ((UserIdentityRQItem.UsernamePassword)authReq);
          final boolean success =
            authenticateSession(passAuthReq.getUsername(),
              passAuthReq.getPassword());
          if(!success) logger.log(Level.WARNING, "Authentication attempt failed");
          res = success && passAuthReq.getPositiveResponseRequested() ?
            Option.some(
              UserIdentityACItem.UsernamePassword.newInstance()) :
            Option.<UserIdentityACItem>getNone();
        }
      }catch(Throwable t) {
        logger.log(Level.WARNING, "Authentication attempt failed", t);
      }
      final Option<UserIdentityACItem> authRes = res;
      final Map<NumericUID, SopClassCommonExtendedNegotiationItem> commonExtNeg_in =
        newAssocMessage.getUserInfo().getSopClassCommonExtendedNegotiationItems();
      // UPL: Add Extended Negotiation items AE workaround
      final Map<NumericUID, SopClassExtendedNegotiationItem> extNeg_in =
        newAssocMessage.getUserInfo().getSopClassExtendedNegotiationItems();
      // Replies to extended negotiation only for SOP classes whose common extended negotiation
      // names the storage service class, offering a fixed storage item for each; other classes get
      // no extended negotiation reply.
      final Map<NumericUID, SopClassExtendedNegotiationItem> extNeg =
        new HashMap<NumericUID, SopClassExtendedNegotiationItem>();
      for(NumericUID sopClassUID : extNeg_in.keySet()) {
        SopClassCommonExtendedNegotiationItem i = commonExtNeg_in.get(sopClassUID);
        if(i != null && Constants.DICOMProtocol.STORAGE_SERVICE_CLASS.equals(i.getServiceClassUID())) {
          extNeg.put(sopClassUID,
              SopClassExtendedNegotiationItem.Storage.newInstance(
                  sopClassUID,
                  SopClassExtendedNegotiationItem.Storage.SupportLevel.L2,
                  SopClassExtendedNegotiationItem.Storage.DigitalSignatureSupportLevel.L3,
                  SopClassExtendedNegotiationItem.Storage.ElementCoercion.NONE
              )
          );
        }
      }
      // Accepts with the DICOM application context, presentation contexts chosen from the
      // supported abstract and transfer syntaxes, no roles, and the negotiation and identity
      // results built above.
      final Association.MessageFromApp res1 =
        newAssocMessage.accept(
          SERVER_UID, SERVER_VERSION,
          Collections.singleton(Constants.DICOMProtocol.DICOM_APPLICATION_CONTEXT),
          AssociationLayer.newContextChooser(Constants.DICOMProtocol.SUPPORTED_ABSTRACT_SYNTAXES,
            Constants.DICOMProtocol.SUPPORTED_TRANSFER_SYNTAXES,
            commonExtNeg_in, true), // uplSupport
          new Option<NumberValue<?>>(IntegerValue.valueOf(1024000)),
          Option.getNone(),
          Collections.emptyMap(), // roles
          extNeg,
          authRes // User Info
        );
      // The DIMSE timer starts only after an association has been accepted.
      dimseTimer.register(dimseService);
      return Collections.singletonList((MessageFromApp)
          OutgoingAssociationLayerMessage.newInstance(res1)).iterator();
    // A release request is always answered with a release response.
    case ASSOCIATION_RELEASE_INDICATION:
      return Collections.singletonList((MessageFromApp)
          processReleaseIndication((ReleaseIndication)msg)).iterator();
    // An empty iterator is queued, so nothing is sent for a new connection.
    case NEW_CONNECTION_INDICATION:
      return new NullIterator<MessageFromApp>();
    case CONNECTION_CLOSED_INDICATION:
      logger.log(Level.INFO, "Connection closed");
      return null;
    default:
      logger.log(Level.WARNING, "Ignoring Association message: {0}", msg);
      return null;
    }
  }
  
  private OutgoingAssociationLayerMessage processReleaseIndication(final ReleaseIndication msg) {
    final ReleaseResponse res = ReleaseResponse.newInstance();
    return OutgoingAssociationLayerMessage.newInstance(res);
  }
  
  /**
   * Keeps at most one transfer in flight at a time.
   */
  protected void sendImages(final DimseService ds, final C_MOVE_RQ req,
    final PresentationContextID pcID, final MoveSearchResponse images)
  throws Exception {
    sendImages(ds, req, pcID, images, 1);
  }
  
  /**
   * Moves matched images to the C-MOVE destination. An unknown destination is answered at once.
   * Otherwise a listener L tracks sub-operation counts and sends the final C-MOVE-RSP, and a timer
   * T registered with a 10-second interval sends Pending updates until the move is done or
   * cancelled.
   */
  protected void sendImages(final DimseService ds, final C_MOVE_RQ req,
      final PresentationContextID pcID, final MoveSearchResponse images,
      final int maxParallel)
  throws Exception {
    final int retryCount = 3;
    final int moveStatusTimeout = 10000;
    // A maxParallel below 1 is rejected with IllegalArgumentException, which process turns into an
    // A-ABORT.
    if(maxParallel < 1) throw new IllegalArgumentException();
    final ApplicationEntityTitle dest = req.getDestination();
    // TBD:
    // This approach is susceptible to session hijacking
    // Needs more thought
    final SocketAddress destaddr = s_AE_map.get(dest);
    // The destination must be in the configured AE map; otherwise a single MoveDestinationUnknown
    // response with zero counts is queued, and nothing is registered or sent.
    if(destaddr == null) {
      logger.log(Level.WARNING, "Unknown C-MOVE destination: {0}", dest.toString());
      final C_MOVE_RSP msg =
        C_MOVE_RSP.newInstance(req, C_MOVE_RSP.Status.MoveDestinationUnknown, 0, 0, 0, 0);
      final DicomMessage dmsg =
        DicomMessage.newInstance(msg, pcID);
      final OutgoingDicomMessage out =
        OutgoingDicomMessage.newInstance(dmsg);
      try{ enqueueMessages(ds, Collections.singleton((MessageFromApp)out).iterator()); }
      catch(Exception e) { logger.log(Level.WARNING, "Internal error", e); }
      return;
    }
    // An empty presentation context map selects streaming: each image is sent with its own
    // sendImage call, and the counts are accumulated here. Otherwise the whole queue goes to one
    // sendImages call, whose reports carry totals.
    final boolean isStreaming = images.getPresentationContextMap().isEmpty();
    // Used only for logging, and only in the non-streaming case.
    final int initialCount = images.remaining().getValue().intValue();
    logger.log(Level.INFO, "Sending image to: {0}@{1}", new Object[] {dest, destaddr});
    logger.log(Level.INFO, "Using multiple associations for transfer: {0}", isStreaming);
    if(!isStreaming) logger.log(Level.INFO, "Transferring {0} images", initialCount);
    
    final NumberValue<?> messageID = req.getMessageID();
    
    // Acts both as the transfer listener and as the Cancelable registered for this message ID. In
    // streaming mode, remaining counts images sent but not yet reported, which also limits how
    // many are in flight to maxParallel.
    class L implements TransferListener, Cancelable {
      /**
       * Overall status of the final response: Success unless an error status is reported, with the
       * last error reported taking precedence.
       */
      private Status status = Status.Success;
      private NumberValue<?> total       = LongValue.valueOf(0);
      private NumberValue<?> remaining   = LongValue.valueOf(0);
      private NumberValue<?> completed   = LongValue.valueOf(0);
      private NumberValue<?> failed      = LongValue.valueOf(0);
      private NumberValue<?> warning     = LongValue.valueOf(0);
      private boolean done = false;
      private boolean cancelled = false;
      
      private boolean done() { return done; }
      
      /**
       * Stops further images and marks the move done, so no final Success response follows, then
       * queues a Cancel response with the counts so far. Later transfer reports are ignored.
       */
      @Override
      public void cancel() {
        if(cancelled) return;
        cancelled = true;
        done = true;
        images.cancel();
        final C_MOVE_RSP msg =
          C_MOVE_RSP.newInstance(req, C_MOVE_RSP.Status.Cancel,remaining.getValue().intValue(),
            completed.getValue().intValue(),
            failed.getValue().intValue(),
            warning.getValue().intValue()
          );
        final DicomMessage dmsg =
          DicomMessage.newInstance(msg, pcID);
        final OutgoingDicomMessage out =
          OutgoingDicomMessage.newInstance(dmsg);
        try{ enqueueMessages(ds, Collections.singleton((MessageFromApp)out).iterator()); }
        catch(Exception e) { logger.log(Level.WARNING, "Internal error", e); }
      }
      
      @Override
      public void notifyTransferStatus(Status status,
        NumberValue<?> remaining, NumberValue<?> completed,
        NumberValue<?> failed, NumberValue<?> warning)
      {
        if(cancelled) return;
        final boolean pending = status == Status.Pending;
        // Error statuses replace the overall status and fall through to the default break; Pending
        // and Success leave it unchanged.
        switch(status) {
        case NoMatchesFound:
        case SubOperationError:
        case MoveDestinationUnknown:
        case Cancel:
          this.status = status;
          logger.log(Level.WARNING, "Error sending image: " + status.name());
        default: break;
        }
        if(isStreaming) {
          if(!pending) {
            // Streaming example: with remaining 1, a report of completed 1, failed 0 and warning 0
            // gives finished 1. Remaining drops to 0, completed and total each rise by 1, and the
            // move is done if the queue is empty. Pending reports in streaming mode change no
            // counts.
            final NumberValue<?> finished =
              NumberUtil.add(NumberUtil.add(completed,failed), warning);
            total       = NumberUtil.add(total, finished);
            this.remaining = NumberUtil.subtract(this.remaining, finished);
            this.completed = NumberUtil.add(this.completed, completed);
            this.failed    = NumberUtil.add(this.failed, failed);
            this.warning   = NumberUtil.add(this.warning, warning);
            if(!images.hasNext()) done = true;
          }
        }
        else {
          // TBD: Need to re-do this logic
          total       = NumberUtil.add(NumberUtil.add(completed,failed), warning);
          // Non-streaming reports already carry totals for the whole move, so they replace the
          // counts rather than adding to them, and the first non-Pending report ends the move.
          this.remaining = remaining;
          this.completed = completed;
          this.failed    = failed;
          this.warning   = warning;
          if(!pending) done = true;
        }
        // While the move is not done, streaming mode refills the free in-flight slots from the
        // queue; the final response is built only once the move is done.
        if(!done()) {
          if(isStreaming) {
            try{sendImages();} catch(Exception e) { logger.log(Level.WARNING, "Error sending images!", e); }
          }
          return;
        }
        // The final response carries the overall status and counts. The entry in
        // cancelableRequests is removed in the finally block even if queuing fails.
        final C_MOVE_RSP msg =
          C_MOVE_RSP.newInstance(req, this.status,this.remaining.getValue().intValue(),
            this.completed.getValue().intValue(),
            this.failed.getValue().intValue(),
            this.warning.getValue().intValue()
          );
        final DicomMessage dmsg =
          DicomMessage.newInstance(msg, pcID);
        final OutgoingDicomMessage out =
          OutgoingDicomMessage.newInstance(dmsg);
      try{ enqueueMessages(ds, Collections.singleton((MessageFromApp)out).iterator()); }
        catch(Exception e) { logger.log(Level.WARNING, "Internal error", e);  return;}
        finally {
          cancelableRequests.remove(messageID);
        }
      }
      
      private void sendImage(DicomImageSource image) throws Exception {
        if(!isStreaming) throw new IllegalStateException();
        // Counted before the transfer starts, so the report for this image can subtract it.
        remaining = NumberUtil.add(remaining, LongValue.valueOf(1));
        DicomImageTransferClient.sendImage(
          dimseLayer, dest, destaddr,
          spec.getSSLContext(dest), spec.getAuthInfo(dest), image, this, retryCount);
      }
      
      private void sendImages() throws Exception {
        if(isStreaming) {
          // Starts i at the number already in flight, so it sends at most maxParallel minus that
          // many. Example: with maxParallel 3 and remaining 1, up to 2 images are sent.
          for(int i = remaining.getValue().intValue();
              i < maxParallel && images.hasNext(); i++) {
            sendImage(images.next());
          }
        }
        else {
          DicomImageTransferClient.sendImages(
            dimseLayer, dest, destaddr,
            spec.getSSLContext(dest), spec.getAuthInfo(dest), images,
            this, retryCount);
        }
      }
    }
    final L l = new L();
    
    // The 10000 ms pending interval, converted into the timer manager's own unit.
    final long pendingTimeout =
      dimseLayer.getTimerManager().timeUnit().convert(
          moveStatusTimeout, TimeUnit.MILLISECONDS);
    class T implements Timer.Listener {
      /**
       * Holds the listener weakly, so the timer does not keep a finished move alive. Once the
       * listener is gone, done or cancelled, the timer stops re-registering.
       */
      final WeakReference<L> l_r = new WeakReference<L>(l);
      public void notifyTimerExpired(Timer t, long l_time) {
        final L l = l_r.get();
        if(l == null || l.done() || l.cancelled) return;
        final C_MOVE_RSP msg =
          C_MOVE_RSP.newInstance(req, C_MOVE_RSP.Status.Pending, l.remaining.getValue().intValue(),
            l.completed.getValue().intValue(),
            l.failed.getValue().intValue(),
            l.warning.getValue().intValue()
          );
        final DicomMessage dmsg =
          DicomMessage.newInstance(msg, pcID);
        final OutgoingDicomMessage out =
          OutgoingDicomMessage.newInstance(dmsg);
        try{ enqueueMessages(ds, Collections.singleton((MessageFromApp)out).iterator()); }
        catch(Exception e) { logger.log(Level.WARNING, "Internal error", e);  }
        // Re-registers after each Pending response, which gives repeating updates.
        register();
      }
      private void register() {
        dimseLayer.getTimerManager().register(pendingTimeout, true, this);
      }
    }
    new T().register();

    // Registered before sending starts, so a C-CANCEL can reach the move while images are in
    // flight.
    cancelableRequests.put(messageID, l);
    
    // Starts the first transfers; in streaming mode this sends up to maxParallel images.
    l.sendImages();
    // nothing to send (no match): no sub-operation will report, so the final response goes now
    if(isStreaming && l.remaining.getValue().intValue() == 0)
      l.notifyTransferStatus(Status.Success, l.remaining, l.completed,
        l.failed, l.warning);
  }
  
  /**
   * Returns true when the instance may be checked in. A missing UID returns false, which callers
   * treat like a duplicate. Only the SOP Instance UID is checked, against the repository and the
   * work in progress, without checking availability.
   */
  protected boolean checkNoDuplicates(NumericUID sopInstanceUID) {
    // TBD: Too broad a check. Needs to be studyUID + seriesUID + sopInstanceUID.
    // TBD: Also need to check that the contents are the same
    if(sopInstanceUID==null) {
      // TBD: Need to check if a writable repos requires this
      logger.log(Level.SEVERE, "SOP Instance UID missing!");
      return false;
    }
    final boolean ret =
      !existsInRepo(null, sopInstanceUID,
        getWorkInProgress(), false);
    if(!ret) logger.log(Level.WARNING, "Avoiding duplicate check-in; SOP Instance UID = {0}",
        sopInstanceUID.toString());
    return ret;
  }
  
  /**
   * Example: with checkin_thread set and a complete message, the state is POST; with no thread,
   * isComplete chooses COMPLETE or PRE. An incomplete message while a thread exists throws, which
   * process turns into an A-ABORT.
   */
  protected CheckinState getCheckinState(final DicomMessage dicomReqMsg) {
    if(checkin_thread != null) {
      if(!dicomReqMsg.isComplete()) throw new IllegalStateException();
      return CheckinState.POST;
    }
    else return dicomReqMsg.isComplete() ? CheckinState.COMPLETE : CheckinState.PRE;
  }
  
  /**
   * A duplicate is not stored. It counts as success unless the configuration treats duplicates as
   * errors, so with errorOnDup false a repeated C-STORE gets a success response.
   */
  private boolean processStreamingCheckIn(final NumericUID sopInstanceUID,
      final DimseService ds, final StreamingDataSet sds) {
    boolean notDup = checkNoDuplicates(sopInstanceUID);
    if(notDup) return
      processCheckInWithHook(sopInstanceUID, ds, new Lazy<InputStream>(){
        public InputStream force() {
          return IOUtil.autoClose(sds.getStreamingInputStreamWithHeader());
        }
      });
    return !spec.errorOnDup();
  }
  /**
   * Same duplicate handling as the streaming path, but reading the fully received data set.
   */
  protected boolean processCheckIn(final NumericUID sopInstanceUID,
    final DimseService ds, final DataSet data_set) {
    boolean notDup = checkNoDuplicates(sopInstanceUID);
    if(notDup) return 
      processCheckInWithHook(sopInstanceUID, ds, new Lazy<InputStream>(){
        public InputStream force() {
          return IOUtil.autoClose(data_set.getInputStreamWithHeader());
        }
      });
    return !spec.errorOnDup();
  }
  
  /**
   * When the auxiliary store supports STORE, a daemon thread stores the image there while the
   * subclass checks it in, and both must succeed. Without that capability, only the subclass
   * result counts.
   */
  private boolean processCheckInWithHook(final NumericUID sopInstanceUID,
      final DimseService ds, final Lazy<InputStream> ins) {
    final boolean useHook =
      checkAuxStoreCap(auxImageStore, DicomImageStore.Capability.STORE);
    // Starts true when there is no hook, so res alone decides; with a hook, only a completed store
    // sets it true.
    final AtomicBoolean hookRes = new AtomicBoolean(!useHook);
    final Thread t = useHook ? new Thread() { public void run() {
      try{
        auxImageStore.store(sopInstanceUID.toString(),
          new DicomImageStore.Image(){
            public InputStream getInputStream() { return ins.force(); }
          }
        );
        hookRes.set(true);
      }catch(Throwable t) {
        // A failed store leaves hookRes false
      } }} : null;
    if(useHook) {
      t.setDaemon(true);
      t.start();
    }
    final boolean res;
    try{
      res = processCheckIn(ds, ins);
    }finally{
      // Unless the store is NONBLOCKING, waits up to 60 seconds for the store thread and
      // interrupts it if it is still running. With NONBLOCKING the hook result is read without
      // waiting, so it counts only if the store has already finished.
      if(useHook && !checkAuxStoreCap(auxImageStore, DicomImageStore.Capability.NONBLOCKING)) {
        try{ t.join(60000L); }catch(InterruptedException e) {}
        // Alternatively, we could bail out 
        if(t.isAlive()) t.interrupt();
      }
    }
    return res && hookRes.get();
  }
  
  /**
   * False for a null store, a null capability set, or any exception from getCapabilities.
   */
  private static boolean checkAuxStoreCap(final DicomImageStore auxImageStore,
      final DicomImageStore.Capability cap) {
    if(auxImageStore == null) return false;
    try{
      final Set<DicomImageStore.Capability> caps = auxImageStore.getCapabilities();
      return caps != null && caps.contains(cap);
    }catch(Throwable t) {}
    return false;
  }
  
  /**
   * Values of the work-in-progress map returned by getWorkInProgress.
   */
  protected static interface InstanceAttrs {
    public NumericUID getSopInstance();
    public NumericUID getSopClass();
    public DicomUtil.InstanceAvailability getAvailability();
  }

}
