package oracle.ord.dicom.util;

/**
 * Tracks whether keys handed out for an object remain valid.
 * A key stays valid until the object is invalidated, i.e. modified.
 */
public class ModificationValidator {

  public static class Key {
    // Keys are compared by reference equality only.
  }

  // Set once a key has been handed out; avoids allocating a new key
  //  on invalidation when no key is outstanding.
  private boolean canInvalidate = false;

  private Key currentKey;

  public ModificationValidator (){
    currentKey = new Key();
  }

  /**
   * Determine whether a key remains valid.
   *
   * @param key     the key to test
   * @return      whether the key is valid
   */
  public boolean isValid (Key key){
    return canInvalidate && currentKey == key ;
  }

  /**
   * Throw an exception if the key is not valid.
   *
   * @param key     the key to test
   */
  public void ensureValid (Key key) {
    if (!isValid(key)) {
      throw new IllegalStateException();
    }
  }

  /**
   * Invalidate any outstanding keys.
   * If no key has been handed out since the last invalidation, the current key is kept.
   *
   */
  public void invalidate (){
    if(!canInvalidate) {
      return;
    }
    currentKey = new  Key();
    canInvalidate = false;
  }

  /**
   * Obtain a Key for the object.
   *
   * @return      the key for this object
   */

  public Key getKey (){
    canInvalidate = true;
    return currentKey;
  }

}
