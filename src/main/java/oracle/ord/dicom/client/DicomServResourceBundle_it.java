/*
 * Supplies the Italian texts for the same DICOM client error keys as the Hungarian bundle, again
 * as a java.util.ListResourceBundle. The package-visible constants hold the key strings, and
 * MESSAGE_TEXTS maps each key to its Italian text. ListResourceBundle reads the table through
 * getContents on the first lookup and keeps its own map afterwards. Keys absent here fall back to
 * the parent bundle chosen by ResourceBundle.getBundle, and a MissingResourceException follows if
 * none has them.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

public class DicomServResourceBundle_it extends ListResourceBundle {

  // Message Strings
  final static String DCM_INPUTSTREAM_NULL                      = "DCM_INPUTSTREAM_NULL";
  final static String DCM_INPUT_FILE_NULL                       = "DCM_INPUT_FILE_NULL";
  final static String DCM_INPUT_LOCPATH_NULL                    = "DCM_INPUT_LOCPATH_NULL";
  final static String DCM_INPUT_ATTRTAG_NULL                    = "DCM_INPUT_ATTRTAG_NULL";
  final static String DCM_ATTR_NOT_SCALAR                       = "DCM_ATTR_NOT_SCALAR";
  /**
   * Lookups go by the string "DCM_LOCATOR_PATH_MALFORMED", not by the constant's name; it matches
   * the key used in the Hungarian bundle.
   */
  final static String DCM_LOCPATH_MALFORMED                     = "DCM_LOCATOR_PATH_MALFORMED";  
  /**
   * The key string here is "DCM_BIN_PARSE_ERROR".
   */
  final static String DCM_PARSE_ERROR                           = "DCM_BIN_PARSE_ERROR";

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
   * The text places the wrong version at {0} and the correct one at {1}, so arguments go in that
   * order; the key on the next line follows the same order.
   */
  final static String DCM_SERVJAR_MISMATCH                      = "DCM_SERVJAR_MISMATCH";
  final static String DCM_JAIIOJAR_MISMATCH                     = "DCM_JAIIOJAR_MISMATCH";

  /**
   * Rows whose text has a {0} or {1} placeholder write every apostrophe twice, as in
   * dell''attributo and Developer''s, because in java.text.MessageFormat a single quote opens a
   * quoted section and '' is what produces one apostrophe in the output. For example,
   * DCM_ATTR_INVALID formatted with the argument "X" yields "...dell'attributo identificato ...
   * {0}" with X in place of {0}. Rows without placeholders use a single apostrophe. A null key or
   * text would make ListResourceBundle throw a NullPointerException when it loads the table.
   */
  static final Object[][] MESSAGE_TEXTS ={
    {DCM_INPUTSTREAM_NULL,                                      "Il flusso DICOM di input è nullo."},
    {DCM_INPUT_FILE_NULL,                                       "Il file DICOM di input è nullo."},
    {DCM_INPUT_LOCPATH_NULL,                                    "L'array di input dei locator dei valori DICOM è nullo."},
    {DCM_INPUT_ATTRTAG_NULL,                                    "L'array di input delle tag degli attributi DICOM è nullo."},
    {DCM_ATTR_NOT_SCALAR,                                       "Il locator del valore o la tag dell''attributo {0} DICOM nell''array non è scalare oppure il relativo tipo di dati non è supportato."},
    {DCM_LOCPATH_MALFORMED,                                     "Il locator del valore o la tag dell''attributo {0} DICOM nell''array non è valido. Vedere il manuale Oracle Multimedia DICOM Developer''s Guide per la sintassi corretta del percorso del locator o della tag dell''attributo."},
    {DCM_PARSE_ERROR,                                           "La codifica dell'oggetto DICOM non è corretta. L'oggetto DICOM non è conforme alle regole di codifica binaria dello standard DICOM."},
    {DCM_MISSING_MAGIC,                                         "L'oggetto DICOM non contiene il numero di tipo magic DICOM \"dicm\" richiesto dalla parte 10 dello standard DICOM."},
    {DCM_MISSING_HEADER,                                        "L'oggetto DICOM non contiene il preambolo file DICOM."},
    {DCM_MISSING_MAN_ATTR,                                      "Uno o più attributi DICOM obbligatori mancanti dall'oggetto DICOM."},
    {DCM_ATTR_INVALID,                                          "Si è verificato un errore durante l''estrazione del valore dell''attributo identificato dal locator del valore o dalla tag dell''attributo {0} DICOM."},
    {DCM_ATTR_VM_INVALID,                                       "L'oggetto DICOM contiene un attributo non conforme alla regola di molteplicità del valore DICOM."},
    {DCM_ATTR_VR_INVALID,                                       "L'oggetto DICOM contiene un attributo con un valore VR non valido."},
    {DCM_ATTR_VAL_UNDEFINED,                                    "L'oggetto DICOM contiene valori di attributo non definiti."},
    {DCM_ATTR_VAL_UNSUPPORTED,                                  "L'oggetto DICOM contiene valori di attributo non supportati."},
    {DCM_ATTR_TAG_DEFINER,                                      "L'oggetto DICOM contiene un attributo con un nome di proprietario non valido."},
    {DCM_NOT_DICOM,                                             "L'origine di input non è un oggetto DICOM valido."},
    {DCM_DM_NOT_LOADED,                                         "Si è verificato un errore durante il caricamento del modello di dati DICOM."},
    {DCM_EX_CT_ATTR_TOO_LONG,                                   "La lunghezza del contenuto dell'attributo supera il valore del parametro XML_SKIP_ATTR definito nel documento delle preferenze."},
    {DCM_UNRECOVERABLE,                                         "Errore irreversibile. Codice {0}. Contattare il Supporto Oracle."},
    {DCM_LIB_CORRUPTED,                                         "Classi Java di livello intermedio di Oracle Multimedia danneggiate."},
    {DCM_SERVJAR_MISMATCH,                                      "Libreria Java DICOM di Oracle Multimedia DICOM con versione errata {0}. La versione corretta deve essere {1}."},
    {DCM_JAIIOJAR_MISMATCH,                                     "Classi proxy Java di Oracle Multimedia DICOM con versione errata {0}. La versione corretta deve essere {1}."},
};

  /**
   * ListResourceBundle calls this once, when the bundle is first queried, to build the map that
   * serves every later lookup.
   */
  @Override
  public Object[][] getContents() {
    return MESSAGE_TEXTS;
  }
}
