/*
 * Base for DIMSE messages whose content is one command set. Serialization, byte length and
 * printing are all delegated to that set, and the data-set check and message ID are read from its
 * elements.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.NoSuchElementException;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.net.dimse.SetElement;
import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.net.dimse.vr.US;
import oracle.ord.dicom.net.message.AbstractMessage;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public abstract class AbstractDimseMessage extends AbstractMessage<DimseMessageType> implements DimseMessage {

	private final CommandSet elements;
	
	AbstractDimseMessage(final DimseMessageType type, final CommandSet elements) {
		super(type);
		this.elements = elements;
	}
	
	@Override
	public ByteBufferSerializable getSerializable() {
		return getCommandSet().getSerializable();
	}
	
	@Override
	public NumberValue<?> byteLength() {
		return getCommandSet().byteLength();
	}

	@Override
	public boolean hasDataSet() {
		final SetElement<CommandTag, ?, ?> element = elements.getElementForTag(CommandTag.CommandDataSetType);
		final VR vr = element.getVR();
		// Only a US-typed data-set-type element is read; any other VR is reported as
		// NoSuchElementException.
		if (vr != VR.US) throw new NoSuchElementException();
		final SetElement<CommandTag, NumberValue<?>, US> dataSetType = (SetElement<CommandTag, NumberValue<?>, US>)element;
		final NumberValue<?> v = dataSetType.getValue().getValue();
		// 0x0101 marks a command without a data set
		return v.getValue().intValue() != 257;
	}

	@Override
	public CommandSet getCommandSet() {
		return elements;
	}
	
	protected NumberValue<?> getMessageID() {
		// The MessageID element's value is cast to US and its number is returned; a value of
		// another type throws ClassCastException.
		final US ret = (US)getCommandSet().getElementForTag(CommandTag.MessageID).getValue();
		return ret.getValue();
	}

	@Override
	public String toString() {
		// Output is labelled with the concrete subclass's simple name.
		return elements.toString(getClass().getSimpleName());
	}
}
