/*
 * Wraps an association-layer message so it can be passed to the application through the DIMSE
 * service's message channel. The wrapper reports the association-layer type and prints as the
 * wrapped message. Instances come only from the factory method, which checks the wrapped message's
 * type.
 */
package oracle.ord.dicom.net.dimse.iface;

import oracle.ord.dicom.net.association.Association;
import oracle.ord.dicom.net.dimse.DimseService;

public class IncomingAssociationLayerMessage implements DimseService.MessageToApp {

	private final Association.MessageToApp message;
	
	private IncomingAssociationLayerMessage(final Association.MessageToApp message) {
		this.message = message;
	}

	public static IncomingAssociationLayerMessage newInstance(final Association.MessageToApp message) {
		// Read-payload indications are rejected with IllegalArgumentException, so only the other
		// association message types can be wrapped here.
		if (message.getType() == Association.MessageToAppType.READ_PAYLOAD_INDICATION) {
			throw new IllegalArgumentException();
		}
		return new IncomingAssociationLayerMessage(message);
	}

	public Association.MessageToApp getMessage() {
		return message;
	}
	
	@Override
	public DimseService.MessageToAppType getType() {
		return DimseService.MessageToAppType.ASSOCIATION_LAYER_MESSAGE;
	}
	
	@Override
	public String toString() {
		return getMessage().toString();
	}
}
