/*
 * Wraps a received command set as an N-DELETE request once its required fields have been checked.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * N-DELETE-RQ (PS3.7 10.3.6.1).
 */
public final class N_DELETE_RQ extends AbstractDimseMessage {

	/**
	 * The target is named by the Requested SOP Class and Instance UIDs, which are added to the
	 * common request fields.
	 */
	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.RequestedSOPClassUID, CommandTag.RequestedSOPInstanceUID);

	private N_DELETE_RQ(final CommandSet cmd) {
		super(DimseMessageType.N_DELETE_RQ, cmd);
	}

	public static N_DELETE_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new N_DELETE_RQ(cmd);
	}
}
