/*
 * Writes DICOM-encoded values to a wrapped SeekableOutputStream: numbers are split into bytes in
 * the order set by _byteOrder (0 puts the low byte first, 1 the high byte first), and strings are
 * encoded with one of three charsets. Seek, length and truncate calls pass straight through, with
 * non-IO failures wrapped in DicomIOException. copyBytes moves a region of a DicomInputStream into
 * this stream in 8192-byte blocks, swapping bytes within each value when the two byte orders
 * differ. createDeflaterOutputStream layers raw deflate compression over an existing stream. The
 * object, scope and VR type settings are only stored and returned here.
 */
package oracle.ord.dicom.io;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.jai.io.SeekableOutputStream;

public class DicomOutputStream extends SeekableOutputStream
{
  /**
   * Every write, seek, length, flush and close is delegated to this stream.
   */
  private SeekableOutputStream _os;
  private DicomObj _dicomObj;
  private DicomDataSet _scope;

  private int _byteOrder;
  private int _vrType;
  /**
   * Charset used by writeString and writeStringDefault, and the starting value of both the
   * replacement and extended charsets.
   */
  private static String _csDefault = "US-ASCII";
  /**
   * Set by setCharset from the first and second entries that DicomInputStream.mapCharsets returns.
   */
  private String _csReplacement;
  private String _csExtended;
  private int    m_deflate_level = Deflater.DEFAULT_COMPRESSION;

  private final int COPY_BUFFER_SIZE = 8192;

  static LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.io"));

  public DicomOutputStream(SeekableOutputStream os)
  {
    _os = os;
    _dicomObj = null;
    _byteOrder = 0;
    _vrType = 0;
    _csReplacement = _csDefault;
    _csExtended = _csReplacement;
  }

  public void setDicomObj(DicomObj dicomObj)
  {
    _dicomObj = dicomObj;
  }

  public DicomObj getDicomObj()
  {
    return _dicomObj;
  }

  public void setCurScope(DicomDataSet scope)
  {
    _scope = scope;
  }

  public DicomDataSet getCurScope()
  {
    return _scope;
  }

  /**
   * Any value other than 0 or 1 throws the checked DicomIOException and keeps the previous order,
   * whereas setVRType rejects bad values with an unchecked DicomRuntimeException.
   */
  public void setByteOrder(int byteOrder) throws DicomIOException
  {
    if (!(byteOrder == 0 ||
          byteOrder == 1))
    {
      s_log.logp(Level.FINE, "DicomInputStream", "setByteOrder",
                 "invalid byteOrder", new Object[] {
                 new Integer(byteOrder) });
      throw new DicomIOException("invalid byteOrder");
    }
    else
      _byteOrder = byteOrder;
  }

  public int getByteOrder()
  {
    return _byteOrder;
  }

  public void setVRType(int vrType)
  {
    if (!(vrType == 0 ||
          vrType == 1))
    {
      s_log.logp(Level.FINE, "DicomInputStream", "setVRType",
                 "invalid vrType", new Object[] {
                 new Integer(vrType) });
      throw new DicomRuntimeException("invalid vrType",
                                      53990);
    }
    else
      _vrType = vrType;
  }

  public int getVRType()
  {
    return _vrType;
  }

  /**
   * mapCharsets must return at least two names, because indexes 0 and 1 are read unconditionally.
   */
  public void setCharset(String[] charsets)
  {
    String[] csNames = DicomInputStream.mapCharsets(charsets);
    _csReplacement = csNames[0];
    _csExtended = csNames[1];
  }

  public String getReplacementCharset()
  {
    return _csReplacement;
  }

  public String getExtendedCharset()
  {
    return _csExtended;
  }

  @Override
  public void write(byte[] b) throws IOException
  {
    try
    {
      _os.write(b);
    } catch (Exception e)
    {
      throw new DicomIOException(e);
    }
  }

  @Override
  public void write(int b) throws IOException
  {
    try
    {
      _os.write(b);
    } catch (Exception e)
    {
      throw new DicomIOException(e);
    }
  }

  /**
   * Only the low 16 bits are kept; for example, 0x1234 with order 0 writes 0x34 then 0x12.
   */
  public void writeUnsignedShort(int v) throws IOException
  {
    int c1 = v & 0xFF;
    int c2 = (v & 0xFF00) >> 8;
    if (_byteOrder == 0)
    {
      write(c1);
      write(c2);
    } else
    {
      write(c2);
      write(c1);
    }
  }

  /**
   * The short is sign-extended to int, but the masks still yield exactly two bytes; for example,
   * -2 gives c1 = 0xFE and c2 = 0xFF.
   */
  public void writeShort(short v) throws IOException
  {
    int c1 = v & 0xFF;
    int c2 = (v & 0xFF00) >> 8;
    if (_byteOrder == 0)
    {
      write(c1);
      write(c2);
    } else
    {
      write(c2);
      write(c1);
    }
  }

  /**
   * Only the low 32 bits of the long are written, so 0x100000001L is written the same as 1.
   */
  public void writeUnsignedInt(long v) throws IOException
  {
    int c1 = (int) (v & 0xFFL);
    int c2 = (int) ((v & 0xFF00L) >> 8);
    int c3 = (int) ((v & 0xFF0000L) >> 16);
    int c4 = (int) ((v & 0xFF000000L) >> 24);
    if (_byteOrder == 0)
    {
      write(c1);
      write(c2);
      write(c3);
      write(c4);
    } else
    {
      write(c4);
      write(c3);
      write(c2);
      write(c1);
    }
  }

  /**
   * The unsigned shift and the 0xFF mask keep sign bits out of each byte, so -1 writes four 0xFF
   * bytes in either order.
   */
  public void writeInt(int v) throws IOException
  {
    if (_byteOrder == 0)
    {
      write((v >>>  0) & 0xFF);
      write((v >>>  8) & 0xFF);
      write((v >>> 16) & 0xFF);
      write((v >>> 24) & 0xFF);
    } else
    {
      write((v >>> 24) & 0xFF);
      write((v >>> 16) & 0xFF);
      write((v >>>  8) & 0xFF);
      write((v >>>  0) & 0xFF);
    }
  }

  public void writeLong(long v) throws IOException
  {
    if (_byteOrder == 0)
    {
      write((int)(v >>>  0) & 0xFF);
      write((int)(v >>>  8) & 0xFF);
      write((int)(v >>> 16) & 0xFF);
      write((int)(v >>> 24) & 0xFF);
      write((int)(v >>> 32) & 0xFF);
      write((int)(v >>> 40) & 0xFF);
      write((int)(v >>> 48) & 0xFF);
      write((int)(v >>> 56) & 0xFF);
    } else
    {
      write((int)(v >>> 56) & 0xFF);
      write((int)(v >>> 48) & 0xFF);
      write((int)(v >>> 40) & 0xFF);
      write((int)(v >>> 32) & 0xFF);
      write((int)(v >>> 24) & 0xFF);
      write((int)(v >>> 16) & 0xFF);
      write((int)(v >>>  8) & 0xFF);
      write((int)(v >>>  0) & 0xFF);
    }
  }

  /**
   * Raw bits are used so that NaN payloads are written unchanged; the byte order then comes from
   * writeInt.
   */
  public void writeFloat(float v) throws IOException
  {
    writeInt(Float.floatToRawIntBits(v));
  }

  public void writeDouble(double v) throws IOException
  {
    writeLong(Double.doubleToRawLongBits(v));
  }

  /**
   * A null string writes nothing. An unsupported charset name is logged and rethrown as
   * DicomIOException, and any other encoding failure is wrapped the same way.
   */
  private void p_writeString(String str, final String csName) throws IOException
  {
    if (str == null) return;
    byte[] b = null;
    try
    {
      b = str.getBytes(csName);
    } catch (UnsupportedEncodingException e)
    {
      s_log.logp(Level.FINE, "DicomOutputStream", "writeString", new Lazy<String>()
      {

        @Override
        public String force()
        {
          return "could not encode to " + csName;
        }

      }, e);
      throw new DicomIOException(csName + " not supported.", e);
    } catch (Exception e)
    {
      throw new DicomIOException(e);
    }
    if (b != null)
      write(b);
    else
      throw new DicomIOException("String " + str +
                                 " cannot be encoded using character set " +
                                 csName);
  }

  public void writeString(String str) throws IOException
  {
    p_writeString(str, _csDefault);
  }

  public void writeStringDefault(String str) throws IOException
  {
    p_writeString(str, _csDefault);
  }

  public void writeStringReplacement(String str) throws IOException
  {
    p_writeString(str, _csReplacement);
  }

  public void writeStringExtended(String str) throws IOException
  {
    p_writeString(str, _csExtended);
  }

  /**
   * The count is cast to int, and a new Java byte array already holds zeros. A count of 0 writes
   * an empty array, and a negative count fails when the array is created.
   */
  public void padWithZero(long count) throws IOException
  {
    byte[] b = new byte[(int) count];
    for (int i = 0; i < count; i++)
    {
      b[i] = 0;
    }
    write(b);
  }

  // SeekableOutputStream methods
  @Override
  public long length() throws IOException
  {
    // IOException is rethrown unchanged so that callers see the original error; any other
    // exception is wrapped. The same pattern is used by getFilePointer, seek and truncate.
    try
    {
      return _os.length();
    } catch (IOException e)
    {
      throw e;
    } catch (Exception e)
    {
      throw new DicomIOException(e);
    }
  }

  @Override
  public long getFilePointer() throws IOException
  {
    try
    {
      return _os.getFilePointer();
    } catch (IOException e)
    {
      throw e;
    } catch (Exception e)
    {
      throw new DicomIOException(e);
    }
  }

  @Override
  public void seek(long pos) throws IOException
  {
    try
    {
      _os.seek(pos);
    } catch (IOException e)
    {
      throw e;
    } catch (Exception e)
    {
      throw new DicomIOException(e);
    }
  }

  @Override
  public void truncate(long length) throws IOException
  {
    try
    {
      _os.truncate(length);
    } catch (IOException e)
    {
      throw e;
    } catch (Exception e)
    {
      throw new DicomIOException(e);
    }
  }

  @Override
  public void flush() throws IOException
  {
    _os.flush();
  }

  @Override
  public void close() throws IOException
  {
    _os.close();
  }

  /**
   * After the error is passed to DicomException.handleException, the output is padded with zeros
   * so the file pointer lands at cur_pos + length. For example, with cur_pos 100, length 20 and
   * the pointer at 108, 12 zero bytes are written. A negative cur_pos raises code 53906, and an IO
   * failure while padding raises code 53480.
   */
  public void handleError(long cur_pos, final long length, Throwable e, final int code) throws DicomException
  {
    DicomException.handleException("Error occurs at read", e, code, s_log);
    try
    {
      if (cur_pos < 0)
      {
        s_log.severe("Invalid offset");
        throw new DicomException("IO exception at read", 53906);
      }
      padWithZero(cur_pos + length - getFilePointer());

      s_log.fine(new Lazy<String>()
      {

        @Override
        public String force()
        {
          return " Ignored exception <" + code +
          ">, stream reset to <" + (cur_pos + length) + ">";
        }

      });
    } catch (IOException e1)
    {
      s_log.severe("unrecoverable error at seek()");
      throw new DicomException("IO exception at read", e1, 53480);
    }
  }

  /**
   * The VR code sets the byte-swap unit size: 9 gives 8, codes 8, 14, 18 and 24 give 4, codes 15,
   * 20 and 26 give 2, and any other code gives 1. The input is positioned once at addr, and each
   * block read then continues from where the previous one stopped.
   */
  public long copyBytes(DicomInputStream dis, long length, long addr, int vr) throws IOException
  {
    // size in bytes of one value of the given VR, used for byte swapping
    long sz_unit = 1;
    if (vr == 9)
    {
      sz_unit = 8;
    }
    if (vr == 8 ||
        vr == 14 ||
        vr == 18 ||
        vr == 24)
    {
      sz_unit = 4;
    }
    if (vr == 15 ||
        vr == 20 ||
        vr == 26)
    {
      sz_unit = 2;
    }
    dis.seek(addr);
    long nBytesCopied = 0;
    // Full blocks are copied only while more than one block's worth of bytes remains. For length
    // 20000, two blocks of 8192 are copied, and the final call moves the remaining 3616; for
    // length exactly 8192, the loop is skipped and the final call copies all 8192 bytes.
    while (nBytesCopied + COPY_BUFFER_SIZE < length)
    {
      int bufsz = copyBytes(dis, COPY_BUFFER_SIZE, addr, (int) sz_unit);
      nBytesCopied += bufsz;
      addr += bufsz;
      s_log.finer(new Lazy<String>()
      {

        @Override
        public String force()
        {
          return "copied " + bufsz + "bytes from input to output stream";
        }

      });
    }
    nBytesCopied += copyBytes(dis, (int) (length - nBytesCopied), addr, (int) sz_unit);
    return nBytesCopied;
  }

  /**
   * A length of 0 returns without reading, and a negative length throws code 53906. readFully must
   * report at least one byte, otherwise code 53906 is thrown.
   */
  public int copyBytes(DicomInputStream dis, int length, long addr, int sz_unit) throws IOException
  {
    if (length == 0) return 0;
    if (length < 0)
    {
      throw new DicomRuntimeException("copyBytes does not have valid length: " + length, 53906);
    }
    byte[] b = new byte[length];
    int sz_read = dis.readFully(b);
    if (sz_read < 1)
    {
      throw new DicomRuntimeException("stream read did not return valid value: " + sz_read, 53906);
    }
    byte[] bc = new byte[length];
    // Bytes are swapped only when values span more than one byte and the input and output byte
    // orders disagree; single-byte data is copied as is.
    if (sz_unit != 1 && dis.getByteOrder() != getByteOrder())
    {
      bc = changeByteOrder(b, sz_read, sz_unit);
    } else
    {
      for (int i = 0; i < length; i++)
      {
        bc[i] = b[i];
      }
    }
    write(bc);
    // Returns the size of the array actually written, which is sz_read when bytes were swapped and
    // the requested length otherwise.
    return bc.length;
  }

  /**
   * Reverses each sz_unit-byte group; for example, with a unit of 4, the bytes 01 02 03 04 become
   * 04 03 02 01. The length must be a multiple of sz_unit, otherwise the inner loop indexes past
   * the end of the arrays.
   */
  private byte[] changeByteOrder(byte[] a, int length, int sz_unit)
  {
    byte[] b = new byte[length];
    for (int i = 0; i < length; i += sz_unit)
    {
      for (int j = 0; j < sz_unit; j++)
      {
        b[i + j] = a[i + sz_unit - 1 - j];
      }
    }
    return b;
  }

  public int getSeekLength() {
    return -1;
  }

  public int getDeflateLevel()
  {
    return m_deflate_level;
  }

  public void setDeflateLevel(int deflate_level)
  {
    m_deflate_level = deflate_level;
  }

  /**
   * The Deflater is created with nowrap set to true, so it emits raw deflate data with no zlib
   * header or checksum, at the level read from dos. The compressed bytes are written to dos. The
   * result is a DicomSeekBufferOutputStream over the deflater whose settings are copied from dos.
   */
  public static DicomOutputStream createDeflaterOutputStream(final DicomOutputStream dos) throws IOException
  {
    s_log.config(new Lazy<String>()
    {
      @Override
      public String force()
      {
        return "Deflate level is " + dos.getDeflateLevel();
      }
    });
    final Deflater d = new Deflater(dos.getDeflateLevel(), true);
    DeflaterOutputStream d_os = new DeflaterOutputStream(dos, d)
    {
      // The Deflater is ended in a finally block so that its native resources are released even if
      // closing the stream throws.
      @Override
      public void close() throws IOException
      {
        try
        {
          super.close();
        } finally
        {
          d.end();
        }
      }
    };
    DicomSeekBufferOutputStream bos = new DicomSeekBufferOutputStream(d_os);
    bos.copySettings(dos);
    return bos;
  }
}
