/*
 * Wraps a received command set as an N-GET response once its required fields have been checked.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * N-GET-RSP (PS3.7 10.3.2.2).
 */
public final class N_GET_RSP extends AbstractDimseMessage {

	/**
	 * This is the shared response set: command field, message ID being responded to, data set type
	 * and Status.
	 */
	private static final Set<CommandTag> REQUIRED = Commands.RSP;

	private N_GET_RSP(final CommandSet cmd) {
		super(DimseMessageType.N_GET_RSP, cmd);
	}

	public static N_GET_RSP ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new N_GET_RSP(cmd);
	}
}
