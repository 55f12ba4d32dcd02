/*
 * Reads bytes in order from an iterator of ByteBuffers, skipping buffers with nothing remaining
 * and moving to the next one once the current one is drained. It reads through read-only views, so
 * the source buffers' own positions are not moved.
 */
package oracle.ord.dicom.util.io;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;

public class ByteBufferInputStream extends InputStream {

  private final Iterator<ByteBuffer> bufs;
  private ByteBuffer current;

  public ByteBufferInputStream(Iterator<ByteBuffer> bufs) {
    this.bufs = bufs;
  }

  @Override
  public int read() {
    ByteBuffer current = current();
    if(current == null)
      return -1;

    int ret = current.get() & 0xFF;
    // Dropping a drained buffer makes the next call to current() fetch the following one.
    if(!current.hasRemaining())
      this.current = null;

    return ret;
  }

  @Override
  public int read(byte[] buf) {
    return read(buf, 0, buf.length);
  }

  @Override
  public int read(byte[] buf, int off, int len) {
    ByteBuffer current = current();
    if(current == null)
      return -1;

    if (len <= 0)
      return 0;

    int rem = len;
    int pos = off;
    int total = 0;

    // Copies across buffer boundaries until len bytes are filled; if the iterator runs out
    // partway, the partial count is returned, e.g. len 10 with only 4 bytes left returns 4.
    do {
      int ret = Math.min(rem, current.remaining());
      current.get(buf, pos, ret);
      total += ret;
      pos += ret;
      rem -= ret;
      if(!current.hasRemaining()) {
        this.current = null;
        current = current();
        if(current == null)
          return total;
      }
    } while(rem > 0);

    return total;
  }

  /**
   * Returns null only once the iterator is exhausted and no non-empty buffer is pending.
   */
  public ByteBuffer current() {
    if(current == null && bufs.hasNext()) {
      do {
        current = bufs.next();
        if(!current.hasRemaining())
          current = null;
      } while (current == null && bufs.hasNext());

      if(current != null)
        current = current.asReadOnlyBuffer();
    }

    return current;
  }
}
