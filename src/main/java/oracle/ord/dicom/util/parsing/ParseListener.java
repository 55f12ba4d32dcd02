/*
 * Callback for a finished message with its leftover bytes, or for a parse error, each with a
 * context.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;

public interface ParseListener<T, E extends ParseException, C>
{
  public void parseEvent(C context, T message, ByteBuffer rest);

  public void parseError(C context, E ex);

}
