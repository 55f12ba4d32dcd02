/*
 * Carries a DICOM message from the application to the DIMSE service, optionally with a
 * presentation context that overrides the one held by the message itself. Both factory methods
 * build the wrapper; only the two-argument form sets the override.
 */
package oracle.ord.dicom.net.dimse.iface;

import oracle.ord.dicom.net.datatype.PresentationContextID;
import oracle.ord.dicom.net.dimse.DicomMessage;
import oracle.ord.dicom.net.dimse.DimseService;

public class OutgoingDicomMessage implements DimseService.MessageFromApp {

	private final DicomMessage message;
	/**
	 * Optional override of the message's own presentation context. It stays null when the
	 * one-argument factory is used, or when null is passed.
	 */
	private PresentationContextID pcID;
	
	private OutgoingDicomMessage(final DicomMessage message) {
		this.message = message;
	}

	public static OutgoingDicomMessage newInstance(final DicomMessage message, final PresentationContextID pcID) {
		final OutgoingDicomMessage outgoing = new OutgoingDicomMessage(message);
		outgoing.pcID = pcID;
		return outgoing;
	}
	
	public static OutgoingDicomMessage newInstance(final DicomMessage message) {
		return new OutgoingDicomMessage(message);
	}

	public DicomMessage getMessage() {
		return message;
	}
	
	public PresentationContextID getPresentationContext() {
		// With no override set, this falls back to the presentation context carried by the
		// message, so an override, when given, always wins.
		return pcID != null ? pcID : message.getPCID();
	}
	
	@Override
	public DimseService.MessageFromAppType getType() {
		return DimseService.MessageFromAppType.OUTGOING_DICOM;
	}
	
	@Override
	public String toString() {
		return getMessage().toString();
	}
}
