/*
 * Stand-in for the imaging library's PNM codec (outside code, not available here): the
 * portable anymap (any of P1 to P6) format, handing on to jai-imageio-core's PNM reader and writer.
 */
package oracle.ord.media.jai.codec;

public class PNMCodec extends PNMFamilyCodec {

  public PNMCodec() {
    super("pnm", ANY, "123456");
  }
}
