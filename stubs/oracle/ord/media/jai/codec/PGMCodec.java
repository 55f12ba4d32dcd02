/*
 * Stand-in for the imaging library's PGM codec (outside code, not available here): the
 * portable graymap (P2, P5) format, handing on to jai-imageio-core's PNM reader and writer.
 */
package oracle.ord.media.jai.codec;

public class PGMCodec extends PNMFamilyCodec {

  public PGMCodec() {
    super("pgm", GRAYMAP, "25");
  }
}
