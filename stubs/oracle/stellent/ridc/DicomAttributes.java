/*
 * Part of the stand-in for the content server client (RIDC), outside code not available here:
 * the in-memory content server's reader of the DICOM attributes it files checked-in DICOM
 * documents under (DICOM PS3.10 file format, PS3.5 data encoding). It reads the top-level
 * values of the wanted tags ("GGGGEEEE") from a Part 10 file (with or without its preamble)
 * or from a bare dataset in the default transfer syntax, and stops at the pixel data.
 * Anything else gives no values.
 */
package oracle.stellent.ridc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

final class DicomAttributes {

    private static final String IMPLICIT_LE = "1.2.840.10008.1.2";
    private static final String EXPLICIT_BE = "1.2.840.10008.1.2.2";
    private static final String DEFLATED_LE = "1.2.840.10008.1.2.1.99";

    /** VRs with a 2-byte reserved field and a 4-byte length in explicit VR encoding. */
    private static final Set<String> LONG_VRS = Set.of("OB", "OD", "OF", "OL", "OV", "OW",
            "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

    private static final int UNDEFINED = -1;

    private byte[] m_data;
    private int m_pos;
    private boolean m_implicit;
    private boolean m_bigEndian;
    private Charset m_charset = StandardCharsets.ISO_8859_1;
    private String m_lastTag;
    private int m_lastStart;
    private final Set<String> m_wanted;
    private final Map<String, String> m_values = new HashMap<String, String>();

    private DicomAttributes(byte[] data, Set<String> wanted) {
        m_data = data;
        m_wanted = wanted;
    }

    /** The values of the wanted tags found; what was read before a damaged part is kept. */
    static Map<String, String> read(byte[] data, Set<String> wanted) {
        DicomAttributes r = new DicomAttributes(data, wanted);
        try {
            r.readAll();
        } catch (RuntimeException e) {
            // not DICOM, or damaged: keep what was read
        }
        return r.m_values;
    }

    private void readAll() {
        byte[] b = m_data;
        boolean part10 = b.length >= 132 && b[128] == 'D' && b[129] == 'I' && b[130] == 'C'
                && b[131] == 'M';
        String ts = IMPLICIT_LE;
        if (part10 || (b.length >= 6 && (b[0] & 0xff) == 2 && b[1] == 0
                && Character.isUpperCase(b[4]) && Character.isUpperCase(b[5]))) {
            // file meta information: explicit VR little endian, group 0002
            m_pos = part10 ? 132 : 0;
            m_implicit = false;
            m_bigEndian = false;
            String metaTS = null;
            int metaEnd = -1;
            while (m_pos + 4 <= b.length && (metaEnd < 0 ? u16At(m_pos) == 0x0002
                    : m_pos < metaEnd)) {
                String v = element(true);
                if ("00020010".equals(m_lastTag) && v != null)
                    metaTS = v;
                if ("00020000".equals(m_lastTag) && m_pos - m_lastStart == 4) {
                    // group length: the meta information ends that many bytes on
                    m_pos -= 4;
                    metaEnd = m_pos + 4 + u32();
                }
            }
            if (metaTS != null)
                ts = metaTS;
        } else if (b.length >= 8 && (b[0] & 0xff) == 8 && b[1] == 0) {
            m_pos = 0;
        } else {
            return;
        }
        m_implicit = IMPLICIT_LE.equals(ts);
        m_bigEndian = EXPLICIT_BE.equals(ts);
        if (DEFLATED_LE.equals(ts)) {
            m_data = inflate(b, m_pos);
            m_pos = 0;
        }
        while (m_pos + 4 <= m_data.length) {
            if (u16At(m_pos) == 0x7FE0)
                break;
            element(true);
        }
    }

    /** Reads one element; returns its value when it is wanted at this level. */
    private String element(boolean topLevel) {
        int group = u16();
        int elem = u16();
        String tag = String.format("%04X%04X", group, elem);
        m_lastTag = tag;
        int len;
        if (group == 0xFFFE) {
            len = u32();
        } else if (m_implicit) {
            len = u32();
        } else {
            String vr = new String(m_data, m_pos, 2, StandardCharsets.US_ASCII);
            m_pos += 2;
            if (LONG_VRS.contains(vr)) {
                m_pos += 2;
                len = u32();
            } else {
                len = u16();
            }
        }
        if (len == UNDEFINED) {
            skipToDelimiter();
            return null;
        }
        if (len < 0 || m_pos + len > m_data.length)
            throw new IllegalStateException("Bad length at " + m_pos);
        int start = m_pos;
        m_lastStart = start;
        m_pos += len;
        if (!topLevel)
            return null;
        if ("00080005".equals(tag)) {
            String cs = text(start, len);
            if (cs.contains("ISO_IR 192"))
                m_charset = StandardCharsets.UTF_8;
        }
        if (m_wanted.contains(tag) || "00020010".equals(tag)) {
            String v = text(start, len);
            if (m_wanted.contains(tag))
                m_values.put(tag, v);
            return v;
        }
        return null;
    }

    /** Skips the items of an undefined-length value up to its delimiter. */
    private void skipToDelimiter() {
        while (true) {
            int group = u16At(m_pos);
            int elem = u16At(m_pos + 2);
            if (group == 0xFFFE && (elem == 0xE0DD || elem == 0xE00D)) {
                m_pos += 8;
                return;
            }
            element(false);
        }
    }

    private String text(int start, int len) {
        String s = new String(m_data, start, len, m_charset);
        int a = 0;
        int z = s.length();
        while (a < z && (s.charAt(a) == ' ' || s.charAt(a) == '\0'))
            a++;
        while (z > a && (s.charAt(z - 1) == ' ' || s.charAt(z - 1) == '\0'))
            z--;
        return s.substring(a, z);
    }

    private int u16At(int p) {
        if (p + 2 > m_data.length)
            throw new IllegalStateException("Truncated");
        int a = m_data[p] & 0xff;
        int b = m_data[p + 1] & 0xff;
        return m_bigEndian ? (a << 8) | b : (b << 8) | a;
    }

    private int u16() {
        int v = u16At(m_pos);
        m_pos += 2;
        return v;
    }

    private int u32() {
        if (m_pos + 4 > m_data.length)
            throw new IllegalStateException("Truncated");
        int b0 = m_data[m_pos] & 0xff;
        int b1 = m_data[m_pos + 1] & 0xff;
        int b2 = m_data[m_pos + 2] & 0xff;
        int b3 = m_data[m_pos + 3] & 0xff;
        m_pos += 4;
        return m_bigEndian ? (b0 << 24) | (b1 << 16) | (b2 << 8) | b3
                : (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    private static byte[] inflate(byte[] b, int from) {
        Inflater inf = new Inflater(true);
        inf.setInput(b, from, b.length - from);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary()))
                    break;
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IllegalStateException(e);
        } finally {
            inf.end();
        }
        return out.toByteArray();
    }
}
