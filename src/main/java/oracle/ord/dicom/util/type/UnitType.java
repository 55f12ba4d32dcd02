package oracle.ord.dicom.util.type;

/**
 * This class is useful for generic methods that have no
 * useful return value at all.
 */
public final class UnitType {
    
  private UnitType() {
  }

  /* you can never have more than one of these. */
  public final static UnitType instance = new UnitType();

   /**
    * This provides a clean String representation for types.
    */
   public String toString() { return "()"; }
}
