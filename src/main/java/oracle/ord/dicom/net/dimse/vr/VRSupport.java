package oracle.ord.dicom.net.dimse.vr;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ord.dicom.net.datatype.Canonizable;
import oracle.ord.dicom.net.message.MessageParseException;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.parsing.ByteBufferParser;
import oracle.ord.dicom.util.parsing.FilterParser;
import oracle.ord.dicom.util.parsing.ParseException;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

/**
 * What the VR values of this package share: the value parser and the
 * encoding of the multi-valued strings (values separated by a backslash, the
 * whole padded to an even length, PS3.5 6.2 and 6.4).
 */
final class VRSupport {

    private static final byte SEPARATOR = (byte) '\\';

    private VRSupport() {
        throw new UnsupportedOperationException();
    }

    /**
     * Parses a value field of a given length into a VR value through a
     * decoding cast of its bytes. A value field of length 0 completes at the
     * next call to {@link #add}, handing the whole buffer on as the rest (a
     * {@link ByteBufferParser} of size 0 never completes).
     */
    static class ValueParser<T>
            extends FilterParser<T, MessageParseException, ArrayList<ByteBuffer>, ParseException> {

        private final boolean empty;
        private final CastUtility<T, ArrayList<ByteBuffer>> cast;

        ValueParser(NumberValue<?> length, CastUtility<T, ArrayList<ByteBuffer>> cast) {
            super(new ByteBufferParser.Array(length), cast,
                    MessageParseException.OfParseException.<ParseException>getInstance());
            this.empty = NumberUtil.toLong(length).longValue() == 0L;
            this.cast = cast;
        }

        @Override
        public boolean add(ByteBuffer buf, ObjectRef<? super T> message, ObjectRef<ByteBuffer> rest)
                throws MessageParseException, ParseException {
            if (!empty) {
                return super.add(buf, message, rest);
            }
            buf.rewind();
            rest.set(buf.slice());
            message.set(cast.cast(new ArrayList<ByteBuffer>(0)));
            return true;
        }
    }

    /** All the bytes of the buffers, in order. */
    static byte[] toBytes(List<ByteBuffer> bufs) {
        int size = 0;
        for (ByteBuffer b : bufs) {
            size += b.limit();
        }
        byte[] ret = new byte[size];
        int pos = 0;
        for (ByteBuffer b : bufs) {
            ByteBuffer d = b.duplicate();
            d.rewind();
            int n = d.remaining();
            d.get(ret, pos, n);
            pos += n;
        }
        return ret;
    }

    /**
     * The backslash-separated values of a string value field; an empty field
     * has no values.
     */
    static List<String> toStrings(List<ByteBuffer> bufs, Charset c) {
        byte[] bytes = toBytes(bufs);
        if (bytes.length == 0) {
            return Collections.emptyList();
        }
        List<String> ret = new ArrayList<String>();
        Collections.addAll(ret, new String(bytes, c).split("\\\\", -1));
        return ret;
    }

    /** Whether every value is in canonical form. */
    static boolean allCanonical(List<? extends Canonizable<?>> values) {
        for (Canonizable<?> v : values) {
            if (!v.isCanonical()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The length of the values joined by separators, made even.
     * 
     * @param lengths
     *            the byte length of each value
     */
    static NumberValue<?> stringLength(List<NumberValue<?>> lengths) {
        long ret = lengths.isEmpty() ? 0L : lengths.size() - 1;
        for (NumberValue<?> l : lengths) {
            ret += l.getValue().longValue();
        }
        if (ret % 2 != 0) {
            ret++;
        }
        return IntegerValue.valueOf((int) ret);
    }

    /**
     * The values joined by separators, followed by one padding byte if that
     * makes an odd length.
     * 
     * @param values
     *            the serialized values
     * @param lengths
     *            the byte length of each value
     */
    static ByteBufferSerializable stringSerializable(final List<ByteBufferSerializable> values,
            List<NumberValue<?>> lengths, final byte padding) {
        long length = lengths.isEmpty() ? 0L : lengths.size() - 1;
        for (NumberValue<?> l : lengths) {
            length += l.getValue().longValue();
        }
        final boolean pad = length % 2 != 0;
        return new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
            @Override
            public Iterator<ByteBufferSerializable> getElementsToSerialize() {
                List<ByteBufferSerializable> ret = new LinkedList<ByteBufferSerializable>();
                Iterator<ByteBufferSerializable> iter = values.iterator();
                while (iter.hasNext()) {
                    ret.add(iter.next());
                    if (iter.hasNext()) {
                        ret.add(SerializationUtil.getSerializable(SEPARATOR));
                    }
                }
                if (pad) {
                    ret.add(SerializationUtil.getSerializable(padding));
                }
                return ret.iterator();
            }
        };
    }
}
