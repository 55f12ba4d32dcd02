/*
 * Contract for a message tagged with an enum type, exposing its serializable form and bytes.
 */
package oracle.ord.dicom.net.message;

import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

public interface Message<T extends Enum<T>>
{
  public ByteBufferSerializable getSerializable();

  public byte[] getBytes();
  
  public T getType();
}
