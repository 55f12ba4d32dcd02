/*
 * Holds a list of unsigned 32-bit numbers as one value and converts between them and 4-byte
 * little-endian fields. Decoding runs Parser, then VRSupport.ValueParser, then OfByteBuffers.cast,
 * which reads the joined bytes four at a time into LongValues so that values above 2^31 - 1 stay
 * positive. Encoding narrows each value to an int and writes it little endian. The length is
 * simply four bytes per value.
 */
package oracle.ord.dicom.net.dimse.vr;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.LongValue;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * An Unsigned Long (UL) value: one or more unsigned 32-bit numbers, each
 * encoded as 4 bytes, little endian.
 */
public final class UL extends AbstractVRValue<NumberValue<?>> {

    private static final int SIZE = 4;

    private final List<NumberValue<?>> values;

    private UL(List<NumberValue<?>> values) {
        super(VR.UL);
        // Copies into a read-only list so that the caller's later edits do not reach this value.
        this.values = Collections.unmodifiableList(new ArrayList<NumberValue<?>>(values));
    }

    public static UL newInstance(NumberValue<?> v) {
        return new UL(Collections.<NumberValue<?>>singletonList(v));
    }

    public static UL newInstance(List<NumberValue<?>> v) {
        return new UL(v);
    }

    public List<NumberValue<?>> getValues() {
        return values;
    }

    public boolean isCanonical() {
        return true;
    }

    public NumberValue<?> byteLength() {
        // Counted from the list size: two values give 8.
        return IntegerValue.valueOf(SIZE * values.size());
    }

    public ByteBufferSerializable getSerializable() {
        return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
            @Override
            public Iterator<ByteBufferSerializable> getElementsToSerialize() {
                List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
                for (NumberValue<?> v : values) {
                    // The int cast keeps the low 32 bits: 4294967295 becomes -1, whose bytes FF FF
                    // FF FF the cast reads back as 4294967295.
                    ret.add(SerializationUtil.getSerializable((int) v.getValue().longValue(),
                            ByteOrder.LITTLE_ENDIAN));
                }
                return ret.iterator();
            }
        };
    }

    private static class OfByteBuffers implements CastUtility<UL, ArrayList<ByteBuffer>> {
        private static final OfByteBuffers instance = new OfByteBuffers();

        public UL cast(ArrayList<ByteBuffer> v) throws ClassCastException {
            ByteBuffer b = ByteBuffer.wrap(VRSupport.toBytes(v));
            b.order(ByteOrder.LITTLE_ENDIAN.nio);
            // A 10-byte field fails here rather than leaving 2 bytes unread. A zero-length field
            // passes and yields no values.
            if (b.remaining() % SIZE != 0) {
                throw new ClassCastException("UL value length " + b.remaining() + " is not a multiple of " + SIZE);
            }
            List<NumberValue<?>> ret = new ArrayList<NumberValue<?>>(b.remaining() / SIZE);
            while (b.hasRemaining()) {
                // Without the long mask, the bytes FF FF FF FF would give -1. With it they give
                // 4294967295.
                ret.add(LongValue.valueOf(b.getInt() & 0xFFFFFFFFL));
            }
            return new UL(ret);
        }
    }

    /**
     * A Parser for a UL value field of the given length.
     */
    public static class Parser extends VRSupport.ValueParser<UL> {
        public Parser(NumberValue<?> length) {
            super(length, OfByteBuffers.instance);
        }
    }
}
