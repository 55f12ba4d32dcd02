/*
 * Models the C-ECHO response, either checked from a received command set or built as a success
 * reply that copies the request's SOP Class UID and message ID.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * C-ECHO-RSP (PS3.7 9.3.5.2).
 */
public final class C_ECHO_RSP extends AbstractDimseMessage {

	private static final Set<CommandTag> REQUIRED = Commands.RSP;

	private static final int SUCCESS = 0x0000;

	private C_ECHO_RSP(final CommandSet cmd) {
		super(DimseMessageType.C_ECHO_RSP, cmd);
	}

	public static C_ECHO_RSP ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_ECHO_RSP(cmd);
	}

	/**
	 * A successful response to the request.
	 */
	public static C_ECHO_RSP newInstance(final C_ECHO_RQ rq) {
		// Status is fixed at SUCCESS and no data set follows. If the request lacks an Affected SOP
		// Class UID, copyUI returns null, which newCommandSet skips.
		return new C_ECHO_RSP(Commands.newCommandSet(
			Commands.copyUI(rq, CommandTag.AffectedSOPClassUID, CommandTag.AffectedSOPClassUID),
			Commands.commandField(DimseMessageType.C_ECHO_RSP),
			Commands.respondingTo(rq),
			Commands.dataSetType(false),
			Commands.us(CommandTag.Status, SUCCESS)));
	}
}
