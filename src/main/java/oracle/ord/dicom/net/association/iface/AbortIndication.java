/*
 * Immutable message sent to the application when an association is aborted. It carries who aborted
 * it and, optionally, why. It can only be built through newInstance, which rejects null arguments,
 * and getType reports ASSOCIATION_ABORT_INDICATION so receivers can branch on it.
 */
package oracle.ord.dicom.net.association.iface;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.association.pdu.A_ABORT;
import oracle.ord.dicom.util.option.Option;

public class AbortIndication implements Association.MessageToApp
{
	private final A_ABORT.Source				source;
	/**
	 * An absent reason is an Option with no value, never null, because newInstance refuses null.
	 */
	private final Option<A_ABORT.Reason>		reason;

	private AbortIndication( A_ABORT.Source source, Option<A_ABORT.Reason> reason )
	{
		this.source = source;
		this.reason = reason;
	}

	public static AbortIndication newInstance( A_ABORT.Source source, Option<A_ABORT.Reason> reason )
	{
		if( source == null ||
			reason == null )
			throw new IllegalArgumentException();

		return new AbortIndication(source, reason);
	}

	public Association.MessageToAppType getType()
	{
		return Association.MessageToAppType.ASSOCIATION_ABORT_INDICATION;
	}

	public String toString()
	{
		// Two fixed empty "[]" fields sit between the type name and the source, so the output has
		// the same number of bar-separated slots as the other indication strings.
		return 	"[ " + getType().name() + " | "+
				"[] | " +
				"[] | " +
				this.source + " | " +
				this.reason +
				" ]";
	}
}
