/*
 * Response from the application to an association release, sent as a stateless singleton.
 * newInstance always returns the shared instance, and toString shows only the type name.
 */
package oracle.ord.dicom.net.association.iface;

import oracle.ord.dicom.net.association.Association;

public class ReleaseResponse implements Association.MessageFromApp {
  
  private ReleaseResponse() {}
  
  public static final ReleaseResponse instance = new ReleaseResponse();
  
  public static ReleaseResponse newInstance() {
    return instance;
  }
  
  @Override
  public Association.MessageFromAppType getType() {
    return Association.MessageFromAppType.RELEASE_ASSOCIATION_RESPONSE;
  }
  
  public String toString() {
    return "[ " + getType().name() + " ]";
  }

}
