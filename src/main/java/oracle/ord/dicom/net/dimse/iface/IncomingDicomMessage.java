/*
 * Wraps a DICOM message for delivery to the application through the DIMSE service. The wrapper
 * reports the incoming DICOM type and prints as the wrapped message; the factory method does no
 * checks of its own.
 */
package oracle.ord.dicom.net.dimse.iface;

import oracle.ord.dicom.net.dimse.DicomMessage;
import oracle.ord.dicom.net.dimse.DimseService;

public class IncomingDicomMessage implements DimseService.MessageToApp {

	private final DicomMessage message;
	
	private IncomingDicomMessage(final DicomMessage message) {
		this.message = message;
	}

	public static IncomingDicomMessage newInstance(final DicomMessage message) {
		return new IncomingDicomMessage(message);
	}

	public DicomMessage getMessage() {
		return message;
	}
	
	@Override
	public DimseService.MessageToAppType getType() {
		return DimseService.MessageToAppType.INCOMING_DICOM;
	}
	
	@Override
	public String toString() {
		return getMessage().toString();
	}
}
