/*
 * Stand-in for the imaging library's Targa codec (outside code, not available here). No
 * available package reads or writes Targa, which has no magic number to recognize: the codec
 * reports the format unsupported.
 */
package oracle.ord.media.jai.codec;

public class TGAFCodec extends UnsupportedCodec {

  public TGAFCodec() {
    super("tga", "Targa", TGAFEncodeParam.class);
  }
}
