/*
 * Stand-in for the imaging library's JPEG 2000 encode parameter (outside code, not available
 * here).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

public class JP2EncodeParam implements ImageEncodeParam {

  /** The reversible 5/3 wavelet filter (lossless). */
  public static final String FILTER_53 = "w5x3";
  /** The irreversible 9/7 wavelet filter. */
  public static final String FILTER_97 = "w9x7";

  private boolean codeStreamOnly = false;
  private double encodingRate = Double.MAX_VALUE;
  private String filter = null;

  public JP2EncodeParam() {
  }

  /** Write the bare codestream (J2K) instead of the JP2 file format. */
  public void setWriteCodeStreamOnly(boolean codeStreamOnly) {
    this.codeStreamOnly = codeStreamOnly;
  }

  public boolean getWriteCodeStreamOnly() {
    return codeStreamOnly;
  }

  /** Target bits per pixel; Double.MAX_VALUE for no limit (lossless). */
  public void setEncodingRate(double rate) {
    this.encodingRate = rate;
  }

  public double getEncodingRate() {
    return encodingRate;
  }

  /** "w5x3" or "w9x7"; null for the default of the encoding rate. */
  public void setFilter(String filter) {
    this.filter = filter;
  }

  public String getFilter() {
    return filter;
  }
}
