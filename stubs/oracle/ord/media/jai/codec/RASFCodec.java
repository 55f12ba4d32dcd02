/*
 * Stand-in for the imaging library's Sun raster codec (outside code, not available here). No
 * available package reads or writes Sun raster: the codec recognizes the format's magic
 * number and reports it unsupported.
 */
package oracle.ord.media.jai.codec;

public class RASFCodec extends UnsupportedCodec {

  public RASFCodec() {
    super("ras", "Sun raster", RASFEncodeParam.class);
  }

  public int getNumHeaderBytes() {
    return 4;
  }

  public boolean isFormatRecognized(byte[] header) {
    return header.length >= 4 && (header[0] & 0xff) == 0x59 && (header[1] & 0xff) == 0xa6
        && (header[2] & 0xff) == 0x6a && (header[3] & 0xff) == 0x95;
  }
}
