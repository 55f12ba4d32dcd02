/*
 * Defines what every DIMSE message exposes beyond the generic message: its command set, that set's
 * byte length, and whether a data set follows the command.
 */
package oracle.ord.dicom.net.dimse.message;

import oracle.ord.dicom.net.dimse.CommandSet;
import oracle.ord.dicom.net.message.Message;
import oracle.ord.dicom.util.number.NumberValue;

public interface DimseMessage extends Message<DimseMessageType> {

	NumberValue<?> byteLength();
	boolean hasDataSet();
	CommandSet getCommandSet();

}
