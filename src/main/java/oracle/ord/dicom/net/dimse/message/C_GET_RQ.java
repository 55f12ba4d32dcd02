/*
 * Wraps a received command set as a C-GET request once its required fields have been checked.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * C-GET-RQ (PS3.7 9.3.3.1).
 */
public final class C_GET_RQ extends AbstractDimseMessage {

	/**
	 * These are the common request fields plus the Affected SOP Class UID and Priority, which
	 * ofCommandSet checks before construction.
	 */
	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.AffectedSOPClassUID, CommandTag.Priority);

	private C_GET_RQ(final CommandSet cmd) {
		super(DimseMessageType.C_GET_RQ, cmd);
	}

	public static C_GET_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_GET_RQ(cmd);
	}
}
