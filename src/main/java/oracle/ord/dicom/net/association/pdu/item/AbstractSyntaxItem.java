/*
 * Wraps an Abstract Syntax in an association item: a four-byte header (item type, reserved byte,
 * 16-bit big-endian length) followed by the syntax's own encoding. newInstance builds the header
 * from the syntax's byte length for sending. The nested Parser is handed a header that
 * Header.Parser has already read and decodes exactly that many value bytes. Both paths end in the
 * private constructor, which pairs a header with its value.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.AbstractSyntax;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * Represents an Abstract Syntax Item.
 */
public class AbstractSyntaxItem extends AbstractAssociationItem
{
	private final AbstractAssociationItem.Header	header;
	private final AbstractSyntax									value;

	private AbstractSyntaxItem(AbstractAssociationItem.Header header, AbstractSyntax value)
	{
		this.header = header;
		this.value = value;
	}

	/**
	 * Creates a new Abstract Syntax Item.
	 * 
	 * @param asyn The Abstract Syntax data to encapsulate.
	 */
	public static AbstractSyntaxItem newInstance(AbstractSyntax asyn)
	{
		// The header length is the syntax's byteLength(); the header writes it through
		// shortValue(), so only its low 16 bits reach the wire.
		return new AbstractSyntaxItem(new AbstractAssociationItem.Header(ItemType.ABSTRACT_SYNTAX, asyn.byteLength()), asyn);
	}

	@Override
	public ByteBufferSerializable getSerializable()
	{
		return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
		{

			@Override
			public Iterator<ByteBufferSerializable> getElementsToSerialize()
			{
				List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();

				// Header first, then value: a receiver has to read the length before it knows how
				// many value bytes to take.
				ret.add(header.getSerializable());
				ret.add(value.getSerializable());

				return ret.iterator();
			}

		};
	}

	/**
	 * Gets the Abstract Syntax encoded in this Abstract Syntax Item.
	 */
	public AbstractSyntax getValue()
	{
		return this.value;
	}

	@Override
	public NumberValue getSize()
	{
		// The size is the character count of the UID string, e.g. a 17-character UID gives 17.
		return IntegerValue.valueOf(this.value.getUID().length());
	}

	@Override
	public String toString()
	{
		return (header + " | " + value + " ]");
	}

	public static class Parser extends FilterParser<AbstractSyntaxItem, MessageParseException, AbstractSyntax, MessageParseException>
	{
		public Parser(Header header)
		{
			// The header's length bounds the syntax parser, and parse errors are converted to
			// MessageParseException by the shared OfParseException converter.
			super(new AbstractSyntax.Parser(header.length.getValue().intValue()), new Cast(header), MessageParseException.OfParseException.getInstance());
		}

		private static class Cast implements CastUtility<AbstractSyntaxItem, AbstractSyntax>
		{
			private final Header header;

			public Cast(Header header)
			{
				this.header = header;
			}

			@Override
			public AbstractSyntaxItem cast(AbstractSyntax v)
			{
				return new AbstractSyntaxItem(header, v);
			}
		}
	}
}
