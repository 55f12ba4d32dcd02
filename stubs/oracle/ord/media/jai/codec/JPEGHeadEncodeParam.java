/*
 * Stand-in for the imaging library's JPEG encode parameter (outside code, not available here).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class JPEGHeadEncodeParam implements ImageEncodeParam {

  /** Baseline / extended DCT JPEG. */
  public static final int COMPRESS_DCT = 0;
  /** JPEG-LS. */
  public static final int COMPRESS_JPEGLS = 1;
  /** Lossless JPEG (process 14). */
  public static final int COMPRESS_LOSSLESS = 2;

  private float quality = -1f;
  private int compressType = COMPRESS_DCT;
  private IPTCMetadata iptc = null;
  private final int[] hSub = {1, 2, 2, 1};
  private final int[] vSub = {1, 2, 2, 1};
  private boolean subsamplingSet = false;

  public JPEGHeadEncodeParam() {
  }

  /** Quality from 0 to 1; negative for the encoder's default (0.75). */
  public void setQuality(float quality) {
    this.quality = quality;
  }

  public float getQuality() {
    return quality;
  }

  public void setCompressType(int type) {
    this.compressType = type;
  }

  public int getCompressType() {
    return compressType;
  }

  public void setIPTC(IPTCMetadata iptc) {
    this.iptc = iptc;
  }

  public IPTCMetadata getIPTC() {
    return iptc;
  }

  /** Horizontal subsampling factor of a component (0 luminance, 1 and 2 chrominance). */
  public void setHorizontalSubsampling(int component, int factor) {
    hSub[component] = factor;
    subsamplingSet = true;
  }

  public int getHorizontalSubsampling(int component) {
    return hSub[component];
  }

  /** Vertical subsampling factor of a component (0 luminance, 1 and 2 chrominance). */
  public void setVerticalSubsampling(int component, int factor) {
    vSub[component] = factor;
    subsamplingSet = true;
  }

  public int getVerticalSubsampling(int component) {
    return vSub[component];
  }

  boolean isSubsamplingSet() {
    return subsamplingSet;
  }
}
