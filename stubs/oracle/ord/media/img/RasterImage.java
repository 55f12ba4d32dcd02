/*
 * Part of the stand-in for the imaging library (outside code, not available here): a one-tile
 * image over a raster, the rendering of the CvtOps operations. Its getData() is the raster.
 */
package oracle.ord.media.img;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import oracle.ord.media.jai.codec.SimpleRenderedImage;

final class RasterImage extends SimpleRenderedImage {

  private final WritableRaster raster;

  /** An image of the raster (moved to the origin) shown through the color model. */
  RasterImage(WritableRaster r, ColorModel cm) {
    if (r.getMinX() != 0 || r.getMinY() != 0) {
      r = r.createWritableTranslatedChild(0, 0);
    }
    this.raster = r;
    this.minX = 0;
    this.minY = 0;
    this.width = r.getWidth();
    this.height = r.getHeight();
    this.tileWidth = width;
    this.tileHeight = height;
    this.sampleModel = r.getSampleModel();
    this.colorModel = cm;
  }

  public Raster getTile(int tileX, int tileY) {
    if (tileX != 0 || tileY != 0) {
      throw new IllegalArgumentException("single-tile image has no tile " + tileX + "," + tileY);
    }
    return raster;
  }

  WritableRaster getRaster() {
    return raster;
  }
}
