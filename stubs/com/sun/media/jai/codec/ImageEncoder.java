/*
 * Stand-in for the JAI codec library's encoder interface (outside code, not available here).
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder {

  void encode(RenderedImage im) throws IOException;
}
