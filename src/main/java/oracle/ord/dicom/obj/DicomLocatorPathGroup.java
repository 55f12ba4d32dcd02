/*
 * Keeps a set of locator paths in which no path covers another, along with the static first tags
 * they reference, and builds child groups per container tag from each path's trailing part.
 * broaden inserts a path, either rejecting it or dropping paths it covers, and once any merge
 * happens it keeps the unmerged input list in m_path_orig. Child groups are built by
 * initChildGrps, and broaden asserts they do not exist yet, so every path must be added before
 * getChildGroup or the String[] constructor builds them. merge and getChildGroup combine groups
 * and fall back to the shared empty and all-attribute instances. getStopTag reports the tag just
 * past the highest non-magic first tag.
 */
package oracle.ord.dicom.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.LazyLogger;

/**
 *  Represents a set of locator paths, with child groups for the paths
 *  that start at a container tag.
 */

public class DicomLocatorPathGroup
{
  /**
   * REF_NO_TAGS and REF_ALL_TAGS are distinct empty iterators that yield no tags, so they only
   * work as markers. getRefTags returns REF_ALL_TAGS when a magic first tag was added.
   */
  public static final Iterator<DicomAttrTag> REF_NO_TAGS = new HashSet().iterator();
  public static final Iterator<DicomAttrTag> REF_ALL_TAGS = new HashSet().iterator();
  ArrayList<DicomLocatorPath> m_path = null;
  /**
   * Holds every path handed to broaden, including rejected and dropped ones. It is null until the
   * first merge, when it is seeded with the current m_path.
   */
  ArrayList<DicomLocatorPath> m_path_orig = null;
  private boolean m_hasMerged = false;
  /**
   * Holds the static forms of added first tags. Entries are never removed, even when broaden drops
   * a covered path, so a hit here is only a quick pre-check.
   */
  TreeSet<DicomAttrTag> m_ref_tags = null;
  boolean m_has_magic_tags = false;
  /**
   * Holds the highest non-magic first tag. Starting at BEGIN_META means only tags comparing above
   * it raise it, and clearStopTag sets it to null.
   */
  DicomAttrTag m_last_tag = DicomAttrTag.BEGIN_META;
  HashMap<DicomAttrTag, DicomLocatorPathGroup> m_child_grps = null;
  private static LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.obj.DicomLocatorPathGroup"));

  public DicomLocatorPathGroup()
  {
    this.m_ref_tags = new TreeSet();
    this.m_path = new ArrayList();
  }

  /**
   * Parses each string and broadens it into the group, then builds the child groups, so no further
   * broaden calls are allowed. Any failure is rethrown as a DicomException naming the offending
   * path string, keeping the cause's error code, or 53990 for other exceptions.
   */
  public DicomLocatorPathGroup(String[] paths)
    throws DicomException
  {
    this.m_path = new ArrayList(paths.length);
    this.m_ref_tags = new TreeSet();
    for (int i = 0; i < paths.length; i++) {
      try {
        DicomLocatorPath path = DicomLocatorPath.createLocatorPath(paths[i], false);
        broaden(path);
      }
      catch (DicomException e) {
        throw new DicomException(paths[i], e, e.getErrorCode());
      } catch (DicomRuntimeException e) {
        throw new DicomException(paths[i], e, e.getErrorCode());
      } catch (Exception e) {
        throw new DicomException(paths[i], e, 53990);
      }
    }
    initChildGrps();
  }

  /**
   * Walks the existing paths from last to first, so removing one never shifts an index still to be
   * visited. Example: with m_path [A, B] and a new path C that covers B, i=2 removes B, i=1 checks
   * A, and C is appended, giving m_path [A, C], m_path_orig [A, B, C], and a return of true.
   */
  public boolean broaden(DicomLocatorPath path)
  {
    assert (this.m_child_grps == null);
    for (int i = this.m_path.size(); i > 0; i--) {
      DicomLocatorPath existing = (DicomLocatorPath)this.m_path.get(i - 1);
      if (existing.covers(path)) {
        // The copy is taken before anything is removed, so m_path_orig still lists every earlier
        // input.
        if (this.m_path_orig == null) {
          initOrigPaths();
        }
        this.m_hasMerged = true;

        addToOrigPaths(path);

        return false;
      }

      if (path.covers(existing)) {
        if (this.m_path_orig == null) {
          initOrigPaths();
        }

        this.m_hasMerged = true;
        this.m_path.remove(existing);
      }
    }

    // Until a merge occurs m_path_orig is null and this call does nothing, so getAllPaths then
    // falls back to m_path.
    addToOrigPaths(path);

    add(path);
    return true;
  }

  public Iterator<DicomAttrTag> getRefTags() {
    if (this.m_has_magic_tags) {
      return REF_ALL_TAGS;
    }

    return this.m_ref_tags.iterator();
  }

  private void initOrigPaths() {
    this.m_path_orig = new ArrayList(this.m_path.size() + 1);
    this.m_path_orig.addAll(this.m_path);
  }

  private void addToOrigPaths(DicomLocatorPath path) {
    if (this.m_path_orig == null) {
      return;
    }
    this.m_path_orig.add(path);
  }

  public boolean hasMerged()
  {
    return this.m_hasMerged;
  }

  public boolean references(DicomAttrTag tag) {
    assert (tag.isStaticTag());
    // With magic tags present, every container tag counts as referenced.
    if ((this.m_has_magic_tags) && (tag.isContainerType())) {
      return true;
    }

    return this.m_ref_tags.contains(tag);
  }

  public boolean covers(DicomAttrTag tag)
  {
    if ((this.m_has_magic_tags) && (tag.isContainerType())) {
      return true;
    }

    // The static-tag set rejects most tags cheaply before each path's first tag is tested.
    if (!this.m_ref_tags.contains(tag.getStaticTag()))
    {
      return false;
    }

    for (DicomLocatorPath path : this.m_path) {
      if (path.getFirstAttrTag().covers(tag))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Does the same lookup as covers(DicomAttrTag) but returns the first matching path. It has no
   * magic-tag shortcut, so it returns null for containers reached only through a magic tag.
   */
  public DicomLocatorPath fetchPath(DicomAttrTag tag) {
    if (!this.m_ref_tags.contains(tag.getStaticTag()))
    {
      return null;
    }

    for (DicomLocatorPath path : this.m_path) {
      if (path.getFirstAttrTag().covers(tag))
      {
        return path;
      }
    }
    return null;
  }

  /**
   * A null group counts as covered and an empty one trivially passes the loop. Otherwise every
   * path of the other group must be covered by some path here.
   */
  public boolean covers(DicomLocatorPathGroup group)
  {
    if (group == null) {
      return true;
    }
    if (group.coversAll()) {
      return false;
    }
    for (DicomLocatorPath path : group.m_path) {
      if (!covers(path)) {
        return false;
      }
    }

    return true;
  }

  public boolean coversAll() {
    return false;
  }

  public boolean isEmpty() {
    return this.m_path.size() == 0;
  }

  /**
   * The checks run in a fixed order: magic containers get the all-attribute group, pixel data gets
   * the empty group, non-containers get null, and unreferenced containers get the empty group.
   * Only then are the child groups of all keys that cover the tag merged.
   */
  public DicomLocatorPathGroup getChildGroup(DicomAttrTag tag) {
    DicomLocatorPathGroup result;
    if ((this.m_has_magic_tags) && (tag.isContainerType())) {
      return DicomAllAttrLPG.getInstance();
    }

    if (this.m_child_grps == null) {
      initChildGrps();
    }

    if (tag.getStaticTag().equals(DicomAttrTag.PIXEL_DATA))
    {
      return DicomEmptyLPG.getInstance();
    }

    if (!tag.isContainerType()) {
      return null;
    }

    if (!this.m_ref_tags.contains(tag.getStaticTag()))
    {
      return DicomEmptyLPG.getInstance();
    }

    result = DicomEmptyLPG.getInstance();
    int i = 0;

    // merge the child groups of every container tag that covers the given tag
    for (DicomAttrTag childTag : this.m_child_grps.keySet()) {
      if (childTag.covers(tag)) {
        if (i++ == 0) {
          // The first match is returned as the stored child group itself, while each later match
          // yields a new merged group.
          result = (DicomLocatorPathGroup)this.m_child_grps.get(childTag);
        } else if (i == 1)
          result = merge(result, (DicomLocatorPathGroup)this.m_child_grps.get(childTag));
        else {
          result = merge(result, (DicomLocatorPathGroup)this.m_child_grps.get(childTag));
        }
      }
    }
    return result;
  }

  @Override
  public String toString() {
    // Paths are joined with a trailing colon, for example "A:B:".
    if ((this.m_path == null) || (this.m_path.size() == 0)) {
      return "EMPTY_ATTR";
    }

    String str = new String("");

    for (DicomLocatorPath path : this.m_path) {
      str = str + path.toString() + ":";
    }
    return str;
  }

  /**
   * Returns the index, within getAllPaths, of the first path for which isComposite(z, true) holds,
   * or -1.
   */
  public int getFirstCompositeTagInd(boolean z) {
    int i = 0;
    List<DicomLocatorPath> paths = this.m_path;
    if (this.m_path_orig != null) {
      paths = this.m_path_orig;
    }

    for (DicomLocatorPath path : paths) {
      if (path.isComposite(z, true)) {
        return i;
      }
      i++;
    }
    return -1;
  }

  public int getFirstUndefinedOrPrvAttr() {
    // i starts at -1 and is incremented before the test, so the first path has index 0.
    int i = -1;
    List<DicomLocatorPath> paths = this.m_path;
    if (this.m_path_orig != null) {
      paths = this.m_path_orig;
    }

    for (DicomLocatorPath path : paths) {
      i++;
      if (!path.isDefinedStdTags())
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Two empty inputs give the shared empty group, and a covers-all input gives the shared
   * all-attribute group. Otherwise only the reduced m_path lists of both groups are broadened into
   * a fresh group, whose child groups are then built.
   */
  public static DicomLocatorPathGroup merge(DicomLocatorPathGroup group1, DicomLocatorPathGroup group2)
  {
    DicomLocatorPathGroup merged;
    if ((group1.isEmpty()) && (group2.isEmpty()))
    {
      return DicomEmptyLPG.getInstance();
    }
    if ((group1.coversAll()) || (group2.coversAll()))
    {
      return DicomAllAttrLPG.getInstance();
    }

    merged = new DicomLocatorPathGroup();

    for (DicomLocatorPath path : group1.m_path) {
      merged.broaden(path);
    }

    for (DicomLocatorPath path : group2.m_path) {
      merged.broaden(path);
    }
    merged.initChildGrps();

    return merged;
  }

  public int origSize()
  {
    if (this.m_path_orig == null) {
      return this.m_path.size();
    }

    return this.m_path_orig.size();
  }

  public List<DicomLocatorPath> getAllPaths() {
    if (this.m_path_orig == null) {
      return this.m_path;
    }

    return this.m_path_orig;
  }

  public DicomAttrTag getStopTag()
  {
    // A magic tag or a cleared last tag means there is no stop tag.
    if ((this.m_has_magic_tags) || (this.m_last_tag == null)) {
      return null;
    }
    // Keeps the group number and adds one to the element number, so a last tag with element 0x0010
    // yields element 0x0011 in the same group.
    return DicomAttrTagFactory.createDicomAttrTag(this.m_last_tag.getGroupNum(), this.m_last_tag.getElemNum() + 1, "");
  }

  public void clearStopTag()
  {
    this.m_last_tag = null;
  }

  /**
   * Callers must have checked coverage first. A magic first tag only sets the flag and never moves
   * m_last_tag. The path is also told about this group through addPrvDefiner2LocatorPathGroup.
   */
  private boolean add(DicomLocatorPath path)
  {
    assert (path != null);
    assert (!covers(path));
    DicomAttrTag firstTag = path.getFirstAttrTag();
    if (firstTag.isMagicTag())
      this.m_has_magic_tags = true;
    else if (firstTag.compareTo(this.m_last_tag) > 0) {
      this.m_last_tag = firstTag;
    }
    this.m_ref_tags.add(firstTag.getStaticTag());
    boolean added = this.m_path.add(path);
    path.addPrvDefiner2LocatorPathGroup(this);
    return added;
  }

  /**
   * Appends a single-tag path without any coverage check, m_last_tag update or magic flag.
   * m_path_orig is seeded from m_path before the append.
   */
  public void add(DicomAttrTag tag)
  {
    this.m_ref_tags.add(tag.getStaticTag());
    if (this.m_path_orig == null) {
      initOrigPaths();
    }
    DicomLocatorPath path = DicomLocatorPath.createLocatorPath(tag);
    this.m_path.add(path);
  }

  public boolean covers(DicomLocatorPath path)
  {
    for (DicomLocatorPath existing : this.m_path) {
      if (existing.covers(path)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A path that ends at a container maps that container to the all-attribute group, replacing any
   * partial group. Otherwise the trailing path is broadened into the container's group, unless
   * that group already covers all. Each child group then builds its own children recursively.
   */
  private void initChildGrps() {
    this.m_child_grps = new HashMap();
    for (DicomLocatorPath path : this.m_path)
    {
      DicomAttrTag firstTag = path.getFirstAttrTag();

      if (!firstTag.isContainerType()) {
        continue;
      }

      DicomLocatorPath trailingPath = path.getTrailingPath();
      if (trailingPath == null)
      {
        this.m_child_grps.remove(firstTag);
        this.m_child_grps.put(firstTag, DicomAllAttrLPG.getInstance());
      }
      else {
        if (this.m_child_grps.containsKey(firstTag)) {
          for (DicomAttrTag key : this.m_child_grps.keySet()) {
          }
          DicomLocatorPathGroup group = (DicomLocatorPathGroup)this.m_child_grps.get(firstTag);
          if (group.coversAll())
            continue;
          group.broaden(trailingPath);
        }
        else {
          DicomLocatorPathGroup group = new DicomLocatorPathGroup();
          group.broaden(trailingPath);
          this.m_child_grps.put(firstTag, group); }
      }
    }
    for (DicomLocatorPathGroup group : this.m_child_grps.values())
      group.initChildGrps();
  }
}
