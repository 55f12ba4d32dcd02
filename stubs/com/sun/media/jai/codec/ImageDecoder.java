/*
 * Stand-in for the JAI codec library's decoder interface (outside code, not available here).
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageDecoder {

  /** Decodes the first image (page 0) of the stream. */
  RenderedImage decodeAsRenderedImage() throws IOException;

  /** Decodes the given page of the stream. */
  RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
