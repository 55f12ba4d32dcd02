/*
 * Wraps a received command set as an N-EVENT-REPORT response after checking the common response
 * fields. It exposes the Status as the raw number received.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * N-EVENT-REPORT-RSP (PS3.7 10.3.1.2).
 */
public final class N_EVENT_REPORT_RSP extends AbstractDimseMessage {

	private static final Set<CommandTag> REQUIRED = Commands.RSP;

	private N_EVENT_REPORT_RSP(final CommandSet cmd) {
		super(DimseMessageType.N_EVENT_REPORT_RSP, cmd);
	}

	public static N_EVENT_REPORT_RSP ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new N_EVENT_REPORT_RSP(cmd);
	}

	/**
	 * The Status (0000,0900) value as received.
	 */
	public NumberValue<?> getStatus() {
		// Reads the US element directly. The value is not mapped to any enum, so unknown codes
		// pass through unchanged.
		return Commands.getUS(getCommandSet(), CommandTag.Status);
	}
}
