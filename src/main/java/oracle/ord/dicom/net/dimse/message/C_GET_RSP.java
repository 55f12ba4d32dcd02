/*
 * Wraps a received command set as a C-GET response once its required fields have been checked.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * C-GET-RSP (PS3.7 9.3.3.2).
 */
public final class C_GET_RSP extends AbstractDimseMessage {

	/**
	 * This is the shared response set: command field, message ID being responded to, data set type
	 * and Status.
	 */
	private static final Set<CommandTag> REQUIRED = Commands.RSP;

	private C_GET_RSP(final CommandSet cmd) {
		super(DimseMessageType.C_GET_RSP, cmd);
	}

	public static C_GET_RSP ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_GET_RSP(cmd);
	}
}
