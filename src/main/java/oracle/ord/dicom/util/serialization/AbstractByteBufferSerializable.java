/*
 * Serializes a sequence of ByteBufferSerializable elements one after another, resuming across
 * calls. The sequence is fetched from getElementsToSerialize on the first call, and current holds
 * the element still being written. An empty sequence is replaced by one element that finishes at
 * once and hands the whole buffer back as rest.
 */
package oracle.ord.dicom.util.serialization;

import java.nio.ByteBuffer;
import java.util.Iterator;

import oracle.ord.dicom.util.ref.ObjectRef;

public abstract class AbstractByteBufferSerializable<ElemSeq extends Iterator<ByteBufferSerializable>>
    implements ByteBufferSerializable
{
    ByteBufferSerializable current = null;
    ElemSeq iter = null;

    protected AbstractByteBufferSerializable()
    {
    }

    @Override
    public boolean serializeToBuffer(ByteBuffer buffer, ObjectRef<ByteBuffer> rest)
    {
        if (iter == null)
        {
            iter = getElementsToSerialize();
            if (!iter.hasNext())
            {
                current = new ByteBufferSerializable()
                {
                    @Override
                    public boolean serializeToBuffer(ByteBuffer buf, ObjectRef<ByteBuffer> rest)
                    {
                        rest.set(buf);
                        return true;
                    }
                };
            }
        }
        if (current == null)
        {
            current = iter.next();
        }
        boolean res = current.serializeToBuffer(buffer, rest);
        if (res)
            current = null;
        // Finishing one element while more remain returns false; the caller continues writing into
        // rest.
        return res && !iter.hasNext();
    }

    protected abstract ElemSeq getElementsToSerialize();
}
