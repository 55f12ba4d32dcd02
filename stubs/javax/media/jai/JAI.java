/*
 * Stand-in for JAI's operation factory (outside code, not available here). It has the default
 * instance with its tile cache, and creates the one operation the callers ask for by name,
 * "extrema" (per-band minimum and maximum, computed from the source's pixels).
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class JAI {

  private static final JAI defaultInstance = new JAI();

  private final TileCache tileCache = new MemoryTileCache();

  private JAI() {
  }

  public static JAI getDefaultInstance() {
    return defaultInstance;
  }

  public TileCache getTileCache() {
    return tileCache;
  }

  /**
   * Creates the named operation on the parameter block. "extrema" takes the source image and,
   * as parameters, an ROI (only null, the whole image, is handled) and the horizontal and
   * vertical sampling periods; its node has the property "extrema", a double[2][bands] of
   * minimums and maximums.
   */
  public static RenderedOp create(String opName, ParameterBlock args) {
    String op = opName.toLowerCase(Locale.US);
    if (!op.equals("extrema")) {
      throw new IllegalArgumentException("JAI: operation not available: " + opName);
    }
    if (args.getNumSources() < 1 || !(args.getSource(0) instanceof RenderedImage)) {
      throw new IllegalArgumentException("JAI: extrema needs a rendered source");
    }
    if (args.getNumParameters() > 0 && args.getObjectParameter(0) != null) {
      throw new IllegalArgumentException("JAI: extrema with an ROI is not available");
    }
    return new RenderedOp(op, args, (RenderedImage) args.getSource(0));
  }

  /** A plain map-backed cache; nothing in this stand-in stores tiles in it yet. */
  private static final class MemoryTileCache implements TileCache {

    private final Map<Object, Object> tiles = new HashMap<Object, Object>();

    public synchronized void flush() {
      tiles.clear();
    }
  }
}
