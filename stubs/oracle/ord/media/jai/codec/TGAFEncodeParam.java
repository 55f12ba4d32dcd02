/*
 * Stand-in for the imaging library's Targa encode parameter (outside code, not available here).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class TGAFEncodeParam implements ImageEncodeParam {

  private boolean compressed = false;

  public TGAFEncodeParam() {
  }

  /** Targa run-length encoding. */
  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  public boolean isCompressed() {
    return compressed;
  }
}
