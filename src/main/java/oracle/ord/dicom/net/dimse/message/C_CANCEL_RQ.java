/*
 * Wraps a command set as a C-CANCEL-RQ. ofCommandSet checks that a received set contains the
 * command field, the message ID being responded to and the data set type. newInstance builds a new
 * command set to cancel a given C-MOVE-RQ.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * C-CANCEL-RQ (PS3.7 9.3.2.3, 9.3.3.3, 9.3.4.3).
 */
public final class C_CANCEL_RQ extends AbstractDimseMessage {

	private static final Set<CommandTag> REQUIRED = Collections.unmodifiableSet(EnumSet.of(
		CommandTag.CommandField, CommandTag.MessageIDBeingRespondedTo, CommandTag.CommandDataSetType));

	private C_CANCEL_RQ(final CommandSet cmd) {
		super(DimseMessageType.C_CANCEL_RQ, cmd);
	}

	public static C_CANCEL_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_CANCEL_RQ(cmd);
	}

	/**
	 * A cancel of the request.
	 */
	public static C_CANCEL_RQ newInstance(final C_MOVE_RQ rq) {
		// This path skips the REQUIRED check because it sets those three fields itself;
		// dataSetType(false) marks that no data set follows the command.
		return new C_CANCEL_RQ(Commands.newCommandSet(
			Commands.commandField(DimseMessageType.C_CANCEL_RQ),
			Commands.respondingTo(rq),
			Commands.dataSetType(false)));
	}

	public NumberValue<?> getMessageIDBeingRespondedTo() {
		// The message ID being responded to is read from the command set as an unsigned short
		// (US).
		return Commands.getUS(getCommandSet(), CommandTag.MessageIDBeingRespondedTo);
	}
}
