/*
 * Message to the application reporting the answer to an association it requested, built from a
 * received A_ASSOCIATE_AC. An accepting indication carries the negotiated map from presentation
 * context ID to transfer syntax, plus the peer's user info. A rejecting one is always the shared
 * REJECTED object, whose map and user info are null. Callers should check getAccepted before
 * reading the other getters.
 */
package oracle.ord.dicom.net.association.iface;

import java.util.Map;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.pdu.A_ASSOCIATE_AC;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.datatype.TransferSyntax;

public class AcceptIndication implements Association.MessageToApp
{
	/**
	 * Both the map and the user info are null here, so getPresentationContextMap and getUserInfo
	 * return null for a rejection.
	 */
	public static final AcceptIndication REJECTED = new AcceptIndication(false, null, null);

	private final boolean								accepted;
	private final Map<PresentationContextID, TransferSyntax>	pcMap;
	private final UserInfoItem							userInfo;

	private AcceptIndication( boolean accepted, Map<PresentationContextID, TransferSyntax> pcMap, UserInfoItem userInfo )
	{
		this.accepted	= accepted;
		this.userInfo	= userInfo;
		this.pcMap		= pcMap;
	}

	/**
	 * Only false is valid. Passing true throws, because this overload has no map or user info to
	 * build an accepting indication from.
	 */
	public static AcceptIndication newInstance( boolean accepted )
	{
		if( accepted )
			throw new IllegalArgumentException();

		return REJECTED;
	}

	public static AcceptIndication newInstance( A_ASSOCIATE_AC msg )
	{
		Map<PresentationContextID, TransferSyntax>	pcMap	= msg.getPresentationContextMap();
		UserInfoItem						userInfo= msg.getUserInfo();

		// An AC with an empty map is reported as a rejection, so any accepting indication holds at
		// least one entry. For example, an AC whose map is {} yields REJECTED.
		if( pcMap.isEmpty() )
			return REJECTED;

		return new AcceptIndication(true, pcMap, userInfo);
	}

	public boolean getAccepted()
	{
		return this.accepted;
	}

	public Map<PresentationContextID, TransferSyntax> getPresentationContextMap()
	{
		return this.pcMap;
	}

	public UserInfoItem getUserInfo()
	{
		return userInfo;
	}

	public Association.MessageToAppType getType()
	{
		return Association.MessageToAppType.ACCEPT_ASSOCIATION_INDICATION;
	}

	public String toString()
	{
		// The rejected case returns early because its map and user info are null and would fail
		// the loop and the userInfo call below.
		if( !accepted )
			return "[ " + this.getType().name() + " | REJECT ]";

		StringBuilder ret = new StringBuilder();

		ret.append("[ ");
		ret.append(this.getType().name());
		ret.append(" | ACCEPT | ");

		ret.append("[ ");
		// The separator starts empty so the first entry has no leading bar. Two entries print as
		// "[ [ id1 | ts1 ] | [ id2 | ts2 ] ]".
		String sep = "";
		for( Map.Entry<PresentationContextID, TransferSyntax> e : this.pcMap.entrySet() )
		{
			ret.append(sep);
			ret.append("[ ");
			ret.append(e.getKey().toString());
			ret.append(" | ");
			ret.append(e.getValue().toString());
			ret.append(" ]");

			sep = " | ";
		}
		ret.append(" ]");
		ret.append(" | ");
		ret.append(this.userInfo.toString());

		ret.append(" ]");

		return ret.toString();
	}
}
