/*
 * Supplies the Traditional Chinese (zh_TW) texts for the DICOM service error messages as a
 * ListResourceBundle. Each string constant is a lookup key, and MESSAGE_TEXTS pairs each key with
 * its localized message. DicomServiceException fetches these texts by key through its message
 * helper, so the key values, not the field names, must match the literals it passes. {0} and {1}
 * are slots filled with error arguments.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * This class represents DicomService's resources. The resources are indexed by
 * string keys.
 */
public class DicomServResourceBundle_zh_TW extends ListResourceBundle
{
  // Dicom Common Error Message Codes

  static final String DCM_INPUTSTREAM_NULL = "DCM_INPUTSTREAM_NULL";

  static final String DCM_INPUT_FILE_NULL = "DCM_INPUT_FILE_NULL";

  static final String DCM_INPUT_LOCPATH_NULL = "DCM_INPUT_LOCPATH_NULL";

  static final String DCM_INPUT_ATTRTAG_NULL = "DCM_INPUT_ATTRTAG_NULL";

  static final String DCM_ATTR_NOT_SCALAR = "DCM_ATTR_NOT_SCALAR";
  
  /**
   * The key value differs from the field name. DicomServiceException compares against the literal
   * "DCM_LOCATOR_PATH_MALFORMED", so changing this value would break that match.
   */
  static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED";

  /**
   * Keyed as DCM_BIN_PARSE_ERROR. DicomServiceException requests that literal when an
   * OutOfMemoryError arises inside inflateBytes.
   */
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

  // Dicom Xml/Other Error Message Codes

  static final String DCM_NOT_DICOM = "DCM_NOT_DICOM_OBJ";

  /**
   * Its message takes the numeric error code as {0}. DicomServiceException passes the unmapped
   * code when no other key fits.
   */
  static final String DCM_UNRECOVERABLE = "DCM_UNRECOVERABLE";

  static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED";

  static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG";

  static final String DCM_LIB_CORRUPTED = "DCM_LIB_CORRUPTED";

  /**
   * Its message takes two arguments: checkCompatibility passes the engine package version as {0}
   * and the client version, the expected one, as {1}.
   */
  static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";

  static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";

  // The actual message to be associated with the exception code
  static final Object[][] MESSAGE_TEXTS = {

    {DCM_INPUTSTREAM_NULL, "輸入 DICOM 串流為空值."},
    {DCM_INPUT_FILE_NULL, "輸入 DICOM 檔案為空值."},
    {DCM_INPUT_LOCPATH_NULL, "DICOM 值定位器的輸入陣列為空值."},
    {DCM_INPUT_ATTRTAG_NULL, "DICOM 屬性標記的輸入陣列為空值."},
    {DCM_ATTR_NOT_SCALAR, "陣列中的 DICOM 值定位器或屬性標記 {0} 不是純量, 或其資料類型不受支援."},
    {DCM_LOCPATH_MALFORMED, "陣列中的 DICOM 值定位器或屬性標記 {0} 無效. " +
    		"請參閱 Oracle Multimedia DICOM Developer''s Guide, 瞭解正確的定位器路徑或屬性標記語法."},
    {DCM_PARSE_ERROR, "DICOM 物件編碼不正確. DICOM 物件未遵守 DICOM 標準二進位編碼規則."},
    {DCM_MISSING_MAGIC, "DICOM 物件未包含 DICOM 標準的第 10 部分所要求的 DICOM 識別常數 \"dicm\"."},
    {DCM_MISSING_HEADER, "DICOM 物件未包含 DICOM 檔案前序編碼 (Preamble)."},
    {DCM_MISSING_MAN_ATTR, "DICOM 物件遺漏一或多個必要的 DICOM 屬性."},
    {DCM_ATTR_INVALID, "擷取由 DICOM 值定位器或屬性標記 {0} 所識別的屬性值時發生錯誤."},
    {DCM_ATTR_VM_INVALID, "DICOM 物件包含未遵守 DICOM 值多重性規則的屬性."},
    {DCM_ATTR_VR_INVALID, "DICOM 物件包含一個 VR 值無效的屬性."},
    {DCM_ATTR_VAL_UNDEFINED, "DICOM 物件包含未定義的屬性值."},
    {DCM_ATTR_VAL_UNSUPPORTED, "DICOM 物件包含不支援的屬性值."},
    {DCM_ATTR_TAG_DEFINER, "DICOM 物件包含一個定義名稱無效的屬性."},
    {DCM_NOT_DICOM, "輸入來源不是有效的 DICOM 物件."},
    {DCM_DM_NOT_LOADED, "載入 DICOM 資料模型時發生錯誤."},
    {DCM_EX_CT_ATTR_TOO_LONG, "屬性的內容長度超出偏好設定文件中所定義的 XML_SKIP_ATTR 參數值."},
    {DCM_UNRECOVERABLE, "無法復原的錯誤. 代碼 {0}. 請洽詢「Oracle 客戶服務部」."},
    {DCM_LIB_CORRUPTED, "Oracle Multimedia 中間層 Java 類別已損毀."},
    {DCM_SERVJAR_MISMATCH, "Oracle Multimedia DICOM Java 程式庫的版本 {0} 錯誤, 應該為 {1}."},
    {DCM_JAIIOJAR_MISMATCH, "Oracle Multimedia Java 代理主機類別的版本 {0} 錯誤, 應該為 {1}."},
  };

  /**
   * ListResourceBundle calls this to build its key-to-text table, and it returns the shared static
   * array itself.
   */
  public Object[][] getContents()
  {
    return MESSAGE_TEXTS;
  }
}
