/*
 * Makes a byte array stream seekable by setting ByteArrayInputStream's inherited pos directly.
 * Positions are indexes into the whole array, so with the offset constructor the pointer starts at
 * foff.
 */
package oracle.ord.dicom.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import oracle.ord.media.io.SeekableInputStream;

public class SeekableByteArrayInputStream extends ByteArrayInputStream
    implements SeekableInputStream
{
    public SeekableByteArrayInputStream(byte[] content)
    {
        super(content);
    }

    public SeekableByteArrayInputStream(byte[] content, int foff, int loff)
    {
        super(content,foff,loff);
    }

    public void seek(long addr)
        throws IOException
    {
        if(addr>Integer.MAX_VALUE)
            throw new IOException("outside of supported seek value");
        pos=(int)addr;
    }

    public long getFilePointer()
    {
        return pos;
    }
}
