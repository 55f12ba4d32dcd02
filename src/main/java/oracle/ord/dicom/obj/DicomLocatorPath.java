package oracle.ord.dicom.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrAction;
import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomMacroTag;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Tuple2;

/**
 * A DICOM Locator path is a sequence of DICOM attribute tags separated by a
 * period. It should start with a Regular DICOM tag or user defined tag. All
 * intermediate tags should be container tags, such as Structured Type, Sequence
 * item, or Macro tag, and the last tag can be any one of them.
 */
public class DicomLocatorPath
{
  

  protected List<DicomAttrTag> m_attr_tags = null;
  boolean                    m_is_simple = true;
  DicomAttrTag                 m_1st_tag = null;
  private static Logger s_log = Logger.getLogger("oracle.ord.dicom.obj.DicomLocatorPath");

  private String m_path = null;

  // a bunch of shareable locator path
  private static HashMap<String, DicomLocatorPath> s_known_paths =
    new HashMap<String, DicomLocatorPath>();

  /**
   * Initial capacity of the tag list of a composite path.
   */
  protected static final int DEFAULT_SIZE = 4;

  protected DicomLocatorPath(String path, boolean do_verify, boolean is_macro)
    throws DicomException
  {
    if (path == null || path.trim().length() == 0)
      throw new DicomException("null or empty locator path",
          53016);
    m_path = path;
    parse(path, is_macro);
    if (do_verify)
      verify();
  }

  public static DicomLocatorPath createLocatorPath(String path, boolean is_macro)
    throws DicomException
  {
    String key = is_macro + ":" + path;
    if (s_known_paths.containsKey(key))
    {
      return s_known_paths.get(key);
    }
    else
    {
      DicomLocatorPath lpath = new DicomLocatorPath(path, true, is_macro);
      String plain = lpath.toString();
      if (!s_known_paths.containsKey(is_macro + ":" + plain)) s_known_paths.put(key, lpath);
      return lpath;
    }
  }

  public static DicomLocatorPath createLocatorPath(DicomAttrTag tag)
  {
    try
    {
      return createLocatorPath(tag.toString(), tag.isMacroTag());
    }
    catch (DicomException oe)
    {
      throw new DicomAssertion(
          "invalid code path, cannot convert an attribute tag into a locator path",
          oe, 53599);
    }
  }

  /*
   * Create a new locator path using the ":" notation. lpath is using ".",
   * while the corresponding tag in items of s are separated by ":".
   */

  public static DicomLocatorPath createLocatorPath(String s, DicomLocatorPath lpath)
      throws DicomAssertion, DicomException
  {
    s_log.finest("label: " + s + " lpath " + lpath);
    String[] items = s.split(":");
    if (items == null || items.length == 0) return lpath;

    DicomLocatorPath new_path = new DicomLocatorPath(null);
    int lpath_len = lpath.length();
    int i = 0;
    if (items[i].trim().length() == 0) i++; // skip an empty first item
    for (int j = 0; j < lpath_len; j++)
    {
      if (i == items.length)
      {
        // no labels left: copy the remaining tags of the old path unchanged
        for (int k = j; k < lpath_len; k++)
        {
          new_path.addTag(lpath.getAttrTag(k));
        }
        break;
      }

      DicomAttrTag tag = lpath.getAttrTag(j);
      s_log.finest("now tag : " + tag + " label " + items[i]);

      if (items[i].trim().length() == 0) throw new DicomAssertion(
          "Invalid label, empty item string", 53599);
      if (items[i].charAt(0) == 'M')
      {
        if (!tag.isMagicTag()) throw new DicomAssertion(
            "Invalid label, expecting magic tag", 53599);
        while (items[i].charAt(0) == 'M')
        {
          String tag_str = items[i].substring(1);
          s_log.finest("506: tag_str " + tag_str);
          if (tag_str.trim().length() == 0)
          {
            // skip and go to the next tag
            i++;
            break;
          }
          DicomAttrTag tag2 = DicomAttrTagFactory.createDicomAttrTag(tag_str, false);
          if (!tag2.isContainerType())
            throw new DicomAssertion(
                "Invalid label, non container tag in the middle " + tag2,
                53599);

          new_path.addTag(tag2);

          i++;
          if (i == items.length) break;
        }
      }
      else
      {
        if (tag.isMagicTag()) throw new DicomAssertion(
            "Invalid label, not expecting magic tag", 53599);

        int item_num = 0;
        try
        {
          item_num = Integer.parseInt(items[i]);
        }
        catch (Throwable ex)
        {
          throw new DicomAssertion("Invalid label for attribute value", ex,
              53599);
        }
        if (item_num <= 0) throw new DicomAssertion("Invalid label, non-positive item id",
            53599);

        DicomAttrTag tag2 = null;
        if (tag.isWildCard())
        {
          tag2 = new UserAttrTag(tag);
          ((UserAttrTag)tag2).setItemNum(item_num);
        }
        else
        {
          if (tag.getItemNum() != item_num)
            throw new DicomAssertion("Incompatible item number " + item_num
                + ", expect " + tag, 53599);
          tag2 = tag;
        }

        new_path.addTag(tag2);
        i++;
      }
    } // for j

    return new_path;
  }

  public boolean isSimpleTag()
  {
    return m_is_simple;
  }

  public DicomAttrTag convertToAttrTag()
  {
    if (m_is_simple) return m_1st_tag;
    return null;
  }

  public DicomAttrTag getFirstAttrTag()
  {
    return m_1st_tag;
  }

  public DicomAttrTag getAttrTag(int index)
  {
    if (index < 0 || index >= length()) throw new IndexOutOfBoundsException(
        "Not a valid attr tag index");

    if (index == 0) return m_1st_tag;
    return (DicomAttrTag) m_attr_tags.get(index);
  }

  public DicomAttrTag getTailAttrTag()
  {
    if (m_is_simple) return m_1st_tag;
    return m_attr_tags.get(m_attr_tags.size() - 1);
  }

  public List<DicomAttrTag> convertToAttrTags()
  {
    List<DicomAttrTag> tags = null;
    if (m_is_simple)
    {
      tags = new ArrayList<DicomAttrTag>(2);
      tags.add(m_1st_tag);
    }
    else
    {
      tags = shallowCopy(-1);
    }

    return tags;
  }

  public void addPrvDefiner2LocatorPathGroup(DicomLocatorPathGroup grp)
  {
    String s = m_1st_tag.toString();
    if (m_is_simple)
    {
      m_1st_tag.addPrvDefiner2LocatorPathGroup(grp);
    }
    else
    {
      for (DicomAttrTag tag : m_attr_tags)
        tag.addPrvDefiner2LocatorPathGroup(grp);
    }
  }

  public List<Integer> getDaIds()
  {
    List<Integer> ids = null;
    if (m_is_simple)
    {
      ids = new ArrayList<Integer>(2);
      int daId = getDaID(m_1st_tag, true);
      ids.add(new Integer(daId));
    }
    else
    {
      ids = new ArrayList<Integer>(m_attr_tags.size() + 1);
      for (DicomAttrTag tag : m_attr_tags)
      {
        int daId = getDaID(tag, true);
        ids.add(new Integer(daId));
      }
    }
    return ids;
  }

  /**
   * Get the heading portion of a composite attribute path.
   * 
   * @return a path holding only the first tag.
   */
  public DicomLocatorPath getLeadingPath()
  {
    List<DicomAttrTag> tags = m_is_simple ? convertToAttrTags() : shallowCopy(1);
    return new DicomLocatorPath(tags);
  }

  /**
   * Get the trailing portion of a composite attribute path.
   * 
   * @return the composite attribute path without the first tag. Null, if there
   * is only one simple tag.
   */
  public DicomLocatorPath getTrailingPath()
  {
    if (m_is_simple) return null;
    List<DicomAttrTag> tags = shallowCopy(-1);
    tags.remove(0);
    return new DicomLocatorPath(tags);
  }

  @Override
  public String toString()
  {
    String path = m_1st_tag.toString();
    if (m_is_simple) return path;
    Iterator<DicomAttrTag> it = m_attr_tags.iterator();
    it.next();
    while (it.hasNext())
    {
      path = path.concat(".").concat(((DicomAttrTag) it.next()).toString());
    }
    return path;
  }

  @Override
  public boolean equals(Object other)
  {
    DicomLocatorPath ap = (DicomLocatorPath)other;

    return m_is_simple == ap.m_is_simple
        && (m_1st_tag == null ? ap.m_1st_tag == null : m_1st_tag
            .equals(ap.m_1st_tag))
        && (m_attr_tags == null ? ap.m_attr_tags == null : m_attr_tags
            .equals(ap.m_attr_tags));
  }

  @Override
  public int hashCode()
  {

    if (m_1st_tag == null)
      throw new DicomAssertion(
          "wrong code path, uninitialized locator path value",
          53599);
    int hash = m_1st_tag.hashCode();
    return hash;

  }

  // return 0 means tag is a macro tag
  public static int getLocatorPathMacroType(String path) throws DicomException
  {
    DicomLocatorPath dlp = createLocatorPath(path, true); // allow macro tag in
    // the path
    return dlp.getLocatorPathMacroType();
  }

  // return 0 means tag is a macro tag
  public int getLocatorPathMacroType() throws DicomException
  {
    DicomAttrTag tag = getTailAttrTag();
    if (tag instanceof DicomMacroTag) return 0;
    return tag.getDataType();
  }

  public String getPlainPathString()
  {
    return m_path;
  }

  public boolean isComposite(boolean is_sequence_item_composite, boolean check_wildcard)
  {
    if (m_is_simple)
      return m_1st_tag.isComposite(is_sequence_item_composite, check_wildcard);
    // any wildcard tag makes the path composite
    for (DicomAttrTag tag : m_attr_tags)
    {
      if (check_wildcard && tag.isWildCard())
      {
        return true;
      }
    }
    // check for the last tag composite type
    DicomAttrTag last_tag = getTailAttrTag();
    return last_tag.isComposite(is_sequence_item_composite, check_wildcard);
  }

  public boolean isDefinedStdTags()
  {
    if (m_is_simple)
    {
      return m_1st_tag.isStandardAttr() && m_1st_tag.isDefined();
    }
    else
    {
      for (DicomAttrTag tag : m_attr_tags)
      {
        if (!tag.isStandardAttr() || !tag.isDefined()) return false;
      }
    }
    return true;
  }

  /**
   * Convert the current path into the first path having the same structure. By
   * 'first' we mean any wildcard tag in the path will have the Item number == 1.
   * 
   * @return this path, if wildcard is not found in the current path.
   */

  public DicomLocatorPath toFirstPath()
  {
    if (!isWildCard()) return this;
    DicomLocatorPath new_path = null;
    try
    {
      // create a new path from the plain string
      new_path = new DicomLocatorPath(toString(), false, false);
    }
    catch (DicomException je)
    {
      throw new DicomAssertion("Invalid locator path", je, 53599);
    }
    if (new_path.m_is_simple)
    {
      ((UserAttrTag)new_path.m_1st_tag).setItemNum(1);
      return new_path;
    }
    for (DicomAttrTag tag : new_path.m_attr_tags)
    {
      if (tag.isWildCard())
      {
        ((UserAttrTag)tag).setItemNum(1);
      }
    }
    return new_path;
  }

  public boolean isWildCard()
  {
    return (lastWildCardInd() > -1);
  }

  public boolean containsMagicTag()
  {
    return nextMagicTagInd(0) > -1;
  }

  public DicomAttrAction getAction()
  {
    return null;
  }

  private int lastWildCardInd()
  {
    if (m_is_simple)
    {
      if (m_1st_tag.isWildCard()) return 0;
      else return -1;
    }

    for (int i = m_attr_tags.size() - 1; i >= 0; i--)
    {
      if (m_attr_tags.get(i).isWildCard()) return i;
    }
    return -1;
  }

  private int nextMagicTagInd(int start)
  {
    if (start == 0 && m_is_simple)
    {
      if (m_1st_tag.isMagicTag()) return 0;
      else return -1;
    }

    for (int i = start; i < m_attr_tags.size(); i++)
    {
      if (m_attr_tags.get(i).isMagicTag()) return i;
    }
    return -1;
  }

  private int nextRegularTagInd(int start)
  {
    if (start == 0 && m_is_simple)
    {
      if (m_1st_tag.isMagicTag()) return -1;
      else return 0;
    }

    for (int i = start; i < m_attr_tags.size(); i++)
    {
      if (!m_attr_tags.get(i).isMagicTag()) return i;
    }
    return -1;
  }

  public DicomLocatorPath getWildcardPrefix()
  {
    int ind = lastWildCardInd();
    if (ind == -1) return null;
    if (m_is_simple) return new DicomLocatorPath(convertToAttrTags());
    List<DicomAttrTag> tags = shallowCopy(ind + 1);
    return new DicomLocatorPath(tags);
  }

  public boolean covers(DicomLocatorPath other)
  {
    assert other != null;

    boolean other_haveMagic = other.containsMagicTag();
    boolean this_haveMagic = containsMagicTag();

    if (this_haveMagic && other_haveMagic)
    {
      // two paths with magic tags cover each other only when equal
      if (equals(other)) return true;
      return false;
    }

    if (other_haveMagic)
    {
      // check covering of the part before the first magic tag
      int ind = other.nextMagicTagInd(0);
      if (ind == 0) return false; // invalid path with the first tag being a
                                  // magic tag
      if (this.length() > ind) return false;
      DicomLocatorPath new_path = new DicomLocatorPath(null);
      for (int i = 0; i < ind; i++)
        new_path.addTag(other.getAttrTag(i));
      return this.covers(new_path);
    }

    if (this_haveMagic)
    {
      // the concrete tag segments between magic tags are matched in order
      // against the other path
      int this_len = this.length();
      int other_len = other.length();
      int start = 0; // concrete tag start
      int m2 = 0;
      while (start < this_len)
      {
        int m1 = this.nextMagicTagInd(start);
        if (m1 == 0)
        {
          // skip consecutive magic tags
          start = nextRegularTagInd(m1);
          m1 = this.nextMagicTagInd(start);
        }
        if (m1 == -1) m1 = this_len; // the end is treated as a magic tag
        if (other_len - m2 < m1 - start)
        {
          // no match
          return false;
        }
        else
        {
          // check if the concrete tags form a sub match
          int start2 = coverTags(this, start, m1 - 1, other, m2);
          // the leading segment must match at the start of the other path
          if (start == 0 && start2 != 0)
          {
            return false;
          }

          m2 = start2;
          if (m1 == this_len)
          {
            // the end is treated as a magic tag
            s_log.finest("found a match for the last tag segment");
            return m2 > -1;
          }
          if (m2 == -1) return false;
          m2 = start2 + (m1 - start);
          // find the next starting concrete tag
          start = nextRegularTagInd(m1);
          if (start == -1) break;
        }
      }
      throw new DicomAssertion(
          "Wrong code path, should not reach here",
          53599);
    }

    if (m_is_simple)
    {
      if (other.m_is_simple)
      {
        return m_1st_tag.covers(other.m_1st_tag);
      }
      else
      {
        return m_1st_tag.isContainerType() && m_1st_tag.covers(other.m_1st_tag);
      }
    }
    else
    {
      if (other.m_is_simple) return false;
      if (other.m_attr_tags.size() < m_attr_tags.size()) return false;
      int i = 0;
      for (DicomAttrTag tag : m_attr_tags)
      {
        if (!tag.covers(other.m_attr_tags.get(i++))) return false;
      }
    }
    return true;
  }

  public boolean containsWildCardPrefix(DicomLocatorPath prefix)
  {
    if (prefix == null) return true;
    if (m_is_simple && !prefix.m_is_simple) return false;

    if (prefix.m_is_simple) return m_1st_tag.equals(prefix.m_1st_tag);

    if (prefix.m_attr_tags.size() > m_attr_tags.size())
    {
      return false;
    }
    else
    {
      int i = 0;
      for (DicomAttrTag tag : prefix.m_attr_tags)
      {
        if (!m_attr_tags.get(i++).equals(tag)) return false;
      }
    }
    return true;
  }

  public int length()
  {
    if (m_is_simple) return 1;
    if (m_attr_tags == null) return 0;
    return m_attr_tags.size();
  }

  protected DicomLocatorPath(List<DicomAttrTag> tags)
  {
    if (tags == null) return;
    if (tags.size() == 1)
    {
      m_is_simple = true;
      m_1st_tag = tags.get(0);
      m_attr_tags = null;
    }
    else
    {
      m_is_simple = false;
      m_1st_tag = tags.get(0);
      m_attr_tags = tags;
    }
  }

  private int getDaID(DicomAttrTag tag, boolean strict)
  {
    // non-strict lookup falls back to the unknown attribute
    if (!strict) return getDaID(tag);

    DicomDictAttr dat = DicomContext.getContext().getDictAttr(tag);
    if (dat != null) return dat.getDaId();
    else
      throw new DicomRuntimeException(tag.toString(),
          53127);
  }

  private static DicomDictAttr UNKNOWN_ATTR_TAG = null;
  private int getDaID(DicomAttrTag tag)
  {
    DicomDictAttr dat = DicomContext.getContext().getDictAttr(tag);
    if (dat != null)
    {
      return dat.getDaId();
    }
    else
    {
      if (UNKNOWN_ATTR_TAG == null)
      {
        UNKNOWN_ATTR_TAG = DicomContext.getContext().getDictAttr(
            DicomAttrTag.UNKNOWN_ATTR_TAG);
      }
      DicomUtil.assertNull(UNKNOWN_ATTR_TAG,
          "DicomDictionary Attribute for unknown attr",
          53599);
      return UNKNOWN_ATTR_TAG.getDaId();
    }
  }

  private void parse(String path, boolean is_macro) throws DicomException
  {
    String s = new String(path);
    String one_tag = null;

    while (s != null && s.length() > 0)
    {
      Tuple2<String, String> tuple2 = parseFirstTag(s);
      one_tag = tuple2.getElem1();
      s = tuple2.getElem2();

      DicomAttrTag tag = DicomAttrTagFactory.createDicomAttrTag(one_tag, is_macro);
      addTag(tag);
    }

  }

  private void verify() throws DicomException
  {
    if (m_is_simple) return;
    for (int i = 0; i < m_attr_tags.size() - 1; i++)
    {
      DicomAttrTag tag = m_attr_tags.get(i);
      if (!tag.isContainerType())
        throw new DicomException("Non container type in an attribute path: " + tag.toString(),
            53826);
    }
  }

  /**
   * A convenient method to split off the first tag of a path. A leading '.'
   * or '..' denotes a magic tag. A period inside a parenthesized part of the
   * tag does not separate tags.
   * 
   * @return the first tag string and the remaining path, or null as the
   * remaining path if there is none.
   * @throws DicomException if the path is invalid
   */
  private static Tuple2<String, String> parseFirstTag(String path)
      throws DicomException
  {
    if (path.length() < 2)
      throw new DicomException("Invalid locator path, "
          + "magic tags not allowed at the tail.",
          53820);

    // treat the case of this magic tag
    if (path.charAt(0) == '.')
    { 
      int ind2 = 1; 
      if (path.charAt(1)== '.') ind2 = 2; 
      return new Tuple2<String, String>(DicomAttrTagFactory.MAGIC_TAG_STRING, path.substring(ind2));
    }
    int ind = path.indexOf('.');
    int ind3 = path.indexOf('(');
    if (ind3 > 0 && ind3 < ind)
    {
      // the first period lies inside parentheses: search after the closing one
      ind3 = DicomAttrTagFactory.EscapedString.indexOf(path, ')');
      if (ind3 < 0) throw new DicomException("Invalid locator path, "
          + "missing right parenthesis", 53820);
      ind = path.indexOf('.', ind3);
    }

    if (ind < 0)
    {
      return new Tuple2<String, String>(path, null);
    }
    else
    {
      return new Tuple2<String, String>(path.substring(0, ind), path
          .substring(ind + 1));
    }
  }

  private void addTag(DicomAttrTag tag)
  {
    if (m_1st_tag == null)
    {
      // first element
      m_1st_tag = tag;
      m_is_simple = true;
    }
    else if (m_is_simple)
    {
      // to second element
      m_attr_tags = new ArrayList<DicomAttrTag>(DEFAULT_SIZE);
      m_is_simple = false;
      m_attr_tags.add(m_1st_tag);
      m_attr_tags.add(tag);
    }
    else
    {
      // following elements
      int index = m_attr_tags.size();
      m_attr_tags.add(tag);

    }
  }

  // shallow copy of the first 'last' tags
  // if 'last' < 0, then copy to the end
  protected List<DicomAttrTag> shallowCopy(int last)
  {
    int size = m_attr_tags.size();
    if (last < 0) last = size;

    List<DicomAttrTag> tags = new ArrayList<DicomAttrTag>(size + 1);
    int i = 0;
    for (DicomAttrTag tag : m_attr_tags)
    {
      if (i++ >= last) break;
      tags.add(tag);
    }
    return tags;
  }

  // static tags are shared, all other tags are copied.

  private List<DicomAttrTag> deepCopy()
  {
    List<DicomAttrTag> tags = new ArrayList<DicomAttrTag>(m_attr_tags.size() + 1);

    for (DicomAttrTag tag : m_attr_tags)
    {
      if (tag.isStaticTag())
      {
        tags.add(tag); // static tag can be shared
        continue;
      }

      if (tag.isMacroTag())
        tags.add(new DicomMacroTag(tag));
      else
        tags.add(new UserAttrTag(tag));
    }
    return tags;
  }

  private static int coverTags(DicomLocatorPath tags, int start, int stop,
                               DicomLocatorPath tags2, int start2)
  {
    int stop2 = tags2.length();
    s_log.finest("check " + tags + "<" + start + "," + stop + "> covers "
        + tags2 + "<" + start2 + ">");
    if (stop - start + 1 > stop2 - start2) return -1;
    DicomLocatorPath sub_tags = new DicomLocatorPath(null);
    for (int j = start; j <= stop; j++)
    {
      sub_tags.addTag(tags.getAttrTag(j));
    }
    for (int i = start2; i < stop2 - (stop - start); i++)
    {
      DicomLocatorPath sub_tags2 = new DicomLocatorPath(null);
      for (int j = i; j < i + (stop - start + 1); j++)
      {
        sub_tags2.addTag(tags2.getAttrTag(j));
      }
      s_log.finest("check " + sub_tags + " covers " + sub_tags2);
      if (sub_tags.covers(sub_tags2)) return i;
    }
    return -1;
  }
} // class definition
