/*
 * Holds a list of numeric UIDs as one backslash-separated ASCII value, padded with a NUL byte
 * rather than a space. Decoding runs Parser, then VRSupport.ValueParser, then OfByteBuffers.cast,
 * which splits the joined bytes at each backslash, strips leading and trailing spaces from each
 * piece and builds a NumericUID from it. Length and encoding follow VRSupport's shared string
 * rules, so byteLength and getSerializable agree on whether the pad byte is written.
 */
package oracle.ord.dicom.net.dimse.vr;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ord.dicom.net.datatype.NumericUID;
import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * A Unique Identifier (UI) value: one or more {@link NumericUID}s,
 * padded with a trailing NUL to an even length.
 */
public final class UI extends AbstractVRValue<NumericUID> {

    private static final Charset CHARSET = StandardCharsets.US_ASCII;
    /**
     * Written only when the joined values have an odd length: a single 5-byte UID becomes 6 bytes
     * ending in 0.
     */
    private static final byte PADDING = (byte) 0;

    private final List<NumericUID> values;

    private UI(List<NumericUID> values) {
        super(VR.UI);
        this.values = Collections.unmodifiableList(new ArrayList<NumericUID>(values));
    }

    public static UI newInstance(NumericUID v) {
        return new UI(Collections.singletonList(v));
    }

    public static UI newInstance(List<NumericUID> v) {
        return new UI(v);
    }

    public List<NumericUID> getValues() {
        return values;
    }

    public boolean isCanonical() {
        return VRSupport.allCanonical(values);
    }

    /**
     * Returns this if every value is already canonical. Otherwise it canonizes each value into a
     * new instance and leaves this one unchanged.
     */
    public UI canonize() {
        if (isCanonical()) {
            return this;
        }
        List<NumericUID> ret = new ArrayList<NumericUID>(values.size());
        for (NumericUID v : values) {
            ret.add(v.canonize());
        }
        return new UI(ret);
    }

    public NumberValue<?> byteLength() {
        return VRSupport.stringLength(lengths());
    }

    public ByteBufferSerializable getSerializable() {
        List<ByteBufferSerializable> ret = new ArrayList<ByteBufferSerializable>(values.size());
        for (NumericUID v : values) {
            ret.add(v.getSerializable());
        }
        return VRSupport.stringSerializable(ret, lengths(), PADDING);
    }

    private List<NumberValue<?>> lengths() {
        List<NumberValue<?>> ret = new ArrayList<NumberValue<?>>(values.size());
        for (NumericUID v : values) {
            ret.add(v.byteLength());
        }
        return ret;
    }

    private static class OfByteBuffers implements CastUtility<UI, ArrayList<ByteBuffer>> {
        private static final OfByteBuffers instance = new OfByteBuffers();

        public UI cast(ArrayList<ByteBuffer> v) throws ClassCastException {
            List<NumericUID> ret = new ArrayList<NumericUID>();
            try {
                for (String s : VRSupport.toStrings(v, CHARSET)) {
                    // Only spaces are stripped. Any other byte goes to NumericUID as decoded.
                    ret.add(new NumericUID(trimSpaces(s), CHARSET));
                }
            } catch (IllegalArgumentException e) {
                throw new ClassCastException("Invalid UI value: " + e.getMessage());
            }
            return new UI(ret);
        }

        /** Spaces, which some peers pad a UID with, are not part of it. */
        private static String trimSpaces(String s) {
            // b and e close in from both ends. A string of only spaces leaves b equal to e and
            // yields the empty string, and " 1.2 " yields "1.2".
            int b = 0;
            int e = s.length();
            while (b < e && s.charAt(b) == ' ') {
                b++;
            }
            // Stops at b so that the two scans never cross.
            while (e > b && s.charAt(e - 1) == ' ') {
                e--;
            }
            return s.substring(b, e);
        }
    }

    /**
     * A Parser for a UI value field of the given length.
     */
    public static class Parser extends VRSupport.ValueParser<UI> {
        public Parser(NumberValue<?> length) {
            super(length, OfByteBuffers.instance);
        }
    }
}
