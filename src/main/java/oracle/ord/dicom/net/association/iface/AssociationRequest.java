/*
 * Message from the application asking to open an association with a remote entity. It holds the
 * destination socket address, an optional SSL context, and the request content: protocol version,
 * destination AE title, application context, presentation contexts and user info. Every field is
 * final except connection, a Lazy attached afterwards through setConnection. getConnection forces
 * that Lazy, so setConnection must be called before getConnection.
 */
package oracle.ord.dicom.net.association.iface;

import java.net.SocketAddress;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.AssociationLayer;
import oracle.ord.dicom.net.association.pdu.item.ApplicationContextItem;
import oracle.ord.dicom.net.association.pdu.item.PresentationContextRQItem;
import oracle.ord.dicom.net.association.pdu.item.UserInfoItem;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.datatype.ProtocolVersion;
import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.option.Option;

public class AssociationRequest implements Association.MessageFromApp
{
	private final ProtocolVersion				version;
	private final ApplicationEntityTitle		dest;
	private final ApplicationContextItem		aCtx;
	private final List<PresentationContextRQItem>	pCtxs;
	private final UserInfoItem					userInfo;
	private final SocketAddress					destAddress;
	private final Option<SSLContext>			ssl;

	/**
	 * This stays null until setConnection is called, and it is the only mutable state in the
	 * class.
	 */
	private Lazy<AssociationLayer.Connection> connection = null;

	private AssociationRequest( SocketAddress destAddress, ProtocolVersion version, ApplicationEntityTitle dest, ApplicationContextItem aCtx, List<PresentationContextRQItem> pCtxs, UserInfoItem userInfo, Option<SSLContext> ssl )
	{
		this.destAddress= destAddress;
		this.version	= version;
		this.dest		= dest;
		this.aCtx		= aCtx;
		this.pCtxs		= pCtxs;
		this.userInfo	= userInfo;
		this.ssl = ssl;
	}

	/**
	 * Only nulls are rejected. An empty presentation context list is accepted here, and a
	 * plain-connection request passes an Option with no SSL context rather than null.
	 */
	public static AssociationRequest newInstance( SocketAddress destAddress, ProtocolVersion version, ApplicationEntityTitle dest, ApplicationContextItem aCtx, List<PresentationContextRQItem> pCtxs, UserInfoItem userInfo, Option<SSLContext> ssl )
	{
		if( destAddress	== null ||
			version		== null ||
			dest		== null ||
			aCtx		== null ||
			pCtxs		== null ||
			userInfo	== null ||
			ssl == null)
			throw new IllegalArgumentException();

		return new AssociationRequest( destAddress, version, dest, aCtx, pCtxs, userInfo, ssl );
	}

	public Option<SSLContext> getSSLContext()
	{
		return ssl;
	}

	public SocketAddress getDestAddress()
	{
		return this.destAddress;
	}

	public void setConnection( Lazy<AssociationLayer.Connection> connection )
	{
		this.connection = connection;
	}

	/**
	 * Calling this before setConnection throws NullPointerException because the field starts null.
	 * Otherwise force yields the Lazy's connection.
	 */
	public AssociationLayer.Connection getConnection()
	{
		return this.connection.force();
	}

	public ProtocolVersion getVersion()
	{
		return version;
	}

	public ApplicationEntityTitle getDestTitle()
	{
		return dest;
	}

	public ApplicationContextItem getApplicationContext()
	{
		return aCtx;
	}

	public List<PresentationContextRQItem> getPresentationContexts()
	{
		return pCtxs;
	}

	public UserInfoItem getUserInfo()
	{
		return userInfo;
	}

	public Association.MessageFromAppType getType()
	{
		return Association.MessageFromAppType.NEW_ASSOCIATION_REQUEST;
	}

	/**
	 * The string omits the protocol version, destination address and SSL context, and shows the AE
	 * title, application context, each presentation context and the user info.
	 */
	public String toString()
	{
		StringBuffer ret = new StringBuffer();

		ret.append("[ ");
		ret.append(this.getType().name());
		ret.append(" | ");
		ret.append(this.getDestTitle().toString());
		ret.append(" | ");
		ret.append(this.getApplicationContext().toString());
		Iterator<PresentationContextRQItem> iter = this.getPresentationContexts().iterator();
		while( iter.hasNext() )
		{
			ret.append(" | ");
			ret.append(iter.next().toString());
		}
		ret.append(" | ");
		ret.append(userInfo.toString());
		ret.append(" ]");

		return ret.toString();
	}
}
