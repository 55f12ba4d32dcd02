/*
 * Message from the application announcing that a new association has begun on an existing
 * association-layer connection. It just wraps that connection, with newInstance rejecting null.
 * getConnection returns it under the wider Connections.Connection type, bound to SocketChannel,
 * SocketChannelToIOCloseable and the association connection listener, which
 * AssociationLayer.Connection must satisfy for the return to compile.
 */
package oracle.ord.dicom.net.association.iface;

import java.nio.channels.SocketChannel;

import oracle.ord.dicom.net.Connections;
import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.util.io.SocketChannelToIOCloseable;

public class AssociationInitiation implements Association.MessageFromApp
{
	private final AssociationLayer.Connection	connection;

	private AssociationInitiation( AssociationLayer.Connection c )
	{
		this.connection = c;
	}

	public static AssociationInitiation newInstance( AssociationLayer.Connection c )
	{
		if( c == null )
			throw new IllegalArgumentException();
		return new AssociationInitiation(c);
	}

	public Connections.Connection<SocketChannel, SocketChannelToIOCloseable, Association.ConnectionListener> getConnection()
	{
		return this.connection;
	}

	public Association.MessageFromAppType getType()
	{
		return Association.MessageFromAppType.NEW_ASSOCIATION_INITIATED;
	}

	public String toString()
	{
		return 	"[ " + getType().name() + " ]";
	}
}
