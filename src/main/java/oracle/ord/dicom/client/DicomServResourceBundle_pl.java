/*
 * Provides Polish texts for DICOM processing errors through a java.util.ListResourceBundle, which
 * ResourceBundle.getBundle loads for the "pl" locale from the class-name suffix. The constants are
 * lookup keys, MESSAGE_TEXTS maps each one to a message, and getContents gives that table to the
 * base class, which reads it on the first lookup and answers getString from it afterwards.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * A key not found here is looked up in the parent bundles, and getString throws
 * MissingResourceException once the chain is exhausted.
 */
public class DicomServResourceBundle_pl extends ListResourceBundle {
  /**
   * The resource bundle for the Dicom server. It stores all of the
   * server messages.
   *
   */

  static final String DCM_INPUTSTREAM_NULL = "DCM_INPUTSTREAM_NULL"; //NOI18N
  static final String DCM_INPUT_FILE_NULL = "DCM_INPUT_FILE_NULL"; //NOI18N
  static final String DCM_INPUT_LOCPATH_NULL = "DCM_INPUT_LOCPATH_NULL"; //NOI18N
  static final String DCM_INPUT_ATTRTAG_NULL = "DCM_INPUT_ATTRTAG_NULL"; //NOI18N
  static final String DCM_ATTR_NOT_SCALAR = "DCM_ATTR_NOT_SCALAR"; //NOI18N
  /**
   * Callers must pass the value "DCM_LOCATOR_PATH_MALFORMED", because lookup uses the value and
   * not the field name.
   */
  static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED"; //NOI18N
  /**
   * The key value differs from the field name, as it also does for DCM_NOT_DICOM, whose key is
   * "DCM_NOT_DICOM_OBJ".
   */
  static final String DCM_PARSE_ERROR = "DCM_BIN_PARSE_ERROR"; //NOI18N
  static final String DCM_MISSING_MAGIC = "DCM_MISSING_MAGIC"; //NOI18N
  static final String DCM_MISSING_HEADER = "DCM_MISSING_HEADER"; //NOI18N
  static final String DCM_MISSING_MAN_ATTR = "DCM_MISSING_MAN_ATTR"; //NOI18N
  static final String DCM_ATTR_INVALID = "DCM_ATTR_INVALID"; //NOI18N
  static final String DCM_ATTR_VM_INVALID = "DCM_ATTR_VM_INVALID"; //NOI18N
  static final String DCM_ATTR_VR_INVALID = "DCM_ATTR_VR_INVALID"; //NOI18N
  static final String DCM_ATTR_VAL_UNDEFINED = "DCM_ATTR_VAL_UNDEFINED"; //NOI18N
  static final String DCM_ATTR_VAL_UNSUPPORTED = "DCM_ATTR_VAL_UNSUPPORTED"; //NOI18N
  static final String DCM_ATTR_TAG_DEFINER = "DCM_ATTR_TAG_DEFINER"; //NOI18N
  static final String DCM_NOT_DICOM = "DCM_NOT_DICOM_OBJ"; //NOI18N
  static final String DCM_UNRECOVERABLE = "DCM_UNRECOVERABLE"; // NOTRANSLATE
  static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED"; // NOTRANSLATE
  static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG"; // NOTRANSLATE

  /**
   * With these three there are 23 key constants, and each one is the key of exactly one row of
   * MESSAGE_TEXTS.
   */
  static final String DCM_LIB_CORRUPTED = "DCM_LIB_CORRUPTED"; // NOTRANSLATE
  static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";  // NOTRANSLATE
  static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";  // NOTRANSLATE
  
  /**
   * Rows are {key, text} pairs, and their order has no effect on lookup. Building the base-class
   * map throws NullPointerException on a null key or value, and a repeated key would survive with
   * only one text. {0} and {1} follow java.text.MessageFormat syntax: formatted with "X",
   * DCM_ATTR_INVALID ends "znacznik atrybutu (X).", and unformatted text keeps the braces and the
   * doubled apostrophe.
   */
  static final Object[][] MESSAGE_TEXTS =
    {
      {   DCM_INPUTSTREAM_NULL,
        "Wejściowy strumień DICOM miał wartość Null."},
      { DCM_INPUT_FILE_NULL, "Wejściowy plik DICOM miał wartość Null."},
      { DCM_INPUT_LOCPATH_NULL,
        "Wejściowa tablica lokalizatorów wartości DICOM miała wartość Null."},
      { DCM_INPUT_ATTRTAG_NULL,
        "Wejściowa tablica znaczników atrybutów DICOM miała wartość Null."},
      { DCM_ATTR_NOT_SCALAR,
        "Lokalizator wartości DICOM lub znacznik atrybutu ({0}) użyty w " +
        "tablicy nie był skalarem lub jego typ danych nie jest obsługiwany."},
      { DCM_LOCPATH_MALFORMED,
        "Lokalizator wartości DICOM lub znacznik atrybutu ({0}) w tablicy " +
        "był niepoprawny. Poprawna składnia ścieżki lokalizatora jest podana " +
        "w podręczniku Oracle Multimedia DICOM Developer''s Guide."},
      { DCM_PARSE_ERROR,
        "Kodowanie obiektu DICOM było niepoprawne. Obiekt DICOM nie spełniał " +
        "reguł kodowania binarnego standardu DICOM."},
      { DCM_MISSING_MAGIC,
        "Obiekt DICOM nie zawierał magicznej liczby DICOM \"dicm\", wymaganej " +
        "w 10. części standardu DICOM."},
      { DCM_MISSING_HEADER,
        "Obiekt DICOM nie zawierał preambuły pliku DICOM."},
      { DCM_MISSING_MAN_ATTR,
        "W obiekcie DICOM brakowało co najmniej jednego wymaganego " +
        "atrybutu DICOM."},
      { DCM_ATTR_INVALID,
        "Wystąpił błąd podczas ekstrahowania wartości atrybutu identyfikowanej przez " +
        "lokalizator wartości DICOM lub znacznik atrybutu ({0})."},
      { DCM_ATTR_VM_INVALID,
        "Obiekt DICOM zawierał atrybut niespełniający reguły różnorodności " +
        "wartości DICOM."},
      { DCM_ATTR_VR_INVALID,
        "Obiekt DICOM zawierał atrybut o niepoprawnej wartości VR."},
      { DCM_ATTR_VAL_UNDEFINED,
        "Obiekt DICOM zawierał niezdefiniowane wartości atrybutów."},
      { DCM_ATTR_VAL_UNSUPPORTED,
        "Obiekt DICOM zawierał nieobsługiwane wartości atrybutów."},
      { DCM_ATTR_TAG_DEFINER,
        "Obiekt DICOM zawierał atrybut o niepoprawnej nazwie definiującej."},
      { DCM_NOT_DICOM, "Źródło wejścia nie było poprawnym obiektem DICOM."},
      { DCM_DM_NOT_LOADED,
        "Wystąpił błąd podczas ładowania modelu danych DICOM."},
      { DCM_EX_CT_ATTR_TOO_LONG,
        "Długość zawartości atrybutu przekracza wartość parametru XML_SKIP_ATTR " +
        "zdefiniowanego w dokumencie preferencji."},
      { DCM_UNRECOVERABLE,
        "Błąd nienaprawialny. Kod: {0}. Proszę się skontaktować z działem Asysty " +
        "Technicznej Oracle."},
      { DCM_LIB_CORRUPTED,
        "Klasy Javy warstwy pośredniej Oracle Multimedia były uszkodzone."},
      { DCM_SERVJAR_MISMATCH,
        "Niepoprawna wersja {0} biblioteki Javy dla Oracle Multimedia DICOM; " +
        "powinna być {1}."},
      { DCM_JAIIOJAR_MISMATCH,
        "Niepoprawna wersja {0} klas proxy Javy dla Oracle Multimedia; " +
        "powinna być {1}."}};

  /**
   * Called by the ListResourceBundle base, while clients fetch messages through getString or
   * getObject.
   */
  @Override
  public Object[][] getContents() {
    // Hands back the shared static array itself.
    return MESSAGE_TEXTS;
  }
}
