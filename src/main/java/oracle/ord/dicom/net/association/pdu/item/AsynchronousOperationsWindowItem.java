/*
 * Models the association item that carries two 16-bit counts, the maximum operations invoked and
 * performed, behind the shared four-byte header. newInstance fixes the header length at 4, the
 * size of the two counts, and getSerializable writes header, invoked count, then performed count.
 * The nested Parser is a composite of two big-endian unsigned-short parsers run in list order.
 * Their listeners store each count into the Parser, and getCompositeMessage then combines them
 * with the header supplied at construction.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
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

public class AsynchronousOperationsWindowItem extends AbstractAssociationItem
{
	private final AbstractAssociationItem.Header	header;
	private final NumberValue<?>									maxInvoked;
	private final NumberValue<?>									maxPerformed;

	private AsynchronousOperationsWindowItem(AbstractAssociationItem.Header header, NumberValue<?> maxInv, NumberValue<?> maxPer)
	{
		this.header = header;
		this.maxInvoked = maxInv;
		this.maxPerformed = maxPer;
	}

	public static AsynchronousOperationsWindowItem newInstance(NumberValue<?> maxInv, NumberValue<?> maxPer)
	{
		// 4 is two 2-byte counts, the same figure Parser.SIZE gives getSize.
		return new AsynchronousOperationsWindowItem(new AbstractAssociationItem.Header(ItemType.ASYNC_OPERATIONS_WINDOW, IntegerValue.valueOf(4)),
				maxInv, maxPer);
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

				// The Sub Item Type and the reserved field
				ret.add(header.getSerializable());

				// Maximum number of sub-operations that the requestor can invoke
				ret.add(SerializationUtil.getSerializable(maxInvoked.getValue().shortValue(), ByteOrder.BIG_ENDIAN));

				// Maximum number of sub-operations that the acceptor can perform
				ret.add(SerializationUtil.getSerializable(maxPerformed.getValue().shortValue(), ByteOrder.BIG_ENDIAN));

				return ret.iterator();
			}

		};
	}

	@Override
	public NumberValue<?> getSize()
	{
		return IntegerValue.valueOf(Parser.SIZE);
	}

	public static class Parser extends AbstractCompositeParser.WithList<AsynchronousOperationsWindowItem, MessageParseException, Parser>
	{
		public static final int				SIZE	= 4;

		/**
		 * The header read before this parser was built; it is passed through to the item unchanged
		 * and does not size the parse, which always reads two shorts.
		 */
		private final Header		header;
		/**
		 * Filled by the listeners as each short is parsed; a count that is never parsed stays null
		 * and reaches the item as null.
		 */
		private NumberValue<?>	maxInvoked = null;
		private NumberValue<?>	maxPerformed = null;

		public Parser(AbstractAssociationItem.Header header)
		{
			super(newParser());
			this.header = header;
		}

		private static class MIL implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser>
		{
			@Override
			public void parseEvent(Parser parser, NumberValue<?> message, ByteBuffer rest)
			{
				parser.maxInvoked = message;
			}

			@Override
			public void parseError(Parser parser, SimpleParser.SimpleParseException e)
			{
			}
		}

		/**
		 * The listeners keep no state, so one static instance of each is shared by every Parser;
		 * the value lands in the Parser passed to parseEvent, which getContext makes this parser.
		 */
		private static final MIL	mil_instance	= new MIL();

		private static class MPL implements ParseListener<NumberValue<?>, SimpleParser.SimpleParseException, Parser>
		{
			@Override
			public void parseEvent(Parser parser, NumberValue<?> message, ByteBuffer rest)
			{
				parser.maxPerformed = message;
			}

			@Override
			public void parseError(Parser parser, SimpleParser.SimpleParseException e)
			{
			}
		}

		private static final MPL	mpl_instance	= new MPL();

		@Override
		protected AsynchronousOperationsWindowItem getCompositeMessage() throws MessageParseException
		{
			return new AsynchronousOperationsWindowItem(header, maxInvoked, maxPerformed);
		}

		@Override
		protected Parser getContext()
		{
			return this;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static List<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>> newParser()
		{
			// List order is wire order: the first short read becomes maxInvoked and the second
			// maxPerformed, e.g. bytes 00 0A 00 05 give 10 and 5.
			LinkedList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>> ret = new LinkedList<AbstractCompositeParser.ParserUnit<?, ?, ?, ?, Parser>>();

			ret.add(new AbstractCompositeParser.ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException, UnsignedShortParser, MIL, Parser>(new UnsignedShortParser(
					ByteOrder.BIG_ENDIAN), mil_instance));

			ret.add(new AbstractCompositeParser.ParserUnit<NumberValue<?>, SimpleParser.SimpleParseException, UnsignedShortParser, MPL, Parser>(new UnsignedShortParser(
					ByteOrder.BIG_ENDIAN), mpl_instance));

			return ret;
		}
	}
}
