package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * C-FIND-RSP (PS3.7 9.3.2.2); a pending response carries a matching identifier as its data set.
 */
public final class C_FIND_RSP extends AbstractDimseMessage {

	/**
	 * C-FIND statuses (PS3.4 C.4.1.1.4).
	 */
	public enum Status {
		Success(0x0000),
		/** Matching terminated due to Cancel request */
		Cancel(0xFE00),
		/** Matches are continuing, all Optional Keys supported */
		Pending(0xFF00),
		/** Matches are continuing, one or more Optional Keys were not supported */
		Pending_MissOptions(0xFF01);

		private final int code;

		private Status(final int code) {
			this.code = code;
		}
	}

	private static final Set<CommandTag> REQUIRED = Commands.RSP;

	private C_FIND_RSP(final CommandSet cmd) {
		super(DimseMessageType.C_FIND_RSP, cmd);
	}

	public static C_FIND_RSP ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_FIND_RSP(cmd);
	}

	/**
	 * @param rq the request answered
	 * @param hasData whether an identifier (data set) follows
	 * @param status the status
	 */
	public static C_FIND_RSP newInstance(final C_FIND_RQ rq, final boolean hasData, final Status status) {
		return new C_FIND_RSP(Commands.newCommandSet(
			Commands.copyUI(rq, CommandTag.AffectedSOPClassUID, CommandTag.AffectedSOPClassUID),
			Commands.commandField(DimseMessageType.C_FIND_RSP),
			Commands.respondingTo(rq),
			Commands.dataSetType(hasData),
			Commands.us(CommandTag.Status, status.code)));
	}

	/**
	 * The Status (0000,0900) value as received, which need not be one of {@link Status}.
	 */
	public NumberValue<?> getStatus() {
		return Commands.getUS(getCommandSet(), CommandTag.Status);
	}
}
