/*
 * Stand-in for the JAI codec library's codec registry (outside code, not available here):
 * codecs register under their format name; decoders and encoders are made by name, and the
 * format of a stream is found from its first bytes.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ImageCodec {

  private static final Map<String, ImageCodec> codecs = new LinkedHashMap<String, ImageCodec>();

  protected ImageCodec() {
  }

  /** Registers a codec; one registered before under the same format name is replaced. */
  public static void registerCodec(ImageCodec codec) {
    synchronized (codecs) {
      codecs.put(codec.getFormatName().toLowerCase(Locale.US), codec);
    }
  }

  /** The codec registered for the format name, or null. */
  public static ImageCodec getCodec(String name) {
    if (name == null) {
      return null;
    }
    synchronized (codecs) {
      return codecs.get(name.toLowerCase(Locale.US));
    }
  }

  /**
   * A decoder of the named format for the stream; IllegalArgumentException when no codec is
   * registered under that name.
   */
  public static ImageDecoder createImageDecoder(String name, SeekableStream src,
                                                ImageDecodeParam param) {
    return registered(name).createImageDecoder(src, param);
  }

  /**
   * An encoder of the named format writing to dst; IllegalArgumentException when no codec is
   * registered under that name.
   */
  public static ImageEncoder createImageEncoder(String name, OutputStream dst,
                                                ImageEncodeParam param) {
    return registered(name).createImageEncoder(dst, param);
  }

  private static ImageCodec registered(String name) {
    ImageCodec codec = getCodec(name);
    if (codec == null) {
      throw new IllegalArgumentException("no image codec registered for format '" + name + "'");
    }
    return codec;
  }

  /**
   * Names of the registered codecs that recognize the stream, in order of registration. The
   * header is read from the start of the stream (a short stream is padded with zeros); the
   * stream's position is left as it was.
   */
  public static String[] getDecoderNames(SeekableStream src) throws IOException {
    List<ImageCodec> list;
    synchronized (codecs) {
      list = new ArrayList<ImageCodec>(codecs.values());
    }
    int max = 0;
    for (ImageCodec c : list) {
      max = Math.max(max, c.getNumHeaderBytes());
    }
    byte[] head = new byte[max];
    long pos = src.getFilePointer();
    try {
      src.seek(0L);
      int n = 0;
      while (n < max) {
        int count = src.read(head, n, max - n);
        if (count < 0) {
          break;
        }
        n += count;
      }
    } finally {
      src.seek(pos);
    }
    List<String> names = new ArrayList<String>();
    for (ImageCodec c : list) {
      byte[] h = new byte[c.getNumHeaderBytes()];
      System.arraycopy(head, 0, h, 0, h.length);
      boolean recognized;
      try {
        recognized = c.isFormatRecognized(h);
      } catch (RuntimeException e) {
        recognized = false;
      }
      if (recognized) {
        names.add(c.getFormatName());
      }
    }
    return names.toArray(new String[names.size()]);
  }

  public abstract String getFormatName();

  /** Number of leading bytes isFormatRecognized needs. */
  public int getNumHeaderBytes() {
    return 0;
  }

  /** Whether the leading bytes of a stream are of this codec's format. */
  public boolean isFormatRecognized(byte[] header) {
    return false;
  }

  public abstract Class getDecodeParamClass();

  public abstract Class getEncodeParamClass();

  public abstract boolean canEncodeImage(RenderedImage im, ImageEncodeParam param);

  protected abstract ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param);

  protected abstract ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param);
}
