/*
 * Supplies the Arabic texts for the DICOM client's messages through the standard ResourceBundle
 * mechanism, so a lookup for an Arabic locale finds this class by its _ar suffix. Each String
 * constant names a message key, MESSAGE_TEXTS pairs each key with its text, and getContents hands
 * that table to ListResourceBundle, which builds its key lookup from it.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

public class DicomServResourceBundle_ar extends ListResourceBundle

{
  /**
   * Each constant holds the key under which its text is stored, and lookups match on the string
   * value, not the field name, so renaming a value here without doing the same in every other
   * locale's bundle breaks that message's lookup.
   */
  static final String DCM_INPUTSTREAM_NULL  = "DCM_INPUTSTREAM_NULL";
  static final String DCM_INPUT_FILE_NULL  = "DCM_INPUT_FILE_NULL";
  static final String DCM_INPUT_LOCPATH_NULL  = "DCM_INPUT_LOCPATH_NULL";
  static final String DCM_INPUT_ATTRTAG_NULL  = "DCM_INPUT_ATTRTAG_NULL";
  static final String DCM_ATTR_NOT_SCALAR  = "DCM_ATTR_NOT_SCALAR";
  /**
   * This value differs from the field name, as do DCM_PARSE_ERROR and DCM_NOT_DICOM, so a caller
   * asking for "DCM_LOCPATH_MALFORMED" as a literal string would not find this entry.
   */
  static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED";
  static final String DCM_PARSE_ERROR = "DCM_BIN_PARSE_ERROR";
  static final String DCM_MISSING_MAGIC = "DCM_MISSING_MAGIC";
  static final String DCM_MISSING_HEADER = "DCM_MISSING_HEADER";
  static final String DCM_MISSING_MAN_ATTR = "DCM_MISSING_MAN_ATTR";
  static final String DCM_ATTR_INVALID = "DCM_ATTR_INVALID";
  static final String DCM_ATTR_VM_INVALID = "DCM_ATTR_VM_INVALID";
  static final String DCM_ATTR_VR_INVALID = "DCM_ATTR_VR_INVALID";
  static final String DCM_ATTR_VAL_UNDEFINED = "DCM_ATTR_VAL_UNDEFINED";
  static final String DCM_ATTR_VAL_UNSUPPORTED = "DCM_ATTR_VAL_UNSUPPORTED";
  static final String DCM_ATTR_TAG_DEFINER = "DCM_ATTR_TAG_DEFINER";
  static final String DCM_NOT_DICOM  = "DCM_NOT_DICOM_OBJ";
  static final String DCM_UNRECOVERABLE = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED";
  static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG";
  static final String DCM_LIB_CORRUPTED  = "DCM_LIB_CORRUPTED";
  static final String DCM_SERVJAR_MISMATCH  = "DCM_SERVJAR_MISMATCH";
  static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";


  /**
   * Each row is a two-element {key, text} pair; row order does not matter for lookup, which is why
   * DCM_DM_NOT_LOADED can sit before DCM_UNRECOVERABLE. The {0} and {1} markers are positional
   * slots; if the text goes through java.text.MessageFormat, the doubled apostrophe in
   * Developer''s comes out as one apostrophe, and with two arguments {0} takes the first and {1}
   * the second.
   */
  static final Object[][] MESSAGE_TEXTS = {
      
    { DCM_INPUTSTREAM_NULL,"كان تدفق DICOM للمدخلات خاليًا."},
    { DCM_INPUT_FILE_NULL, "كان ملف DICOM للمدخلات خاليًا."},
    { DCM_INPUT_LOCPATH_NULL, "مصفوفة المدخلات لمحددي مواقع قيم DICOM خالية."},
    { DCM_INPUT_ATTRTAG_NULL, "مصفوفة المدخلات لعلامات سمات DICOM خالية."},
    { DCM_ATTR_NOT_SCALAR,    "لم يكن محدد موقع قيمة DICOM أو علامة السمة {0} في المصفوفة متغيرًا أحادي القيمة أو كان نوع البيانات غير مدعوم."},
    { DCM_LOCPATH_MALFORMED,  "كان محدد موقع قيمة DICOM  أو علامة السمة {0} في المصفوفة غير صالح. راجع دليل مطور Oracle Multimedia DICOM (Oracle Multimedia DICOM Developer''s Guide) لمعرفة المسار الصحيح لمحدد الموقع أو صياغة علامة السمة."},
    { DCM_PARSE_ERROR,        "كان ترميز كائن DICOM غير صحيح. حيث لم يتوافق كائن DICOM مع قواعد الترميز الثنائية لـ DICOM."},
    { DCM_MISSING_MAGIC,      "لم يشتمل كائن DICOM على رقم DICOM السحري \"dicm\" المطلوب بواسطة الفقرة 10 من مقاييس DICOM."},
    { DCM_MISSING_HEADER,     "لم يشتمل كائن DICOM على مقدمة ملف DICOM."},
    { DCM_MISSING_MAN_ATTR,   "كانت هناك واحد أو أكثر من سمات DICOM الإلزامية مفقودة من كائن DICOM."},
    { DCM_ATTR_INVALID,       "حدث خطأ أثناء استخراج قيمة السمة المعرفة بواسطة محدد موقع قيمة DICOM أو علامة السمة {0}."},
    { DCM_ATTR_VM_INVALID,    "اشتمل كائن DICOM على سمة غير متوافقة مع قاعدة تعددية قيم DICOM."},
    { DCM_ATTR_VR_INVALID,    "اشتمل كائن DICOM على سمة تضمنت قيمة VR غير صالحة."},
    { DCM_ATTR_VAL_UNDEFINED, "اشتمل كائن DICOM على قيم سمات غير معرفة."},
    { DCM_ATTR_VAL_UNSUPPORTED, "اشتمل كائن DICOM على قيم سمات غير مدعومة."},
    { DCM_ATTR_TAG_DEFINER,   "اشتمل كائن DICOM على سمة تتضمن اسم معرف Definer غير صالح."},
    { DCM_NOT_DICOM,          "مصدر المدخلات ليس أوبجيكت DICOM صالحًا."},
    { DCM_DM_NOT_LOADED,      "حدث خطأ أثناء تحميل نموذج بيانات DICOM."},
    { DCM_EX_CT_ATTR_TOO_LONG, "يتجاوز طول المحتوى بالسمة قيمة المعلمة XML_SKIP_ATTR المعرفة في مستند التفضيل."}, 
    { DCM_UNRECOVERABLE,      "حدث خطأ لا يمكن إصلاحه. الرمز {0}. اتصل بخدمات دعم أوراكل."},
    { DCM_LIB_CORRUPTED,      "كلاسات Oracle Multimedia Mid-Tier Java تالفة."},
    { DCM_SERVJAR_MISMATCH,   "اشتملت مكتبة Oracle Multimedia DICOM Java على الإصدار الخاطئ {0} ويجب أن يكون {1}." },
    { DCM_JAIIOJAR_MISMATCH,  "اشتملت كلاسات بروكسي لـ Oracle Multimedia Java على الإصدار الخاطئ {0} ويجب أن يكون {1}." }
  };

  /**
   * Returns the static table itself rather than a copy; ListResourceBundle reads these pairs when
   * it first needs a key and answers later lookups from its own map.
   */
  public Object[][] getContents() { return MESSAGE_TEXTS;}
}
