/*
 * Supplies the Japanese text for DICOM error and exception messages as a
 * java.util.ListResourceBundle. Each key constant names one row in MESSAGE_TEXTS, and getContents
 * hands that table to the ResourceBundle machinery, which finds a message by its key string.
 * Messages that contain {0} or {1} expect the caller to supply arguments when it formats them.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * This class lists the Japanese DICOMServer exception messages
 * and error messages. 
 */
public class DicomServResourceBundle_ja  extends ListResourceBundle
{
  /**
   * ResourceBundle.getBundle creates this bundle through its public no-argument constructor when
   * the _ja suffix of the class name matches the requested Japanese locale.
   */
  public DicomServResourceBundle_ja() { }

  /**
   * Lookups match the string value, not the constant name, so each value must stay identical to
   * the key that callers and the other language bundles use.
   */
  static final String DCM_INPUTSTREAM_NULL = "DCM_INPUTSTREAM_NULL";
  static final String DCM_INPUT_FILE_NULL  = "DCM_INPUT_FILE_NULL";
  static final String DCM_INPUT_LOCPATH_NULL  = "DCM_INPUT_LOCPATH_NULL";
  static final String DCM_INPUT_ATTRTAG_NULL  = "DCM_INPUT_ATTRTAG_NULL";
  static final String DCM_ATTR_NOT_SCALAR  = "DCM_ATTR_NOT_SCALAR";
  /**
   * The constant name and its value differ here, so the key actually stored is
   * DCM_LOCATOR_PATH_MALFORMED.
   */
  static final String DCM_LOCPATH_MALFORMED  = "DCM_LOCATOR_PATH_MALFORMED";

  /**
   * The stored key is DCM_BIN_PARSE_ERROR, not the constant's name.
   */
  static final String DCM_PARSE_ERROR = "DCM_BIN_PARSE_ERROR";
  static final String DCM_MISSING_MAGIC = "DCM_MISSING_MAGIC";
  static final String DCM_MISSING_HEADER = "DCM_MISSING_HEADER";
  static final String DCM_MISSING_MAN_ATTR  = "DCM_MISSING_MAN_ATTR";
  static final String DCM_ATTR_INVALID  = "DCM_ATTR_INVALID";
  static final String DCM_ATTR_VM_INVALID  = "DCM_ATTR_VM_INVALID";
  static final String DCM_ATTR_VR_INVALID  = "DCM_ATTR_VR_INVALID";
  static final String DCM_ATTR_VAL_UNDEFINED  = "DCM_ATTR_VAL_UNDEFINED";
  static final String DCM_ATTR_VAL_UNSUPPORTED  =
                                       "DCM_ATTR_VAL_UNSUPPORTED";
  static final String DCM_ATTR_TAG_DEFINER  =
                                       "DCM_ATTR_TAG_DEFINER";
  /**
   * The stored key is DCM_NOT_DICOM_OBJ, not the constant's name.
   */
  static final String DCM_NOT_DICOM  = "DCM_NOT_DICOM_OBJ";
  static final String DCM_UNRECOVERABLE  = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED";
  static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG";

  static final String DCM_LIB_CORRUPTED  = "DCM_LIB_CORRUPTED";

  static final String DCM_SERVJAR_MISMATCH  = "DCM_SERVJAR_MISMATCH";
  static final String DCM_JAIIOJAR_MISMATCH  = "DCM_JAIIOJAR_MISMATCH";


  /**
   * Each row pairs a key with its Japanese message, and ListResourceBundle indexes the rows by
   * key, so keys must be non-null and each should appear once. The {0} and {1} markers are
   * positional arguments: for example, the offending locator or tag in DCM_ATTR_NOT_SCALAR, the
   * error code in DCM_UNRECOVERABLE, or the found and expected versions in the two mismatch
   * entries.
   */
  static final Object[][] MESSAGE_TEXTS = {
    {DCM_INPUTSTREAM_NULL, "入力DICOMストリームがNULLでした。" },
    {DCM_INPUT_FILE_NULL, "入力DICOMファイルがNULLでした。" },
    {DCM_INPUT_LOCPATH_NULL, "DICOM値ロケータの入力配列がNULLでした。" },
    {DCM_INPUT_ATTRTAG_NULL, "DICOM属性タグの入力配列がNULLでした。" },
    {DCM_ATTR_NOT_SCALAR, "配列のDICOM値ロケータまたは属性タグ{0}がスカラーでなかったか、そのデータ型がサポートされていませんでした。" },

    {DCM_LOCPATH_MALFORMED, "配列のDICOM値ロケータまたは属性タグ{0}が無効でした。正しいロケータ・パスまたは属性タグの構文については、『Oracle Multimedia DICOM開発者ガイド』を参照してください。" },
    {DCM_PARSE_ERROR, "DICOMオブジェクトのエンコーディングが正しくありませんでした。DICOMオブジェクトが、DICOM標準のバイナリ・エンコーディング・ルールに準拠していませんでした。" },
    {DCM_MISSING_MAGIC, "DICOMオブジェクトに、DICOM標準のパート10で必須とされているDICOMマジック番号\"dicm\"が含まれていませんでした。" },
    {DCM_MISSING_HEADER, "DICOMオブジェクトにDICOMファイルのプリアンブルが含まれていませんでした。" },
    {DCM_MISSING_MAN_ATTR, "DICOMオブジェクトに1つ以上の必須DICOM属性がありませんでした。" },
    {DCM_ATTR_INVALID, "DICOM値ロケータまたは属性タグ{0}で識別される属性値の抽出中にエラーが発生しました。" },
    {DCM_ATTR_VM_INVALID, "DICOMオブジェクトに、DICOM値の多重度ルールに準拠していない属性が含まれていました。" },
    {DCM_ATTR_VR_INVALID, "DICOMオブジェクトに無効なVR値を持つ属性が含まれていました。" },
    {DCM_ATTR_VAL_UNDEFINED, "DICOMオブジェクトに未定義の属性値が含まれていました。" },
    {DCM_ATTR_VAL_UNSUPPORTED, "DICOMオブジェクトにサポートされていない属性値が含まれていました。" },
    {DCM_ATTR_TAG_DEFINER, "DICOMオブジェクトに無効な定義者名を持つ属性が含まれていました。" },

    {DCM_NOT_DICOM, "入力ソースが、有効なDICOMオブジェクトではありませんでした。" },
    {DCM_DM_NOT_LOADED, "DICOMデータ・モデルのロード中にエラーが発生しました。" },
    {DCM_EX_CT_ATTR_TOO_LONG, "属性のコンテンツ長が、プリファレンス・ドキュメントで定義されたXML_SKIP_ATTRパラメータの値を超えています。" },

    {DCM_UNRECOVERABLE, "リカバリ不能なエラー。コード{0}。Oracleサポート・サービスに連絡してください。" },
    {DCM_LIB_CORRUPTED, "Oracle Multimediaの中間層Javaクラスが破損しました。" },
    {DCM_SERVJAR_MISMATCH, "Oracle MultimediaのDICOM Javaライブラリに不適切なバージョン{0}(正しくは{1})がありました。" },
    {DCM_JAIIOJAR_MISMATCH, "Oracle MultimediaのJavaプロキシ・クラスに不適切なバージョン{0}(正しくは{1})がありました。" },
  };

   /**
   * Returns the Japanese DICOMServer exception messages and errors as an
   * array of arrays.
   *    
   * @return array containing the message and error keys and values
   */
  public Object[][] getContents()
  {
    // Returns the shared static table itself rather than a copy; ListResourceBundle reads it when
    // it first builds its key-to-message map.
    return MESSAGE_TEXTS;
  }
}
