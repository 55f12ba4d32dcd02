package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * C-FIND-RQ (PS3.7 9.3.2.1); the data set is the query identifier.
 */
public final class C_FIND_RQ extends AbstractDimseMessage {

	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.AffectedSOPClassUID, CommandTag.Priority);

	private C_FIND_RQ(final CommandSet cmd) {
		super(DimseMessageType.C_FIND_RQ, cmd);
	}

	public static C_FIND_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_FIND_RQ(cmd);
	}

	/**
	 * @param sopClass the Affected SOP Class UID (the query/retrieve information model)
	 * @param messageID the Message ID
	 * @param priority the Priority (0 medium, 1 high, 2 low)
	 */
	public static C_FIND_RQ newInstance(final NumericUID sopClass, final NumberValue<?> messageID,
			final NumberValue<?> priority) {
		return new C_FIND_RQ(Commands.newCommandSet(
			Commands.ui(CommandTag.AffectedSOPClassUID, sopClass),
			Commands.commandField(DimseMessageType.C_FIND_RQ),
			Commands.us(CommandTag.MessageID, messageID),
			Commands.us(CommandTag.Priority, priority),
			Commands.dataSetType(true)));
	}

	@Override
	public NumberValue<?> getMessageID() {
		return super.getMessageID();
	}
}
