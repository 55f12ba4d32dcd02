/*
 * Stand-in for the imaging library's JPEG image (outside code, not available here): the JPEG
 * stream at the stream's position, decoded by the JDK's javax.imageio JPEG reader into one
 * tile: gray as one byte band, color as RGB bytes interleaved in that order. Lossless,
 * JPEG-LS, arithmetic-coded and 12-bit JPEG are refused with an IIOException (the JDK decoder
 * reads 8-bit DCT Huffman JPEG only). The two ints are source subsampling factors in x and y
 * (0 or 1: every pixel).
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;

public class JPEGHeadImage extends SimpleRenderedImage {

  private final Raster tile;

  public JPEGHeadImage(SeekableStream stream, String format, int xSubsampling, int ySubsampling)
      throws IOException {
    JPEGHeader header = new JPEGHeader();
    header.readHeader(stream, format);
    if (header.isLossless()) {
      throw new IIOException("lossless JPEG is not supported by the available JPEG decoder");
    }
    if (header.isJPEGLS()) {
      throw new IIOException("JPEG-LS is not supported by the available JPEG decoder");
    }
    if (header.isArithmetic()) {
      throw new IIOException("arithmetic-coded JPEG is not supported by the available decoder");
    }
    if (header.getPrecision() != 8) {
      throw new IIOException(header.getPrecision()
                             + "-bit JPEG is not supported by the available JPEG decoder");
    }
    ImageReader reader = ImageIOAdapter.getImageReaderByFormat("jpeg");
    if (reader == null) {
      throw new IIOException("no JPEG reader available");
    }
    SeekableImageInputStream iis = new SeekableImageInputStream(stream, stream.getFilePointer());
    BufferedImage bi;
    try {
      reader.setInput(iis, true, true);
      ImageReadParam rp = reader.getDefaultReadParam();
      if (xSubsampling > 1 || ySubsampling > 1) {
        rp.setSourceSubsampling(Math.max(1, xSubsampling), Math.max(1, ySubsampling), 0, 0);
      }
      bi = reader.read(0, rp);
    } finally {
      reader.dispose();
      iis.close();
    }
    Raster r = bi.getRaster();
    ColorModel cm;
    if (r.getNumBands() == 1) {
      cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] {8},
                                   false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    } else {
      WritableRaster rgb = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, r.getWidth(),
                                                          r.getHeight(), 3, null);
      rgb.setRect(r);
      r = rgb;
      cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                                   new int[] {8, 8, 8}, false, false, Transparency.OPAQUE,
                                   DataBuffer.TYPE_BYTE);
    }
    this.tile = r;
    this.width = r.getWidth();
    this.height = r.getHeight();
    this.tileWidth = width;
    this.tileHeight = height;
    this.sampleModel = r.getSampleModel();
    this.colorModel = cm;
    setProperty("compression", "jpeg");
    if (header.getIPTC() != null) {
      setProperty("metadata_iptc", header.getIPTC());
    }
  }

  public Raster getTile(int tileX, int tileY) {
    if (tileX != 0 || tileY != 0) {
      throw new IllegalArgumentException("single-tile image has no tile " + tileX + "," + tileY);
    }
    return tile;
  }
}
