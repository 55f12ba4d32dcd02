/*
 * Holds one process-wide set of DICOM processing preferences and turns name/value strings into
 * typed settings. Callers reach the single instance through getRuntimePref and pass setPrefParam a
 * parameter name. The name is matched case-sensitively against s_paramNames and dispatched to a
 * private setter that parses, range-checks and stores the value, throwing DicomException with code
 * 53406 on bad input. Engine code reads the settings through the public getters, and
 * canIgnoreException combines the conformance level with the ignored-exception set to decide
 * whether a given error code may be skipped. The two print methods dump the current state, one to
 * a PrintWriter and one to the log at finest.
 */
package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

public class DicomPref
{
  /**
   * Logger for this class; each setter that logs writes its incoming value at finer before
   * validating it.
   */
  private static LazyLogger s_logger =
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomPref"));

  public static final int DICOM_CONFORMANCE_LEVEL_LEAST = 1;
  public static final int DICOM_CONFORMANCE_LEVEL_IGNORE_EXP = 2;
  public static final int DICOM_CONFORMANCE_LEVEL_MOST = 3;

  public static final int DICOM_LOGGING_LEVEL_DEBUG = 1;
  public static final int DICOM_LOGGING_LEVEL_CONFORMANCE = 2;
  public static final int DICOM_LOGGING_LEVEL_WARNING = 3;
  public static final int DICOM_LOGGING_LEVEL_ERROR = 4;
  public static final int DICOM_LOGGING_LEVEL_NONE = 5;

  /**
   * Inclusive upper bound, checked by both setXmlSkipAttr and setOutputRawValue.
   */
  private static final long MAX_LENGTH = 0xffffffffL;  // max 32-bit uns int
  /**
   * Inclusive bounds for AVG_ATTR_NUM: 20 and 2000 are accepted, while 19 and 2001 are rejected.
   */
  private static final int MIN_AVG_ATTR_NUM = 20;
  private static final int MAX_AVG_ATTR_NUM = 2000;


  /** runtime singelton */
  private static DicomPref s_runtime_pref = new DicomPref();

  /**
   * Returns the one instance created at class load. All callers share and mutate the same fields,
   * so a value set through setPrefParam is seen by every later reader.
   */
  public static DicomPref getRuntimePref()
  {
    return s_runtime_pref;
  }


  /**
   * Entry point for every setting. paramName must equal an s_paramNames constant exactly,
   * including case, so "xml_skip_attr" counts as unknown. Unknown names are logged at warning and
   * ignored. A known name with an unparsable or out-of-range value throws DicomException 53406 and
   * leaves that setting unchanged.
   */
  public void setPrefParam(String paramName, String value)
    throws DicomException
  {
    // A null name or value is rejected with DicomAssertion before any lookup; an empty string is
    // not caught here and goes on to the enum lookup or the setter.
    if (paramName == null)
      throw new DicomAssertion(paramName + " pref param is null or empty",
                               53126);

    if (value == null)
      throw new DicomAssertion(paramName + " pref param value is null or empty",
                               53126);

    // The message is assembled inside Lazy.force rather than eagerly, so the string concatenation
    // is handed off to the logger.
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
        return "setPrefParam: (paramName,value):" + paramName + ", " + value; }});

    s_paramNames s_names;
    try
    {
      // Enum.valueOf throws IllegalArgumentException for any name that is not a constant, and that
      // exception is the only signal used to detect unknown parameters.
      s_names = s_paramNames.valueOf(paramName);
    }
    catch (IllegalArgumentException e)
    {
      // unknown parameter: log and ignore
      s_logger.warning("setPrefParam:Got new/unknown param");
      s_logger.warning("Expected:IllegalArgumentException: No enum const class");
      // Anonymous classes can capture only final locals, hence the final copy of the exception.
      final IllegalArgumentException e_f = e;
      s_logger.warning(new Lazy<String>(){
        @Override
        public String force() {
          return "Got: " + e_f.toString();
        }});
      return;
    }

    // Each case hands off to a private setter; string-valued settings do their own parsing, while
    // the three numeric ones are parsed here first.
    switch (s_names)
    {
      case XML_SKIP_ATTR :
        try
        {
          // Parsed as a long because the accepted range reaches 0xffffffff, which is beyond int.
          // For example, "4294967295" parses and passes, while "4294967296" parses but fails the
          // range check in the setter.
          setXmlSkipAttr(new Long(value).longValue());
        }
        catch (NumberFormatException e)
        {
          throw new DicomException("Invalid input parameter for setXmlSkipAttr",
                                   53406);
        }
        break;

      case AVG_ATTR_NUM :
        try
        {
          // Non-numeric text such as "abc" raises NumberFormatException here, which is turned into
          // the same 53406 code the setter uses for range failures.
          setAvgAttrNum((new Integer(value)).intValue());
        }
        catch (NumberFormatException e)
        {
          throw new DicomException("Invalid input parameter for setAvgAttrNum",
                                   53406);
        }
        break;

      case CONFORMANCE_LEVEL :
        setConformanceLevel(value);
        break;

      case EXP_IF_NULL_ATTR_IN_CONSTRAINT :
        setExpIfNullAttrInConstraint(value);
        break;

      case MAX_RECURSION_DEPTH :
        setMaxRecursionDepth(value);
        break;

      case IGNORED_EXP_LIST :
        setIgnoredExpList(value);
        break;

      case LOGGING_LEVEL :
        setLoggingLevel(value);
        break;

      case OUTPUT_RAW_VALUE :
        try
        {
          // Parsed as an int, so text beyond the int range fails here with NumberFormatException
          // rather than in the setter's range check.
          setOutputRawValue((new Integer(value)).intValue());
        }
        catch (NumberFormatException e)
        {
          throw new DicomException("Invalid input parameter for setOutputRawValue",
                                   53406);
        }
        break;

      case VALIDATE_METADATA :
        setValidateMetdata(value);
        break;

      case SQ_WRITE_LEN :
        setSqWriteLen(value);
        break;

      case MANDATE_ATTR_TAGS_IN_STL :
        setMandateAttrTagsInSTL(value);
        break;

      case SPECIFIC_CHARACTER_SET :
        setSpecificCharacterSet(value);
        break;

      case BINARY_SKIP_INVALID_ATTR:
        setBinarySkipInvalidAttr(value);
        break;

      // A constant with no case above lands here and is ignored without error.
      default :
    }  // end: switch
  }  // setPrefParam


  // Preference settings. Fields and methods

  private long m_xml_skip_attr;
  /**
   * Zero until AVG_ATTR_NUM is set; the setter never stores a value outside 20..2000.
   */
  private int m_avg_attr_num;
  /**
   * Holds one of the DICOM_CONFORMANCE_LEVEL_* constants once set. Its default of 0 matches none
   * of them, so canIgnoreException and print(PrintWriter) throw DicomRuntimeException until
   * CONFORMANCE_LEVEL has been set.
   */
  private int m_conformance_level;
  /**
   * Error kinds that may be skipped when the conformance level is
   * DICOM_CONFORMANCE_LEVEL_IGNORE_EXP; no other level consults this set.
   */
  private HashSet<IGNORE_EXPS> m_skip_exp = new HashSet<IGNORE_EXPS>();
  /**
   * Holds one of the DICOM_LOGGING_LEVEL_* constants. Its default of 0 matches none of them, so
   * print(PrintWriter) writes no LOGGING_LEVEL line until it is set.
   */
  private int m_logging_level;
  private int m_output_raw_value;
  private boolean m_validate_metadata;
  private boolean m_throwCtNullAttrExp;
  /**
   * The only numeric setting with a non-zero default; setMaxRecursionDepth replaces it with
   * whatever integer its string parses to.
   */
  private int m_maxRecursionDepth = 16;
  private boolean m_sq_write_len;
  private boolean m_mandateAttrTagsInSTL;
  /**
   * Starts empty and, once set, is kept trimmed and upper-cased.
   */
  private String m_specific_character_set = "";
  private boolean m_binary_skip_invalid_attr = false;


  public long getXmlSkipAttr()
  {
    return m_xml_skip_attr;
  }

  private void setXmlSkipAttr(final long xml_skip_attr)
    throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
        return "setXmlSkipAttr:" + xml_skip_attr; }});

    // 0x41 is 65, so "64" is rejected and "65" is stored; the upper bound is the largest unsigned
    // 32-bit value.
    if (xml_skip_attr < 0x41 || xml_skip_attr > MAX_LENGTH)
    {
        throw new DicomException("Invalid input parameter for setXmlSkipAttr",
                                 53406);
    }

    m_xml_skip_attr = xml_skip_attr;
  }  // setXmlSkipAttr


  public int getAvgAttrNum()
  {
    return m_avg_attr_num;
  }

  private void setAvgAttrNum(final int avg_attr_num)
    throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
      return "setAvgAttrNum: " + avg_attr_num; }});

    if (avg_attr_num < MIN_AVG_ATTR_NUM
        || avg_attr_num > MAX_AVG_ATTR_NUM)
    {
        throw new DicomException("Invalid input parameter for setAvgAttrNum",
                                 53406);
    }

    m_avg_attr_num = avg_attr_num;
  }  // setAvgAttrNum


  public int getConformanceLevel()
  {
    return m_conformance_level;
  }

  private void setConformanceLevel(final String conformance_level)
    throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
      return "setConformanceLevel: " + conformance_level; }});

    s_conformanceLevels levels;
    try
    {
      // Matching is case-sensitive against the enum names, so "mostConform" works but
      // "MostConform" or "most" throws 53406.
      levels = s_conformanceLevels.valueOf(conformance_level);
    }
    catch(IllegalArgumentException e)
    {
      throw new DicomException("Invalid input parameter for setConformanceLevel",
                               53406);
    }

    // Maps the enum name to the public integer constant that getConformanceLevel returns and
    // canIgnoreException switches on.
    switch (levels)
    {
      case leastConform :
        m_conformance_level = DICOM_CONFORMANCE_LEVEL_LEAST;
        break;

      case ignoreException :
        m_conformance_level = DICOM_CONFORMANCE_LEVEL_IGNORE_EXP;
        break;

      case mostConform :
        m_conformance_level = DICOM_CONFORMANCE_LEVEL_MOST;
        break;

      // Not reached while every s_conformanceLevels constant has a case above.
      default :
        throw new DicomException("Invalid Enum value:" + levels,
            53406);
    }  // end: switch
  }  // setConformanceLevel


  public boolean shouldMandateAttrTagsinSTL()
  {
    return m_mandateAttrTagsInSTL;
  }
  
  private void setMandateAttrTagsInSTL(final String mandate_attr_tags)
  throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
        return "mandateAttrTagsInSTL: " + mandate_attr_tags; }});
    
    // Lower-casing with Locale.US lets "TRUE" and "True" match without depending on the default
    // locale. Any other text, such as "yes" or "1", throws 53406 and keeps the previous value.
    if (mandate_attr_tags.toLowerCase(Locale.US).equals("true"))
    {
      m_mandateAttrTagsInSTL = true;
    }
    else if (mandate_attr_tags.toLowerCase(Locale.US).equals("false"))
    {
      m_mandateAttrTagsInSTL = false;
    }
    else
    {
      throw new DicomException("Invalid boolean value:" + mandate_attr_tags,
          53406);
    }
  }
  
  public boolean shouldThrowCtNullAttrExp()
  {
    return m_throwCtNullAttrExp;
  }

  private void setExpIfNullAttrInConstraint(final String ctNullAttrExp)
    throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
      return "setExpIfNullAttrInConstraint: " + ctNullAttrExp; }});
    
    // Same case-insensitive true/false parsing as the other boolean settings.
    if (ctNullAttrExp.toLowerCase(Locale.US).equals("true"))
    {
      m_throwCtNullAttrExp = true;
    }
    else if (ctNullAttrExp.toLowerCase(Locale.US).equals("false"))
    {
      m_throwCtNullAttrExp = false;
    }
    else
    {
      throw new DicomException("Invalid boolean value:" + ctNullAttrExp,
                               53406);
    }
  }  // setExpIfNullAttrInConstraint
  
  public int getMaxRecursionDepth()
  {
    return m_maxRecursionDepth;
  }
  
  private void setMaxRecursionDepth(final String sDepth)
    throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
      return "setMaxRecursionDepth: " + sDepth; }});

    try
    {
      // Stores any value Integer.parseInt returns; only text that does not parse as an int, such
      // as "16.5", is rejected.
      m_maxRecursionDepth = Integer.parseInt(sDepth);
    }
    catch(Exception e)
    {
      throw new DicomException("Invalid int value:" + sDepth,
                               53406);
    }
  }

  /**
   * Translates a numeric error code to its IGNORE_EXPS constant first, and a code with no constant
   * becomes UNLISTED_ENUM_VALUE. For example, 53412 yields INVALID_VR, while 12345 yields
   * UNLISTED_ENUM_VALUE.
   */
  public boolean canIgnoreException(int exceptionCode)
  {
    return canIgnoreException(IGNORE_EXPS.lookup(exceptionCode));
  }

  /**
   * Decision table: mostConform never ignores, leastConform ignores everything except
   * UNLISTED_ENUM_VALUE, and ignoreException ignores exactly the kinds in m_skip_exp. Under
   * leastConform, code 12345 is therefore not ignored, while 53452 is. A null argument throws
   * NullPointerException under leastConform and returns false under the other two levels.
   */
  public boolean canIgnoreException(final IGNORE_EXPS exps)
  {
    switch (m_conformance_level)
    {
      case DICOM_CONFORMANCE_LEVEL_MOST:
        return false;

      case DICOM_CONFORMANCE_LEVEL_LEAST:
        if (exps.equals(IGNORE_EXPS.UNLISTED_ENUM_VALUE))
          return false;
        else
          return true;
        
      case DICOM_CONFORMANCE_LEVEL_IGNORE_EXP:
        if(m_skip_exp.contains(exps))
          return true;
        else
          return false;

      // Reached while the level is still the field default of 0.
      default:
        throw new DicomRuntimeException("Invalid conformance constant: " +
                                        getConformanceLevel(), 53406);
    }
  }  // canIgnoreException

  /**
   * Adds one kind to the current set; a later IGNORED_EXP_LIST setting replaces the whole set and
   * discards it.
   */
  public void addIgnoreExp(final IGNORE_EXPS exps)
  {
    if (m_skip_exp.contains(exps))
    {
      return;
    }

    m_skip_exp.add(exps);
  }  // addIgnoreExp

  /**
   * Removing a kind that is not present does nothing.
   */
  public void rmIgnoreExp(final IGNORE_EXPS exps)
  {
    if (!m_skip_exp.contains(exps))
    {
      return;
    }

    m_skip_exp.remove(exps);
  }  // rmIgnoreExp

  private void setIgnoredExpList(final String ig_ex_list)
    throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force() {
      return "setIgnoredExpList: " + ig_ex_list; }});

    // Tokens are separated by single spaces, so "MISSING_MAGIC INVALID_VR" yields two kinds. A
    // double space or an empty string produces an empty token, which fails the lookup below.
    final String[] l_values = ig_ex_list.split(" ");
    if (l_values == null || l_values.length == 0)
      throw new DicomException("Null IGNORE_EXCEPTION_LIST",
                               53406);

    // The old set is replaced before any token is checked. If the third token is unrecognized, the
    // first two stay in the new set and the previous contents are gone.
    m_skip_exp = new HashSet<IGNORE_EXPS>();

    for (int i = 0; i < l_values.length; i++)
    {
      final int i_f = i;
      final IGNORE_EXPS vals;
      try
      {
        s_logger.finest(new Lazy<String>(){
          @Override
          public String force() {
            return "Add exp: " + l_values[i_f];
          }});
        // Names must match IGNORE_EXPS constants exactly, including case.
        vals = IGNORE_EXPS.valueOf(l_values[i]);
      }
      catch (IllegalArgumentException e)
      {
        throw new DicomException("Unrecognized value in IGNORE_EXCEPTION_LIST:" + l_values[i],
                                 53406);
      }

      m_skip_exp.add(vals);
    }
  }  // setIgnoredExpList

  /**
   * Empties the set in place; only code in this package can call it.
   */
  void clearSkipExceptions()
  {
    m_skip_exp.clear();
  }

  public int getOutputRawValue()
  {
    return m_output_raw_value;
  }

  private void setOutputRawValue(final int output_raw_value)
    throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
      return "setOutputRawValue: " + output_raw_value; }});

    // Values below -1 are rejected, while -1, 0 and positive values are stored.
    if (output_raw_value < -1 || output_raw_value > MAX_LENGTH)
    {
      throw new DicomException("Invalid input parameter for setOutputRawValue",
                               53406);
    }

    m_output_raw_value = output_raw_value;
  }  // setOutputRawValue


  public int getLoggingLevel()
  {
    return m_logging_level;
  }

  private void setLoggingLevel(final String logging_level)
    throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
      return "setLoggingLevel:" + logging_level; }});

    s_loggingLevels levels;
    try
    {
      // Case-sensitive: "warning" is accepted, while "WARNING" throws 53406.
      levels = s_loggingLevels.valueOf(logging_level);
    }
    catch(IllegalArgumentException e)
    {
      throw new DicomException("Invalid logging_level value:" + logging_level,
                               53406);
    }

    switch (levels)
    {
      case debug :
        m_logging_level = DICOM_LOGGING_LEVEL_DEBUG;
        break;

      case conformance :
        m_logging_level = DICOM_LOGGING_LEVEL_CONFORMANCE;
        break;

      case warning :
        m_logging_level = DICOM_LOGGING_LEVEL_WARNING;
        break;

      case error :
        m_logging_level = DICOM_LOGGING_LEVEL_ERROR;   // error is stored as the error level
        break;

      case none :
        m_logging_level = DICOM_LOGGING_LEVEL_NONE;
        break;

      default :
         throw new DicomException("Invalid logLevel value:" + levels,
                                  53406);
    }  // end: switch
  }  // setLoggingLevel


  public boolean getValidateMetadata()
  {
    return m_validate_metadata;
  }

  private void setValidateMetdata(final String validate_metadata)
    throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
      return "setValidateMetdata: " + validate_metadata; }});

    if (validate_metadata.toLowerCase(Locale.US).equals("true"))
    {
      m_validate_metadata = true;
    }
    else if (validate_metadata.toLowerCase(Locale.US).equals("false"))
    {
      m_validate_metadata = false;
    }
    else
    {
      throw new DicomException("Invalid boolean value:" + validate_metadata,
                               53406);
    }
  }  // setValidateMetdata
  
  private void setSqWriteLen(final String to_write_len)
      throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
      @Override
      public String force()
      {
      return "setSqWriteLen: " + to_write_len; }});
    
    if (to_write_len.toLowerCase(Locale.US).equals("true"))
    {
      m_sq_write_len = true;
    }
    else if (to_write_len.toLowerCase(Locale.US).equals("false"))
    {
      m_sq_write_len = false;
    }
    else
    {
      throw new DicomException("Invalid boolean value:" + to_write_len,
          53406);
    }
  }
  
  public boolean getSqWriteLen()
  {
    return m_sq_write_len;
  }

  public String getSpecificCharacterSet()
  {
    return m_specific_character_set;
  }

  /**
   * Unlike the other setters it never throws and accepts any text; for example, " iso_ir 100 " is
   * stored as "ISO_IR 100".
   */
  private void setSpecificCharacterSet(final String charSet)
  {
    if (charSet == null)
    {
      m_specific_character_set = "";
    }
    else
    {
      m_specific_character_set = charSet.trim().toUpperCase(Locale.US);
    }
  }

  public boolean getBinarySkipInvalidAttr()
  {
    return m_binary_skip_invalid_attr;
  }

  /**
   * Same case-insensitive true/false rule as the other boolean settings, with the lower-cased
   * value computed once.
   */
  private void setBinarySkipInvalidAttr(final String value) throws DicomException
  {
    s_logger.finer(new Lazy<String>(){
        @Override
        public String force()
        {
            return "setBinarySkipInvalidAttr: " + value;
        }
    });

    String lowerValue = value.toLowerCase(Locale.US);
    if (lowerValue.equals("true"))
    {
        m_binary_skip_invalid_attr = true;
    }
    else if (lowerValue.equals("false"))
    {
        m_binary_skip_invalid_attr = false;
    }
    else
    {
        throw new DicomException("Invalid boolean value:" + value, 53406);
    }
  }
  
  /**
   * Walks s_paramNames in declaration order, so lines appear as AVG_ATTR_NUM, CONFORMANCE_LEVEL
   * and so on, not in the order of the cases below. Each constant needs a case here, because an
   * unmatched one reaches the default branch and throws DicomRuntimeException partway through the
   * output.
   */
  public void print(PrintWriter writer)
  {
    writer.println(" PREFERENCE:             name:            value:      ");
    
    for (s_paramNames param : s_paramNames.values())
    {
      switch (param)
      {
        case XML_SKIP_ATTR:
        {
          writer.println(param.toString() + ",  " + this.getXmlSkipAttr());
          break;
        }
        case AVG_ATTR_NUM:
        {
          writer.println(param.toString() + ",  " + this.getAvgAttrNum());
          break;
        }
        case CONFORMANCE_LEVEL:
        {
          // Prints the enum name the value was set from; before CONFORMANCE_LEVEL is set this
          // throws, and the remaining lines are never written.
          switch (this.getConformanceLevel())
          {
            case DICOM_CONFORMANCE_LEVEL_LEAST:
            {
              writer.println(param.toString() + ", leastConform");
              break;
            }
            case DICOM_CONFORMANCE_LEVEL_IGNORE_EXP:
            {
              writer.println(param.toString() + ", ignoreException");
              break;
            }
            case DICOM_CONFORMANCE_LEVEL_MOST:
            {
              writer.println(param.toString() + ", mostConform");
              break;
            }
            default:
            {
              throw new DicomRuntimeException("Invalid conformance constant: " + this.getConformanceLevel(),
                      53406);
            }
          }
          break;
        }
        case EXP_IF_NULL_ATTR_IN_CONSTRAINT:
        {
          if (this.shouldThrowCtNullAttrExp())
          {
            writer.println(param.toString() + ",  true");
          }
          else
          {
            writer.println(param.toString() + ",  false");
          }
          break;
        }
        case MAX_RECURSION_DEPTH:
        {
          writer.println(param.toString() + ",  " + this.getMaxRecursionDepth());
          break;
        }
        case IGNORED_EXP_LIST:
        {
          writer.print(param.toString() + "  ");
          // Looping over IGNORE_EXPS rather than the HashSet gives a stable order that follows the
          // enum declaration; each name is followed by a comma, including the last.
          for (IGNORE_EXPS exps : IGNORE_EXPS.values())
          {
            if (m_skip_exp.contains(exps))
            {
              writer.print(exps.toString() + ",  ");
            }
          }
          writer.println("");
          break;
        }
        case LOGGING_LEVEL:
        {
          switch (this.getLoggingLevel())
          {
            case DICOM_LOGGING_LEVEL_DEBUG:
            {
              writer.println(param.toString() + ",  debug");
              break;
            }
            case DICOM_LOGGING_LEVEL_CONFORMANCE:
            {
              writer.println(param.toString() + ",  conformance");
              break;
            }
            case DICOM_LOGGING_LEVEL_WARNING:
            {
              writer.println(param.toString() + ",  warning");
              break;
            }
            case DICOM_LOGGING_LEVEL_ERROR:
            {
              writer.println(param.toString() + ",  error");
              break;
            }
            case DICOM_LOGGING_LEVEL_NONE:
            {
              writer.println(param.toString() + ",  none");
              break;
            }
            // An unset logging level prints nothing at all for this parameter, not even its name.
            default:
            {
              // do nothing
            }
          }
          break;
        }
        case OUTPUT_RAW_VALUE:
        {
          writer.println(param.toString() + ",  " + this.getOutputRawValue());
          break;
        }
        case VALIDATE_METADATA:
        {
          if (this.getValidateMetadata())
          {
            writer.println(param.toString() + ",  true");
          }
          else
          {
            writer.println(param.toString() +  ",  false");
          }
          break;
        }
        case SQ_WRITE_LEN:
        {
          writer.println(param.toString() + ",  " + this.getSqWriteLen());
          break;
        }
        case MANDATE_ATTR_TAGS_IN_STL:
        {
          if (this.shouldMandateAttrTagsinSTL())
          {
            writer.println(param.toString() + ",  true");
          }
          else
          {
            writer.println(param.toString() + ",  false");
          }
          break;
        }
        case SPECIFIC_CHARACTER_SET:
        {
          writer.println(param.toString() + ",  " + this.getSpecificCharacterSet());
          break;
        }
        case BINARY_SKIP_INVALID_ATTR:
        {
          if (this.getBinarySkipInvalidAttr())
          {
            writer.println(param.toString() + ",  true");
          }
          else
          {
            writer.println(param.toString() + ",  false");
          }
          break;
        }
        default:
        {
          throw new DicomRuntimeException("Unknown preference :" + param.toString(),
               53406);
        }
      }
    }
  }
  
  /**
   * Logs the same settings at finest, but the conformance and logging levels appear as raw
   * integers. It never throws for an unset level, so it can be used before those levels are set.
   */
  public void print()
  {
    s_logger.finest(" PREFERENCE:             name:            value:      ");
    s_logger.finest("XML_SKIP_ATTR: " + this.getXmlSkipAttr());
    s_logger.finest("AVG_ATTR_NUM: " + this.getAvgAttrNum());
    s_logger.finest("CONFORMANCE_LEVEL: " + this.getConformanceLevel());
    s_logger.finest("MAX_RECURSION_DEPTH: " + this.getMaxRecursionDepth());
    s_logger.finest("OUTPUT_RAW_VALUE: " + this.getOutputRawValue());
    s_logger.finest("LOGGING_LEVEL: " + this.getLoggingLevel());
    if (this.getValidateMetadata())
    {
      s_logger.finest("VALIDATE_METADATA: " + "true");
    }
    else
    {
      s_logger.finest("VALIDATE_METADATA: " + "false");
    }
    if (this.getSqWriteLen())
    {
      s_logger.finest("SQ_WRITE_LEN: " + "true");
    }
    else
    {
      s_logger.finest("SQ_WRITE_LEN: " + "false");
    }
    if (this.shouldMandateAttrTagsinSTL())
    {
      s_logger.finest("MANDATE_ATTR_TAGS_IN_STL: " + "true");
    }
    else
    {
      s_logger.finest("MANDATE_ATTR_TAGS_IN_STL: " + "false");
    }
    if (this.shouldThrowCtNullAttrExp())
    {
      s_logger.finest("EXP_IF_NULL_ATTR_IN_CONSTRAINT: " + "true");
    }
    else
    {
      s_logger.finest("EXP_IF_NULL_ATTR_IN_CONSTRAINT: " + "false");
    }
    s_logger.finest("IGNORED_EXP_LIST: ");
    // HashSet iteration order is unspecified, so the listed order can differ from
    // print(PrintWriter), which uses enum order.
    Iterator i_it = m_skip_exp.iterator();
    while (i_it.hasNext())
    {
      IGNORE_EXPS exps = (IGNORE_EXPS) i_it.next();
      s_logger.finest(exps.toString() + ", ");
    }
    s_logger.finest("SPECIFIC_CHARACTER_SET: " + this.getSpecificCharacterSet());
  }
       
  // there should be only 1
  private DicomPref()
  {
    // deliberate NOP;
  }

  /**
   * Refusing to clone keeps the instance from getRuntimePref the only one.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  /**
   * Accepted spellings for CONFORMANCE_LEVEL values; the constant names are the exact input
   * strings.
   */
  private static enum s_conformanceLevels
  {
    leastConform, ignoreException, mostConform
  }

  /**
   * Accepted spellings for LOGGING_LEVEL values, matched exactly, lower case included.
   */
  private static enum s_loggingLevels
  {
    debug, conformance, warning, error, none
  }

  /**
   * Names accepted by setPrefParam, matched exactly by valueOf.
   */
  private static enum s_paramNames
  {
     // Add to print() below if new param is added to following list.
     AVG_ATTR_NUM, CONFORMANCE_LEVEL, EXP_IF_NULL_ATTR_IN_CONSTRAINT, IGNORED_EXP_LIST,
     LOGGING_LEVEL, OUTPUT_RAW_VALUE, VALIDATE_METADATA, XML_SKIP_ATTR,
     SQ_WRITE_LEN, MAX_RECURSION_DEPTH, MANDATE_ATTR_TAGS_IN_STL, SPECIFIC_CHARACTER_SET, BINARY_SKIP_INVALID_ATTR;
  }
  
  /**
   * Skippable error kinds, each tied to a numeric code that lookup maps back from.
   * UNLISTED_ENUM_VALUE, with code 0, is the result for any code with no constant, and
   * leastConform never ignores it.
   */
  public static enum IGNORE_EXPS
  {
    MISSING_MAGIC(53400),  // 'DICM' marker at the file offset 128
    MISSING_HEADER(53402), // File header FM group tags not found
    MISSING_ATTR(53404),
    FAULTY_VALUE(53450),   // bad value, could also be overflow value (e.g. buffer.avail too small)
    INVALID_LENGTH(53452), // length is not > 0 or > buffer.avail
    INVALID_VM(53410),     // vm mismatch dcm decl vs actual read unmatched
    INVALID_VR(53412),     // VR mismatch
    UNSUPPORT_VALUE(53430),
    UNDEFINED_VALUE(53414), // dcm tag not defined  dictionary
    NOT_AN_IMAGE(53500),    // A value for PIXELDATA tag not found
    PARSE_ERR(53408),          // Non recognized parse error
    UNLISTED_ENUM_VALUE(0);  // Do NOT let the SkipException list allow to ignore this!

    private IGNORE_EXPS(int ex_val)
    {
      m_except_val = ex_val;
    }
    
    public int getExpVal()
    {
      return m_except_val;
    }

    /**
     * Linear scan over the constants in which the first whose code equals exception_code wins. No
     * match returns UNLISTED_ENUM_VALUE, so lookup(0) and lookup(99999) both give
     * UNLISTED_ENUM_VALUE.
     */
    public static IGNORE_EXPS lookup(final int exception_code)
    {
      s_logger.finest(new Lazy<String>() {
        @Override
        public String force() {
          return  "lookup ex_code: " + exception_code;}});

      for (IGNORE_EXPS exp: IGNORE_EXPS.values())
      {
        // Final copy so the anonymous Lazy below can capture the loop variable.
        final IGNORE_EXPS exp_f = exp;
        if (exp.getExpVal() == exception_code)
        {
          s_logger.finest(new Lazy<String>() {
            @Override
            public String force() {
              return  "Found ex: " + exp_f.toString();}});

          return exp;
        }
      }

      s_logger.finest("NOT Found ex: ");
      return UNLISTED_ENUM_VALUE;
    }

    private int m_except_val;
  }  // IGNORE_EXPS

}
