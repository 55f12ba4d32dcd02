/*
 * Stand-in for the imaging library's raw pixel (RPIX) codec (outside code, not available
 * here). No available package reads or writes RPIX, the format of headerless pixel input: the
 * codec recognizes nothing by itself and reports the format unsupported.
 */
package oracle.ord.media.jai.codec;

public class RPIXCodec extends UnsupportedCodec {

  public RPIXCodec() {
    super("rpix", "raw pixel (RPIX) data", RPIXEncodeParam.class);
  }
}
