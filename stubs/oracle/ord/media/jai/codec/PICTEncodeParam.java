/*
 * Stand-in for the imaging library's PICT encode parameter (outside code, not available here).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class PICTEncodeParam implements ImageEncodeParam {

  private int compression = 0;
  private String compressionQuality = null;

  public PICTEncodeParam() {
  }

  /** 0 none, 1 PackBits, 2 JPEG. */
  public void setCompression(int compression) {
    this.compression = compression;
  }

  public int getCompression() {
    return compression;
  }

  /** MAXINTEGRITY, LOWCOMP, MEDCOMP, HIGHCOMP or MAXCOMPRATIO. */
  public void setCompressionQuality(String quality) {
    this.compressionQuality = quality;
  }

  public String getCompressionQuality() {
    return compressionQuality;
  }
}
