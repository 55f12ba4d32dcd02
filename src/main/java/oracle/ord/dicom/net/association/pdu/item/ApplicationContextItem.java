/*
 * Carries an Application Context inside an association item: the shared four-byte header followed
 * by the context's own encoding. Outgoing items come from newInstance, which sizes the header from
 * the context's byte length. Incoming ones come from the nested Parser, which needs the
 * already-decoded header to know how many bytes belong to the context, then pairs that same header
 * with the decoded value. getSerializable emits header then value, mirroring that read order.
 */
package oracle.ord.dicom.net.association.pdu.item;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.association.ItemType;
import oracle.ord.dicom.net.datatype.ApplicationContext;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * Represents an Application Context Item. An Application Context Item specifies what type of messages
 * and information should be exchanged between two Application Entities.
 */
public class ApplicationContextItem extends AbstractAssociationItem
{
	private final AbstractAssociationItem.Header	header;
	private final ApplicationContext							value;

	private ApplicationContextItem(AbstractAssociationItem.Header header, ApplicationContext value)
	{
		this.header = header;
		this.value = value;
	}

	/**
	 * Create a new Application Context Item.
	 * 
	 * @param actx The Application Context to encapsulate.
	 */
	public static ApplicationContextItem newInstance(ApplicationContext actx)
	{
		// The header length is the context's byteLength(); it is written through shortValue(), so
		// only the low 16 bits are sent.
		return new ApplicationContextItem(new AbstractAssociationItem.Header(ItemType.APPLICATION_CONTEXT, actx.byteLength()), actx);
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

	/**
	 * Gets the Application Context encoded in this Application Context Item.
	 */
	public ApplicationContext getValue()
	{
		return this.value;
	}

	@Override
	public NumberValue getSize()
	{
		// Counts the characters of the UID string, e.g. a 21-character UID gives 21.
		return IntegerValue.valueOf(this.value.getUID().length());
	}

	@Override
	public String toString()
	{
		return (header + " | " + value + " ]");
	}

	public static class Parser
			extends FilterParser<ApplicationContextItem, MessageParseException, ApplicationContext, MessageParseException>
	{
		public Parser(Header header)
		{
			// The header must be parsed before this parser is built, since its length fixes how
			// many bytes ApplicationContext.Parser consumes; a length that disagrees with the data
			// decodes the context from the wrong span of bytes.
			super(new ApplicationContext.Parser(header.length.getValue().intValue()), new Cast(header), MessageParseException.OfParseException
					.getInstance());
		}

		private static class Cast implements CastUtility<ApplicationContextItem, ApplicationContext>
		{
			private final Header header;

			public Cast(Header header)
			{
				this.header = header;
			}

			@Override
			public ApplicationContextItem cast(ApplicationContext v)
			{
				// Reuses the parsed header as is instead of rebuilding one from the value.
				return new ApplicationContextItem(header, v);
			}
		}
	}
}
