/*
 * Wraps a seekable byte stream and decodes DICOM primitive values from it: signed and unsigned
 * integers, floats, tags and strings. Byte order, VR type and the two string charsets are
 * per-instance state that callers set before reading values. Every multi-byte numeric read honours
 * _byteOrder, and readStringExtended honours the charsets chosen through mapCharsets. The skip
 * helpers parse element headers according to _vrType. When a sequence has undefined length, they
 * fall back to scanning bytes for little-endian delimiter tags and seek back if nothing is found.
 * The current DicomObj and data set scope are only stored here for callers to get and set.
 */
package oracle.ord.dicom.io;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtSQ;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.io.SeekableInputStream;

/**
 * To read DICOM objects from <code>SeekableInputStream</code>.
 * 
 */
public class DicomInputStream extends InputStreamSeekable {

  /**
   * Value that represents little endian byte order.
   */
  public final static int BYTE_ORDER_LE = 0;
  /**
   * Value that represents big endian byte order.
   */
  public final static int BYTE_ORDER_BE = 1;
  /**
   * Value that represents byte order unknown. VR type is unknown also.
   */
  public final static int BYTE_ORDER_UN = 2;
  /**
   * Value that represents implicit VR type.
   */
  public final static int VR_IMPLICIT = 0;
  /**
   * Value that represents explicit VR type.
   */
  public final static int VR_EXPLICIT = 1;
  /**
   * Value that represents unknown VR type. Byte order is unknown also.
   */
  public final static int VR_UNKNOWN = 2;

  /** The underlying stream where the content of DICOM is. */
  private SeekableInputStream _is = null;
  
  /** 
   * The <code>DicomObj</code> instance being processed, in which this
   * DICOM stream is used to add content to.
   */
  private DicomObj _dicomObj = null;
  
  /** 
   * The <code>DicomDataSet</code> instance being processed, which this
   * DICOM stream is used to add content to.
   */
  private DicomDataSet _scope = null;
  
  /** The byte order of the DICOM stream. */
  private int _byteOrder = BYTE_ORDER_LE;
  
  /** The VR type of the DICOM stream. */
  private int _vrType = VR_IMPLICIT;
  
  /** The default Java charset that relate to the DICOM default charset. */
  private static String _csDefault = "US-ASCII";
  
  /** 
   * The Java charset for replacement chars, as defined DICOM standard. 
   */
  private String _csReplacement;
  
  /**
   * The Java charset for extended chars, as defined DICOM standard. If a
   * DICOM stream has only only one charset, then it is for both replacement
   * and extended purpose. 
   */
  private String _csExtended;

  /** To map charset code to Java charset name if no extension is used. */
  private static HashMap<String, String> s_charsetsNoExtension = null;

  /** To map the first charset code to Java charset name if extensions are used. */
  private static HashMap<String, String> s_charsetsWithExtension1 = null;
  /** To map the second charset code to Java charset name if extensions are used. */
  private static HashMap<String, String> s_charsetsWithExtension2 = null;

  /** Logger. */
  static LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.io"));

  static {
    // The maps are filled once at class load. Their keys are trimmed, upper-cased Specific
    // Character Set defined terms, which is the form mapCharsets looks up. The empty key maps to
    // the US-ASCII default, so a blank single value decodes as default text.
    s_charsetsNoExtension = new HashMap<String, String>();
    s_charsetsNoExtension.put("", _csDefault); // not specified
    s_charsetsNoExtension.put("ISO_IR 100", "ISO-8859-1"); // Latin alphabet 1
    s_charsetsNoExtension.put("ISO_IR 101", "ISO-8859-2"); // Latin alphabet 2
    s_charsetsNoExtension.put("ISO_IR 109", "ISO-8859-3"); // Latin alphabet 3
    s_charsetsNoExtension.put("ISO_IR 110", "ISO-8859-4"); // Latin alphabet 4
    s_charsetsNoExtension.put("ISO_IR 144", "ISO-8859-5"); // Cyrillic
    s_charsetsNoExtension.put("ISO_IR 127", "ISO-8859-6"); // Arabic
    s_charsetsNoExtension.put("ISO_IR 126", "ISO-8859-7"); // Greek
    s_charsetsNoExtension.put("ISO_IR 138", "ISO-8859-8"); // Hebrew
    s_charsetsNoExtension.put("ISO_IR 148", "ISO-8859-9"); // Latin alphabet 5
    // The Java name for JIS X 0201 is chosen at load time: JIS_X0201 when the runtime reports it
    // supported, otherwise JIS0201.
    if (Charset.isSupported("JIS_X0201")){
      s_charsetsNoExtension.put("ISO_IR 13",  "JIS_X0201");
    }
    else {
      s_charsetsNoExtension.put("ISO_IR 13",  "JIS0201");
    }
    s_charsetsNoExtension.put("ISO_IR 166", "TIS-620"); // Thai
    s_charsetsNoExtension.put("ISO_IR 192", "UTF-8");   // Unicode
    s_charsetsNoExtension.put("GB18030", "GB18030");    // Chinese

    // Used only for the first value when more than one charset code is given. Keys are the ISO
    // 2022 defined terms, and a blank first value also maps to the default.
    s_charsetsWithExtension1 = new HashMap<String, String>();
    s_charsetsWithExtension1.put("", _csDefault); // not specified
    s_charsetsWithExtension1.put("ISO 2022 IR 6", _csDefault); // ASCII
    s_charsetsWithExtension1.put("ISO 2022 IR 100", "ISO-8859-1"); // Latin alphabet 1
    s_charsetsWithExtension1.put("ISO 2022 IR 101", "ISO-8859-2"); // Latin alphabet 2
    s_charsetsWithExtension1.put("ISO 2022 IR 109", "ISO-8859-3"); // Latin alphabet 3
    s_charsetsWithExtension1.put("ISO 2022 IR 110", "ISO-8859-4"); // Latin alphabet 4
    s_charsetsWithExtension1.put("ISO 2022 IR 144", "ISO-8859-5"); // Cyrillic
    s_charsetsWithExtension1.put("ISO 2022 IR 127", "ISO-8859-6"); // Arabic
    s_charsetsWithExtension1.put("ISO 2022 IR 126", "ISO-8859-7"); // Greek
    s_charsetsWithExtension1.put("ISO 2022 IR 138", "ISO-8859-8"); // Hebrew
    s_charsetsWithExtension1.put("ISO 2022 IR 148", "ISO-8859-9"); // Latin alphabet 5
    if (Charset.isSupported("JIS_X0201")){
      s_charsetsWithExtension1.put("ISO 2022 IR 13", "JIS_X0201");
    }
    else {
      s_charsetsWithExtension1.put("ISO 2022 IR 13", "JIS0201");
    }
    s_charsetsWithExtension1.put("ISO 2022 IR 166", "TIS-620");    // Thai

    // Starts as a copy of the first-value map so single-byte sets stay valid as a second value. It
    // then drops the empty key, so a blank second value is unmapped and mapCharsets reuses the
    // first value's charset. It also adds the multi-byte Japanese and Korean sets; both Kanji
    // codes map to the same ISO-2022-JP name.
    s_charsetsWithExtension2 = new HashMap<String, String>(s_charsetsWithExtension1);
    s_charsetsWithExtension2.remove("");
    s_charsetsWithExtension2.put("ISO 2022 IR 87",  "ISO-2022-JP"); // Kanji
    s_charsetsWithExtension2.put("ISO 2022 IR 159", "ISO-2022-JP"); // Supplementary Kanji
    s_charsetsWithExtension2.put("ISO 2022 IR 149", "EUC-KR");      // Korean
  }

  /** Constructs a DICOM stream. */
  public DicomInputStream(SeekableInputStream is) {
    // Starts as implicit VR little endian with US-ASCII for both charsets until a caller changes
    // them. _scope stays null until setCurScope is called.
    super(is);
    this._is         = is;
    this._dicomObj   = null;
    this._byteOrder  = BYTE_ORDER_LE;
    this._vrType     = VR_IMPLICIT;
    this._csReplacement = _csDefault;
    this._csExtended    = this._csReplacement;
  }

  /**
   * Read the specified number of bytes.
   *
   * @param   buffer buffer to put the read bytes
   * @return  the total number of bytes read into the buffer, 'cause it
   *          could be less than array length
   * @throws  IOException  if read fails, or if any other I/O error occurs.
   */

  public int readFully(byte[] buffer) throws IOException {
    
    int index;
    int added;
    
    index = 0;
    
    // A single read may return fewer bytes than requested, so the loop keeps asking for the
    // remainder. For example, with a 10-byte buffer, reads returning 6 and then -1 give a result
    // of 6. Callers must compare the result with buffer.length themselves, as readBytes does.
    while (index < buffer.length) {
      
      try {
        added = read(buffer, index, buffer.length - index);
      } 
      catch (IOException ioe){
        throw new DicomIOException(ioe);
      }

      // A negative count means end of stream, so the partial count is returned instead of an
      // exception.
      if (added < 0) return index;
      else index += added;
    }

    return index;
  }

  /**
   * Sets the dicomObj.
   *
   * @param dicomObj The dicomObj to set.
   */
  public void setDicomObj(final DicomObj dicomObj) {
    _dicomObj = dicomObj;
  }

  /**
   * Gets the dicomObj.
   *
   * @return the dicomObj.
   */
  public DicomObj getDicomObj() {
    return(_dicomObj);
  }

  /**
   * Sets the scope.
   *
   * @param scope The scope to set.
   */
  public void setCurScope(final DicomDataSet scope) {
    _scope = scope;
  }

  /**
   * Gets the scope.
   * @return the scope.
   */
  public DicomDataSet getCurScope() {
    return(_scope);
  }

  /**
   * Sets the byte order of the DICOM stream. Only little endian and big
   * endian are accepted.
   *
   * @param byteOrder The byteOrder to set.
   * @throws IOException if the byte order is invalid
   */

  public void setByteOrder(int byteOrder) throws IOException {
    // BYTE_ORDER_UN and any other value are rejected, and _byteOrder is left unchanged when that
    // happens.
    if (byteOrder!=BYTE_ORDER_BE &&  byteOrder!=BYTE_ORDER_LE) {
      s_log.logp(Level.FINE, "DicomInputStream", "setByteOrder", "invalid byteOrder", 
                 new Object[]{new Integer(byteOrder)});
      throw new DicomIOException("invalid byteOrder");
    }  
    _byteOrder = byteOrder;
  }

  /**
   * Gets the byteOrder.
   *
   * @return the byteOrder.
   */

  public int getByteOrder() {
    return _byteOrder;
  }

  /**
   * Sets the vrType of the DICOM stream.
   *
   * @param vrType <code>VR_IMPLICIT</code> or <code>VR_EXPLICIT</code>
   */

  public void setVRType(int vrType) {
    // Unlike setByteOrder, this reports a bad value with an unchecked DicomRuntimeException.
    // VR_UNKNOWN is also rejected.
    if (vrType!=VR_IMPLICIT &&  vrType!=VR_EXPLICIT) {
      s_log.logp(Level.FINE, "DicomInputStream", "setVRType", "invalid vrType", 
                 new Object[]{new Integer(vrType)} );
      throw new DicomRuntimeException("invalid vrType", 53990);
    }
    _vrType = vrType;
  }

  /**
   * Gets the vrType of DICOM stream.
   *
   * @return the vrType of the DICOM stream.
   */

  public int getVRType() {
    return(_vrType);
  }

  /**
   * Maps the charsets of DICOM stream to Java name.
   *
   * @param charsets array of DICOM charsets
   * @return array of Java names
   */

  public static String[] mapCharsets(String[] charsets) {

    String csReplacement;
    String csExtended;

    // Always returns a two-element array {replacement, extended}. No codes gives the default for
    // both. One code is looked up in the no-extension map and used for both. With two or more
    // codes, the first is looked up in the first extension map and the second in the second map;
    // any further codes are ignored. For example, {"ISO 2022 IR 100", "ISO 2022 IR 87"} gives
    // {"ISO-8859-1", "ISO-2022-JP"}. Unknown codes never throw: they fall back to a default and
    // are logged at FINER.
    DicomUtil.assertNull(charsets, "mapCharsets", 53599);
    
    if (0==charsets.length) {
      csReplacement = csExtended = _csDefault;
    }
    else if (1==charsets.length) {
      DicomUtil.assertNull( charsets[0], "mapCharsets[0]", 53599 );
      // Trimming and upper-casing with Locale.US lets " iso_ir 100 " match "ISO_IR 100" whatever
      // the default locale's case rules are.
      final String key = charsets[0].trim().toUpperCase(Locale.US);
      final String value = s_charsetsNoExtension.get(key);
      // An unknown single code falls back to US-ASCII for both charsets rather than failing.
      csReplacement = (null==value) ? _csDefault : value;
      csExtended    = csReplacement;

      if (null==value) {
        s_log.logp(Level.FINER, "DicomInputStream", "mapCharsets",
            new Lazy<String>() {
          @Override
          public String force() {
            return "charset[0] not mapped: " + key;
          }
        });
      }
    }
    else {
      DicomUtil.assertNull(charsets[0], "mapCharsets[0]", 53599);
      {
        final String key = charsets[0].trim().toUpperCase(Locale.US);
        final String value = s_charsetsWithExtension1.get(key);
        // An unknown first code falls back to US-ASCII, and that value also becomes the fallback
        // for the second code.
        csReplacement = (null==value) ? _csDefault : value;

        if (null==value) {
          s_log.logp(Level.FINER, "DicomInputStream", "mapCharsets",
              new Lazy<String>() {
            @Override
            public String force() {
              return "extended charset[0] not mapped: " + key;
            }
          });
        }
      }
      DicomUtil.assertNull(charsets[1], "mapCharsets[1]", 53599);
      {
        final String key = charsets[1].trim().toUpperCase(Locale.US);
        final String value = s_charsetsWithExtension2.get(key);
        // An unknown or blank second code reuses the first code's charset, not the default. For
        // example, {"ISO 2022 IR 100", ""} gives ISO-8859-1 for both, because the empty key was
        // removed from the second map.
        csExtended = (null==value) ? csReplacement : value;
        if (null==value) {
          s_log.logp(Level.FINER, "DicomInputStream", "mapCharsets",
              new Lazy<String>() {
            @Override
            public String force() {
              return "extended charset[1] not mapped: " + key;
            }
          });
        }
      }
    }

    return (new String[]{csReplacement, csExtended});
  }

  /**
   * Sets the two charsets and their Java mapping. 
   *
   * @param charsets array of DICOM charsets
   */

  public void setCharset(String[] charsets) {
    // Both charsets are replaced together, and later readStringExtended calls decode with the new
    // extended charset. A null array is rejected by the assertion in mapCharsets.
    String[] map = mapCharsets(charsets);
    this._csReplacement = map[0];
    this._csExtended    = map[1];

    return;
  }

  /**
   * Gets the charset for replacement use.
   *
   * @return the charset for replacement use.
   */
  public String getReplacementCharset() {
    return(_csReplacement);
  }

  /**
   * Gets the charset for extended use.
   *
   * @return the charset for extended use.
   */

  public String getExtendedCharset() {
    return(_csExtended);
  }

  /**
   * Sets, as the DICOM stream charsets, the preference charset 
   * specified in the Global Context's runtime preference. 
   *
   * @return the preference charset
   */

  public String setAndGetPreferenceCharset() {
    String[] cs = new String[1];
    // The preference value is checked with containsKey exactly as stored, without trimming or
    // upper-casing. Anything that is not an exact no-extension key, including null, is replaced by
    // the empty code and so selects US-ASCII. The returned value is the DICOM code actually
    // applied, not the Java charset name.
    cs[0] = DicomContext.getContext().getRuntimePref().getSpecificCharacterSet();
    if (false==s_charsetsNoExtension.containsKey(cs[0])) {
      cs[0] = "";
    }
    setCharset(cs);
    return(cs[0]);
  }

  /**
   * To bulk read without decoding.
   *
   * @param length number of bytes to read
   * @param offset the offset at which bulk reading starts.
   */
  public String getBase64Value(long length, long offset) throws IOException {
    throw new DicomAssertion("not implemented", 53599);
  }

  /**
   * Reads string.
   * @exception IOException if input stream has less bytes than specified or
   *                        I\O timeout
   */
  public String readStringDefault(int length) throws IOException {
    // Always decodes with US-ASCII, whatever setCharset chose. skipAttr relies on this to read the
    // two-letter VR code.
    byte[] buffer = readBytes(length);
    return new String(buffer, 0, buffer.length, _csDefault);
  }

  /**
   * Reads string.
   * @exception IOException if input stream has less bytes than specified or
   *                        I\O timeout
   */
  public String readStringExtended(int length) throws IOException {
    // Decodes with the extended charset last set through setCharset or setAndGetPreferenceCharset.
    // In the constructor's default state this is US-ASCII.
    byte[] buffer = readBytes(length);
    return new String(buffer, 0, buffer.length, _csExtended);
  }

  /**
   * Reads specified number of data from the stream.
   *
   * @return the bytes read
   * @throws IOException if the input stream has less bytes than specified,
   *                     or if an I\O timeout occurs.
   */
  public byte[] readBytes(int length) throws IOException {
    // A negative length is rejected before the buffer is allocated. A short read becomes an
    // EOFException rather than a partially filled array, so callers always get exactly length
    // bytes.
    if (length < 0) throw new DicomIOException("The given length is invalid for reading.");
    byte[] buffer = new byte[length];
    int actual = 0;
    try {
      actual = readFully(buffer);
    } catch (IOException e) {
      throw new DicomIOException("Need read " + length
                                 + "bytes. Actually read " + actual + " bytes.", e);
    }
    if (actual < length) {
      throw new EOFException();
    }
    return buffer;
  }

  /**
   * Reads a byte which has signed value. 
   * @throws EOFException if EOF occurs when reading
   * @throws IOException if an I\O timeout occurs
   */
  public byte readByte() throws IOException {
    // read() returns 0 to 255, or -1 at end of stream. The cast keeps the low 8 bits, so 0xFF
    // comes back as byte -1.
    int aByte = read();
    if (aByte < 0) {
      throw new EOFException();
    } else {
      return (byte)aByte;
    }
  }

  /**
   * Reads a byte which has unsigned value.
   * @throws EOFException if EOF occurs when reading
   * @throws IOException if an I\O timeout occurs
   */
  public int readUnsignedByte() throws IOException {
    int aByte = read();
    if (aByte < 0) {
      throw new EOFException();
    } else {
      return aByte;
    }
  }

  /**
   * Reads a short which has signed value.
   * @throws EOFException if EOF occurs when reading.
   * @throws IOException if an I\O timeout occurs.
   */
  public short readShort() throws IOException {
    // For example, the bytes 0x34 then 0x12 give 0x1234 in little endian and 0x3412 in big endian.
    // The short cast sign-extends, so the bytes FF FF give -1.
    int ch1 = readUnsignedByte();
    int ch2 = readUnsignedByte();
    if (_byteOrder == BYTE_ORDER_LE) {
      return (short)((ch2 << 8) + (ch1));
    } else {
      return (short)((ch1 << 8) + (ch2));
    }
  }

  /**
   * Reads a short which has unsigned value.
   * @throws EOFException if EOF occurs when reading.
   * @throws IOException if an I\O timeout occurs.
   */

  public int readUnsignedShort() throws IOException {
    // This is the same combination as readShort without the short cast, so the result covers 0 to
    // 65535.
    int ch1 = readUnsignedByte();
    int ch2 = readUnsignedByte();
    if (_byteOrder == BYTE_ORDER_LE) {
      return (ch2 << 8) | (ch1 );
    } else {
      return (ch1 << 8) | (ch2 );
    }
  }

  /**
   * Reads an int which has signed value.
   * @throws EOFException if EOF occurs when reading.
   * @throws IOException  if an I\O timeout occurs.
   */

  public int readInt() throws IOException {
    // The byte fields do not overlap, so adding them equals OR-ing them. For example, little
    // endian bytes 01 00 00 80 give 0x80000001, which is negative as an int.
    int ch1 = readUnsignedByte();
    int ch2 = readUnsignedByte();
    int ch3 = readUnsignedByte();
    int ch4 = readUnsignedByte();
    if (_byteOrder == BYTE_ORDER_LE) {
      return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1);
    } else {
      return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4);
    }
  }

  /**
   * Reads an int which has unsigned value.   
   * @throws EOFException if EOF occurs when reading.
   * @throws IOException  if an I\O timeout occurs.
   */

  public long readUnsignedInt() throws IOException {
    // The mask undoes sign extension, so a readInt result of -1 becomes 4294967295. skipAttr
    // depends on this to recognise the undefined length 0xFFFFFFFF.
    return ((long)(readInt())) & 0xFFFFFFFFL;
  }

  /**
   * Reads a tag which has unsigned long value.
   * This is for tag reading in numeric form.
   *
   * @throws EOFException if EOF occurs when reading.
   * @throws IOException  if an I\O timeout occurs.
   */

  public long readTagLong() throws IOException {
    // Java evaluates the left operand first, so the group is read before the element, each in the
    // current byte order. For example, little endian bytes 08 00 16 00 give 0x00080016.
    return (((long) readUnsignedShort() << 16) + (long) readUnsignedShort());
  }

  /**
   * Reads a long which has signed value.
   * @throws EOFException if EOF occurs when reading.
   * @throws IOException  if an I\O timeout occurs.
   */

  public long readLong() throws IOException {
    // The two ints are read in stream order, and in little endian the second one is the high word.
    // The low word is masked so its sign bit does not spill into the high word. For example, i1 =
    // -1 and i2 = 0 in little endian give 0x00000000FFFFFFFF.
    int i1 = readInt();
    int i2 = readInt();
    if (_byteOrder == BYTE_ORDER_LE) {
      return (((long)i2) << 32) + (i1 & 0xFFFFFFFFL);
    } else {
      return (((long)i1) << 32) + (i2 & 0xFFFFFFFFL);
    }
  }

  /**
   * Reads a float.
   * @throws EOFException if EOF occurs when reading.
   * @throws IOException  if an I\O timeout occurs.
   */
  public float readFloat() throws IOException {
    // The raw IEEE 754 bits come from readInt, so floats follow the same byte order as integers.
    return Float.intBitsToFloat(readInt());
  }

  /**
   * Reads a double.
   * @throws EOFException  if EOF occurs when reading.
   * @throws IOException  if an I\O timeout occurs.
   */

  public double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Reads one tag of specified value. The digital tag value is broken
   * into bytes of little endian order.
   *
   * @param group UShort  for group
   * @param element UShort  for element
   * @throws IOException  if an I\O timeout occurs.
   */

  public boolean readTag(int group, int element) throws IOException {
    // Compares with fixed little endian bytes regardless of _byteOrder; for example, group 0xFFFE
    // must appear as FE FF. The && short-circuits, so 1 to 4 bytes are consumed and the position
    // is not restored on a mismatch.
    if (((byte)(0xFF & group)) == readByte()
        && ((byte)((0xFF00 & group) >> 8)) == readByte()
        && ((byte)(0xFF & element)) == readByte()
        && ((byte)((0xFF00 & element) >> 8)) == readByte()) {
      return(true);
    }
    return(false);
  }

  /**
   * Skips one tag of specified value. The digital tag value is broken
   * into bytes of little endian order.
   *
   * @param group UShort  for group
   * @param element UShort  for element
   * @return  true if the tag is located, false otherwise
   * @throws IOException  if an I\O timeout occurs.
   */

  public boolean skipTag(int group,
                         int element) throws IOException {
    // Scans forward in 2048-byte chunks for the tag's four little-endian bytes. Candidates are
    // tested at even distances from the start position. curPos tracks the file position of
    // buffer[offset], even though the stream has read ahead of it.
    int bufSize = 2048;
    int numBytesOfBuffer;
    byte[] buffer = new byte[bufSize];
    long skipPos = getFilePointer();
    long curPos = skipPos;
    int readRet, offset;
    byte group0  = ((byte)(0xFF & group)); 
    byte group1  = ((byte)((0xFF00 & group) >> 8));
    byte element0 = ((byte)(0xFF & element));
    byte element1 = ((byte)((0xFF00 & element) >> 8));

    offset = 0;
    numBytesOfBuffer = 0;
    for ( readRet = bufSize; 
          (readRet = read(buffer, offset, bufSize-numBytesOfBuffer)) >= 0; 
          readRet = 0) {
      // A zero-byte read would make no progress, so it ends the scan with an exception instead of
      // returning false.
      if (readRet == 0) {
        throw new DicomIOException("Read() failed, no byte returned");
      }
      numBytesOfBuffer = readRet + offset;
      // The check stops once fewer than four bytes remain, and those unchecked bytes are carried
      // into the next chunk, so a tag straddling two chunks still matches. For example, with 2048
      // bytes read, offsets 0 to 2044 are tested and 2 bytes are carried.
      for (offset=0; offset+3 < numBytesOfBuffer; offset+=2) {
        if (buffer[offset] == group0
            && buffer[offset+1] == group1
            && buffer[offset+2] == element0 
            && buffer[offset+3] == element1) {
          // Seeking to curPos+4 undoes the read-ahead and leaves the stream just after the matched
          // tag.
          this.seek(curPos+4);
          return(true);
        }
        else {
          curPos += 2;
        }
      }
      // keep the unchecked tail bytes at the start of the buffer
      numBytesOfBuffer -= offset;
      for (int i=0; i<numBytesOfBuffer; ++i) {
        buffer[i] = buffer[offset+i];
      }
      offset = numBytesOfBuffer;
    }
    // When nothing is found, the stream returns to where the search began, so a failed search
    // consumes nothing.
    this.seek(skipPos);
    return(false);
  }

  /**
   * To skip one data attribute. 
   */

  public void skipAttr() throws IOException, DicomException {

    // Expects the stream to sit just after an element's tag. With explicit VR, the two-letter VR
    // decides between a 2-byte reserved field plus a 32-bit length and a 16-bit length. With
    // implicit VR, the length is always 32-bit.
    long valueLength = 0;

    // get dt and length
    if (VR_EXPLICIT==this._vrType) {
      // get dt
      String strDt = readStringDefault(2);
      int dt = DicomDt.lookupDt(strDt);

      // get length; these data types have 2 reserved bytes and a 4-byte length
      if (dt == 13 || dt == 14
          || dt == 15 || dt == 19
          || dt == 27 || dt == 25) {
        skip(2);
        valueLength = this.readUnsignedInt();
      }
      else {
        valueLength = this.readUnsignedShort();
      }
    }
    else {
      valueLength = (long)this.readUnsignedInt();
    }

    // skip length
    if (valueLength != 0xFFFFFFFFL) {
      skip(valueLength);
    }
    else {
      // it should be a sequence
      readOrSkipVarLenSeq(false);
    }
    return;
  }

  /**
   * Reads or skips a sequence type of dicom element whose value length is
   * undefined.
   *
   * @param discard true if to read and throw away, false if to skip.
   */

  public DicomDtSQ readOrSkipVarLenSeq(boolean discard) 
    throws DicomException, IOException {
    /* 
     * for undefined length, step one: parse the sequence.
     * If that fails, byte by byte search for seqDelim anyway.
     */
    long vl = 0xFFFFFFFFL;
    // First tries to parse the sequence with readOrSkipSequence and catches any Throwable. If that
    // fails, it seeks back to the start and scans for the sequence delimiter, and then returns
    // null instead of a parsed object. If the scan also throws, a DicomException reports the start
    // position.
    DicomDtSQ obj = (DicomDtSQ)DicomDt.create(DicomDt.SQ);

    boolean fail      = true;
    long startSqPos   = getFilePointer();
    int saveByteOrder = getByteOrder();
    int saveVrType    = getVRType();

    if (s_log.isLoggable(Level.FINEST)) {
      s_log.finest("To skip sq, 1st try, byte order 0==LE <" + saveByteOrder + 
             "> VR 0==IM <" + saveVrType + "> at pos " + startSqPos);
    }
    try {
      obj.readOrSkipSequence(this, vl, discard);
      fail = false;
    } 
    catch (Throwable e) {
      if (s_log.isLoggable(Level.FINER)) {
        s_log.log(Level.FINE, "Skip sq, 1st try failed with exep", e);
      }
    }
    if (true==fail) {
      obj = null;
    }

    // recover the states
    setByteOrder(saveByteOrder);
    // Byte order and VR type are restored after both success and failure, so whatever state the
    // parse attempt left behind does not affect the caller's following reads.
    setVRType(saveVrType);

    try {
      if (fail == true) {      // last desparate try
        if (s_log.isLoggable(Level.FINEST)) {
          s_log.finest("To search sq delim byte by byte at <"+ startSqPos + ">");
        }

        seek(startSqPos);
        skipSeqDelim();
        fail = false;
      }
    }
    catch (Throwable t) {
    }

    if (fail == true) {
      throw new DicomException("cannot skip a sequence type at pos " + startSqPos,
                               53406);
    }
    return(obj);
  }

  /**
   * skipItemDelim
   * Search for Item Delim and return TRUE if found, FALSE if not found
   * If further check is needed, check for next tag and see if the element
   * reads zero.
   * @return boolean
   */
  public boolean skipItemDelim () 
    throws IOException {
    // Each FFFE,E00D hit is confirmed only if the next four bytes are all zero. Otherwise scanning
    // resumes from the current position. On success the stream sits 8 bytes past the start of the
    // delimiter. If no delimiter is found, the start position is restored and false is returned.
    long curPos = getFilePointer();

    while (true==skipTag(0xFFFE, 0xE00D)) {
      if (true==readTag(0, 0)) {
        return(true);
      }
    }
    seek(curPos);
    return(false);
  }

  /**
   * skipSeqDelim
   * Search for Sequence Delim and return TRUE if found, FALSE if not found
   * If further check is needed, check for next tag and see if the element
   * reads zero.
   * @return boolean
   */

  public boolean skipSeqDelim () 
    throws IOException {
    // Works like skipItemDelim, but searches for the FFFE,E0DD sequence delimiter followed by four
    // zero bytes.
    long curPos = getFilePointer();
    while (true==skipTag(0xFFFE, 0xE0DD)) {
      if (true==readTag(0, 0)) {
        return(true);
      }
    }
    seek(curPos);
    return(false);
  }

  /**
   * To read bytes as hex string(not for retrieving value).
   * 
   * @param length bytes of the data to be read from stream.
   * @return a hex representation for the stream data.
   */

  public String readByteAsHexString(final int length) throws IOException {
    // Makes one read call and throws only at end of stream. Every buffer byte is printed as two
    // lowercase, zero-padded hex digits, so bytes 0x0A 0xFF give "0aff" and the output always has
    // 2*length digits.
    byte[] buffer = new byte[length];
    int actual = 0;
    try {
      actual = read(buffer, 0, length);
    }
    catch (IOException e) {
      throw new DicomIOException("Need read " + length + "bytes. Actually read "
                                + actual + " bytes.", e);
    }
    if (actual < 0) {
      throw new EOFException("EOF occurs when reading string");
    }
    StringBuffer buf = new StringBuffer();

    for ( int i = 0; i < buffer.length; ++i) {
      String hex = Integer.toHexString(buffer[i] & 0xFF);
      if (hex.length() == 1) {
        buf.append("0" + hex);
      } 
      else {
        buf.append(hex);
      }
    }
    return buf.toString();
  }

  /**
   * handleError
   *
   * Reports the error, then moves the stream pointer past the damaged
   * area.
   *
   * @param    startPos        the start position of damaged area
   * @param    ignoredLength   number of bytes to leave alone
   * @param    ex              the exception
   * @param    code            return code
   * @throws  DicomException
   */

  public void handleError (final long startPos, 
                           final long ignoredLength,
                           Throwable ex, 
                           final int code) 
    throws DicomException {
    // After reporting the error, the stream is moved to startPos+ignoredLength so the caller
    // resumes after the damaged area. A negative start raises DicomException 53906 directly, since
    // the catch handles only IOException. A failing seek is wrapped as DicomException 53480.
    DicomException.handleException("Error occurs at read", ex, code, s_log);
    try {
      if (startPos < 0) {
        s_log.severe("Invalid offset");
        throw new DicomException("IO exception at read", 
                                 53906);
      }
      seek(startPos+ignoredLength);
      s_log.fine( new Lazy<String>() {
        public String force() {
          return(" Ignored exception <" + code + ">, stream reset to <" 
                 + (startPos+ignoredLength) + ">");
        }
      });
    }
    catch (IOException e) {
      s_log.severe("unrecoverable error at seek()");
      throw new DicomException("IO exception at read", e,
                               53480);
    }
  }

  public int getSeekLength() {
    return -1;
  }

  /**
   * Builds a SeekableInflaterInputStream over dis with ignoreHeader passed through, then wraps it
   * in a DicomSeekBufferInputStream. copySettings(dis) is called on that outer stream before it is
   * returned as a DicomInputStream.
   */
  public static DicomInputStream createInflaterInputStream(
                                   DicomInputStream dis, boolean ignoreHeader)
                                   throws IOException, DicomException{
    DicomSeekBufferInputStream inflaterInputStream;
    SeekableInflaterInputStream seekableInflaterInputStream =
                  new SeekableInflaterInputStream(dis, ignoreHeader);
    inflaterInputStream = new DicomSeekBufferInputStream((SeekableInputStream) seekableInflaterInputStream);
    inflaterInputStream.copySettings(dis);
    return inflaterInputStream;
  }
}
