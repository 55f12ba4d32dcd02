/*
 * Runs a DICOM retrieval as a C-MOVE requestor. It opens an association to the target that
 * proposes one Study Root move context, sends the move request once the association is accepted,
 * and releases the association on the first non-pending response. A separate storage listener
 * accepts incoming associations, answers each complete C-STORE request and passes every received
 * dataset to a StorageListener. RetrievalClient is such a storage listener, and it also holds the
 * move listener so that cancelMove can queue a C-CANCEL on the move association's outgoing queue.
 * Each listener works only through its own outgoing queue and its own success flag.
 */
package oracle.ord.dicom.net.client;

import java.lang.ref.WeakReference;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.association.iface.AcceptIndication;
import oracle.ord.dicom.net.association.iface.AssociationIndication;
import oracle.ord.dicom.net.association.iface.AssociationRequest;
import oracle.ord.dicom.net.association.iface.ConnectionClosedIndication;
import oracle.ord.dicom.net.association.iface.ConnectionIndication;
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
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.ApplicationContext;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.CodeString;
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
import oracle.ord.dicom.net.dimse.message.C_CANCEL_RQ;
import oracle.ord.dicom.net.dimse.message.C_MOVE_RQ;
import oracle.ord.dicom.net.dimse.message.C_MOVE_RSP;
import oracle.ord.dicom.net.dimse.message.C_STORE_RQ;
import oracle.ord.dicom.net.dimse.message.C_STORE_RSP;
import oracle.ord.dicom.net.dimse.message.DimseMessage;
import oracle.ord.dicom.net.dimse.message.DimseMessageType;
import oracle.ord.dicom.obj.DICOMDataset;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.ref.SingleAssignmentRef;

/**
 * Exposes only static factories; the listener classes stay private and are reached through
 * RetrievalClient or the DimseServiceListener returned by newStorageListener.
 */
public class DicomImageRetrievalClient
{

  private final Logger       logger                    = Logger.getLogger(getClass().getCanonicalName());

  /**
   * Callbacks from the storage side. notifyImageReceived runs for every non-duplicate C-STORE
   * request, so it can see a dataset that is not yet complete, and more than once for one
   * instance. notifyStorageDone runs when the storage connection closes.
   */
  public static interface StorageListener
  { public void notifyImageReceived( NumericUID sopInstanceUID, DataSet dataSet );

    public void notifyStorageDone( boolean success );
  }

  /**
   * Callbacks for a whole retrieval. notifyImageReceived gets the one chosen complete dataset, and
   * notifyRetrievalDone reports how the move association ended.
   */
  public static interface RetrievalListener
  { public void notifyImageReceived( DataSet dataSet );

    public void notifyRetrievalDone( boolean success );
  }

  private static final CodeString            IMAGE_LEVEL = new CodeString("IMAGE ", Constants.US_ASCII, 6);

  /**
   * Each constant pairs a UID attribute with its tag, written as eight hex digits of group and
   * element; getDataSet reads only the tag.
   */
  private enum TagInfo {
    Instance("00080018","UNIQUE_ID","DICOM","SOP Instance UID"), Study("0020000D","UNIQUE_ID","DICOM","Study Instance UID"), Series("0020000E","UNIQUE_ID","DICOM","Series Instance UID");
    private final String tag;
    private final String type;
    private final String definer;
    private final String name;

    private TagInfo( String tag, String type, String definer, String name )
    { this.tag = tag;
      this.type = type;
      this.definer = definer;
      this.name = name;
    }
  }

  /**
   * The same implementation UID and version name are sent whether this code accepts associations
   * (SERVER_*) or requests them (CLIENT_*).
   */
  private static final ImplementationClassUID SERVER_UID         = Constants.ORACLE_DPA_UID;
  private static final ImplementationVersionName SERVER_VERSION     = new ImplementationVersionName("OracleDPA_12.1",Constants.US_ASCII);

  private static final ImplementationClassUID CLIENT_UID         = Constants.ORACLE_DPA_UID;
  private static final ImplementationVersionName CLIENT_VERSION     = SERVER_VERSION;

  /**
   * Returns a plain storage listener with no move or cancel attached, for receiving stores outside
   * a retrieval started here.
   */
  public static  DimseService.DimseServiceListener newStorageListener(DimseLayer dimseLayer,
                                                         final StorageListener retrievalListener)
  {
    return new StoreListener(dimseLayer,retrievalListener);
  }

  /**
   * Builds an image-level query from the three UIDs and hands it to the query-based overload
   * below. All three UIDs must be non-null, because getDataSet calls toString on each one.
   */
  public static RetrievalClient retrieveImage(DimseLayer dimseLayer,
                                              ApplicationEntityTitle self,
                                              ApplicationEntityTitle target,
                                              SocketAddress targetAddr,
                                              NumericUID sopInstance, NumericUID seriesInstance, NumericUID studyInstance,
                                              Option<SSLContext> ssl,
                                              UserIdentityRQItem authInfo,
                                              final RetrievalListener retrievalListener) throws Exception
  {
    // Fixed to the default transfer syntax, the only one getDataSet accepts.
    TransferSyntax ts            = TransferSyntax.DICOM_DEFAULT;

    return retrieveImage(dimseLayer,self,target,targetAddr,getDataSet(sopInstance,seriesInstance,studyInstance,ts),ssl,authInfo,retrievalListener);
  }

  /**
   * Starts the move association and returns at once; the move request itself goes out later, from
   * MoveListener, when the accept indication arrives. The returned RetrievalClient is the listener
   * that receives the resulting stores.
   */
  public static RetrievalClient retrieveImage(DimseLayer dimseLayer,
                                              ApplicationEntityTitle self,
                                              ApplicationEntityTitle target,
                                              SocketAddress targetAddr,
                                              DataSet queryDataSet,
                                              Option<SSLContext> ssl,
                                              UserIdentityRQItem authInfo,
                                              final RetrievalListener retrievalListener) throws Exception
  {
    queryDataSet.getTransferSyntax();

    // Study Root move SOP class, used both as the command's SOP class and as the abstract syntax
    // of the single proposed presentation context, so the two must stay in step.
    NumericUID moveAs            = Constants.DICOMProtocol.MOVE_QR_STUDY_ROOT;

    final DataSet ds                    = queryDataSet;

    final C_MOVE_RQ   cmd               = C_MOVE_RQ.newInstance(moveAs,IntegerValue.valueOf(0),self,IntegerValue.valueOf(0));
    final DicomMessage msg              = DicomMessage.newInstance(cmd,ds,Constants.DICOMProtocol.DEFAULT_PCID);
    // The cancel is built now from the same command, so cancelMove only has to queue it. It uses
    // the same DEFAULT_PCID as the move, the only context that is proposed.
    final DicomMessage cancelMsg        = DicomMessage.newInstance(C_CANCEL_RQ.newInstance(cmd),Constants.DICOMProtocol.DEFAULT_PCID);

    final MoveListener listener         = new MoveListener(dimseLayer,target,msg,retrievalListener);

    final List<PresentationContextRQItem> ctxs   = new LinkedList<PresentationContextRQItem>();

    // Proposes exactly one context, carrying one transfer syntax; the query dataset therefore has
    // to be encoded in the default syntax.
    ctxs.add(PresentationContextRQItem.newInstance(Constants.DICOMProtocol.DEFAULT_PCID, new AbstractSyntax(moveAs), Arrays.asList(TransferSyntax.DICOM_DEFAULT) ));

    // The user information carries a zero maximum length, this client's implementation UID and
    // version name, and the caller's user identity item; the other optional parts are null or
    // empty maps.
    AssociationRequest req = AssociationRequest.newInstance(targetAddr,
                                                           ProtocolVersion.DICOM_V1, target,
                                                           ApplicationContextItem.newInstance(ApplicationContext.DICOM),
                                                           ctxs,
                                                           UserInfoItem.newInstance(MaximumLengthItem.newInstance(ZeroValue.instance),
                                                                                    ImplementationClassUIDItem.newInstance(CLIENT_UID),
                                                                                    null,
                                                                                    Collections.emptyMap(),
                                                                                    ImplementationVersionNameItem.newInstance(CLIENT_VERSION),
                                                                                    Collections.emptyMap(),
                                                                                    Collections.emptyMap(),
                                                                                    authInfo,
                                                                                    null),
                                                           ssl);
    // The listener is wrapped as an already-evaluated value, so the DIMSE layer uses this exact
    // MoveListener, whose queue the RetrievalClient later writes to.
    dimseLayer.newAssociation(req,new Eager<DimseService.DimseServiceListener>(listener));

    final SingleAssignmentRef<StoreListener> sl_r = new SingleAssignmentRef<StoreListener>();

    // The anonymous StorageListener keeps only the first complete dataset and ignores partial and
    // later ones. When the storage connection closes it passes that dataset to retrievalListener,
    // or null if no complete one arrived, whatever the success value is. Example: partial A,
    // complete A, then complete B gives A.
    RetrievalClient sl =  new RetrievalClient(dimseLayer,listener,
                                              new StorageListener()
                                              { private DataSet retrievedImage = null;

                                                @Override
                                                public void notifyImageReceived( NumericUID sopInstanceUID, DataSet retrievedImage )
                                                { if ( !retrievedImage.isComplete() ) { return; }
                                                  if ( this.retrievedImage!=null )    { return; }
                                                 this.retrievedImage = retrievedImage;
                                          }

                                          @Override
                                          public void notifyStorageDone( boolean success )
                                          { retrievalListener.notifyImageReceived(this.retrievedImage);
                                          }

                                          }, cancelMsg);

    sl_r.set(sl);
    return sl;
  }

  /**
   * Builds a C-FIND-style identifier for the move. Any transfer syntax other than the default
   * raises IllegalArgumentException before any work is done.
   */
  private static DataSet getDataSet(NumericUID sopInstance, NumericUID seriesInstance, NumericUID studyInstance, TransferSyntax ts) throws Exception
  {
    if ( !TransferSyntax.DICOM_DEFAULT.equals(ts) )
    { throw new IllegalArgumentException();
    }

    // A TreeMap orders the hex tag keys as strings, which here is ascending tag order: 00080018,
    // 00080052, 0020000D, 0020000E.
    Map<String,String> query = new TreeMap<String,String>();

    // 0008,0052 is the Query/Retrieve Level; it is set to the enum constant name IMAGE, so the
    // peer matches single instances.
    query.put("00080052",DicomImageSearchClient.SearchLevel.IMAGE.name());

    query.put(TagInfo.Instance.tag,sopInstance.toString());
    query.put(TagInfo.Study.tag,studyInstance.toString());
    query.put(TagInfo.Series.tag,seriesInstance.toString());

    // The map is turned into a full dataset and then wrapped again from its stream in the same
    // syntax, giving the DataSet type that DicomMessage takes.
    DICOMDataset ds      = DicomUtil.newDataset(query,ts);
    DataSet      queryDS = DataSet.newInstance(ds.getDatasetStream(),ts);

    return queryDS;
  }

  /**
   * A storage listener that also controls the move it belongs to. The caller registers it for the
   * incoming storage association and can cancel the move through it.
   */
  public static class RetrievalClient extends StoreListener
  {
    private final DicomMessage               cancelMsg;
    private final MoveListener               moveListener;
    /**
     * Set by the first cancelMove call, so at most one C-CANCEL is queued per client.
     */
    private       boolean                    cancelled = false;

    private RetrievalClient( DimseLayer dimseLayer, MoveListener moveListener, StorageListener retrievalListener, DicomMessage cancelMsg )
    { super(dimseLayer,retrievalListener);
      this.moveListener = moveListener;
      this.cancelMsg    = cancelMsg;
    }

    /**
     * Puts the prepared C-CANCEL on the move association's queue, not on this storage listener's
     * own queue. It returns without waiting; the retrieval still ends through the normal C-MOVE
     * response and release.
     */
    public void cancelMove()
    { if ( cancelled ) { return; }
      cancelled = true;
      moveListener.queue().add(OutgoingDicomMessage.newInstance(cancelMsg));
    }
  }

  /**
   * Drives the requestor side of the move association. It sends the move after acceptance, watches
   * the C-MOVE responses, releases on completion and reports the result when the connection
   * closes.
   */
  private static class MoveListener extends AbstractDimseServiceListener
  {
    private final Logger                     logger = Logger.getLogger(getClass().getCanonicalName());
    private final DimseLayer                 dimseLayer;
    private final ApplicationEntityTitle     target;
    private final DicomMessage               moveCommand;
    private final RetrievalListener          retrievalListener;

    private boolean didConnect = false;
    /**
     * Starts true and is cleared by a rejected association or by a final status other than
     * Success; it is read only at connection close.
     */
    private boolean success    = true;

    private MoveListener( DimseLayer dimseLayer,
                          ApplicationEntityTitle target,
                          DicomMessage moveCommand, RetrievalListener retrievalListener )
    { super(dimseLayer,new LinkedBlockingQueue<DimseService.MessageFromApp>());
      this.dimseLayer        = dimseLayer;
      this.target            = target;
      this.moveCommand       = moveCommand;
      this.retrievalListener = retrievalListener;
    }

    /**
     * Closing the connection is the single point where the retrieval outcome is reported, whether
     * the association was rejected, released normally or aborted.
     */
    private void doProcessConnectionClosedIndication( DimseService service, ConnectionClosedIndication msg ) throws Exception
    { logger.log(Level.INFO,"DICOM association to {0} closed",target.getTitle());
      retrievalListener.notifyRetrievalDone(this.success);
    }

    private void doProcessConnectionIndication( DimseService service, ConnectionIndication msg ) throws Exception
    { logger.log(Level.FINER,"TCP connection accepted!"); }

    /**
     * On rejection nothing is queued, so the peer is left to close the connection, which then
     * reports failure. On acceptance the move command is queued on the default context.
     */
    private void doProcessAcceptAssociationIndication( DimseService service, AcceptIndication msg ) throws Exception
    { didConnect = true;

      if ( !msg.getAccepted() )
      { logger.log(Level.WARNING,"DICOM association to {0} was rejected",target.getTitle());
        this.success = false;
        return;
      }

      logger.log(Level.INFO,"{0} <-- {1}\n\t{2}",new Object[]{target.getTitle(),dimseLayer.getAETitle().getTitle(),moveCommand});

      queue().add(OutgoingDicomMessage.newInstance(moveCommand));
      return;
    }

    /**
     * Answers a peer-initiated release so that the association can close.
     */
    private void doProcessReleaseIndication( DimseService service, ReleaseIndication msg ) throws Exception
    { final ReleaseResponse res = ReleaseResponse.newInstance();
      queue().add(associationLayerMessage(res));
    }

    private static DimseService.MessageFromApp associationLayerMessage( Association.MessageFromApp message )
    { return OutgoingAssociationLayerMessage.newInstance(message); }

    /**
     * Release confirmations and aborts need no action, because the close indication that follows
     * does the reporting. NEW_ASSOCIATION_INDICATION is an error here, because this listener only
     * initiates associations.
     */
    private void processAssociationMessage( DimseService service, Association.MessageToApp msg ) throws Exception
    {
      switch ( msg.getType() )
      { case NEW_CONNECTION_INDICATION:  doProcessConnectionIndication(service,(ConnectionIndication)msg); break;
        case ACCEPT_ASSOCIATION_INDICATION:  doProcessAcceptAssociationIndication(service,(AcceptIndication)msg); break;
        case CONNECTION_CLOSED_INDICATION: doProcessConnectionClosedIndication(service,(ConnectionClosedIndication)msg); break;
        case ASSOCIATION_RELEASE_CONFIRMATION:
        case ASSOCIATION_ABORT_INDICATION: break;
        case NEW_ASSOCIATION_INDICATION:  throw new IllegalStateException();
        case ASSOCIATION_RELEASE_INDICATION: doProcessReleaseIndication(service,(ReleaseIndication)msg); break;
        default: logger.log(Level.WARNING,"Ignoring incoming Association message: {0}",msg);
      }
    }

    /**
     * Handles only C-MOVE responses; other DIMSE commands are logged and dropped. The instanceof
     * check guards the cast when the reported type and the class disagree.
     */
    private void doProcessDimse( DimseService service, DimseMessage message, PresentationContextID pcID ) throws Exception
    {
      DimseMessageType type = message.getType();
      switch (type)
      { case C_MOVE_RSP:
          if ( !(message instanceof C_MOVE_RSP) ) { throw new IllegalStateException(); }
          C_MOVE_RSP rsp = (C_MOVE_RSP)message;
          logger.log(Level.INFO,"{1} <-- {0}\n\t{2}",new Object[]{target.getTitle(),dimseLayer.getAETitle().getTitle(),rsp});
          C_MOVE_RSP.Status status = rsp.getStatus();
          // any non-pending status ends the move, so release the association; only Success is a
          // successful retrieval
          switch ( status )
          { case Pending:
              break;
            default:
              if ( status != C_MOVE_RSP.Status.Success ) { this.success = false; }
              ReleaseRequest r = ReleaseRequest.newInstance();
              // This release request leads to a release confirmation and a connection close, which
              // is where notifyRetrievalDone fires.
              queue().add(associationLayerMessage(r));
          }
          return;
        default: logger.log(Level.WARNING,"Ignoring incoming DIMSE message: {0}",message);
      }
    }

    private void processDicomMessage( DimseService service, DicomMessage msg ) throws Exception
    { DimseMessage message = msg.getCommand();
      doProcessDimse(service,message,msg.getPCID());
    }

    /**
     * Routes DIMSE traffic and association-layer events to their handlers; other message types are
     * ignored.
     */
    @SuppressWarnings("fallthrough")
    @Override
    protected void processMessage( DimseService service, DimseService.MessageToApp msg ) throws Exception
    { switch ( msg.getType() )
      { case INCOMING_DICOM: this.processDicomMessage(service,((IncomingDicomMessage)msg).getMessage()); break;
        case ASSOCIATION_LAYER_MESSAGE: this.processAssociationMessage(service,((IncomingAssociationLayerMessage)msg).getMessage()); break;
        default:
      }
    }

    /**
     * The first error queues an abort and returns true; once an abort has already been sent it
     * returns false. The base class decides what each result means.
     */
    @Override
    protected boolean handleException( AbstractDimseServiceListener.State state, Throwable error ) throws Exception
    { logger.log(Level.WARNING,"Error",error);
      if ( !sentAbort() ) { sendAbort(); return true; } else { return false; }
    }

    /**
     * Redeclared here so that the enclosing class's RetrievalClient.cancelMove can call queue() on
     * a MoveListener reference; through the superclass type in another package, that protected
     * call would not compile.
     */
    @Override
    protected BlockingQueue<DimseService.MessageFromApp> queue()
    { return super.queue();
    }

  }

  /**
   * Drives the acceptor side of a storage association. It accepts the caller's association,
   * acknowledges complete C-STORE requests and forwards data to its StorageListener.
   */
  private static class StoreListener extends AbstractDimseServiceListener
  {
    private final Logger                     logger = Logger.getLogger(getClass().getCanonicalName());
    private final DimseLayer                 dimseLayer;
    private final StorageListener            retrievalListener;

    /**
     * The calling AE title, recorded when the association indication arrives and used only for
     * logging; it stays null until then.
     */
    private ApplicationEntityTitle dest             = null;
    /**
     * Holds the last acknowledged command by identity so that a repeated delivery of the same
     * object is answered once. Being weak, it does not keep that message alive.
     */
    private WeakReference<DimseMessage> lastComplete = new WeakReference<DimseMessage>(null);
    private boolean success = true;

    private StoreListener( DimseLayer dimseLayer, StorageListener retrievalListener )
    { super(dimseLayer,new LinkedBlockingQueue<DimseService.MessageFromApp>());
      this.dimseLayer        = dimseLayer;
      this.retrievalListener = retrievalListener;
    }

    /**
     * Reports the end of storage when the connection closes, carrying the success flag.
     */
    private void doProcessConnectionClosedIndication( DimseService service, ConnectionClosedIndication msg ) throws Exception
    { logger.log(Level.INFO,"DICOM association to {0} closed",dest==null ? null : dest.getTitle());
      retrievalListener.notifyStorageDone(this.success);
    }

    private void doProcessConnectionIndication( DimseService service, ConnectionIndication msg ) throws Exception
    { logger.log(Level.FINER,"TCP connection accepted!"); }

    private void doProcessReleaseIndication( DimseService service, ReleaseIndication msg ) throws Exception
    { final ReleaseResponse res = ReleaseResponse.newInstance();
      queue().add(associationLayerMessage(res));
    }

    private static DimseService.MessageFromApp associationLayerMessage( Association.MessageFromApp message )
    { return OutgoingAssociationLayerMessage.newInstance(message); }

    /**
     * Accepts any caller, offering only the DICOM application context. The context chooser limits
     * the accepted presentation contexts to the supported abstract and transfer syntaxes. The
     * accept response goes out through the queue.
     */
    private void doProcessAssociationIndication( DimseService service, AssociationIndication msg ) throws Exception
    { dest = msg.getCallingAE();
      logger.log(Level.INFO,"{1} <-- {0}\n\t{2}",new Object[]{dest.getTitle(),dimseLayer.getAETitle().getTitle(),msg});

      Association.MessageFromApp res = msg.accept(SERVER_UID,SERVER_VERSION,
                                                  Collections.singleton(ApplicationContext.DICOM),
                                                  AssociationLayer.newContextChooser(Constants.DICOMProtocol.SUPPORTED_ABSTRACT_SYNTAXES,Constants.DICOMProtocol.SUPPORTED_TRANSFER_SYNTAXES),
                                                  Option.getNone());
      logger.log(Level.INFO,"{0} <-- {1}\n\t{2}",new Object[]{dest.getTitle(),dimseLayer.getAETitle().getTitle(),res});
      queue().add(associationLayerMessage(res));
    }

    /**
     * The mirror of MoveListener: here a new association indication is expected, while an accept
     * indication is an error, because this listener never requests associations.
     */
    private void processAssociationMessage( DimseService service, Association.MessageToApp msg ) throws Exception
    {
      switch ( msg.getType() )
      { case NEW_CONNECTION_INDICATION: doProcessConnectionIndication(service,(ConnectionIndication)msg); break;
        case CONNECTION_CLOSED_INDICATION: doProcessConnectionClosedIndication(service,(ConnectionClosedIndication)msg); break;
        case ASSOCIATION_RELEASE_CONFIRMATION:
        case ASSOCIATION_ABORT_INDICATION: break;
        case NEW_ASSOCIATION_INDICATION:  this.doProcessAssociationIndication(service,(AssociationIndication)msg); break;
        case ACCEPT_ASSOCIATION_INDICATION: throw new IllegalStateException();
        case ASSOCIATION_RELEASE_INDICATION: doProcessReleaseIndication(service,(ReleaseIndication)msg); break;
        default: logger.log(Level.WARNING,"Ignoring incoming Association message: {0}",msg);
      }
    }

    /**
     * Only C-STORE requests are handled. A request without data is an error, and only a complete
     * message gets a C-STORE response.
     */
    private void doProcessDimse( DimseService service, DicomMessage sourceMsg, DimseMessage message, PresentationContextID pcID ) throws Exception
    {
      DimseMessageType type = message.getType();
      switch (type)
      { case C_STORE_RQ:

          if ( !(message instanceof C_STORE_RQ) ) { throw new IllegalStateException(); }
          final C_STORE_RQ rq = (C_STORE_RQ)message;

          if ( !sourceMsg.hasData() ) { throw new IllegalStateException(); }

          // answer each complete store request only once
          if ( sourceMsg.isComplete() )
          { if ( lastComplete.get()==message )
            { logger.log(Level.INFO,"Skipping duplicate COMPLETE!"); return; }

            // Remembered before responding, so that a second delivery of this same command object
            // returns early; that return also skips the listener call below.
            lastComplete = new WeakReference<DimseMessage>(message);
            final C_STORE_RSP         rsp = C_STORE_RSP.newInstance(rq);
            queue().add(OutgoingDicomMessage.newInstance(DicomMessage.newInstance(rsp,sourceMsg.getPCID())));
          }

          logger.log(Level.INFO,"{1} <-- {0}\n\t{2}",new Object[]{dest.getTitle(),dimseLayer.getAETitle().getTitle(),rq});

          // Partial data reaches the listener as well; the listener has to check isComplete
          // itself, as the anonymous one in retrieveImage does.
          DataSet d = sourceMsg.getData();
          retrievalListener.notifyImageReceived(rq.getAffectedSOPInstanceUID(), d);
          return;
        default: logger.log(Level.WARNING,"Ignoring incoming DIMSE message: {0}",message);
      }
    }

    /**
     * The whole DicomMessage is passed along with its command, because the store handler needs its
     * data, completeness and context ID.
     */
    private void processDicomMessage( DimseService service, DicomMessage msg ) throws Exception
    { DimseMessage message = msg.getCommand();
      doProcessDimse(service,msg,message,msg.getPCID());
    }

    /**
     * Same routing as in MoveListener; other message types are ignored.
     */
    @SuppressWarnings("fallthrough")
    @Override
    protected void processMessage( DimseService service, DimseService.MessageToApp msg ) throws Exception
    { switch ( msg.getType() )
      { case INCOMING_DICOM: this.processDicomMessage(service,((IncomingDicomMessage)msg).getMessage()); break;
        case ASSOCIATION_LAYER_MESSAGE: this.processAssociationMessage(service,((IncomingAssociationLayerMessage)msg).getMessage()); break;
        default:
      }
    }

    /**
     * Same abort-once handling as in MoveListener: the first error queues an abort and returns
     * true, later errors return false.
     */
    @Override
    protected boolean handleException( AbstractDimseServiceListener.State state, Throwable error ) throws Exception
    { logger.log(Level.WARNING,"Error",error);
      if ( !sentAbort() ) { sendAbort(); return true; } else { return false; }
    }

    /**
     * Redeclared so that the subclass RetrievalClient and code in the enclosing class can reach
     * the outgoing queue through this type.
     */
    @Override
    protected BlockingQueue<DimseService.MessageFromApp> queue()
    { return super.queue();
    }

  }

}
