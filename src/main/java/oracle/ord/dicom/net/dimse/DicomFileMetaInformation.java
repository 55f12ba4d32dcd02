/*
 * Writes and reads the header block that comes before a DICOM data set in a file: a 128-byte
 * preamble, the four ASCII bytes DICM, and the group 0002 elements in explicit VR little endian
 * form. The outer class holds four UIDs and a version and turns them into an ordered list of
 * serializable pieces, with the group length computed from the padded UID sizes. The nested Parser
 * is a state machine. A fixed header sequence runs first. Each element is then read as tag, VR,
 * optional two-byte spacer, value length and value, with small listener classes writing into the
 * parser's fields and getNextParser choosing the next unit from which of those fields are set. A
 * byte budget taken from the group length decides when the element loop stops, and the result is
 * built only once all five values have been seen.
 */
package oracle.ord.dicom.net.dimse;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
import oracle.ord.dicom.net.datatype.LongString;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.message.MessageDataPlaceholder;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.lazy.LazyValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberCompare;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.number.ShortValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.NullParseListener;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.ParserUtil;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedIntegerParser;
import oracle.ord.dicom.util.parsing.UnsignedShortParser;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/** This class represents a part 10 compliant DICOM File Meta Information class, which contains
  * meta information about another DICOM object.
*/
public class DicomFileMetaInformation {

  /**
   * Size of the preamble in bytes; it is written as placeholder bytes and the parser skips it
   * without reading its contents.
   */
  private static final int FILE_PREAMBLE_LENGTH = 128;
  /**
   * Four-character marker after the preamble; DicomPrefixListener rejects input whose marker does
   * not compare equal to it.
   */
  private static final LongString DICOM_PREFIX = 
    new LongString("DICM", Constants.US_ASCII, 4);
  /**
   * Default version used by newInstance; 256 written as a little-endian short gives the bytes 0x00
   * then 0x01.
   */
  private static final NumberValue<?> VERSION = 
    ShortValue.valueOf((short)256);
  /**
   * Group number of every element in FileMetaTag; the parser also checks for group 2 to tell
   * whether the next tag still belongs to the meta block.
   */
  private static final NumberValue<?> group = IntegerValue.valueOf(2);

  /**
   * Known group 0002 elements, each with the VR written for it; the parser skips tags outside this
   * set instead of storing them.
   */
  private enum FileMetaTag {
    FileMetaInformationGroupLength(
        Tag.valueOf(group, IntegerValue.valueOf(0)), VR.UL), 
    FileMetaInformationVersion(Tag.valueOf(group, IntegerValue.valueOf(1)),
        VR.OB),
    MediaStorageSOPClassUID(Tag.valueOf(group, IntegerValue.valueOf(2)),
        VR.UI),
    MediaStorageSOPInstanceUID(Tag.valueOf(group, IntegerValue.valueOf(3)),
        VR.UI),
    TransferSyntaxUID(Tag.valueOf(group, IntegerValue.valueOf(16)), VR.UI),
    ImplementationClassUID(
        Tag.valueOf(group, IntegerValue.valueOf(18)), VR.UI);

    private final Tag tag;
    private final VR vr;

    /**
     * Reverse lookup from tag to constant, ordered by Tag.Comparator, so tags that this comparator
     * counts as equal map to the same constant.
     */
    private static final TreeMap<Tag, FileMetaTag> valueMap = 
      new TreeMap<Tag,FileMetaTag>(Tag.Comparator.instance);

    static {
      // The map is filled in a static block rather than in the constructor because an enum
      // constructor cannot refer to the enum's own non-constant static fields.
      class Registrar {
        public void put(FileMetaTag t) { valueMap.put(t.tag, t); }
      }

      Registrar registrar = new Registrar();
      registrar.put(FileMetaInformationGroupLength);
      registrar.put(FileMetaInformationVersion);
      registrar.put(MediaStorageSOPClassUID);
      registrar.put(MediaStorageSOPInstanceUID);
      registrar.put(TransferSyntaxUID);
      registrar.put(ImplementationClassUID);
    }

    FileMetaTag(Tag tag, VR vr) {
      this.tag = tag;
      this.vr = vr;
    }

    /**
     * Returns null for any unregistered tag, and callers treat null as an unknown element.
     */
    private static FileMetaTag valueOf(Tag t) { return valueMap.get(t); }
  }

  private final NumericUID sopClassUID;
  private final NumericUID sopInstanceUID;
  private final TransferSyntax tsUID;
  private final ImplementationClassUID icUID;
  private final NumberValue<?> version;

  private DicomFileMetaInformation(
      NumericUID sopClassUID, NumericUID sopInstanceUID,
      TransferSyntax tsUID, ImplementationClassUID icUID,
      NumberValue<?> version) {

    // Every UID passes through canonize, both for newInstance and for values the Parser has read.
    this.sopClassUID = sopClassUID.canonize();
    this.sopInstanceUID = sopInstanceUID.canonize();
    this.tsUID = tsUID.canonize();
    this.icUID = icUID.canonize();
    this.version = version;

  }

  /**
   * Supplies the default VERSION; only the Parser passes in a version read from input.
   */
  public static DicomFileMetaInformation newInstance(
      NumericUID sopClassUID, NumericUID sopInstanceUID,
      TransferSyntax tsUID, ImplementationClassUID icUID) {
    return
      new DicomFileMetaInformation(
          sopClassUID, sopInstanceUID, tsUID, icUID, VERSION);
  }

  public NumericUID getSopClass() { return sopClassUID; }
  public NumericUID getSopInstance() { return sopInstanceUID; }
  public TransferSyntax getTransferSyntax() { return tsUID; }
  public ImplementationClassUID getImplementationClass() { return icUID; }
  public NumberValue<?> getVersion() { return version; }

  /**
   * Each call to getElementsToSerialize builds a new list from the current fields, in the order
   * the Parser expects to read the pieces.
   */
  public ByteBufferSerializable getSerializable() {
    return
      new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {

        @Override
        public Iterator<ByteBufferSerializable> getElementsToSerialize() {
          // Each element is a tag, a two-letter VR, then a length. UL and UI use a 2-byte length;
          // OB uses a 2-byte zero spacer followed by a 4-byte length. This matches the parser's
          // spacer and UnsignedIntegerParser branch.
          List<ByteBufferSerializable> ret = 
            new LinkedList<ByteBufferSerializable>();

          // Add the preamble
          ret.add(SerializationUtil.getPlaceholder(FILE_PREAMBLE_LENGTH));

          // Add the DICM prefix
          ret.add(DICOM_PREFIX.getSerializable());

          // Add the group length tag
          ret.add(FileMetaTag.FileMetaInformationGroupLength.tag.getSerializable());

          // Add the group length ul
          ret.add(getSerializable(FileMetaTag.FileMetaInformationGroupLength.vr));

          // Add the group length ul size
          ret.add(SerializationUtil.getSerializable((short)4, ByteOrder.LITTLE_ENDIAN));

          // Add the group length value
          ret.add(
              SerializationUtil.getSerializable(
                getGroupLength(), ByteOrder.LITTLE_ENDIAN));

          // Add the version tag
          ret.add(FileMetaTag.FileMetaInformationVersion.tag.getSerializable());

          // Add the version OB and its two reserved bytes (0000H)
          ret.add(getSerializable(FileMetaTag.FileMetaInformationVersion.vr));
          ret.add(SerializationUtil.getSerializable((short)0, ByteOrder.LITTLE_ENDIAN));

          // Add the version length
          ret.add(
              SerializationUtil.getSerializable(2, ByteOrder.LITTLE_ENDIAN));

          // Add the version
          ret.add(
              SerializationUtil.getSerializable(
                version.getValue().shortValue(), ByteOrder.LITTLE_ENDIAN));

          // Add the SOP Class
          addUI(FileMetaTag.MediaStorageSOPClassUID, sopClassUID, ret);

          // Add the SOP Instance
          addUI(FileMetaTag.MediaStorageSOPInstanceUID, sopInstanceUID, ret);

          // Add the transfer syntax
          addUI(FileMetaTag.TransferSyntaxUID, tsUID, ret);

          // Add the implementation class
          addUI(FileMetaTag.ImplementationClassUID, icUID, ret);

          return ret.iterator();
        }
    };
  }

  /**
   * These overloads take the UID out of an ImplementationClassUID or TransferSyntax, so all four
   * UI elements share one writer.
   */
  private static void addUI(
      FileMetaTag tag, ImplementationClassUID uid, List<ByteBufferSerializable> ret) {
    addUI(tag, uid.getUID(), ret);
  }

  private static void addUI(
      FileMetaTag tag, TransferSyntax uid, List<ByteBufferSerializable> ret) {
    addUI(tag, uid.getUID(), ret);
  }

  /**
   * Writes the tag, VR UI, an even length, the UID bytes and, for an odd byte length, one zero pad
   * byte. For example, a 21-byte UID is written as length 22, then the 21 bytes, then a 0. The
   * length is narrowed to short, so it must fit in 16 bits.
   */
  private static void addUI(
      FileMetaTag tag, NumericUID uid, List<ByteBufferSerializable> ret) {
    short length = uid.byteLength().getValue().shortValue();
    boolean isEven = length % 2 == 0;

    ret.add(tag.tag.getSerializable());
    ret.add(getSerializable(tag.vr));
    ret.add(
        SerializationUtil.getSerializable(
          (short)(length + (isEven ? 0 : 1)), ByteOrder.LITTLE_ENDIAN));
    ret.add(uid.getSerializable());
    if (!isEven) ret.add(SerializationUtil.getSerializable((byte)0));
  }

  /**
   * Counts the bytes that follow the group length element. The first three UI elements each add
   * their padded length plus 8 (4 tag, 2 VR, 2 length). The 22 covers the 14-byte version element
   * (4 tag, 2 VR, 2 spacer, 4 length, 2 value) plus the 8-byte header of the implementation class
   * element. With padded UID sizes 20, 22, 20 and 10 this gives 22 + 28 + 30 + 28 + 10 = 118.
   */
  private int getGroupLength() {
    return
      22 +
      (length(sopClassUID) + 4 + 2 + 2) +
      (length(sopInstanceUID) + 4 + 2 + 2) +
      (length(tsUID) + 4 + 2 + 2) +
      (length(icUID));
  }

  private static int length(ImplementationClassUID id) {
    return length(id.getUID());
  }

  private static int length(TransferSyntax id) {
    return length(id.getUID());
  }

  /**
   * Rounds an odd byte length up by one so the count matches the pad byte that addUI writes; 21
   * gives 22, while 20 stays 20.
   */
  private static int length(NumericUID uid) {
    int ret = uid.byteLength().getValue().intValue();
    return (ret % 2 == 0) ? ret : ret + 1;
  }
  
  /**
   * Writes the VR's enum name as ASCII, using the name's own length as the width, so a two-letter
   * name gives two bytes.
   */
  private static ByteBufferSerializable getSerializable(VR vr) {
    String name = vr.name();
    return new LongString(name, Constants.US_ASCII, name.length()).getSerializable();
  }

  /**
   * Keeps its progress in its own private fields. The header iterator is never rewound, and the
   * per-element fields are refilled for each element.
   */
  public static class Parser
    extends AbstractCompositeParser
      <DicomFileMetaInformation,ParseException,Parser> {

    /**
     * Lower bound for the byte budget checked in hasNextParser.
     */
    private static final NumberValue<?> ZERO = IntegerValue.valueOf(0);

    /**
     * Throws IllegalStateException when the four bytes after the preamble differ from DICM; it
     * does nothing on a parse error.
     */
    private static class DicomPrefixListener
      implements ParseListener<LongString,MessageParseException,Parser> {
      private static final DicomPrefixListener instance = new 
        DicomPrefixListener();
      @Override public void parseEvent(
          Parser parser, LongString message, ByteBuffer rest) {
        if (message.compareTo(DICOM_PREFIX) != 0) {
          throw new IllegalStateException();
        }
      }
      @Override public void parseError(Parser p, MessageParseException ex) {
      }
    }

    /**
     * Records the tag that opens an element. The shared instance accepts any tag, while
     * groupLenInstance, used right after the prefix, requires the group length tag. A tag that
     * arrives while the previous element is still open fails.
     */
    private static class TagListener
      implements ParseListener<Tag,MessageParseException,Parser> {
      private static final TagListener instance = new TagListener();
      private static final TagListener groupLenInstance = new TagListener(
          FileMetaTag.FileMetaInformationGroupLength.tag);
      private final Tag tag;
      private TagListener() {
        this(null);
      }
      private TagListener(Tag tag) {
        this.tag = tag;
      }
      @Override public void parseEvent(
          Parser parser, Tag message, ByteBuffer rest) {
        if (parser.currentTag != null) throw new IllegalStateException();
        if (message == null || tag != null &&
              Tag.Comparator.instance.compare(tag, message) != 0) {
          throw new IllegalStateException("Unexpected tag: " + message);
        }
        parser.currentTag = message;
      }
      @Override public void parseError(Parser p, MessageParseException ex) { }
    }

    /**
     * Resolves the two ASCII bytes through VR.valueOf, so an unknown VR name fails at that call.
     * For the listed VRs it notes that two spacer bytes and a 4-byte length come next.
     */
    private static class VRListener
      implements ParseListener<LongString,MessageParseException,Parser> {
      private static final VRListener instance = new VRListener();
      @Override public void parseEvent(
          Parser parser, LongString message, ByteBuffer rest) {
        if (parser.vr != null) throw new IllegalArgumentException();
        VR vr = VR.valueOf(message.getValue());
        switch (vr) {
          case OB:
          case OW:
          case OF:
          case SQ:
          case UT:
          case UN: parser.needsSpacer = true;
        }
        parser.vr = vr;
      }
      @Override public void parseError(Parser p, MessageParseException ex) { }
    }

    /**
     * Stores the element's value length, which is valid only after a tag and only once per
     * element. The stored count covers value bytes only; reset adds the header size later.
     */
    private static class ValueLengthListener
      implements ParseListener<NumberValue<?>,SimpleParser.SimpleParseException,Parser> {
      private static final ValueLengthListener instance = new ValueLengthListener();
      @Override public void parseEvent(
          Parser parser, NumberValue<?> message, ByteBuffer rest) {
        if (parser.currentTag == null || parser.currentLength != null) {
          throw new IllegalStateException();
        }
        parser.currentLength = message;
      }
      @Override public void parseError(Parser p, SimpleParser.SimpleParseException ex) { }
    }

    /**
     * Accepts only the group length element; any other tag routed here fails.
     */
    private static class ULListener 
      implements ParseListener<NumberValue<?>,SimpleParser.SimpleParseException,Parser> {
      private static final ULListener instance = new ULListener();
      @Override public void parseEvent(
          Parser parser, NumberValue<?> message, ByteBuffer rest) {
        FileMetaTag tag = FileMetaTag.valueOf(parser.currentTag);
        if (tag == null) throw new IllegalStateException();
        switch (tag) {
          case FileMetaInformationGroupLength:
            if (parser.remainingLength != null) {
              throw new IllegalStateException();
            }
            // The budget starts 12 below the declared group length, and reset can add those 12
            // back once. The group length element itself is not charged against the budget, which
            // is why reset is called with update false.
            parser.remainingLength = 
              NumberUtil.subtract(message, IntegerValue.valueOf(12));  
            break;
          default:
            throw new IllegalStateException();
        }

        parser.reset(false, rest);
      }

      @Override public void parseError(Parser p, SimpleParser.SimpleParseException ex) { }
    }

    /**
     * Stores the version from a 2-byte unsigned read whatever value length was declared, then
     * charges the whole element to the budget.
     */
    private static class OBListener
      implements ParseListener<NumberValue<?>,SimpleParser.SimpleParseException,Parser> {
      private static final OBListener instance = new OBListener();
      @Override public void parseEvent(
          Parser parser, NumberValue<?> message, ByteBuffer rest) {
        FileMetaTag tag = FileMetaTag.valueOf(parser.currentTag);
        if (tag == null) throw new IllegalStateException();
        switch (tag) {
          case FileMetaInformationVersion:
            if (parser.version != null) {
              throw new IllegalStateException();
            }
            parser.version = message;
            break;
          default:
            throw new IllegalStateException();
        }

        parser.reset(true, rest);
      }

      @Override public void parseError(Parser p, SimpleParser.SimpleParseException ex) { }
    }

    /**
     * Sends a parsed UID to the field for the current tag, wrapping the transfer syntax and
     * implementation class values; a second occurrence of the same tag fails.
     */
    private static class UIListener
      implements ParseListener<NumericUID,ParseException,Parser> {
      private static final UIListener instance = new UIListener();
      @Override public void parseEvent(
          Parser parser, NumericUID message, ByteBuffer rest) {
        FileMetaTag tag = FileMetaTag.valueOf(parser.currentTag);
        if (tag == null) throw new IllegalStateException();
        switch (tag) {
          case MediaStorageSOPClassUID:
            if (parser.sopClassUID != null) {
              throw new IllegalStateException();
            }
            parser.sopClassUID = message;
            break;
          case MediaStorageSOPInstanceUID:
            if (parser.sopInstanceUID != null) {
              throw new IllegalStateException();
            }
            parser.sopInstanceUID = message;
            break;
          case TransferSyntaxUID:
            if (parser.tsUID != null) {
              throw new IllegalStateException();
            }
            parser.tsUID = new TransferSyntax(message);
            break;
          case ImplementationClassUID:
            if (parser.icUID != null) {
              throw new IllegalStateException();
            }
            parser.icUID = new ImplementationClassUID(message);
            break;
          default:
            throw new IllegalStateException();
        }

        parser.reset(true, rest);
      }

      @Override public void parseError(Parser p, ParseException ex) { }
    }

    /**
     * Consumes the value of a group 0002 element that is not in FileMetaTag and charges its bytes
     * to the budget without keeping them.
     */
    private static class IgnoredValueListener
      implements ParseListener<MessageDataPlaceholder, MessageParseException, Parser> {
      private static final IgnoredValueListener instance = new IgnoredValueListener();
      @Override public void parseEvent(
          Parser parser, MessageDataPlaceholder message, ByteBuffer rest) {
        parser.reset(true, rest);
      }
      @Override public void parseError(Parser p, MessageParseException ex) { }
    }

    private static ParserUnit<?, ?, ?, ?, Parser> newPreambleParser() {
      return
        new ParserUnit<>(
          new MessageDataPlaceholder.Parser(IntegerValue.valueOf(FILE_PREAMBLE_LENGTH)),
          NullParseListener.<MessageDataPlaceholder,MessageParseException,Parser>getInstance());
    }

    /**
     * Skips the two reserved bytes that sit between a long-form VR and its 4-byte length.
     */
    private static ParserUnit<?, ?, ?, ?, Parser> newSpacerParser(
        NumberValue<?> len) {
      return
        new ParserUnit<>(
          new MessageDataPlaceholder.Parser(len), 
          NullParseListener.<MessageDataPlaceholder,MessageParseException,Parser>getInstance());
    }

    private static ParserUnit<?, ?, ?, ?, Parser> newIgnoringParser(
        NumberValue<?> len) {
      return
        new ParserUnit<>(
          new MessageDataPlaceholder.Parser(len),
          IgnoredValueListener.instance);
    }

    private static ParserUnit<?, ?, ?, ?, Parser> newDicomPrefixParser() {
      return
        new ParserUnit<>(
                         new LongString.Parser(4, Constants.US_ASCII),
                         DicomPrefixListener.instance);
    }

    private static ParserUnit<?, ?, ?, ?, Parser> newGroupLengthTagParser() {
      return
        new ParserUnit<>(
          new Tag.Parser(), TagListener.groupLenInstance);
    }

    private static ParserUnit<?, ?, ?, ?, Parser> newTagParser() {
      return
        new ParserUnit<>(
          new Tag.Parser(), TagListener.instance);
    }

    private static ParserUnit<?, ?, ?, ?, Parser> newVRParser() {
      return
        new ParserUnit<>(
          new LongString.Parser(2, Constants.US_ASCII),
          VRListener.instance);
    }

    /**
     * Wraps the value length parser chosen by getNextParser: UnsignedIntegerParser for long-form
     * VRs, UnsignedShortParser for all others.
     */
    private static <T extends oracle.ord.dicom.util.parsing.Parser<NumberValue<?>,SimpleParser.SimpleParseException>> 
      ParserUnit<?, ?, ?, ?, Parser> newValueLengthParser(T v) {
      return
        new ParserUnit<>(
                         v, ValueLengthListener.instance);
    }

    private static ParserUnit<?, ?, ?, ?, Parser> newULParser() {
      return
        new ParserUnit<>(
                         new UnsignedIntegerParser(),
                         ULListener.instance);
    }

    private static ParserUnit<?, ?, ?, ?, Parser> newOBParser() {
      return
        new ParserUnit<>(
                         new UnsignedShortParser(),
                         OBListener.instance);
    }

    /**
     * Reads exactly the declared value length, which already includes any pad byte.
     */
    private static ParserUnit<?, ?, ?, ?, Parser> newUIParser(
        NumberValue<?> len) {
      return
        new ParserUnit<>(
                         new NumericUID.Parser(
                           len.getValue().intValue(),
                           Constants.US_ASCII),
                         UIListener.instance);
    }

    /**
     * Preamble, prefix and group length tag units, used once before the element loop starts.
     */
    private final Iterator<ParserUnit<?,?,?,?,Parser>> header;

    /**
     * Per-element state, set in turn by the tag, VR and length listeners and cleared by reset, so
     * getNextParser can tell which part of the element comes next.
     */
    private Tag currentTag = null;
    private VR vr = null;
    private boolean needsSpacer = false;
    /**
     * Whether the 12 held-back budget bytes have already been returned; they can be returned only
     * once.
     */
    private boolean extraUsed = false;
    private NumberValue<?> currentLength = null;

    /**
     * Bytes of group 0002 still to read. It stays null until the group length value arrives, which
     * keeps hasNextParser true until then.
     */
    private NumberValue<?> remainingLength = null;

    /**
     * Values collected from the elements; getCompositeMessage needs all five of them.
     */
    private NumberValue<?> version = null;
    private NumericUID sopClassUID = null;
    private NumericUID sopInstanceUID = null;
    private TransferSyntax tsUID = null;
    private ImplementationClassUID icUID = null;

    public Parser() {
      List<ParserUnit<?,?,?,?,Parser>> header = 
        new LinkedList<ParserUnit<?,?,?,?,Parser>>();
      header.add(newPreambleParser());
      header.add(newDicomPrefixParser());
      header.add(newGroupLengthTagParser());
      this.header = header.iterator();
    }

    @Override
    protected Parser getContext() { return this; }

    @Override
    protected DicomFileMetaInformation getCompositeMessage()
    throws ParseException {
      // A missing required element is reported with IllegalStateException, not ParseException.
      if (sopClassUID == null || sopInstanceUID == null || tsUID == null ||
          icUID == null || version == null) {
        throw new IllegalStateException();
      }
      return
        new DicomFileMetaInformation(
            sopClassUID, sopInstanceUID, tsUID, icUID, version);
    }

    /**
     * Parsing goes on while header units remain, while the group length is still unknown, or while
     * the budget is above zero. A budget of zero or less ends the element loop.
     */
    @Override
    protected boolean hasNextParser() {
      if (header.hasNext()) return true;
      return 
        ((remainingLength != null && NumberCompare.compare(
            remainingLength, ZERO) > 0) ||
            remainingLength == null);
    }

    /**
     * Closes an element. With update true it first charges the element's full size to the budget;
     * in every case it then clears the per-element fields.
     */
    private void reset(boolean update, final ByteBuffer restInput) {
      if (update) {
        switch (vr) {
          case OB:
          case OW:
          case OF:
          case SQ:
          case UT:
          case UN:
            // Long-form elements have a 12-byte header (tag 4, VR 2, spacer 2, length 4); all
            // others have 8 bytes (tag 4, VR 2, length 2).
            currentLength = NumberUtil.add(currentLength, IntegerValue.valueOf(12));
            break;
          default:
            currentLength = NumberUtil.add(currentLength, IntegerValue.valueOf(8));
            break;
        }

        // A read-only view keeps its own position, so peeking at the next tag below does not move
        // the caller's buffer.
        final ByteBuffer rest = restInput == null ? null : restInput.asReadOnlyBuffer();

        int cmp = NumberCompare.compare(remainingLength, currentLength);

        // Checks whether the next tag is still in group 2. Any failure, including missing input,
        // counts as yes. It runs only if the condition below reaches it.
        Lazy<Boolean> hasMoreTags = new LazyValue<Boolean>() {
          @Override
          public Boolean get() {
            try {
              ObjectRef<Tag> tagRef = new ObjectRef<Tag>(null);
              ObjectRef<ByteBuffer> bufRef = new ObjectRef<ByteBuffer>(null);
              ParserUtil.parseFully(new Tag.Parser(), rest, tagRef, bufRef);

              return tagRef.get().getGroup().getValue().intValue() == 2;
            } catch (Throwable t) {
              return true;
            }
          }
        };
        // Returns the 12 held-back bytes when the element overruns the budget, or when it fills
        // the budget exactly while the implementation class UID is still missing or more group 2
        // tags follow. Trace with group length 118: the budget starts at 106, the version element
        // takes 14 and leaves 92, UID elements of 28, 30 and 28 leave 6, and the 18-byte
        // implementation class element gets 12 back, leaving 18 - 18 = 0.
        if (cmp < 0 || !extraUsed && cmp == 0 &&
            (icUID == null || hasMoreTags.force().booleanValue())) {

          if (!extraUsed) {
            remainingLength = NumberUtil.add(remainingLength, IntegerValue.valueOf(12));
            extraUsed = true;

            if (NumberCompare.compare(remainingLength, currentLength) < 0) {
              throw new IllegalStateException(
                "" + remainingLength.getValue() + " < " +
                  currentLength.getValue());
            }
          } else { 
            // A second overrun fails because no held-back bytes are left to cover it.
            throw new IllegalStateException(
              "" + remainingLength.getValue() + " < " +
                currentLength.getValue());
          }
        }
        remainingLength = NumberUtil.subtract(remainingLength, currentLength);
      }

      // Clearing these fields sends getNextParser back to reading a tag.
      currentTag = null;
      vr = null;
      needsSpacer = false;
      currentLength = null;
    }

    /**
     * Picks the next unit from the current state. Header units come first. Once a value length is
     * known, it returns a value parser chosen by tag. After a VR, it returns the spacer if one is
     * needed, then a value length parser. After a tag, it returns a VR parser; otherwise it starts
     * a new tag.
     */
    @Override
    protected ParserUnit<?, ?, ?, ?, Parser> getNextParser() {
      if (!hasNextParser()) throw new IllegalStateException();

      if (header.hasNext()) return header.next();
      if (currentLength != null) {
        FileMetaTag tag = FileMetaTag.valueOf(currentTag);
        if (tag == null) {
          // Unknown tags are skipped using their declared length.
          return newIgnoringParser(currentLength);
        }
        switch (tag) {
          case FileMetaInformationGroupLength:
            return newULParser();
          case FileMetaInformationVersion:
            return newOBParser();
          case MediaStorageSOPClassUID:
          case MediaStorageSOPInstanceUID:
          case TransferSyntaxUID:
          case ImplementationClassUID:
            return newUIParser(currentLength);
          default:
            throw new IllegalStateException();
        }
      } else if (vr != null) { 
        if (needsSpacer) {
          // Cleared before returning, so the next call goes on to the value length.
          needsSpacer = false;
          return newSpacerParser(IntegerValue.valueOf(2));
        }
        switch (vr) {
          case OB:
          case OW:
          case OF: 
          case SQ:
          case UT:
          case UN:
            return newValueLengthParser(new 
              UnsignedIntegerParser());
          default:
            return newValueLengthParser(new
              UnsignedShortParser());
        }
      } else if (currentTag != null) {
        return newVRParser();
      } else {
        return newTagParser();
      }
    }
  }
}
