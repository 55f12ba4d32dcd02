/*
 * Stateless message from the application asking for the association to be aborted. One shared
 * object is reused, and newInstance hands back that same object, so every abort request is
 * identical to instance.
 */
package oracle.ord.dicom.net.association.iface;

import oracle.ord.dicom.net.association.Association;

public class AbortRequest implements Association.MessageFromApp
{
	/**
	 * This is created eagerly when the class loads, and the private constructor keeps it the only
	 * instance.
	 */
	public static final AbortRequest instance = new AbortRequest();

	private AbortRequest()
	{
	}

	public static AbortRequest newInstance()
	{
		return instance;
	}

	public Association.MessageFromAppType getType()
	{
		return Association.MessageFromAppType.ABORT_ASSOCIATION_REQUEST;
	}

	public String toString()
	{
		return 	"[ " + getType().name() + " ]";
	}
}
