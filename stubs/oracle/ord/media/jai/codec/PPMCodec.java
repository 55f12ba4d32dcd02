/*
 * Stand-in for the imaging library's PPM codec (outside code, not available here): the
 * portable pixmap (P3, P6) format, handing on to jai-imageio-core's PNM reader and writer.
 */
package oracle.ord.media.jai.codec;

public class PPMCodec extends PNMFamilyCodec {

  public PPMCodec() {
    super("ppm", PIXMAP, "36");
  }
}
