/*
 * Message-driven bean for the DICOM endpoint. Its container lifecycle callbacks only log, and
 * onMessage accepts a VoidType message and does nothing with it.
 */
package oracle.ord.dicom.net.jca;

import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;

import oracle.ord.dicom.util.type.VoidType;

/**
 * Implementation of a DICOM Message Driven Bean (MDB).
 */
public class DicomMessageDrivenBean implements MessageDrivenBean, DicomMessageEndpoint {

    private static final long serialVersionUID = 1L;

    private final Logger log = Logger.getLogger(DicomMessageDrivenBean.class
            .getName());

    public DicomMessageDrivenBean() {
        log.info("Construct MDB: " + this.getClass().getName());
    }

    public void ejbRemove() throws EJBException {
        log.info("EJB Remove: " + this.getClass().getName());
    }

    public void ejbCreate() throws EJBException {
        log.info("EJB Create: " + this.getClass().getName());
    }

    /**
     * The context is not stored, so the bean never uses it.
     */
    public void setMessageDrivenContext(MessageDrivenContext mdbContext)
            throws EJBException {
    }

    /**
     * The body is empty, so messages delivered to this bean are dropped without error.
     */
    public void onMessage(VoidType msg) throws Exception {
    }

}
