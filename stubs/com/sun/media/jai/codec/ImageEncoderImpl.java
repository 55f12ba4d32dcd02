/*
 * Stand-in for the JAI codec library's encoder base class (outside code, not available here):
 * keeps the output stream and the encode parameter for its subclasses.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

public abstract class ImageEncoderImpl implements ImageEncoder {

  protected OutputStream output;
  protected ImageEncodeParam param;

  public ImageEncoderImpl(OutputStream output, ImageEncodeParam param) {
    this.output = output;
    this.param = param;
  }

  public abstract void encode(RenderedImage im) throws IOException;
}
