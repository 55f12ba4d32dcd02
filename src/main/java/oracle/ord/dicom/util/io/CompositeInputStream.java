/*
 * Joins input streams taken from a queue into one stream, reading each to its end before moving to
 * the next. Producers may add streams while a reader is blocked; all state is guarded by the
 * queue's monitor, on which readers wait while the queue is empty. End of data is reported only
 * after termination (by terminate, abort or the constructor flag) and once the queue is drained,
 * or when a waiting reader is interrupted. After abort or an interrupt, reads throw instead of
 * returning -1. Only blocking mode is accepted.
 */
package oracle.ord.dicom.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public class CompositeInputStream extends InputStream {

  private final Queue<InputStream> streams;
  private InputStream current = null;
  private final boolean blocking;
  private boolean term = false;
  private boolean done = false;
  private boolean error = false;

  public CompositeInputStream(Queue<InputStream> streams, boolean terminated) {
    this(streams, true, terminated);
  }
  
  public CompositeInputStream(Queue<InputStream> streams, boolean blocking, boolean terminated) {
    if(!blocking)
      throw new UnsupportedOperationException();
    this.streams = streams;
    this.term = terminated;
    this.blocking = blocking;
  }

  public void addStream(InputStream in) {
    synchronized(streams) {
      // Readers wait only when nothing is queued, so waking them is needed only when the queue
      // goes from empty to non-empty.
      boolean wasEmpty = streams.isEmpty();
      streams.add(in);
      if(wasEmpty)
        streams.notifyAll();
    }
  }

  public void terminate() {
    synchronized(streams) {
      term = true;
      streams.notifyAll();
    }
  }

  public void abort() {
    synchronized(streams) {
      // Once terminated, abort does nothing, so an end that has already been signalled stays a
      // normal end rather than an error.
      if(term)
        return;
      error = true;
      term = true;
      streams.notifyAll();
    }
  }

  @Override
  public int read() throws IOException {
    synchronized(streams) {
      if(done) {
        if(error)
          throw new IOException("CompositeInputStream aborted!");
        else
          return -1;
      }
      retry: while(true) {
        InputStream in = getStream();
        if(in == null) {
          if(term || tryWait())
            break retry;
          else
            continue retry;
        }

        // A byte is masked to 0..255; on -1 the current stream is dropped and the loop takes the
        // next queued one.
        int ret = in.read();
        if(ret != -1) {
          return ret & 0xff;
        } else {
          nextStream();
        }
      }

      done = true;
      if(error)
        throw new IOException("CompositeInputStream aborted!");
      else
        return -1;
    }
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (b == null) {
      throw new NullPointerException();
    } else if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return 0;
    }

    synchronized(streams) {
      if(done) {
        if(error)
          throw new IOException("CompositeInputStream aborted!");
        else
          return -1;
      }
  
      int total = 0;
      
      int pos = off;
      int rem = len;
      
      retry: while(true) {
        InputStream in = getStream();
        if(in == null) {
          // Returns what has been gathered so far rather than waiting, so a read blocks only while
          // it has nothing to return, e.g. 5 bytes and then an empty queue returns 5.
          if(total > 0)
            return total;
          else if (term || tryWait())
            break retry;
          else
            continue retry;
        }
  
        int ret = in.read(b, pos, rem);
        if(ret > 0) {
          total += ret;
          pos += ret;
          rem -= ret;
          if(rem <= 0)
            return total;
        } else if(ret == -1)
          nextStream();
      }
  
      done = true;
      if(error)
        throw new IOException("CompositeInputStream aborted!");
      else
        return -1;
    }
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  private InputStream getStream() {
    if(current != null)
      return current;
    else if(streams.isEmpty())
      return null;
    else {
      current = streams.remove();
      if(current == null)
        throw new IllegalStateException();
      return current;
    }
  }

  private void nextStream() {
    current = null;
  }

  /**
   * Waits at most one second, so the loop rechecks even without a notify. An interrupt restores
   * the thread's flag and marks the stream as failed. It reports done only when terminated with no
   * stream left.
   */
  private boolean tryWait() {
    try { streams.wait(1000);
    } catch(InterruptedException e) {
      Thread.currentThread().interrupt();
      error = true;
      return true;
    }
    if(term && !done && getStream() == null)
      done = true;
    return done;
  }

  protected boolean terminated() {
    return term;
  }
}
