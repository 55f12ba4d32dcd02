/*
 * Wraps a plain attribute tag and adds an item number, which may be the wild card, and a field
 * selector for one part of a value such as a name component or an age unit. Identity questions
 * such as name, definer and hex form go to the wrapped tag. Equality, coverage and the composite
 * test combine it with the item number and field. Setters for item, field and VR clear the cached
 * strings before they change state, and checkType, through init(), checks a field against the
 * tag's type.
 */
package oracle.ord.dicom.attr;

import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

/**
 * User attribute tag. Additional feature besides standard
 * and private attribute tag:
 * <UL>
 * <li>item number for sequence dt.
 * <li>field for attribute which contains multiple field,
 * such as PersonName.
 * <li>wild card for composite extraction.
 * </UL>
 */
public class UserAttrTag extends DicomAttrTag
{
  /**
   * Item number meaning "every item"; printed as "[*]" and always covering the same tag at any
   * item.
   */
  public static final int WILD_CARD_NUM = -1;

  /**
   * Holds the wrapped tag; the constructor unwraps another UserAttrTag, so this is never itself a
   * UserAttrTag built by that constructor.
   */
  DicomAttrTag m_tag;

  // 0 is reserved so default to this value
  int m_item_num = 0;

  /**
   * NONE means the whole value is selected.
   */
  TAG_FIELD m_field = TAG_FIELD.NONE;

  private final static LazyLogger s_log =
    new LazyLogger(Logger.getLogger(UserAttrTag.class.getName()));

  public UserAttrTag(DicomAttrTag tag)
  {
    super(tag.m_tag_num);
    this.m_type = tag.m_type;
    this.m_dict_attr = tag.m_dict_attr;

    // A non-static argument is taken to be a UserAttrTag, and its inner tag, item and field are
    // copied so wrappers do not nest.
    if (!tag.isStaticTag()) // avoid double nest
    {
      this.m_tag = ((UserAttrTag) tag).m_tag;
      this.m_item_num = ((UserAttrTag) tag).m_item_num;
      this.m_field = ((UserAttrTag) tag).m_field;
    }
    else
    {
      this.m_tag = tag;
    }
  }

  public boolean isContainerType()
  {
    if (m_dict_attr == null)
      init();

    // Only type 19 with no field selected counts as a container.
    return (m_type == 19) && (m_field == TAG_FIELD.NONE);
  }

  public boolean isWildCard()
  {
    return (this.m_item_num == WILD_CARD_NUM);
  }

  // container types are composite unless a single item of a non-sequence
  // type is selected; otherwise the static tag decides
  public boolean isComposite(boolean checkVM,boolean starRelaxed)
  {
    if (this.m_field != TAG_FIELD.NONE)
      return false;

    // For types 13, 14, 15, 19 and 25, item 0 is composite and a chosen item is composite only for
    // type 19. For other types, item 3 gives false and the wild card with starRelaxed gives true.
    // All remaining cases go to the wrapped tag.
    if (this.m_type == 0)
      init();

    if ((this.m_type == 13 || this.m_type == 14 ||
         this.m_type == 15 || this.m_type == 19 ||
         this.m_type == 25) && (m_item_num == 0))
      return true;
    else if (((this.m_type == 13 || this.m_type == 14 ||
              this.m_type == 15 || this.m_type == 19 ||
              this.m_type == 25) && (m_item_num > 0)))
          return (this.m_type == 19);
    else if (m_item_num > 0) {
      return false;
    }

    if (starRelaxed && m_item_num == -1)
      return true;

    return m_tag.isComposite(checkVM,starRelaxed);
  }

  public int compareTo(DicomAttrTag o)
  {
    return m_tag.compareTo(o);
  }

  public boolean equals(Object o)
  {
    DicomAttrTag aTag = (DicomAttrTag) o;
    // A plain tag matches only an unqualified wrapper: no field, with item 0 or 1, which both mean
    // the first item.
    if (aTag.isStaticTag()) {
      // we want to hide isStaticTag
      s_log.finest(new Lazy<String>()
      {
        public String force()
        {
          return "tag field <" + m_field + "> tag item num < " + m_item_num + "> m_tag <" + m_tag + "> of type <" + m_tag.getClass().getCanonicalName() + ">";
        }
      });
      
      return (this.m_field == TAG_FIELD.NONE &&
              (this.m_item_num == 1 || this.m_item_num == 0)) &&
             this.m_tag.equals(aTag);
    } else {
      if (!this.m_tag.equals(aTag.getStaticTag()))
        return false;

      UserAttrTag eTag = (UserAttrTag) o;
      // Item numbers are compared through getItemNum, so item 0 and item 1 are equal.
      return this.m_field == eTag.m_field &&
             (this.getItemNum() == eTag.getItemNum());
    }
  }

  // check whether the this tag cover the other tag
  // this could be tricky, due to concept of wild card
  // here are several cases:
  // if the static tag part are the same
  // if this tag is wild card,it covers
  // if this tag is not wild card and the other is,false
  // other attribute are the same, covers
  public boolean covers(DicomAttrTag tag)
  {
    // Order matters here: the wild card is tested before equality. Thus tag[*] covers tag[2],
    // tag[2] does not cover tag[*], and tag[2] covers tag[2]#UnibyteFamily because NONE covers
    // every field.
    if (!this.getStaticTag().equals(tag.getStaticTag())) {
      return false;
    }
    if (this.isWildCard()) {
      return true;
    }
    if (tag.isWildCard()) {
      return false;
    }
    if (equals(tag)) {
      return true;
    }

    // A plain tag that failed the equality test above is one this wrapper cannot cover.
    if (tag.isStaticTag()) {
      return false;
    } else {
      UserAttrTag oTag = (UserAttrTag) tag;
      if (getItemNum() != oTag.getItemNum()) {
        return false;
      } else {
        return this.m_field.covers(oTag.m_field);
      }
    }
  }

  public String getAttrName()
  {
    return m_tag.getAttrName();
  }

  String getAttrTagInHexInternal()
  {
    return m_tag.getAttrTagInHex();
  }

  public String getDefinerName()
  {
    return m_tag.getDefinerName();
  }

  public boolean isStaticTag()
  {
    return false;
  }

  public int getItemNum()
  {
    // An unset item number of 0 reads as 1, the first item.
    return (this.m_item_num == 0) ? 1 : this.m_item_num;
  }

  public void setItemNum(int num)
  {
    invalidateInternalStringCaches();
      
    if (num != m_item_num && m_item_num != 0)
      s_log.finer("User attribute item number modified");

    // Valid values are 1 and up, or WILD_CARD_NUM; the caches are cleared even when this throws.
    if (num < 1 && num != WILD_CARD_NUM)
      throw new DicomAssertion("wrong item number, should start with 1",
          53599);

    m_item_num = num;
  }

  public TAG_FIELD getField()
  {
    return m_field;
  }

  public void setField(TAG_FIELD field) throws DicomException
  {
    invalidateInternalStringCaches();
    if (field != this.m_field && this.m_field != TAG_FIELD.NONE)
      s_log.warning("User attribute tag field modified");

    // A field the tag's type cannot carry throws, and the old field stays.
    if (checkType(field))
    {
      m_field = field;
    }
    else
    {
      throw new DicomException("Incompatible tag field string", 53599);
    }
  }

  public DicomAttrTag getPrivateDefinerTag()
  {
    return this.m_tag.getPrivateDefinerTag();
  }

  public DicomAttrTag getStaticTag()
  {
    return this.m_tag;
  }

  public boolean isStandardAttr()
  {
    return this.m_tag.isStandardAttr();
  }

  public void setVR(String vr) throws DicomException
  {
    invalidateInternalStringCaches();
      
    try
    {
      int type_before = m_type;
      // A failed lookup leaves m_type at 0 and then throws, so the earlier type is lost after a
      // bad VR.
      m_type = DicomDt.lookupDt(vr);
      if (type_before != m_type && type_before != 0)
        s_log.finest(new Lazy<String>()
        {
          public String force()
          {
            return "User attribute " + m_tag + " VR modified, before" +
                   type_before + " now " + m_type;
          }
        });
    }
    catch (DicomException ne)
    {
      m_type = 0;
    }

    if (m_type == 0)
    {
      // The message uses the superclass string, which shows the bare tag without item or field.
      throw new DicomException("Invalid VR for tag <" + super.toStringInternal() + ">",
                               53412);
    }
  }

  /**
   * @return the tag string, followed by [item_num] and #field
   *         if applicable
   */
  String toStringInternal()
  {
    // Item 0 and 1 add nothing, so tag, tag[3], tag[*] and tag[2]#PersonName are the possible
    // shapes.
    String str =  this.m_tag.toString();
    if (this.m_item_num > 1)
      str += ("[" + this.m_item_num + "]");
    if (this.m_item_num == WILD_CARD_NUM)
      str += "[*]";
    if (this.m_field != TAG_FIELD.NONE)
      str += ("#" + this.m_field.toString());
    return str;
  }

  void verifyDefinerName(String definer)
  {
    this.m_tag.verifyDefinerName(definer);
  }

  private boolean checkType(TAG_FIELD field)
  {
    // Generic fields fit any tag, and the macro tag accepts any field. Otherwise, PersonName and
    // name-component fields need type 16 and age fields need type 2; init() runs first when the
    // type is 0.
    if (!TAG_FIELD.isGeneric(field))
    {
      if (this.m_tag == DicomAttrTag.MACRO_ATTR_TAG)
        return true;

      if (this.m_type == 0)
        init();

      switch (field)
      {
        case PersonName:
          if ((this.m_type == 16))
            return true;
          break;
        case AgeString:
        case AgeInDays:
          if ((this.m_type == 2))
            return true;
          break;
        case IdeographicFamily:
        case IdeographicGiven:
        case IdeographicPrefix:
        case IdeographicSuffix:
        case IdeographicMiddle:
        case UnibyteFamily:
        case UnibyteGiven:
        case UnibyteMiddle:
        case UnibytePrefix:
        case UnibyteSuffix:
        case PhoneticFamily:
        case PhoneticGiven:
        case PhoneticMiddle:
        case PhoneticPrefix:
        case PhoneticSuffix:
          if ((this.m_type == 16))
            return true;
          break;
        default:
          // Every non-generic constant has a case above, so no current constant reaches this
          // branch.
          throw new DicomAssertion(
              "Invalid code path, unknown  tag field string", 53599);
      }
    }
    else
    {
      return true;
    }

    return false;
  }

  public enum TAG_FIELD
  {
    NONE,
    UnibyteFamily,
    UnibyteGiven,
    UnibyteMiddle,
    UnibytePrefix,
    UnibyteSuffix,
    IdeographicFamily,
    IdeographicGiven,
    IdeographicMiddle,
    IdeographicPrefix,
    IdeographicSuffix,
    PhoneticFamily,
    PhoneticGiven,
    PhoneticMiddle,
    PhoneticPrefix,
    PhoneticSuffix,
    PersonName,
    AgeString,
    AgeInDays,
    ByteLength,
    ByteOffset,
    NumEntry,
    VR;

    public static boolean isGeneric(TAG_FIELD field)
    {
      return (field == ByteLength || field == ByteOffset ||
              field == NumEntry || field == VR || field == NONE);
    }

    /**
     * Unlike checkType, this takes the type as an argument: 0 always fails and generic fields
     * always pass. Type 2 takes only the age fields and type 16 takes everything else; any other
     * type fails.
     */
    public static boolean isCompatible(TAG_FIELD field, int type)
    {
      if (type == 0)
        return false;
      else if (isGeneric(field))
        return true;

      if (type == 2)
      {
        return field == AgeString || field == AgeInDays;
      }
      else if (type == 16)
      {
        return field != AgeString && field != AgeInDays;
      }

      return false;
    }

    // <code>this</code> covers <code>field</code> if
    // this equals to field; or
    // this is none; or
    // this is PN and field is not none, ageString or ageInDays
    // otherwise, false
    public boolean covers(TAG_FIELD field)
    {
      // NONE covers every field, and PersonName covers the name components but not NONE, the age
      // fields or the generic fields. Any other field covers only itself.
      if (this == field) return true;
      switch (this)
      {
        case NONE: return true;
        case PersonName:
          switch (field)
          {
            case NONE:
            case AgeString:
            case AgeInDays:
            case ByteLength:
            case ByteOffset:
            case NumEntry:
            case VR:
              return false;  
          }
          return true;
        case AgeInDays:
        case AgeString:
        case ByteLength:
        case ByteOffset:
        case NumEntry:
        case VR:
          return false;
      }
      return false;
    }

  }
}
