/*
 * Holds one attribute value as a data-type group, optionally tied to the tag it belongs to, and
 * defines the default behaviour that binary, skipped and exception values override. Values are
 * built from a data-type code or from a tag, both of which must carry a non-zero type, and the
 * group made by DicomDtGrpFactory does the reading, containment, length and XML work. Equality,
 * ordering and hashing combine the group with the tag, and a missing tag acts as a wildcard in
 * equals and compareTo. The byte offset, length and order accessors here report -1 or throw, so
 * writeXML relies on subclass overrides for its offset, length and endian attributes.
 */
package oracle.ord.dicom.attr;

import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dtgrp.DicomDtGrp;
import oracle.ord.dicom.dtgrp.DicomDtGrpFactory;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

class DicomBaseAttrValue implements Comparable<DicomBaseAttrValue> {

  /**
   * Holds the actual content; shallowCopy shares this object rather than cloning it.
   */
  DicomDtGrp m_dt_grp;

  /**
   * Constructors set BASE and subclasses overwrite it; writeXML refuses to export a BASE value
   * unless its tag is SPECIFIC_CHARACTER_SET.
   */
  DicomAttrValue.ATTR_VAL_TYPE m_val_type;

  /**
   * Null when built from a bare data-type code, in which case equals and compareTo fall back to
   * the group alone and hashCode returns 0.
   */
  DicomAttrTag m_tag = null;

  /**
   * Constructor. Creates a base attribute value given the DT code.
   * 
   * @param dataType
   *          DicomDt code.
   */
  DicomBaseAttrValue(int dataType) {
    m_val_type = DicomAttrValue.ATTR_VAL_TYPE.BASE;

    // A zero data type is rejected before the factory is called, so every value built by the
    // public-facing constructors has a group.
    if (dataType == 0)
      throw new DicomAssertion("Invalid data type for new attribute value",
          53599);

    m_dt_grp = DicomDtGrpFactory.createDtGrp(dataType);
  }

  /**
   * Constructor. Creates a base attribute value from a DT tag code.
   * 
   * @param m_tag
   *          DicomDt tag
   */
  DicomBaseAttrValue(DicomAttrTag m_tag) {
    m_val_type = DicomAttrValue.ATTR_VAL_TYPE.BASE;

    this.m_tag = m_tag;
    // The data type comes from the tag, so the tag must already know its type.
    int dataType = m_tag.getDataType();

    if (dataType == 0)
      throw new DicomAssertion("Invalid data type for new attribute value",
          53599);

    m_dt_grp = DicomDtGrpFactory.createDtGrp(dataType);
  }

  /**
   * Used by shallow copy, fields are set by the caller
   */
  private DicomBaseAttrValue() {
  }

  /**
   * This function compares this object to the specified object o.
   * 
   * @param o
   *          The object to compare this object to.
   * 
   * @return A truth value denoting whether the object is equal to the
   *         attribute value.
   */
  public boolean equals(Object o) {
    DicomBaseAttrValue t = (DicomBaseAttrValue) o;

    // Groups must match first; the tag is only consulted after that.
    if (!m_dt_grp.equals(t.m_dt_grp)) {
      return false;
    }

    // One of the values doesn't have tag... then cannot compare
    if ((m_tag == null) || (t.m_tag == null))
      return true;

    return m_tag.equals(t.m_tag);
  }

  /**
   * This function compares this object to the specified object o.
   * 
   * @return hashcode only generate based on m_tag
   */
  public int hashCode() {
    // if tag is null, return 0
    if (m_tag == null)
      return 0;
    else
      return m_tag.hashCode();
  }

  /**
   * Write XML Output to printWriter
   * 
   * @param printWriter
   *          PrintWriter to output the XML
   */
  void writeXML(final DicomPrintWriter printWriter)
      throws DicomException {

    // Plain BASE values have no byte positions to report, so they are skipped with a warning
    // unless they hold the specific character set; values of any other type pass. The lines below
    // read m_tag without a check, so an exported value needs a tag.
    if ((m_val_type == DicomAttrValue.ATTR_VAL_TYPE.BASE) && 
        !m_tag.equals(DicomAttrTag.SPECIFIC_CHARACTER_SET)) {
      s_log.warning(new Lazy<String>() {
        public String force() {
        return "Cannot export BaseAttrValue  " + m_tag + " to XML"; }
      });
      return;
    }
    

    // A value multiplicity below 1 still writes one element: VM 0 gives one pass, VM 3 gives
    // three.
    final int vm = m_dt_grp.getVM() < 1 ? 1 : m_dt_grp.getVM();

    for (int i = 0; i < vm; ++i) {
      String dtString;
      dtString = DicomDt.lookupDtName(m_dt_grp.getDataType());

      printWriter.printStartElement(dtString, false);

      // Standard attributes print with this false flag, non-standard ones with its negation
      // (true).
      final boolean inCustomDictType = false;

      printWriter.printAttribute("tag", m_tag.getAttrTagInHex(),
          inCustomDictType);
      if (m_tag.isStandardAttr()) {
        // Standard Attribute in Dictionary
        printWriter.printAttribute("definer", m_tag.getDefinerName(),
            inCustomDictType);
        printWriter.printAttribute("name", m_tag.getAttrName(),
            inCustomDictType);
      } else {
        // Non standard attribute
        printWriter.printAttribute("definer", m_tag.getDefinerName(), !inCustomDictType);

        printWriter.printAttribute("name", m_tag.getAttrName(), !inCustomDictType);
      }
      // Both come from subclass overrides; the -1 returned by the base versions suppresses the
      // offset and length attributes.
      long byteOffset = this.getByteOffset();
      long byteLength = this.getByteLength();
      if ((byteOffset >= 0) && (byteLength >= 0)) {
        printWriter.printAttribute("offset", Long.toString(byteOffset),
            inCustomDictType);
        printWriter.printAttribute("length", Long.toString(byteLength),
            inCustomDictType);
      }

      // False here and in DicomExcpAttrValue, so only other subclasses can mark an element
      // truncated.
      if (this.addTruncatedAttr()) {
        printWriter.printAttribute("truncated", "true", inCustomDictType);
      }

      // The 1-based number appears only for multi-valued groups, e.g. the third of three values
      // gets number 3.
      if (m_dt_grp.getVM() > 1)
        printWriter.printAttribute("number", Integer.toString(i+1),
            inCustomDictType);      
      // For data types 15 and 25 holding at least one value, endian comes from getByteOrder, which
      // throws in this class, so these types need a subclass that records byte order.
      if ((m_dt_grp.getDataType() == 15)
          || (m_dt_grp.getDataType() == 25)) {
        if (m_dt_grp.getVM() > 0)
        {
          if (this.getByteOrder()) {
            printWriter.printAttribute("endian", "little", inCustomDictType);
          } else {
            printWriter.printAttribute("endian", "big", inCustomDictType);
          }
        }
      }

      // The group writes the content of the i-th value, then the element is closed with a line
      // end.
      m_dt_grp.writeXML(printWriter, i);
      printWriter.printEndElementLn(dtString);
    }
  }

  /**
   * This function compares this attribute value to the specified attribute
   * value.
   * 
   * @param toBeComparedWith
   *          The attribute value to be compared with.
   * 
   * @return Negative value, if this attribute value is less than the object the
   *         method takes in as a param. Positive value, if this attribute value
   *         is greater. Zero, if the objects are equal.
   */
  public int compareTo(DicomBaseAttrValue toBeComparedWith)
  {
    // The group decides first; the tag only breaks ties and is ignored when either side lacks one,
    // consistent with equals.
    int n = m_dt_grp.compareTo(toBeComparedWith.m_dt_grp);
    if (n != 0) {
      return n;
    }

    if ((m_tag != null) && (toBeComparedWith.m_tag != null)) {
      n = m_tag.compareTo(toBeComparedWith.m_tag);
    }
    return n;
  }

  /**
   * This function returns a String description of this attribute value.
   * 
   * @return String representing the attribute value.
   * 
   */
  public String toString() {
    // Produces "tag:group" when tagged, otherwise just the group text.
    String s = "";

    if (m_tag != null) {
      s = s + m_tag.toString() + ":";
    }

    s = s + m_dt_grp.toString();

    return s;
  }

  /**
   * This function checks if the instance attribute value specified as the
   * parameter is in fact a substring of this attribute value. In case of public
   * tag, check if it is a substring of potential base class. In case of custom
   * tag check if the instance attribute value is in fact the same as this
   * attribute value.
   * 
   * @param instanceAttrValue
   *          The instance attribute value.
   * 
   * @return A truth value denoting whether the instance attribute value is a
   *         subset of this attribute value.
   */
  boolean containsValue(DicomBaseAttrValue instanceAttrValue) {
    // A null instance value counts as contained.
    if (null == instanceAttrValue) {
      return true;
    }

    return m_dt_grp.contains(instanceAttrValue.m_dt_grp);
  }

  /**
   * This function examines whether an attribute tag contains certain field.
   * This field is one of the revealing fields of a tag and is independent of
   * the data value of the tag.
   * 
   * @param tag
   *          The attribute whose field is to be examined. Must be a
   *          UserAttrTag; its field and item number are used.
   * @param atleastOrNotEmpty
   *          is it requiring only if a tag contains the field, or tag.field IS NOT EMPTY
   * @return true if the attribute contains the field. false otherwise.
   * 
   */
  boolean checkField(DicomAttrTag tag, boolean atleastOrNotEmpty) {
    // Both tags must share the same static tag, otherwise the call is an internal error; the tag
    // is then read as a UserAttrTag for its field and item number.
    if (!tag.getStaticTag().equals(m_tag.getStaticTag()))
      throw new DicomAssertion("Invalid code path, tag mismatching",
          53599);

    // has to be userAttrTag
    UserAttrTag userAttrTag = (UserAttrTag) tag;
    UserAttrTag.TAG_FIELD field = userAttrTag.getField();
    int fieldItemNum = userAttrTag.getItemNum();
    // The flag selects between "field exists" and "field is not empty" checks inside the group.
    return m_dt_grp.containsOrNotEmpty(fieldItemNum, field, atleastOrNotEmpty);

  }

  /**
   * Base values are never reported as skipped.
   */
  boolean isSkippedAttr() {
    return false;
  }

  /**
   * Returns the group's comparability code, or 0 when either side has no group.
   */
  int canCompare(Object wtComparedWith) {
    DicomBaseAttrValue toBeComparedWith = (DicomBaseAttrValue) wtComparedWith;

    if ((m_dt_grp != null) && (toBeComparedWith.m_dt_grp != null)) {
      return m_dt_grp.canCompare(toBeComparedWith.m_dt_grp);
    } else {
      return 0x0;
    }
  }

  /**
   * The encoded length is determined entirely by the group for the given output stream.
   */
  long calcOutputLen(DicomOutputStream to) throws DicomException {
    return m_dt_grp.calcOutputLen(to);
  }

  boolean isCompressedImg(DicomOutputStream outStream) {
    return false;
  }

  /**
   * Offsets and lengths come from the per-item getters, so this class yields "-1"; VR is looked up
   * from the data type and NumEntry is the group's item count. Any other field is an internal
   * error.
   */
  String getTagFieldStringValue(int itemNum, UserAttrTag.TAG_FIELD field) {
    String ret = null;
    switch (field) {
    case ByteOffset:
      ret = Long.toString(this.getByteOffsetIn(itemNum));
      break;
    case ByteLength:
      ret = Long.toString(getByteLengthIn(itemNum));
      break;
    case VR:
      ret = DicomDt.lookupVR(m_dt_grp.getDataType());
      break;
    case NumEntry:
      ret = Integer.toString(m_dt_grp.getNumItems());
      break;
    default:
      throw new DicomRuntimeException("Invalid code path,"
          + " Incompatible tag field for DicomBaseAttrValue",
          53460);
    }
    return ret;
  }

  /**
   * @return the byte length, or -1 if not available
   */
  long getByteLength() {
    // -1 is the "not available" sentinel that writeXML tests for.
    return -1;
  }

  long getByteLengthIn(int itemNum) {
    return -1;
  }

  void setVR(String vr) {
    // The message carries tag, value type and runtime class so the offending caller can be
    // located.
    throw new DicomAssertion("invalid code path, cannot alter VR " + m_tag
        + " of type " + m_val_type + " class type "
        + getClass().getCanonicalName(), 53599);
  }

  void setByteLengthIn(long byteLengthIn) {
    throw new DicomAssertion("invalid code path, cannot set in byte len",
        53599);
  }

  long getByteOffset() {
    // Logs the attempt at the finest level, then returns -1 meaning no offset.
    DicomBaseAttrValue.s_log.finest(new Lazy<String>() {
      public String force() { return "Try to get byte offset from " + m_tag + " of type "
          + m_val_type; }
    });
    return -1;
  }

  long getByteOffsetIn(int itemNum) {
    return -1;
  }

  void setByteOffsetIn(long byteOffsetIn) {
    throw new DicomAssertion("invalid code path, cannot set in byte offset",
        53599);
  }

  /**
   * No byte order is known here; writeXML calls this for data types 15 and 25.
   */
  boolean getByteOrder() {
    throw new DicomAssertion("invalid code path, cannot get byte order",
        53599);
  }

  boolean getByteOrderIn()
  {
    throw new DicomAssertion("invalid code path, cannot get in byte order",
        53599);
  }

  void setByteOrderIn(boolean isLEIn)
  {
    throw new DicomAssertion("invalid code path, cannot set in byte order",
        53599);
  }

  /**
   * This function sets raw value for tags already created. Assuming creation of
   * tag for each attribute has done and the dataType has been set.
   * 
   * @param rawData
   *          The raw value.
   * @param isLittleEndian
   *          True if the raw value is little endian.
   */
  void setRawData(byte[] rawData, boolean isLittleEndian) {
    // Decoding is left to the group; the tag and data type must already be set.
    m_dt_grp.setRawData(rawData, isLittleEndian);
  }


  /**
   * The copy shares the group and tag with this value, so later changes to the group are seen
   * through both.
   */
  DicomBaseAttrValue shallowCopy() {
    // This constructor leaves every field unset; they are assigned right after.
    DicomBaseAttrValue dst = new DicomBaseAttrValue();
    //shallow copy
    dst.m_dt_grp = this.m_dt_grp;
    dst.m_val_type = this.m_val_type;
    dst.m_tag = this.m_tag;
    return dst;
  }

  static private LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.attr.DicomBaseAttrValue"));
  
  /**
   * @return if it adds attribute reference as truncated
   */
  boolean addTruncatedAttr() {
    return false;
  }

  /**
   * This is used to add an Empty DT container under- any specific DT grp
   */
  void addEmptyDtVal() {
    DicomDt dt;

    // Only acts on a group with no items; a group that already holds values is left as is.
    if (m_dt_grp.getNumItems() == 0) 
    {
      dt = null;
      // Any failure while creating or reading the empty string leaves dt null instead of
      // propagating.
      try
      {
        //initializing dt_val to a valid but empty value
        dt = DicomDt.create(m_dt_grp.getDataType());
        dt.read("");
      } catch (Throwable e) {
      }
      
      //If DT is invalid then just forget about adding empty
      if (dt!=null) {
        // An empty value that fails validation is dropped, so null is added in its place.
        if (!dt.isValid())
          dt=null;
      }
      
      try
      {
        // addChild receives either a valid empty value or null; a failure here is treated as an
        // internal error.
        m_dt_grp.addChild(dt);
      } 
      catch (DicomException e)
      {
        throw new DicomAssertion("Invalid code path, " + 
                                 "cannot add to empty dt_grp", 
                                 53599);
      }
    }
  }

}
