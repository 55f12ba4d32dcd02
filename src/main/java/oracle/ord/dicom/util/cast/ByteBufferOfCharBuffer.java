/*
 * Encodes the characters of a CharBuffer with a fixed Charset into a new read-only ByteBuffer
 * whose limit marks the end of the encoded bytes; each cast makes its own encoder.
 */
package oracle.ord.dicom.util.cast;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class ByteBufferOfCharBuffer implements CastUtility <ByteBuffer, CharBuffer> {

  private final Charset charset;

  public ByteBufferOfCharBuffer (Charset charset) {
    this.charset = charset;
  }

  @Override
  public ByteBuffer cast (CharBuffer charBuffer) {
    CharsetEncoder encoder = charset.newEncoder ();
    int char_limit = charBuffer.limit();
    // allow the charset's maximum bytes per character
    int byte_limit = (int) Math.ceil(char_limit * (double) encoder.maxBytesPerChar());
    // Encoding reads a rewound read-only view from index 0 to the limit, so the caller's position
    // is ignored and left unchanged.
    CharBuffer cbuf = charBuffer.asReadOnlyBuffer();
    cbuf.rewind();
    ByteBuffer bbuf = ByteBuffer.allocate (byte_limit);
    encoder.reset();
    encoder.encode(cbuf, bbuf, true);
    encoder.flush(bbuf);
    ByteBuffer ret = bbuf.asReadOnlyBuffer();
    // expose only the bytes written by the encoder
    ret.limit(ret.position());
    ret.rewind();
    return ret;
  }
}
