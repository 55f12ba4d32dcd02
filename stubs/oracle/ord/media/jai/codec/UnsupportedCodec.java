/*
 * Part of the stand-in for the imaging library's codecs (outside code, not available here):
 * the base of the codecs for formats that no available package reads or writes. Such a codec
 * is registered under its format name, may recognize its format, and reports through its
 * decoder and encoder, as an IOException, that the format is not supported.
 */
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

abstract class UnsupportedCodec extends ImageCodec {

  private final String name;
  private final String title;
  private final Class encodeParamClass;

  UnsupportedCodec(String name, String title, Class encodeParamClass) {
    this.name = name;
    this.title = title;
    this.encodeParamClass = encodeParamClass;
  }

  public String getFormatName() {
    return name;
  }

  public Class getDecodeParamClass() {
    return Object.class;
  }

  public Class getEncodeParamClass() {
    return encodeParamClass;
  }

  /** Nothing can be encoded: no codec for the format is available. */
  public boolean canEncodeImage(RenderedImage im, ImageEncodeParam param) {
    return false;
  }

  protected ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param) {
    return new ImageDecoderImpl(src, param) {
      public RenderedImage decodeAsRenderedImage(int page) throws IOException {
        throw new IOException(name + ": decoding " + title
                              + " is not supported (no available codec reads it)");
      }
    };
  }

  protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param) {
    return new ImageEncoderImpl(dst, param) {
      public void encode(RenderedImage im) throws IOException {
        throw new IOException(name + ": encoding " + title
                              + " is not supported (no available codec writes it)");
      }
    };
  }

  static boolean startsWith(byte[] header, String ascii) {
    if (header.length < ascii.length()) {
      return false;
    }
    for (int i = 0; i < ascii.length(); i++) {
      if (header[i] != (byte) ascii.charAt(i)) {
        return false;
      }
    }
    return true;
  }
}
