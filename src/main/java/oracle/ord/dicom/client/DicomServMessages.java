package oracle.ord.dicom.client;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Sets the locale-specific messages to appear in a
 * DicomServiceException object.
 */
public class DicomServMessages
{
  private ResourceBundle m_bundle = null;
  private static final String RESBUNDLE_NAME =
    "oracle.ord.dicom.client.DicomServResourceBundle";

  // Set up a map that will be used to map any system error code to a value that can be localized.
  private static HashMap<Integer, String> s_codekey_map = new HashMap<Integer, String>();

  static
  {
    s_codekey_map.put(new Integer(53016), "DCM_UNRECOVERABLE");
    s_codekey_map.put(new Integer(53100), "DCM_UNRECOVERABLE");
    s_codekey_map.put(new Integer(53111), "DCM_DM_NOT_LOADED");
    s_codekey_map.put(new Integer(53112), "DCM_DM_NOT_LOADED");
    s_codekey_map.put(new Integer(53126), "DCM_UNRECOVERABLE");
    s_codekey_map.put(new Integer(53610), "DCM_ATTR_NOT_SCALAR");
    s_codekey_map.put(new Integer(53820), "DCM_LOCATOR_PATH_MALFORMED");
    s_codekey_map.put(new Integer(53408), "DCM_BIN_PARSE_ERROR");
    s_codekey_map.put(new Integer(53400), "DCM_MISSING_MAGIC");
    s_codekey_map.put(new Integer(53402), "DCM_MISSING_HEADER");
    s_codekey_map.put(new Integer(53404), "DCM_MISSING_MAN_ATTR");
    s_codekey_map.put(new Integer(53406), "DCM_ATTR_INVALID");
    s_codekey_map.put(new Integer(53410), "DCM_ATTR_VM_INVALID");
    s_codekey_map.put(new Integer(53412), "DCM_ATTR_VR_INVALID");
    s_codekey_map.put(new Integer(53414), "DCM_ATTR_VAL_UNDEFINED");
    s_codekey_map.put(new Integer(53430), "DCM_ATTR_VAL_UNSUPPORTED");
    s_codekey_map.put(new Integer(53432), "DCM_ATTR_TAG_DEFINER");
    s_codekey_map.put(new Integer(53434), "DCM_NOT_DICOM_OBJ");
    s_codekey_map.put(new Integer(53801), "DCM_EX_CT_ATTR_TOO_LONG");
    s_codekey_map.put(new Integer(53900), "DCM_BIN_PARSE_ERROR");
    s_codekey_map.put(new Integer(53990), "DCM_UNRECOVERABLE");
  }

  /**
   * This is the default method for resolving the messages.
   * It looks up a resource by getting the default locale.
   */
   public DicomServMessages()
   {
     m_bundle = ResourceBundle.getBundle(RESBUNDLE_NAME);
   }

  /**
    * This method is for getting specific locale messages.
    */
   public DicomServMessages(Locale l)
   {
     m_bundle = ResourceBundle.getBundle(RESBUNDLE_NAME, l);
   }

  /**
   * Gets the key used in a resource bundle from the ErrorCode of a
   * DicomServiceException error code.
   * @param code = DicomServiceException error code
   * @return the associated key used by the resource bundle
   */
   public String getResBundleKey(int code)
   {
     return(s_codekey_map.get(code));
   }


  /**
   * Gets the message associated to a key.  It will look up a key
   * in a resource bundle.  If the key is not found,
   * the message should be empty.
   */
  public String getMessage(String key)
  {
     String message = null;

     try
     {
       message = m_bundle.getString(key);
     }
     catch (MissingResourceException e)
     {
       message = "";
     }
    return message;
  }

  public String getMessage(String key, String value)
  {
     String message = null;
     try
     {
       message = MessageFormat.format(m_bundle.getString(key), value);
     }
     catch (MissingResourceException e)
     {
       message = "";
     }
    return message;
   }

   public String getMessage(String key, Object[] values)
  {
     String message = null;
     try
     {
       String formatString = m_bundle.getString(key);
       MessageFormat formatter = new MessageFormat(formatString);
       StringBuffer buff = new StringBuffer();
       formatter.format(values, buff, null);
       message = buff.toString();
     }
     catch (MissingResourceException e)
     {
       message = "";
     }
    return message;
   }

}
