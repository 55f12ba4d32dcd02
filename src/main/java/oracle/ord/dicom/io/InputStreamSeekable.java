/*
 * Adapts a SeekableInputStream to java.io.InputStream, forwarding reads, skips, seeks, pointer
 * queries and close to the wrapped source. Any exception from the source is rethrown as a
 * DicomIOException. mark and reset are built on the source's file pointer and seek rather than on
 * a read-ahead buffer, so readlimit is ignored.
 */
package oracle.ord.dicom.io;

import java.io.IOException;
import java.io.InputStream;

import oracle.ord.media.io.SeekableInputStream;

public class InputStreamSeekable
    extends InputStream
    implements SeekableInputStream
{
    private SeekableInputStream m_src;
    /**
     * Absolute position saved by mark; it starts at 0, so reset without a prior mark seeks to the
     * beginning.
     */
    private long m_markpos;

    public InputStreamSeekable(SeekableInputStream src)
    {
        m_src=src;
    }

    public int available()
        throws IOException
    {
        // Always reports 0, so callers cannot use available to size their reads.
        return 0;
    }

    public void close()
        throws IOException
    {
        try
        {
            m_src.close();
        }
        catch(Exception e)
        {
            throw new DicomIOException(e);
        }
    }

    public void mark(int readlimit)
    {
        try
        {
            // If the pointer cannot be read, the exception is dropped and the previous mark is
            // kept.
            m_markpos=m_src.getFilePointer();
        }
        catch (Exception e)
        {}
    }

    public void mark()
    {
        mark(0);
    }

    public long getFilePointer()
        throws IOException
    {
        try
        {
            return m_src.getFilePointer();
        }
        catch(Exception e)
        {
            throw new DicomIOException(e);
        }
    }

    public int read()
        throws IOException
    {
        try
        {
            return m_src.read();
        }
        catch(Exception e)
        {
            throw new DicomIOException(e);
        }
    }

    public int read(byte[] buf, int off, int len)
        throws IOException
    {
        try
        {
            return m_src.read(buf,off,len);
        }
        catch(Exception e)
        {
            throw new DicomIOException(e);
        }
    }

    public int read(byte[] buf)
        throws IOException
    {
        try
        {
            return m_src.read(buf);
        }
        catch(Exception e)
        {
            throw new DicomIOException(e);
        }
    }

    public void reset()
        throws IOException
    {
        try
        {
            m_src.seek(m_markpos);
        }
        catch(Exception e)
        {
            throw new DicomIOException(e);
        }
    }

    public long skip(long n)
        throws IOException
    {
        try
        {
            return m_src.skip(n);
        }
        catch(Exception e)
        {
            throw new DicomIOException(e);
        }
    }

    public void seek(long loc)
        throws IOException
    {
        try
        {
            m_src.seek(loc);
        }
        catch(Exception e)
        {
            throw new DicomIOException(e);
        }
    }

}
