/*
 * Stand-in for the imaging library's PBM codec (outside code, not available here): the
 * portable bitmap (P1, P4) format, handing on to jai-imageio-core's PNM reader and writer.
 */
package oracle.ord.media.jai.codec;

public class PBMCodec extends PNMFamilyCodec {

  public PBMCodec() {
    super("pbm", BITMAP, "14");
  }
}
