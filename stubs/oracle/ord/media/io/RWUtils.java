/*
 * Stand-in for the imaging library's read/write helpers (outside code, not available here):
 * little-endian writers of unsigned values.
 */
package oracle.ord.media.io;

import java.io.IOException;
import java.io.OutputStream;

public class RWUtils {

  private RWUtils() {
  }

  /** Writes the low 32 bits of v, least significant byte first. */
  public static void writeUnsignedIntLE(OutputStream out, long v) throws IOException {
    out.write((int) (v & 0xff));
    out.write((int) ((v >>> 8) & 0xff));
    out.write((int) ((v >>> 16) & 0xff));
    out.write((int) ((v >>> 24) & 0xff));
  }

  /** Writes the low 16 bits of v, least significant byte first. */
  public static void writeUnsignedShortLE(OutputStream out, int v) throws IOException {
    out.write(v & 0xff);
    out.write((v >>> 8) & 0xff);
  }
}
