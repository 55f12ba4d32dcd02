/*
 * Signals an association release indication to the application. Having no state, it is a
 * singleton: newInstance always returns the shared instance, and toString prints just the type
 * name.
 */
package oracle.ord.dicom.net.association.iface;

import oracle.ord.dicom.net.association.Association;

public class ReleaseIndication implements Association.MessageToApp {

  private ReleaseIndication() {}
  
  public static final ReleaseIndication instance = new ReleaseIndication();
  
  public static ReleaseIndication newInstance() {
    return instance;
  }
  
  public Association.MessageToAppType getType() {
    return Association.MessageToAppType.ASSOCIATION_RELEASE_INDICATION;
  }  
  
  public String toString() {
    return "[ " + getType().name() + " ]";
  }
  
}
