/*
 * Signals an association release confirmation to the application. It holds no state, so
 * newInstance always returns the one shared instance, and toString shows only the bracketed type
 * name.
 */
package oracle.ord.dicom.net.association.iface;

import oracle.ord.dicom.net.association.Association;

public class ReleaseConfirmation implements Association.MessageToApp {

  private ReleaseConfirmation() {}
  
  public static final ReleaseConfirmation instance = new ReleaseConfirmation();
  
  public static ReleaseConfirmation newInstance() {
    return instance;
  }
  
  public Association.MessageToAppType getType() {
    return Association.MessageToAppType.ASSOCIATION_RELEASE_CONFIRMATION;
  }  

  @Override
  public String toString() {
    return "[ " + getType().name() + " ]";    
  }
  
}
