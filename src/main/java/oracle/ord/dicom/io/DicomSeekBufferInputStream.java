package oracle.ord.dicom.io;

import java.io.IOException;
import java.io.InputStream;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.util.CircularArrayQueue;
import oracle.ord.media.io.SeekableInputStream;

// Buffers input in a configurable, mark()-free circular buffer that
// allows seeking back within the buffered bytes. Seeks past the buffer
// go to the underlying SeekableInputStream when one was given.
public class DicomSeekBufferInputStream extends DicomInputStream
{
  // these should be fairly large for maximum efficiency
  /** default input buffer size in bytes - 128k */
  private static final int BUFFER_SIZE = 131072;
  /** default seek buffer size in bytes - 32k */
  private static final int SEEK_BUFFER_SIZE = 32768;
  
  private State m_state = State.INVALID;
  private boolean m_canFill = true;
  
  private InputStream m_is; 
  private CircularArrayQueue m_buffer;
  private long m_bytesRead = 0; // total bytes consumed from the stream
  private final int m_seekBufferSize;
  private int m_bufferPos = 0;  // next index to peek in m_buffer
  private boolean m_isSeekCapable = false; 
  private SeekableInputStream m_is_seek;
  private long m_initialOffset = 0;
  
  protected enum State { INVALID, OPEN, CLOSED, }

  
  public DicomSeekBufferInputStream(SeekableInputStream is) throws IOException
  {
    this(getInputStream(is));
    initSeekCapable(is);
  }
  
  
  public DicomSeekBufferInputStream(SeekableInputStream is, int bufferSize) throws IOException
  {
    this(getInputStream(is), bufferSize);
    initSeekCapable(is);
  }

  
  public DicomSeekBufferInputStream(SeekableInputStream is, 
      int bufferSize, int seekBufferSize) throws IOException
  {
    this(getInputStream(is), bufferSize, seekBufferSize);
    initSeekCapable(is);
  }
  
  
  public DicomSeekBufferInputStream(InputStream is)
  {
    this(is, BUFFER_SIZE, SEEK_BUFFER_SIZE); 
  }

  
  /**
   * Creates a DicomSeekableBufferInputStream with a specific
   * buffer size
   * 
   * @param is the InputStream to wrap
   * @param bufferSize the number of bytes by which to read
   */
  public DicomSeekBufferInputStream(InputStream is, int bufferSize)
  {
    this(is, bufferSize, SEEK_BUFFER_SIZE);
  }
  
    public DicomSeekBufferInputStream(InputStream is, 
      int bufferSize, int seekBufferSize)
  {
    super(null);  // don't pass down the input stream
    
    if (bufferSize <= 0)
    {
      throw new IllegalArgumentException("Invalid bufferSize");
    }
    if (seekBufferSize >= bufferSize || seekBufferSize <= 0)
    {
      throw new IllegalArgumentException("Invalid seekBufferSize");
    }
    m_is = is;
    m_is_seek = null;
    m_buffer = new CircularArrayQueue(bufferSize);
    m_seekBufferSize = seekBufferSize;
    m_state = State.OPEN;
  }

  
  public void copySettings(DicomInputStream dis) throws IOException
  {
    // everything but the internal stream
    setDicomObj(dis.getDicomObj());
    setCurScope(dis.getCurScope());
    setByteOrder(dis.getByteOrder());
    setVRType(dis.getVRType());
  }
  
  public long getFilePointer() throws IOException
  {
    return m_bytesRead;
  }
 
  
  public void seek(long position) throws IOException
  {
    ensureOpen();
    
    if (position < 0)
    {
      throw new IOException(
        "Attempted to seek before the start of the stream");
    }
    long diff = m_bytesRead - position;
    // check for no seek
    if (diff == 0) return;
    // if the seek is backward
    else if (diff > 0)
    {
      if (diff > getSeekLength())
      {
       if (!m_isSeekCapable)
       {
         throw new IOException(
           "Attempted to seek back out of the buffer");
       }
       else  // try to seek the stream seek operation
       {
         try
         {
           m_is_seek.seek(position + m_initialOffset);
         }
         catch (IOException e)
         {
           throw e;
         }
         catch (Exception e)
         {
           throw new DicomIOException(e);
         }
         this.resetBuffer(position);
       }
      }
      else
      {
        decrBufferPos((int)diff);
      }
    }
    else  // seeking is forward. 
    {
        skip(-diff);
    }
  }
  
  public int read() throws IOException
  {
    ensureOpen();
    
    if (isBufferExhausted())
    {      
      while(!fill())
      {
        // fill failed, but we can try again
        if (m_canFill){} 
        // fill failed, and we've reached the EOF of the wrapped
        // InputStream. Return end-of-stream indicator
        else{ return -1; }
      }    
    }
    
    // read from the buffer
    int value = 0xff & m_buffer.peek(m_bufferPos);
    
    incrBufferPos(1);
    return value;
  }
  
  
  public int read(byte[] buffer, int offset, int length) throws IOException
  {
    int count = 0;

    if (null == buffer)
    {
      // null array. Follow interface specification
      throw new NullPointerException("Null array reference passed to read.");
    }
    
    ensureOpen();
    
    if (offset < 0)
    {
      throw new IndexOutOfBoundsException(
        "Attempted to read with negative buffer offset");
    }
    if (length < 0)
    {
      throw new IndexOutOfBoundsException(
        "Attempted to read with negative buffer length");
    }
    if (offset + length > buffer.length)
    {
      throw new IndexOutOfBoundsException(
        "Attempted read would overflow the buffer");
    }
    
    // if the user requested 0 bytes, return that many.
    if (length == 0)
    {
      return 0;
    }    
    
    int bytesToRead;
    for (bytesToRead = length; bytesToRead > 0; 
         offset += count, bytesToRead -= count, incrBufferPos(count))
    {
      // refill when the buffer is exhausted
      if (isBufferExhausted())
      {
        // if we couldn't get any more data, return what was read
        if(!fill())
        {
          // no data in the whole read
          if (bytesToRead == length && !m_canFill)
          {
            return -1;
          }
          else
          {
            return (length - bytesToRead);
          }
        }
      }
      
      count = m_buffer.peek(m_bufferPos, buffer, offset, bytesToRead);
    }
    
    if (bytesToRead < 0)
    {
      throw new DicomAssertion(
        "wrong code path, bytesToRead = "
        + bytesToRead + " < 0",
        53599);
    }
  
    return length - bytesToRead;
  }

  public int read(byte[] buffer) throws IOException
  {
    return this.read(buffer, 0, buffer.length);
  }

  
  public long skip(long n) throws IOException
  {
    ensureOpen();

    if (n <= 0)
    {
      return 0;
    }
    
    int bufferRemaining;
    
    long remaining = n;
    while (remaining > 0)
    {
      // check to see if the buffer is exhausted
      if (isBufferExhausted())
      {
        // try to get more data
          if (!fill()) break;
      } 
      
      bufferRemaining = getBufferRemaining();
      if (remaining <= bufferRemaining)
      {
        incrBufferPos((int)remaining);
        remaining = 0;
        break;
      }
      else
      {
        remaining -= bufferRemaining;
        incrBufferPos(bufferRemaining);
      }
    }
    
    return n - remaining;
  }

  
  public void close() throws IOException
  {
    m_state = State.CLOSED;
    m_is.close();
  }

  
  public int available() throws IOException
  {
    ensureOpen();
    if (isBufferExhausted() && !fill()) return 0;
    return 1;
  }

  
  public boolean markSupported()
  {
    return false;
  }
  
  
  public void mark(int readLimit)
  {
    // instead of exceptions here, just 'do nothing'. Mark() is possibly
    // called by other functions (though it's a bad habit as they should call 
    // markSuported() first, it happens) so swallow the call.    
  }

  
  public void reset() throws IOException
  {
    throw new IOException("The reset() operation is not supported!");
  }
  
  
  
  public int getSeekLength() {return m_bufferPos; }
  //----------------------------------------------------------------
  //       Internal helpers 
  //----------------------------------------------------------------
  
  private boolean fill() throws IOException
  {   
    if (!isBufferExhausted())
    {
      throw new DicomAssertion("In order to fill(), it is necessary for" + 
          " isBufferExhausted() == true!", 53599);
    }
    
    // if we've already reached the end of the InputStream, don't
    // read from the wrapped stream again
    if (!m_canFill)
    {
      return false;
    }
    
    int seek = this.getSeekLength();    
    int seekLength = Math.min(seek, m_seekBufferSize);

    int remainingCapacityBeforeAdd = m_buffer.remainingCapacity();
    
    // copy bytes down to the point right before the seek length
    int bytesRead = m_buffer.add(
        m_is, m_buffer.getCapacity() - seekLength, true);
    if (bytesRead <= 0) 
    {
      // if the read result is EOS, no further fills are possible
      if (bytesRead == -1)
      {
        m_canFill = false;
      }
      return false;
    }
    
    // bytes added beyond the remaining capacity replaced the oldest
    // buffered bytes, so the read position moves back by that amount
    if (bytesRead > remainingCapacityBeforeAdd)
    {
      m_bufferPos -= (bytesRead - remainingCapacityBeforeAdd);
    }
    
    return true;
  }


  private void incrBufferPos(int amt)
  {
    m_bufferPos += amt;
    m_bytesRead += amt;
  }
  
  
  private void decrBufferPos(int amt)
  {
    m_bufferPos -= amt;
    m_bytesRead -= amt;
  }
  
  private void ensureOpen() throws IOException
  {
    if (m_state != State.OPEN)
    {
      throw new IOException("Attempted to operate on a closed stream");
    }
  }
  
  
  private int getBufferRemaining()
  {
    return m_buffer.getSize() - m_bufferPos;

  }


  private boolean isBufferExhausted()
  {
    return (m_bufferPos >= m_buffer.getSize());
  }
  
  /**
   * Empties the buffer and sets the current stream position to the
   * given value.
   */
  private void resetBuffer(long lastlyRead)
  {
    m_canFill = true;
    m_bufferPos = 0; 
    m_bytesRead = lastlyRead;
    
    m_buffer.empty();
  }
  
  private void initSeekCapable(SeekableInputStream stream) throws IOException
  {
    try
    {
      this.m_initialOffset = stream.getFilePointer();
      this.m_isSeekCapable = true;
      this.m_is_seek = stream;
    }
    catch (IOException ioe)
    {
      throw ioe;
    }
    catch (Exception e)
    {
      throw new DicomIOException(e);
    }
  }
  
  private static InputStream getInputStream(SeekableInputStream stream)
  {  
    return stream instanceof InputStream ? 
      (InputStream)stream : new InputStreamSeekable(stream);
  }
}
