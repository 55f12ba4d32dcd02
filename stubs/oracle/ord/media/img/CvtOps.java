/*
 * Stand-in for the imaging library's conversion operations (outside code, not available here).
 * Each operation computes its result from the source's pixels with java.awt.image and returns
 * it as a RenderedOp (origin 0,0, one tile) that carries the source's properties. Geometric
 * operations keep the source's sample and color models; the enforce operations build standard
 * gray, RGB, indexed or one-bit images. Quantizing reads the image properties
 * im_quantize_method (threshold, ordered_dither, error_diffusion, median_cut) and
 * im_quantize_argument (Integer).
 */
package oracle.ord.media.img;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.Arrays;

import javax.media.jai.RenderedOp;

public final class CvtOps {

  // pixel interpretation and alpha codes, as DcmCvtCommand passes them
  static final int PIXINTERP_LUT = 0;
  static final int ALPHA_FULL = 0;
  static final int ALPHA_PIXEL = 1;
  static final int ALPHA_ALL = 3;

  private CvtOps() {
  }

  /** The image as an operation node, so properties can be set on it. */
  public static RenderedImage wrapOpImage(RenderedImage im) {
    if (im instanceof RenderedOp) {
      return im;
    }
    return new RenderedOp("null", source(im), im);
  }

  /** The region (x, y, width, height) relative to the image's origin, moved to 0,0. */
  public static RenderedImage crop(RenderedImage im, int x, int y, int width, int height) {
    Rectangle r = new Rectangle(im.getMinX() + x, im.getMinY() + y, width, height)
        .intersection(new Rectangle(im.getMinX(), im.getMinY(), im.getWidth(), im.getHeight()));
    if (r.isEmpty()) {
      throw new RuntimeImgException("cut region lies outside the image", 545);
    }
    SampleModel sm = im.getSampleModel().createCompatibleSampleModel(r.width, r.height);
    WritableRaster dst = Raster.createWritableRaster(sm, new Point(r.x, r.y));
    im.copyData(dst);
    ParameterBlock pb = source(im).add(x).add(y).add(width).add(height);
    return result("crop", im, pb, new RasterImage(dst, im.getColorModel()));
  }

  /** Turns the image upside down (flip) and/or left to right (mirror). */
  public static RenderedImage flipAndMirror(RenderedImage im, boolean flip, boolean mirror) {
    if (!flip && !mirror) {
      return im;
    }
    Raster src = im.getData();
    int w = im.getWidth();
    int h = im.getHeight();
    int nb = src.getNumBands();
    WritableRaster dst = blank(im, w, h);
    double[] row = new double[w * nb];
    double[] out = new double[w * nb];
    for (int y = 0; y < h; y++) {
      src.getPixels(im.getMinX(), im.getMinY() + y, w, 1, row);
      if (mirror) {
        for (int x = 0; x < w; x++) {
          System.arraycopy(row, x * nb, out, (w - 1 - x) * nb, nb);
        }
      } else {
        System.arraycopy(row, 0, out, 0, row.length);
      }
      dst.setPixels(0, flip ? h - 1 - y : y, w, 1, out);
    }
    ParameterBlock pb = source(im).add(flip).add(mirror);
    return result("flipmirror", im, pb, new RasterImage(dst, im.getColorModel()));
  }

  /**
   * Rotates by the angle in degrees, clockwise as shown (y down). The result holds the whole
   * rotated image; corners outside it are zero. Multiples of 90 degrees are exact.
   */
  public static RenderedImage rotate(RenderedImage im, float degrees) {
    double a = ((degrees % 360.0) + 360.0) % 360.0;
    ParameterBlock pb = source(im).add(degrees);
    int w = im.getWidth();
    int h = im.getHeight();
    Raster src = im.getData();
    int nb = src.getNumBands();
    int sx0 = im.getMinX();
    int sy0 = im.getMinY();
    if (Math.abs(a) < 1e-6 || Math.abs(a - 360.0) < 1e-6) {
      return result("rotate", im, pb, new RasterImage(copy(im), im.getColorModel()));
    }
    int quarter = -1;
    for (int q = 1; q <= 3; q++) {
      if (Math.abs(a - 90.0 * q) < 1e-6) {
        quarter = q;
      }
    }
    if (quarter > 0) {
      int dw = quarter == 2 ? w : h;
      int dh = quarter == 2 ? h : w;
      double[] all = src.getPixels(sx0, sy0, w, h, (double[]) null);
      double[] out = new double[all.length];
      for (int y = 0; y < dh; y++) {
        for (int x = 0; x < dw; x++) {
          int sx;
          int sy;
          if (quarter == 1) {
            sx = y;
            sy = h - 1 - x;
          } else if (quarter == 2) {
            sx = w - 1 - x;
            sy = h - 1 - y;
          } else {
            sx = w - 1 - y;
            sy = x;
          }
          System.arraycopy(all, (sy * w + sx) * nb, out, (y * dw + x) * nb, nb);
        }
      }
      WritableRaster dst = blank(im, dw, dh);
      dst.setPixels(0, 0, dw, dh, out);
      return result("rotate", im, pb, new RasterImage(dst, im.getColorModel()));
    }
    double t = Math.toRadians(a);
    double cos = Math.cos(t);
    double sin = Math.sin(t);
    int dw = Math.max(1, (int) Math.ceil(Math.abs(w * cos) + Math.abs(h * sin) - 1e-6));
    int dh = Math.max(1, (int) Math.ceil(Math.abs(w * sin) + Math.abs(h * cos) - 1e-6));
    boolean nearest = isDiscrete(im);
    WritableRaster dst = blank(im, dw, dh);
    for (int b = 0; b < nb; b++) {
      double[] plane = src.getSamples(sx0, sy0, w, h, b, (double[]) null);
      double[] out = new double[dw * dh];
      for (int y = 0; y < dh; y++) {
        double dy = y + 0.5 - dh / 2.0;
        for (int x = 0; x < dw; x++) {
          double dx = x + 0.5 - dw / 2.0;
          double fx = cos * dx + sin * dy + w / 2.0 - 0.5;
          double fy = -sin * dx + cos * dy + h / 2.0 - 0.5;
          out[y * dw + x] = sample(plane, w, h, fx, fy, nearest);
        }
      }
      store(dst, b, out);
    }
    return result("rotate", im, pb, new RasterImage(dst, im.getColorModel()));
  }

  /** Scales by the factors (result size rounded, at least 1). */
  public static RenderedImage scaleFactors(RenderedImage im, float xScale, float yScale) {
    if (xScale <= 0 || yScale <= 0) {
      throw new RuntimeImgException("scale factors must be positive", 502);
    }
    int w = Math.max(1, Math.round(im.getWidth() * xScale));
    int h = Math.max(1, Math.round(im.getHeight() * yScale));
    return scaleTo("scale", im, w, h, source(im).add(xScale).add(yScale));
  }

  /** Scales to exactly width x height. */
  public static RenderedImage scaleFixed(RenderedImage im, int width, int height) {
    if (width <= 0 || height <= 0) {
      throw new RuntimeImgException("scale size must be positive", 502);
    }
    return scaleTo("fixedscale", im, width, height, source(im).add(width).add(height));
  }

  /** Scales, keeping the aspect ratio, to the largest size that fits width x height. */
  public static RenderedImage scaleMax(RenderedImage im, int width, int height) {
    if (width <= 0 || height <= 0) {
      throw new RuntimeImgException("scale size must be positive", 502);
    }
    double f = Math.min((double) width / im.getWidth(), (double) height / im.getHeight());
    int w = Math.max(1, Math.min(width, (int) Math.round(im.getWidth() * f)));
    int h = Math.max(1, Math.min(height, (int) Math.round(im.getHeight() * f)));
    return scaleTo("maxscale", im, w, h, source(im).add(width).add(height));
  }

  private static RenderedImage scaleTo(String name, RenderedImage im, int dw, int dh,
                                       ParameterBlock pb) {
    int w = im.getWidth();
    int h = im.getHeight();
    Raster src = im.getData();
    int nb = src.getNumBands();
    boolean nearest = isDiscrete(im);
    WritableRaster dst = blank(im, dw, dh);
    for (int b = 0; b < nb; b++) {
      double[] plane = src.getSamples(im.getMinX(), im.getMinY(), w, h, b, (double[]) null);
      // rows first, then columns
      double[] mid = new double[dw * h];
      double[] line = new double[w];
      double[] res = new double[dw];
      for (int y = 0; y < h; y++) {
        System.arraycopy(plane, y * w, line, 0, w);
        resample(line, w, res, dw, nearest);
        System.arraycopy(res, 0, mid, y * dw, dw);
      }
      double[] out = new double[dw * dh];
      double[] col = new double[h];
      double[] cres = new double[dh];
      for (int x = 0; x < dw; x++) {
        for (int y = 0; y < h; y++) {
          col[y] = mid[y * dw + x];
        }
        resample(col, h, cres, dh, nearest);
        for (int y = 0; y < dh; y++) {
          out[y * dw + x] = cres[y];
        }
      }
      store(dst, b, out);
    }
    return result(name, im, pb, new RasterImage(dst, im.getColorModel()));
  }

  /**
   * One-dimensional resampling: nearest sample for discrete images, the average over each
   * output cell's footprint when shrinking, linear interpolation when enlarging.
   */
  private static void resample(double[] in, int n, double[] out, int m, boolean nearest) {
    double ratio = (double) n / m;
    for (int i = 0; i < m; i++) {
      if (nearest) {
        int k = (int) Math.floor((i + 0.5) * ratio);
        out[i] = in[Math.min(Math.max(k, 0), n - 1)];
      } else if (m < n) {
        double a = i * ratio;
        double e = (i + 1) * ratio;
        double sum = 0;
        int k = (int) Math.floor(a);
        while (k < e && k < n) {
          double lo = Math.max(a, k);
          double hi = Math.min(e, k + 1);
          sum += in[k] * (hi - lo);
          k++;
        }
        out[i] = sum / (e - a);
      } else {
        double p = (i + 0.5) * ratio - 0.5;
        if (p <= 0) {
          out[i] = in[0];
        } else if (p >= n - 1) {
          out[i] = in[n - 1];
        } else {
          int k = (int) Math.floor(p);
          double f = p - k;
          out[i] = in[k] * (1 - f) + in[k + 1] * f;
        }
      }
    }
  }

  /** Gamma correction, out = max * (in / max)^(1 / gamma); one value or one per color band. */
  public static RenderedImage gammaCorrect(RenderedImage im, float[] gammas) {
    if (gammas == null || gammas.length == 0) {
      return im;
    }
    ParameterBlock pb = source(im).add(gammas.clone());
    PixelData pd = new PixelData(im);
    if (pd.isIndexed()) {
      IndexColorModel icm = pd.icm;
      int n = icm.getMapSize();
      byte[][] c = paletteOf(icm);
      for (int ch = 0; ch < 3; ch++) {
        double g = gammas[Math.min(ch, gammas.length - 1)];
        for (int i = 0; i < n; i++) {
          c[ch][i] = (byte) Math.round(255.0 * Math.pow((c[ch][i] & 0xff) / 255.0, 1.0 / g));
        }
      }
      return result("gamma", im, pb, new RasterImage(copy(im), withPalette(icm, c)));
    }
    WritableRaster dst = copy(im);
    for (int b = 0; b < pd.colorBands; b++) {
      final double g = gammas[Math.min(b, gammas.length - 1)];
      final double m = pd.max[b];
      mapBand(dst, b, m, new Curve() {
        public double at(double v) {
          return v <= 0 ? 0 : m * Math.pow(Math.min(v, m) / m, 1.0 / g);
        }
      });
    }
    return result("gamma", im, pb, new RasterImage(dst, im.getColorModel()));
  }

  /**
   * Contrast stretch of each color band onto its full range. One value (or one per band) is a
   * percentage: the bounds are the percentiles that leave half of it dark and half of it bright.
   * Two values (or a pair per band) are the lower and upper bounds themselves.
   */
  public static RenderedImage contrastEnhance(RenderedImage im, float[] c) {
    if (c == null || c.length == 0) {
      return im;
    }
    ParameterBlock pb = source(im).add(c.clone());
    PixelData pd = new PixelData(im);
    boolean pairs = c.length == 2 || c.length == 6;
    if (pd.isIndexed()) {
      IndexColorModel icm = pd.icm;
      int[] idx = pd.indices();
      long[] uses = new long[icm.getMapSize()];
      for (int v : idx) {
        if (v >= 0 && v < uses.length) {
          uses[v]++;
        }
      }
      byte[][] pal = paletteOf(icm);
      for (int ch = 0; ch < 3; ch++) {
        long[] hist = new long[256];
        for (int i = 0; i < uses.length; i++) {
          hist[pal[ch][i] & 0xff] += uses[i];
        }
        double[] lh = bounds(c, ch, pairs, hist, 255);
        for (int i = 0; i < uses.length; i++) {
          pal[ch][i] = (byte) Math.round(stretch(pal[ch][i] & 0xff, lh[0], lh[1], 255));
        }
      }
      return result("contrast", im, pb, new RasterImage(copy(im), withPalette(icm, pal)));
    }
    WritableRaster dst = copy(im);
    for (int b = 0; b < pd.colorBands; b++) {
      final double m = pd.max[b];
      double[] lh;
      if (pairs) {
        lh = bounds(c, b, true, null, m);
      } else {
        double[] v = dst.getSamples(0, 0, dst.getWidth(), dst.getHeight(), b, (double[]) null);
        int type = pd.raster.getSampleModel().getDataType();
        boolean integral = type != DataBuffer.TYPE_FLOAT && type != DataBuffer.TYPE_DOUBLE;
        int bins = integral && m >= 1 && m <= 65535 ? (int) m + 1 : 4096;
        long[] hist = new long[bins];
        for (double s : v) {
          int k = (int) Math.round(Math.min(Math.max(s, 0), m) / m * (bins - 1));
          hist[k]++;
        }
        lh = bounds(c, b, false, hist, m);
      }
      final double lo = lh[0];
      final double hi = lh[1];
      mapBand(dst, b, m, new Curve() {
        public double at(double v) {
          return stretch(v, lo, hi, m);
        }
      });
    }
    return result("contrast", im, pb, new RasterImage(dst, im.getColorModel()));
  }

  private static double stretch(double v, double lo, double hi, double m) {
    if (hi <= lo) {
      return v;
    }
    double o = (v - lo) * m / (hi - lo);
    return o < 0 ? 0 : (o > m ? m : o);
  }

  /** Lower and upper bound for a band, from value pairs or from a percentage of the histogram. */
  private static double[] bounds(float[] c, int band, boolean pairs, long[] hist, double m) {
    if (pairs) {
      int k = c.length == 2 ? 0 : Math.min(band, 2) * 2;
      return new double[] {c[k], c[k + 1]};
    }
    double pct = c[Math.min(band, c.length - 1)];
    long total = 0;
    for (long n : hist) {
      total += n;
    }
    double cut = total * pct / 200.0;
    int bins = hist.length;
    int lo = 0;
    long acc = 0;
    while (lo < bins - 1 && acc + hist[lo] <= cut) {
      acc += hist[lo];
      lo++;
    }
    int hi = bins - 1;
    acc = 0;
    while (hi > 0 && acc + hist[hi] <= cut) {
      acc += hist[hi];
      hi--;
    }
    if (pct <= 0) {
      // no clipping: the band's own extremes
      lo = 0;
      while (lo < bins - 1 && hist[lo] == 0) {
        lo++;
      }
      hi = bins - 1;
      while (hi > 0 && hist[hi] == 0) {
        hi--;
      }
    }
    double f = m / (bins - 1);
    return new double[] {lo * f, hi * f};
  }

  /** One-bit image, 0 black and 1 white. */
  public static RenderedImage enforceMonochrome(RenderedImage im) {
    PixelData pd = new PixelData(im);
    int w = pd.width;
    int h = pd.height;
    int[] idx;
    if (pd.isBinary()) {
      idx = pd.indices();
      boolean invert = pd.icm != null && lumaOf(pd.icm, 0) > lumaOf(pd.icm, 1);
      if (invert) {
        for (int i = 0; i < idx.length; i++) {
          idx[i] = 1 - idx[i];
        }
      }
    } else {
      idx = Quantizer.reduceGray(pd.luma(), w, h, 2, quantizeMethod(im), quantizeArgument(im));
    }
    byte[] bw = {0, (byte) 255};
    IndexColorModel pal = new IndexColorModel(1, 2, bw, bw, bw);
    return result("monochrome", im, source(im), PixelData.indexed(w, h, idx, pal));
  }

  /**
   * Gray image of bitDepth bits (0: 8, or 16 for a deeper source); with pixInterp LUT, or below
   * 8 bits, a gray palette image. alphaSpec full or all keeps (or adds) an alpha band.
   */
  public static RenderedImage enforceGray(RenderedImage im, int bitDepth, int pixInterp,
                                          int alphaSpec) {
    PixelData pd = new PixelData(im);
    int bits = bitDepth;
    if (bits <= 0) {
      bits = !pd.isIndexed() && pd.bits[0] > 8 ? 16 : 8;
    }
    if (bits == 1) {
      return enforceMonochrome(im);
    }
    ParameterBlock pb = source(im).add(bitDepth).add(pixInterp).add(alphaSpec);
    int w = pd.width;
    int h = pd.height;
    if (pixInterp == PIXINTERP_LUT || bits < 8) {
      int nbits = Math.min(bits, 8);
      nbits = nbits <= 2 ? nbits : (nbits <= 4 ? 4 : 8);
      int[] idx = Quantizer.reduceGray(pd.luma(), w, h, 1 << nbits,
                                       quantizeMethod(im), quantizeArgument(im));
      return result("gray", im, pb, PixelData.indexed(w, h, idx, PixelData.grayPalette(nbits)));
    }
    double[] alpha = null;
    if (alphaSpec == ALPHA_FULL || alphaSpec == ALPHA_ALL) {
      alpha = pd.alphaPlane();
      if (alpha == null) {
        alpha = new double[w * h];
        Arrays.fill(alpha, 1.0);
      }
    }
    return result("gray", im, pb, PixelData.gray(w, h, pd.luma(), alpha, bits > 8 ? 16 : 8));
  }

  /**
   * RGB image: with pixInterp LUT a palette image of bitDepth bits (colors reduced by the
   * quantize method); otherwise 8 bits per channel (16 from 48 bits on), with an alpha band for
   * 32 or 64 bits or alphaSpec full or all.
   */
  public static RenderedImage enforceRGB(RenderedImage im, int bitDepth, int pixInterp,
                                         int alphaSpec) {
    PixelData pd = new PixelData(im);
    int w = pd.width;
    int h = pd.height;
    ParameterBlock pb = source(im).add(bitDepth).add(pixInterp).add(alphaSpec);
    if (pixInterp == PIXINTERP_LUT) {
      int nbits = bitDepth <= 0 ? 8 : Math.min(bitDepth, 8);
      nbits = nbits <= 2 ? nbits : (nbits <= 4 ? 4 : 8);
      if (pd.isIndexed() && pd.icm.getMapSize() <= (1 << nbits)) {
        IndexColorModel pal = withBits(pd.icm, nbits);
        return result("rgb", im, pb, PixelData.indexed(w, h, pd.indices(), pal));
      }
      double[] trans = alphaSpec == ALPHA_PIXEL ? pd.alphaPlane() : null;
      Quantizer.Indexed q = Quantizer.reduceColor(pd.rgb(), trans, w, h, nbits, 1 << nbits,
                                                  quantizeMethod(im), quantizeArgument(im));
      return result("rgb", im, pb, PixelData.indexed(w, h, q.indices, q.palette));
    }
    int perChannel = bitDepth >= 48 ? 16 : 8;
    boolean withAlpha = alphaSpec == ALPHA_FULL || alphaSpec == ALPHA_ALL || bitDepth == 32
        || bitDepth == 64;
    double[] alpha = null;
    if (withAlpha) {
      alpha = pd.alphaPlane();
      if (alpha == null) {
        alpha = new double[w * h];
        Arrays.fill(alpha, 1.0);
      }
    }
    return result("rgb", im, pb, PixelData.rgb(w, h, pd.rgb(), alpha, perChannel));
  }

  // helpers

  private static ParameterBlock source(RenderedImage im) {
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(im);
    return pb;
  }

  /** The node of an operation, carrying over the source's properties. */
  private static RenderedOp result(String name, RenderedImage src, ParameterBlock pb,
                                   RenderedImage rendering) {
    RenderedOp op = new RenderedOp(name, pb, rendering);
    String[] names = src.getPropertyNames();
    if (names != null) {
      for (String n : names) {
        Object v = src.getProperty(n);
        if (v != null && v != Image.UndefinedProperty) {
          op.setProperty(n, v);
        }
      }
    }
    return op;
  }

  static String quantizeMethod(RenderedImage im) {
    Object v = im.getProperty("im_quantize_method");
    return v instanceof String ? ((String) v).toLowerCase(java.util.Locale.US) : null;
  }

  static int quantizeArgument(RenderedImage im) {
    Object v = im.getProperty("im_quantize_argument");
    return v instanceof Number ? ((Number) v).intValue() : -1;
  }

  /** Whether pixel values are palette indices or single bits, which must not be blended. */
  private static boolean isDiscrete(RenderedImage im) {
    ColorModel cm = im.getColorModel();
    return cm instanceof IndexColorModel || im.getSampleModel().getSampleSize(0) == 1;
  }

  /** An empty raster like the image's, of the given size, at 0,0. */
  private static WritableRaster blank(RenderedImage im, int w, int h) {
    return Raster.createWritableRaster(im.getSampleModel().createCompatibleSampleModel(w, h),
                                       new Point(0, 0));
  }

  /** A copy of the image's pixels at 0,0. */
  private static WritableRaster copy(RenderedImage im) {
    WritableRaster dst = Raster.createWritableRaster(
        im.getSampleModel().createCompatibleSampleModel(im.getWidth(), im.getHeight()),
        new Point(im.getMinX(), im.getMinY()));
    im.copyData(dst);
    return dst.createWritableTranslatedChild(0, 0);
  }

  private static double sample(double[] p, int w, int h, double fx, double fy, boolean nearest) {
    if (fx < -0.5 || fy < -0.5 || fx > w - 0.5 || fy > h - 0.5) {
      return 0;
    }
    if (nearest) {
      int x = Math.min(Math.max((int) Math.round(fx), 0), w - 1);
      int y = Math.min(Math.max((int) Math.round(fy), 0), h - 1);
      return p[y * w + x];
    }
    double cx = Math.min(Math.max(fx, 0), w - 1);
    double cy = Math.min(Math.max(fy, 0), h - 1);
    int x0 = (int) Math.floor(cx);
    int y0 = (int) Math.floor(cy);
    int x1 = Math.min(x0 + 1, w - 1);
    int y1 = Math.min(y0 + 1, h - 1);
    double ax = cx - x0;
    double ay = cy - y0;
    double top = p[y0 * w + x0] * (1 - ax) + p[y0 * w + x1] * ax;
    double bot = p[y1 * w + x0] * (1 - ax) + p[y1 * w + x1] * ax;
    return top * (1 - ay) + bot * ay;
  }

  /** Writes a band, rounded and clamped to what the raster's data type holds. */
  private static void store(WritableRaster dst, int b, double[] v) {
    int type = dst.getSampleModel().getDataType();
    int w = dst.getWidth();
    int h = dst.getHeight();
    if (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE) {
      dst.setSamples(dst.getMinX(), dst.getMinY(), w, h, b, v);
      return;
    }
    double lo;
    double hi;
    if (type == DataBuffer.TYPE_SHORT) {
      lo = Short.MIN_VALUE;
      hi = Short.MAX_VALUE;
    } else if (type == DataBuffer.TYPE_INT) {
      lo = Integer.MIN_VALUE;
      hi = Integer.MAX_VALUE;
    } else {
      lo = 0;
      hi = Math.pow(2.0, dst.getSampleModel().getSampleSize(b)) - 1;
    }
    int[] out = new int[v.length];
    for (int i = 0; i < v.length; i++) {
      double d = Math.round(v[i]);
      out[i] = (int) (d < lo ? lo : (d > hi ? hi : d));
    }
    dst.setSamples(dst.getMinX(), dst.getMinY(), w, h, b, out);
  }

  private interface Curve {
    double at(double v);
  }

  /** Applies the curve to a band, through a table for integer samples up to 16 bits. */
  private static void mapBand(WritableRaster r, int b, double max, Curve f) {
    int w = r.getWidth();
    int h = r.getHeight();
    double[] v = r.getSamples(r.getMinX(), r.getMinY(), w, h, b, (double[]) null);
    int type = r.getSampleModel().getDataType();
    boolean table = (type == DataBuffer.TYPE_BYTE || type == DataBuffer.TYPE_USHORT)
        && max <= 65535;
    double[] lut = null;
    if (table) {
      lut = new double[(int) max + 1];
      for (int i = 0; i < lut.length; i++) {
        lut[i] = f.at(i);
      }
    }
    for (int i = 0; i < v.length; i++) {
      if (table) {
        int k = (int) v[i];
        v[i] = k >= 0 && k < lut.length ? lut[k] : f.at(v[i]);
      } else {
        v[i] = f.at(v[i]);
      }
    }
    store(r, b, v);
  }

  private static byte[][] paletteOf(IndexColorModel icm) {
    int n = icm.getMapSize();
    byte[][] c = new byte[4][n];
    icm.getReds(c[0]);
    icm.getGreens(c[1]);
    icm.getBlues(c[2]);
    icm.getAlphas(c[3]);
    return c;
  }

  private static IndexColorModel withPalette(IndexColorModel icm, byte[][] c) {
    if (icm.hasAlpha()) {
      return new IndexColorModel(icm.getPixelSize(), icm.getMapSize(), c[0], c[1], c[2], c[3]);
    }
    return new IndexColorModel(icm.getPixelSize(), icm.getMapSize(), c[0], c[1], c[2]);
  }

  private static IndexColorModel withBits(IndexColorModel icm, int nbits) {
    byte[][] c = paletteOf(icm);
    if (icm.hasAlpha()) {
      return new IndexColorModel(nbits, icm.getMapSize(), c[0], c[1], c[2], c[3]);
    }
    return new IndexColorModel(nbits, icm.getMapSize(), c[0], c[1], c[2]);
  }

  private static double lumaOf(IndexColorModel icm, int i) {
    return 0.299 * icm.getRed(i) + 0.587 * icm.getGreen(i) + 0.114 * icm.getBlue(i);
  }
}
