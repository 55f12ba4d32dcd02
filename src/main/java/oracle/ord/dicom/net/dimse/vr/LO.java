/*
 * Holds a list of long strings as one backslash-separated value in ISO-8859-1, built on
 * VRSupport's helpers like the other string values of this package. Parser hands the field to
 * VRSupport.ValueParser, whose cast joins the buffers, decodes them and splits them at each
 * backslash into one LongString per piece. On the way out, values are joined by separators and
 * followed by a space when their summed length is odd.
 */
package oracle.ord.dicom.net.dimse.vr;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ord.dicom.net.datatype.LongString;
import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * A Long String (LO) value: one or more {@link LongString}s,
 * padded with a trailing space to an even length.
 */
public final class LO extends AbstractVRValue<LongString> {

    /**
     * ISO-8859-1 decodes each byte to exactly one char, so s.length() in the cast equals the
     * value's byte count.
     */
    private static final Charset CHARSET = StandardCharsets.ISO_8859_1;
    private static final byte PADDING = (byte) ' ';

    private final List<LongString> values;

    private LO(List<LongString> values) {
        super(VR.LO);
        this.values = Collections.unmodifiableList(new ArrayList<LongString>(values));
    }

    public static LO newInstance(LongString v) {
        return new LO(Collections.singletonList(v));
    }

    public static LO newInstance(List<LongString> v) {
        return new LO(v);
    }

    public List<LongString> getValues() {
        return values;
    }

    public boolean isCanonical() {
        return VRSupport.allCanonical(values);
    }

    /**
     * Leaves this instance untouched when it is already canonical. Otherwise every value is
     * canonized, canonical or not, and a new instance is built.
     */
    public LO canonize() {
        if (isCanonical()) {
            return this;
        }
        List<LongString> ret = new ArrayList<LongString>(values.size());
        for (LongString v : values) {
            ret.add(v.canonize());
        }
        return new LO(ret);
    }

    public NumberValue<?> byteLength() {
        return VRSupport.stringLength(lengths());
    }

    public ByteBufferSerializable getSerializable() {
        // Only the value bytes are gathered here. stringSerializable adds the separators and the
        // odd-length pad from the same lengths() that byteLength sums, so the two agree.
        List<ByteBufferSerializable> ret = new ArrayList<ByteBufferSerializable>(values.size());
        for (LongString v : values) {
            ret.add(v.getSerializable());
        }
        return VRSupport.stringSerializable(ret, lengths(), PADDING);
    }

    private List<NumberValue<?>> lengths() {
        List<NumberValue<?>> ret = new ArrayList<NumberValue<?>>(values.size());
        for (LongString v : values) {
            ret.add(v.byteLength());
        }
        return ret;
    }

    private static class OfByteBuffers implements CastUtility<LO, ArrayList<ByteBuffer>> {
        private static final OfByteBuffers instance = new OfByteBuffers();

        public LO cast(ArrayList<ByteBuffer> v) throws ClassCastException {
            List<LongString> ret = new ArrayList<LongString>();
            try {
                for (String s : VRSupport.toStrings(v, CHARSET)) {
                    ret.add(new LongString(s, CHARSET, s.length()));
                }
            } catch (IllegalArgumentException e) {
                // Turns the constructor's IllegalArgumentException into the ClassCastException
                // that the cast signature declares. The partly filled list is dropped.
                throw new ClassCastException("Invalid LO value: " + e.getMessage());
            }
            return new LO(ret);
        }
    }

    /**
     * A Parser for a LO value field of the given length.
     */
    public static class Parser extends VRSupport.ValueParser<LO> {
        public Parser(NumberValue<?> length) {
            super(length, OfByteBuffers.instance);
        }
    }
}
