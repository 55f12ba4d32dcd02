/*
 * Holds a list of attribute tags as one value and converts between tags and their bytes. Decoding
 * runs Parser, then VRSupport.ValueParser, then OfByteBuffers.cast, which joins the gathered
 * buffers and reads them as little-endian group and element pairs. Encoding hands out each tag's
 * own serializable in list order. An instance cannot change once built.
 */
package oracle.ord.dicom.net.dimse.vr;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.dimse.Tag;
import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * An Attribute Tag (AT) value: one or more {@link Tag}s, each encoded as its
 * group and element, 2 bytes each, little endian.
 */
public final class AT extends AbstractVRValue<Tag> {

    /**
     * Bytes per tag: a 2-byte group plus a 2-byte element. byteLength and the cast's length check
     * both use it.
     */
    private static final int SIZE = 4;

    private final List<Tag> values;

    private AT(List<Tag> values) {
        super(VR.AT);
        // Copies into a read-only list, so later edits to the caller's list do not show through. A
        // null list throws NullPointerException.
        this.values = Collections.unmodifiableList(new ArrayList<Tag>(values));
    }

    public static AT newInstance(Tag v) {
        return new AT(Collections.singletonList(v));
    }

    public static AT newInstance(List<Tag> v) {
        return new AT(v);
    }

    public List<Tag> getValues() {
        return values;
    }

    public boolean isCanonical() {
        return true;
    }

    public NumberValue<?> byteLength() {
        // Counted rather than serialized: three tags give 4 * 3 = 12.
        return IntegerValue.valueOf(SIZE * values.size());
    }

    public ByteBufferSerializable getSerializable() {
        return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
            @Override
            public Iterator<ByteBufferSerializable> getElementsToSerialize() {
                List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
                for (Tag v : values) {
                    ret.add(v.getSerializable());
                }
                return ret.iterator();
            }
        };
    }

    private static class OfByteBuffers implements CastUtility<AT, ArrayList<ByteBuffer>> {
        private static final OfByteBuffers instance = new OfByteBuffers();

        public AT cast(ArrayList<ByteBuffer> v) throws ClassCastException {
            ByteBuffer b = ByteBuffer.wrap(VRSupport.toBytes(v));
            // ByteBuffer reads big endian by default, so without this the bytes 10 00 20 00 would
            // give group 0x1000 rather than 0x0010.
            b.order(ByteOrder.LITTLE_ENDIAN.nio);
            // A 6-byte field fails here instead of leaving 2 bytes unread. An empty field passes
            // and yields no tags.
            if (b.remaining() % SIZE != 0) {
                throw new ClassCastException("AT value length " + b.remaining() + " is not a multiple of " + SIZE);
            }
            List<Tag> ret = new ArrayList<Tag>(b.remaining() / SIZE);
            while (b.hasRemaining()) {
                IntegerValue group = IntegerValue.valueOf(b.getShort() & 0xFFFF);
                IntegerValue element = IntegerValue.valueOf(b.getShort() & 0xFFFF);
                ret.add(Tag.valueOf(group, element));
            }
            return new AT(ret);
        }
    }

    /**
     * A Parser for an AT value field of the given length.
     */
    public static class Parser extends VRSupport.ValueParser<AT> {
        public Parser(NumberValue<?> length) {
            super(length, OfByteBuffers.instance);
        }
    }
}
