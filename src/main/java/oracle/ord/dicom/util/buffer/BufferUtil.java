package oracle.ord.dicom.util.buffer;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * A static class containing miscellaneous utility functions for working with ByteBuffers.
 */
public class BufferUtil {

  /**
   * Return the total length of the given ByteBuffers, summing their limits.
   *
   * @param bufs  The byte buffers.
   * @return The `long` length.
   */
  public static long length (List<ByteBuffer> bufs) {
    Iterator<ByteBuffer> iter = bufs.iterator ();
    long ret = 0;
    while (iter.hasNext()) {
      ret += iter.next().limit();
    }
    return ret;
  }

  /**
   * Return the total length available from the given ByteBuffers.
   *
   * @throws ArithmeticException if the length doesn't fit in an int
   * @param bufs  The byte buffers.
   * @return The `int` length.
   */
  public static int intLength (List<ByteBuffer> bufs) {
    long ret = length (bufs);
    if (ret > Integer.MAX_VALUE) {
      throw new ArithmeticException ("The length(" + ret + ") exceeds Integer.MAX_VALUE");
    }
    return (int) ret;
  }

  /**
   * Print the contents of the given ByteBuffer to stderr.
   *
   * @param buf    The ByteBuffer to print.
   */
  public static void print (ByteBuffer buf) {
    buf = buf.asReadOnlyBuffer();
    buf.rewind();
    int length = buf.limit();
    System.err.print ("[ ");
    String prefix = "";
    for (int i=0; i<length; ++i) {
      System.err.print (prefix + String.format("%02X", buf.get(i)));
      prefix = ", ";
    }
    System.err.print (" ]");
  }

  public static void print (List<ByteBuffer> bufs) {
    Iterator<ByteBuffer> iter = bufs.iterator();
    System.err.print ("[ ");
    String prefix = "";
    while (iter.hasNext()) {
      System.err.print (prefix);
      print (iter.next());
      prefix = ", ";
    }
    System.err.print (" ]");
  }

}
