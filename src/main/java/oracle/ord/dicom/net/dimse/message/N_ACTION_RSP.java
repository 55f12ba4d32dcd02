package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * N-ACTION-RSP (PS3.7 10.3.4.2).
 */
public final class N_ACTION_RSP extends AbstractDimseMessage {

	private static final Set<CommandTag> REQUIRED = Commands.RSP;

	private N_ACTION_RSP(final CommandSet cmd) {
		super(DimseMessageType.N_ACTION_RSP, cmd);
	}

	public static N_ACTION_RSP ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new N_ACTION_RSP(cmd);
	}

	/**
	 * The response to a Storage Commitment request (PS3.4 J.3.3): no action
	 * reply, the affected SOP Class and Instance being the requested ones.
	 * 
	 * @param status the Status, e.g. 0x0000 (success) or 0x0110 (processing failure)
	 */
	public static N_ACTION_RSP newStorageCommitmentResponse(final N_ACTION_RQ rq, final int status) {
		final NumberValue<?> actionTypeID = Commands.getUS(rq.getCommandSet(), CommandTag.ActionTypeID);
		return new N_ACTION_RSP(Commands.newCommandSet(
			Commands.copyUI(rq, CommandTag.RequestedSOPClassUID, CommandTag.AffectedSOPClassUID),
			Commands.commandField(DimseMessageType.N_ACTION_RSP),
			Commands.respondingTo(rq),
			Commands.dataSetType(false),
			Commands.us(CommandTag.Status, status),
			Commands.copyUI(rq, CommandTag.RequestedSOPInstanceUID, CommandTag.AffectedSOPInstanceUID),
			actionTypeID == null ? null : Commands.us(CommandTag.ActionTypeID, actionTypeID)));
	}
}
