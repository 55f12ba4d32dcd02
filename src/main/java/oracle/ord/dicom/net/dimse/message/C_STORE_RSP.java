package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * C-STORE-RSP (PS3.7 9.3.1.2).
 */
public final class C_STORE_RSP extends AbstractDimseMessage {

	/**
	 * The C-STORE statuses this implementation tells apart (PS3.4 B.2.3, PS3.7 C.4.2).
	 */
	public enum Status {
		Success(0x0000),
		/** Coercion of Data Elements */
		Warning_Coercion(0xB000),
		/** Data Set does not match SOP Class */
		Warning_NoMatch(0xB007),
		/** Elements Discarded */
		Warning_TagsDiscarded(0xB006),
		/** Attribute list error */
		Warning_AttrList(0x0107),
		/** Error: Cannot understand; also stands for any status not listed here */
		Failure_NoProcess(0xC000);

		private final int code;

		private Status(final int code) {
			this.code = code;
		}

		private static Status ofCode(final int code) {
			for (Status s : values()) {
				if (s.code == code) return s;
			}
			return Failure_NoProcess;
		}
	}

	private static final Set<CommandTag> REQUIRED = Commands.RSP;

	private C_STORE_RSP(final CommandSet cmd) {
		super(DimseMessageType.C_STORE_RSP, cmd);
	}

	public static C_STORE_RSP ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_STORE_RSP(cmd);
	}

	/**
	 * A successful response to the request.
	 */
	public static C_STORE_RSP newInstance(final C_STORE_RQ rq) {
		return newInstance(rq, true);
	}

	/**
	 * A response to the request with status {@link Status#Success} or {@link Status#Failure_NoProcess}.
	 */
	public static C_STORE_RSP newInstance(final C_STORE_RQ rq, final boolean success) {
		final Status status = success ? Status.Success : Status.Failure_NoProcess;
		return new C_STORE_RSP(Commands.newCommandSet(
			Commands.copyUI(rq, CommandTag.AffectedSOPClassUID, CommandTag.AffectedSOPClassUID),
			Commands.commandField(DimseMessageType.C_STORE_RSP),
			Commands.respondingTo(rq),
			Commands.dataSetType(false),
			Commands.us(CommandTag.Status, status.code),
			Commands.copyUI(rq, CommandTag.AffectedSOPInstanceUID, CommandTag.AffectedSOPInstanceUID)));
	}

	public Status getStatus() {
		final NumberValue<?> status = Commands.getUS(getCommandSet(), CommandTag.Status);
		return Status.ofCode(status.getValue().intValue());
	}
}
