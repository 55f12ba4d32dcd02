/*
 * Part of the stand-in for the imaging library (outside code, not available here): reads the
 * samples of any RenderedImage as normalized planes (gray, RGB, alpha, palette indices) and
 * builds the standard gray, RGB and indexed images that CvtOps returns.
 */
package oracle.ord.media.img;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PackedColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

final class PixelData {

  final int width;
  final int height;
  final int bands;
  final Raster raster;
  final int x0;
  final int y0;
  final ColorModel cm;
  final IndexColorModel icm;
  final boolean alpha;
  final int colorBands;
  final double[] max;
  final int[] bits;

  PixelData(RenderedImage im) {
    this.raster = im.getData();
    this.width = im.getWidth();
    this.height = im.getHeight();
    this.x0 = im.getMinX();
    this.y0 = im.getMinY();
    SampleModel sm = raster.getSampleModel();
    this.bands = sm.getNumBands();
    this.cm = im.getColorModel();
    this.icm = (cm instanceof IndexColorModel && bands == 1) ? (IndexColorModel) cm : null;
    if (icm != null) {
      this.alpha = false;
    } else if (cm != null) {
      this.alpha = cm.hasAlpha() && bands == cm.getNumComponents();
    } else {
      this.alpha = bands == 2 || bands == 4;
    }
    this.colorBands = alpha ? bands - 1 : bands;
    this.max = new double[bands];
    this.bits = new int[bands];
    int type = sm.getDataType();
    for (int b = 0; b < bands; b++) {
      int n = sm.getSampleSize(b);
      if ((cm instanceof ComponentColorModel || cm instanceof PackedColorModel)
          && b < cm.getNumComponents()) {
        n = Math.min(n, cm.getComponentSize(b));
      }
      bits[b] = n;
      if (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE) {
        max[b] = 1.0;
      } else {
        max[b] = Math.pow(2.0, n) - 1.0;
      }
    }
  }

  boolean isIndexed() {
    return icm != null;
  }

  boolean isGray() {
    if (icm != null) {
      return false;
    }
    if (cm != null && cm.getColorSpace() != null
        && cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
      return true;
    }
    return colorBands < 3;
  }

  /** One-bit image with two levels (indexed or not). */
  boolean isBinary() {
    return bands == 1 && raster.getSampleModel().getSampleSize(0) == 1
        && (icm == null || icm.getMapSize() <= 2);
  }

  /** Raw samples of a band, row-major. */
  double[] raw(int b) {
    return raster.getSamples(x0, y0, width, height, b, (double[]) null);
  }

  int[] indices() {
    return raster.getSamples(x0, y0, width, height, 0, (int[]) null);
  }

  /** Samples of a band scaled to [0,1]. */
  double[] band(int b) {
    double[] v = raw(b);
    double m = max[b];
    for (int i = 0; i < v.length; i++) {
      double d = v[i] / m;
      v[i] = d < 0 ? 0 : (d > 1 ? 1 : d);
    }
    return v;
  }

  /** Red, green and blue planes in [0,1]; gray is repeated, palettes are looked up. */
  double[][] rgb() {
    double[][] out = new double[3][];
    if (icm != null) {
      int[] idx = indices();
      int size = icm.getMapSize();
      for (int c = 0; c < 3; c++) {
        out[c] = new double[idx.length];
      }
      for (int i = 0; i < idx.length; i++) {
        int k = Math.min(Math.max(idx[i], 0), size - 1);
        out[0][i] = icm.getRed(k) / 255.0;
        out[1][i] = icm.getGreen(k) / 255.0;
        out[2][i] = icm.getBlue(k) / 255.0;
      }
      return out;
    }
    if (colorBands < 3) {
      double[] g = band(0);
      out[0] = g;
      out[1] = g;
      out[2] = g;
      return out;
    }
    for (int c = 0; c < 3; c++) {
      out[c] = band(c);
    }
    return out;
  }

  /** Gray levels in [0,1]; color is weighted 0.299, 0.587, 0.114. */
  double[] luma() {
    if (icm == null && colorBands < 3) {
      return band(0);
    }
    double[][] c = rgb();
    double[] y = new double[c[0].length];
    for (int i = 0; i < y.length; i++) {
      y[i] = 0.299 * c[0][i] + 0.587 * c[1][i] + 0.114 * c[2][i];
    }
    return y;
  }

  /** Alpha in [0,1], or null for an opaque image. */
  double[] alphaPlane() {
    if (alpha) {
      return band(bands - 1);
    }
    if (icm != null && icm.getTransparency() != Transparency.OPAQUE) {
      int[] idx = indices();
      double[] a = new double[idx.length];
      for (int i = 0; i < idx.length; i++) {
        a[i] = icm.getAlpha(Math.min(Math.max(idx[i], 0), icm.getMapSize() - 1)) / 255.0;
      }
      return a;
    }
    return null;
  }

  // builders of standard images

  /** A gray image of 8 or 16 bits (with an alpha band when alphaPlane is given). */
  static RasterImage gray(int w, int h, double[] g, double[] alphaPlane, int nbits) {
    int type = nbits > 8 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;
    int size = nbits > 8 ? 16 : 8;
    int nb = alphaPlane != null ? 2 : 1;
    WritableRaster r = Raster.createInterleavedRaster(type, w, h, nb, null);
    double m = size == 16 ? 65535.0 : 255.0;
    r.setSamples(0, 0, w, h, 0, scale(g, m));
    int[] sizes;
    if (alphaPlane != null) {
      r.setSamples(0, 0, w, h, 1, scale(alphaPlane, m));
      sizes = new int[] {size, size};
    } else {
      sizes = new int[] {size};
    }
    ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), sizes,
        alphaPlane != null, false,
        alphaPlane != null ? Transparency.TRANSLUCENT : Transparency.OPAQUE, type);
    return new RasterImage(r, cm);
  }

  /** An RGB image of 8 or 16 bits per channel (RGBA when alphaPlane is given). */
  static RasterImage rgb(int w, int h, double[][] c, double[] alphaPlane, int bitsPerChannel) {
    int type = bitsPerChannel > 8 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;
    int size = bitsPerChannel > 8 ? 16 : 8;
    int nb = alphaPlane != null ? 4 : 3;
    WritableRaster r = Raster.createInterleavedRaster(type, w, h, nb, null);
    double m = size == 16 ? 65535.0 : 255.0;
    for (int b = 0; b < 3; b++) {
      r.setSamples(0, 0, w, h, b, scale(c[b], m));
    }
    int[] sizes = new int[nb];
    java.util.Arrays.fill(sizes, size);
    if (alphaPlane != null) {
      r.setSamples(0, 0, w, h, 3, scale(alphaPlane, m));
    }
    ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), sizes,
        alphaPlane != null, false,
        alphaPlane != null ? Transparency.TRANSLUCENT : Transparency.OPAQUE, type);
    return new RasterImage(r, cm);
  }

  /** An indexed image of 1, 2, 4 or 8 bits per pixel. */
  static RasterImage indexed(int w, int h, int[] idx, IndexColorModel pal) {
    int nbits = pal.getPixelSize();
    WritableRaster r;
    if (nbits < 8) {
      r = Raster.createPackedRaster(DataBuffer.TYPE_BYTE, w, h, 1, nbits, null);
    } else {
      r = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, 1, null);
    }
    r.setSamples(0, 0, w, h, 0, idx);
    return new RasterImage(r, pal);
  }

  /** Palette of 2^nbits evenly spaced gray levels. */
  static IndexColorModel grayPalette(int nbits) {
    int n = 1 << nbits;
    byte[] v = new byte[n];
    for (int i = 0; i < n; i++) {
      v[i] = (byte) Math.round(i * 255.0 / (n - 1));
    }
    return new IndexColorModel(nbits, n, v, v, v);
  }

  /** Bits per pixel needed for a palette of n entries (1, 2, 4 or 8). */
  static int paletteBits(int n) {
    if (n <= 2) {
      return 1;
    }
    if (n <= 4) {
      return 2;
    }
    return n <= 16 ? 4 : 8;
  }

  static int[] scale(double[] v, double m) {
    int[] out = new int[v.length];
    for (int i = 0; i < v.length; i++) {
      double d = v[i] * m + 0.5;
      out[i] = d <= 0 ? 0 : (d >= m ? (int) m : (int) d);
    }
    return out;
  }
}
