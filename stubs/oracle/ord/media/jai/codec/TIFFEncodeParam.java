/*
 * Stand-in for the imaging library's TIFF encode parameter (outside code, not available here).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class TIFFEncodeParam implements ImageEncodeParam {

  private int compression = 1;
  private boolean hDiffPredictor = false;
  private boolean writeTiled = false;
  private float compressionQuality = -1f;

  public TIFFEncodeParam() {
  }

  /**
   * TIFF compression code: 1 none, 2 CCITT modified Huffman, 3 CCITT group 3, 4 CCITT group 4,
   * 5 LZW, 7 JPEG, 32773 PackBits, 32946 Deflate.
   */
  public void setCompression(int compression) {
    this.compression = compression;
  }

  public int getCompression() {
    return compression;
  }

  /** Horizontal differencing predictor (with LZW or Deflate). */
  public void setHDiffPredictor(boolean predictor) {
    this.hDiffPredictor = predictor;
  }

  public boolean getHDiffPredictor() {
    return hDiffPredictor;
  }

  public void setWriteTiled(boolean tiled) {
    this.writeTiled = tiled;
  }

  public boolean getWriteTiled() {
    return writeTiled;
  }

  /** JPEG quality, 0 to 1; negative for the writer's default. */
  public void setCompressionQuality(float quality) {
    this.compressionQuality = quality;
  }

  public float getCompressionQuality() {
    return compressionQuality;
  }
}
