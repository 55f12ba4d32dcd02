/*
 * Request from the application to release the association. It is stateless, so newInstance always
 * hands back the single shared instance, and toString prints only the type name.
 */
package oracle.ord.dicom.net.association.iface;

import oracle.ord.dicom.net.association.Association;

public class ReleaseRequest implements Association.MessageFromApp {

  private ReleaseRequest() {}
  
  public static final ReleaseRequest instance = new ReleaseRequest();
  
  public static ReleaseRequest newInstance() {
    return instance;
  }
  
  @Override
  public Association.MessageFromAppType getType() {
    return Association.MessageFromAppType.RELEASE_ASSOCIATION_REQUEST;
  }
  
  public String toString() {
    return "[ " + getType().name() + " ]";
  }
  
}
