/*
 * Supplies the message texts that DicomServMessages loads by this class's full name, as
 * key-to-text pairs read through ListResourceBundle. Each key names one error condition. A text is
 * returned as it stands or, where it holds {0} or {1}, is filled in by MessageFormat with the
 * values passed to DicomServMessages.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

public class DicomServResourceBundle extends ListResourceBundle
{
   /**
    * The constant's value, not its name, is the lookup key. It must match the strings passed to
    * createDicomServiceException and the keys in the code-to-key map of DicomServMessages, or
    * getMessage finds no entry and returns an empty message.
    */
   static final String DCM_INPUTSTREAM_NULL             = "DCM_INPUTSTREAM_NULL";
   static final String DCM_INPUT_FILE_NULL              = "DCM_INPUT_FILE_NULL";
   static final String DCM_INPUT_LOCPATH_NULL           = "DCM_INPUT_LOCPATH_NULL";
   static final String DCM_INPUT_ATTRTAG_NULL           = "DCM_INPUT_ATTRTAG_NULL";
   static final String DCM_ATTR_NOT_SCALAR              = "DCM_ATTR_NOT_SCALAR";
   /**
    * The constant name is shortened, but the key is DCM_LOCATOR_PATH_MALFORMED, which is what code
    * 53820 maps to in DicomServMessages. DCM_PARSE_ERROR and DCM_NOT_DICOM also differ from their
    * keys.
    */
   static final String DCM_LOCPATH_MALFORMED            = "DCM_LOCATOR_PATH_MALFORMED";
   static final String DCM_PARSE_ERROR                  = "DCM_BIN_PARSE_ERROR";
   static final String DCM_MISSING_MAGIC                = "DCM_MISSING_MAGIC";
   static final String DCM_MISSING_HEADER               = "DCM_MISSING_HEADER";
   static final String DCM_MISSING_MAN_ATTR             = "DCM_MISSING_MAN_ATTR";
   static final String DCM_ATTR_INVALID                 = "DCM_ATTR_INVALID";
   static final String DCM_ATTR_VM_INVALID              = "DCM_ATTR_VM_INVALID";
   static final String DCM_ATTR_VR_INVALID              = "DCM_ATTR_VR_INVALID";
   static final String DCM_ATTR_VAL_UNDEFINED           = "DCM_ATTR_VAL_UNDEFINED";
   static final String DCM_ATTR_VAL_UNSUPPORTED         = "DCM_ATTR_VAL_UNSUPPORTED";
   static final String DCM_ATTR_TAG_DEFINER             = "DCM_ATTR_TAG_DEFINER";
   static final String DCM_NOT_DICOM                    = "DCM_NOT_DICOM_OBJ";
   /**
    * Four error codes (53016, 53100, 53126, 53990) map to this key, and its text has a {0}
    * placeholder for the code.
    */
   static final String DCM_UNRECOVERABLE                = "DCM_UNRECOVERABLE";
   static final String DCM_DM_NOT_LOADED               = "DCM_DM_NOT_LOADED";
   static final String DCM_EX_CT_ATTR_TOO_LONG          = "DCM_EX_CT_ATTR_TOO_LONG";
   /**
    * These last three keys have no entry in the code-to-key map, so they are reached only by name.
    * The two mismatch texts take {0} and {1} and need the Object[] overload of getMessage.
    */
   static final String DCM_LIB_CORRUPTED                = "DCM_LIB_CORRUPTED";
   static final String DCM_SERVJAR_MISMATCH             = "DCM_SERVJAR_MISMATCH";
   static final String DCM_JAIIOJAR_MISMATCH            = "DCM_JAIIOJAR_MISMATCH";

   /**
    * Pairs each key with its text. When a text is formatted by MessageFormat, the doubled
    * apostrophe in the malformed-locator text prints as one. The one-argument getMessage returns
    * the text unformatted, placeholders included.
    */
   static final Object[][] MESSAGE_TEXTS =
   {
      // Internal errors
      { DCM_INPUTSTREAM_NULL,             "The input DICOM stream was null." },
      { DCM_INPUT_FILE_NULL,              "The input DICOM file was null." },
      { DCM_INPUT_LOCPATH_NULL,           "The input array of DICOM value locators was null." },
      { DCM_INPUT_ATTRTAG_NULL,           "The input array of DICOM attribute tags was null." },
      { DCM_ATTR_NOT_SCALAR,              "The DICOM value locator or attribute tag {0} in the array was not scalar or its data type was unsupported." },

      // Parse errors
      { DCM_LOCPATH_MALFORMED,            "The DICOM value locator or attribute tag {0} in the array was invalid. See Example Imaging DICOM Developer''s Guide for the correct locator path or attribute tag syntax." },
      { DCM_PARSE_ERROR,                  "The DICOM object encoding was incorrect. The DICOM object did not conform to the DICOM Standard binary encoding rules." },
      { DCM_MISSING_MAGIC,                "The DICOM object did not contain the DICOM magic number \"dicm\" required by Part 10 of the DICOM standard." },
      { DCM_MISSING_HEADER,               "The DICOM object did not contain the DICOM file preamble." },
      { DCM_MISSING_MAN_ATTR,             "One or more mandatory DICOM attributes were missing from the DICOM object." },
      { DCM_ATTR_INVALID,                 "An error occurred while extracting the attribute value identified by the DICOM value locator or attribute tag {0}." },
      { DCM_ATTR_VM_INVALID,              "The DICOM object contained an attribute that did not conform to the DICOM value multiplicity rule." },
      { DCM_ATTR_VR_INVALID,              "The DICOM object contained an attribute that had an invalid VR value." },
      { DCM_ATTR_VAL_UNDEFINED,           "The DICOM object contained undefined attribute values." },
      { DCM_ATTR_VAL_UNSUPPORTED,         "The DICOM object contained unsupported attribute values." },
      { DCM_ATTR_TAG_DEFINER,             "The DICOM object contained an attribute that had an invalid definer name." },
      { DCM_NOT_DICOM       ,             "The input source was not a valid DICOM object." },

      // data model errors
      { DCM_DM_NOT_LOADED,                "An error occurred while loading the DICOM data model." },
      { DCM_EX_CT_ATTR_TOO_LONG,          "The content length of the attribute exceeded the value of the XML_SKIP_ATTR parameter that was defined in the preference document."},

      { DCM_UNRECOVERABLE,                "Unrecoverable error. Code {0}. Contact Example Imaging Support." },

      { DCM_LIB_CORRUPTED,                "The Example Imaging Mid-Tier Java classes was corrupted." },
      { DCM_SERVJAR_MISMATCH,             "The Example Imaging DICOM Java library had the wrong version {0} should be {1}." },
      { DCM_JAIIOJAR_MISMATCH,            "The Example Imaging Java proxy classes had the wrong version {0} should be {1}." }
   };

   /**
    * ListResourceBundle builds its lookup table from this array, taking the first element of each
    * row as a String key and the second as its value.
    */
   public Object[][] getContents()
   {
     return MESSAGE_TEXTS;
   }
}
