package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * C-STORE-RQ (PS3.7 9.3.1.1); the data set is the SOP Instance to store.
 */
public final class C_STORE_RQ extends AbstractDimseMessage {

	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.AffectedSOPClassUID, CommandTag.Priority, CommandTag.AffectedSOPInstanceUID);

	private C_STORE_RQ(final CommandSet cmd) {
		super(DimseMessageType.C_STORE_RQ, cmd);
	}

	public static C_STORE_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_STORE_RQ(cmd);
	}

	/**
	 * @param sopClass the Affected SOP Class UID
	 * @param sopInstance the Affected SOP Instance UID
	 * @param messageID the Message ID
	 * @param priority the Priority (0 medium, 1 high, 2 low)
	 */
	public static C_STORE_RQ newInstance(final NumericUID sopClass, final NumericUID sopInstance,
			final NumberValue<?> messageID, final NumberValue<?> priority) {
		return new C_STORE_RQ(Commands.newCommandSet(
			Commands.ui(CommandTag.AffectedSOPClassUID, sopClass),
			Commands.commandField(DimseMessageType.C_STORE_RQ),
			Commands.us(CommandTag.MessageID, messageID),
			Commands.us(CommandTag.Priority, priority),
			Commands.dataSetType(true),
			Commands.ui(CommandTag.AffectedSOPInstanceUID, sopInstance)));
	}

	public NumericUID getAffectedSOPInstanceUID() {
		return Commands.getUI(getCommandSet(), CommandTag.AffectedSOPInstanceUID);
	}
}
