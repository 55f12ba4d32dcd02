package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.message.MessageDataPlaceholder;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.AbstractCompositeParser;
import oracle.ord.dicom.util.parsing.NullParseListener;
import oracle.ord.dicom.util.parsing.ParseListener;
import oracle.ord.dicom.util.parsing.SimpleParser;
import oracle.ord.dicom.util.parsing.UnsignedShortParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * Superclass of the Variable Item Fields.
 */
public abstract class AbstractAssociationItem
{
	/**
	 * Gets the size of the value section of the Variable Item (does not include the header).
	 */
	public abstract NumberValue getSize();

	/**
	 * Gets the serializable representation of this Variable Item.
	 */
	public abstract ByteBufferSerializable getSerializable();

	public static class Header
	{
		/**
		 * The size of the field that reserves space for future use--it is always 1 byte.
		 */
		private static final int PLACEHOLDER_SIZE = 1;

		public final ItemType				type;
		public final NumberValue<?>	length;

		public Header(ItemType type, NumberValue<?> length)
		{
			this.type = type;
			this.length = length;
		}

		public ByteBufferSerializable getSerializable()
		{
			return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>()
			{
				@Override
				public Iterator<ByteBufferSerializable> getElementsToSerialize()
				{
					List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();

					// The item type
					ret.add(type.getSerializable());

					// The next 8 bits are reserved for future use and are always 0x00.
					ret.add(SerializationUtil.getPlaceholder(PLACEHOLDER_SIZE));

					// The item's length
					ret.add(SerializationUtil.getSerializable(length.getValue().shortValue(), ByteOrder.BIG_ENDIAN));

					return ret.iterator();
				}

			};
		}

		@Override
		public String toString()
		{
			return "[ " + type + " | [] | " + length.getValue();
		}

		public static class Parser
				extends AbstractCompositeParser.WithList<Header, MessageParseException, Parser>
		{
			public static final int SIZE = 4;

			private ItemType			type	= null;
			private NumberValue<?>	length	= null;

			public Parser()
			{
				super(Parser.getParsers());
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			private static List<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>> getParsers()
			{
				ArrayList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>> ret = new ArrayList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>(3);

				// Items are prefixed by a single byte-sized flag indicating what kind of message item it is.
				class ItemTypeListener implements ParseListener<ItemType, MessageParseException, Parser>
				{
					@Override
					public void parseEvent(Parser parser, ItemType message, ByteBuffer rest)
					{
						parser.type = message;
					}

					@Override
					public void parseError(Parser parser, MessageParseException e)
					{
					}
				}
				;
				ret.add(new AbstractCompositeParser.ParserUnit<ItemType, MessageParseException, ItemType.Parser, ItemTypeListener, Parser>(new ItemType.Parser(),
						new ItemTypeListener()));

				// The next byte of data contains reserved space for future use. In the current version of the standard, it is always 0x00.
				ret.add(new AbstractCompositeParser.ParserUnit(new MessageDataPlaceholder.Parser(IntegerValue.valueOf(PLACEHOLDER_SIZE)),
						NullParseListener.getInstance()));

				// Parse the message length. This value indicates the number of bytes to follow until the end of this message.
				class ItemLengthListener implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser>
				{
					@Override
					public void parseEvent(Parser parser, NumberValue<?> message, ByteBuffer rest)
					{
						parser.length = message;
					}

					@Override
					public void parseError(Parser parser, SimpleParser.SimpleParseException e)
					{
					}
				}
				;
				ret.add(new AbstractCompositeParser.ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException, UnsignedShortParser, ItemLengthListener, Parser>(
						new UnsignedShortParser(ByteOrder.BIG_ENDIAN), new ItemLengthListener()));

				return ret;
			}

			@Override
			protected Parser getContext()
			{
				return this;
			}

			@Override
			protected Header getCompositeMessage() throws MessageParseException
			{
				if (type != null && length != null)
					return new Header(type, length);

				throw new MessageParseException("The type and length fields must be non-null!");
			}
		}
	}
}
