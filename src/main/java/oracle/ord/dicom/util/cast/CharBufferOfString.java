/*
 * Wraps a String as a read-only CharBuffer through one shared instance, since the cast keeps no
 * state.
 */
package oracle.ord.dicom.util.cast;

import java.nio.CharBuffer;

public class CharBufferOfString implements CastUtility <CharBuffer, String>
{

  public static final CharBufferOfString instance = new CharBufferOfString();

  private CharBufferOfString () {
  }

  public CharBuffer cast (String str) {
    return CharBuffer.wrap (str);
  }

}
