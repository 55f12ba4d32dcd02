/*
 * A stateless listener that ignores every parse event and error, shared as one instance.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;

public class NullParseListener<T, E extends ParseException, C>
  implements ParseListener<T, E, C>
{
  public static final NullParseListener<?, ?, ?> instance = new NullParseListener();

  @SuppressWarnings("unchecked")
  public static <T, E extends ParseException, C> NullParseListener<T, E, C> getInstance()
  {
    // The cast only changes the static type; the listener neither keeps nor returns anything of
    // its parameter types.
    return (NullParseListener<T, E, C>)instance;
  }

  public void parseEvent(C context, T message, ByteBuffer rest)
  {
    // Do nothing, parse event "successful"
  }

  public void parseError(C context, E ex)
  {
    // Do nothing, parse errors "handled"
  }

  private NullParseListener()
  {
    // Singleton
  }
}
