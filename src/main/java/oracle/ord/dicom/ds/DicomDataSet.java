/*
 * Holds one DICOM data set as a map from static attribute tag to attribute value, filled from a
 * DOM element, by parsing a binary stream or by direct adds, and emitted as XML or binary. A
 * locator path group in m_dtl acts as a filter: parse skips attributes it does not reference, add
 * drops them and writeXML leaves them out. Queries take either a single tag or a locator path, and
 * paths are walked recursively through sequence items, with item -1 meaning every item and a magic
 * tag meaning a match at any depth. The latest container tag met during parse or writeXML is kept
 * in m_sq_tag, which covers and initDefaultTagList combine with item numbers.
 */
package oracle.ord.dicom.ds;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.DicomLabeledValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomAttrManager;
import oracle.ord.dicom.obj.DicomAttrProvider;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.util.Tuple2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves the read-side DicomAttrProvider queries and the mutating DicomAttrManager operations over
 * the same m_attrs map; no method is synchronized, so concurrent use needs outside locking.
 */
public class DicomDataSet implements DicomAttrProvider, DicomAttrManager {

  /**
   * Messages are passed as Lazy objects whose force method builds the string, and several call
   * sites also check isLoggable first so concatenation is skipped when FINEST is off.
   */
  private LazyLogger s_log =
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.ds.DicomDataSet"));
  /**
   * Initial HashMap capacity, read once from the current DicomContext's runtime preferences when
   * the class loads, so later preference changes do not reach new data sets.
   */
  private static final int AVG_ATTR_NUM = DicomContext.getContext().getRuntimePref().getAvgAttrNum();
  /**
   * Keyed by static tag: add, addUnique and remove all call getStaticTag before touching the map,
   * so item-numbered or field-qualified user tags resolve to the same entry.
   */
  protected HashMap<DicomAttrTag, DicomAttrValue> m_attrs;
  /**
   * Filter deciding what parse reads, what add accepts and what writeXML emits; it starts as the
   * shared DicomAllAttrLPG instance and is replaced by setDefaultTagList or initDefaultTagList.
   */
  protected DicomLocatorPathGroup m_dtl = DicomAllAttrLPG.getInstance();
  /**
   * Set by parse and writeXML whenever a container or pixel data tag is met, so it holds the most
   * recent such tag rather than a fixed parent.
   */
  protected DicomAttrTag m_sq_tag = null; // parent sq tag of this dataset
  public DicomDataSet() {
    m_attrs = new HashMap<DicomAttrTag, DicomAttrValue>(AVG_ATTR_NUM);
  }
  /**
   * dispose the dataset
   */
  public void close() {
  }

  /**
   * @param dtl default tag list
   */
  public void setDefaultTagList(DicomLocatorPathGroup dtl) {
    m_dtl = dtl;
  }

  /**
   * set the default tag list of this dataset, based on the current sequence 
   * item number of its parent sequence level. 
   * 
   * @param parent_scope parent dataset
   * @param item_num     current sequence number
   */
  public void initDefaultTagList(final DicomDataSet parent_scope,
                                 final int item_num) {
    // With no parent, or a parent whose group covers everything, m_dtl is left as it is.
    if (parent_scope == null || parent_scope.m_dtl.coversAll()) {
      return;
    }
    assert parent_scope.m_sq_tag != null;
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "set default tag list for " + parent_scope.m_sq_tag +
               " current item num " + item_num;
      }
    });
    // Requires the parent's m_sq_tag to be set already; the sequence tag carrying this item number
    // selects the matching child group from the parent's tag list.
    UserAttrTag tag = new UserAttrTag(parent_scope.m_sq_tag);
    tag.setItemNum(item_num);

    m_dtl = parent_scope.m_dtl.getChildGroup(tag); // may be SQ-level stop tag
    m_dtl.clearStopTag(); // stop tag is either inside my sub-sequence, or at my
    // parent level.
    assert m_dtl != null;
  }

  /**
   * check if the i-th item of the parent sequence is covered by my default
   * tag list
   */
  public boolean covers(final int item_num) {
    // A group covering everything accepts any item without touching m_sq_tag; otherwise m_sq_tag
    // must already be set, since it is combined with the item number and checked against the
    // group.
    if (m_dtl.coversAll()) {
      return true;
    }
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "Checking covers for " + m_sq_tag + " item " + item_num;
      }
    });
    UserAttrTag tag = new UserAttrTag(m_sq_tag);
    tag.setItemNum(item_num);
    return m_dtl.covers(tag);
  }

  /**
   * parse a DOM element to get the dataset
   */
  public void read(final Element elem) throws DicomException {
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "reading dataset <" + elem.getNodeName() + ">";
      }
    });
    // Each element child becomes one attribute value passed through add, so tag-list filtering,
    // private definer handling and merging of repeated tags apply just as in parsing; attribute
    // and text nodes are only logged and other node types are ignored.
    if (elem.hasChildNodes()) {
      NodeList children = elem.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        short type = child.getNodeType();
        if (child.getNodeType() == Node.ELEMENT_NODE) { // child dom element
          Element ch_elem = (Element) children.item(i);
          add(new DicomAttrValue(ch_elem));

        } else if (type == Node.ATTRIBUTE_NODE) {
          s_log.finest("Found attribute node in dataset");
        } else if (type == Node.TEXT_NODE) {
          s_log.finest("Found text node in dataset");
        }
      }
    } else {
      s_log.finer(new Lazy<String>() {
        public String force() {
          return " no child elem found inside of " + elem.getNodeName();
        }
      });

    }
  }

  //----------------------------------------------------------------
  // DicomAttrProvider interface
  //----------------------------------------------------------------

  public boolean contains(DicomLocatorPath path, boolean checkLong) {
    // notEmpty shares this walk with isContains false, which changes only the final per-value
    // test.
    return containsOrNotEmpty(path, checkLong, true);
  }

  private boolean containsOrNotEmpty(DicomLocatorPath path, boolean checkLong,
                                     boolean isContains) {
    // A null path means the walk went past the last step; it is reported as found.
    if (path == null) { // scalar attr, should not get here
      s_log.warning("should not reach here");
      return true;
    }
    DicomAttrTag tag = path.getFirstAttrTag();
    // Magic tag: the rest of the path may match here or at any sequence depth below. The trailing
    // path is tried here first, then for every item of every sequence both the trailing path and
    // the whole path again inside that item, so the search keeps descending until something
    // matches.
    if (tag.isMagicTag()) {
      DicomLocatorPath npath = path.getTrailingPath();
      if (npath == null) {
        throw new DicomAssertion("Invalid locator path, magic tag at tail", 
                                 53820);
      }
      if (containsOrNotEmpty(npath, checkLong, isContains)) {
        return true;
      }
      List<Tuple2<DicomAttrTag,DicomDataSet>> lst = getAllChildDataSets();
      for (Tuple2<DicomAttrTag,DicomDataSet> tup : lst) {
        if (tup.getElem2().containsOrNotEmpty(npath, checkLong, isContains)) {
          return true;
        }
        if (tup.getElem2().containsOrNotEmpty(path, checkLong, isContains)) {
          return true;
        }
      }
      return false;
    } else if (path.isSimpleTag()) { // non-container type
      return containsOrNotEmpty(tag, checkLong, isContains);
    }
    // Intermediate steps use the presence check whatever isContains is, so a sequence must exist
    // before its items are searched, and it must be a container type.
    if (!contains(tag, checkLong)) {
      return false;
    }
    if (!tag.isContainerType()) {
      throw new DicomAssertion("Invalid locator path", 
                               53826);
    }
    DicomAttrTag st = tag.getStaticTag();
    DicomAttrValue v = m_attrs.get(st);
    // A static tag means item 1; a user tag supplies its own item number, where -1 lets any item
    // match.
    int item = 1;
    if (!tag.isStaticTag()) {
      item = ((UserAttrTag) tag).getItemNum();
    }
    // Example: with three items and item 2 null, items 1 and 3 are searched and the first true
    // result returns.
    if (item == -1) {
      for (int i = 1; i <= v.getNumItems(); i++) {
        DicomDataSet cur = v.getDataSet(i);
        if (cur == null) {
          continue;
        }
        if (cur.containsOrNotEmpty(path.getTrailingPath(), 
                                   checkLong, isContains)) {
          return true;
        }
      }
      return false;
    }
    DicomDataSet ds = v.getDataSet(item);
    if (ds == null) {
      return false;
    }
    return ds.containsOrNotEmpty(path.getTrailingPath(), checkLong, isContains);
  }

  /**
   * check if the dataset has the attribute value
   * <p>
   * In case this attribute item is a long attr type and checkLong is set,
   * the item is checked against the long attr data type.
   *
   * @throws DicomRuntimeException if the long attr item is not valid
   *
   */
  public boolean contains(DicomAttrTag tag, boolean checkLong) {
    return containsOrNotEmpty(tag, checkLong, true);

  }

  private boolean containsOrNotEmpty(DicomAttrTag tag, boolean checkLong,
                                     boolean isContains) {
    // Magic tags only make sense inside locator paths, which the path overload resolves before
    // reaching here.
    assertNotMagicTag(tag);
    DicomAttrValue v = null;
    // Looks up by static tag first, as add stores it, then by the tag exactly as given.
    DicomAttrTag st = tag.getStaticTag();
    v = m_attrs.get(st);
    if (v == null) {
      v = m_attrs.get(
        tag); // TODO: Should we check only standard tag (non-user) ???
      if (v == null) {
        return false;
      }
    }
    // With checkLong set, a long attribute is judged by checkLongAttr instead of by its value, and
    // that check may throw rather than return.
    if (checkLong && v.isLongAttr()) {
      return checkLongAttr(tag, v);
    }

    if (isContains) {
      return v.contains(tag);
    } else {
      return v.notEmpty(tag);
    }

  }

  /**
   * Decides whether a long attribute counts as present for the tag's item number. Container values
   * throw. For data types 12, 21 and 27 any item but 1 returns false; item 1 falls into the next
   * group, where item 1 returns true and any other item throws. Every other data type throws.
   */
  public boolean checkLongAttr(DicomAttrTag tag, DicomAttrValue v) {
    if (v.isContainerType()) {
      throw new DicomRuntimeException(tag.toString(), 
                                      53801);
    }
    int dt = v.getDataType();
    int i = 1;
    if (!tag.isStaticTag()) {
      i = ((UserAttrTag) tag).getItemNum();
    }
    switch (dt) {
    // No break here: items other than 1 have already returned false, so only item 1 reaches the
    // next group.
    case 12:
    case 21:
    case 27:
      if (i != 1) {
        return false;
      }
    case 13:
    case 14:
    case 15:
    case 25:
      if (i == 1) {
        return true;
      } else {
        throw new DicomRuntimeException(tag.toString(), 
                                        53801);
      }
    default:
      throw new DicomRuntimeException(tag.toString(), 
                                      53801);
    }
  }

  /**
   * Same walk as contains, but the final test asks each value whether it is non-empty for the tag.
   */
  public boolean notEmpty(DicomLocatorPath path, boolean checkLong) {
    return containsOrNotEmpty(path, checkLong, false);
  }

  /**
   * Direct map lookup without path walking. A user tag is accepted only when it names no field and
   * item 1, and is then reduced to its static tag; anything else fails an assertion. Returns null
   * when absent and throws for a long attribute when checkLong is set.
   */
  public DicomAttrValue getAttrValue(DicomAttrTag tag, boolean checkLong) {
    assertNotMagicTag(tag);
    DicomAttrValue attr = null;
    if (tag.isStaticTag()) {
      attr = m_attrs.get(tag);
    } else {
      UserAttrTag t = (UserAttrTag) tag;
      if (t.getField() != UserAttrTag.TAG_FIELD.NONE ||
          t.getItemNum() != 1) {
        s_log.finest(new Lazy<String>() {
          public String force() {
            return "attr tag <" + tag + "> type is <" +
                   tag.getClass().getCanonicalName() + ">";
          }
        });
        throw new DicomAssertion("Invalid parameter, must use static tags",
                                 53599);
      }

      attr = m_attrs.get(t.getStaticTag());
    }
    if (attr == null) { // does not even contain the attribute
      return attr;
    }
    if (attr.isLongAttr() && checkLong) {
      throw new DicomRuntimeException(tag.toString(), 
                                      53801);
    }
    return attr;
  }


  /**
   * Resolves the path to at most one value, then formats it with the path's tail tag, so selectors
   * on the last step pick what is returned; null when nothing matches.
   */
  public String getAttrStringValue(DicomLocatorPath path, boolean checkLong,
                                   boolean isContains) {
    DicomAttrValue v = getAttrValue(path, checkLong, isContains);
    if (v == null) {
      return null;
    }
    DicomAttrTag tag = path.getTailAttrTag();
    return v.getStringValue(tag, checkLong);
  }

  /**
   * get the list of attr values and labels of the given locator path.
   */
  public List<DicomLabeledValue> getAllAttrValues(DicomLocatorPath locator_path, 
                                                  boolean checkLong) {
    // Labels start from an empty prefix and grow per step; at FINEST each label and value pair is
    // logged.
    List<DicomLabeledValue> lst = getAllAttrValues(locator_path, "", false, checkLong);
    if (s_log.isLoggable(Level.FINEST)) {
      if (lst == null || lst.size() == 0) {
        s_log.finest("no attr values");
      } else
        for (DicomLabeledValue lv : lst) {
          if (lv.getAttrValue() != null) {
            s_log.finest(new String("<" + lv.getLabel() + 
                                       "," + lv.getAttrValue().toString() + ">"));
          } else
            s_log.finest(new String("<" + lv.getLabel() + ","
                                       + (String) null + ">"));
        }
    }
    return lst;
  }

  /**
   * Each sequence step appends ':' and the item number to the label, so a path through item 2 of
   * one sequence and item 1 of the next is labelled ':2:1'; magic steps append ':M' plus the item
   * tag of the child searched. requireScalar makes an all-items step throw. Returns null only for
   * a null path, otherwise a possibly empty list.
   */
  private List<DicomLabeledValue> getAllAttrValues(DicomLocatorPath locator_path, 
                                                   final String lbl_prefix,
                                                   boolean requireScalar, 
                                                   boolean checkLong) {
    if (locator_path == null) {
      return null;
    }
    List<DicomLabeledValue> attr_vals = new ArrayList<DicomLabeledValue>();
    final DicomAttrTag tag = locator_path.getFirstAttrTag();
    if (tag.isMagicTag()) {
      DicomLocatorPath npath = locator_path.getTrailingPath();
      if (npath == null) {
        throw new DicomAssertion("Invalid locator path, magic tag at tail", 
                                 53820);
      }
      List<DicomLabeledValue> lst = null;
      // pos and tag_pos are equal and not -1 only when the last colon in the prefix starts ':M'.
      // Example: prefix ':3' gives 0 and -1, so the trailing path is searched here with ':3:M';
      // prefix ':M' gives 0 and 0, so that direct search is skipped.
      int pos = lbl_prefix.lastIndexOf(':');
      int tag_pos = lbl_prefix.lastIndexOf(":M");
      // don't try to collapse two or more consecutive
      // magic paths, i.e. /xxxx/xxxx:M/xxxx:M/xxxx ...
      if (pos == tag_pos && (pos != -1 || tag_pos != -1)) {
        ;
      } else {
        lst =
            getAllAttrValues(npath, lbl_prefix + ":M", requireScalar, checkLong);
        if (checkListNotEmpty(lst)) {
          attr_vals.addAll(lst);
        }
      }
      // Every item of every sequence is searched with the trailing path and then with the whole
      // path, which carries the magic step to deeper levels; results follow HashMap order across
      // sequences.
      List<Tuple2<DicomAttrTag,DicomDataSet>> dslst = getAllChildDataSets();
      for (Tuple2<DicomAttrTag,DicomDataSet> lv : dslst) {
        // check with seq item num appended
        lst =
            lv.getElem2().getAllAttrValues(npath, lbl_prefix + ":M" + lv.getElem1(),
                                                requireScalar, checkLong);
        if (checkListNotEmpty(lst)) {
          attr_vals.addAll(lst);
        }
        // check with the full path again inside the child dataset
        lst =
            lv.getElem2().getAllAttrValues(locator_path, lbl_prefix + 
                                                              ":M" + lv.getElem1(), 
                                           requireScalar, checkLong);
        if (checkListNotEmpty(lst)) {
          attr_vals.addAll(lst);
        }
      }
      return attr_vals;
    }
    DicomAttrTag st = tag.getStaticTag();
    boolean simple_tag = locator_path.isSimpleTag();
    // An absent tag contributes nothing, so a miss on one branch does not fail the whole walk.
    if (!m_attrs.containsKey(st)) {
      return attr_vals;
    }
    final DicomAttrValue v = m_attrs.get(st);
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "attr value for tag " + tag + " of lpath " + 
               locator_path + " is  " + v;
      }
    });
    // A key mapped to a null value still yields, for a leaf step, one entry holding a new value
    // built from the static tag.
    if (v == null) {
      if (simple_tag) {
        // TODO: Check tag has multiplicity "1", no need to export null
        // TODO: if tag has multiplicity maybe
        attr_vals.add(new DicomLabeledValue(lbl_prefix,
                                                  new DicomAttrValue(st)));
      }
      return attr_vals;
    }

    // Here a long attribute is rejected outright when checkLong is set, unlike contains, which
    // consults checkLongAttr.
    if (checkLong && v.isLongAttr()) {
      throw new DicomRuntimeException(tag.toString(), 
                                      53801);
    }
    final DicomLocatorPath tail_path = locator_path.getTrailingPath();
    // Leaf step: the whole value is returned whole. It is kept when it has no data, when the item
    // is 1, or when the item is within the entry count; item 3 of a value with two entries is
    // dropped.
    if (simple_tag || tail_path == null) {
      int i = tag.getItemNum();
      DicomDt dt = v.getValue();
      if (dt == null ||
          i == 1 || i <= dt.getNumEntry()) {
        attr_vals.add(new DicomLabeledValue(lbl_prefix, v));
      }
      return attr_vals;
    }
    // non-leaf tag, but maybe 0x08001190 referenced sop seq with
    // item 1, or 0x52009230, sq with item -1....
    if (st.isContainerType()) {
      // Item -1 walks all items and labels each with its number; any other number descends into
      // that one item, returning an empty list when it is null.
      int i = 1;
      if (!tag.isStaticTag()) {
        i = ((UserAttrTag) tag).getItemNum();
      }
      if (i == -1) {
        if (requireScalar) {
          throw new DicomRuntimeException("Invalid locator path, requires " +
            "scalar locator path",
            53610);
        }
        s_log.finest(new Lazy<String>() {
          public String force() {
            return "total number entry at " + lbl_prefix + " is " + 
                   v.getNumItems() + ". Tail path is " + tail_path;
          }
        });
        for (i = 1; i <= v.getNumItems(); i++) {
          DicomDataSet cur = v.getDataSet(i);
          if (cur == null) {
            continue;
          }
          s_log.finest("Not-null dataset");
          List<DicomLabeledValue> lst =
              cur.getAllAttrValues(tail_path, lbl_prefix + ":" + Integer.toString(i),
                                   requireScalar, checkLong);
          if (checkListNotEmpty(lst)) {
            attr_vals.addAll(lst);
          }
        }
        return attr_vals;

      }
      DicomDataSet ds = v.getDataSet(i);
      if (ds == null) {
        return attr_vals;
      }
      return ds.getAllAttrValues(tail_path, lbl_prefix + ":" + Integer.toString(i),
                                       requireScalar, checkLong);

    }
    // A non-leaf step whose tag is not a container cannot be walked further.
    throw new DicomAssertion("Incorrect code path, non-leaft part of alocator" +
      " path is not SQ type",
      53826);
  }

  /**
   * Only the first path of the locator is resolved, and at most one match is allowed: none gives
   * null, more than one fails an assertion.
   */
  public DicomAttrValue getAttrValue(DicomLocatorPath path, boolean checkLong,
                                     boolean isContains) {
    List<DicomLabeledValue> lst =
      getAllAttrValues(path.toFirstPath(), "", checkLong, isContains);
    if (lst == null || lst.isEmpty()) {
      return null;
    }
    if (lst.size() != 1) {
      throw new DicomAssertion("Invalid return value for scalar path",
                               53599);
    }
    return lst.get(0).getAttrValue();
  }

  public List<String> getAllAttrStringValues(DicomLocatorPath path) {
    // Flattens each matched value into its string values for the tail tag, so a value with several
    // entries adds several strings; a match with no value adds a single null.
    List<DicomLabeledValue> vlist = getAllAttrValues(path, "", false, false);
    if (vlist == null) {
      return null;
    }
    List<String> strs = new ArrayList<String>();
    DicomAttrTag tag = path.getTailAttrTag();
    for (DicomLabeledValue lv : vlist) {
      DicomAttrValue attr = lv.getAttrValue();
      if (attr == null) {
        strs.add(null);
        continue;
      }
      strs.addAll(attr.getAllStringValues(tag));
    }
    return strs;
  }

  /**
   * A missing attribute throws here, while the string and array getters return null; all these
   * getters pass checkLong true, so a long attribute throws, and only the first entry is read.
   */
  public long getAttrIntValue(DicomAttrTag tag) {
    DicomAttrValue v = getAttrValue(tag, true);
    if (v == null) {
      throw new DicomRuntimeException("cannot find item <" + tag + ">", 
                                      53013);
    }
    return v.getIntValue(1);
  }

  public String getAttrStringValue(DicomAttrTag tag) {
    DicomAttrValue attr = getAttrValue(tag, true);
    if (attr == null) { // must be type 3
      return null;
    }
    return attr.getStringValue(1);
  }

  public double getAttrDoubleValue(DicomAttrTag tag) {
    DicomAttrValue v = getAttrValue(tag, true);
    if (v == null) {
      throw new DicomRuntimeException("cannot find item <" + tag + ">", 
                                      53013);
    }
    return v.getDoubleValue(1);
  }

  /**
   * The array getters return every entry of the value, or null when the tag is absent.
   */
  public String[] getAttrStringArrayValue(DicomAttrTag tag) {
    DicomAttrValue v = getAttrValue(tag, true);
    if (v == null) {
      s_log.finer("tag does not exist, return null");
      return null;
    }
    return v.getStringArrayValue();
  }

  public long[] getAttrIntArrayValue(DicomAttrTag tag) {
    DicomAttrValue v = getAttrValue(tag, true);
    if (v == null) {
      return null;
    }
    return v.getIntArrayValue();
  }

  public double[] getAttrDoubleArrayValue(DicomAttrTag tag) {
    DicomAttrValue v = getAttrValue(tag, true);
    if (v == null) {
      return null;
    }
    return v.getDoubleArrayValue();
  }

  /**
   * The unsorted result is the map's live key view, so removing through it removes attributes; the
   * sorted one is a TreeSet copy in tag order, which writeXML and write depend on.
   */
  public Set<DicomAttrTag> getAllAttrTags(boolean sorted) {
    Set<DicomAttrTag> tup = m_attrs.keySet();
    if (sorted) {
      return new TreeSet<DicomAttrTag>(tup);
    }
    return tup;
  }

  /**
   * checkLong is false here, so long attributes still report offset and length; -1 marks an absent
   * tag.
   */
  public long getAttrOffset(DicomAttrTag tag) {
    DicomAttrValue v = getAttrValue(tag, false);
    if (v == null) {
      return -1;
    }
    return v.getByteOffset();
  }

  public long getAttrByteLength(DicomAttrTag tag) {
    DicomAttrValue v = getAttrValue(tag, false);
    if (v == null) {
      return -1;
    }
    return v.getByteLength();
  }

  public int size() {
    return m_attrs.size();
  }

  /**
   * add one attr value; if the attr is private, then need to
   * check if the private attr definer name tag have been seen or not.
   *
   */
  public boolean add(DicomAttrValue attr) throws DicomException {
    DicomAttrTag tag = attr.getAttrTag(); // TODO: should make a deep-cloned
    // copy of tag?
    if (tag == null) {
      throw new DicomAssertion("wrong code path, try to add an " + 
                               "anonymous attribute value",
                               53599);
    }
    // Tags outside the default tag list are dropped with false; read and parse ignore this result.
    if (!m_dtl.references(tag)) {
      return false;
    }
    DicomAttrTag st = tag.getStaticTag();
    // Private data attribute: its block's definer tag is ensured first. A missing definer is
    // created holding this tag's definer name and passed to add, which does not recurse again
    // because definer tags skip this branch, though the tag list may still drop it. An existing
    // definer with another name only logs a warning, and the attribute is stored anyway.
    if (!st.isStandardAttr() && !st.isPrvAttrDefinerTag()
      && !st.isGroupLengthAttr()) {
      final DicomAttrTag prv_tag = st;

      final String prv_definer = st.getDefinerName();
      DicomAttrTag prv_definer_tag = st.getPrivateDefinerTag();
      s_log.finest(new Lazy<String>() {
        public String force() {
          return "prv tag <" + prv_tag + "> definer name <" +
                 prv_definer + "> prv definer tag <" + 
                 prv_definer_tag + ">";
        }
      });
      if (prv_definer_tag != null) {
        if (!m_attrs.containsKey(prv_definer_tag)) {
          DicomAttrValue pattr = new DicomAttrValue(prv_definer_tag);
          pattr.addChild(prv_definer);
          add(pattr);
        } else {
          String old_prv_definer = null;
          // A definer that cannot be read as a string is treated as null, which counts as a
          // mismatch when this tag has a definer name.
          try {
          old_prv_definer = getAttrStringValue(prv_definer_tag);
          } catch (Throwable t) {
            s_log.warning("Missing or invalid private attribute definer");
          }
          if ((old_prv_definer != null &&
               !old_prv_definer.equals(prv_definer)) ||
              (old_prv_definer == null && prv_definer != null)) {
            // definer mismatch, maybe error, or encoding problem, do nothing now
            s_log.warning("Mismatching private definer names");
          }
        }
      }
    }

    // The subclass hook runs before storing; a second value for the same static tag is merged into
    // the first instead of replacing it.
    checkAttr(st, attr);

    if (m_attrs.containsKey(st)) {
      m_attrs.get(st).mergeAttrValues(attr);
    } else {
      m_attrs.put(st, attr);
    }

    return true;
  }

  /**
   * put the attribute into metadata if there does not exist; otherwise,
   * replace the previous one only if replace is set
   */
  public boolean addUnique(DicomAttrValue attr, boolean replace) {
    // Unlike add, this ignores the default tag list, private definer checks and checkAttr, and
    // replaces an existing value wholesale instead of merging; false means the tag existed and
    // replace was off.
    DicomAttrTag tag = attr.getAttrTag();
    if (tag == null) {
      throw new DicomAssertion("wrong code path, null attribute tag",
                               53599);
    }
    DicomAttrTag st = tag.getStaticTag();
    if (m_attrs.containsKey(st)) {
      if (!replace) {
        return false;
      }
      else {
        remove(st);
      }
    }
    m_attrs.put(st, attr); // TODO: Should you make a deep clone copy of attr value?
    return true;
  }

  /**
   * remove an attr item keyed by tag
   */
  public boolean remove(DicomAttrTag tag) {
    // An item-numbered user tag removes the whole attribute, since the map is keyed by static tag.
    DicomAttrTag st = tag.getStaticTag();
    if (!m_attrs.containsKey(st)) {
      return false;
    }
    m_attrs.remove(st);
    return true;
  }

  /**
   * Entry i reports whether the i-th tag was present; a non-DicomAttrTag element throws
   * ClassCastException after the earlier removals have already happened.
   */
  public boolean[] remove(List tag_list) {
    boolean[] rcds = new boolean[tag_list.size()];
    int i = 0;
    for (Iterator iter = tag_list.iterator(); iter.hasNext(); i++) {
      rcds[i] = remove((DicomAttrTag) iter.next());
    }
    return rcds;
  }

  public void removeAllAttr() {
    m_attrs.clear();
  }

  //----------------------------------------------------------------------
  // validate attribute value
  //----------------------------------------------------------------------

  /**
   * validate the value of each attribute for its value multiplicity.
   *
   * @return the set of attr tags whose VM is not valid.
   */
  public SortedSet<DicomAttrTag> validateVM() {
    // An empty result means every value passed its multiplicity check.
    SortedSet<DicomAttrTag> vmInvalid = new TreeSet<DicomAttrTag>();
    Set<DicomAttrTag> tags = m_attrs.keySet();
    for (DicomAttrTag tag : tags) {
      DicomAttrValue v = m_attrs.get(tag);
      boolean valid = v.validateVM();
      if (valid == false) {
        vmInvalid.add(tag);
      }
    }
    return vmInvalid;
  }

  //----------------------------------------------------------------
  // input-output interface
  //----------------------------------------------------------------

  public long parse(DicomInputStream dis, long offset, long glen, DicomAttrTag last_tag) throws DicomException {
    // Reads attributes from offset and returns the bytes consumed; glen below zero means no length
    // bound. Reading ends at the length bound, at end of stream, or at the first tag not below the
    // effective stop tag, where the stream is rewound to that tag's start so a caller can resume
    // there.
    long old_off = -1;
    try {
      dis.seek(offset);

      // stop at the smaller of the given last tag and the requested stop tag
      DicomAttrTag req_last_tag = m_dtl.getStopTag();
      if (last_tag == null ||
          (req_last_tag != null && last_tag.compareTo(req_last_tag) > 0))
        last_tag = req_last_tag;
      // getRefTags returns one of two sentinel iterators, compared by identity, for all tags or no
      // tags; otherwise it lists the referenced tags that the loop matches against the stream.
      Iterator tlIter = m_dtl.getRefTags();
      boolean allTags = false;
      boolean noTags = false;
      if(tlIter == DicomLocatorPathGroup.REF_ALL_TAGS) allTags = true;
      else if(tlIter == DicomLocatorPathGroup.REF_NO_TAGS) noTags = true;
      if(s_log.isLoggable(Level.FINEST)) 
                   s_log.finest(" to parse all tags <" + allTags + ", to parse no tags"+ noTags +", stop at tag " +
                           last_tag + ">");
      DicomAttrTag curTag = null;
      // In partial mode an empty reference list means nothing is wanted, so every attribute is
      // skipped until a stop condition.
      if(tlIter.hasNext()) 
      {
        curTag = (DicomAttrTag) tlIter.next();
        if(s_log.isLoggable(Level.FINEST)) s_log.finest("Next tag to read " + curTag + ">");
      } else {// no reference tags, equal to partial ref
        noTags = !allTags;
      }
      while (true) {
        old_off = dis.getFilePointer();
        // The bound is measured from offset: with offset 100 and glen 40, reading ends once the
        // pointer reaches 140.
        if (glen >= 0 && old_off - offset >= glen) {
          if(s_log.isLoggable(Level.FINEST)) s_log.finest(" read dataset done at length <" +old_off +">");
          break;
        }
        long tag = dis.readTagLong();
        // Stops when the stop tag is less than or equal to the tag read, so the stop tag itself is
        // not parsed.
        if (last_tag != null &&
            last_tag.compareTo(tag) < 1) {
          if(s_log.isLoggable(Level.FINEST)) s_log.finest("Data parse stopped at tag <" + DicomUtil.toHex8(tag) + 
                  ">");
          dis.seek(old_off);// set this as the start
          break;
        }
        // Partial mode walks stream and reference list in step: a stream tag below the current
        // reference is skipped, one above it advances the reference until it reaches or passes the
        // tag, and running out of references switches to skipping everything. Neither side moves
        // backwards, so references match only when the iterator yields them in ascending order.
        if(noTags) { // skip to next tag
          dis.skipAttr();
          continue;
        } else if(!allTags) { // partial referencing; check if we are interested in the tag we just found
          // check if we don't want to parse this one
          if (curTag.compareTo(tag) > 0) {
            dis.skipAttr();
            continue;
          } else if (curTag.compareTo(tag) < 0) {
            // Example: references B and D against stream tags A, B, C, D, E read B and D, while A,
            // C and E are skipped, E after the list runs out.
            while((curTag != null) && (curTag.compareTo(tag) < 0)) { // advance to the next referenced tag
              if(tlIter.hasNext()) curTag = (DicomAttrTag) tlIter.next();
              else curTag = null;
            }
            if (curTag == null) { // we did not encounter a reference tag
              noTags = true;
              dis.skipAttr();
              continue;
            } else if(curTag.compareTo(tag) > 0) { // not interested
              dis.skipAttr();
              continue;
            }
            // otherwise we have a match; we break out of this if block
          } // matching or all tags parsing, we do nothing -- break out of this if block
        } // all tag parsing -- we do nothing (break out of this if block)
        assert allTags || curTag.compareTo(tag) == 0;
        // All tags parsing or given tag is one of reference tag, then we should read
        dis.setCurScope(this);// we must always be in the right
        // scope
        DicomAttrTag dtag = DicomAttrTagFactory.createDicomAttrTag(tag, null);
        // A non-standard tag is read again from the attribute's start so the factory builds it
        // from the stream instead of from the bare number.
        if (!dtag.isStandardAttr()) {
          dis.seek(old_off);
          dtag = DicomAttrTagFactory.createDicomAttrTag(dis);
        }
        // m_sq_tag and the stream scope are set before the value is read, so anything consulting
        // the scope during that read finds this data set pointing at the container.
        if (dtag.isContainerType() ||
            dtag.getStaticTag().equals(DicomAttrTag.PIXEL_DATA)) {
          s_log.
            finest("found container tag, create new scope");
          m_sq_tag = dtag;
          dis.setCurScope(this);
        }
        if (!m_dtl.references(dtag)) { // skip: reading in skip mode consumes the value
          new DicomAttrValue(dtag, dis, true);
        } else {
          add(new DicomAttrValue(dtag, dis, false));
        }
      }
    } catch (EOFException eof) {
      // normal end
    } catch (IOException eof) {
      // Other IO failures are logged and rethrown; a DicomException is rethrown unless its cause
      // is end of stream, which, like a bare EOFException, ends parsing normally.
      s_log.log(Level.SEVERE, "IO read error",
                eof);
      throw new DicomException("File meta header parse failed", eof, 
                               53906);

    } catch (DicomException de) {
      if (!(de.getCause() instanceof EOFException)) {
        throw de;
      }
      // eof normal
    }
    try {
      // Measured from offset to the current pointer, which after a stop-tag rewind is the stop
      // tag's start.
      final long rtn = dis.getFilePointer() - offset;
      s_log.finest(new Lazy<String>() {
        public String force() {
          return "parsed <" + rtn + "> bytes of message stream>";
        }
      });
      return rtn;
    } catch (IOException ignore) {
      throw new DicomException("Cannot get the current position", ignore, 
                               53906);
    }

  }

  /**
   * Only logs at FINEST; write calls it after each attribute.
   */
  public void printPosition() {
    s_log.finest("position unknown, in dataset");
  }

  // TODO: should make DicomPrintWriter an interface
  public void writeXML(DicomPrintWriter dpw) throws DicomException {
    // With the standard-tag option on, non-standard tags are left out; the rest are written in tag
    // order when the default tag list references their static tag.
    boolean printStdTag = dpw.getStdTag();
    for (final DicomAttrTag tag : this.getAllAttrTags(true)) {
      if (printStdTag && !tag.isStandardAttr()) {
        continue;
      }
      if (m_dtl.references(tag.getStaticTag())) {
        if (tag.isContainerType() ||
            tag.getStaticTag().equals(DicomAttrTag.PIXEL_DATA)) {
          s_log.
            finest("found container tag, create new scope");
          // Recorded before the value writes itself so the writer's scope points at this data set
          // with the current container tag.
          m_sq_tag = tag;
          dpw.setCurScope(this);
        }
        // checkLong is false, so long attributes are written like any other.
        this.getAttrValue(tag, false).writeXML(dpw);
      } else {
        s_log.finest(new Lazy<String>() {
          public String force() {
            return "Skip writing tag:  " + tag;
          }
        });
      }
    }
  }

  /**
   * write attributes to output stream
   *
   * @param dfos output stream
   * @param start_at first tag to write, or null to start at the beginning
   * @param end_before tag to stop before, or null to write to the end
   * @throws DicomException
   * @return total length written
   *
   */
  public long write(final DicomOutputStream dfos, final DicomAttrTag start_at, 
                    final DicomAttrTag end_before) throws DicomException {
    // Sorted order lets the range test stop at end_before: with tags A < B < C, start_at B and
    // end_before C write only B.
    Iterator<DicomAttrTag> iter = this.getAllAttrTags(true).iterator();
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "To write message stream from " + start_at +
               " to " + end_before;
      }
    });
    DicomAttrValue av;
    DicomAttrTag tag;
    // Assigned only after the loop finishes; an IO failure throws instead of returning it.
    long total = -1;
    try {
      long oldp = dfos.getFilePointer();
      while (iter.hasNext()) {
        tag = iter.next();
        if (start_at != null && tag.compareTo(start_at) < 0) {
          continue;
        }
        if (end_before != null && 
            tag.compareTo(end_before) >= 0) {
          break;
        }
        av = getAttrValue(tag, false);
        // TODO: maybe set this scope_marker back to parent level
        // before write attr
        dfos.setCurScope(this);
        av.write(dfos);
        final DicomAttrTag ftag = tag;
        s_log.finest(new Lazy<String>() {
          public String force() {
            return " wrote attr <" + ftag + ">";
          }
        });
        printPosition(); // for debug purpose
      }
      total = dfos.getFilePointer() - oldp;
    } catch (IOException ioe) {
      s_log.log(Level.SEVERE, "IO write error", 
                ioe);
      throw new DicomException("Write to DicomOutputStream failed", ioe, 
                               53902);
    }

    return total;
  }


  //----------------------------------------------------------------
  // utils
  //----------------------------------------------------------------

  /**
   * check all the sequence (type "SQ") attribute values to get a list
   * of attribute tags and its children datasets
   *
   * @return List<Tuple2<DicomAttrTag,DicomDataSet>> list of child datasets with
   * the container tag(type is "SQ")
   *
   */
  private List<Tuple2<DicomAttrTag,DicomDataSet>> getAllChildDataSets() {
    // Pairs each non-null item of each container attribute with the sequence tag carrying that
    // item number, such as item 2; order across sequences follows HashMap iteration.
    List<Tuple2<DicomAttrTag,DicomDataSet>> dslst =
      new ArrayList<Tuple2<DicomAttrTag,DicomDataSet>>();
    Iterator<DicomAttrTag> iter = m_attrs.keySet().iterator();
    while (iter.hasNext()) {
      DicomAttrTag tag = iter.next();
      DicomAttrValue v = getAttrValue(tag, false);
      if (v == null) {
        continue;
      }
      if (!tag.isContainerType()) {
        continue;
      }
      for (int i = 1; i <= v.getNumItems(); i++) {
        DicomDataSet ds = v.getDataSet(i);
        if (ds == null) {
          continue;
        }
        UserAttrTag nt = new UserAttrTag(tag);
        nt.setItemNum(i);
        dslst.add(new Tuple2<DicomAttrTag,DicomDataSet>(nt, ds));
      }
    }
    return dslst;
  }

  /**
   * Extension point called by add before storing; empty here, and addUnique does not call it.
   */
  protected void checkAttr(DicomAttrTag tag, DicomAttrValue attr) {
    // here the ctx could do special check...
  }

  private void assertNotMagicTag(DicomAttrTag tag) {
    if (tag.isMagicTag()) {
      throw new DicomAssertion("Invalid code path, found magic tag.",
                               53599);
    }
  }   

  /**
   * True only for a non-null, non-empty list.
   */
  private boolean checkListNotEmpty(List<?> lst) {
    if (lst != null && lst.size() > 0) {
      return true;
    }
    return false;
  }
}
