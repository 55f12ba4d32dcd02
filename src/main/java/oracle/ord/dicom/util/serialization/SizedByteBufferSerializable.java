package oracle.ord.dicom.util.serialization;

import oracle.ord.dicom.util.number.NumberValue;

/**
 * {@link SizedByteBufferSerializable} is a {@link ByteBufferSerializable} that knows how many bytes
 * it has left to write.
 */
public interface SizedByteBufferSerializable extends ByteBufferSerializable
{
  /**
   * Returns the number of bytes that remain to be written by this
   * {@link SizedByteBufferSerializable}.
   * 
   * @return the number of bytes that can be written.
   */
  public NumberValue<?> byteLengthRemaining();
}
