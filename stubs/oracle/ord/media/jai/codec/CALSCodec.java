/*
 * Stand-in for the imaging library's CALS raster codec (outside code, not available here).
 * No available package reads or writes CALS: the codec recognizes the format's text header
 * ("srcdocid:" or "rtype:" first) and reports it unsupported.
 */
package oracle.ord.media.jai.codec;

public class CALSCodec extends UnsupportedCodec {

  public CALSCodec() {
    super("cals", "CALS raster", Object.class);
  }

  public int getNumHeaderBytes() {
    return 9;
  }

  public boolean isFormatRecognized(byte[] header) {
    return startsWith(header, "srcdocid:") || startsWith(header, "rtype:");
  }
}
