package oracle.ord.dicom.net.dimse.message;

import java.util.Set;

import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * C-MOVE-RQ (PS3.7 9.3.4.1); the data set is the identifier of the instances to move.
 */
public final class C_MOVE_RQ extends AbstractDimseMessage {

	private static final Set<CommandTag> REQUIRED = Commands.with(Commands.RQ,
		CommandTag.AffectedSOPClassUID, CommandTag.Priority, CommandTag.MoveDestination);

	private C_MOVE_RQ(final CommandSet cmd) {
		super(DimseMessageType.C_MOVE_RQ, cmd);
	}

	public static C_MOVE_RQ ofCommandSet(final CommandSet cmd) {
		DimseMessageFactory.checkRequiredFields(cmd, REQUIRED);
		return new C_MOVE_RQ(cmd);
	}

	/**
	 * @param sopClass the Affected SOP Class UID (the query/retrieve information model)
	 * @param messageID the Message ID
	 * @param destination the Move Destination
	 * @param priority the Priority (0 medium, 1 high, 2 low)
	 */
	public static C_MOVE_RQ newInstance(final NumericUID sopClass, final NumberValue<?> messageID,
			final ApplicationEntityTitle destination, final NumberValue<?> priority) {
		return new C_MOVE_RQ(Commands.newCommandSet(
			Commands.ui(CommandTag.AffectedSOPClassUID, sopClass),
			Commands.commandField(DimseMessageType.C_MOVE_RQ),
			Commands.us(CommandTag.MessageID, messageID),
			Commands.ae(CommandTag.MoveDestination, destination),
			Commands.us(CommandTag.Priority, priority),
			Commands.dataSetType(true)));
	}

	public ApplicationEntityTitle getDestination() {
		return Commands.getAE(getCommandSet(), CommandTag.MoveDestination);
	}

	@Override
	public NumberValue<?> getMessageID() {
		return super.getMessageID();
	}
}
