package oracle.ord.dicom.net.dimse;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

import oracle.ord.dicom.net.dimse.dataset.Element;
import oracle.ord.dicom.net.dimse.vr.UL;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.set.ImmutableSet;

/**
 * Represents any Command Set.
 * 
 * A CommandSet is just a collection of {@link SetElement}s.  The Command Set
 * implementation asserts that no two elements with the same tag can appear.
 * 
 */
public class CommandSet {
  
  private static final Tag CommandGroupLengthTag = CommandTag.CommandGroupLength.toTag();
  
  private final TreeMap<Tag, SetElement<CommandTag, ?, ?>> elements;
  
  /**
   * A Parser for {@link CommandSet}.
   * 
   */
  public static class Parser extends AbstractCompositeParser<CommandSet, MessageParseException, Parser> {
    
    private NumberValue<?> commandGroupLength = null;
    private NumberValue<?> remaining = null;
    private final TreeMap<Tag, SetElement<CommandTag, ?, ?>> elements =
      new TreeMap<Tag, SetElement<CommandTag, ?, ?>>(Tag.Comparator.instance);
    private boolean done = false;
    private boolean ready = true;
    
    private static class CommandElementListener implements ParseListener<SetElement<CommandTag, ?, ?>, MessageParseException, Parser> {
      private static final CommandElementListener instance = new CommandElementListener();
      
      public void parseEvent(final Parser parser, final SetElement<CommandTag, ?, ?> message, final ByteBuffer rest) {
        final boolean first = parser.commandGroupLength == null;
        if (first) {
          setCommandGroupLength(parser, message);
        }
        final Tag tag = getTag(message);
        if (parser.elements.containsKey(tag)) throw new IllegalArgumentException(
          "The CommandSet already contains the key: " + tag.toString());
        parser.elements.put(tag, message);
        if (!first) {
          final NumberValue<?> length =
            NumberUtil.add(message.getLength(), Element.Parser.HEADER_SIZE);
          final int cmp = NumberCompare.compare(parser.remaining, length);
          if (cmp < 0) throw new IllegalArgumentException("Length mismatch!");
          parser.remaining = NumberUtil.subtract(parser.remaining, length);
          if (cmp == 0) {
            parser.done = true;
          }
        }
        // Signal that this parser is "ready"--i.e., it has consumed the last
        // item parsed from it.
        parser.ready = true;
      }
      
      public void parseError(final Parser parser, final MessageParseException ex) {
      }
      
      private static void setCommandGroupLength(final Parser parser, final SetElement<CommandTag, ?, ?> message) {
        if (message == null || message.getTag() != CommandTag.CommandGroupLength) throw
          new IllegalArgumentException("Invalid group length!");
        final Element.UL<CommandTag> lengthElem = (Element.UL<CommandTag>)message;
        final List<NumberValue<?>> values = lengthElem.getValue().getValues();
        if (values.size() != 1) throw new IllegalArgumentException("VM should be 1 for group length!");
        final NumberValue<?> ret = values.iterator().next();
        if (NumberUtil.isNegative(ret) || NumberUtil.isOdd(ret)) throw
          new IllegalArgumentException("Group length is negative or odd!");
        parser.commandGroupLength = ret;
        parser.remaining = ret;
      }
      
      private static Tag getTag(final SetElement<CommandTag, ?, ?> c) {
        try {
          return c.getTag().toTag();
        } catch (Exception e) {
          return c.getErrorTag();
        }
      }
    }
    
    protected Parser getContext() {
      return this;
    }
    
    protected CommandSet getCompositeMessage() throws MessageParseException {
      if (!this.done) throw new IllegalStateException();
      return new CommandSet(this.elements);
    }
    
    protected boolean hasNextParser() {
      return !this.done;
    }
    
    protected AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser> getNextParser() {
      if (!this.hasNextParser()) throw new NoSuchElementException();
      if (!this.ready) throw new IllegalStateException();
      return new AbstractCompositeParser.ParserUnit<>(
        Element.Parser.newInstance(CommandTag.factory), CommandElementListener.instance);
    }
  }
  
  private CommandSet(final TreeMap<Tag, SetElement<CommandTag, ?, ?>> elements) {
    this.elements = elements;
  }
  
  public static CommandSet newInstanceWithLength(final Set<SetElement<CommandTag, ?, ?>> elements) {
    final TreeMap<Tag, SetElement<CommandTag, ?, ?>> ret =
      new TreeMap<Tag, SetElement<CommandTag, ?, ?>>(Tag.Comparator.instance);
    final Iterator<SetElement<CommandTag, ?, ?>> iter = elements.iterator();
    NumberValue<?> size = LongValue.valueOf(0L);
    while (iter.hasNext()) {
      final SetElement<CommandTag, ?, ?> e = iter.next();
      final Tag t;
      if (e.isWellFormed()) {
        t = e.getTag().toTag();
      } else {
        t = e.getErrorTag();
      }
      if (CommandGroupLengthTag.equals(t)) continue;
      size = NumberUtil.add(size, e.byteLength());
      ret.put(t, e);
    }
    final SetElement<CommandTag, ?, ?> commandGroupLength =
      Element.UL.newInstance(
        CommandTag.CommandGroupLength,
        UL.newInstance(size));
    ret.put(CommandGroupLengthTag, commandGroupLength);
    return new CommandSet(ret);
  }
  
  /**
   * Gets the {@link SetElement} from this CommandSet with
   * the requested {@link Tag}
   * 
   * @param t The Tag
   * @return The SetElement found in this CommandSet, or
   * <code>null</code> if one was not found.
   */
  public SetElement<CommandTag, ?, ?> getElementForTag(final CommandTag t) {
    return this.getElementForTag(t.toTag());
  }
  
  /**
   * Gets the {@link SetElement} from this CommandSet with
   * the requested {@link Tag}
   * 
   * @param t The Tag
   * @return The SetElement found in this CommandSet, or
   * <code>null</code> if one was not found.
   */
  public SetElement<CommandTag, ?, ?> getElementForTag(final Tag t) {
    return this.elements.get(t);
  }
  
  /**
   * Gets the Tags for all elements in this CommandSet
   * 
   * @return The Tags for all elements in this CommandSet
   */
  public Set<Tag> getTags() {
    return new ImmutableSet<Tag>(this.elements.keySet());
  }
  
  public String toString() {
    return this.toString(null);
  }
  
  /**
   * 
   * @param type The type (e.g., "Command Set", "Data Set", "File MetaHeader",
   * etc.) for whom the toString() is being called.
   * @return A string listing the elements of this CommandSet.
   */
  public String toString(final String type) {
    final StringBuilder ret = new StringBuilder();
    final Iterator<SetElement<CommandTag, ?, ?>> iter = this.elements.values().iterator();
    String sep = type == null ? "" : type + " | ";
    ret.append("[ ");
    while (iter.hasNext()) {
      ret.append(sep);
      ret.append(iter.next().toString());
      sep = " | ";
    }
    ret.append(" ]");
    return ret.toString();
  }
  
  /**
   * The bytelength of a CommandSet, computed from its CommandGroupLength
   * element plus the length of that element itself.
   * 
   * If the CommandGroupLength element is missing or is not a UL element
   * with a single value, it will throw an
   * {@link UnsupportedOperationException}.
   */
  public NumberValue<?> byteLength() {
    NumberValue<?> commandGroupLength = this.getCommandGroupLength();
    if (commandGroupLength == null) throw new UnsupportedOperationException();
    return commandGroupLength;
  }
  
  private NumberValue<?> getCommandGroupLength() {
    if (!this.elements.containsKey(CommandGroupLengthTag)) {
      return null;
    }
    final SetElement<CommandTag, ?, ?> e = this.elements.get(CommandGroupLengthTag);
    if (!(e instanceof Element.UL<?>)) {
      return null;
    }
    final Element.UL<CommandTag> groupLengthElement = (Element.UL<CommandTag>)e;
    final List<NumberValue<?>> l = groupLengthElement.getValue().getValues();
    if (l.size() != 1) {
      return null;
    }
    final NumberValue<?> groupLength =
      l.get(0);
    return NumberUtil.add(groupLength, groupLengthElement.byteLength());
  }
  
  private final CommandSet thisValue = this;
  
  private final LazyValue<Boolean> isCanonical =
    new LazyValue<Boolean>() {
      public Boolean get() {
        final Iterator<SetElement<CommandTag, ?, ?>>  iter =
          CommandSet.this.elements.values().iterator();
        while (iter.hasNext()) {
          final SetElement<CommandTag, ?, ?> e = iter.next();
          if (!e.isCanonical()) return false;
        }
        return true;
      }
    };
  
  /**
   * Whether every element of this CommandSet is in canonical form.
   */
  public boolean isCanonical() {
    return this.isCanonical.force();
  }
  
  private final LazyValue<CommandSet> canonicalForm =
    new LazyValue<CommandSet>() {
      public CommandSet get() {
        if (CommandSet.this.isCanonical()) return CommandSet.this.thisValue;
        final TreeMap<Tag, SetElement<CommandTag, ?, ?>> ret =
          new TreeMap<Tag, SetElement<CommandTag, ?, ?>>(Tag.Comparator.instance);
        final Iterator<Map.Entry<Tag, SetElement<CommandTag, ?, ?>>> iter =
          CommandSet.this.elements.entrySet().iterator();
        NumberValue<?> length = LongValue.valueOf(0L);
        while (iter.hasNext()) {
          final Map.Entry<Tag, SetElement<CommandTag, ?, ?>> entry = iter.next();
          final SetElement<CommandTag, ?, ?> canon = entry.getValue().canonize();
          length = NumberUtil.add(length, canon.byteLength());
          ret.put(entry.getKey(), canon);
        }
        if (ret.containsKey(CommandGroupLengthTag)) {
          // Check any extant CommandGroupLength element against the length
          // of the canonized elements
          final SetElement<CommandTag, ?, ?> e = ret.get(CommandGroupLengthTag);
          if (!(e instanceof Element.UL<?>)) {
            throw new IllegalStateException();
          }
          final Element.UL<CommandTag> groupLengthElement = (Element.UL<CommandTag>)e;
          length = NumberUtil.subtract(length, groupLengthElement.byteLength());
          final List<NumberValue<?>> l = groupLengthElement.getValue().getValues();
          if (l.size() != 1) {
            throw new IllegalStateException();
          }
          final NumberValue<?> groupLength =
            l.get(0);
          if (NumberCompare.compare(length, groupLength) != 0) {
            // Remove the group length tag and add a new element reporting
            // the correct length
            ret.remove(CommandGroupLengthTag);
            final UL ul = UL.newInstance(Collections.singletonList(length));
            final Element.UL<CommandTag> newGroupLengthElement = 
              Element.UL.newInstance(CommandTag.CommandGroupLength, ul);
            ret.put(CommandTag.CommandGroupLength.toTag(), newGroupLengthElement);
          }
        }
        
        return new CommandSet(ret);
      }
    };
  
  public CommandSet canonize() {
    return this.canonicalForm.force();
  }

  public ByteBufferSerializable getSerializable() {
    return
      new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
        
        public Iterator<ByteBufferSerializable> getElementsToSerialize() {
          final List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
          final Iterator<SetElement<CommandTag, ?, ?>> iter =
            CommandSet.this.elements.values().iterator();
          while (iter.hasNext()) {
            ret.add(iter.next().getSerializable());
          }
          return ret.iterator();
        }
      };
  }
}
