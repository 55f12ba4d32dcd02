/*
 * Stand-in for the Oracle server's base-64 decoder (outside code, not available here): the atom
 * decoder that util/DicomBase64Decoder drives itself. An atom is 2 to 4 characters of the
 * standard alphabet (A-Z a-z 0-9 + /), possibly ending in '=' padding, giving 1 to 3 bytes.
 */
package oracle.aurora.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BASE64Decoder {

  private static final int[] VALUES = new int[128];

  static {
    java.util.Arrays.fill(VALUES, -1);
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (int i = 0; i < alphabet.length(); i++)
      VALUES[alphabet.charAt(i)] = i;
  }

  public BASE64Decoder() {
  }

  /**
   * Reads exactly rem (2 to 4) characters from in and writes the bytes they encode to out:
   * 2 characters give 1 byte, 3 give 2 and 4 give 3, less one byte per '=' of padding.
   */
  protected void decodeAtom(InputStream in, OutputStream out, int rem) throws IOException {
    if (rem < 2 || rem > 4)
      throw new IOException("base64 atom of " + rem + " characters, expected 2 to 4");
    int[] v = new int[4];
    int n = 0;
    for (int i = 0; i < rem; i++) {
      int c = in.read();
      if (c < 0)
        throw new EOFException("base64 input ends inside an atom");
      if (c == '=') {
        continue;
      }
      if (n < i)
        throw new IOException("base64 data after '=' padding");
      int val = c < VALUES.length ? VALUES[c] : -1;
      if (val < 0)
        throw new IOException("invalid base64 character 0x" + Integer.toHexString(c));
      v[n++] = val;
    }
    if (n < 2)
      throw new IOException("base64 atom with fewer than 2 data characters");
    out.write((v[0] << 2) | (v[1] >>> 4));
    if (n > 2)
      out.write(((v[1] & 0x0f) << 4) | (v[2] >>> 2));
    if (n > 3)
      out.write(((v[2] & 0x03) << 6) | v[3]);
  }
}
