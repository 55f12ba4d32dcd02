/*
 * Stand-in for the JAI codec library's decoder base class (outside code, not available here):
 * keeps the input stream and the decode parameter for its subclasses.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public abstract class ImageDecoderImpl implements ImageDecoder {

  protected SeekableStream input;
  protected ImageDecodeParam param;

  public ImageDecoderImpl(SeekableStream input, ImageDecodeParam param) {
    this.input = input;
    this.param = param;
  }

  public RenderedImage decodeAsRenderedImage() throws IOException {
    return decodeAsRenderedImage(0);
  }

  public abstract RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
