package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;

import oracle.ord.dicom.util.ref.ObjectRef;

/**
 *
 * @param <T> - The return type of the parser!!!
 * @param <E> - The thing thrown if the parsing has errors!!!
 */
public interface Parser<T, E extends ParseException>
{
  /**
   *
   * @param buf
   * @param message - A reference to return the object after it is parsed from
   *  the buffer.
   * @param rest - If the end of the parsed message limit is before the end of the
   *  buffer, then this ref will be filled with the excess portion of the buffer
   *  that was not parsed out as part of the message.
   * @return Whether the given buffer was enough to parse to an entire message
   *  (end of message reached).
   * @throws E - If there was an error parsing the message.
   */
  boolean add(ByteBuffer buf, ObjectRef<? super T> message, ObjectRef<ByteBuffer> rest) throws E, ParseException;
}
