/*
 * Stores DICOM person-name values. Each value is a group of up to three encodings (unibyte,
 * ideographic, phonetic) separated by '='. Each encoding holds up to five components separated by
 * '^'. Binary input is split on backslashes into PNGroup objects. Each group splits at '=' into PN
 * objects, decoding the unibyte part with the stream's replacement charset and the other parts
 * with its extended charset. Text or XML input builds a single group. Output reverses this: PN
 * renders its components, PNGroup joins the three renderings, and write joins the groups with
 * backslashes and pads the result to an even length.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.logging.Level;

import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.DicomUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DicomDtPN
  extends DicomDtString
{
  private static final byte BYTE_BACKSLASH = (byte)'\\';
  private static final byte BYTE_EQUAL = (byte)'=';
  private static final byte BYTE_CARET = (byte)'^';
  private static final char CHAR_BACKSLASH = '\\';
  private static final char CHAR_EQUAL = '=';
  private static final char CHAR_CARET = '^';
  
  public DicomDtPN()
  {
    super(16, 64);
  }
  
  /**
   * Normalises text by parsing it into a PNGroup and rendering it back, so spaces and trailing
   * separators drop out. For example, "Doe^John^^^" becomes "Doe^John" once the empty middle,
   * prefix and suffix and the two empty trailing encodings are trimmed. Parse errors from PNGroup
   * surface as runtime exceptions.
   */
  String checkValue(String value)
    throws DicomException
  {
    return new PNGroup(value).toString();
  }
  
  public String getAsString(int index)
  {
    assertValid("getAsString(index)");
    
    assertIndex(0, this.m_count - 1, index, "getAsString");
    // m_data holds PNGroup objects, not strings, so the entry is rendered again with toString on
    // every call.
    return ((PNGroup[])(PNGroup[])this.m_data)[index].toString();
  }
  
  public String[] getAsStrings()
  {
    assertValid("getAsStrings");
    
    PNGroup[] groups = (PNGroup[])(PNGroup[])this.m_data;
    String[] strings = new String[groups.length];
    for (int i = 0; i < groups.length; i++) {
      strings[i] = groups[i].toString();
    }
    return strings;
  }
  
  /**
   * Splits the raw bytes on backslash into one PNGroup per value and passes each group the
   * stream's two charsets. Only the final segment is flagged as last. An empty value still yields
   * one empty group, and a trailing backslash yields a trailing empty group.
   */
  void read(DicomInputStream stream, int length)
    throws DicomException
  {
    try
    {
      ArrayList groupList = new ArrayList();
      
      String replacementCharset = stream.getReplacementCharset();
      String extendedCharset = stream.getExtendedCharset();
      
      byte[] bytes = stream.readBytes(length);
      int segmentLength;
      // start marks the previous backslash; beginning at -1 lets the first segment start at index
      // 0.
      int start = -1;
      int end = -1;
      // values are separated by backslashes
      do
      {
        // For "A\B" the first pass finds the backslash at 1 and copies "A". The second pass finds
        // none, takes end as 3 and copies "B" flagged last. start then equals the length, and the
        // loop stops.
        end = indexOf(bytes, start + 1, 92);
        if (-1 == end) {
          end = bytes.length;
        }
        segmentLength = end - start - 1;
        if (segmentLength < 0) {
          throw new DicomAssertion("negative length value in PN", 53592);
        }
        byte[] segment = new byte[segmentLength];
        System.arraycopy(bytes, start + 1, segment, 0, segmentLength);
        boolean isLast = end == bytes.length;
        groupList.add(new PNGroup(segment, replacementCharset, extendedCharset, isLast));
        start = end;
      } while (start < bytes.length);
      this.m_count = groupList.size();
      this.m_data = new PNGroup[this.m_count];
      for (int index = 0; index < this.m_count; index++) {
        ((Object[])(Object[])this.m_data)[index] = ((PNGroup)groupList.get(index));
      }
      // The do-while adds at least one group, even for zero bytes, so this is true whenever the
      // loop completes.
      this.m_valid = (this.m_count > 0);
    }
    catch (IOException e)
    {
      // Stream failures are wrapped as a runtime exception here, whereas write throws the checked
      // DicomException.
      throw new DicomRuntimeException(e, 53480);
    }
  }
  
  /**
   * Scans forward from 'from' for the byte and returns -1 for an empty array or when there is no
   * match. read passes start + 1 with start below the length, so 'from' never exceeds the length.
   */
  private int indexOf(byte[] bytes, int from, int value)
  {
    assertNotNull(bytes);
    if (0 == bytes.length) {
      return -1;
    }
    try
    {
      int i = from;
      while ((i < bytes.length) && (bytes[i] != value)) {
        i++;
      }
      return i == bytes.length ? -1 : i;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new DicomAssertion(e, 53599);
    }
  }
  
  /**
   * Indexes at or past m_count give false. NumEntry, ByteLength, ByteOffset and VR count as
   * present for any existing value. Other fields count only when getAsString returns a non-empty
   * string, which excludes empty encodings because PN.get returns null for them.
   */
  public boolean notEmpty(int index, UserAttrTag.TAG_FIELD field)
  {
    if (index >= this.m_count) {
      return false;
    }
    switch (field)
    {
    case NumEntry: 
    case ByteLength: 
    case ByteOffset: 
    case VR: 
      return true;
    }
    String str = getAsString(index, field);
    return (null != str) && (str.length() > 0);
  }
  
  /**
   * Maps a tag field to one encoding and one component of the group at index. A component of an
   * empty encoding comes back as null rather than "". PersonName and NONE return the whole
   * rendered group, and any other field ends in an assertion.
   */
  public String getAsString(int index, UserAttrTag.TAG_FIELD field)
  {
    assertValid("getAsString(index, TAG_FIELD");
    
    assertIndex(0, this.m_count - 1, index, "getAsString");
    
    PNGroup group = ((PNGroup[])(PNGroup[])this.m_data)[index];
    switch (field)
    {
    case UnibyteFamily: 
      return group.get(PNEncoding.unibyte).get(PNComponent.FAMILY);
    case UnibyteGiven: 
      return group.get(PNEncoding.unibyte).get(PNComponent.GIVEN);
    case UnibyteMiddle: 
      return group.get(PNEncoding.unibyte).get(PNComponent.MIDDLE);
    case UnibytePrefix: 
      return group.get(PNEncoding.unibyte).get(PNComponent.PREFIX);
    case UnibyteSuffix: 
      return group.get(PNEncoding.unibyte).get(PNComponent.SUFFIX);
    case IdeographicFamily: 
      return group.get(PNEncoding.ideographic).get(PNComponent.FAMILY);
    case IdeographicGiven: 
      return group.get(PNEncoding.ideographic).get(PNComponent.GIVEN);
    case IdeographicMiddle: 
      return group.get(PNEncoding.ideographic).get(PNComponent.MIDDLE);
    case IdeographicPrefix: 
      return group.get(PNEncoding.ideographic).get(PNComponent.PREFIX);
    case IdeographicSuffix: 
      return group.get(PNEncoding.ideographic).get(PNComponent.SUFFIX);
    case PhoneticFamily: 
      return group.get(PNEncoding.phonetic).get(PNComponent.FAMILY);
    case PhoneticGiven: 
      return group.get(PNEncoding.phonetic).get(PNComponent.GIVEN);
    case PhoneticMiddle: 
      return group.get(PNEncoding.phonetic).get(PNComponent.MIDDLE);
    case PhoneticPrefix: 
      return group.get(PNEncoding.phonetic).get(PNComponent.PREFIX);
    case PhoneticSuffix: 
      return group.get(PNEncoding.phonetic).get(PNComponent.SUFFIX);
    case PersonName: 
    case NONE: 
      return group.toString();
    }
    throw new DicomAssertion("PN component not valid" + field, 53599);
  }
  
  /**
   * Replaces all data with a single group parsed from the trimmed text. PNGroup splits only on
   * '=', so a backslash here is not treated as a value separator.
   */
  public void read(String value)
    throws DicomException
  {
    invalidate();
    
    assertNotNull(value);
    
    PNGroup group = new PNGroup(value.trim());
    this.m_data = new PNGroup[] { group };
    this.m_count = 1;
    this.m_valid = true;
  }
  
  /**
   * Accepts exactly one VALUE descendant, parsed as person-name text. When there is no VALUE, it
   * reads one or more NAME descendants holding per-encoding components. Several VALUE elements are
   * rejected. Element names match in any namespace, and the result is true on every path that does
   * not throw.
   */
  public boolean read(Element element)
    throws DicomException
  {
    invalidate();
    
    assertNotNull(element);
    assertTagName(element.getLocalName(), "read(Element)");
    
    NodeList nodes = element.getElementsByTagNameNS("*", "VALUE");
    if (nodes.getLength() == 1)
    {
      read(DicomUtil.getTextNodeValue(nodes.item(0)));
    }
    else
    {
      if (nodes.getLength() > 1) {
        throw new DicomException("invalid value", 53472);
      }
      nodes = element.getElementsByTagNameNS("*", "NAME");
      if (nodes.getLength() <= 0) {
        throw new DicomException("invalid value", 53472);
      }
      PNGroup group = new PNGroup(nodes);
      this.m_data = new PNGroup[] { group };
      this.m_count = 1;
      this.m_valid = true;
    }
    return this.m_valid;
  }
  
  /**
   * Resets to one group whose three encodings are all empty, so putPNValue can then fill
   * components at index 0.
   */
  public void addPNGroup()
  {
    invalidate();
    
    PNGroup group = new PNGroup();
    this.m_data = new PNGroup[] { group };
    this.m_count = 1;
    this.m_valid = true;
  }
  
  /**
   * Sets one component of one encoding in the group at index. Names must equal the enum constants
   * exactly, for example "ideographic" and "FAMILY", and a null or empty encodingName means
   * unibyte. The bounds are checked only by Java assertions, which are off unless enabled.
   */
  public void putPNValue(int index, String encodingName, String componentName, String value)
  {
    assert (index >= 0);
    assert (index < this.m_count);
    assert (this.m_data != null);
    
    ((PNGroup[])(PNGroup[])this.m_data)[index].putPNValue(encodingName, componentName, value);
  }
  
  /**
   * Writes the NAME and VALUE elements for one group; index is not range-checked here.
   */
  void writeToXML(DicomPrintWriter writer, int index)
    throws DicomException
  {
    assertValid("write");
    ((PNGroup[])(PNGroup[])this.m_data)[index].writeToXML(writer);
  }
  
  /**
   * Writes the groups joined by backslashes, stops once length bytes are used, then pads with
   * spaces, adding one extra space when length is odd. For groups "Doe" and "Roe" with length 7,
   * it writes "Doe\Roe" and remaining is 0. The odd length then raises remaining to 1, so one
   * space is written and 8 is returned.
   */
  public int write(DicomOutputStream stream, int length)
    throws DicomException
  {
    assertNotNull(stream);
    assertValid("write");
    try
    {
      String replacementCharset = stream.getReplacementCharset();
      String extendedCharset = stream.getExtendedCharset();
      if (length < 0) {
        throw new DicomAssertion("negative length to write", 53599);
      }
      int remaining = length;
      int chunk = 0;
      for (int index = 0; (index < this.m_count) && (remaining > 0); index++)
      {
        if (index > 0)
        {
          stream.write(92);
          remaining--;
        }
        byte[] bytes = ((PNGroup[])(PNGroup[])this.m_data)[index].toBytes(replacementCharset, extendedCharset);
        chunk = remaining < bytes.length ? remaining : bytes.length;
        stream.write(bytes, 0, chunk);
        remaining -= chunk;
      }
      // written counts data and separator bytes only; padding is added to the return value
      // separately.
      int written = length - remaining;
      if (1 == (length & 0x1)) {
        remaining++;
      }
      // pad with spaces
      if (remaining > 0)
      {
        byte[] padding = new byte[remaining];
        Arrays.fill(padding, (byte)32);
        stream.write(padding);
      }
      return written + remaining;
    }
    catch (IOException e)
    {
      throw new DicomException(e, 53482);
    }
  }
  
  /**
   * Counts the unpadded encoded size: each group's bytes in the stream's charsets plus one
   * backslash between neighbours, so "Doe" and "Roe" give 7. write adds any padding on top of
   * this.
   */
  public int getByteLength(DicomOutputStream stream)
    throws DicomException
  {
    assertValid("getByteLength");
    
    String replacementCharset = stream.getReplacementCharset();
    String extendedCharset = stream.getExtendedCharset();
    
    int total = 0;
    for (int index = 0; index < this.m_count; index++)
    {
      if (index != 0) {
        total++;
      }
      byte[] bytes = ((PNGroup[])(PNGroup[])this.m_data)[index].toBytes(replacementCharset, extendedCharset);
      total += bytes.length;
    }
    return total;
  }
  
  /**
   * Compares single-valued instances only, by their rendered strings. The result is 0 for equal
   * strings and 1 otherwise, so it tells equality only.
   */
  public int compareTo(Object obj)
  {
    assertNotNull(obj);
    DicomDtPN other = (DicomDtPN)obj;
    if ((getNumEntry() != 1) || (other.getNumEntry() != 1)) {
      throw new DicomAssertion("comparing non-scalar DTs", 53592);
    }
    return getAsString(0).equals(other.getAsString(0)) ? 0 : 1;
  }
  
  /**
   * Returns a new array with the given groups first and this instance's groups after them; neither
   * input array is modified.
   */
  PNGroup[] _merge(PNGroup[] groups)
  {
    PNGroup[] ownGroups = (PNGroup[])(PNGroup[])this.m_data;
    
    PNGroup[] merged = new PNGroup[groups.length + ownGroups.length];
    System.arraycopy(groups, 0, merged, 0, groups.length);
    System.arraycopy(ownGroups, 0, merged, groups.length, ownGroups.length);
    return merged;
  }
  
  /**
   * Appends dt's groups after this instance's own, because the own groups are passed into
   * dt._merge, which places them first. Returns false without change when either side is invalid
   * or the dt types differ. A failed cast is logged and raised as an assertion.
   */
  public boolean merge(DicomDt dt)
  {
    try
    {
      if ((!this.m_valid) || (!dt.isValid()) || (this.m_dtType != dt.getDtType())) {
        return false;
      }
      PNGroup[] ownGroups = (PNGroup[])(PNGroup[])this.m_data;
      PNGroup[] merged = ((DicomDtPN)dt)._merge(ownGroups);
      
      this.m_data = merged;
      this.m_count = merged.length;
      return true;
    }
    catch (ClassCastException e)
    {
      s_log.logp(Level.FINEST, getDtClass(), "merge()", "ClassCastException: ", e);
      throw new DicomAssertion(e, 53592);
    }
  }
  
  /**
   * One encoding of a name: a map that holds all five components (absent ones as ""), plus an
   * empty flag. The flag stays true until a non-empty component arrives, and get and toString
   * consult it before the map.
   */
  private class PN
  {
    DicomDtPN.PNEncoding encoding;
    boolean empty;
    EnumMap<DicomDtPN.PNComponent, String> components;
    
    PN(DicomDtPN.PNEncoding encoding)
    {
      assertNotNull(encoding);
      
      this.encoding = encoding;
      this.empty = true;
      this.components = new EnumMap(DicomDtPN.PNComponent.class);
      for (DicomDtPN.PNComponent component : DicomDtPN.PNComponent.values()) {
        this.components.put(component, "");
      }
    }
    
    /**
     * Parses one encoding's text, dropping the leading '=' that PNGroup leaves on the ideographic
     * and phonetic parts. The split keeps trailing empty parts, so "Doe^John^" gives three parts,
     * and more than five parts is an error. Components are stored trimmed, and any part whose raw
     * length is above zero clears the empty flag.
     */
    PN(String value, DicomDtPN.PNEncoding encoding)
    {
      assertNotNull(value);
      assertNotNull(encoding);
      
      this.encoding = encoding;
      
      value = value.trim();
      // The length is checked on the trimmed text before any leading '=' is removed.
      checkDefaultLength(value.length());
      if ((value.length() > 0) && (value.charAt(0) == '=')) {
        value = value.substring(1);
      }
      this.empty = true;
      this.components = new EnumMap(DicomDtPN.PNComponent.class);
      String[] parts = value.split("\\^", -1);
      int count = parts.length;
      if (count > 5) {
        throw new DicomRuntimeException("invalid value", 53472);
      }
      for (DicomDtPN.PNComponent component : DicomDtPN.PNComponent.values()) {
        if (component.ordinal() < count)
        {
          this.components.put(component, parts[component.ordinal()].trim());
          if (parts[component.ordinal()].length() > 0) {
            this.empty = false;
          }
        }
        else
        {
          this.components.put(component, "");
        }
      }
    }
    
    /**
     * Returns null, not "", for every component of an empty encoding; notEmpty and getAsString use
     * this to detect an absent encoding.
     */
    String get(DicomDtPN.PNComponent component)
    {
      return this.empty ? null : (String)this.components.get(component);
    }
    
    /**
     * Reads component child elements whose local names must equal a constant such as FAMILY; an
     * unknown name makes valueOf fail and is rethrown as an invalid component. Text is trimmed and
     * may not contain '=' or '^', since either would break the rendered form. Non-element children
     * are skipped. The length check runs on the rendered string, so it includes the leading '=' of
     * non-unibyte encodings.
     */
    PN(Element element, DicomDtPN.PNEncoding encoding)
    {
      try
      {
        assertNotNull(element);
        assertNotNull(encoding);
        
        this.encoding = encoding;
        this.empty = true;
        this.components = new EnumMap(DicomDtPN.PNComponent.class);
        DicomDtPN.PNComponent[] allComponents = DicomDtPN.PNComponent.values();
        for (int i = 0; i < allComponents.length; i++) {
          this.components.put(allComponents[i], "");
        }
        Node child = element.getFirstChild();
        while (null != child)
        {
          if (child.getNodeType() == 1)
          {
            Element childElement = (Element)child;
            String name = childElement.getLocalName();
            String text = DicomUtil.getTextNodeValue(childElement).trim();
            if ((text.indexOf(61) != -1) || (text.indexOf(94) != -1)) {
              throw new DicomRuntimeException("illegal character", 53476);
            }
            this.components.put(DicomDtPN.PNComponent.valueOf(name), text);
            if (text.length() > 0) {
              this.empty = false;
            }
          }
          child = child.getNextSibling();
        }
        checkDefaultLength(toString().length());
      }
      catch (IllegalArgumentException e)
      {
        throw new DicomRuntimeException("PN component not valid", e, 53472);
      }
    }
    
    /**
     * Rejects '=' and '^', then stores the value. Storing "" leaves the empty flag unchanged, so
     * this method cannot mark an encoding empty again.
     */
    void putComponentValue(String componentName, String value)
    {
      try
      {
        if ((value.indexOf(61) != -1) || (value.indexOf(94) != -1)) {
          throw new DicomRuntimeException("illegal character", 53476);
        }
        DicomDtPN.PNComponent component = DicomDtPN.PNComponent.valueOf(DicomDtPN.PNComponent.class, componentName);
        this.components.put(component, value);
        if (value.length() > 0) {
          this.empty = false;
        }
      }
      catch (IllegalArgumentException e)
      {
        throw new DicomRuntimeException("PN component not valid", e, 53472);
      }
    }
    
    boolean isEmpty()
    {
      return this.empty;
    }
    
    /**
     * Emits one child element per non-empty component, named after its constant, which is the form
     * PN(Element) reads back.
     */
    void writeToXML(DicomPrintWriter writer)
    {
      for (DicomDtPN.PNComponent component : DicomDtPN.PNComponent.values())
      {
        String value = (String)this.components.get(component);
        String name = component.toString();
        if ((null != value) && (!"".equals(value)))
        {
          writer.printStartElement(name, true);
          writer.printTextValue(value, true);
          writer.printEndElementLn(name);
        }
      }
    }
    
    /**
     * Joins the components with '^', removes trailing separators, and prefixes '=' for ideographic
     * and phonetic. With FAMILY "Doe" and GIVEN "John", the loop builds "Doe^John^^^^" and
     * trimming gives "Doe^John". An empty phonetic encoding renders as just "=". The EnumMap
     * iterates in constant order, which fixes each component's position.
     */
    public String toString()
    {
      String result;
      if (this.encoding == DicomDtPN.PNEncoding.unibyte) {
        result = "";
      } else {
        result = "=";
      }
      if (this.empty) {
        return result;
      }
      for (String value : this.components.values()) {
        result = result + value + "^";
      }
      // drop trailing carets
      int end = result.length() - 1;
      while ((end >= 0) && ('^' == result.charAt(end))) {
        end--;
      }
      // The "" fallback is reached only for unibyte, where no leading '=' stops the trim.
      return end >= 0 ? result.substring(0, end + 1) : "";
    }
    
    /**
     * Encodes the rendered form, including any leading '=', in the given charset; an unknown
     * charset name becomes an assertion.
     */
    byte[] toBytes(String charset)
    {
      try
      {
        return toString().getBytes(charset);
      }
      catch (UnsupportedEncodingException e)
      {
        throw new DicomAssertion(e, 53592);
      }
    }
  }
  
  /**
   * One value between backslashes: a map from each of the three encodings to its PN, fully
   * populated by every constructor.
   */
  private class PNGroup
  {
    EnumMap<DicomDtPN.PNEncoding, DicomDtPN.PN> encodings;
    
    /**
     * Splits text at '=' into up to three parts, one per encoding in constant order; each part
     * after the first keeps its leading '=', which PN strips. For "A^B=C", the unibyte scan stops
     * at index 3 and gives "A^B". The ideographic scan runs from 4 to the end and gives "=C". The
     * phonetic pass finds start equal to the length and makes an empty PN.
     */
    PNGroup(String value)
    {
      assertNotNull(value);
      
      this.encodings = new EnumMap(DicomDtPN.PNEncoding.class);
      int length = value.length();
      int start = -1;
      int end = start + 1;
      
      char[] chars = value.toCharArray();
      for (DicomDtPN.PNEncoding encoding : DicomDtPN.PNEncoding.values())
      {
        end = start + 1;
        while ((end < length) &&
          ('=' != chars[end])) {
          end++;
        }
        DicomDtPN.PN pn;
        // A span of 1 is either nothing before a leading '=' or a lone '=' between two separators,
        // so it becomes an empty PN.
        if ((start < length) && (end - start > 1))
        {
          // start is -1 only on the first pass, where there is no preceding '='; moving it to 0
          // makes the part begin at the first character.
          if (start == -1) {
            start = 0;
          }
          String part = new String(chars, start, end - start);
          pn = new PN(part, encoding);
        }
        else
        {
          pn = new PN(encoding);
        }
        start = end;
        this.encodings.put(encoding, pn);
      }
      // Three encodings need at most two '=', so if a third '=' exists, end stops on it and the
      // value is rejected.
      if (end < length)
      {
        DicomDt.s_log.finer("too many ='s in PN");
        throw new DicomRuntimeException("too many ='s in PN", 53472);
      }
    }
    
    /**
     * Uses the same split as the text constructor but on raw bytes. The unibyte part is decoded
     * with replacementCharset and the others with extendedCharset, so each encoding can use its
     * own character set. The length check counts decoded characters before PN trims them.
     */
    PNGroup(byte[] bytes, String replacementCharset, String extendedCharset, boolean isLast)
    {
      try
      {
        assertNotNull(bytes);
        
        this.encodings = new EnumMap(DicomDtPN.PNEncoding.class);
        int length = bytes.length;
        int start = -1;
        int end = start + 1;
        for (DicomDtPN.PNEncoding encoding : DicomDtPN.PNEncoding.values())
        {
          end = start + 1;
          while ((end < length) && (61 != bytes[end])) {
            end++;
          }
          DicomDtPN.PN pn;
          if ((start < length) && (end - start > 1))
          {
            if (start == -1) {
              start = 0;
            }
            String charset = encoding == DicomDtPN.PNEncoding.unibyte ? replacementCharset : extendedCharset;
            
            String part = new String(bytes, start, end - start, charset);
            // the last value may carry a padding byte
            if ((isLast) && (end == length)) {
              checkDefaultLength(part.length() - 1);
            } else {
              checkDefaultLength(part.length());
            }
            pn = new PN(part, encoding);
          }
          else
          {
            pn = new PN(encoding);
          }
          start = end;
          this.encodings.put(encoding, pn);
        }
        if (end < length)
        {
          DicomDt.s_log.finer("too many ='s in PN");
          throw new DicomRuntimeException("too many ='s in PN", 53472);
        }
      }
      catch (UnsupportedEncodingException e)
      {
        throw new DicomAssertion(e, 53592);
      }
    }
    
    /**
     * Builds a group in which all three encodings are empty.
     */
    PNGroup()
    {
      this.encodings = new EnumMap(DicomDtPN.PNEncoding.class);
      for (DicomDtPN.PNEncoding encoding : DicomDtPN.PNEncoding.values()) {
        this.encodings.put(encoding, new PN(encoding));
      }
    }
    
    /**
     * Starts from three empty encodings and fills one per NAME element, chosen by its type
     * attribute. A missing or blank type means unibyte; otherwise the type must be an exact
     * constant name such as "phonetic". A later element with the same type replaces an earlier
     * one.
     */
    PNGroup(NodeList nodes)
    {
      try
      {
        assertNotNull(nodes);
        
        this.encodings = new EnumMap(DicomDtPN.PNEncoding.class);
        for (DicomDtPN.PNEncoding encoding : DicomDtPN.PNEncoding.values()) {
          this.encodings.put(encoding, new PN(encoding));
        }
        int length = nodes.getLength();
        for (int i = 0; i < length; i++)
        {
          Element element = (Element)nodes.item(i);
          String type = element.getAttribute("type");
          DicomDtPN.PNEncoding encoding = DicomDtPN.PNEncoding.unibyte;
          if ((null != type) && (!"".equals(type))) {
            encoding = DicomDtPN.PNEncoding.valueOf(DicomDtPN.PNEncoding.class, type);
          }
          DicomDtPN.PN pn = new PN(element, encoding);
          
          this.encodings.put(encoding, pn);
        }
      }
      catch (IllegalArgumentException e)
      {
        throw new DicomRuntimeException("PN Encoding  not valid", e, 53472);
      }
    }
    
    PN get(DicomDtPN.PNEncoding encoding)
    {
      return this.encodings.get(encoding);
    }
    
    void putPNValue(String encodingName, String componentName, String value)
    {
      try
      {
        DicomDtPN.PNEncoding encoding = DicomDtPN.PNEncoding.unibyte;
        if ((null != encodingName) && (encodingName.length() > 0)) {
          encoding = DicomDtPN.PNEncoding.valueOf(DicomDtPN.PNEncoding.class, encodingName);
        }
        this.encodings.get(encoding).putComponentValue(componentName, value.trim());
      }
      catch (IllegalArgumentException e)
      {
        throw new DicomRuntimeException("PN encoding not valid", e, 53472);
      }
    }
    
    /**
     * Concatenates the three renderings in encoding order and drops trailing '=', so absent
     * trailing encodings leave no separator. "Doe" with empty ideographic and phonetic gives
     * "Doe==" and then "Doe", while a phonetic "=P" keeps both separators: "Doe==P".
     */
    public String toString()
    {
      String str = "";
      for (PN pn : this.encodings.values()) {
        str = str + pn.toString();
      }
      // drop trailing equal signs
      int i = str.length() - 1;
      while ((i >= 0) && ('=' == str.charAt(i))) {
        i--;
      }
      return i >= 0 ? str.substring(0, i + 1) : "";
    }
    
    /**
     * Always writes the unibyte NAME element. The ideographic element is written when it or the
     * phonetic encoding has content, and the phonetic element only when it is non-empty, the same
     * positional rule toBytes follows. The full rendered string follows as VALUE.
     */
    void writeToXML(DicomPrintWriter writer)
    {
      DicomDtPN.PNEncoding encoding = DicomDtPN.PNEncoding.unibyte;
      writer.printStartElement("NAME", false);
      writer.printAttribute("type", encoding.toString(), false);
      writer.printStartElementLn(null, true);
      this.encodings.get(encoding).writeToXML(writer);
      writer.printEndElementLn("NAME");
      
      encoding = DicomDtPN.PNEncoding.ideographic;
      boolean ideographicEmpty = this.encodings.get(encoding).isEmpty();
      
      DicomDtPN.PNEncoding phonetic = DicomDtPN.PNEncoding.phonetic;
      boolean phoneticEmpty = this.encodings.get(phonetic).isEmpty();
      if ((!ideographicEmpty) || (!phoneticEmpty))
      {
        writer.printStartElement("NAME", false);
        writer.printAttribute("type", encoding.toString(), false);
        writer.printStartElementLn(null, true);
        this.encodings.get(encoding).writeToXML(writer);
        writer.printEndElementLn("NAME");
      }
      if (!phoneticEmpty)
      {
        writer.printStartElement("NAME", false);
        writer.printAttribute("type", phonetic.toString(), false);
        writer.printStartElementLn(null, true);
        this.encodings.get(phonetic).writeToXML(writer);
        writer.printEndElementLn("NAME");
      }
      writer.printStartElement("VALUE", true);
      writer.printTextValue(toString(), true);
      writer.printEndElementLn("VALUE");
    }
    
    /**
     * Encodes each encoding in its own charset and concatenates the results. The ideographic
     * bytes, even a bare "=", are kept whenever phonetic content follows, so the phonetic part
     * stays third. For example, "Doe" with an empty ideographic encoding and phonetic "=P" gives 3
     * + 1 + 2 bytes, "Doe==P".
     */
    byte[] toBytes(String replacementCharset, String extendedCharset)
    {
      byte[] unibyteBytes = this.encodings.get(DicomDtPN.PNEncoding.unibyte).toBytes(replacementCharset);
      byte[] ideographicBytes = this.encodings.get(DicomDtPN.PNEncoding.ideographic).toBytes(extendedCharset);
      byte[] phoneticBytes = this.encodings.get(DicomDtPN.PNEncoding.phonetic).toBytes(extendedCharset);
      
      // an empty non-unibyte group is just "=", so length 1 means nothing to write
      boolean hasUnibyte = unibyteBytes.length > 0;
      boolean hasPhonetic = phoneticBytes.length > 1;
      boolean hasIdeographic = (ideographicBytes.length > 1) || (hasPhonetic);
      
      int length = unibyteBytes.length;
      if (hasIdeographic) {
        length += ideographicBytes.length;
      }
      if (hasPhonetic) {
        length += phoneticBytes.length;
      }
      byte[] result = new byte[length];
      int offset = 0;
      if (hasUnibyte)
      {
        System.arraycopy(unibyteBytes, 0, result, offset, unibyteBytes.length);
        offset += unibyteBytes.length;
      }
      if (hasIdeographic)
      {
        System.arraycopy(ideographicBytes, 0, result, offset, ideographicBytes.length);
        offset += ideographicBytes.length;
      }
      if (hasPhonetic) {
        System.arraycopy(phoneticBytes, 0, result, offset, phoneticBytes.length);
      }
      return result;
    }
  }
  
  /**
   * Constant order is the order of the '='-separated parts and of rendering.
   */
  private static enum PNEncoding
  {
    unibyte,  ideographic,  phonetic;
    
    private PNEncoding() {}
  }
  
  /**
   * Constant order gives each component's '^' position.
   */
  private static enum PNComponent
  {
    FAMILY,  GIVEN,  MIDDLE,  PREFIX,  SUFFIX;
    
    private PNComponent() {}
  }
}
