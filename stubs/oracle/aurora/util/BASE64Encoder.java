/*
 * Stand-in for the Oracle server's base-64 encoder (outside code, not available here): the
 * atom and line-length pieces that util/DicomBase64Encoder drives itself. An atom is up to 3
 * input bytes written as 4 characters of the standard alphabet (A-Z a-z 0-9 + /), padded
 * with '=' when shorter.
 */
package oracle.aurora.util;

import java.io.IOException;
import java.io.OutputStream;

public class BASE64Encoder {

  private static final char[] ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  public BASE64Encoder() {
  }

  /** Input bytes per output line: 57 bytes make a 76-character line. */
  protected int bytesPerLine() {
    return 57;
  }

  /** Encodes len (1 to 3) bytes of data from offset as one 4-character atom. */
  protected void encodeAtom(OutputStream out, byte[] data, int offset, int len)
      throws IOException {
    if (len < 1 || len > 3)
      throw new IOException("base64 atom of " + len + " bytes, expected 1 to 3");
    int b0 = data[offset] & 0xff;
    int b1 = len > 1 ? data[offset + 1] & 0xff : 0;
    int b2 = len > 2 ? data[offset + 2] & 0xff : 0;
    out.write(ALPHABET[b0 >>> 2]);
    out.write(ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
    out.write(len > 1 ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
    out.write(len > 2 ? ALPHABET[b2 & 0x3f] : '=');
  }
}
