/*
 * Stand-in for the imaging library's JPEG header reader (outside code, not available here):
 * reads the markers of a JPEG stream up to its frame header (SOFn) and reports the frame's
 * size, components, precision and coding process, and the IPTC (APP13) data met on the way.
 * The stream is left at the position it had.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class JPEGHeader {

  private static final byte[] PHOTOSHOP = "Photoshop 3.0\0".getBytes(StandardCharsets.US_ASCII);

  private int width = -1;
  private int height = -1;
  private int numComponents = -1;
  private int precision = -1;
  private int frameMarker = -1;
  private IPTCMetadata iptc = null;

  public JPEGHeader() {
  }

  /** Reads the header of the JPEG stream that starts at the stream's position. */
  public void readHeader(SeekableStream s, String format) throws IOException {
    long start = s.getFilePointer();
    try {
      if (s.readUnsignedByte() != 0xff || s.readUnsignedByte() != 0xd8) {
        throw new IOException(format + ": not a JPEG stream (no SOI marker)");
      }
      while (true) {
        if (s.readUnsignedByte() != 0xff) {
          throw new IOException(format + ": JPEG marker expected at offset "
                                + (s.getFilePointer() - 1 - start));
        }
        int m;
        do {
          m = s.readUnsignedByte();
        } while (m == 0xff);
        if (m == 0x01 || m == 0xd8 || (m >= 0xd0 && m <= 0xd7)) {
          continue;
        }
        if (m == 0xd9 || m == 0xda) {
          throw new IOException(format + ": JPEG stream has no frame header");
        }
        int len = s.readUnsignedShort();
        if (len < 2) {
          throw new IOException(format + ": bad JPEG segment length " + len);
        }
        if (isFrameMarker(m)) {
          frameMarker = m;
          precision = s.readUnsignedByte();
          height = s.readUnsignedShort();
          width = s.readUnsignedShort();
          numComponents = s.readUnsignedByte();
          return;
        }
        if (m == 0xed) {
          byte[] data = new byte[len - 2];
          s.readFully(data);
          if (startsWith(data, PHOTOSHOP)) {
            iptc = new IPTCMetadata(data);
          }
        } else {
          s.seek(s.getFilePointer() + len - 2);
        }
      }
    } finally {
      s.seek(start);
    }
  }

  private static boolean isFrameMarker(int m) {
    return (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) || m == 0xf7;
  }

  private static boolean startsWith(byte[] data, byte[] prefix) {
    if (data.length < prefix.length) {
      return false;
    }
    for (int i = 0; i < prefix.length; i++) {
      if (data[i] != prefix[i]) {
        return false;
      }
    }
    return true;
  }

  public int getImageWidth() {
    return width;
  }

  public int getImageHeight() {
    return height;
  }

  public int getNumComponents() {
    return numComponents;
  }

  /** Bits per sample (8 for baseline, 12 for extended, 2 to 16 for lossless). */
  public int getPrecision() {
    return precision;
  }

  /** Lossless JPEG (SOF3, SOF7, SOF11 or SOF15). */
  public boolean isLossless() {
    return frameMarker == 0xc3 || frameMarker == 0xc7 || frameMarker == 0xcb
        || frameMarker == 0xcf;
  }

  /** JPEG-LS (SOF55). */
  public boolean isJPEGLS() {
    return frameMarker == 0xf7;
  }

  /** Arithmetic-coded JPEG (SOF9 to SOF15). */
  public boolean isArithmetic() {
    return frameMarker >= 0xc9 && frameMarker <= 0xcf;
  }

  /** The IPTC data of an APP13 segment before the frame header, or null. */
  public IPTCMetadata getIPTC() {
    return iptc;
  }
}
