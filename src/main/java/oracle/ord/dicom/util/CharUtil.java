package oracle.ord.dicom.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * A static utility for converting characters.
 */

public class CharUtil {

  /**
   * Compute the size in bytes that would result from
   * encoding the given character with the given encoding.
   *
   * @param c     a character
   * @param enc   the encoding
   * @return      the size in bytes of the result.
   */
   public static int sizeOf (Character c, Charset enc) throws CharacterCodingException {
     return sizeOf (c, enc.newEncoder());
   }

  /**
   * Compute the size in bytes that would result from
   * encoding the given character with the given encoding.
   *
   * @param c     a character
   * @param enc   the encoder
   * @return      the size in bytes of the result.
   */
  public static int sizeOf (Character c, CharsetEncoder enc) throws CharacterCodingException {
    CharBuffer b = CharBuffer.allocate(1);
    b.append (c);
    b.flip();
    return sizeOf (b, enc);
  }

  /**
   * Compute the size in bytes that would result from
   * encoding the given buffer with the given encoding.
   *
   * @param c     the character buffer
   * @param enc   the encoding
   * @return      the size in bytes of the result.
   */
   public static int sizeOf (CharBuffer c, Charset enc) throws CharacterCodingException {
     return sizeOf (c, enc.newEncoder());
   }

  /**
   * Compute the size in bytes that would result from
   * encoding the given buffer with the given encoding.
   *
   * @param c     the character buffer
   * @param enc   the encoder
   * @return      the size in bytes of the result.
   */
  public static int sizeOf (CharBuffer c, CharsetEncoder enc) throws CharacterCodingException {
    enc.reset();
    ByteBuffer res = enc.encode(c);
    return res.limit();
  }

}
