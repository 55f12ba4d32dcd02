/*
 * Stand-in for the imaging library's rendered image base class (outside code, not available
 * here). Subclasses set the protected geometry, sample and color models and supply getTile;
 * this class derives the tile grid, keeps properties, and assembles getData/copyData from the
 * tiles. getData() of a single-tile image returns a raster over the tile's own DataBuffer, so
 * changes made through it change the image.
 */
package oracle.ord.media.jai.codec;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public abstract class SimpleRenderedImage implements RenderedImage {

  protected int minX;
  protected int minY;
  protected int width;
  protected int height;
  protected int tileWidth;
  protected int tileHeight;
  protected int tileGridXOffset = 0;
  protected int tileGridYOffset = 0;
  protected SampleModel sampleModel = null;
  protected ColorModel colorModel = null;
  protected Vector<RenderedImage> sources = new Vector<RenderedImage>();
  protected Hashtable<String, Object> properties = new Hashtable<String, Object>();

  public SimpleRenderedImage() {
  }

  public int getMinX() {
    return minX;
  }

  public int getMinY() {
    return minY;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public Rectangle getBounds() {
    return new Rectangle(minX, minY, width, height);
  }

  public int getTileWidth() {
    return tileWidth;
  }

  public int getTileHeight() {
    return tileHeight;
  }

  public int getTileGridXOffset() {
    return tileGridXOffset;
  }

  public int getTileGridYOffset() {
    return tileGridYOffset;
  }

  public SampleModel getSampleModel() {
    return sampleModel;
  }

  public ColorModel getColorModel() {
    return colorModel;
  }

  public int XToTileX(int x) {
    return Math.floorDiv(x - tileGridXOffset, tileWidth);
  }

  public int YToTileY(int y) {
    return Math.floorDiv(y - tileGridYOffset, tileHeight);
  }

  public int tileXToX(int tx) {
    return tx * tileWidth + tileGridXOffset;
  }

  public int tileYToY(int ty) {
    return ty * tileHeight + tileGridYOffset;
  }

  public int getMinTileX() {
    return tileWidth > 0 ? XToTileX(minX) : 0;
  }

  public int getMinTileY() {
    return tileHeight > 0 ? YToTileY(minY) : 0;
  }

  public int getMaxTileX() {
    return tileWidth > 0 ? XToTileX(minX + width - 1) : -1;
  }

  public int getMaxTileY() {
    return tileHeight > 0 ? YToTileY(minY + height - 1) : -1;
  }

  public int getNumXTiles() {
    if (tileWidth <= 0 || width <= 0) {
      return 0;
    }
    return getMaxTileX() - getMinTileX() + 1;
  }

  public int getNumYTiles() {
    if (tileHeight <= 0 || height <= 0) {
      return 0;
    }
    return getMaxTileY() - getMinTileY() + 1;
  }

  public Vector<RenderedImage> getSources() {
    return sources == null || sources.isEmpty() ? null : sources;
  }

  /** Sets (or, with a null value, removes) a property; names ignore case. */
  public void setProperty(String name, Object value) {
    if (name == null) {
      throw new IllegalArgumentException("null property name");
    }
    String key = name.toLowerCase(Locale.US);
    if (value == null) {
      properties.remove(key);
    } else {
      properties.put(key, value);
    }
  }

  public Object getProperty(String name) {
    if (name == null) {
      return Image.UndefinedProperty;
    }
    Object v = properties.get(name.toLowerCase(Locale.US));
    return v != null ? v : Image.UndefinedProperty;
  }

  public String[] getPropertyNames() {
    if (properties.isEmpty()) {
      return null;
    }
    return properties.keySet().toArray(new String[0]);
  }

  public abstract Raster getTile(int tileX, int tileY);

  /** The whole image; for a single-tile image, a raster sharing the tile's DataBuffer. */
  public Raster getData() {
    Rectangle bounds = getBounds();
    if (getNumXTiles() == 1 && getNumYTiles() == 1) {
      Raster tile = getTile(getMinTileX(), getMinTileY());
      Rectangle tb = tile.getBounds();
      if (tb.equals(bounds)) {
        return tile;
      }
      if (tb.contains(bounds)) {
        if (tile instanceof WritableRaster) {
          return ((WritableRaster) tile).createWritableChild(minX, minY, width, height,
                                                             minX, minY, null);
        }
        return tile.createChild(minX, minY, width, height, minX, minY, null);
      }
    }
    return getData(bounds);
  }

  /** A copy of the given region. */
  public Raster getData(Rectangle rect) {
    Rectangle r = rect.intersection(getBounds());
    if (r.isEmpty()) {
      throw new IllegalArgumentException("region outside the image: " + rect);
    }
    SampleModel sm = sampleModel.createCompatibleSampleModel(r.width, r.height);
    WritableRaster dst = Raster.createWritableRaster(sm, new Point(r.x, r.y));
    return copyData(dst);
  }

  /** Copies the image into the raster (a new one covering the image when null). */
  public WritableRaster copyData(WritableRaster raster) {
    if (raster == null) {
      SampleModel sm = sampleModel.createCompatibleSampleModel(width, height);
      raster = Raster.createWritableRaster(sm, new Point(minX, minY));
    }
    Rectangle r = raster.getBounds().intersection(getBounds());
    if (r.isEmpty()) {
      return raster;
    }
    int tx0 = XToTileX(r.x);
    int tx1 = XToTileX(r.x + r.width - 1);
    int ty0 = YToTileY(r.y);
    int ty1 = YToTileY(r.y + r.height - 1);
    for (int ty = ty0; ty <= ty1; ty++) {
      for (int tx = tx0; tx <= tx1; tx++) {
        Raster tile = getTile(tx, ty);
        Rectangle part = tile.getBounds().intersection(r);
        if (part.isEmpty()) {
          continue;
        }
        Raster child = tile.createChild(part.x, part.y, part.width, part.height,
                                        part.x, part.y, null);
        raster.setRect(child);
      }
    }
    return raster;
  }
}
