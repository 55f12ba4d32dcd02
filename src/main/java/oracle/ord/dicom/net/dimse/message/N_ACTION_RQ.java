/*
 * Wraps a received command set as an N-ACTION request once its required fields have been checked.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * N-ACTION-RQ (PS3.7 10.3.4.1).
 */
public final class N_ACTION_RQ extends AbstractDimseMessage {

	/**
	 * The Requested SOP Class and Instance UIDs and the Action Type ID, which N_ACTION_RSP copies
	 * into its reply, join the common request fields.
	 */
	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.RequestedSOPClassUID, CommandTag.RequestedSOPInstanceUID, CommandTag.ActionTypeID);

	private N_ACTION_RQ(final CommandSet cmd) {
		super(DimseMessageType.N_ACTION_RQ, cmd);
	}

	public static N_ACTION_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new N_ACTION_RQ(cmd);
	}
}
