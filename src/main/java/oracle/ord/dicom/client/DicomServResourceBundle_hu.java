/*
 * Supplies the Hungarian texts for the DICOM client's error messages as a
 * java.util.ListResourceBundle. Each message is identified by a String key held in a
 * package-visible constant, and MESSAGE_TEXTS pairs every key with its translated text.
 * ListResourceBundle calls getContents the first time the bundle is queried and builds a
 * key-to-text map from those pairs, so the order of the rows has no effect on lookup. A key
 * missing here is searched for in the parent bundle that ResourceBundle.getBundle links in, and a
 * MissingResourceException follows if no bundle in the chain has it.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

public class DicomServResourceBundle_hu extends ListResourceBundle {

  // Message Strings
  final static String DCM_INPUTSTREAM_NULL                      = "DCM_INPUTSTREAM_NULL";
  final static String DCM_INPUT_FILE_NULL                       = "DCM_INPUT_FILE_NULL";
  final static String DCM_INPUT_LOCPATH_NULL                    = "DCM_INPUT_LOCPATH_NULL";
  final static String DCM_INPUT_ATTRTAG_NULL                    = "DCM_INPUT_ATTRTAG_NULL";
  final static String DCM_ATTR_NOT_SCALAR                       = "DCM_ATTR_NOT_SCALAR";
  /**
   * The constant's name and its key differ: lookups use the string "DCM_LOCATOR_PATH_MALFORMED",
   * which the Italian bundle also uses, so the same message resolves in both languages.
   */
  final static String DCM_LOCPATH_MALFORMED                     = "DCM_LOCATOR_PATH_MALFORMED";  
  /**
   * As above, the key string is "DCM_BIN_PARSE_ERROR" rather than the constant's own name.
   */
  final static String DCM_PARSE_ERROR                           = "DCM_BIN_PARSE_ERROR";

  /**
   * The texts for these two keys refer to the "dicm" marker and the file preamble that Part 10 of
   * the DICOM standard requires.
   */
  final static String DCM_MISSING_MAGIC                         = "DCM_MISSING_MAGIC";
  final static String DCM_MISSING_HEADER                        = "DCM_MISSING_HEADER"; 
  final static String DCM_MISSING_MAN_ATTR                      = "DCM_MISSING_MAN_ATTR"; 
  final static String DCM_ATTR_INVALID                          = "DCM_ATTR_INVALID";
  final static String DCM_ATTR_VM_INVALID                       = "DCM_ATTR_VM_INVALID";
  final static String DCM_ATTR_VR_INVALID                       = "DCM_ATTR_VR_INVALID";
  final static String DCM_ATTR_VAL_UNDEFINED                    = "DCM_ATTR_VAL_UNDEFINED";
  final static String DCM_ATTR_VAL_UNSUPPORTED                  = "DCM_ATTR_VAL_UNSUPPORTED";
  final static String DCM_ATTR_TAG_DEFINER                      = "DCM_ATTR_TAG_DEFINER";
  /**
   * The key string here is "DCM_NOT_DICOM_OBJ".
   */
  final static String DCM_NOT_DICOM                             = "DCM_NOT_DICOM_OBJ";  
  final static String DCM_UNRECOVERABLE                         = "DCM_UNRECOVERABLE";
  final static String DCM_DM_NOT_LOADED                         = "DCM_DM_NOT_LOADED";
  final static String DCM_EX_CT_ATTR_TOO_LONG                   = "DCM_EX_CT_ATTR_TOO_LONG";

  final static String DCM_LIB_CORRUPTED                         = "DCM_LIB_CORRUPTED";  
  /**
   * Its text puts {0} where the version found goes and {1} where the required version goes, so
   * callers must pass the found version first and the required one second; DCM_JAIIOJAR_MISMATCH
   * takes its arguments in the same order.
   */
  final static String DCM_SERVJAR_MISMATCH                      = "DCM_SERVJAR_MISMATCH";
  final static String DCM_JAIIOJAR_MISMATCH                     = "DCM_JAIIOJAR_MISMATCH";

  /**
   * Each row is a {key, text} pair. ListResourceBundle throws a NullPointerException for a null
   * key or text when it loads this table, and if two rows shared a key, the later row would
   * replace the earlier one. Texts containing {0} or {1} use java.text.MessageFormat placeholder
   * syntax and expect the caller to supply the arguments; for example, DCM_UNRECOVERABLE formatted
   * with code 17 yields "Helyrehozhatatlan hiba. Kód: 17. ...".
   */
  static final Object[][] MESSAGE_TEXTS ={
    {DCM_INPUTSTREAM_NULL,                                      "A bemeneti DICOM adatfolyam null értékű volt."},
    {DCM_INPUT_FILE_NULL,                                       "A bemeneti DICOM fájl null értékű volt."},
    {DCM_INPUT_LOCPATH_NULL,                                    "A DICOM érték-helymeghatározóinak bemeneti tömbje null értékű volt."},
    {DCM_INPUT_ATTRTAG_NULL,                                    "A DICOM attribútumcímkéinek bemeneti tömbje null értékű volt."},
    {DCM_ATTR_NOT_SCALAR,                                       "A tömbben a(z) {0} DICOM értékmeghatározó vagy attribútumcímke nem skaláris, vagy az adattípusa nem támogatott."},
    {DCM_LOCPATH_MALFORMED,                                     "Érvénytelen a tömbben a(z) {0} DICOM értékmeghatározó vagy attribútumcímke. Az értékmeghatározó elérési útvonalának vagy az attribútumcímke helyes szintaxisát az Oracle Multimedia DICOM fejlesztői útmutatójában találja."},
    {DCM_PARSE_ERROR,                                           "Hibás a DICOM-objektum kódolása. A DICOM-objektum nem felel meg a DICOM szabványos bináris kódolási szabályainak."},
    {DCM_MISSING_MAGIC,                                         "A DICOM-objektum nem tartalmazza a DICOM-szabvány 10. része szerinti \"dicm\" DICOM titkos számot."},
    {DCM_MISSING_HEADER,                                        "A DICOM-objektum nem tartalmazza a DICOM fájlbevezetőt."},
    {DCM_MISSING_MAN_ATTR,                                      "Legalább egy kötelező DICOM-attribútum hiányzik a DICOM-objektumból."},
    {DCM_ATTR_INVALID,                                          "Hiba történt a(z) {0} DICOM értékmeghatározó vagy attribútumcímke által azonosított attribútumérték kibontásakor."},
    {DCM_ATTR_VM_INVALID,                                       "A DICOM-objektum olyan attribútumot tartalmaz, amely nem felel meg a DICOM többértékűségre vonatkozó szabályának."},
    {DCM_ATTR_VR_INVALID,                                       "A DICOM-objektum érvénytelen VR-értékkel rendelkező attribútumot tartalmaz."},
    {DCM_ATTR_VAL_UNDEFINED,                                    "A DICOM-objektum definiálatlan attribútumértékeket tartalmaz."},
    {DCM_ATTR_VAL_UNSUPPORTED,                                  "A DICOM-objektum nem támogatott attribútumértékeket tartalmaz."},
    {DCM_ATTR_TAG_DEFINER,                                      "A DICOM-objektum érvénytelen definiálónévvel rendelkező attribútumot tartalmaz."},
    {DCM_NOT_DICOM,                                             "A bemeneti forrás nem érvényes DICOM-objektum."},
    {DCM_DM_NOT_LOADED,                                         "Hiba történt a DICOM adatmodell betöltésekor."},
    {DCM_EX_CT_ATTR_TOO_LONG,                                   "Az attribútum tartalomhosszúsága meghaladja a beállításdokumentumban megadott XML_SKIP_ATTR paraméter értékét."},
    {DCM_UNRECOVERABLE,                                         "Helyrehozhatatlan hiba. Kód: {0}. Forduljon az Oracle szaktanácsadó szolgálatához."},
    {DCM_LIB_CORRUPTED,                                         "Az Oracle Multimedia középső rétegű Java osztályai sérültek."},
    {DCM_SERVJAR_MISMATCH,                                      "Az Oracle Multimedia DICOM Java függvénytárának helytelen a verziója: {0}, szükséges verzió: {1}."},
    {DCM_JAIIOJAR_MISMATCH,                                     "Az Oracle Multimedia Java proxyosztályainak helytelen a verziója: {0}, szükséges verzió: {1}."},
};

  /**
   * ListResourceBundle calls this lazily on the first key lookup and then answers every lookup
   * from the map it built.
   */
  @Override
  public Object[][] getContents() {
    return MESSAGE_TEXTS;
  }
}
