/*
 * Models the A-ASSOCIATE-AC PDU for both sending and receiving, and hands its length computation,
 * wire layout and parsing to A_ASSOCIATE_RQ. newInstance sums the item sizes with
 * A_ASSOCIATE_RQ.getLength. getSerializable writes the same field order as a request. Parser is a
 * CommonParser whose AE title fields are not tested and whose presentation-context items are
 * parsed as the AC kind. getPresentationContextMap reduces the items to the accepted contexts,
 * keyed by ID, with their transfer syntax.
 */
package oracle.ord.dicom.net.association.pdu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.ord.dicom.net.association.PDUType;
import oracle.ord.dicom.net.association.pdu.item.AbstractAssociationItem;
import oracle.ord.dicom.net.association.pdu.item.ApplicationContextItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextACItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.ProtocolVersion;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * The A-ASSOCIATE-AC PDU (PS3.8 9.3.3): laid out as the A-ASSOCIATE-RQ PDU,
 * with Presentation Context items of the AC kind. The AE title fields repeat
 * those of the request and are not tested on receipt.
 */
public final class A_ASSOCIATE_AC extends AbstractAssociationMessage {
  
  private final ProtocolVersion version;
  private final ApplicationEntityTitle calling;
  private final ApplicationEntityTitle called;
  private final ApplicationContextItem appContext;
  /**
   * An unmodifiable list. newInstance fills it with a copy of the caller's list, so later changes
   * to that list do not reach this PDU.
   */
  private final List<PresentationContextACItem> presentationContexts;
  private final UserInfoItem userInfo;
  
  private A_ASSOCIATE_AC(Header header, ProtocolVersion version, ApplicationEntityTitle calling,
      ApplicationEntityTitle called, ApplicationContextItem appContext,
      List<PresentationContextACItem> presentationContexts, UserInfoItem userInfo) {
    super(PDUType.A_ASSOCIATE_AC, header);
    this.version = version;
    this.calling = calling;
    this.called = called;
    this.appContext = appContext;
    this.presentationContexts = presentationContexts;
    this.userInfo = userInfo;
  }
  
  /**
   * @param calling the calling AE title of the request
   * @param called the called AE title of the request
   */
  public static A_ASSOCIATE_AC newInstance(ProtocolVersion version, ApplicationEntityTitle calling,
      ApplicationEntityTitle called, ApplicationContextItem appContext,
      List<PresentationContextACItem> presentationContexts, UserInfoItem userInfo) {
    // An empty presentation-context list is refused here, just as checkItems refuses one on
    // parsing.
    if (version == null || calling == null || called == null || appContext == null ||
        presentationContexts == null || presentationContexts.isEmpty() || userInfo == null) {
      throw new IllegalArgumentException();
    }
    // This list is used only to compute the PDU length. Each item adds its size plus a 4-byte item
    // header.
    final List<AbstractAssociationItem> items = new ArrayList<AbstractAssociationItem>();
    items.add(appContext);
    items.addAll(presentationContexts);
    items.add(userInfo);
    // Example: with items of sizes 21, 46 and 58 the length is 68 + 25 + 50 + 62 = 205.
    return new A_ASSOCIATE_AC(new Header(PDUType.A_ASSOCIATE_AC, A_ASSOCIATE_RQ.getLength(items)), version,
        calling, called, appContext,
        Collections.unmodifiableList(new ArrayList<PresentationContextACItem>(presentationContexts)), userInfo);
  }
  
  public UserInfoItem getUserInfo() {
    return userInfo;
  }
  
  /**
   * The transfer syntax of each accepted presentation context; the
   * presentation contexts that were not accepted are left out.
   */
  public Map<PresentationContextID, TransferSyntax> getPresentationContextMap() {
    // A TreeMap keeps the IDs in their natural order. If two items share an ID, the later one
    // replaces the earlier.
    final Map<PresentationContextID, TransferSyntax> ret = new TreeMap<PresentationContextID, TransferSyntax>();
    for (PresentationContextACItem pc : presentationContexts) {
      // Rejected contexts, and any accepted context without a transfer syntax, are left out. A PDU
      // that accepts nothing therefore gives an empty map.
      if (pc.getReason() == PresentationContextACItem.Reason.ACCEPTANCE && pc.getTransferSyntax() != null) {
        ret.put(pc.getPCID(), pc.getTransferSyntax());
      }
    }
    return ret;
  }
  
  public ByteBufferSerializable getSerializable() {
    // Called goes before calling in the argument list, matching the wire order.
    return A_ASSOCIATE_RQ.getSerializable(getHeader(), version, called, calling, appContext, presentationContexts,
        userInfo);
  }
  
  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append(getHeader()).append(" | ").append(version).append(" | [] | ").append(called).append(" | ")
        .append(calling).append(" | [] | ").append(appContext);
    for (PresentationContextACItem pc : presentationContexts) {
      ret.append(" | ").append(pc);
    }
    ret.append(" | ").append(userInfo).append(" ]");
    return ret.toString();
  }
  
  public static class Parser extends A_ASSOCIATE_RQ.CommonParser<A_ASSOCIATE_AC, PresentationContextACItem> {
    
    public Parser(Header header) {
      // With false, a title field that does not hold a valid AE title is parsed as a null title
      // instead of failing the parse.
      super(header, false);
    }
    
    protected ParserUnit<?, ?, ?, ?, A_ASSOCIATE_RQ.CommonParser<A_ASSOCIATE_AC, PresentationContextACItem>>
      newPresentationContextParser(AbstractAssociationItem.Header itemHeader) {
      // The shared listener adds each parsed item to presentationContexts and moves on to the next
      // item.
      return new ParserUnit<>(new PresentationContextACItem.Parser(itemHeader), getPresentationContextListener());
    }
    
    protected A_ASSOCIATE_AC getCompositeMessage() throws MessageParseException {
      // This throws if the application context, every presentation context or the user information
      // item was not found.
      checkItems();
      // The parser's own list is wrapped without a copy, so the message shares that list.
      return new A_ASSOCIATE_AC(header, version, calling, called, appContext,
          Collections.unmodifiableList(presentationContexts), userInfo);
    }
  }
}
