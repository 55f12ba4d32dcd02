package oracle.ord.dicom.util.parsing;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.number.ShortValue;

/**
 * A SimpleParser to parse a binary short value.
 * 
 * 
 */
public class ShortParser extends SimpleParser<ShortValue> {
  private final int size;
  private ByteOrder order;
  private static final int SIZE = 2;

  /**
   * Constructs a short parser to read <code>size</code> bytes.
   * 
   * @param size
   *          Size of short in bytes.
   */
  public ShortParser(final int size) {
    this(size, ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Constructs a short parser to read <code>size</code> bytes.
   * 
   * @param size
   *          Size of short in bytes.
   * @param order
   *          The byte order of the short.
   */
  public ShortParser(final int size, final ByteOrder order) {
    super(size, size);
    if (size > SIZE) {
      throw new IllegalArgumentException("Size too large (" + size + ">"
          + SIZE + ")!");
    }
    this.size = size;
    this.order = order;
  }

  /**
   * Constructs a short parser to read 2 bytes.
   */
  public ShortParser() {
    this(SIZE);
  }

  @Override
  protected ShortValue processBuffer(
      final ArrayList<ByteBuffer> buffer) throws SimpleParseException {
    short ret = 0;
    final Iterator<ByteBuffer> iter = buffer.iterator();
    if (!iter.hasNext()) {
      throw new ShortParseException();
    }
    ByteBuffer b = iter.next();
    b.rewind();

    // Read each byte.
    switch (order) {
    case LITTLE_ENDIAN:
      for (short i = 0; i < size; i++) {
        try {
          final short in = (short) (b.get() & 0xff);
          final short next = (short) (in << (i * 8));
          ret |= next;
        } catch (final BufferUnderflowException e) {
          if (!iter.hasNext()) {
            throw new ShortParseException();
          } else {
            b = iter.next();
            b.rewind();
            // We didn't do anything, so don't change the counter.
            i--;
          }
        }
      }
      break;
    case BIG_ENDIAN:
      for (short i = (short) (this.size - 1); i >= 0; i--) {
        try {
          final short in = (short) (b.get() & 0xff);
          final short next = (short) (in << (i * 8));
          ret |= next;
        } catch (final BufferUnderflowException e) {
          if (!iter.hasNext()) {
            throw new ShortParseException();
          } else {
            b = iter.next();
            b.rewind();
            // We didn't do anything, so don't change the counter.
            i++;
          }
        }
      }
      break;
    default:
      break;
    }

    return ShortValue.valueOf(ret);
  }

  /**
   * Exception class for errors arising in ShortParser.
   * 
   */
  public static class ShortParseException
      extends SimpleParser.SimpleParseException {
  }
}
