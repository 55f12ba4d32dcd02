package oracle.ord.dicom.attr;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.util.Tuple2;

/**
 * DICOM tag factory
 * Factory creates and holds pool of instances of DicomAttrTag objects.
 */
public class DicomAttrTagFactory
{
  //STANDARD CONSTANTS
  private static HashMap<Long, DicomAttrTag> s_known_std_tags = new HashMap<Long, DicomAttrTag>();
  private static HashMap<String, DicomAttrTag> s_known_prv_tags = new HashMap<String, DicomAttrTag>();

  private static LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.attr.DicomAttrTagFactory"));

  //This is such a string which cannot be part of valid locator path or any other path, for that reason
  // strings starting with at least 2 dots are not allowed as locator paths.
  public static final String MAGIC_TAG_STRING = String.valueOf("..");

  /**
   * empty newly created factory
   */
  static
  {
    resetDataModel();
  }

  public static void resetDataModel()
  {
    s_known_std_tags.clear();
    s_known_prv_tags.clear();

    // magic attribute must be initialized and put first
    s_known_prv_tags.put("ffff1003ORACLE", MagicAttrTag.createMagicTag());
  }

  /**
   * create normal standard attribute tag by its hexadecimal tag string
   * @param attrName hexadecimal tag string
   * @return new tag
   */
  public static DicomAttrTag createStdAttrTag(String attrName)
  {
    return getStdAttrTag(new Long(parseTag(attrName)), "DICOM");
  }

  public static DicomAttrTag createDicomAttrTag(String sTag, String sDefiner)
  {
    return createDicomAttrTag(parseTag(sTag), sDefiner);
  }

  /**
   * create attribute tag by the group, element and definer
   * @param iGroup group of attr
   * @param iElement element of attr
   * @param sDefiner definer name
   * @return new tag
   */
  public static DicomAttrTag createDicomAttrTag(int iGroup, int iElement, String sDefiner)
  {
    if (iGroup < 0 || iElement < 0)
    {
      throw new DicomAssertion("Negative group or elem number", 53820);
    }
    return createDicomAttrTag(((long)iGroup << 16) + iElement, sDefiner);
  }

  /**
   * create attribute tag by the long tag representation
   * 0xGGGGEEEE - G - group, E - element
   * @param lTag tag
   * @param sDefiner definer name
   * @return new tag
   */
  public static DicomAttrTag createDicomAttrTag(long lTag, String sDefiner)
  {
    if (DicomAttrTag.isStdAttrTag(lTag))
    {
      return getStdAttrTag(lTag, sDefiner);
    }
    if (sDefiner == null || sDefiner.trim().length() == 0)
    {
      sDefiner = new String("");
    }
    return getPrvAttrTag(lTag, sDefiner);
  }

  /**
   * Create attribute tag by data stream.
   * @param stream stream
   * @return new tag
   */
  public static DicomAttrTag createDicomAttrTag(DicomInputStream stream) throws DicomException
  {
    try
    {
      long l_group = stream.readUnsignedShort();
      long l_element = stream.readUnsignedShort();

      long l_tag = (l_group << 16) + l_element;

      // if group number is even, then it is a standard attribut
      if ((l_group & 1) == 0)
      {
        return getStdAttrTag(l_tag, "DICOM");
      }
      // else group number is non-standard
      else
      {
        // if current scope is not set, then error
        DicomDataSet scope = stream.getCurScope();
        if (scope == null)
        {
          throw new DicomAssertion("Attribute scope has not been set for tag <" + DicomUtil.toHex4((int)l_group)
                                   + "," + DicomUtil.toHex4((int)l_element) + ">", 53599);
        }

        // looking for definer name in the current scope
        String sDefiner = null;
        long lBlock = l_element >>> 8;
        // if element block is equal zero (0xGGGG00EE), the tag is created with the private definer
        if (lBlock == 0)
        {
          return createDicomAttrTag((int)l_group, (int)l_element, "PRIVATE");
        }
        // else there are private elements for the current block
        else if (lBlock > 0)
        {
          // getting the description of block to define the name of some definer
          try
          {
            DicomAttrTag cpAttrTag = createDicomAttrTag((int)l_group, (int)(l_element >>> 8), "PRIVATE");
            // defining detected private definer name
            sDefiner = scope.getAttrStringValue(cpAttrTag);
          }
          catch (Throwable e)
          {
            s_log.warning("Missing or invalid private attribute definer");
          }
        }

        // defining tag
        if (sDefiner == null || sDefiner.trim().length() == 0)
        {
          sDefiner = new String("");
        }
        // private attr
        return getPrvAttrTag(l_tag, sDefiner);
      }
    }
    catch (IOException ioe)
    {
      throw new DicomException("Cannot read attribute tag", ioe, 53906);
    }
  }

  /**
   * creates attribute tag by certain attribute locator string
   * <group><element>(<definer>)[<item>]#<field>
   * Definer is the string in parentheses: (<string>).
   *
   * @param sLocatorPath locator
   * @param bAllowMacro is it allowed to use macro in paths
   * @return new tag
   */
  public static DicomAttrTag createDicomAttrTag(String sLocatorPath, boolean bAllowMacro) throws DicomException
  {
    // magic tag layout is fixed
    if (sLocatorPath.equals(MAGIC_TAG_STRING))
    {
      return MagicAttrTag.createMagicTag();
    }

    DicomAttrTag cpAttrTag = null;

    // check prior allowance usage
    boolean bContainsMacro = EscapedString.indexOf(sLocatorPath, '$') > -1;
    if (bContainsMacro && bAllowMacro == false)
    {
      throw new DicomException("Locator path does not allow macro", 53822);
    }

    // paths with macro are parsed into macro tags
    if (bContainsMacro)
    {
      cpAttrTag = parseMacroTag(sLocatorPath);
    }
    else
    {
      cpAttrTag = parseAttrTag(sLocatorPath);
    }
    return cpAttrTag;
  }

  /**
   * returns a proper DicomMacroTag instance
   */
  private static DicomMacroTag parseMacroTag(String sMacroPath) throws DicomException
  {
    DicomMacroTag cpTag = null;
    String sHexTag = null;
    String sDefinerName = null;
    int iItem = 0;

    boolean bContainsMacro = containsMacro(sMacroPath);

    if (sMacroPath.length() < 8)
    {
      if (bContainsMacro == false)
      {
        throw new DicomException("Invalid attribute tag", 53820);
      }
    }
    else
    {
      // getting hexadecimal part
      sHexTag = sMacroPath.substring(0, 8);
      bContainsMacro = containsMacro(sHexTag);
      if (bContainsMacro == false)
      {
        sMacroPath = sMacroPath.substring(8);
      }
    }

    // creation macro tag
    if (bContainsMacro)
    {
      final String sMacroPathLazy = sMacroPath;
      s_log.finest(new Lazy<String>()
      {
        @Override
        public String force()
        {
          return "to skip macro tag, left with <" + sMacroPathLazy + ">";
        }
      });
      Tuple2<String, String> cpMacroTag = skipMacro(sMacroPath, false);
      cpTag = new DicomMacroTag();
      cpTag.addMacroName(cpMacroTag.getElem1(), DicomMacroTag.MACRO_PART.ATTR_TAG);
      sMacroPath = cpMacroTag.getElem2();
      final String sMacroPathLazy1 = sMacroPath;
      s_log.finest(new Lazy<String>()
      {
        @Override
        public String force()
        {
          return "found macro tag, left with <" + sMacroPathLazy1 + ">";
        }
      });
    }
    // defining non-hexadecimal part
    // checking definer name
    String sDefinerRaw = null;
    if (sMacroPath != null && sMacroPath.length() > 0 && sMacroPath.charAt(0) == '(')
    {
      int iCloseParenthesis = EscapedString.indexOf(sMacroPath, ')');
      if (iCloseParenthesis == -1)
      {
        throw new DicomException("invalid locator path, missing right parenthesis", 53820);
      }

      // getting defined definer name
      sDefinerName = sMacroPath.substring(1, iCloseParenthesis);

      if (sDefinerName.length() > 0 && sDefinerName.charAt(0) == '"')
      {
        if (sDefinerName.charAt(sDefinerName.length() - 1) != '"')
        {
          throw new DicomException("invalid locator path, open quote in definer name", 53820);
        }
        else
        {
          sDefinerName = sDefinerName.substring(1, sDefinerName.length() - 1);
        }
      }

      sDefinerRaw = sDefinerName;
      sDefinerName = EscapedString.unescape(sDefinerName);

      // editing the locator path
      sMacroPath = sMacroPath.substring(iCloseParenthesis + 1);
    }

    // checking definer name on macro
    boolean bDefinerContainsMacro = false;
    if (sDefinerName != null)
    {
      bDefinerContainsMacro = EscapedString.indexOf(sDefinerRaw, '$') > -1;
    }
    // define macro tag name
    if (bDefinerContainsMacro)
    {
      Tuple2<String, String> cpMacroTag = skipMacro(sDefinerName, true);
      sDefinerName = cpMacroTag.getElem1();
    }
    if (bContainsMacro)
    {
      // if there is an exact definer name
      if (sDefinerName != null && bDefinerContainsMacro == false)
      {
        cpTag.setDefiner(sDefinerName);
      }
      // if definer name is also macro tag
      if (bDefinerContainsMacro)
      {
        cpTag.addMacroName(sDefinerName, DicomMacroTag.MACRO_PART.DEFINER_NAME);
      }
    }

    else
    {
      if (sDefinerName != null)
      {
        if (bDefinerContainsMacro == false)
        {
          cpTag = new DicomMacroTag(createDicomAttrTag(sHexTag, sDefinerName));
        }
        else
        {
          cpTag = new DicomMacroTag(createDicomAttrTag(sHexTag, ""));
          cpTag.addMacroName(sDefinerName, DicomMacroTag.MACRO_PART.DEFINER_NAME);
        }
      }
      else
      {
        cpTag = new DicomMacroTag(createDicomAttrTag(sHexTag, ""));
      }
    }
    // specifying item number
    if (sMacroPath != null && sMacroPath.length() > 0 && sMacroPath.charAt(0) == '[')
    {
      int iCloseSquareBracket = sMacroPath.indexOf(']');
      if (iCloseSquareBracket == -1)
      {
        throw new DicomException("invalid locator path, missing item right square bracket", 53820);
      }

      // getting item number or macro tag name
      String sItem = sMacroPath.substring(1, iCloseSquareBracket);
      try
      {
        // possible an item number is a macro tag
        if (containsMacro(sItem))
        {
          Tuple2<String, String> cpMacroTag = skipMacro(sItem, true);
          // adding macro tag to macroTag holder
          cpTag.addMacroName(cpMacroTag.getElem1(), DicomMacroTag.MACRO_PART.ITEM_NUM);
        }
        else
        {
          if (sItem.equals("*"))
          {
            iItem = -1;
          }
          else
          {
            iItem = Integer.valueOf(sItem);
            if (iItem < 1)
            {
              throw new DicomException("invalid locator path, item number should be a positive integer",
                                       53824);
            }
          }

          // setting the item property
          cpTag.setItemNum(iItem);
        }
      }
      catch (NumberFormatException e)
      {
        throw new DicomException("invalid locator path, item number should be an asterisk or a positive integer",
                                 e, 53824);
      }
      // editing the readed string
      sMacroPath = sMacroPath.substring(iCloseSquareBracket + 1);
    }

    // checking field
    if (sMacroPath.length() > 0 && sMacroPath.charAt(0) == '#')
    {
      String sField = sMacroPath.substring(1);
      // reduce the attribute name
      sMacroPath = sMacroPath.substring(sField.length() + 1);

      // check on macro
      if (containsMacro(sField))
      {
        Tuple2<String, String> cpMacroTag = skipMacro(sField, true);
        cpTag.addMacroName(cpMacroTag.getElem1(), DicomMacroTag.MACRO_PART.FIELD_TAG);
      }
      else
      {
        try
        {
          cpTag.setField(UserAttrTag.TAG_FIELD.valueOf(sField));
        }
        catch (IllegalArgumentException e)
        {
          throw new DicomException("invalid locator path, field name string invalid", e, 53820);
        }
      }
    }

    // after all conditions and an error must be thrown in case of leaded characters
    if (sMacroPath.length() > 0)
    {
      throw new DicomException("Syntax invalid tag", 53820);
    }

    return cpTag;
  }

  /**
   * returns a proper tag instance
   */
  private static DicomAttrTag parseAttrTag(String sInputLocatorPath) throws DicomException
  {
    String sTag = null;
    String sDefiner = null;

    int iItemNumber = 0;

    String sField = null;

    UserAttrTag cpUserAttrTag = null;

    if (sInputLocatorPath == null)
    {
      throw new DicomAssertion("null attr tag", 53016);
    }
    if (sInputLocatorPath.length() < 8)
    {
      throw new DicomException("invalid locator path, incomplete hexadecimal tag", 53822);
    }
    // getting hexadecimal part
    sTag = sInputLocatorPath.substring(0, 8);

    // editing the readed string
    String sLocatorPath = sInputLocatorPath.substring(8);
    // checking definerName
    if (sLocatorPath != null && sLocatorPath.length() > 0 && sLocatorPath.charAt(0) == '(')
    {
      //getting the position of first parentheses
      int iCloseParenthesis = EscapedString.indexOf(sLocatorPath, ')');
      if (iCloseParenthesis == -1)
      {
        throw new DicomException("invalid locator path, missing right parenthesis", 53820);
      }

      // getting defined definer name
      sDefiner = sLocatorPath.substring(1, iCloseParenthesis);

      // check if the defined field was not filled
      if (!DicomUtil.nullOrEmpty(sDefiner))
      {
        if (sDefiner.length() > 0 && sDefiner.charAt(0) == '"')
        {
          if (sDefiner.charAt(sDefiner.length() - 1) != '"')
          {
            throw new DicomException("invalid locator path, missing right quote in definer name", 53820);
          }
          else
          {
            sDefiner = sDefiner.substring(1, sDefiner.length() - 1);
          }
        }

        // unescape definer name
        sDefiner = EscapedString.unescape(sDefiner);
      }

      // editing the locator path
      sLocatorPath = sLocatorPath.substring(iCloseParenthesis + 1);
    }

    // checking if items number are presented
    if (sLocatorPath != null && sLocatorPath.length() > 0 && sLocatorPath.charAt(0) == '[')
    {
      int iCloseSquareBracket = sLocatorPath.indexOf(']');
      if (iCloseSquareBracket == -1)
      {
        throw new DicomException("invalid locator path, missing item right square bracket", 53820);
      }

      // getting item number
      String sItem = sLocatorPath.substring(1, iCloseSquareBracket);
      if (DicomUtil.nullOrEmpty(sItem))
      {
        throw new DicomException("invalid locator path, missing item number", 53824);
      }

      try
      {
        if (sItem.equals("*"))
        {
          iItemNumber = -1;
        }
        else
        {
          iItemNumber = Integer.valueOf(sItem);
          if (iItemNumber < 1)
          {
            throw new DicomException("invalid locator path, item number should be a positive integer",
                                     53824);
          }
        }
      }
      catch (NumberFormatException e)
      {
        throw new DicomException("invalid locator path, item number should be an asterisk or a positive integer",
                                 e, 53824);
      }

      // editing the readed string
      sLocatorPath = sLocatorPath.substring(iCloseSquareBracket + 1);
    }

    // checking field
    if (sLocatorPath.length() > 0 && sLocatorPath.charAt(0) == '#')
    {
      sField = sLocatorPath.substring(1);
      // reduce the attribute name
      sLocatorPath = sLocatorPath.substring(sField.length() + 1);
    }

    // after all conditions and an error must be thrown in case of leaded characters
    if (sLocatorPath.length() > 0)
    {
      throw new DicomException("Syntax invalid tag", 53820);
    }

    // initializing the user attr tag
    DicomAttrTag cpStandardTag = createDicomAttrTag(sTag, sDefiner);

    // item number 0 or 1 without a field needs no user tag
    if ((iItemNumber == 0 || iItemNumber == 1) && sField == null)
    {
      return cpStandardTag;
    }

    cpUserAttrTag = new UserAttrTag(cpStandardTag);

    // setting item number for initialized object
    if (iItemNumber != 0)
    {
      cpUserAttrTag.setItemNum(iItemNumber);
    }
    // setting field
    if (sField != null)
    {
      try
      {
        cpUserAttrTag.setField(UserAttrTag.TAG_FIELD.valueOf(sField));
      }
      catch (IllegalArgumentException e)
      {
        throw new DicomException("invalid locator path, field name string invalid", e, 53820);
      }
    }
    return cpUserAttrTag;
  }

  // below this point there are only internal methods

  /**
   * converts string tag value in hexadecimal format to long value
   * @param sTag string
   * @return value in long
   */
  static long parseTag(String sTag) throws DicomRuntimeException
  {
    if (sTag == null)
    {
      throw new DicomAssertion("null attr tag", 53016);
    }

    if (sTag.length() != 8)
    {
      throw new DicomRuntimeException("Invalid hexadecimal attr tag length <" + sTag.length() + ">", 53820);
    }
    try
    {
      return Long.parseLong(sTag, 16);
    }
    catch (NumberFormatException e)
    {
      throw new DicomRuntimeException("Invalid hexadecimal attr tag", e, 53820);
    }
  }

  // methods helpers to handle macros

  // returns true if sTestString contains a macro
  private static boolean containsMacro(String sTestString)
  {
    return sTestString.indexOf('$') > -1;
  }

  // suppose that sMacroPath starts with a macro tag name ${name}
  // returns a tuple with elements:
  //   first - macro tag name
  //   second - left of sMacroPath after macro tag name
  // if bRejectTrailingChars is set, characters after the macro tag name are not allowed
  private static Tuple2<String, String> skipMacro(String sMacroPath, boolean bRejectTrailingChars) throws DicomException
  {
    String sRawMacroName = null;
    String sMacroTag = null;
    if (sMacroPath.length() < 4)
    {
      throw new DicomException("invalid macro string", 53822);
    }
    if (sMacroPath.charAt(0) != '$')
    {
      throw new DicomException("Macro tag does not start with a dollar sign", 53822);
    }
    // getting macro tag name
    if (sMacroPath.length() >= 1 && sMacroPath.charAt(1) == '{')
    {
      //getting the position of first curved parentheses
      int iCloseParenthesis = sMacroPath.indexOf("}");
      if (iCloseParenthesis == -1)
      {
        throw new DicomException("invalid macro string, missing }", 53822);
      }
      sRawMacroName = sMacroPath.substring(2, iCloseParenthesis);
      if (sRawMacroName == null || sRawMacroName.trim().length() < 1)
      {
        throw new DicomException("invalid macro name, empty string now allowed", 53822);
      }
      // editing the locator path
      sMacroTag = sMacroPath.substring(iCloseParenthesis + 1);

      // first parse, then do validation
      if (bRejectTrailingChars && sMacroTag != null && sMacroTag.length() > 0)
      {
        throw new DicomAssertion("Invalid macro path component", 53820);
      }

      String sMacroName = sRawMacroName.trim();

      // characters of the locator path grammar are not allowed in macro names
      char[] chars = {'(', ')', '$', '{', '}', '[', ']', '#', '*'};
      boolean bInvalidMacroName = false;
      for (int i = 0; i < chars.length; i++)
      {
        if (sMacroName.indexOf(chars[i]) >= 0)
        {
          bInvalidMacroName = true;
          break;
        }
      }
      if (bInvalidMacroName)
      {
        throw new DicomException("Invalid macro name, special characters are not allowed.",
                                 53820);
      }
      return new Tuple2<String, String>(sMacroName, sMacroTag);
    }
    throw new DicomException("invalid macro string, missing {", 53822);
  }

  /**
   * returns standard attribute tag object
   * @param lTag tag
   * @param sDefiner definer name (for standard tags it supposed to be "DICOM")
   * @return standard tag
   */
  private static DicomAttrTag getStdAttrTag(long lTag, String sDefiner)
  {
    Long l_tag = new Long(lTag);

    DicomAttrTag cpTag = s_known_std_tags.get(l_tag);
    if (cpTag == null)
    {
      cpTag = new StdAttrTag(Long.valueOf(lTag), sDefiner);
      s_known_std_tags.put(l_tag, cpTag);
    }
    else
    {
      cpTag.verifyDefinerName(sDefiner);
    }
    return cpTag;
  }

  /**
   * returns private attribute tag object
   * @param lTag tag
   * @param sDefiner definer name
   * @return private tag
   */
  private static DicomAttrTag getPrvAttrTag(long lTag, String sDefiner)
  {
    String sTag = String.format("%08x", lTag).concat(sDefiner);
    s_log.finest(" to lookup definer: " + sTag);
    DicomAttrTag cpTag = s_known_prv_tags.get(sTag);
    if (cpTag == null)
    {
      cpTag = new PrvAttrTag(lTag, sDefiner);
      s_known_prv_tags.put(sTag, cpTag);
    }
    return cpTag;
  }

  /**
   * an string providing additional work with locator paths
   * all defined tokens in formal locator path grammar have to be escaped by default
   */
  public static class EscapedString
  {
    private static final Character escape = '#';

    private static final char[] escapedArr = {
    '(',
    ')',
    '[',
    ']',
    '{',
    '}',
    '$',
    '*',
    '#'};

    private static Set<Character> escapedChars = new HashSet<Character>(escapedArr.length);

    static
    {
      for (int i = 0; i < escapedArr.length; i++)
      {
        escapedChars.add(escapedArr[i]);
      }
    }

    private EscapedString()
    {
    }

    public static String escape(String str)
    {
      return DicomUtil.escape(str, escape, escapedChars);
    }

    public static String unescape(String str)
    {
      return DicomUtil.unescape(str, escape, escapedChars);
    }

    public static int indexOf(String str, char delim)
    {
      return DicomUtil.indexOfUnescaped(str, delim, escape, escapedChars);
    }

    /**
     * @see String#indexOf(int, int)
     */
    public static int indexOf(String str, char delim, int formIndex)
    {
      String restStr = null;
      try
      {
        restStr = str.substring(formIndex);
      }
      catch (IndexOutOfBoundsException e)
      {
        return -1;
      }
      int index = indexOf(restStr, delim);
      if (index == -1)
      {
        return -1;
      }
      else
      {
        return index + formIndex;
      }
    }

  }
}
