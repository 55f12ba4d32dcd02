package oracle.ord.dicom.net.dimse.message;

import java.util.HashMap;
import java.util.Map;

/**
 * The DIMSE commands by their Command Field (0000,0100) value (PS3.7 E.1);
 * a response is its request with bit 15 set.
 */
public enum DimseMessageType {
	C_STORE_RQ(0x0001),
	C_STORE_RSP(0x8001),
	C_GET_RQ(0x0010),
	C_GET_RSP(0x8010),
	C_FIND_RQ(0x0020),
	C_FIND_RSP(0x8020),
	C_MOVE_RQ(0x0021),
	C_MOVE_RSP(0x8021),
	C_ECHO_RQ(0x0030),
	C_ECHO_RSP(0x8030),
	N_EVENT_REPORT_RQ(0x0100),
	N_EVENT_REPORT_RSP(0x8100),
	N_GET_RQ(0x0110),
	N_GET_RSP(0x8110),
	N_SET_RQ(0x0120),
	N_SET_RSP(0x8120),
	N_ACTION_RQ(0x0130),
	N_ACTION_RSP(0x8130),
	N_CREATE_RQ(0x0140),
	N_CREATE_RSP(0x8140),
	N_DELETE_RQ(0x0150),
	N_DELETE_RSP(0x8150),
	C_CANCEL_RQ(0x0FFF);

	private static final Map<Integer, DimseMessageType> map = new HashMap<Integer, DimseMessageType>();

	static {
		for (DimseMessageType t : values()) {
			map.put(t.value.intValue(), t);
		}
	}

	/** The Command Field value. */
	public final Number value;

	private DimseMessageType(final int value) {
		this.value = Integer.valueOf(value);
	}

	/**
	 * @return the type with the given Command Field value, or <code>null</code> if there is none.
	 */
	public static DimseMessageType ofInt(final Integer value) {
		if (value == null) return null;
		return map.get(value);
	}
}
