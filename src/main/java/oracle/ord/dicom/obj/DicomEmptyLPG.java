/*
 * Models a locator path group that holds no paths, shared as one instance from getInstance.
 * Queries answer as an empty group would: nothing is referenced or covered, lookups give null or
 * -1, and the size is zero.
 */
package oracle.ord.dicom.obj;

import java.util.Iterator;
import java.util.List;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomRuntimeException;

public class DicomEmptyLPG extends DicomLocatorPathGroup {
  private static final DicomEmptyLPG s_empty = new DicomEmptyLPG();

  /**
   * Private so that the shared instance is the only one; callers must use getInstance.
   */
  private DicomEmptyLPG() {
  }

  public static DicomEmptyLPG getInstance() {
    return s_empty;
  }

  /**
   * Always throws rather than adding a path, since growing the shared instance would change it for
   * every holder.
   */
  public boolean broaden(DicomLocatorPath path) {
    throw new DicomRuntimeException("Can not broaden an DicomEmptyLPG instance",
                                    53599);
  }

  public boolean references(DicomAttrTag tag) {
    return false;
  }

  public boolean covers(DicomAttrTag tag) {
    return false;
  }

  public DicomLocatorPath fetchPath(DicomAttrTag tag) {
    return null;
  }

  public boolean covers(DicomLocatorPathGroup g) {
    return false;
  }

  /**
   * Returns itself, so descending through any tag stays empty.
   */
  public DicomLocatorPathGroup getChildGroup(DicomAttrTag tag) {
    return s_empty;
  }

  public String toString() {
    return "EMPTY_ATTR";
  }

  public int getFirstCompositeTagInd(boolean containsItem) {
    return -1;
  }

  public int getFirstUndefinedOrPrvAttr() {
    return -1;
  }

  public int origSize() {
    return 0;
  }

  public boolean isEmpty() {
    return true;
  }

  public DicomAttrTag getStopTag() {
    return null;
  }

  public List<DicomLocatorPath> getAllPaths() {
    return m_path;
  }

  public Iterator<DicomAttrTag> getRefTags() {
    return REF_NO_TAGS;
  }

  public boolean coversAll() {
    return false;
  }
}
