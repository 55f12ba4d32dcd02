/*
 * Stand-in for the imaging library's segmented stream (outside code, not available here): a
 * SeekableStream over fragments of another stream, (offset, length) pairs read one after the
 * other as if they were contiguous. It keeps its own position and moves the underlying stream
 * to the right place before each read.
 */
package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

public class OracleSegmentedSeekableStream extends SeekableStream {

  private final SeekableStream src;
  private final long[] offsets;
  private final int[] lengths;
  private final long[] starts;   // position in this stream where each fragment begins
  private final long total;
  private long pointer = 0L;

  public OracleSegmentedSeekableStream(SeekableStream src, long[] offsets, int[] lengths) {
    if (src == null || offsets == null || lengths == null || offsets.length != lengths.length) {
      throw new IllegalArgumentException("segmented stream: bad source or fragment lists");
    }
    this.src = src;
    this.offsets = offsets.clone();
    this.lengths = lengths.clone();
    this.starts = new long[offsets.length];
    long t = 0L;
    for (int i = 0; i < offsets.length; i++) {
      if (lengths[i] < 0 || offsets[i] < 0) {
        throw new IllegalArgumentException("segmented stream: negative offset or length");
      }
      starts[i] = t;
      t += lengths[i];
    }
    this.total = t;
  }

  public long length() {
    return total;
  }

  public long getFilePointer() {
    return pointer;
  }

  public void seek(long pos) throws IOException {
    if (pos < 0) {
      throw new IOException("invalid seek position " + pos);
    }
    pointer = pos;
  }

  /** Index of the fragment holding the byte at pos, or -1 past the end. */
  private int fragmentAt(long pos) {
    if (pos >= total) {
      return -1;
    }
    int lo = 0;
    int hi = starts.length - 1;
    while (lo < hi) {
      int mid = (lo + hi + 1) >>> 1;
      if (starts[mid] <= pos) {
        lo = mid;
      } else {
        hi = mid - 1;
      }
    }
    // skip empty fragments that start at the same place
    while (lo < starts.length && pos >= starts[lo] + lengths[lo]) {
      lo++;
    }
    return lo < starts.length ? lo : -1;
  }

  public int read() throws IOException {
    int f = fragmentAt(pointer);
    if (f < 0) {
      return -1;
    }
    src.seek(offsets[f] + (pointer - starts[f]));
    int c = src.read();
    if (c < 0) {
      throw new IOException("segmented stream: fragment " + f + " ends early");
    }
    pointer++;
    return c;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }
    int done = 0;
    while (done < len) {
      int f = fragmentAt(pointer);
      if (f < 0) {
        break;
      }
      long inFrag = pointer - starts[f];
      int n = (int) Math.min(len - done, lengths[f] - inFrag);
      src.seek(offsets[f] + inFrag);
      int got = 0;
      while (got < n) {
        int k = src.read(b, off + done + got, n - got);
        if (k < 0) {
          throw new IOException("segmented stream: fragment " + f + " ends early");
        }
        got += k;
      }
      done += n;
      pointer += n;
    }
    return done == 0 ? -1 : done;
  }

  public long skip(long n) throws IOException {
    if (n <= 0 || pointer >= total) {
      return 0;
    }
    long k = Math.min(n, total - pointer);
    pointer += k;
    return k;
  }

  public int available() {
    return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, total - pointer));
  }

  /** Closing the view leaves the underlying stream open. */
  public void close() {
  }
}
