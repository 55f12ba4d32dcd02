/*
 * Message listener type for the crawler endpoint; its single callback takes a VoidType message.
 */
package oracle.ord.dicom.net.crawler;

import oracle.ord.dicom.util.type.VoidType;

public interface DicomCrawlerMessageEndpoint
{
  void onMessage(VoidType message)
    throws Exception;
}
