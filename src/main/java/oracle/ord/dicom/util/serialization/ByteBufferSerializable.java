package oracle.ord.dicom.util.serialization;

import java.nio.ByteBuffer;

import oracle.ord.dicom.util.ref.ObjectRef;

/**
 * Interface for serializing data directly to {@link ByteBuffer}s.
 */
public interface ByteBufferSerializable
{
  /**
   * Serializes this {@link ByteBufferSerializable} into <code>buffer</code>. If <code>buffer</code>
   * does not have enough space for all of the bytes to be serialized, the method may partially
   * write to and exhaust <code>buffer</code> and returns <code>false</code> to indicate that
   * <code>this</code> has not been fully serialized.
   * 
   * To resume the serialization, call this method again with a further {@link ByteBuffer}. When
   * this method returns <code>true</code>, a fully serialized <code>this</code> has been written to
   * the previously passed {@link ByteBuffer}s, in order, followed by any data it wrote to
   * <code>buffer</code>.
   * 
   * @param buffer
   *          the buffer to write
   * @param rest
   *          set to the unused part of <code>buffer</code>, or <code>null</code> if there is none
   * @return <code>true</code> iff this {@link ByteBufferSerializable} has been fully serialized
   */
  boolean serializeToBuffer(ByteBuffer buffer, ObjectRef<ByteBuffer> rest);
}
