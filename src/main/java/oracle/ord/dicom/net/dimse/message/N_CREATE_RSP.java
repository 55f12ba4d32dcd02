/*
 * Wraps a received command set as an N-CREATE response once its required fields have been checked.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * N-CREATE-RSP (PS3.7 10.3.5.2).
 */
public final class N_CREATE_RSP extends AbstractDimseMessage {

	/**
	 * This is the shared response set: command field, message ID being responded to, data set type
	 * and Status.
	 */
	private static final Set<CommandTag> REQUIRED = Commands.RSP;

	private N_CREATE_RSP(final CommandSet cmd) {
		super(DimseMessageType.N_CREATE_RSP, cmd);
	}

	public static N_CREATE_RSP ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new N_CREATE_RSP(cmd);
	}
}
