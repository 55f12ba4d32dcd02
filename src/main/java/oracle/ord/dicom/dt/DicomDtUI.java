/*
 * Holds unique identifier values as trimmed strings and answers questions about them by looking up
 * the first value in a UID document that all instances share. The document and the flag that turns
 * on strict syntax checks are static: the constructor loads them on first use, setDataModel
 * reloads them, and clearDataModel resets them so that the next construction reloads them. Values
 * come in through read from a stream, which splits on backslashes, or read from a string, which
 * keeps a single value, and both pass each value through checkValue. The lookup methods require a
 * valid value, and all but knownSop throw when the UID is not in the document.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomUidDef;
import oracle.ord.dicom.repos.DicomUidDoc;

/**
 * UID - the data type for unique identifiers.
 */
public class DicomDtUI extends DicomDtString
{
  /* deflated explicit VR little endian transfer syntax */
  public static final String  DEFLATED_LE_TS_UID = "1.2.840.10008.1.2.1.99";
  /* explicit VR little endian transfer syntax */
  public static final String  LE_TS_UID = "1.2.840.10008.1.2.1";     

  /**
   * Only its first character is used, as the separator between components in isValidUID.
   */
  private static final String UI_DELIMITER = ".";

  /* UID document and flag to check for invalid UIDs */
  private static DicomUidDoc s_uidDoc = null;
  /**
   * When false, checkValue skips isValidUID and accepts any value that passes the length check.
   */
  private static boolean     s_check_invalid_value = false;

  /**
  * Constructor
  */
  public DicomDtUI()
  {
    super(23, 64);
    // The shared state is loaded only while the document is unset, so after clearDataModel the
    // next new instance loads it again.
    if (s_uidDoc == null)
    {
      s_uidDoc = DicomContext.getContext().getUidDocument();
      // Strict checking is on exactly when exception 53472, the one checkValue throws, cannot be
      // ignored.
      s_check_invalid_value = !DicomException.canIgnoreException(53472);
    }
  }

  /** 
   * empty data model
   */
  public static void clearDataModel()
  {
    s_uidDoc = null;
    s_check_invalid_value = false;
  }

  /** 
   * set the data model
   */
  public static void setDataModel()
  {
    s_uidDoc = DicomContext.getContext().getUidDocument();
    s_check_invalid_value = !DicomException.canIgnoreException(53472);
  }

  /**
   * A function that validates a UId value.
   * @param uid_value uid value to be validated.
   * @return true if uid_value is a valid uid value, false otherwise.
   */
  public static boolean isValidUID(String uid_value) 
  {
    if (uid_value == null)
      throw new DicomAssertion(new NullPointerException(), 53592);
    int len = uid_value.length();
    if (len <= 0 || len > 64)
    {
      return false;
    }

    char prev, curr;
    int pos;
    boolean digit_found = false, valid = true, zero_start = false;
    // curr starts as the delimiter so that the first character is treated as the start of a
    // component, and the loop stops at the first invalid character.
    for (curr = UI_DELIMITER.charAt(0), pos = 0; valid && (pos < len); pos++)
    {
      prev = curr;
      curr = uid_value.charAt(pos);
      // A component must begin with a digit, and a leading '0' is remembered because such a
      // component may not go on: "01.2" fails at the '1' while "0.1" passes.
      if (prev == UI_DELIMITER.charAt(0))
      {
        if (!Character.isDigit(curr))
          valid = false;
        else if (curr == '0')
          zero_start = true;
        else
          zero_start = false;
        continue;
      }
      // After a leading zero, only the delimiter may follow.
      if (zero_start && curr != UI_DELIMITER.charAt(0))
      {
        valid = false;
        continue;
      }
      valid = (Character.isDigit(curr) || (curr == UI_DELIMITER.charAt(0)));
      // digit_found becomes true at the first delimiter that ends a component, so "12" fails for
      // having only one component while "1.2" passes.
      if (!digit_found)
        digit_found = (curr == UI_DELIMITER.charAt(0));
    }
    // A trailing delimiter is rejected, so "1.2." fails; two delimiters in a row fail earlier
    // because the second does not begin with a digit.
    return (valid && digit_found && (curr != UI_DELIMITER.charAt(0)));  
  }


  String checkValue(String str) throws DicomException
  {
    assertNotNull(str);

    // The trimmed string is what gets measured, validated and returned.
    str = str.trim();
    checkDefaultLength(str.length());

    if (s_check_invalid_value && !isValidUID(str))
    {
      throw new DicomException("invalid UID value", 53472);   
    }

    return str;    
  }

  /*
   * the default implementation 
   */
  void read(DicomInputStream stream, int length) throws DicomException
  {
    try
    {
      String str = stream.readStringDefault(length);
      // The limit of -1 keeps trailing empty strings, so "1.2\" gives two values and the second is
      // empty.
      String[] array = str.split("\\\\", -1);
      int last = array.length-1;
      // With a single value, last becomes -1 so that the full length of that value is checked.
      if (0==last)
      {
        last = -1; // will not match any index
      }
      for (int i=0; i<array.length; i++)
      {
        if (i != last)
        {
          checkDefaultLength(array[i].length());
        }
        else
        {
          // With several values, the last one is checked at one less than its length, so it may be
          // one character longer than the others.
          checkDefaultLength(array[i].length()-1);
        }
        // checkValue checks the trimmed length again and replaces the entry with its trimmed form.
        array[i] = checkValue(array[i]);
      }
      // The fields are set only after every value passes, so a failure leaves the earlier data in
      // place.
      m_data = array;
      m_count = array.length;
      m_valid = true;
    }
    catch (IOException e)
    {
      s_log.logp(Level.FINEST, getDtClass(), "read", "IOException: ", e);

      throw new DicomRuntimeException(e, 53480);
    }
  }
  
  /**
   * read the value from a string.
   * @param value the string representation.
   * @throws DicomException, if any errors occur.
   */  
  public void read(String value) throws DicomException
  {
    // Invalidating first means a value that fails checkValue leaves the object invalid instead of
    // holding old data.
    invalidate();
    assertNotNull(value);
    String v;

    // No splitting on backslashes happens here, so the whole string becomes one value.
    value = value.trim();
    v = checkValue(value);
    m_data = new String[]{v};
    m_count = 1;
    m_valid = true;
  }

  void writeToXML(DicomPrintWriter xmlpw, int pos) throws DicomException
  {
    xmlpw.printTextValue(getAsString(pos), false);
  }
  
  /**
  * checks if the SOP class UID is a well-known SOP
  */
  public boolean knownSop()
  {
    assertValid("knownSop");

    // Only the first value is looked up, and a null definition just means the UID is unknown, not
    // an error.
    DicomUidDef uiddef = s_uidDoc.getDicomUidDef(getAsString(0));

    return (null != uiddef);
  }

  /**
  * checks if the SOP class UID denotes image content
  */
  public boolean isImage()
  {
    assertValid("isImage");

    DicomUidDef uiddef = s_uidDoc.getDicomUidDef(getAsString(0));
    if (null == uiddef)
      throw new DicomRuntimeException("UIDDef not found", 53013);

    // The content type is compared only against 1.
    return (1 == uiddef.getContentType());
  }

  /**
  * checks if the UID is a transfer syntax UID
  */
  public boolean isTransferSyntaxUID()
  {
    assertValid("isTransferSyntaxUID");

    DicomUidDef uiddef = s_uidDoc.getDicomUidDef(getAsString(0));
                                                 
    if (null == uiddef)
      throw new DicomRuntimeException("UIDDef not found", 53013);
 
    return (1 == uiddef.getClassification());
  }

  /**
  * checks if the transfer syntax is compressed
  */
  public boolean isCompressed()
  {
    assertValid("isCompressed");
    
    DicomUidDef uiddef = s_uidDoc.getDicomUidDef(getAsString(0));

    if (null == uiddef)
      throw new DicomRuntimeException("UIDDef not found", 53013);

    return uiddef.isCompressed();
  }

  /**
  * returns the byte order of the transfer syntax (0 - Little Endian, 1 - Big Endian)
  */
  public int getByteOrder()
  {
    assertValid("getByteOrder");
    
    DicomUidDef uiddef = s_uidDoc.getDicomUidDef(getAsString(0));

    if (null == uiddef)
      throw new DicomRuntimeException("UIDDef not found", 53013);

    return (uiddef.isLE()) ? 0 : 1;
  }
  
  /**
  * returns the VR type of the transfer syntax (0 - Implicit VR, 1 - Explicit VR)
  */
  public int getVrType()
  {
    assertValid("getVrType");
    
    DicomUidDef uiddef = s_uidDoc.getDicomUidDef(getAsString(0));

    if (null == uiddef)
      throw new DicomRuntimeException("UIDDef not found", 53013);
 
    return (uiddef.isEVR()) ? 1 : 0;
  }
  
  /**
  * returns the codec value for the transfer syntax
  */
  public int getCompressionCodec()
  {
    try
    {
      assertValid("getCompressionCodec");
      
      int codec_type = 3000;
      String codec = getAsString(0);    
    
      // Switching on the length narrows the comparisons; any length other than 19, 22 or 23 gives
      // 3000.
      switch (codec.length())
      {
        case 19:
          if (codec.equals("1.2.840.10008.1.2.5"))
            return 3200;
          else if (codec.equals(LE_TS_UID))
            return 3201;
          else if (codec.equals("1.2.840.10008.1.2.2"))
            return 3202;
          else
            return 3000;
        case 22:
          if (codec.equals(DEFLATED_LE_TS_UID))
            return 3203;
          else if (codec.substring(0, 20).equals("1.2.840.10008.1.2.4."))
          {
            // The two characters after the prefix are parsed as a number, so
            // "1.2.840.10008.1.2.4.50" gives 50 and then 3001; a suffix that is not numeric throws
            // NumberFormatException, which the catch below turns into 3000.
            int number = Integer.parseInt(codec.substring(20));
            switch (number)
            {
              case 50:
                codec_type = 3001;
                break;
                
              case 51:
                codec_type = 3002;
                break;
                
              case 57:
                codec_type = 3003;
                break;
                
              case 70:
                codec_type = 3004;
                break;
                
              case 80:
                codec_type = 3005;
                break;
                
              case 81:
                codec_type = 3006;
                break;
                
              case 90:
                codec_type = 3007;
                break;
                
              case 91:
                codec_type = 3008;
                break;
                
              default:
                // A numeric suffix that is not listed gives 3999, which differs from the 3000
                // returned for UIDs without this prefix.
                codec_type = 3999;
                break;
            }
          }
          else
            return 3000;
          break;
        case 23:
          // At 23 characters, only this one UID is recognised.
          if (codec.equals("1.2.840.10008.1.2.4.100"))
             codec_type = 3100;
          else
            return 3000;    
          break;
        default:
            codec_type = 3000;
      }
      return codec_type;
    }
    catch (NumberFormatException e)
    {
      return 3000;
    }
  }

  public static DicomDtUI getDefaultTSUid()
  {
    try
    {
      DicomDtUI dt = new DicomDtUI();
      // A DicomException from read, for example when strict checking rejects the value, becomes an
      // assertion so callers need not handle a checked exception.
      dt.read("1.2.840.10008.1.2");
      return dt;
    }
    catch (DicomException e)
    {
      throw new DicomAssertion("reading default transfer syntax failed", 
                               53592);
    }
  }

  /* use this for scalar UI only*/
  public int compareTo(Object obj)
  {
    assertNotNull(obj);
    // An argument that is not a DicomDtUI throws ClassCastException here.
    DicomDtUI dt = (DicomDtUI)obj;
    if ((getNumEntry() == 1) && (dt.getNumEntry() == 1))
    {
      // Only equality is reported: any two different UIDs give 1 in both directions, so no
      // ordering results.
      if (getAsString(0).equals(dt.getAsString(0)))
        return 0;
      else
        return 1;
    }
    else
    {
      throw new DicomAssertion("comparing non-scalar DTs", 53592);
    }
  }  
}
