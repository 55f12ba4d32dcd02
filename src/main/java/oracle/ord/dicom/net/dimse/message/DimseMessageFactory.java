/*
 * Turns a command set into the matching DIMSE message object. The nested parser chains the
 * command-set parser with this factory's cast, so raw input becomes a typed message in one step.
 * The message type is taken from the command field's single US value, and the set is handed to the
 * class for that type. The package-level helpers let those classes check that their required tags
 * are present.
 */
package oracle.ord.dicom.net.dimse.message;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.dimse.CommandTag;
import oracle.ord.dicom.net.dimse.SetElement;
import oracle.ord.dicom.net.dimse.Tag;
import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.net.dimse.vr.US;
import oracle.ord.dicom.net.dimse.vr.VRValue;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.ref.ObjectRef;

public class DimseMessageFactory implements CastUtility<DimseMessage, CommandSet> {

	public static class Parser extends FilterParser<DimseMessage, MessageParseException, CommandSet, MessageParseException> {
		public Parser() {
			// Parses input into a command set first, then casts it with this factory; failures are
			// converted through the given MessageParseException adapter.
			super(new CommandSet.Parser(), instance, MessageParseException.OfParseException.getInstance());
		}
	}

	public static Parser newParser() {
		return new Parser();
	}


	public static final DimseMessageFactory instance = new DimseMessageFactory();

	private DimseMessageFactory() {}

	/**
	 * Chooses the message class from the command field, then passes the whole set to that class's
	 * builder.
	 */
	public static DimseMessage newInstance(final CommandSet cmd) throws ClassCastException {
		final DimseMessageType type = getTypeOfSet(cmd);
		// A null type, as returned when the command field is absent, is reported as
		// ClassCastException, so callers of cast see the usual cast failure.
		if (type == null) {
			throw new ClassCastException();
		}
		switch (type) {
		case C_STORE_RQ: return C_STORE_RQ.ofCommandSet(cmd);
		case C_STORE_RSP: return C_STORE_RSP.ofCommandSet(cmd);
		case C_FIND_RQ: return C_FIND_RQ.ofCommandSet(cmd);
		case C_FIND_RSP: return C_FIND_RSP.ofCommandSet(cmd);
		case C_GET_RQ: return C_GET_RQ.ofCommandSet(cmd);
		case C_GET_RSP: return C_GET_RSP.ofCommandSet(cmd);
		case C_MOVE_RQ: return C_MOVE_RQ.ofCommandSet(cmd);
		case C_MOVE_RSP: return C_MOVE_RSP.ofCommandSet(cmd);
		case C_ECHO_RQ: return C_ECHO_RQ.ofCommandSet(cmd);
		case C_ECHO_RSP: return C_ECHO_RSP.ofCommandSet(cmd);
		case N_EVENT_REPORT_RQ: return N_EVENT_REPORT_RQ.ofCommandSet(cmd);
		case N_EVENT_REPORT_RSP: return N_EVENT_REPORT_RSP.ofCommandSet(cmd);
		case N_GET_RQ: return N_GET_RQ.ofCommandSet(cmd);
		case N_GET_RSP: return N_GET_RSP.ofCommandSet(cmd);
		case N_SET_RQ: return N_SET_RQ.ofCommandSet(cmd);
		case N_SET_RSP: return N_SET_RSP.ofCommandSet(cmd);
		case N_ACTION_RQ: return N_ACTION_RQ.ofCommandSet(cmd);
		case N_ACTION_RSP: return N_ACTION_RSP.ofCommandSet(cmd);
		case N_CREATE_RQ: return N_CREATE_RQ.ofCommandSet(cmd);
		case N_CREATE_RSP: return N_CREATE_RSP.ofCommandSet(cmd);
		case N_DELETE_RQ: return N_DELETE_RQ.ofCommandSet(cmd);
		case N_DELETE_RSP: return N_DELETE_RSP.ofCommandSet(cmd);
		case C_CANCEL_RQ: return C_CANCEL_RQ.ofCommandSet(cmd);
		}
		// Reached only for a DimseMessageType constant that has no case above.
		throw new IllegalStateException();
	}
	
	@Override
	public DimseMessage cast(final CommandSet cmd) throws ClassCastException {
		return newInstance(cmd);
	}
	
	/**
	 * Returns null only when the command field is absent. A field of another VR, a value not of
	 * type US, or a value count other than exactly one throws IllegalStateException instead.
	 */
	private static DimseMessageType getTypeOfSet(final CommandSet cmd) {
		final SetElement<CommandTag, ?, ?> element = cmd.getElementForTag(CommandTag.CommandField);
		if (element == null) {
			return null;
		}
		if (element.getVR() != VR.US) {
			throw new IllegalStateException();
		}
		final VRValue<?> commandField = element.getValue();
		if (!(commandField instanceof US)) {
			throw new IllegalStateException();
		}
		final US field = (US)commandField;
		final List<NumberValue<?>> values = field.getValues();
		if (values.size() != 1) {
			throw new IllegalStateException();
		}
		// For example, a single value 1 is converted to int 1 and looked up with
		// DimseMessageType.ofInt.
		return DimseMessageType.ofInt(NumberUtil.toInteger(values.get(0)));
	}
	
	/**
	 * Throws IllegalArgumentException naming the first required tag missing from the set.
	 */
	static void checkRequiredFields(final CommandSet cmd, final Set<CommandTag> requiredTags) {
		// This holder receives the missing tag from hasRequiredFields so it can be named in the
		// error message.
		final ObjectRef<CommandTag> missing = new ObjectRef<CommandTag>(null);
		if (!hasRequiredFields(cmd, requiredTags, missing)) {
			throw new IllegalArgumentException("Missing tag: " + missing.get().toString());
		}
	}
	
	/**
	 * Stops at the first required tag not found in the set, in the required set's iteration order,
	 * and stores it in missing when a holder is given. An empty required set yields true.
	 */
	static boolean hasRequiredFields(final CommandSet cmd, final Set<CommandTag> requiredTags, final ObjectRef<CommandTag> missing) {
		final Set<Tag> tags = cmd.getTags();
		for (Iterator<CommandTag> iter = requiredTags.iterator(); iter.hasNext();) {
			final CommandTag ct = iter.next();
			// Each command tag is converted to a plain Tag, because the set's tags are compared as
			// Tag objects.
			final Tag t = ct.toTag();
			if (!tags.contains(t)) {
				if (missing != null) missing.set(ct);
				return false;
			}
		}
		return true;
	}
}
