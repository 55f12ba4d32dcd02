/*
 * Stand-in for JAI's raster factory (outside code, not available here).
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class RasterFactory {

  private RasterFactory() {
  }

  /** A raster over the given buffer, laid out by the sample model, at the given location. */
  public static WritableRaster createWritableRaster(SampleModel sampleModel, DataBuffer dataBuffer,
                                                    Point location) {
    return Raster.createWritableRaster(sampleModel, dataBuffer, location);
  }
}
