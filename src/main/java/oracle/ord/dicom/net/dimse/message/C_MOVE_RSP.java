package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * C-MOVE-RSP (PS3.7 9.3.4.2).
 */
public final class C_MOVE_RSP extends AbstractDimseMessage {

	/**
	 * The C-MOVE statuses this implementation tells apart (PS3.4 C.4.2.1.5).
	 */
	public enum Status {
		/** Sub-operations are continuing */
		Pending(0xFF00),
		/** Sub-operations complete, no failures */
		Success(0x0000),
		/** Sub-operations terminated due to Cancel indication */
		Cancel(0xFE00),
		/** Refused: Out of resources, unable to calculate number of matches */
		NoMatchesFound(0xA701),
		/** Warning: sub-operations complete, one or more failures; also stands for any status not listed here */
		SubOperationError(0xB000),
		/** Refused: Move Destination unknown */
		MoveDestinationUnknown(0xA801);

		private final int code;

		private Status(final int code) {
			this.code = code;
		}

		private static Status ofCode(final int code) {
			for (Status s : values()) {
				if (s.code == code) return s;
			}
			return (code & 0xFF00) == 0xFF00 ? Pending : SubOperationError;
		}
	}

	private static final Set<CommandTag> REQUIRED = Commands.RSP;

	private C_MOVE_RSP(final CommandSet cmd) {
		super(DimseMessageType.C_MOVE_RSP, cmd);
	}

	public static C_MOVE_RSP ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_MOVE_RSP(cmd);
	}

	/**
	 * A response to the request with the counts of the sub-operations; the
	 * number of remaining sub-operations is sent with a pending or cancel
	 * status only (PS3.4 C.4.2.1.6).
	 */
	public static C_MOVE_RSP newInstance(final C_MOVE_RQ rq, final Status status, final int remaining,
			final int completed, final int failed, final int warning) {
		final boolean withRemaining = status == Status.Pending || status == Status.Cancel;
		return new C_MOVE_RSP(Commands.newCommandSet(
			Commands.copyUI(rq, CommandTag.AffectedSOPClassUID, CommandTag.AffectedSOPClassUID),
			Commands.commandField(DimseMessageType.C_MOVE_RSP),
			Commands.respondingTo(rq),
			Commands.dataSetType(false),
			Commands.us(CommandTag.Status, status.code),
			withRemaining ? Commands.us(CommandTag.NumberOfRemainingSuboperations, remaining) : null,
			Commands.us(CommandTag.NumberOfCompletedSuboperations, completed),
			Commands.us(CommandTag.NumberOfFailedSuboperations, failed),
			Commands.us(CommandTag.NumberOfWarningSuboperations, warning)));
	}

	public Status getStatus() {
		final NumberValue<?> status = Commands.getUS(getCommandSet(), CommandTag.Status);
		return Status.ofCode(status.getValue().intValue());
	}
}
