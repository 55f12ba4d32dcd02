/*
 * Message-driven bean that satisfies the DicomCrawlerMessageEndpoint contract for the crawler
 * resource adapter; its lifecycle callbacks only log, since the adapter drives crawling from
 * timers and never delivers messages through the endpoint.
 */
package oracle.ord.dicom.net.crawler;

import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;

import oracle.ord.dicom.util.type.VoidType;

public class DicomCrawlerMessageDrivenBean
    implements MessageDrivenBean, DicomCrawlerMessageEndpoint
{
  private static final long serialVersionUID = 1L;

  private final Logger log = Logger.getLogger(DicomCrawlerMessageDrivenBean.class.getName());

  public DicomCrawlerMessageDrivenBean()
  {
    log.info("Construct MDB: " + getClass().getName());
  }

  public void ejbRemove()
      throws EJBException
  {
    log.info("EJB Remove: " + getClass().getName());
  }

  public void ejbCreate()
      throws EJBException
  {
    log.info("EJB Create: " + getClass().getName());
  }

  public void setMessageDrivenContext(MessageDrivenContext ctx)
      throws EJBException
  {
  }

  /**
   * Accepts and ignores every message.
   */
  public void onMessage(VoidType message)
      throws Exception
  {
  }
}
