/*
 * Represents a DICOM (group, element) tag stored as two NumberValues limited to 0..0xFFFF, with
 * ordering, hashing, hex formatting and a 4-byte little-endian wire form. valueOf is the only
 * factory, and it range-checks both parts. The nested Parser reads two unsigned shorts, its
 * listeners store them in the parser's fields, and getCompositeMessage passes them back through
 * valueOf. equals, hashCode and compareTo all work on the int values, so tags built from different
 * NumberValue types are equal when their numbers match.
 */
package oracle.ord.dicom.net.dimse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedShortParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * A DICOM data element tag: a (group, element) pair of unsigned 16-bit
 * numbers, encoded as two little endian uint16 values (PS3.5 7.1).
 */
public final class Tag implements Comparable<Tag> {
  
  private static final int MAX = 0xFFFF;
  
  private final NumberValue<?> group;
  private final NumberValue<?> element;
  
  private Tag(final NumberValue<?> group, final NumberValue<?> element) {
    this.group = group;
    this.element = element;
  }
  
  /**
   * @throws IllegalArgumentException if either number is not an unsigned
   * 16-bit value.
   */
  public static Tag valueOf(final NumberValue<?> group, final NumberValue<?> element) {
    return new Tag(toUInt16(group), toUInt16(element));
  }
  
  private static NumberValue<?> toUInt16(final NumberValue<?> v) {
    // Reading the value as a long lets out-of-range inputs be caught before narrowing: 70000 and
    // -1 are both rejected, while 65535 is accepted.
    final long l = v.getValue().longValue();
    if (l < 0 || l > MAX) throw new IllegalArgumentException("Not a uint16: " + v.getValue());
    // Whatever NumberValue type was passed in, the stored part is normalized to an IntegerValue.
    return IntegerValue.valueOf((int)l);
  }
  
  public NumberValue<?> getGroup() {
    return this.group;
  }
  
  public NumberValue<?> getElement() {
    return this.element;
  }
  
  /**
   * The tag as eight upper-case hex digits, group first (e.g. "00081195").
   */
  public String stringValue() {
    // Each part is padded to four hex digits, so group 0x0008 and element 0x1195 give "00081195".
    return String.format("%04X%04X", groupInt(), elementInt());
  }
  
  public ByteBufferSerializable getSerializable() {
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
      public Iterator<ByteBufferSerializable> getElementsToSerialize() {
        final List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
        // The cast to short keeps the low 16 bits, so values above 0x7FFF still write the correct
        // two bytes. For example, group 0x7FE0 is written as E0 7F, and 0xFFFF is written as FF
        // FF.
        ret.add(SerializationUtil.getSerializable((short)groupInt(), ByteOrder.LITTLE_ENDIAN));
        ret.add(SerializationUtil.getSerializable((short)elementInt(), ByteOrder.LITTLE_ENDIAN));
        return ret.iterator();
      }
    };
  }
  
  private int groupInt() {
    return this.group.getValue().intValue();
  }
  
  private int elementInt() {
    return this.element.getValue().intValue();
  }
  
  public int compareTo(final Tag t) {
    // The group decides the order first, so (0008,FFFF) sorts before (0010,0000).
    final int cmp = Integer.compare(groupInt(), t.groupInt());
    if (cmp != 0) return cmp;
    return Integer.compare(elementInt(), t.elementInt());
  }
  
  public boolean equals(final Object o) {
    if (!(o instanceof Tag)) return false;
    return compareTo((Tag)o) == 0;
  }
  
  public int hashCode() {
    // Because both parts fit in 16 bits, placing the group in the high half and the element in the
    // low half gives distinct tags distinct hashes; for example, (0008,0016) hashes to 0x00080016.
    return (groupInt() << 16) | elementInt();
  }
  
  public String toString() {
    return String.format("(%04X,%04X)", groupInt(), elementInt());
  }
  
  /**
   * Orders tags by group, then element.
   */
  public static class Comparator implements java.util.Comparator<Tag> {
    /**
     * There is a single shared instance, and the private constructor prevents any others; it
     * simply delegates to compareTo.
     */
    public static final Comparator instance = new Comparator();
    
    private Comparator() {}
    
    public int compare(final Tag t1, final Tag t2) {
      return t1.compareTo(t2);
    }
  }
  
  /**
   * A Parser for a {@link Tag}: 4 bytes, group then element, little endian.
   */
  public static class Parser extends AbstractCompositeParser.WithList<Tag, MessageParseException, Parser> {
    
    /**
     * Two 2-byte unsigned values, group then element.
     */
    public static final int SIZE = 4;
    
    private NumberValue<?> group = null;
    private NumberValue<?> element = null;
    
    public Parser() {
      super(getParsers());
    }
    
    /**
     * The units run in list order, so the group is read before the element, matching the wire
     * layout.
     */
    private static List<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>> getParsers() {
      final ArrayList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>> ret =
        new ArrayList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>(2);
      class GroupListener implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser> {
        public void parseEvent(final Parser parser, final NumberValue<?> message, final ByteBuffer rest) {
          // The listener writes into the Parser passed as context, not into captured state, so it
          // keeps no data of its own.
          parser.group = message;
        }
        public void parseError(final Parser parser, final SimpleParser.SimpleParseException ex) {}
      }
      ret.add(new AbstractCompositeParser.ParserUnit<>(
        new UnsignedShortParser(ByteOrder.LITTLE_ENDIAN), new GroupListener()));
      class ElementListener implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser> {
        public void parseEvent(final Parser parser, final NumberValue<?> message, final ByteBuffer rest) {
          parser.element = message;
        }
        public void parseError(final Parser parser, final SimpleParser.SimpleParseException ex) {}
      }
      ret.add(new AbstractCompositeParser.ParserUnit<>(
        new UnsignedShortParser(ByteOrder.LITTLE_ENDIAN), new ElementListener()));
      return ret;
    }
    
    protected Parser getContext() {
      return this;
    }
    
    protected Tag getCompositeMessage() throws MessageParseException {
      // Either field is still null if its listener never fired, for example when the parse stopped
      // before both shorts were read.
      if (this.group == null || this.element == null) throw
        new MessageParseException("The group and element fields must be non-null!");
      // Going through valueOf re-applies the 0..0xFFFF range check to the parsed numbers.
      return Tag.valueOf(this.group, this.element);
    }
  }
}
