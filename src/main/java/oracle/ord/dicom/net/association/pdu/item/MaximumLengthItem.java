/*
 * Represents the association item that carries a single 32-bit maximum length after the shared
 * four-byte header. newInstance fixes the header length at 4, and getSerializable writes the
 * header, then the value as a big-endian int. The nested Parser reads one big-endian unsigned int
 * and wraps it, through MLIofUINT, with the header it was built with. Any parse failure is mapped
 * to SimpleParseException through SPEofPE.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedIntegerParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * Represents a Maximum Length Item.
 */
public class MaximumLengthItem extends AbstractAssociationItem
{
	private final AbstractAssociationItem.Header	header;
	private final NumberValue<?>									maxLength;

	private MaximumLengthItem(AbstractAssociationItem.Header header, NumberValue<?> maxLength)
	{
		this.header = header;
		this.maxLength = maxLength;
	}

	/**
	 * Create a new Maximum Length Item.
	 * 
	 * @param max The maximum number of bytes to transmit.
	 */
	public static MaximumLengthItem newInstance(NumberValue<?> max)
	{
		// 4 is the byte count of the one int that follows, matching Parser.SIZE.
		return new MaximumLengthItem(new AbstractAssociationItem.Header(ItemType.MAXIMUM_LENGTH, IntegerValue.valueOf(4)), max);
	}

	@Override
	public ByteBufferSerializable getSerializable()
	{
		return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
		{

			@Override
			public Iterator<ByteBufferSerializable> getElementsToSerialize()
			{
				// The value is written via intValue(), which for integral Number types keeps the
				// low 32 bits, so an unsigned value up to 4294967295 still yields its own four
				// bytes; 4294967295 becomes -1, bytes FF FF FF FF.
				List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();

				// The maximum length field header
				ret.add(header.getSerializable());

				// The maximum length
				ret.add(SerializationUtil.getSerializable(maxLength.getValue().intValue(), ByteOrder.BIG_ENDIAN));

				return ret.iterator();
			}

		};

	}

	public NumberValue<?> getValue()
	{
		return this.maxLength;
	}

	@Override
	public NumberValue getSize()
	{
		return IntegerValue.valueOf(Parser.SIZE);
	}

	@Override
	public String toString()
	{
		return (header + " | " + maxLength.getValue() + " ]");
	}

	public static class Parser
			extends FilterParser<MaximumLengthItem, SimpleParser.SimpleParseException, NumberValue<?>, SimpleParser.SimpleParseException>
	{
		public static final int SIZE = 4;

		public Parser(Header header)
		{
			// The parse always takes four bytes; the header's length field is not consulted.
			super(new UnsignedIntegerParser(ByteOrder.BIG_ENDIAN), MLIofUINT.getInstance(header), SPEofPE.instance);
		}

		private static class MLIofUINT implements CastUtility<MaximumLengthItem, NumberValue<?>>
		{
			private final Header header;

			private MLIofUINT(Header header)
			{
				this.header = header;
			}

			public static MLIofUINT getInstance(Header header)
			{
				return new MLIofUINT(header);
			}

			@Override
			public MaximumLengthItem cast(NumberValue<?> v)
			{
				return new MaximumLengthItem(header, v);
			}
		}

		public static class SPEofPE implements CastUtility<SimpleParser.SimpleParseException, ParseException>
		{
			private static final SPEofPE instance = new SPEofPE();

			private SPEofPE()
			{
			}

			@Override
			public SimpleParser.SimpleParseException cast(ParseException ex)
			{
				// An exception already of the target type is returned as is so it is not wrapped
				// twice; any other ParseException is wrapped in a new SimpleParseException.
				if (ex instanceof SimpleParser.SimpleParseException)
					return (SimpleParser.SimpleParseException) ex;
				return new SimpleParser.SimpleParseException(ex);
			}
		}
	}
}
