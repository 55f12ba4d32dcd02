/*
 * Wraps a received command set as an N-GET request once its required fields have been checked.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * N-GET-RQ (PS3.7 10.3.2.1).
 */
public final class N_GET_RQ extends AbstractDimseMessage {

	/**
	 * The Requested SOP Class and Instance UIDs, which name the object read, are added to the
	 * common request fields.
	 */
	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.RequestedSOPClassUID, CommandTag.RequestedSOPInstanceUID);

	private N_GET_RQ(final CommandSet cmd) {
		super(DimseMessageType.N_GET_RQ, cmd);
	}

	public static N_GET_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new N_GET_RQ(cmd);
	}
}
