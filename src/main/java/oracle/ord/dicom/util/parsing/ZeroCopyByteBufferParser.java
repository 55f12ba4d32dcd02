package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.NumberValue;

/**
 * A simple parser that returns the read data as zero-copy buffers.
 * 
 * 
 */
public class ZeroCopyByteBufferParser
    extends SimpleParser<ArrayList<ByteBuffer>> {
  private final int size;

  /**
   * Constructs an ZeroCopyByteBufferParser with the appropriate number of bytes
   * to consume.
   * 
   * @param size
   *          Number of bytes this parser reads.
   */
  public ZeroCopyByteBufferParser(final NumberValue<?> size) {
    this(NumberUtil.toInteger(size).intValue());
  }

  /**
   * Constructs an ZeroCopyByteBufferParser with the appropriate number of bytes
   * to consume.
   * 
   * @param size
   *          Number of bytes this parser reads.
   */
  public ZeroCopyByteBufferParser(final int size) {
    super(size, size);
    if (size < 0) {
      throw new IllegalArgumentException("Size too small (" + size + "<0)!");
    }
    this.size = size;
  }

  @Override
  protected ArrayList<ByteBuffer> processBuffer(final ArrayList<
      ByteBuffer> buffer) {
    return (ArrayList<ByteBuffer>) buffer.clone();
  }

  @Override
  protected void cleanupBuffer(final ArrayList<ByteBuffer> buffer) {
    buffer.clear();
  }
}
