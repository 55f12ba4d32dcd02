package oracle.ord.dicom.dt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.DicomCalendar;
import oracle.ord.dicom.util.Lazy;

/**
  Package-private abstract class for string data.
  This class contains common functionality for string data.
 */
 abstract class DicomDtString extends DicomDt
{
  /**
    Initialize the new attributes and assign the parameters to the same
    named fields.
    @param dtType the data type code.
    @param defLength the default maximum length of a single value.
   */
  DicomDtString(int dtType, int defLength)
  {
    m_valid = false;
    m_count = 0;
    m_data = null;
    m_dtType = dtType;
    m_type = 8;
    m_defLength = defLength;
  }

  /**
    Check if this String data type contains non-empty values.

    @return boolean whether this data item is not empty
   */
  public boolean notEmpty()
  {
    if (!m_valid)
    {
      return false;
    }
    else
    {
      boolean empty = true;
      for (int i = 0; i < m_count && empty; i++)
      {
        String a_string = getAsString(i);
        if (a_string.length() > 0)
        {
          empty = false;
        }
      }
      return !empty;
    }
  }

  /**
    Derived classes check each value string for their
    definition.

    @param aValue  single value string
    @return aValue  non changed return from aValue.
    @exception DicomException validation error
   */
  String checkValue(String aValue)
    throws DicomException
  {
    return aValue;
  }

  /**
    Check if the length of a string is <= m_defLength.
   */
  void checkDefaultLength(int len)
  {
    if (len > m_defLength)
    {
      s_log.logp(Level.FINEST, getDtClass(), "checkDefaultLength",
        "length > default");
      DicomException.handleRuntimeException("invalid length", 53452,
        s_log);
    }
  }

  /**
    Check if len == fixedLen.

    @param len the actual length
    @param fixedLen the expected length.
    @exception DicomException the lengths are different.
   */
  void checkFixedLength(int len, int fixedLen)
    throws DicomException
  {
    if (len != fixedLen)
    {
      s_log.logp(Level.FINEST, getDtClass(), "checkFixedLength",
        "length != fixed");
      throw new DicomException("invalid length", 53478);
    }
  }

  /**
    Check aValue as a ST value - string with trailing spaces removed.

    @param aValue The value String to check. Trailing spaces
                  are removed.
    @return the modified value String.
    @exception DicomException a character is not allowed.
   */
  String checkTextValue(String aValue)
    throws DicomException
  {
    try
    {
      // truncate trailing spaces
      int len = aValue.length();
      while (0 < len && ' ' == aValue.charAt(len - 1))
      {
        len--;
      }

      // accept printable characters, CR and LF
      for (int i = 0; i < len; i++)
      {
        char value = aValue.charAt(i);

        if (!(value >= 0x20 && value <= 0xD7FF ||
              value < 0x20 && (value == '\n' || value == '\r') ||
              value >= 0xE000 && value <= 0xFFFD))
        {
          throw new DicomException("illegal character", 53476);
        }
      }

      return aValue.substring(0, len);
    }

    catch (IndexOutOfBoundsException e)
    {
      s_log.logp(Level.FINEST, getDtClass(), "checkTextValue",
        "IndexOutOfBoundsException: ", e);
      throw new DicomAssertion(e, 53592);
    }

  }

  /**
    Read the DT value from the input stream.

    @param in DicomInputStream
    @param length the length of the value read from the stream.
    @exception DicomException invalid length if length is negative.
   */
  public void read(DicomInputStream in, long length)
    throws DicomException
  {
    invalidate();

    assertNotNull(in);
    if (0 > length)
    {
      final long llen = length;
      s_log.logp(Level.FINE, getDtClass(), "read(stream)",
        new Lazy<String>()
        {
          @Override
          public String force()
          {
            return "invalid length: " + llen;
          }
        }
        );
      throw new DicomException("invalid length", 53470);
    }

    checkMaxLength(length);
    read(in, (int) length);
  }

  /**
    Read the DT value from the input stream. Sub class must override this
    method.

    @param in DicomInputStream.
    @param length the length of the value read from the stream.
    @exception DicomException invalid value.
   */
   abstract void read(DicomInputStream in, int length)
     throws DicomException;

  /**
    Read a string of length length and check it with checkValue.
    @param in DataInputStream.
    @param length the length of the string.
    @return a String
    @exception DicomException invalid value.
    @exception DicomRuntime an IOException.
   */
  String readTextString(DicomInputStream in, int length)
    throws DicomException
  {
    try
    {
      String strValue = in.readStringExtended(length);
      return checkValue(strValue);
    }
    catch (IOException e)
    {
      s_log.logp(Level.FINEST, getDtClass(), "readTextString", "IOException: ",
        e);
      throw new DicomRuntimeException(e, 53480);
    }
  }

  String checkStringValue(String aValue)
    throws DicomException
  {
    try
    {
      // truncate leading spaces
      int begin = 0;
      int end = aValue.length();
      while (begin < end && aValue.charAt(begin) <= ' ')
      {
        begin++;
      }

      // truncate trailing spaces 
      while (begin < end && aValue.charAt(end - 1) <= ' ')
      {
        end--;
      }

      checkDefaultLength(end - begin);

      // Check characters in the value
      for (int i = begin; i < end; i++)
      {
        char value = aValue.charAt(i);

        if (!(value >= 0x20 && value <= 0xD7FF && value != 0x5C ||
              value >= 0xE000 && value <= 0xFFFD ))
        {
          throw new DicomException("illegal character", 53476);
        }
      }

      return aValue.substring(begin, end);
    }

    catch (IndexOutOfBoundsException e)
    {
      s_log.logp(Level.FINEST, getDtClass(), "checkStringValue",
        "IndexOutOfBoundsException: ", e);
      throw new DicomAssertion(e, 53592);
    }

  }

  /**
    Read a string of length length and split it into backslash separated
    values, each checked with checkValue.
    @param in DataInputStream.
    @param length the length of the string.
    @return a String
    @exception DicomException invalid value.
    @exception DicomRuntime an IOException.
   */
  String[] readStringsExtended(DicomInputStream in, int length)
    throws DicomException
  {
    try
    {
      String strVal = in.readStringExtended(length);
      String[] items = strVal.split("\\\\", -1);

      // attribute item may end with null instead of space
      int lastItem; // -1 if no last item
      if (0 == (lastItem = items.length - 1))
      {
        lastItem = -1;
      }

      // check each item
      for (int i = 0; i < items.length; i++)
      {
        if (i != lastItem)
        {
          checkDefaultLength(items[i].length());
        }
        else
        {
          checkDefaultLength(items[i].length() - 1);
        }
        items[i] = checkValue(items[i]);
      }

      return items;
    }
    catch (IOException e)
    {
      s_log.logp(Level.FINEST, getDtClass(), "readStringsExtended", e.toString());
      throw new DicomRuntimeException(e, 53480);
    }

  }

  /**
    Return the value as a String array.

    @return the String array.
   */
  public String[] getAsStrings()
  {
    assertValid("getAsStrings");

    String[] aStrings = new String[m_count];
    for (int i = 0; i < m_count; i++)
    {
      aStrings[i] = getAsString(i);
    }

    return aStrings;
  }

  /**
    Return the value at idx.
    @param idx the index.
    @return the value as a String.
   */
  public String getAsString(int idx)
  {
    assertValid("getAsString");
    assertIndex(0, m_count - 1, idx, "getAsString");
    String aStrings = ((String[]) m_data)[idx];

    if (aStrings.length() > m_defLength) 
    {
      DicomException.handleRuntimeException(" XML element value length longer than XSD allowed length", 53452, 
        s_log);
      aStrings = aStrings.substring(0, m_defLength);
    }

    return aStrings;
  }

  /**
    Merge two values of the same VR. Specifically, for two ATs dt1 and dt2,
    dt1 will appear before dt2 in the merged ATs.
    @param dt the DICOM data type.
    @return whether the two are compatible and can be merged.
   */
  public boolean merge(DicomDt dt)
  {
    try
    {
      if (!m_valid || !dt.isValid() ||  m_dtType != dt.getDtType())
      {
        return false;
      }

      String[] thisValues = getAsStrings();
      String[] dtValues = dt.getAsStrings();
      String[] newValues = new String[thisValues.length + dtValues.length];
      System.arraycopy(thisValues, 0, newValues, 0, thisValues.length);
      System.arraycopy(dtValues, 0, newValues, thisValues.length,
        dtValues.length);
      m_count = newValues.length;
      m_data = newValues;
      return true;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new DicomAssertion(e, 53592);
    }
  }

  /**
    Return the value as an array of bytes. A DicomRunTimeException is thrown.
    Sub class must override.
   */
  public byte[] getAsBytes()
  {
    throw new DicomRuntimeException(new ClassCastException(),
      53596);
  }

  /**
    Return the value as an array of short values. A DicomRunTimeException is
    thrown. Sub class must override.

    @return the array of short values.
    @exception DicomRuntimeException casting error.
   */
  public short[] getAsShorts()
  {
    throw new DicomRuntimeException(new ClassCastException(),
      53596);
  }

  /**
    Returns the value at index as an int. Sub class must override.

    @param index the index
    @return the int value
    @exception DicomAssertion casting error.
   */
  public int getAsInt(int index)
  {
    throw new DicomAssertion(new ClassCastException(),
      53599);
  }

  /**
    Return the value as an array of int values. A DicomRunTimeException is
    thrown. Sub class must override.

    @return the array of int values
    @exception DicomRuntimeException casting error.
   */
  public int[] getAsInts()
  {
    throw new DicomRuntimeException(new ClassCastException(),
      53596);
  }

  /**
    Returns the value at index as a long. Sub class must override.

    @param index the index
    @return the long value
    @exception DicomAssertion casting error.
   */
  public long getAsLong(int index)
  {
    throw new DicomAssertion(new ClassCastException(),
      53599);
  }

  /**
    Return the value as an array of long values. A DicomRunTimeException is
    thrown. Sub class must override.

    @return the array of long values
    @exception DicomRuntimeException casting error.
   */
  public long[] getAsLongs()
  {
    throw new DicomRuntimeException(new ClassCastException(),
      53596);
  }

  /**
    Returns the value at index as a float. Sub class must override.

    @param index the index
    @return the float value
    @exception DicomAssertion casting error.
   */
  public float getAsFloat(int index)
  {
    throw new DicomAssertion(new ClassCastException(),
      53599);
  }

  /**
    Return the value as an array of float values. A DicomRunTimeException is
    thrown. Sub class must override.

    @return the array of float values
    @exception DicomRuntimeException casting error.
   */
  public float[] getAsFloats()
  {
    throw new DicomRuntimeException(new ClassCastException(),
      53596);
  }

  /**
    Returns the value at index as a double. Sub class must override.

    @param index the index
    @return the double value
    @exception DicomAssertion casting error.
   */
  public double getAsDouble(int index)
  {
    throw new DicomAssertion(new ClassCastException(),
      53599);
  }

  /**
    Return the value as an array of double values. A DicomRunTimeException is
    thrown. Sub class must override.

    @return the array of double values
    @exception DicomRuntimeException casting error.
   */
  public double[] getAsDoubles()
  {
    throw new DicomRuntimeException(new ClassCastException(),
      53596);
  }

  /**
    Compare this object with o. Both objects must be DtString.

    @param o an object that is assigned to the same class as this object.

    @return the sign of the comparison of the two single values.
    @exception DicomAssertion if o is not of the same class.
   */
  public int compareTo(Object o)
  {
    assertNotNull(o);

    DicomDtString dt = (DicomDtString) o;
    if (getDtType() != dt.getDtType())
    {
      throw new DicomAssertion(new ClassCastException(),
        53592);
    }

    if (getNumEntry() == 1 && dt.getNumEntry() == 1)
    {
      return Integer.signum(getAsString(0).compareTo(dt.getAsString(0)));
    }
    else
    {
      throw new DicomAssertion("comparing non-scalar DTs",
        53592);
    }
  }

  /**
    Get the Java charset for this data type.

    @param out the stream
    @return a java charset
   */
  private String getJavaCharset(DicomOutputStream out)
  {
    switch (m_dtType)
    {
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 22:
      case 23:
        return "US-ASCII";

      case 11:
      case 12:
      case 16:
      case 17:
      case 21:
      case 27:
        return out.getReplacementCharset();

      default:
        throw new DicomAssertion("invalid dtType for DtString",
          53592);
    }
  }

  /**
    Write this object without the header information to the stream. This
    function only needs to take care its data and setting m_data.

    @param out the output stream for the implicit/explicit little endian.
    @param pad_length the length to write
    @return the actual number of bytes written
    @exception DicomException encoding or I/O error.
   */
  public int write(DicomOutputStream out, int pad_length)
    throws DicomException
  {

    assertNotNull(out);
    assertValid("write");

    if (pad_length < 0)
    {
      throw new DicomAssertion ("negative length to write",
          53599);
    }

    if (0 != pad_length)
    {
      try
      {
        // write this attribute
        String dataStr = concatAll();
        byte[] dataBytes = dataStr.getBytes(getJavaCharset(out));
        int aLen = pad_length < dataBytes.length ? pad_length :
          dataBytes.length;

        out.write(dataBytes, 0, aLen);

        // pad data; an odd requested length gets one extra pad byte
        int padLen = pad_length - aLen;
        if (1 == (pad_length & 1))
        {
          padLen++;
        }

        if (0 < padLen)
        {
          // pad with spaces, except for data type 23 which pads with zeros
          byte[] padData = new byte[padLen];
          if (m_dtType != 23)
          {
            Arrays.fill(padData, (byte) 0x20);
          }
          out.write(padData);
        }

        return aLen + padLen;
      } 
      catch (UnsupportedEncodingException e)
      {
        throw new DicomException(e, 53482);
      }
      catch (IOException e)
      {
        throw new DicomException(e, 53482);
      }
    }
    else
    {
      return 0;
    }
  }

  /**
    Get the byte length of this value.

    @param out the stream
    @return the byte length
    @exception DicomException the proper charset cannot be found
   */
  public int getByteLength(DicomOutputStream out)
    throws DicomException
  {
    try
    {
      assertValid("getByteLength");
      byte[] dataBytes = concatAll().getBytes(getJavaCharset(out));
      return dataBytes.length;
    }
    catch (UnsupportedEncodingException e)
    {
      throw new DicomException(e, 53482);
    }
  }

  /**
    Concatenate multiple strings into one string separated by a back slash.

    @return the concatenated strings
    */
  private String concatAll()
  {
    String[] strings = getAsStrings();
    String dataStr = new String();
    for (int i = 0; i < strings.length; i++)
    {
      if (i > 0)
      {
        dataStr += "\\";
      }

      dataStr += strings[i];
    }

    return dataStr;
  }

  int parseDA(java.util.Calendar cal, String value, char datesep)
  {
    /* parse date */
    int pCount = 0;
    int dlen = value.length();

    /* year */
    if (pCount + 3 < dlen)
    {
      int pos = pCount;
      pCount += 4;
      cal.set(java.util.Calendar.YEAR, 
        Integer.parseInt(value.substring(pos, pCount)));

      /* month */
      if (pCount < dlen)
      {
        char c = value.charAt(pCount);
        if (!Character.isDigit(c))
        {
          if (c == datesep)
          {
            pCount++;
          }
        }

        if (pCount + 1 < dlen)
        {
          pos = pCount;
          pCount += 2;
          
          
          cal.set(java.util.Calendar.MONTH, 
            Integer.parseInt(value.substring(pos, pCount)) - 1);

          /* day */
          if (pCount < dlen)
          {
            char c2 = value.charAt(pCount);
            if (!Character.isDigit(value.charAt(pCount)))
            {
              if (c2 == datesep)
              {
                pCount++;
              }
            }

            if (pCount + 1 < dlen)
            {
              pos = pCount;
              pCount += 2;
              cal.set(java.util.Calendar.DATE, 
                Integer.parseInt(value.substring(pos, pCount)));
            }
          }
        }
      }
    }

    return pCount;
  }

  void formatDA(java.util.Calendar cal, StringBuilder sb)
  {
    int year = cal.get(java.util.Calendar.YEAR);
    int month = cal.get(java.util.Calendar.MONTH);
    int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
    month++;

    /* write the value */

    /* Check to see if "year" is 4 digits. If not pad with 0's */
    if (year < 1000) sb.append("0");
    if (year < 100) sb.append("0");
    if (year < 10) sb.append("0");

    sb.append(year);
    if (month < 10) sb.append("0");
    sb.append(month);
    if (day < 10) sb.append("0");
    sb.append(day);
  }

  void formatTM(DicomCalendar cal, StringBuilder sb)
  {
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int min = cal.get(Calendar.MINUTE);
    int sec = cal.get(Calendar.SECOND);
    int ms = cal.getMicrosec();

    if (hour < 10)
    {
      sb.append("0");
    }

    sb.append(hour);

    if (min < 10)
    {
      sb.append("0");
    }

    sb.append(min);

    if (sec < 10)
    {
      sb.append("0");
    }

    sb.append(sec);

    sb.append(".");
    String str_ms = Integer.toString(ms);

    // left-pad the microseconds to six digits
    if (str_ms.length() < 6)
    {
      sb.append("000000".substring(str_ms.length()));
    }

    sb.append(str_ms);
  }

    int parseTM(DicomCalendar cal, String value, int start, int end, char colonDbl)
    {
        int pend = start;

        /* hhmmss.mmmmmm */
        if (pend + 1 < end)
        {
            int pos = pend;
            pend += 2;
            cal.set(Calendar.HOUR_OF_DAY,
                    Integer.parseInt(value.substring(pos, pend)));

            /* mm */
            if (pend < end)
            {
                char c = value.charAt(pend);
                if (!Character.isDigit(c))
                {
                    if (c == colonDbl)
                    {
                        pend++;
                    }       // continue if match colon
                }

                if (pend + 1 < end)
                {
                    pos = pend;
                    pend += 2;
                    cal.set(Calendar.MINUTE,
                            Integer.parseInt(value.substring(pos, pend)));

                    /* ss */
                    if (pend < end)
                    {
                        c = value.charAt(pend);
                        if (!Character.isDigit(c))
                        {
                            if (c == colonDbl)
                            {
                                pend++;
                            }     // continue if match colon
                        }

                        if (pend + 1 < end)
                        {
                            pos = pend;
                            pend += 2;
                            cal.set(Calendar.SECOND,
                                    Integer.parseInt(value.substring(pos, pend)));

                            /* .mmmmmm */
                            if (pend + 1 < end)
                            {
                                //consider fraction
                                if (value.charAt(pend) == '.')
                                {
                                    pos = pend++;
                                    int d3 = pend + 6 > end ? end : pend + 6;
                                    // validates that the fraction digits are numeric
                                    float f1 =
                                            Integer.parseInt(value.substring(pos + 1, d3));
                                    f1 = Float.parseFloat(value.substring(pos, d3));
                                    cal.setMicrosec(Math.round(f1 * 1e6f));
                                    pend = d3;
                                }
                            }
                        }
                    }
                }
            }
        }

        return pend;
    }

    void formatXmlDate(String s, StringBuilder sb)
  {
    sb.append(s.substring(0, 4)).append('-').
       append(s.substring(4, 6)).append('-').
       append(s.substring(6, 8));
  }

  void formatXmlTime(String s, int idx, StringBuilder sb)
  {
    sb.append(s.substring(idx, idx += 2)).append(':').
       append(s.substring(idx, idx += 2)).append(':').
       append(s.substring(idx));
  }

  void formatXmlDateTime(String s, StringBuilder sb)
  {
    formatXmlDate(s, sb);
    sb.append('T');
    formatXmlTime(s, 8, sb);
  }

}
