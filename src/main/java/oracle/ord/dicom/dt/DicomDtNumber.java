/*
 * Holds a numeric value as a typed array in m_data, with m_type choosing the array kind (1 byte[],
 * 2 and 5 int[], 3 short[], 4 long[], 6 float[], 7 double[]) and m_defLength giving bytes per
 * value. Subclasses fill the array through the read helpers, which set m_data, m_count and m_valid
 * only after every value has been read. The getters check m_valid and cast m_data by m_type,
 * handing back the whole array or converting one element. merge appends another value of the same
 * m_dtType, and write streams the elements at m_type's width, then pads with zero bytes.
 */
package oracle.ord.dicom.dt;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.Lazy;

abstract class DicomDtNumber extends DicomDt
{
  /**
   * Starts invalid and empty. dtType is what merge and compareTo match against, type picks the
   * storage array used by every cast below, and defLength is the byte size of one value, used by
   * checkFixedLength and getByteLength.
   */
  DicomDtNumber(int dtType, int type, int defLength)
  {
    m_valid = false;
    m_data = null;
    m_count = 0;
    m_dtType = dtType;
    m_type = type;
    m_defLength = defLength;
  }

  /***************************************************************
   *                                                             *
   *                      Public Operations                      *
   *                                                             *
   ***************************************************************/

  @Override
  public boolean notEmpty()
  {
    // Reports m_valid, so an object that was never read, or whose last read failed before the
    // fields were set, counts as empty.
    return m_valid;
  }

  /**
   * Returns how many values fit in a byte length, or -1 if the length is not positive, is odd, or
   * is not a whole multiple of m_defLength. With m_defLength 4: 12 gives 3, 10 gives -1 because 2
   * * 4 is 8, and 7 gives -1 for being odd. The odd check applies whatever m_defLength is.
   */
  int checkFixedLength(int length) 
  {
    try
    { 
      if (length <= 0 || (length & 1) == 1)
        return -1;
      int count = length / m_defLength;
      if (length != count * m_defLength)
        return -1;
      return count;
    } catch (ArithmeticException ex) // m_defLength is zero
    {
      // Only a zero m_defLength can make the division throw, and that is reported as an assertion
      // rather than as bad input.
      throw new DicomAssertion(ex, 53592);
    }
  }

  @Override
  public void read(final DicomInputStream stream, final long length) throws DicomException
  {
    // Runs before the argument checks, so it applies even when a check below throws.
    invalidate();
    assertNotNull(stream);
    // Zero and negative lengths are rejected here, before the subclass reader sees them.
    if (length <= 0)
    {
      s_log.logp(Level.FINE, getDtClass(), "read(stream)", new Lazy<String>() { @Override public String force() { return "invalid length: " + length; } });
      throw new DicomException("invalid length", 53470);
    }
    checkMaxLength(length);
    // The long is narrowed to int only after checkMaxLength has seen the full value.
    read(stream, (int)length);
  }
  
  @Override
  abstract void read(DicomInputStream stream, int length) throws DicomException;
  
  /**
   * Reads exactly length raw bytes with no evenness or m_defLength check. A short read from
   * readFully is turned into an EOFException and reported with the same code as an IOException.
   * The fields are assigned only after the whole array is filled.
   */
  void readBytes(DicomInputStream stream, int length)
  {
    try
    {
      byte[] data = new byte[length];
      if (length != stream.readFully(data))
        throw new DicomRuntimeException(new EOFException(), 53480);
      m_data = data;
      m_count = length;
      m_valid = true;
    } catch (IOException ex)
    {
      s_log.logp(Level.FINE, getDtClass(), "read(String)", "IOException: ", ex);
      throw new DicomRuntimeException(ex, 53480);
    }
  }
  
  /**
   * Reads count values of two bytes each into an int[], so each stays unsigned: 0xFFFF is stored
   * as 65535. With m_defLength 2, a length of 6 gives 3 values.
   */
  void readUnsignedShorts(DicomInputStream stream, int length)
  {
    try
    {
      int count = checkFixedLength(length);
      if (count < 0)
      {
        s_log.logp(Level.FINE, getDtClass(), "read(stream)", new Lazy<String>() { @Override public String force() { return "invalid length: " + length; } });
        throw new DicomRuntimeException("invalid length", 53470);
      }
      int[] data = new int[count];
      for (int i = 0; i < count; i++)
        data[i] = stream.readUnsignedShort();
      m_data = data;
      m_count = count;
      m_valid = true;
    } catch (ArrayIndexOutOfBoundsException ex)
    {
      // An index overrun in the loop means count and the array disagree, so it is reported as an
      // internal assertion.
      throw new DicomAssertion(ex, 53592);
    } catch (IOException ex)
    {
      throw new DicomRuntimeException(ex, 53480);
    }
  }

  /**
   * Same flow as readUnsignedShorts, but each value is a full int from readInt, so the value count
   * comes from m_defLength, typically 4 bytes per value.
   */
  void readInts(DicomInputStream stream, int length)
  {
    try
    {
      int count = checkFixedLength(length);
      if (count < 0)
      {
        s_log.logp(Level.FINE, getDtClass(), "read(stream)", new Lazy<String>() { @Override public String force() { return "invalid length: " + length; } });
        throw new DicomRuntimeException("invalid length", 53470);
      }
      int[] data = new int[count];

      for (int i = 0; i < count; i++)
        data[i] = stream.readInt();
      m_data = data;
      m_count = count;
      m_valid = true;
    } catch (ArrayIndexOutOfBoundsException ex)
    {
      throw new DicomAssertion(ex, 53592);
    } catch (IOException ex)
    {
      s_log.logp(Level.FINE, getDtClass(), "read(stream)", "IOException: ", ex);
      throw new DicomRuntimeException(ex, 53480);
    }
  }
  
  /**
   * Parses one decimal int after trimming whitespace and accepts it only if min <= value <= max,
   * both ends inclusive. For example " 42 " with 0..100 stores [42], while 101 fails. An
   * out-of-range value and unparsable text both fail with code 53472, and a null dataIn throws
   * NullPointerException from trim.
   */
  void readInt(String dataIn, int min, int max)
  {
    try
    {
      int value = Integer.parseInt(dataIn.trim());
      if (value < min || value > max)
      {
        s_log.logp(Level.FINE, "DicomDtNumber", "readInt(String, min, max)", "value out of range");
        throw new DicomRuntimeException(new NumberFormatException(), 53472);
      }
      m_data = new int[] {value};
      m_count = 1;
      m_valid = true;
    } catch (NumberFormatException ex)
    {
      throw new DicomRuntimeException(ex, 53472);
    }
  }

  /**
   * Reads count floats from the stream, with the count from checkFixedLength. As in the other
   * readers, the fields change only after the loop ends.
   */
  void readFloats(DicomInputStream stream, int length) throws DicomException
  {
    try
    {
      int count = checkFixedLength(length);
      if (count < 0)
        throw new DicomRuntimeException("invalid length", 53472);
      float[] data = new float[count];
      for (int i = 0; i < count; i++)
        data[i] = stream.readFloat();
      m_data = data;
      m_count = count;
      m_valid = true;
    } catch (ArrayIndexOutOfBoundsException ex)
    {
      throw new DicomAssertion(ex, 53592);
    } catch (IOException ex)
    {
      s_log.logp(Level.FINE, "DicomDtNumber", "readFloats", "IOException: ", ex);
      throw new DicomRuntimeException(ex, 53480);
    }
  }

  /**
   * Stores exactly one float. Float.parseFloat also accepts forms such as "NaN" and "Infinity". A
   * parse failure is a checked DicomException here, not the runtime exception readInt throws.
   */
  void readFloat(String dataIn) throws DicomException
  {
    try
    {
      float value = Float.parseFloat(dataIn.trim());
      m_data = new float[] {value};
      m_count = 1;
      m_valid = true;
    } catch (NumberFormatException ex)
    {
      throw new DicomException(ex, 53472);
    }
  }

  /**
   * Case-sensitive match: "big" gives 1 and "little" gives 0, the byteOrder values
   * makeUnsignedShort expects. Any other text, even "Big", throws.
   */
  int endianToByteOrder(String endian) throws DicomException
  {
    assertNotNull(endian);
    if (endian.equals("big"))
      return 1;
    else if (endian.equals("little"))
      return 0;
    else
      throw new DicomException("invalid endian attribute",
          53472);
  }

  /**
   * With byteOrder 0, byte2 is the high byte: (0x34, 0x12, 0) gives 0x1234. Any other byteOrder
   * makes byte1 high, giving 0x3412. Both arguments must be in 0..255, since a sign-extended byte
   * would set upper bits through the OR.
   */
  int makeUnsignedShort(int byte1, int byte2, int byteOrder)
  {
    if (byteOrder == 0) // little endian
      return (byte2 << 8) | byte1;
    else
      return (byte1 << 8) | byte2;
  }

  /***************************************************************
   *                                                             *
   *                  Operations for number types              *
   *                                                             *
   ***************************************************************/

  @Override
  public byte[] getAsBytes()
  {
    assertValid("getAsBytes");
    // Each typed getter returns the stored array itself, not a copy, so changes made by the caller
    // show in this object. A mismatched m_type is wrapped as a ClassCastException.
    if (m_type == 1)
      return (byte[])m_data;
    else
      throw new DicomRuntimeException(new ClassCastException(),
          53596);
  }

  @Override
  public short[] getAsShorts()
  {
    assertValid("getAsShorts");
    if (m_type == 3)
      return (short[])m_data;
    else
      throw new DicomRuntimeException(new ClassCastException(),
          53596);
  }

  @Override
  public int[] getAsInts()
  {
    assertValid("getAsInts");
    // Both int[] kinds, 2 and 5, are returned as they are stored, without the 16-bit masking
    // getAsInt applies to type 2.
    if (m_type == 2 || m_type == 5)
      return (int[])m_data;
    else
      throw new DicomRuntimeException(new ClassCastException(),
          53596);
  }

  @Override
  public long[] getAsLongs()
  {
    assertValid("getAsLongs");
    if (m_type == 4)
      return (long[])m_data;
    else
      throw new DicomRuntimeException(new ClassCastException(),
          53596);
  }

  @Override
  public float[] getAsFloats()
  {
    assertValid("getAsFloats");
    if (m_type == 6)
      return (float[])m_data;
    else
      throw new DicomRuntimeException(new ClassCastException(),
          53596);
  }

  @Override
  public double[] getAsDoubles()
  {
    assertValid("getAsDoubles");
    if (m_type == 7)
      return (double[])m_data;
    else
      throw new DicomRuntimeException(new ClassCastException(),
          53596);
  }

  @Override
  public String[] getAsStrings()
  {
    try
    {
      assertValid("getAsStrings");
      // The count comes from getNumEntry, not from m_count. A byte[] value (type 1) has no case
      // here, so it reaches the default branch and throws.
      int count = getNumEntry();
      String[] values = new String[count];
      for (int i = 0; i < count; i++)
      {
        switch (m_type)
        {
        case 2:
          values[i] = Integer.toString(((int[])m_data)[i]);
          break;
        case 3:
          values[i] = Short.toString(((short[])m_data)[i]);
          break;
        case 5:
          values[i] = Integer.toString(((int[])m_data)[i]);
          break;
        case 4:
          values[i] = Long.toString(((long[])m_data)[i]);
          break;
        case 6:
          values[i] = Float.toString(((float[])m_data)[i]);
          break;
        case 7:
          values[i] = Double.toString(((double[])m_data)[i]);
          break;
        default:
          s_log.logp(Level.FINE, getDtClass(), "getAsStrings", "dt cast error");
          throw new DicomAssertion(new ClassCastException(),
              53599);
        }
      }
      return values;
    } catch (ClassCastException ex)
    {
      // A cast that disagrees with m_type, or an index past the array, becomes an assertion
      // instead of escaping as a plain Java exception.
      throw new DicomAssertion(ex, 53592);
    } catch (ArrayIndexOutOfBoundsException ex)
    {
      throw new DicomAssertion(ex, 53592);
    }
  }

  @Override
  public int getAsInt(int index)
  {
    assertValid("getAsInt");
    assertIndex(0, m_count - 1, index, "getAsInt");
    switch (m_type)
    {
    case 1:
      // A byte is masked to 0..255, so (byte)-1 gives 255.
      return ((byte[])m_data)[index] & 0x000000FF;
    case 3:
      // A short is sign-extended, so -2 stays -2.
      return ((short[])m_data)[index];
    case 2: 
      // Only the low 16 bits are kept, so 0x12345 gives 0x2345.
      return ((int[])m_data)[index] & 0x0000FFFF;
    case 5: 
      return ((int[])m_data)[index];
    default:
      s_log.logp(Level.FINE, getDtClass(), "getAsInt", "dt cast error");
      throw new DicomAssertion(new ClassCastException(), 53599);
    }
  }

  @Override
  public long getAsLong(int index)
  {
    assertValid("getAsLong");
    assertIndex(0, m_count - 1, index, "getAsLong");
    switch (m_type)
    {
    case 1:
      return ((byte[])m_data)[index] & 0x000000FF;
    case 3:
      return ((short[])m_data)[index];
    case 2: 
      return ((int[])m_data)[index] & 0x0000FFFF;
    case 5: 
      return ((int[])m_data)[index];
    case 4:
      // A long is returned whole. getAsInt has no case for type 4, so it throws for long[] values.
      return ((long[])m_data)[index];
    default:
      s_log.logp(Level.FINE, getDtClass(), "getAsLong", "dt cast error");
      throw new DicomAssertion(new ClassCastException(), 53599);
    }
  }

  @Override
  public float getAsFloat(int index)
  {
    assertValid("getAsFloat");
    assertIndex(0, m_count - 1, index, "getAsFloat");
    switch (m_type)
    {
    case 1:
      return ((byte[])m_data)[index] & 0x000000FF;
    case 3:
      return ((short[])m_data)[index];
    case 2: 
      return ((int[])m_data)[index] & 0x0000FFFF;
    case 5: 
      return ((int[])m_data)[index];
    case 4:
      return ((long[])m_data)[index];
    case 6:
      return ((float[])m_data)[index];
    case 7:
      // The double is narrowed to float, which loses precision, and values beyond the float range
      // become infinity.
      return (float)((double[])m_data)[index];
    default:
      s_log.logp(Level.FINE, getDtClass(), "getAsFloat", "dt cast error");
      throw new DicomAssertion(new ClassCastException(), 53599);
    }
  }

  @Override
  public double getAsDouble(int index)
  {
    assertValid("getAsDouble");
    assertIndex(0, m_count - 1, index, "getAsDouble");
    switch (m_type)
    {
    case 1:
      return ((byte[])m_data)[index] & 0x000000FF;
    case 3:
      return ((short[])m_data)[index];
    case 2: 
      return ((int[])m_data)[index] & 0x0000FFFF;
    case 5: 
      return ((int[])m_data)[index];
    case 4:
      return ((long[])m_data)[index];
    case 6:
      return ((float[])m_data)[index];
    case 7:
      return ((double[])m_data)[index];
    default:
      s_log.logp(Level.FINE, getDtClass(), "getAsDouble", "dt cast error");
      throw new DicomAssertion(new ClassCastException(), 53599);
    }
  }

  @Override
  public String getAsString(int index)
  {
    try
    {
      assertValid("getAsString");
      assertIndex(0, m_count - 1, index, "getAsString");
      switch (m_type)
      {
      case 2:
        return Integer.toString(((int[])m_data)[index]);

      case 3:
        return Short.toString(((short[])m_data)[index]);

      case 5:
        return Integer.toString(((int[])m_data)[index]);

      case 4:
        return Long.toString(((long[])m_data)[index]);

      case 6:
        return Float.toString(((float[])m_data)[index]);

      case 7:
        return Double.toString(((double[])m_data)[index]);

      default:
        s_log.logp(Level.FINE, getDtClass(), "getAsString", "dt cast error");
        throw new DicomAssertion(new ClassCastException(),
            53599);
      }
    } catch (ClassCastException ex)
    {
      throw new DicomAssertion(ex, 53592);
    } catch (ArrayIndexOutOfBoundsException ex)
    {
      throw new DicomAssertion(ex, 53592);
    }
  }

  @Override
  public int getByteLength(DicomOutputStream os) throws DicomException
  {
    assertValid("getByteLength");
    // Bytes are computed from the count, not from the stored array: 3 floats times 4 gives 12.
    return m_count * m_defLength;
  }

  @Override
  public boolean merge(DicomDt dt)
  {
    try
    {
      // Returns false and changes nothing unless both values are valid and share m_dtType. The
      // other value's array is fetched through its typed getter, and the two arrays are
      // concatenated into a new one: [1, 2] merged with [3] gives [1, 2, 3] and an m_count of 3.
      if (m_valid && dt.isValid() && m_dtType == dt.getDtType())
      {
        switch (m_type)
        {
        case 1:
          byte[] byteList = (byte[])m_data;
          byte[] byteResult = dt.getAsBytes();
          int byteCount = byteList.length + byteResult.length;
          byte[] newByteList = new byte[byteCount];
          int i = 0;
          for (i = 0; i < byteList.length; i++)
            newByteList[i] = byteList[i];
          for (int j = 0; j < byteResult.length; j++)
            newByteList[i + j] = byteResult[j];
          m_count = byteCount;
          m_data = newByteList;
          break;
        case 3:
          short[] shortList = (short[])m_data;
          short[] shortResult = dt.getAsShorts();
          int shortCount = shortList.length + shortResult.length;
          short[] newShortList = new short[shortCount];
          int l = 0;
          for (l = 0; l < shortList.length; l++)
            newShortList[l] = shortList[l];
          for (int j = 0; j < shortResult.length; j++)
            newShortList[l + j] = shortResult[j];
          m_count = shortCount;
          m_data = newShortList;
          break;
        case 2:
        case 5: 
          int[] intList = (int[])m_data;
          int[] intResult = dt.getAsInts();
          int intCount = intList.length + intResult.length;
          int[] newIntList = new int[intCount];
          int m = 0;
          for (m = 0; m < intList.length; m++)
            newIntList[m] = intList[m];
          for (int j = 0; j < intResult.length; j++)
            newIntList[m + j] = intResult[j];
          m_count = intCount;
          m_data = newIntList;
          break;
        case 4:
          long[] uLongList = (long[])m_data;
          long[] uLongResult = dt.getAsLongs();
          int longCount = uLongList.length + uLongResult.length;
          long[] newLongList = new long[longCount];
          int k = 0;
          for (k = 0; k < uLongList.length; k++)
            newLongList[k] = uLongList[k];
          for (int j = 0; j < uLongResult.length; j++)
            newLongList[k + j] = uLongResult[j];
          m_count = longCount;
          m_data = newLongList;
          break;
        case 6:
          float[] floatList = (float[])m_data;
          float[] floatResult = dt.getAsFloats();
          int floatCount = floatList.length + floatResult.length;
          float[] newFloatList = new float[floatCount];
          int n = 0;
          for (n = 0; n < floatList.length; n++)
            newFloatList[n] = floatList[n];
          for (int j = 0; j < floatResult.length; j++)
            newFloatList[n + j] = floatResult[j];
          m_count = floatCount;
          m_data = newFloatList;
          break;
        case 7:
          double[] doubleList = (double[])m_data;
          double[] doubleResult = dt.getAsDoubles();
          int doubleCount = doubleList.length + doubleResult.length;
          double[] newDoubleList = new double[doubleCount];
          int o = 0;
          for (o = 0; o < doubleList.length; o++)
            newDoubleList[o] = doubleList[o];
          for (int j = 0; j < doubleResult.length; j++)
            newDoubleList[o + j] = doubleResult[j];
          m_count = doubleCount;
          m_data = newDoubleList;
          break;
        default:
          s_log.logp(Level.FINE, getDtClass(), "merge", new Lazy<String>() { @Override public String force() { return "invalid type " + m_type; } });
          throw new DicomAssertion(53592);
        }
        return true;
      } else
        return false;
    } catch (ArrayIndexOutOfBoundsException ex)
    {
      throw new DicomAssertion(ex, 53592);
    } catch (ClassCastException ex)
    {
      throw new DicomAssertion(ex, 53592);
    }
  } 

  @Override
  public int compareTo(Object o)
  {
    assertNotNull(o);
    // A non-number argument fails at this cast with ClassCastException. Only single-valued DTs of
    // the same m_dtType are compared, and the result is always -1, 0 or 1.
    DicomDtNumber dt = (DicomDtNumber)o;
    if (m_dtType == dt.getDtType())
    {
      if (getNumEntry() == 1 && dt.getNumEntry() == 1)
      {
        switch (m_type)
        {
        case 3:
        case 2: 
        case 5: 
          return Integer.signum(Integer.compare(getAsInt(0), dt.getAsInt(0)));
        case 4:
          return Long.signum(getAsLong(0) - dt.getAsLong(0));
        case 6:
          // Float.compare and Double.compare order NaN above every other value and -0.0 below 0.0,
          // so the ordering is total.
          return Integer.signum(Float.compare(getAsFloat(0), dt.getAsFloat(0)));
        case 7:
          return Integer.signum(Double.compare(getAsDouble(0), dt.getAsDouble(0)));
        default:
          throw new DicomAssertion("can't compare number types",
              53592);
        }
      } else
        throw new DicomAssertion("comparing non-scalar DTs",
            53592);
    } else
      throw new DicomAssertion("comparing mismatched DTs",
          new ClassCastException(), 53592);
  }

  @Override
  public int write(DicomOutputStream os, final int paddedLength)
      throws DicomException
  {
    assertNotNull(os);
    assertValid("write");
    try
    {
      // length counts bytes written: 2 per short or unsigned short, 4 per int, unsigned int or
      // float, and 8 per double.
      int length = 0;
      switch (m_type)
      {
      case 1:
        byte[] bytes = getAsBytes();
        os.write(bytes, 0, bytes.length);
        length = bytes.length;
        break;
      case 3:
        short[] shorts = getAsShorts();
        int i = 0;
        for (i = 0; i < shorts.length; i++)
          os.writeShort(shorts[i]);
        length = i*2;
        break;
      case 2: 
        int[] uints = getAsInts();
        int j = 0;
        for (j = 0; j < uints.length; j++)
          os.writeUnsignedShort(uints[j]);
        length = j*2;
        break;
      case 5: 
        int[] ints = getAsInts();
        int k = 0;
        for (k = 0; k < ints.length; k++)
          os.writeInt(ints[k]);
        length = k*4;
        break;
      case 4: 
        long[] ulongs = getAsLongs();
        int l = 0;
        for (l = 0; l < ulongs.length; l++)
          os.writeUnsignedInt(ulongs[l]);
        length = l*4;
        break;
      case 6:
        float[] floats = getAsFloats();
        int m = 0;
        for (m = 0; m < floats.length; m++)
          os.writeFloat(floats[m]);
        length = m*4;
        break;
      case 7: 
        double[] doubles = getAsDoubles();
        int n = 0;
        for (n = 0; n < doubles.length; n++)
          os.writeDouble(doubles[n]);
        length = n*8;
        break;
      default:
        throw new DicomAssertion("wrong code path to write this number type", 53592);
      }
      // pad the odd as needed
      int padding = paddedLength - length;
      if (padding > 0)
        os.write(new byte[padding]);
      return paddedLength;
    } catch (IOException ex)
    {
      throw new DicomException(ex, 53482);
    }
  }

  @Override
  void writeToXML(DicomPrintWriter os, int index) throws DicomException
  {
    // Writes the single element at index as text through getAsString, so any type getAsString
    // rejects fails here too.
    String value = getAsString(index);
    os.printTextValue(value, false);
  }
}
