/*
 * Stateless message telling the application that the connection has closed. The private
 * constructor leaves the single shared instance as the only object of this type, and callers use
 * that field directly since there is no factory method.
 */
package oracle.ord.dicom.net.association.iface;

import oracle.ord.dicom.net.association.Association;

public class ConnectionClosedIndication implements Association.MessageToApp
{
	public static final ConnectionClosedIndication instance = new ConnectionClosedIndication();

	private ConnectionClosedIndication()
	{
	}

	public Association.MessageToAppType getType()
	{
		return Association.MessageToAppType.CONNECTION_CLOSED_INDICATION;
	}

	public String toString()
	{
		return 	"[ " + getType().name() + " ]";
	}
}
