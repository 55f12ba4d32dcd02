/*
 * Wraps an association-layer request from the application so it can travel the DIMSE service's
 * outgoing channel. The wrapper reports the association-layer type and prints as the wrapped
 * message.
 */
package oracle.ord.dicom.net.dimse.iface;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.dimse.DimseService;

public class OutgoingAssociationLayerMessage implements DimseService.MessageFromApp {

	private final Association.MessageFromApp message;

	private OutgoingAssociationLayerMessage(final Association.MessageFromApp message) {
		this.message = message;
	}

	public static OutgoingAssociationLayerMessage newInstance(final Association.MessageFromApp message) {
		// Write-payload requests are rejected with IllegalArgumentException, so only the other
		// association request types pass through this wrapper.
		if (message.getType() == Association.MessageFromAppType.WRITE_PAYLOAD_REQUEST) {
			throw new IllegalArgumentException();
		}
		return new OutgoingAssociationLayerMessage(message);
	}
	
	public Association.MessageFromApp getMessage() {
		return message;
	}
	
	@Override
	public DimseService.MessageFromAppType getType() {
		return DimseService.MessageFromAppType.ASSOCIATION_LAYER_MESSAGE;
	}
	
	@Override
	public String toString() {
		return getMessage().toString();
	}
}
