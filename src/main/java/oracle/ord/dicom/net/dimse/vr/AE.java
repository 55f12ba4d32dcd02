/*
 * Holds a multi-valued Application Entity element and converts it both ways. canonize normalizes
 * each title, and byteLength and getSerializable size and write the values through VRSupport with
 * space padding. The nested Parser turns raw buffers into titles through OfByteBuffers. Instances
 * are immutable, and canonize returns a new AE whenever anything changes.
 */
package oracle.ord.dicom.net.dimse.vr;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.dimse.VR;
import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.number.NumberValue;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;

/**
 * An Application Entity (AE) value: one or more {@link ApplicationEntityTitle}s,
 * padded with a trailing space to an even length.
 */
public final class AE extends AbstractVRValue<ApplicationEntityTitle> {

    private static final Charset CHARSET = StandardCharsets.US_ASCII;
    private static final byte PADDING = (byte) ' ';

    private final List<ApplicationEntityTitle> values;

    private AE(List<ApplicationEntityTitle> values) {
        super(VR.AE);
        // Copies the input list before wrapping it as unmodifiable, so later changes to the
        // caller's list cannot reach this value.
        this.values = Collections.unmodifiableList(new ArrayList<ApplicationEntityTitle>(values));
    }

    public static AE newInstance(ApplicationEntityTitle v) {
        return new AE(Collections.singletonList(v));
    }

    public static AE newInstance(List<ApplicationEntityTitle> v) {
        return new AE(v);
    }

    public List<ApplicationEntityTitle> getValues() {
        return values;
    }

    public boolean isCanonical() {
        return VRSupport.allCanonical(values);
    }

    /**
     * Returns this when every title is already canonical, which avoids a new object. Otherwise it
     * builds a fresh AE from each title's canonical form.
     */
    public AE canonize() {
        if (isCanonical()) {
            return this;
        }
        List<ApplicationEntityTitle> ret = new ArrayList<ApplicationEntityTitle>(values.size());
        for (ApplicationEntityTitle v : values) {
            ret.add(v.canonize());
        }
        return new AE(ret);
    }

    public NumberValue<?> byteLength() {
        return VRSupport.stringLength(lengths());
    }

    /**
     * Passes the same per-title lengths that byteLength uses, together with the space padding
     * byte.
     */
    public ByteBufferSerializable getSerializable() {
        List<ByteBufferSerializable> ret = new ArrayList<ByteBufferSerializable>(values.size());
        for (ApplicationEntityTitle v : values) {
            ret.add(v.getSerializable());
        }
        return VRSupport.stringSerializable(ret, lengths(), PADDING);
    }

    private List<NumberValue<?>> lengths() {
        List<NumberValue<?>> ret = new ArrayList<NumberValue<?>>(values.size());
        for (ApplicationEntityTitle v : values) {
            ret.add(v.byteLength());
        }
        return ret;
    }

    private static class OfByteBuffers implements CastUtility<AE, ArrayList<ByteBuffer>> {
        /**
         * The class is stateless, so one shared instance serves every Parser.
         */
        private static final OfByteBuffers instance = new OfByteBuffers();

        public AE cast(ArrayList<ByteBuffer> v) throws ClassCastException {
            List<ApplicationEntityTitle> ret = new ArrayList<ApplicationEntityTitle>();
            try {
                for (String s : VRSupport.toStrings(v, CHARSET)) {
                    // The title's length is taken as the decoded string's char count. With
                    // US-ASCII, one char is one byte.
                    ret.add(new ApplicationEntityTitle(s, CHARSET, s.length()));
                }
            } catch (IllegalArgumentException e) {
                // Rejected titles surface as ClassCastException, the exception the cast signature
                // declares, and the original message is kept.
                throw new ClassCastException("Invalid AE value: " + e.getMessage());
            }
            return new AE(ret);
        }
    }

    /**
     * A Parser for an AE value field of the given length.
     */
    public static class Parser extends VRSupport.ValueParser<AE> {
        public Parser(NumberValue<?> length) {
            super(length, OfByteBuffers.instance);
        }
    }
}
