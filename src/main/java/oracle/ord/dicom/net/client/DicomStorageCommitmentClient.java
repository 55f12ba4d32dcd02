/*
 * Sends a DICOM Storage Commitment result to a remote application entity as an N-EVENT-REPORT
 * request over a newly opened association. sendReport builds an association request that proposes
 * only the storage commitment SOP class, then hands it to the DIMSE layer together with a
 * Listener. On acceptance the Listener encodes the report into a dataset and queues the request.
 * On the response it records the status and asks for release, and when the connection closes it
 * passes the outcome to the ReportTransferListener. If the connection closes before any acceptance
 * or rejection, a timer runs sendReport again after three seconds with one fewer retry, until the
 * count reaches zero.
 */
package oracle.ord.dicom.net.client;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.iface.AcceptIndication;
import oracle.ord.dicom.net.association.iface.AssociationRequest;
import oracle.ord.dicom.net.association.iface.ConnectionClosedIndication;
import oracle.ord.dicom.net.association.iface.ReleaseIndication;
import oracle.ord.dicom.net.association.iface.ReleaseRequest;
import oracle.ord.dicom.net.association.iface.ReleaseResponse;
import oracle.ord.dicom.net.association.pdu.item.ApplicationContextItem;
import oracle.ord.dicom.net.association.pdu.item.ImplementationClassUIDItem;
import oracle.ord.dicom.net.association.pdu.item.MaximumLengthItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextRQItem;
import oracle.ord.dicom.net.association.pdu.item.RoleSelectionItem;
import oracle.ord.dicom.net.association.pdu.item.UserIdentityRQItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.datatype.ApplicationContext;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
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
import oracle.ord.dicom.net.dimse.message.DimseMessage;
import oracle.ord.dicom.net.dimse.message.DimseMessageType;
import oracle.ord.dicom.net.dimse.message.N_EVENT_REPORT_RQ;
import oracle.ord.dicom.net.dimse.message.N_EVENT_REPORT_RSP;
import oracle.ord.dicom.obj.DICOMDataset;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.lazy.Eager;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.timer.Timer;

public class DicomStorageCommitmentClient
{
    /**
     * Static so that the retry Runnable, created in a static method with no Listener instance, has
     * a logger to report exhausted or failed retries.
     */
    private static final Logger s_logger = Logger.getLogger(
      DicomStorageCommitmentClient.class.getCanonicalName()
    );
    private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
    
    /**
     * One SOP class and instance UID pair, used as an item of the Referenced SOP Sequence or,
     * through Failure, of the Failed SOP Sequence.
     */
    public static class ReferencedSOP
    {
        public final NumericUID sopClassUID;
        public final NumericUID sopInstanceUID;
        
        public ReferencedSOP(NumericUID sopClassUID, NumericUID sopInstanceUID) {
            this.sopClassUID = sopClassUID;
            this.sopInstanceUID = sopInstanceUID;
        }
        
        public Failure failure(Failure.Reason r) {
            return new Failure(sopClassUID, sopInstanceUID, r);
        }
        
        /**
         * Reverse of getMap: reads the class UID under (0008,1150) and the instance UID under
         * (0008,1155), and a value that is not a String throws ClassCastException.
         */
        public static ReferencedSOP ofMap(Map<String, Object> m) {
            return new ReferencedSOP(
                new NumericUID((String) m.get("00081150"), Constants.US_ASCII),
                new NumericUID((String) m.get("00081155"), Constants.US_ASCII)
            );
        }
        
        /**
         * Private, so Failure.getMap does not override it; a caller holding a ReferencedSOP
         * reference gets only the two UIDs unless it casts to Failure.
         */
        private Map<String, Object> getMap() {
            Map<String, Object> ret = new TreeMap<String, Object>();
            ret.put("00081150", sopClassUID.toString());
            ret.put("00081155", sopInstanceUID.toString());
            return ret;
        }
        
        public static class Failure extends ReferencedSOP {
            public final Reason reason;
            
            /**
             * DICOM Failure Reason codes, written into each failed item under (0008,1197).
             */
            public static enum Reason {
                ProcessingFailure(0x0110),
                NoSuchObject(0x0112),
                ResourceLimitation(0x0213),
                UnsupportedSOPClass(0x0122),
                ClassInstanceConflict(0x0119),
                DuplicateTransaction(0x0131);
                
                private final int value;
                
                private Reason(int value) {
                    this.value = value;
                }
            }

            public Failure(NumericUID sopClassUID, NumericUID sopInstanceUID, Reason reason) {
                super(sopClassUID, sopInstanceUID);
                this.reason = reason;
            }
            
            private Map<String, Object> getMap() {
                Map<String, Object> ret = super.getMap();
                // Stored as a decimal string, so NoSuchObject (0x0112) becomes "274".
                ret.put("00081197", Integer.valueOf(reason.value).toString());
                return ret;
            }
        }
    }

    /**
     * Both methods are called more than once per attempt, on acceptance and again while the
     * dataset is built, and once more for each retry.
     */
    public static interface StorageCommitmentReport
    {
        List<ReferencedSOP> succeeded();
        List<ReferencedSOP.Failure> failed();
    }
    
    public static interface ReportTransferListener
    {
        /**
         * Receives false when retries run out, when a retry throws, or when a connected
         * association closes after a rejection or a non-zero response status; otherwise it
         * receives true when that association closes.
         */
        public void notifyTransferDone(boolean success);
    }

    private static final ImplementationClassUID CLIENT_UID = Constants.ORACLE_DPA_UID;
    
    public static void sendReport(
      final DimseLayer dl,
      final ApplicationEntityTitle dest,
      final SocketAddress destaddr,
      final Option<SSLContext> ssl,
      final UserIdentityRQItem authInfo,
      final NumericUID transactionUID,
      final StorageCommitmentReport report,
      final ReportTransferListener t) throws Exception
    {
        // The default of one retry allows at most two connection attempts: the first runs with
        // count 1, the retry runs with 0, and a failure of that second attempt ends with
        // notifyTransferDone(false).
        sendReport(dl, dest, destaddr, ssl, authInfo, transactionUID, report, t, 1);
    }
    
    public static void sendReport(
      final DimseLayer dl,
      final ApplicationEntityTitle dest,
      final SocketAddress destaddr,
      final Option<SSLContext> ssl,
      final UserIdentityRQItem authInfo,
      final NumericUID transactionUID,
      final StorageCommitmentReport report,
      final ReportTransferListener t,
      final int maxRetryCount) throws Exception
    {
        // Only one presentation context is proposed (DEFAULT_PCID, storage commitment, default
        // transfer syntax only), and the accept handler relies on this when it takes the first
        // accepted entry. In DICOM a maximum PDU length of zero means no limit. The role selection
        // item covers the same SOP class, and the user info slots not used here are null or empty.
        AssociationRequest req = AssociationRequest.newInstance(
          destaddr,
          ProtocolVersion.DICOM_V1,
          dest,
          ApplicationContextItem.newInstance(ApplicationContext.DICOM),
          Collections.singletonList(
            PresentationContextRQItem.newInstance(
              Constants.DICOMProtocol.DEFAULT_PCID,
              new AbstractSyntax(
                Constants.DICOMProtocol.STORAGE_COMMITMENT_SERVICE_CLASS
              ),
              Collections.singletonList(TransferSyntax.DICOM_DEFAULT)
            )
          ),
          UserInfoItem.newInstance(
            MaximumLengthItem.newInstance(ZeroValue.instance),
            ImplementationClassUIDItem.newInstance(CLIENT_UID),
            null,
            Collections.singletonMap(
              Constants.DICOMProtocol.STORAGE_COMMITMENT_SERVICE_CLASS,
              RoleSelectionItem.newInstance(
                Constants.DICOMProtocol.STORAGE_COMMITMENT_SERVICE_CLASS,
                false,
                true
              )
            ),
            null,
            Collections.emptyMap(),
            Collections.emptyMap(),
            authInfo,
            null
          ),
          ssl
        );

        // The Runnable is the retry continuation; it captures every argument so that a retry
        // rebuilds the request and a new Listener from scratch.
        Listener listener = new Listener(
          dl,
          t,
          transactionUID,
          report,
          dest,
          new Runnable() {
            @Override
            public void run() {
                // With the default count the first failure sees 1 and retries with 0, and a
                // failure of that retry sees 0 and stops here.
                if(maxRetryCount <= 0) {
                    s_logger.log(
                      Level.WARNING,
                      "Maximum retry count exceeded; report transfer to {0} aborted",
                      dest.getTitle()
                    );
                    t.notifyTransferDone(false);
                    return;
                }
                
                try {
                    // Runnable.run cannot throw checked exceptions, so a failing retry is logged
                    // and turned into a failed notification instead of escaping into the timer
                    // callback.
                    sendReport(
                      dl,
                      dest,
                      destaddr,
                      ssl,
                      authInfo,
                      transactionUID,
                      report,
                      t,
                      maxRetryCount - 1
                    );
                }
                catch(Exception e) {
                    s_logger.log(Level.WARNING, "Report transfer failed", e);
                    t.notifyTransferDone(false);
                }
            }
          }
        );

        // All further progress happens in the Listener's callbacks, driven by messages from the
        // DIMSE layer.
        dl.newAssociation(req, new Eager<>(listener));
    }
    
    /**
     * Drives a single association attempt; each retry creates a new instance, so the flags below
     * never carry over between attempts.
     */
    private static class Listener extends AbstractDimseServiceListener
    {
        private final Logger logger = Logger.getLogger(getClass().getCanonicalName());
        
        private final DimseLayer dimseLayer;
        private final ReportTransferListener transferListener;
        
        private final NumericUID transactionUID;
        private final StorageCommitmentReport report;
        private final ApplicationEntityTitle dest;
        private final Runnable retryCont;
        
        /**
         * Set to the first accepted transfer syntax when the association is accepted.
         */
        private TransferSyntax negotiatedTS = null;
        /**
         * Separates a failure to connect, which is retried, from the close of an association that
         * was answered, which is reported. It is also set on rejection, so a rejected association
         * is not retried.
         */
        private boolean didConnect = false;
        /**
         * Starts true and is cleared on rejection or on a non-zero response status; it is read
         * only when the connection closes.
         */
        private boolean success = true;
        
        private Listener(
          DimseLayer dimseLayer,
          ReportTransferListener transferListener,
          NumericUID transactionUID,
          StorageCommitmentReport report,
          ApplicationEntityTitle dest,
          Runnable retryCont)
        {
            // Each attempt gets its own unbounded queue for outgoing messages.
            super(dimseLayer, new LinkedBlockingQueue<DimseService.MessageFromApp>());
            this.dimseLayer = dimseLayer;
            this.transferListener = transferListener;
            this.transactionUID = transactionUID;
            this.report = report;
            this.dest = dest;
            this.retryCont = retryCont;
        }

        private void tryClose() {
        }
        
        private void doProcessConnectionClosedIndication(
          DimseService service,
          ConnectionClosedIndication msg) throws Exception
        {
            // Fixed delay before a reconnect; it does not grow between retries.
            Long retryTimeout = 3000L;
            
            tryClose();
            
            if(!didConnect) {
                logger.log(
                  Level.WARNING,
                  "Connection to {0} failed; retrying send in {1}ms",
                  new Object[]{ dest.getTitle(), retryTimeout }
                );
                
                // When the timer fires, retryCont either calls sendReport with a lower count,
                // which opens a new association with a new Listener, or gives up and reports
                // failure.
                dimseLayer.getTimerManager().register(
                  retryTimeout,
                  true,
                  new Timer.Listener() {
                    @Override
                    public void notifyTimerExpired(Timer t, long currentTime) {
                        logger.log(
                          Level.INFO,
                          "Retrying report transfer to {0}",
                          dest.getTitle()
                        );
                        retryCont.run();
                    }
                  }
                );
                
                // Returns without notifying: the retry chain owns the final notification, so
                // calling notifyTransferDone here would report the same transfer twice.
                return;
            }
            
            logger.log(Level.INFO, "DICOM association to {0} closed", dest.getTitle());
            // Reached after a normal release, a rejection or an abort of a connected association;
            // success holds whatever the exchange recorded.
            transferListener.notifyTransferDone(success);
        }
        
        private void doProcessAcceptAssociationIndication(
          DimseService service,
          AcceptIndication msg) throws Exception
        {
            didConnect = true;
            
            report.succeeded();
            
            List<ReferencedSOP.Failure> failed = report.failed();
            
            // No request is sent on rejection. Because didConnect is already true, the following
            // connection close reports false instead of retrying.
            if(!msg.getAccepted()) {
                logger.log(
                  Level.WARNING,
                  "DICOM association to {0} was rejected",
                  dest.getTitle()
                );
                success = false;
                return;
            }
            
            Map<PresentationContextID, TransferSyntax> pcMap = msg.getPresentationContextMap();
            
            // An accepted association with no presentation context cannot carry the report, so the
            // attempt fails with an exception.
            if(pcMap.isEmpty()) {
                throw new IllegalStateException();
            }
            
            // Only one context was proposed, so the first entry is that context.
            TransferSyntax ts = pcMap.entrySet().iterator().next().getValue();
            
            negotiatedTS = ts;
            
            DataSet ds = getDataSet();
            
            // The event type is 1 when no SOP failed and 2 when failures exist, matching the DICOM
            // Storage Commitment event type IDs. For example, 3 succeeded and 1 failed gives 2.
            DimseMessage cmd = N_EVENT_REPORT_RQ.newStorageCommitmentReport(
              IntegerValue.valueOf(0),
              failed.isEmpty() ? 1 : 2
            );
            
            // Sent on DEFAULT_PCID, the same ID proposed in the association request.
            DicomMessage dmsg = DicomMessage.newInstance(
              cmd,
              ds,
              Constants.DICOMProtocol.DEFAULT_PCID
            );              
            
            logger.log(
              Level.INFO,
              "{0} <-- {1}\n\t{2}",
              new Object[]{
                dest.getTitle(),
                dimseLayer.getAETitle().getTitle(),
                dmsg
              }
            );
            // Queued rather than sent directly, like every other outgoing message of this
            // listener.
            queue().add(OutgoingDicomMessage.newInstance(dmsg));
        }
        
        /**
         * Generic so that it accepts both the succeeded list of ReferencedSOP and the failed list
         * of Failure.
         */
        private static <T extends ReferencedSOP> List<Map<String, Object>> getMapList(List<T> l)
        {
            List<Map<String, Object>> ret = new LinkedList<Map<String, Object>>();
            // getMap is private and so is not dispatched virtually; the explicit cast is what
            // selects Failure's version, which adds the reason code.
            for(T sop: l) {
                // Failures also carry their failure reason
                if(sop instanceof ReferencedSOP.Failure)
                    ret.add(((ReferencedSOP.Failure) sop).getMap());
                else
                    ret.add(((ReferencedSOP) sop).getMap());
            }
            return ret;
        }

        private DataSet getDataSet() throws Exception
        {
            List<ReferencedSOP> succeeded = report.succeeded();
            List<ReferencedSOP.Failure> failed = report.failed();           

            // Keys are fixed-width eight-digit hex tag strings, so string order in the TreeMap
            // equals tag order: 00081195, then 00081198, then 00081199.
            Map<String, Object> res = new TreeMap<String, Object>();

            // With no failures only the Referenced SOP Sequence is written, even when it is empty.
            // With 2 succeeded and 1 failed both sequences are written. With 0 succeeded and 1
            // failed only the Failed SOP Sequence is written.
            boolean isSuccess = failed.isEmpty();

            //
            // Remember, everything in DICOM is sorted :)
            //

            // Transaction UID
            res.put("00081195", transactionUID.toString());

            // Referenced SOP Sequence
            if(isSuccess || !succeeded.isEmpty())
                res.put("00081199", getMapList(succeeded));

            // Failed SOP Sequence
            if(!isSuccess)
                res.put("00081198", getMapList(failed));

            DICOMDataset ds = DicomUtil.newDatasetWithSQ(res);
            // The dataset is encoded in DICOM_DEFAULT, the only transfer syntax proposed for the
            // context.
            return DataSet.newInstance(ds.getDatasetStream(), TransferSyntax.DICOM_DEFAULT);
        }
        
        private void doProcessReleaseIndication(DimseService service, ReleaseIndication msg) throws Exception
        {
            // Answers a release that the peer starts; the connection close that follows reports
            // the outcome.
            ReleaseResponse res = ReleaseResponse.newInstance();
            queue().add(alm(res));
        }
        
        private void doStop() {
            // Drops any outgoing messages still pending once the association is released or
            // aborted.
            queue().clear();
        }
        
        private static DimseService.MessageFromApp alm(
          final Association.MessageFromApp m
        ) {
            return OutgoingAssociationLayerMessage.newInstance(m);
        }
        
        private void processAssociationMessage(DimseService service, Association.MessageToApp msg) throws Exception
        {
            // Acceptance, close and release drive the exchange; a release confirmation or an abort
            // only clears the queue, and the later connection close reports the outcome.
            switch(msg.getType()) {
            case ACCEPT_ASSOCIATION_INDICATION:
                doProcessAcceptAssociationIndication(service, (AcceptIndication) msg);
                break;
            case CONNECTION_CLOSED_INDICATION:
                doProcessConnectionClosedIndication(service, (ConnectionClosedIndication) msg);
                break;
            case ASSOCIATION_RELEASE_INDICATION:
                doProcessReleaseIndication(service, (ReleaseIndication) msg);
                break;
            case ASSOCIATION_RELEASE_CONFIRMATION:
                doStop();
                break;
            case ASSOCIATION_ABORT_INDICATION:
                logger.log(
                  Level.WARNING,
                  "Association with {0} aborted; received: {1}",
                  new Object[]{ dest.getTitle(), msg }
                );
                doStop();
                break;
            default:
                logger.log(Level.WARNING, "Ignoring incoming Association message: {0}", msg);
            }
        }

        private void doProcessDimse(DimseService service, DimseMessage message, PresentationContextID pcID) throws Exception
        {
            DimseMessageType t = message.getType();
            switch(t) {
            case N_EVENT_REPORT_RSP:
                // A message whose type says N_EVENT_REPORT_RSP but whose class differs is treated
                // as an internal error.
                if(message instanceof N_EVENT_REPORT_RSP) {
                    N_EVENT_REPORT_RSP rsp = (N_EVENT_REPORT_RSP) message;
                    
                    logger.log(
                      Level.INFO,
                      "{1} <-- {0}\n\t{2}",
                      new Object[]{ dest.getTitle(), dimseLayer.getAETitle().getTitle(), rsp }
                    );
                    // any status but Success means the peer did not take the report
                    if(NumberCompare.compare(rsp.getStatus(), IntegerValue.valueOf(0)) != 0)
                        success = false;
                    
                    // Release is requested whatever the status; the connection close that follows
                    // delivers the result held in success.
                    ReleaseRequest r = ReleaseRequest.newInstance();
                    queue().add(alm(r));
                }
                else {
                    throw new IllegalStateException();
                }
                break;

            default:
                logger.log(Level.WARNING, "Ignoring incoming DIMSE message: {0}", message);
                break;
            }
        }

        private void processDicomMessage(DimseService service, DicomMessage msg) throws Exception
        {
            doProcessDimse(service, msg.getCommand(), msg.getPCID());
        }

        @Override
        protected void processMessage(DimseService service, DimseService.MessageToApp msg) throws Exception
        {
            // Message types other than these two are ignored silently.
            switch(msg.getType()) {
            case INCOMING_DICOM:
                processDicomMessage(service, ((IncomingDicomMessage) msg).getMessage());
                break;
            case ASSOCIATION_LAYER_MESSAGE:
                processAssociationMessage(service, ((IncomingAssociationLayerMessage) msg).getMessage());
                break;
            }
        }

        @Override
        protected boolean handleException(State s, Throwable t) throws Exception
        {
            logger.log(Level.WARNING, "Error", t);

            // Sends at most one abort: it returns true when this call sent the abort and false
            // when one had already been sent.
            if(!sentAbort()) {
                sendAbort();
                return true;
            }
            else {
                return false;
            }
        }        
    }
}
