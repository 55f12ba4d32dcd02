/*
 * Wraps a received command set as an N-CREATE request once its required fields have been checked.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * N-CREATE-RQ (PS3.7 10.3.5.1).
 */
public final class N_CREATE_RQ extends AbstractDimseMessage {

	/**
	 * Only the Affected SOP Class UID is added to the common request fields, so no SOP Instance
	 * UID is demanded here.
	 */
	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.AffectedSOPClassUID);

	private N_CREATE_RQ(final CommandSet cmd) {
		super(DimseMessageType.N_CREATE_RQ, cmd);
	}

	public static N_CREATE_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new N_CREATE_RQ(cmd);
	}
}
