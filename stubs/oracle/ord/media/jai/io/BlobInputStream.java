/*
 * Stand-in for the imaging library's BLOB input stream (outside code, not available here): a
 * SeekableStream (and SeekableInputStream) reading a BLOB at random offsets, through
 * java.sql.Blob.getBytes a buffer at a time.
 */
package oracle.ord.media.jai.io;

import java.sql.SQLException;

import oracle.sql.BLOB;

public class BlobInputStream extends LobInputStream {

  private final BLOB blob;

  public BlobInputStream(BLOB blob) throws SQLException {
    this(blob, DEFAULT_BUFFER);
  }

  /** bufferSize: bytes fetched from the BLOB at a time. */
  public BlobInputStream(BLOB blob, int bufferSize) throws SQLException {
    super(blob.length(), bufferSize);
    this.blob = blob;
  }

  byte[] fetch(long pos, int len) throws SQLException {
    return blob.getBytes(pos, len);
  }
}
