/*
 * Wraps a received command set as a C-ECHO request, but only once its required fields have been
 * checked.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;

/**
 * C-ECHO-RQ (PS3.7 9.3.5.1).
 */
public final class C_ECHO_RQ extends AbstractDimseMessage {

	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.AffectedSOPClassUID);

	private C_ECHO_RQ(final CommandSet cmd) {
		super(DimseMessageType.C_ECHO_RQ, cmd);
	}

	/**
	 * The check runs before construction, so every instance holds the common request fields plus
	 * the Affected SOP Class UID.
	 */
	public static C_ECHO_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_ECHO_RQ(cmd);
	}
}
