/*
 * Stand-in for the imaging library's BFILE input stream (outside code, not available here): a
 * SeekableStream (and SeekableInputStream) reading a BFILE at random offsets. The BFILE is
 * opened for the stream's life unless it was open already.
 */
package oracle.ord.media.jai.io;

import java.io.IOException;
import java.sql.SQLException;

import oracle.sql.BFILE;

public class BfileInputStream extends LobInputStream {

  private final BFILE bfile;
  private final boolean opened;

  public BfileInputStream(BFILE bfile) throws IOException, SQLException {
    this(bfile, DEFAULT_BUFFER);
  }

  /** bufferSize: bytes fetched from the file at a time. */
  public BfileInputStream(BFILE bfile, int bufferSize) throws IOException, SQLException {
    super(checked(bfile).length(), bufferSize);
    this.bfile = bfile;
    if (!bfile.isFileOpen()) {
      bfile.openFile();
      opened = true;
    } else {
      opened = false;
    }
  }

  private static BFILE checked(BFILE bfile) throws IOException, SQLException {
    if (bfile == null) {
      throw new IOException("null BFILE");
    }
    if (!bfile.fileExists()) {
      throw new IOException("BFILE " + bfile.getDirAlias() + "/" + bfile.getName()
                            + " does not exist");
    }
    return bfile;
  }

  byte[] fetch(long pos, int len) throws SQLException {
    return bfile.getBytes(pos, len);
  }

  void release() throws SQLException {
    if (opened && bfile.isFileOpen()) {
      bfile.closeFile();
    }
  }
}
