/*
 * Stand-in for the imaging library's IPTC metadata holder (outside code, not available here):
 * the IPTC data of a JPEG, kept as the payload of its APP13 segment (a Photoshop
 * "Photoshop 3.0" resource block), so that it can be written back unchanged.
 */
package oracle.ord.media.jai.codec;

public class IPTCMetadata {

  private final byte[] app13;

  public IPTCMetadata(byte[] app13Payload) {
    this.app13 = app13Payload.clone();
  }

  /** The APP13 payload (without marker and length). */
  public byte[] getAPP13Data() {
    return app13.clone();
  }
}
