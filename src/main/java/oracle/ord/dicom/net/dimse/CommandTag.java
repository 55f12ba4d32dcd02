/*
 * Lists the DICOM command tags of group 0x0000, each with its VR and a retired flag, and maps
 * group and element number pairs back to these constants. As the enum initializes, each constant's
 * constructor adds itself to one shared lookup map. The two valueOf methods and the factory all
 * resolve tags through that map via Tags, so lookups work only after the enum is initialized.
 */
package oracle.ord.dicom.net.dimse;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * An enumeration type for all the defined DICOM command {@link Tag}s.
 * 
 */
public enum CommandTag implements Tags.TagType {
  CommandGroupLength(0x0000, 0x0000, VR.UL),
  AffectedSOPClassUID(0x0000, 0x0002, VR.UI),
  RequestedSOPClassUID(0x0000, 0x0003, VR.UI),
  CommandField(0x0000, 0x0100, VR.US),
  MessageID(0x0000, 0x0110, VR.US),
  MessageIDBeingRespondedTo(0x0000, 0x0120, VR.US),
  MoveDestination(0x0000, 0x0600, VR.AE),
  Priority(0x0000, 0x0700, VR.US),
  CommandDataSetType(0x0000, 0x0800, VR.US),
  Status(0x0000, 0x0900, VR.US),
  OffendingElement(0x0000, 0x0901, VR.AT),
  ErrorComment(0x0000, 0x0902, VR.LO),
  ErrorID(0x0000, 0x0903, VR.US),
  AffectedSOPInstanceUID(0x0000, 0x1000, VR.UI),
  RequestedSOPInstanceUID(0x0000, 0x1001, VR.UI),
  EventTypeID(0x0000, 0x1002, VR.US),
  AttributeIdentifierList(0x0000, 0x1005, VR.AT),
  ActionTypeID(0x0000, 0x1008, VR.US),
  NumberOfRemainingSuboperations(0x0000, 0x1020, VR.US),
  NumberOfCompletedSuboperations(0x0000, 0x1021, VR.US),
  NumberOfFailedSuboperations(0x0000, 0x1022, VR.US),
  NumberOfWarningSuboperations(0x0000, 0x1023, VR.US),
  MoveOriginatorApplicationEntityTitle(0x0000, 0x1030, VR.AE),
  MoveOriginatorMessageID(0x0000, 0x1031, VR.US),
  /**
   * Constants from here on pass true as the fourth argument and are marked retired. Those above
   * use the three-argument constructor, which passes false.
   */
  CommandLengthToEnd(0x0000, 0x0001, VR.UL, true),
  CommandRecognitionCode(0x0000, 0x0010, VR.CS, true),
  Initiator(0x0000, 0x0200, VR.AE, true),
  Receiver(0x0000, 0x0300, VR.AE, true),
  FindLocation(0x0000, 0x0400, VR.AE, true),
  NumberOfMatches(0x0000, 0x0850, VR.US, true),
  ResponseSequenceNumber(0x0000, 0x0860, VR.US, true),
  DialogReceiver(0x0000, 0x4000, VR.AT, true),
  TerminalType(0x0000, 0x4010, VR.AT, true),
  MessageSetID(0x0000, 0x5010, VR.SH, true),
  EndMessageID(0x0000, 0x5020, VR.SH, true),
  DisplayFormat(0x0000, 0x5110, VR.AT, true),
  PagePositionID(0x0000, 0x5120, VR.AT, true),
  TextFormatID(0x0000, 0x5130, VR.CS, true),
  NormalReverse(0x0000, 0x5140, VR.CS, true),
  AddGrayScale(0x0000, 0x5150, VR.CS, true),
  Borders(0x0000, 0x5160, VR.CS, true),
  Copies(0x0000, 0x5170, VR.IS, true),
  CommandMagnificationType(0x0000, 0x5180, VR.CS, true),
  Erase(0x0000, 0x5190, VR.CS, true),
  Print(0x0000, 0x51A0, VR.CS, true),
  Overlays(0x0000, 0x51B0, VR.US, true);
  
  /**
   * The map sits in a nested holder class because Java does not let an enum constructor read the
   * enum's own non-constant static fields, which are not yet set while the constants are built.
   * The holder class initializes on first use, so the map exists when the first constructor calls
   * Tags.addPair.
   */
  private static class CommandTagMap {
    private static Map<NumberValue<?>, Map<NumberValue<?>, CommandTag>> map =
      new TreeMap<NumberValue<?>, Map<NumberValue<?>, CommandTag>>();
  }
  
  public final VR vr;
  private final boolean retired;
  private final Tag tag;
  
  private CommandTag(final int group, final int elem, final VR vr) {
    this(group, elem, vr, false);
  }
  
  private CommandTag(final int group, final int elem, final VR vr, final boolean retired) {
    // The int codes are wrapped as IntegerValue, so the map is keyed by NumberValue, the same key
    // type valueOf takes.
    this(
      IntegerValue.valueOf(Integer.valueOf(group)),
      IntegerValue.valueOf(Integer.valueOf(elem)),
      vr, retired);
  }
  
  private CommandTag(final NumberValue<?> group, final NumberValue<?> elem, final VR vr, final boolean retired) {
    Tags.addPair(CommandTagMap.map, group, elem, this);
    this.vr = vr;
    this.retired = retired;
    // The Tag is built once here, so toTag returns the same stored object on every call.
    this.tag = Tag.valueOf(group, elem);
  }
  
  /**
   * Gives generic code, such as Element.Parser in CommandSet, a way to turn numbers or Tags into
   * CommandTag constants without naming this enum.
   */
  public static final Tags.Factory<CommandTag> factory =
    new Tags.Factory<CommandTag>() {
      public CommandTag valueOf(NumberValue<?> group, NumberValue<?> element)
        throws NoSuchElementException {
        return CommandTag.valueOf(group, element);
      }
      
      public CommandTag valueOf(Tag tag) {
        return CommandTag.valueOf(tag);
      }
    };
  
  /**
   * Declared to throw NoSuchElementException, so callers must be ready for a pair with no
   * registered constant.
   */
  public static CommandTag valueOf(NumberValue<?> group, NumberValue<?> element)
    throws NoSuchElementException {
    return Tags.valueOf(CommandTagMap.map, group, element);
  }
  
  public static CommandTag valueOf(Tag tag) {
    return Tags.valueOf(CommandTagMap.map, tag);
  }
  
  public Tag toTag() {
    return this.tag;
  }
  
  public String toString() {
    return Tags.toString(this);
  }
  
  public VR vr() {
    return this.vr;
  }
}
