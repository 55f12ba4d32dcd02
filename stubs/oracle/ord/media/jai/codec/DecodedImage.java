/*
 * Part of the stand-in for the imaging library's codecs (outside code, not available here): a
 * decoded picture as a one-tile image over its raster, so getData() shares the pixels and
 * properties can be set on it.
 */
package oracle.ord.media.jai.codec;

import java.awt.image.ColorModel;
import java.awt.image.Raster;

final class DecodedImage extends SimpleRenderedImage {

  private final Raster raster;

  DecodedImage(Raster r, ColorModel cm) {
    if (r.getMinX() != 0 || r.getMinY() != 0) {
      r = r.createTranslatedChild(0, 0);
    }
    this.raster = r;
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
}
