/*
 * Stand-in for JAI's operation node (outside code, not available here): an image made by a
 * named operation on a parameter block. It shows its rendering's pixels, carries properties of
 * its own over those of the rendering, and computes the "extrema" property of an extrema node.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class RenderedOp implements RenderedImage {

  private final String opName;
  private final ParameterBlock args;
  private RenderedImage rendering;
  private final Map<String, Object> props = new LinkedHashMap<String, Object>();

  /** A node of the named operation whose pixels are those of the given rendering. */
  public RenderedOp(String opName, ParameterBlock args, RenderedImage rendering) {
    if (rendering == null) {
      throw new IllegalArgumentException("RenderedOp: null rendering");
    }
    this.opName = opName;
    this.args = args == null ? new ParameterBlock() : args;
    this.rendering = rendering;
  }

  public String getOperationName() {
    return opName;
  }

  public ParameterBlock getParameterBlock() {
    return args;
  }

  public RenderedImage getRendering() {
    if (rendering == null) {
      throw new IllegalStateException("RenderedOp \"" + opName + "\" has been disposed");
    }
    return rendering;
  }

  /** Releases the rendering; the node cannot be used for pixels afterwards. */
  public synchronized void dispose() {
    rendering = null;
  }

  public synchronized void setProperty(String name, Object value) {
    if (name == null || value == null) {
      throw new IllegalArgumentException("RenderedOp: null property name or value");
    }
    props.put(name.toLowerCase(java.util.Locale.US), value);
  }

  public synchronized Object getProperty(String name) {
    if (name == null) {
      return java.awt.Image.UndefinedProperty;
    }
    String key = name.toLowerCase(java.util.Locale.US);
    Object v = props.get(key);
    if (v != null) {
      return v;
    }
    if ("extrema".equals(opName) && "extrema".equals(key)) {
      v = computeExtrema();
      props.put(key, v);
      return v;
    }
    if (rendering == null) {
      return java.awt.Image.UndefinedProperty;
    }
    return rendering.getProperty(name);
  }

  public synchronized String[] getPropertyNames() {
    Set<String> names = new LinkedHashSet<String>(props.keySet());
    if ("extrema".equals(opName)) {
      names.add("extrema");
    }
    if (rendering != null) {
      String[] r = rendering.getPropertyNames();
      if (r != null) {
        for (String s : r) {
          names.add(s.toLowerCase(java.util.Locale.US));
        }
      }
    }
    return names.isEmpty() ? null : names.toArray(new String[names.size()]);
  }

  private double[][] computeExtrema() {
    RenderedImage src = getRendering();
    // Only the sampling periods at indexes 1 and 2 are read. The saveLocations and maxRuns
    // parameters, which JAI's extrema operation uses to also record where the extremes lie, are
    // ignored, so only the "extrema" property is ever produced.
    int xPeriod = intParam(1, 1);
    int yPeriod = intParam(2, 1);
    int bands = src.getSampleModel().getNumBands();
    double[][] ext = new double[2][bands];
    for (int b = 0; b < bands; b++) {
      ext[0][b] = Double.POSITIVE_INFINITY;
      ext[1][b] = Double.NEGATIVE_INFINITY;
    }
    int x0 = src.getMinX();
    int y0 = src.getMinY();
    int x1 = x0 + src.getWidth();
    int y1 = y0 + src.getHeight();
    for (int ty = src.getMinTileY(); ty < src.getMinTileY() + src.getNumYTiles(); ty++) {
      for (int tx = src.getMinTileX(); tx < src.getMinTileX() + src.getNumXTiles(); tx++) {
        Raster tile = src.getTile(tx, ty);
        Rectangle r = tile.getBounds().intersection(new Rectangle(x0, y0, x1 - x0, y1 - y0));
        // first sampled row and column of the image grid inside this tile
        int ys = r.y + Math.floorMod(y0 - r.y, yPeriod);
        int xs = r.x + Math.floorMod(x0 - r.x, xPeriod);
        for (int y = ys; y < r.y + r.height; y += yPeriod) {
          for (int x = xs; x < r.x + r.width; x += xPeriod) {
            for (int b = 0; b < bands; b++) {
              double v = tile.getSampleDouble(x, y, b);
              if (v < ext[0][b]) {
                ext[0][b] = v;
              }
              if (v > ext[1][b]) {
                ext[1][b] = v;
              }
            }
          }
        }
      }
    }
    return ext;
  }

  private int intParam(int index, int dflt) {
    if (args.getNumParameters() > index && args.getObjectParameter(index) instanceof Number) {
      int v = ((Number) args.getObjectParameter(index)).intValue();
      return v > 0 ? v : dflt;
    }
    return dflt;
  }

  // RenderedImage, shown from the rendering

  public Vector<RenderedImage> getSources() {
    Vector<RenderedImage> v = new Vector<RenderedImage>();
    for (int i = 0; i < args.getNumSources(); i++) {
      if (args.getSource(i) instanceof RenderedImage) {
        v.add((RenderedImage) args.getSource(i));
      }
    }
    return v.isEmpty() ? null : v;
  }

  public ColorModel getColorModel() {
    return getRendering().getColorModel();
  }

  public SampleModel getSampleModel() {
    return getRendering().getSampleModel();
  }

  public int getWidth() {
    return getRendering().getWidth();
  }

  public int getHeight() {
    return getRendering().getHeight();
  }

  public int getMinX() {
    return getRendering().getMinX();
  }

  public int getMinY() {
    return getRendering().getMinY();
  }

  public int getNumXTiles() {
    return getRendering().getNumXTiles();
  }

  public int getNumYTiles() {
    return getRendering().getNumYTiles();
  }

  public int getMinTileX() {
    return getRendering().getMinTileX();
  }

  public int getMinTileY() {
    return getRendering().getMinTileY();
  }

  public int getTileWidth() {
    return getRendering().getTileWidth();
  }

  public int getTileHeight() {
    return getRendering().getTileHeight();
  }

  public int getTileGridXOffset() {
    return getRendering().getTileGridXOffset();
  }

  public int getTileGridYOffset() {
    return getRendering().getTileGridYOffset();
  }

  public Raster getTile(int tileX, int tileY) {
    return getRendering().getTile(tileX, tileY);
  }

  public Raster getData() {
    return getRendering().getData();
  }

  public Raster getData(Rectangle rect) {
    return getRendering().getData(rect);
  }

  public WritableRaster copyData(WritableRaster raster) {
    return getRendering().copyData(raster);
  }

  public String toString() {
    return "RenderedOp[" + opName + "]";
  }
}
