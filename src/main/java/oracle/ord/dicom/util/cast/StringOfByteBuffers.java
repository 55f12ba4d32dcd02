/*
 * Decodes a list of ByteBuffers as one stream in a fixed Charset and returns the text. The buffers
 * pass in order through one decoder. Bytes a decode call leaves unread, such as a character split
 * across two buffers, are put in front of the next buffer. All output must fit the char buffer of
 * length buflen.
 */
package oracle.ord.dicom.util.cast;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Iterator;
import java.util.List;

public class StringOfByteBuffers implements CastUtility <String, List<ByteBuffer> > {

  private final Charset charset;
  private final int buflen;

  public StringOfByteBuffers (Charset charset, int buflen) {
    this.charset = charset;
    this.buflen = buflen;
  }

  @Override
  public String cast (List<ByteBuffer> bufs) {
    CharBuffer cbuf = CharBuffer.allocate(buflen);
    // ret shares cbuf's contents but stays at position 0, so limiting it to cbuf's final position
    // leaves exactly the decoded characters.
    final CharBuffer ret = cbuf.duplicate ();
    CharsetDecoder decoder = charset.newDecoder();
    Iterator<ByteBuffer> iter = bufs.iterator();
    if (!iter.hasNext()) { return ""; }
    boolean isEnd;
    ByteBuffer carry = null;
    do {
      ByteBuffer b = iter.next().duplicate ();
      if (carry != null && carry.hasRemaining()) {
        ByteBuffer joined = ByteBuffer.allocate (carry.remaining() + b.remaining());
        joined.put (carry).put (b);
        joined.flip ();
        b = joined;
      }
      isEnd = !iter.hasNext();
      CoderResult res = decoder.decode (b, cbuf, isEnd);
      // An overflow means the text needs more than buflen characters.
      if (res.isOverflow()) { throw new ClassCastException ("Underflow"); }
      if (res.isError()) { throw new ClassCastException (res.toString()); }
      carry = b;
    } while (!isEnd);

    ret.limit (cbuf.position());

    return ret.toString();
  }
}
