package oracle.ord.dicom.net.dimse.message;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.net.dimse.SetElement;
import oracle.ord.dicom.net.dimse.dataset.Element;
import oracle.ord.dicom.net.dimse.vr.AE;
import oracle.ord.dicom.net.dimse.vr.UI;
import oracle.ord.dicom.net.dimse.vr.US;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * Building and reading the command elements of the DIMSE messages (PS3.7 9.3, 10.3).
 */
final class Commands {

	/** Command Data Set Type (0000,0800) of a message without a data set. */
	static final int NO_DATA_SET = 0x0101;
	/** Command Data Set Type (0000,0800) of a message with a data set: any other value. */
	static final int DATA_SET = 0x0000;

	/** The fields every request has. */
	static final Set<CommandTag> RQ = Collections.unmodifiableSet(
		EnumSet.of(CommandTag.CommandField, CommandTag.MessageID, CommandTag.CommandDataSetType));
	/** The fields every response has. */
	static final Set<CommandTag> RSP = Collections.unmodifiableSet(
		EnumSet.of(CommandTag.CommandField, CommandTag.MessageIDBeingRespondedTo,
			CommandTag.CommandDataSetType, CommandTag.Status));

	private Commands() {
		throw new UnsupportedOperationException();
	}

	static Set<CommandTag> with(final Set<CommandTag> base, final CommandTag... more) {
		final EnumSet<CommandTag> ret = EnumSet.copyOf(base);
		Collections.addAll(ret, more);
		return Collections.unmodifiableSet(ret);
	}

	@SafeVarargs
	static CommandSet newCommandSet(final SetElement<CommandTag, ?, ?>... elements) {
		final Set<SetElement<CommandTag, ?, ?>> ret = new LinkedHashSet<SetElement<CommandTag, ?, ?>>();
		for (SetElement<CommandTag, ?, ?> e : elements) {
			if (e != null) ret.add(e);
		}
		return CommandSet.newInstanceWithLength(ret);
	}

	static SetElement<CommandTag, ?, ?> us(final CommandTag tag, final NumberValue<?> v) {
		return Element.US.newInstance(tag, US.newInstance(v));
	}

	static SetElement<CommandTag, ?, ?> us(final CommandTag tag, final int v) {
		return us(tag, IntegerValue.valueOf(v));
	}

	static SetElement<CommandTag, ?, ?> ui(final CommandTag tag, final NumericUID v) {
		return Element.UI.newInstance(tag, UI.newInstance(v));
	}

	static SetElement<CommandTag, ?, ?> ae(final CommandTag tag, final ApplicationEntityTitle v) {
		return Element.AE.newInstance(tag, AE.newInstance(v));
	}

	static SetElement<CommandTag, ?, ?> commandField(final DimseMessageType type) {
		return us(CommandTag.CommandField, type.value.intValue());
	}

	static SetElement<CommandTag, ?, ?> dataSetType(final boolean hasDataSet) {
		return us(CommandTag.CommandDataSetType, hasDataSet ? DATA_SET : NO_DATA_SET);
	}

	/** @return the single value of a US element, or <code>null</code> if the set has no such element. */
	static NumberValue<?> getUS(final CommandSet cmd, final CommandTag tag) {
		final SetElement<CommandTag, ?, ?> e = cmd.getElementForTag(tag);
		return e == null ? null : ((US)e.getValue()).getValue();
	}

	/** @return the single value of a UI element, or <code>null</code> if the set has no such element. */
	static NumericUID getUI(final CommandSet cmd, final CommandTag tag) {
		final SetElement<CommandTag, ?, ?> e = cmd.getElementForTag(tag);
		return e == null ? null : ((UI)e.getValue()).getValue();
	}

	/** @return the single value of an AE element, or <code>null</code> if the set has no such element. */
	static ApplicationEntityTitle getAE(final CommandSet cmd, final CommandTag tag) {
		final SetElement<CommandTag, ?, ?> e = cmd.getElementForTag(tag);
		return e == null ? null : ((AE)e.getValue()).getValue();
	}

	/** A Message ID Being Responded To (0000,0120) answering the request. */
	static SetElement<CommandTag, ?, ?> respondingTo(final AbstractDimseMessage rq) {
		return us(CommandTag.MessageIDBeingRespondedTo, rq.getMessageID());
	}

	/** The request's UI element under another tag, or <code>null</code> if the request has none. */
	static SetElement<CommandTag, ?, ?> copyUI(final AbstractDimseMessage rq, final CommandTag from, final CommandTag to) {
		final NumericUID v = getUI(rq.getCommandSet(), from);
		return v == null ? null : ui(to, v);
	}
}
