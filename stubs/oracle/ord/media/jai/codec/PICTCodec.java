/*
 * Stand-in for the imaging library's PICT codec (outside code, not available here). No
 * available package reads or writes PICT: the codec recognizes a version 1 or 2 picture
 * (after the 512-byte file header, the size and the frame) and reports it unsupported.
 */
package oracle.ord.media.jai.codec;

public class PICTCodec extends UnsupportedCodec {

  public PICTCodec() {
    super("pict", "PICT", PICTEncodeParam.class);
  }

  public int getNumHeaderBytes() {
    return 526;
  }

  public boolean isFormatRecognized(byte[] header) {
    if (header.length < 526) {
      return false;
    }
    boolean v2 = header[522] == 0x00 && header[523] == 0x11 && header[524] == 0x02
        && (header[525] & 0xff) == 0xff;
    boolean v1 = header[522] == 0x11 && header[523] == 0x01;
    return v1 || v2;
  }
}
