package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * N-EVENT-REPORT-RQ (PS3.7 10.3.1.1); the data set is the event information.
 */
public final class N_EVENT_REPORT_RQ extends AbstractDimseMessage {

	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.AffectedSOPClassUID, CommandTag.AffectedSOPInstanceUID, CommandTag.EventTypeID);

	private N_EVENT_REPORT_RQ(final CommandSet cmd) {
		super(DimseMessageType.N_EVENT_REPORT_RQ, cmd);
	}

	public static N_EVENT_REPORT_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new N_EVENT_REPORT_RQ(cmd);
	}

	/**
	 * A Storage Commitment result report (PS3.4 J.3.3) on the Storage
	 * Commitment Push Model SOP Class and its well-known SOP Instance.
	 * 
	 * @param messageID the Message ID
	 * @param eventTypeID 1 (all instances committed) or 2 (failures exist)
	 */
	public static N_EVENT_REPORT_RQ newStorageCommitmentReport(final NumberValue<?> messageID, final int eventTypeID) {
		return new N_EVENT_REPORT_RQ(Commands.newCommandSet(
			Commands.ui(CommandTag.AffectedSOPClassUID, Constants.DICOMProtocol.STORAGE_COMMITMENT_SERVICE_CLASS),
			Commands.commandField(DimseMessageType.N_EVENT_REPORT_RQ),
			Commands.us(CommandTag.MessageID, messageID),
			Commands.dataSetType(true),
			Commands.ui(CommandTag.AffectedSOPInstanceUID, Constants.DICOMProtocol.STORAGE_COMMITMENT_SOP_INSTANCE),
			Commands.us(CommandTag.EventTypeID, eventTypeID)));
	}
}
