/*
 * Decodes base-64 text in one call on top of the inherited atom decoder. The byte-array form feeds
 * an in-memory input stream to decodeAtom in groups of up to four bytes and collects the output in
 * an in-memory stream. The string form first strips carriage returns and line feeds, then converts
 * the text to bytes and delegates to the byte-array form. Any IOException is rethrown as a
 * DicomException carrying the same code the encoder uses.
 */
package oracle.ord.dicom.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

import oracle.aurora.util.BASE64Decoder;
import oracle.ord.dicom.engine.DicomException;

/**
 * Extends BASE64Decoder with methods that decode a whole base-64
 * string or byte array at once.
 */
public class DicomBase64Decoder extends BASE64Decoder
{
   static Logger s_log = Logger.getLogger("oracle.ord.dicom.util.DicomBase64Decoder");

    /**
     * Decodes a base-64 string; \r and \n characters are removed first.
     *
     * @param b64Str a base-64 encoding string to be decoded.
     * @return array of the string decoded/converted to bytes.
     * @throws DicomException if anything goes wrong.
     */
    public byte[] decodeBase64(String b64Str)
        throws DicomException
    {
        // Filter out all the newlines in the string.
        b64Str = DicomUtil.delChar(DicomUtil.delChar(b64Str, '\r'), '\n');

        // getBytes() with no argument uses the platform default charset; base-64 text is plain
        // ASCII, so the bytes match the characters.
        return decodeBase64(b64Str.getBytes());
    }

    /**
     * Decodes the given base-64 bytes, atom by atom of up to 4 bytes.
     *
     * @param b64Bytes base-64 encoded bytes to be decoded.
     * @return the decoded bytes.
     * @throws DicomException if anything goes wrong.
     */
    public byte[] decodeBase64(byte[] b64Bytes)
        throws DicomException
    {
        try
        {
            final byte[] work = new byte[b64Bytes.length * 2];
            int offset = 0;
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final ByteArrayInputStream in = new ByteArrayInputStream(b64Bytes);

            int readSize;
            // size counts input bytes not yet handed to the decoder, e.g. 10 bytes are passed as
            // atoms of 4, 4 and 2.
            for(int size = b64Bytes.length; size > 0; size -= readSize)
            {
                readSize = size > 4 ? 4 : size;
                // The loop relies on decodeAtom consuming readSize bytes from in on each pass,
                // keeping the stream and the counter in step.
                decodeAtom(in, os, readSize);
            }

            return os.toByteArray();
        }
        catch(final IOException ioE)
        {
            throw new DicomException("base64 decode failed", ioE, 53902);
        }
    }
}
