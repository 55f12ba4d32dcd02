/*
 * Stand-in for the imaging library's BMP encode parameter (outside code, not available here).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class BMPEncodeParam implements ImageEncodeParam {

  private boolean compressed = false;
  private boolean topDown = false;

  public BMPEncodeParam() {
  }

  /** Run-length encoding (BI_RLE8 / BI_RLE4, for 8- and 4-bit palette images). */
  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  public boolean isCompressed() {
    return compressed;
  }

  /** Rows stored top first instead of the usual bottom first. */
  public void setTopDown(boolean topDown) {
    this.topDown = topDown;
  }

  public boolean isTopDown() {
    return topDown;
  }
}
