/*
 * Part of the stand-in for the imaging library (outside code, not available here): reduction of
 * gray levels and colors for the CvtOps enforce operations. Methods, as named by the image
 * property im_quantize_method: "threshold" (fixed cut, argument = threshold 0..255 for two
 * levels), "ordered_dither" (8x8 Bayer matrix), "error_diffusion" (Floyd-Steinberg) and
 * "median_cut" (palette by median cut, argument = number of colors; pixels mapped to the
 * nearest color).
 */
package oracle.ord.media.img;

import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Quantizer {

  static final String THRESHOLD = "threshold";
  static final String ORDERED_DITHER = "ordered_dither";
  static final String ERROR_DIFFUSION = "error_diffusion";
  static final String MEDIAN_CUT = "median_cut";

  private static final int[] BAYER8 = {
    0, 32, 8, 40, 2, 34, 10, 42,
    48, 16, 56, 24, 50, 18, 58, 26,
    12, 44, 4, 36, 14, 46, 6, 38,
    60, 28, 52, 20, 62, 30, 54, 22,
    3, 35, 11, 43, 1, 33, 9, 41,
    51, 19, 59, 27, 49, 17, 57, 25,
    15, 47, 7, 39, 13, 45, 5, 37,
    63, 31, 55, 23, 61, 29, 53, 21};

  private Quantizer() {
  }

  /** Bayer threshold for (x, y), in (0, 1). */
  private static double bayer(int x, int y) {
    return (BAYER8[(y & 7) * 8 + (x & 7)] + 0.5) / 64.0;
  }

  /**
   * Maps gray values in [0,1] to levels 0..levels-1 with the given method (null: error
   * diffusion for two levels, nearest level otherwise).
   */
  static int[] reduceGray(double[] v, int w, int h, int levels, String method, int arg) {
    int top = levels - 1;
    int[] out = new int[v.length];
    if (method == null) {
      method = levels == 2 ? ERROR_DIFFUSION : MEDIAN_CUT;
    }
    if (THRESHOLD.equals(method) && levels == 2) {
      double t = (arg < 0 ? 128 : Math.min(arg, 255)) / 255.0;
      for (int i = 0; i < v.length; i++) {
        out[i] = v[i] >= t ? 1 : 0;
      }
    } else if (ORDERED_DITHER.equals(method)) {
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int i = y * w + x;
          int q = (int) Math.floor(v[i] * top + bayer(x, y));
          out[i] = q < 0 ? 0 : (q > top ? top : q);
        }
      }
    } else if (ERROR_DIFFUSION.equals(method)) {
      double[] cur = new double[w + 2];
      double[] next = new double[w + 2];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int i = y * w + x;
          double val = v[i] * top + cur[x + 1];
          int q = (int) Math.round(val);
          q = q < 0 ? 0 : (q > top ? top : q);
          out[i] = q;
          double err = val - q;
          cur[x + 2] += err * 7 / 16;
          next[x] += err * 3 / 16;
          next[x + 1] += err * 5 / 16;
          next[x + 2] += err * 1 / 16;
        }
        double[] t = cur;
        cur = next;
        next = t;
        Arrays.fill(next, 0.0);
      }
    } else {
      for (int i = 0; i < v.length; i++) {
        int q = (int) Math.round(v[i] * top);
        out[i] = q < 0 ? 0 : (q > top ? top : q);
      }
    }
    return out;
  }

  /** Result of a color reduction: palette indices and the palette. */
  static final class Indexed {
    final int[] indices;
    final IndexColorModel palette;

    Indexed(int[] indices, IndexColorModel palette) {
      this.indices = indices;
      this.palette = palette;
    }
  }

  /**
   * Reduces RGB planes in [0,1] to at most maxColors colors of a palette of nbits bits. When
   * transparent is given, pixels with alpha below one half take an extra, transparent entry.
   */
  static Indexed reduceColor(double[][] c, double[] transparent, int w, int h, int nbits,
                             int maxColors, String method, int arg) {
    int n = w * h;
    int limit = Math.min(maxColors, 1 << nbits);
    if (MEDIAN_CUT.equals(method) && arg > 0) {
      limit = Math.min(limit, arg);
    }
    boolean useTrans = transparent != null;
    int colors = Math.max(1, useTrans ? limit - 1 : limit);
    int[] rgb = new int[n];
    for (int i = 0; i < n; i++) {
      rgb[i] = (to8(c[0][i]) << 16) | (to8(c[1][i]) << 8) | to8(c[2][i]);
    }
    int[] pal = exactPalette(rgb, transparent, colors);
    boolean exact = pal != null;
    if (!exact) {
      pal = medianCut(rgb, transparent, colors);
    }
    int size = pal.length + (useTrans ? 1 : 0);
    byte[] r = new byte[1 << nbits];
    byte[] g = new byte[1 << nbits];
    byte[] b = new byte[1 << nbits];
    for (int i = 0; i < pal.length; i++) {
      r[i] = (byte) (pal[i] >> 16);
      g[i] = (byte) (pal[i] >> 8);
      b[i] = (byte) pal[i];
    }
    int transIndex = useTrans ? pal.length : -1;
    IndexColorModel icm = new IndexColorModel(nbits, Math.max(size, 1), r, g, b, transIndex);
    int[] idx = new int[n];
    Nearest near = new Nearest(pal);
    if (exact) {
      Map<Integer, Integer> map = new HashMap<Integer, Integer>();
      for (int i = 0; i < pal.length; i++) {
        map.put(pal[i], i);
      }
      for (int i = 0; i < n; i++) {
        idx[i] = isTrans(transparent, i) ? transIndex : map.get(rgb[i]);
      }
      return new Indexed(idx, icm);
    }
    if (method == null) {
      method = ERROR_DIFFUSION;
    }
    if (ERROR_DIFFUSION.equals(method)) {
      double[][] cur = new double[3][w + 2];
      double[][] next = new double[3][w + 2];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int i = y * w + x;
          if (isTrans(transparent, i)) {
            idx[i] = transIndex;
            continue;
          }
          double rv = clamp255(((rgb[i] >> 16) & 0xff) + cur[0][x + 1]);
          double gv = clamp255(((rgb[i] >> 8) & 0xff) + cur[1][x + 1]);
          double bv = clamp255((rgb[i] & 0xff) + cur[2][x + 1]);
          int k = near.find((int) Math.round(rv), (int) Math.round(gv), (int) Math.round(bv));
          idx[i] = k;
          double[] err = {rv - ((pal[k] >> 16) & 0xff), gv - ((pal[k] >> 8) & 0xff),
                          bv - (pal[k] & 0xff)};
          for (int ch = 0; ch < 3; ch++) {
            cur[ch][x + 2] += err[ch] * 7 / 16;
            next[ch][x] += err[ch] * 3 / 16;
            next[ch][x + 1] += err[ch] * 5 / 16;
            next[ch][x + 2] += err[ch] * 1 / 16;
          }
        }
        double[][] t = cur;
        cur = next;
        next = t;
        for (double[] row : next) {
          Arrays.fill(row, 0.0);
        }
      }
    } else if (ORDERED_DITHER.equals(method)) {
      // spread of the dither: about the distance between palette colors
      double spread = 255.0 / Math.max(1.0, Math.cbrt(pal.length) - 1.0);
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int i = y * w + x;
          if (isTrans(transparent, i)) {
            idx[i] = transIndex;
            continue;
          }
          double d = (bayer(x, y) - 0.5) * spread;
          idx[i] = near.find((int) Math.round(clamp255(((rgb[i] >> 16) & 0xff) + d)),
                             (int) Math.round(clamp255(((rgb[i] >> 8) & 0xff) + d)),
                             (int) Math.round(clamp255((rgb[i] & 0xff) + d)));
        }
      }
    } else {
      for (int i = 0; i < n; i++) {
        idx[i] = isTrans(transparent, i) ? transIndex
            : near.find((rgb[i] >> 16) & 0xff, (rgb[i] >> 8) & 0xff, rgb[i] & 0xff);
      }
    }
    return new Indexed(idx, icm);
  }

  private static boolean isTrans(double[] transparent, int i) {
    return transparent != null && transparent[i] < 0.5;
  }

  private static int to8(double v) {
    int q = (int) Math.round(v * 255.0);
    return q < 0 ? 0 : (q > 255 ? 255 : q);
  }

  private static double clamp255(double v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
  }

  /** The distinct colors when there are at most max of them, else null. */
  private static int[] exactPalette(int[] rgb, double[] transparent, int max) {
    Map<Integer, Integer> seen = new HashMap<Integer, Integer>();
    for (int i = 0; i < rgb.length; i++) {
      if (isTrans(transparent, i)) {
        continue;
      }
      if (!seen.containsKey(rgb[i])) {
        if (seen.size() == max) {
          return null;
        }
        seen.put(rgb[i], seen.size());
      }
    }
    int[] pal = new int[Math.max(1, seen.size())];
    for (Map.Entry<Integer, Integer> e : seen.entrySet()) {
      pal[e.getValue()] = e.getKey();
    }
    return pal;
  }

  /** A palette of at most max colors by median cut over a 5-bit-per-channel histogram. */
  private static int[] medianCut(int[] rgb, double[] transparent, int max) {
    int[] count = new int[1 << 15];
    long[] sr = new long[1 << 15];
    long[] sg = new long[1 << 15];
    long[] sb = new long[1 << 15];
    for (int i = 0; i < rgb.length; i++) {
      if (isTrans(transparent, i)) {
        continue;
      }
      int r = (rgb[i] >> 16) & 0xff;
      int g = (rgb[i] >> 8) & 0xff;
      int b = rgb[i] & 0xff;
      int bin = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
      count[bin]++;
      sr[bin] += r;
      sg[bin] += g;
      sb[bin] += b;
    }
    List<int[]> boxes = new ArrayList<int[]>();
    int nonEmpty = 0;
    for (int i = 0; i < count.length; i++) {
      if (count[i] > 0) {
        nonEmpty++;
      }
    }
    int[] all = new int[nonEmpty];
    for (int i = 0, k = 0; i < count.length; i++) {
      if (count[i] > 0) {
        all[k++] = i;
      }
    }
    if (all.length == 0) {
      return new int[] {0};
    }
    boxes.add(all);
    while (boxes.size() < max) {
      int best = -1;
      long bestScore = 0;
      int bestAxis = 0;
      for (int k = 0; k < boxes.size(); k++) {
        int[] box = boxes.get(k);
        if (box.length < 2) {
          continue;
        }
        int[] range = ranges(box);
        int axis = 0;
        for (int a = 1; a < 3; a++) {
          if (range[a] > range[axis]) {
            axis = a;
          }
        }
        long pixels = 0;
        for (int bin : box) {
          pixels += count[bin];
        }
        long score = (long) range[axis] * pixels;
        if (best < 0 || score > bestScore) {
          best = k;
          bestScore = score;
          bestAxis = axis;
        }
      }
      if (best < 0) {
        break;
      }
      int[] box = boxes.remove(best);
      final int shift = 10 - 5 * bestAxis;
      Integer[] sorted = new Integer[box.length];
      for (int i = 0; i < box.length; i++) {
        sorted[i] = box[i];
      }
      Arrays.sort(sorted, new Comparator<Integer>() {
        public int compare(Integer a, Integer b) {
          return ((a >> shift) & 31) - ((b >> shift) & 31);
        }
      });
      long total = 0;
      for (int bin : box) {
        total += count[bin];
      }
      long acc = 0;
      int cut = 1;
      for (int i = 0; i < sorted.length - 1; i++) {
        acc += count[sorted[i]];
        cut = i + 1;
        if (acc * 2 >= total) {
          break;
        }
      }
      int[] lo = new int[cut];
      int[] hi = new int[sorted.length - cut];
      for (int i = 0; i < sorted.length; i++) {
        if (i < cut) {
          lo[i] = sorted[i];
        } else {
          hi[i - cut] = sorted[i];
        }
      }
      boxes.add(lo);
      boxes.add(hi);
    }
    int[] pal = new int[boxes.size()];
    for (int k = 0; k < pal.length; k++) {
      long c = 0;
      long r = 0;
      long g = 0;
      long b = 0;
      for (int bin : boxes.get(k)) {
        c += count[bin];
        r += sr[bin];
        g += sg[bin];
        b += sb[bin];
      }
      pal[k] = (int) ((((r + c / 2) / c) << 16) | (((g + c / 2) / c) << 8) | ((b + c / 2) / c));
    }
    return pal;
  }

  private static int[] ranges(int[] box) {
    int[] lo = {31, 31, 31};
    int[] hi = {0, 0, 0};
    for (int bin : box) {
      for (int a = 0; a < 3; a++) {
        int v = (bin >> (10 - 5 * a)) & 31;
        lo[a] = Math.min(lo[a], v);
        hi[a] = Math.max(hi[a], v);
      }
    }
    return new int[] {hi[0] - lo[0], hi[1] - lo[1], hi[2] - lo[2]};
  }

  /** Nearest palette color, remembered per 6-bit-per-channel cell. */
  private static final class Nearest {
    private final int[] pal;
    private final int[] cache = new int[1 << 18];

    Nearest(int[] pal) {
      this.pal = pal;
      Arrays.fill(cache, -1);
    }

    int find(int r, int g, int b) {
      int cell = ((r >> 2) << 12) | ((g >> 2) << 6) | (b >> 2);
      int k = cache[cell];
      if (k >= 0) {
        return k;
      }
      int cr = (r & ~3) + 2;
      int cg = (g & ~3) + 2;
      int cb = (b & ~3) + 2;
      long best = Long.MAX_VALUE;
      for (int i = 0; i < pal.length; i++) {
        long dr = ((pal[i] >> 16) & 0xff) - cr;
        long dg = ((pal[i] >> 8) & 0xff) - cg;
        long db = (pal[i] & 0xff) - cb;
        long d = dr * dr * 3 + dg * dg * 4 + db * db * 2;
        if (d < best) {
          best = d;
          k = i;
        }
      }
      cache[cell] = k;
      return k;
    }
  }
}
