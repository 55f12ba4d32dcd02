/*
 * Stateless message telling the application that a new connection has arrived. The private
 * constructor makes the single shared instance the only object of this type, and newInstance
 * returns that same object on every call, so all such indications are identical.
 */
package oracle.ord.dicom.net.association.iface;

import oracle.ord.dicom.net.association.Association;

public class ConnectionIndication implements Association.MessageToApp
{
	public static final ConnectionIndication instance = new ConnectionIndication();

	private ConnectionIndication()
	{
	}

	public static ConnectionIndication newInstance()
	{
		return instance;
	}

	public Association.MessageToAppType getType()
	{
		return Association.MessageToAppType.NEW_CONNECTION_INDICATION;
	}

	public String toString()
	{
		return 	"[ " + getType().name() + " ]";
	}
}
