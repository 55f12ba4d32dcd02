/*
 * Wraps an Implementation Class UID in an association item behind the shared four-byte header. The
 * sending path, newInstance, and the receiving path, the nested Parser's Cast, both go through the
 * private constructor. That constructor stores the canonized UID, so getValue, getSize and
 * serialization all work from the canonized form. The parser reads as many bytes as the
 * already-parsed header's length states.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.ImplementationClassUID;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public class ImplementationClassUIDItem extends AbstractAssociationItem
{
	private final AbstractAssociationItem.Header	header;
	private final ImplementationClassUID					value;

	private ImplementationClassUIDItem(AbstractAssociationItem.Header header, ImplementationClassUID value)
	{
		this.header = header;
		// Canonizing here rather than in each caller covers items built by newInstance and by the
		// parser alike.
		this.value = value.canonize();
	}

	public static ImplementationClassUIDItem newInstance(ImplementationClassUID icuid)
	{
		// The header length is computed from icuid as passed, before the constructor canonizes it,
		// and is written as 16 bits.
		return new ImplementationClassUIDItem(new AbstractAssociationItem.Header(ItemType.IMPLEMENTATION_CLASS_UID, icuid.byteLength()), icuid);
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
				ret.add(header.getSerializable());
				ret.add(value.getSerializable());
				return ret.iterator();
			}
		};
	}

	public ImplementationClassUID getValue()
	{
		return this.value;
	}

	@Override
	public NumberValue getSize()
	{
		// Measured on the canonized value this item holds.
		return this.value.byteLength();
	}

	@Override
	public String toString()
	{
		return (header + " | " + value + " ]");
	}

	public static class Parser
			extends FilterParser<ImplementationClassUIDItem, MessageParseException, ImplementationClassUID, MessageParseException>
	{
		public Parser(AbstractAssociationItem.Header header)
		{
			// The header's length bounds the UID parser; error conversion to MessageParseException
			// goes through the shared OfParseException instance.
			super(new ImplementationClassUID.Parser(header.length.getValue().intValue()), new Cast(header), MessageParseException.OfParseException
					.getInstance());
		}

		private static class Cast implements CastUtility<ImplementationClassUIDItem, ImplementationClassUID>
		{
			private final AbstractAssociationItem.Header	header;

			public Cast(AbstractAssociationItem.Header header)
			{
				this.header = header;
			}

			@Override
			public ImplementationClassUIDItem cast(ImplementationClassUID v)
			{
				return new ImplementationClassUIDItem(header, v);
			}
		}
	}
}
