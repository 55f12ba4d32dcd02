/*
 * Models a transfer syntax item, made of a header plus one TransferSyntax, used in association
 * requests and replies. newInstance sets the header length from the syntax's byteLength, and
 * getSerializable writes the header followed by the syntax. The nested Parser reads a
 * TransferSyntax spanning the header's length and turns it into an item through the Cast helper,
 * which attaches that same header.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * This class represents a Transfer Syntax Item in a DICOM association request
 * or reply.
 */
public class TransferSyntaxItem
  extends AbstractAssociationItem
{

  //----------------------------------member variables---------------------------------------------

  private final Header header;
  /**
   * This is the syntax whose serialized bytes follow the header; it has no separate length field,
   * because the header length delimits it.
   */
  private final TransferSyntax value;

  //-----------------------------------------------------------------------------------------------

  //---------------------------------------constructors--------------------------------------------

  private TransferSyntaxItem(
    final Header header,
    final TransferSyntax transferSyntax
  )
  {
    this.header = header;
    this.value = transferSyntax;
  }

  //-----------------------------------------------------------------------------------------------

  //-------------------------------------creators--------------------------------------------------

  public static TransferSyntaxItem
  newInstance(final TransferSyntax transferSyntax)
  {
    // The header length is the syntax's byteLength, which is the number of bytes getSerializable
    // writes after the header.
    return new TransferSyntaxItem(
        new Header(ItemType.TRANSFER_SYNTAX, transferSyntax.byteLength()),
        transferSyntax
    );
  }

  //-----------------------------------------------------------------------------------------------

  //---------------------------------------ByteBufferSerializable----------------------------------

  @Override
  public ByteBufferSerializable getSerializable()
  {
    // Writes the header first and then the syntax's own serialization, with nothing in between.
    return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
    {
      @Override
      public Iterator<ByteBufferSerializable>
      getElementsToSerialize()
      {
        final List<ByteBufferSerializable> ret =
          new LinkedList<ByteBufferSerializable>();
        //static parts
        ret.add(header.getSerializable());
        //actual transfer syntax
        ret.add(value.getSerializable());
        return ret.iterator();
      }
    };
  }

  //-----------------------------------------------------------------------------------------------

  //---------------------------------------ParsableMessage-----------------------------------------

  @Override
  public NumberValue
  getSize()
  {
    // The size is taken as the character count of the UID string returned by getUID.
    return IntegerValue.valueOf(value.getUID().length());
  }

  //-----------------------------------------------------------------------------------------------

  //-----------------------------------------getter------------------------------------------------

  public TransferSyntax getValue()
  {
    return value;
  }

  //-----------------------------------------------------------------------------------------------

  //-----------------------------------------utilities---------------------------------------------

  @Override
  public String
  toString()
  {
    // Renders the header, a bar separator and the syntax, followed by a closing bracket.
    return "" + header + " | " + value + " ]";
  }

  //-----------------------------------------------------------------------------------------------

  //----------------------------------------helpers------------------------------------------------

  private static class Cast implements
    CastUtility<TransferSyntaxItem, TransferSyntax>
  {
    /**
     * The header is captured when the Parser is built, so every item this Cast produces carries
     * that header unchanged.
     */
    private final Header header;

    public Cast(Header header)
    {
      this.header = header;
    }

    @Override
    public TransferSyntaxItem cast(TransferSyntax v)
    {
      // Pairs the parsed syntax with the captured header without recomputing its length.
      return new TransferSyntaxItem(header, v);
    }
  }

  //-----------------------------------------------------------------------------------------------

  //----------------------------------------parsing------------------------------------------------

  public static class Parser extends
    FilterParser<TransferSyntaxItem, MessageParseException,
                  TransferSyntax, MessageParseException>
  {
    public Parser(final Header header)
    {
     // The inner TransferSyntax parser is given the header length as its byte count, so the header
     // must already have been read. Its result then passes through Cast to become a
     // TransferSyntaxItem.
     super(
         new TransferSyntax.Parser(header.length.getValue().intValue()),
         new Cast(header),
         MessageParseException.OfParseException.getInstance()
     );
    }
  }

  //-----------------------------------------------------------------------------------------------
}
