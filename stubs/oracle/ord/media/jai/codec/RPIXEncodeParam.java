/*
 * Stand-in for the imaging library's raw pixel encode parameter (outside code, not available
 * here).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class RPIXEncodeParam implements ImageEncodeParam {

  private int compression = 1;
  private int[] channels = {1, 2, 3};
  private int pixelOrder = 1;
  private int scanlineOrder = 1;
  private int interleave = 1;

  public RPIXEncodeParam() {
  }

  /** 1 none, 2 CCITT fax group 3, 3 fax group 4. */
  public void setCompression(int compression) {
    this.compression = compression;
  }

  public int getCompression() {
    return compression;
  }

  /** The source band (1-based) written as the first, second and third channel. */
  public void setChannels(int red, int green, int blue) {
    this.channels = new int[] {red, green, blue};
  }

  public int[] getChannels() {
    return channels.clone();
  }

  /** 1 normal (left to right), 2 reversed. */
  public void setPixelOrder(int order) {
    this.pixelOrder = order;
  }

  public int getPixelOrder() {
    return pixelOrder;
  }

  /** 1 normal (top down), 2 inverse. */
  public void setScanlineOrder(int order) {
    this.scanlineOrder = order;
  }

  public int getScanlineOrder() {
    return scanlineOrder;
  }

  /** 1 band interleaved by pixel, 2 by line, 3 band sequential. */
  public void setInterleave(int interleave) {
    this.interleave = interleave;
  }

  public int getInterleave() {
    return interleave;
  }
}
