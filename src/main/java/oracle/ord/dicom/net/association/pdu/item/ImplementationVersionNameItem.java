/*
 * Wraps an Implementation Version Name in an association item behind the shared four-byte header.
 * newInstance sizes the header from the name's byte length for sending. The nested Parser takes a
 * header that has already been read and decodes that many bytes as US-ASCII text into a name; its
 * Cast joins the name with that same header. Serialization writes header then name, the order the
 * parser expects.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.ImplementationVersionName;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public class ImplementationVersionNameItem extends AbstractAssociationItem
{
	/**
	 * Charset used to decode the name's bytes; US-ASCII is one of the charsets every Java platform
	 * must support, so forName does not fail here.
	 */
	private static final Charset US_ASCII = Charset.forName("US-ASCII");

	private final AbstractAssociationItem.Header	header;
	private final ImplementationVersionName				value;

	private ImplementationVersionNameItem(AbstractAssociationItem.Header header, ImplementationVersionName value)
	{
		this.header = header;
		this.value = value;
	}

	public static ImplementationVersionNameItem newInstance(ImplementationVersionName ivn)
	{
		// The header length is the name's byteLength(); the header writes it through shortValue(),
		// so only its low 16 bits reach the wire.
		return new ImplementationVersionNameItem(new AbstractAssociationItem.Header(ItemType.IMPLEMENTATION_VERSION_NAME, ivn.byteLength()), ivn);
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

	public ImplementationVersionName getValue()
	{
		return this.value;
	}

	@Override
	public NumberValue getSize()
	{
		return this.value.byteLength();
	}

	@Override
	public String toString()
	{
		return (header + " | " + value + " ]");
	}

	public static class Parser
			extends
				FilterParser<ImplementationVersionNameItem, MessageParseException, ImplementationVersionName, MessageParseException>
	{
		public Parser(AbstractAssociationItem.Header header)
		{
			// The header length bounds how many bytes the name parser reads, and the charset
			// governs how those bytes become text.
			super(new ImplementationVersionName.Parser(header.length.getValue().intValue(),US_ASCII), new Cast(header), MessageParseException.OfParseException
					.getInstance());
		}

		private static class Cast implements CastUtility<ImplementationVersionNameItem, ImplementationVersionName>
		{
			private final AbstractAssociationItem.Header	header;

			public Cast(AbstractAssociationItem.Header header)
			{
				this.header = header;
			}

			@Override
			public ImplementationVersionNameItem cast(ImplementationVersionName v)
			{
				return new ImplementationVersionNameItem(header, v);
			}
		}
	}
}
