/*
 * Stand-in for the imaging library's PNM encode parameter (outside code, not available here).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class PNMEncodeParam implements ImageEncodeParam {

  private boolean raw = true;

  public PNMEncodeParam() {
  }

  /** Binary samples (P4, P5, P6) when true, ASCII (P1, P2, P3) when false; binary by default. */
  public void setRaw(boolean raw) {
    this.raw = raw;
  }

  public boolean getRaw() {
    return raw;
  }
}
