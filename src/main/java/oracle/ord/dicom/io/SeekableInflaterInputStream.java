/*
 * Presents the raw-deflated data that follows a header in a seekable source as a seekable stream
 * of inflated bytes. filePos counts the decompressed bytes read or skipped since the start of the
 * data. Forward seeks skip ahead through the inflater. Backward seeks rewind the source to
 * headerLength, reset the shared Inflater and inflate again from the start.
 */
package oracle.ord.dicom.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.media.io.SeekableInputStream;

public class SeekableInflaterInputStream
    extends FilterInputStream
    implements SeekableInputStream
{
    private InputStreamSeekable source;
    private Inflater inflater;
    /**
     * Source offset where the compressed data begins: the pointer after header parsing, or 0 with
     * the second constructor.
     */
    private long headerLength;
    private long filePos;

    public SeekableInflaterInputStream(DicomInputStream in, boolean useDicomObject)
            throws DicomException, IOException {
        super(null);
        inflater = new Inflater(true);  //notice nowrap config
        headerLength = 0;
        if (useDicomObject) {
            DicomObj obj = in.getDicomObj();
            if (obj == null) {
                obj = new DicomObj(in);
            }
            // Clearing the attributes and parsing the header advances the stream to the end of the
            // header, which is why the pointer is read only afterwards.
            obj.removeAllAttr();
            obj.parseHeader();
        }

        headerLength=in.getFilePointer();
        initInputStream(in);
    }

    public SeekableInflaterInputStream(InputStreamSeekable in)
            throws IOException {
        super(null);
        inflater = new Inflater(true);  //notice nowrap config
        initInputStream(in);
    }

    public long getFilePointer() {
        return filePos;
    }

    public void rewind() throws IOException {
        source.seek(headerLength);
        filePos=0;
        initInputStream(source);
    }

    public int read() throws IOException {
        int ret = super.read();

        if(ret!=-1)
            filePos++;

        return ret;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int ret=super.read(b,off,len);

        if(ret>0)
            filePos+=ret;

        return ret;
    }

    public long skip(long n) throws IOException {
        long ret=super.skip(n);

        if(ret>=0)
            filePos+=ret;

        return ret;
    }

    public void seek(long loc) throws IOException {
        long diff=loc-getFilePointer();
        // We do forward and reverse seeks as appropriate
        if(diff>=0)
            safeSkip(diff);
        else
        {
            // For example, at position 500 seeking to 100 rewinds and then skips 100 inflated
            // bytes, while seeking to 700 just skips 200.
            rewind();
            safeSkip(loc);
        }
    }

    /**
     * Skips exactly the requested number of bytes, failing if the
     * stream cannot skip any further.
     */
    private void safeSkip(final long bytesToSkip)
        throws IOException {
           long bytesRemaining = bytesToSkip;
           long skipped = 0;
           // The loop stops when skip returns 0, and then any bytes still owed raise an
           // IOException.
           while ((bytesRemaining > 0) &&
               ((skipped = skip(bytesRemaining)) > 0)) {
             bytesRemaining -= skipped;
           }
           if (bytesRemaining > 0) {
             throw new IOException("Unable to skip any more bytes!");
           }
    }

    public void close() throws IOException {
        try {
            super.close();
        } finally {
            inflater.end();
        }
    }

    private void initInputStream(InputStreamSeekable in) throws IOException {
        source = in;
        // Resetting clears state left by an earlier pass, so the reused Inflater can restart at
        // headerLength.
        inflater.reset();
        this.in=new InflaterInputStream((InputStreamSeekable) in, inflater);
    }
}
