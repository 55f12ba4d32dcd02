/*
 * Holds a list of code strings as one backslash-separated ASCII value, with canonization, length
 * and encoding built on VRSupport's shared string helpers. Decoding runs Parser, then
 * VRSupport.ValueParser, then OfByteBuffers.cast, which splits the joined bytes at each backslash
 * into one CodeString apiece. Encoding joins the values' serializables with separators and adds
 * one trailing space when the sum is odd. byteLength and getSerializable both sum lengths(), so
 * the reported length counts that space.
 */
package oracle.ord.dicom.net.dimse.vr;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ord.dicom.net.datatype.CodeString;
import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * A Code String (CS) value: one or more {@link CodeString}s,
 * padded with a trailing space to an even length.
 */
public final class CS extends AbstractVRValue<CodeString> {

    private static final Charset CHARSET = StandardCharsets.US_ASCII;
    private static final byte PADDING = (byte) ' ';

    private final List<CodeString> values;

    private CS(List<CodeString> values) {
        super(VR.CS);
        this.values = Collections.unmodifiableList(new ArrayList<CodeString>(values));
    }

    public static CS newInstance(CodeString v) {
        return new CS(Collections.singletonList(v));
    }

    public static CS newInstance(List<CodeString> v) {
        return new CS(v);
    }

    public List<CodeString> getValues() {
        return values;
    }

    public boolean isCanonical() {
        return VRSupport.allCanonical(values);
    }

    /**
     * Returns this when every value is canonical, an empty list included. Otherwise it canonizes
     * every value, canonical ones too, into a new instance.
     */
    public CS canonize() {
        if (isCanonical()) {
            return this;
        }
        List<CodeString> ret = new ArrayList<CodeString>(values.size());
        for (CodeString v : values) {
            ret.add(v.canonize());
        }
        return new CS(ret);
    }

    public NumberValue<?> byteLength() {
        // Example: values of 2 and 3 bytes give 2 + 1 separator + 3 = 6. Values of 2 and 2 bytes
        // give 5, which is rounded up to 6.
        return VRSupport.stringLength(lengths());
    }

    public ByteBufferSerializable getSerializable() {
        List<ByteBufferSerializable> ret = new ArrayList<ByteBufferSerializable>(values.size());
        for (CodeString v : values) {
            ret.add(v.getSerializable());
        }
        return VRSupport.stringSerializable(ret, lengths(), PADDING);
    }

    private List<NumberValue<?>> lengths() {
        List<NumberValue<?>> ret = new ArrayList<NumberValue<?>>(values.size());
        for (CodeString v : values) {
            ret.add(v.byteLength());
        }
        return ret;
    }

    private static class OfByteBuffers implements CastUtility<CS, ArrayList<ByteBuffer>> {
        private static final OfByteBuffers instance = new OfByteBuffers();

        public CS cast(ArrayList<ByteBuffer> v) throws ClassCastException {
            List<CodeString> ret = new ArrayList<CodeString>();
            try {
                // An empty field gives no values. AB\CD followed by a pad space gives AB and "CD
                // ", with the space kept. A trailing backslash gives a last empty value, because
                // split is called with -1.
                for (String s : VRSupport.toStrings(v, CHARSET)) {
                    ret.add(new CodeString(s, CHARSET, s.length()));
                }
            } catch (IllegalArgumentException e) {
                throw new ClassCastException("Invalid CS value: " + e.getMessage());
            }
            return new CS(ret);
        }
    }

    /**
     * A Parser for a CS value field of the given length.
     */
    public static class Parser extends VRSupport.ValueParser<CS> {
        public Parser(NumberValue<?> length) {
            super(length, OfByteBuffers.instance);
        }
    }
}
