/*
 * Acts as a process-wide singleton facade that forwards repository lookups to
 * DicomRepos.getRepos() and preferences to DicomPref. It also gives each thread a sequential
 * integer id. The constructor is private and clone always throws, so getContext's instance is the
 * only one.
 */
package oracle.ord.dicom.repos;

import java.util.HashMap;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;

public class DicomContext
{
  private static DicomContext s_ctx = new DicomContext();
  /**
   * Counts the ids handed out so far. It is only incremented inside the ThreadLocal's synchronized
   * initialValue, which runs once per thread on its first get, so the first thread receives 0 and
   * the next 1.
   */
  private static int s_obj_id = 0;
  private static ThreadLocal s_my_obj_id = new ThreadLocal()
  {
    @Override
    protected synchronized Object initialValue() {
      return new Integer(DicomContext.s_obj_id++);
    }
  };

  /**
   * The same thread always gets the same Integer back.
   */
  public static Integer getCurrentThreadID() {
    return (Integer)s_my_obj_id.get();
  }

  public DicomPref getRuntimePref() {
    return DicomPref.getRuntimePref();
  }

  public int getVRNum(String vr) throws DicomException {
    return DicomRepos.getRepos().getVRNum(vr);
  }

  public DicomAnonDoc getAnonDocument(String name) {
    return DicomRepos.getRepos().getAnonDocument(name);
  }

  public DicomLocatorPathGroup getStoredTagList() {
    return DicomRepos.getRepos().getStoredTagList();
  }

  public DicomLocatorPathGroup getMandatoryTagList()
  {
    return DicomRepos.getRepos().getMandatoryTagList();
  }

  public HashMap<String, DicomDoc> getDocuments()
  {
    return DicomRepos.getRepos().getDocuments();
  }

  public DicomUidDoc getUidDocument()
  {
    return DicomRepos.getRepos().getUidDocument();
  }

  public DicomDict getDictionary() {
    return DicomRepos.getRepos().getDictionary();
  }

  public DicomMappingDoc getMappingDocument(String name) {
    return DicomRepos.getRepos().getMappingDocument(name);
  }

  /**
   * A bare tag string is looked up under the "DICOM" definer.
   */
  public DicomDictAttr getDictAttr(String tag) {
    return getDictAttr(tag, "DICOM");
  }

  /**
   * Looks the tag up by its hex form and its own definer name.
   */
  public DicomDictAttr getDictAttr(DicomAttrTag tag) {
    return getDictAttr(tag.getAttrTagInHex(), tag.getDefinerName());
  }

  public DicomDictAttr getDictAttr(String tag, String definer) {
    return DicomRepos.getRepos().getDictAttr(tag, definer);
  }

  public static DicomContext getContext() {
    return s_ctx;
  }

  private DicomContext()
  {
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  public boolean isMidtier()
  {
    // getRepos is called for its effect only, before the static isMidTier flag is read.
    DicomRepos.getRepos();
    return DicomRepos.isMidTier();
  }
}
