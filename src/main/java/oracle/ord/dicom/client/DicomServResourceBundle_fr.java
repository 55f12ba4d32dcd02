/*
 * Supplies the French texts of the DICOM error messages as a ListResourceBundle, which
 * ResourceBundle.getBundle selects for French locales by the _fr suffix. getContents returns
 * MESSAGE_TEXTS, a table pairing each String key constant with one text, and ListResourceBundle
 * turns it into a map the first time a message is looked up. In texts with {0} or {1} placeholders
 * apostrophes are doubled, while texts without placeholders keep single ones.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/** This class contains the messages for Dicom exceptions. */
public class DicomServResourceBundle_fr extends ListResourceBundle
{
  // error codes
  static final String DCM_INPUTSTREAM_NULL = "DCM_INPUTSTREAM_NULL";
  /**
   * Each key is a compile-time String constant, inlined into any class in the package that uses it
   * when that class compiles. The same values appear in the Spanish and Finnish classes, so one
   * code resolves in every locale bundle.
   */
  static final String DCM_INPUT_FILE_NULL = "DCM_INPUT_FILE_NULL";
  static final String DCM_INPUT_LOCPATH_NULL = "DCM_INPUT_LOCPATH_NULL";
  static final String DCM_INPUT_ATTRTAG_NULL = "DCM_INPUT_ATTRTAG_NULL";
  /**
   * Its text doubles every apostrophe, as in L''adresse, which is the escape that
   * java.text.MessageFormat patterns use. If the text is formatted that way it prints one
   * apostrophe, whereas a single one would start a quoted run and hide the {0} placeholder.
   */
  static final String DCM_ATTR_NOT_SCALAR = "DCM_ATTR_NOT_SCALAR";
  static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED";
  /**
   * This entry is keyed by the value DCM_BIN_PARSE_ERROR. Its text has no placeholder, so its
   * apostrophes stay single; adding a placeholder would need them doubled if the text is formatted
   * as a pattern.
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
  /**
   * The key is DCM_NOT_DICOM_OBJ, not the field name, so a lookup by the literal DCM_NOT_DICOM
   * finds nothing in this table.
   */
  static final String DCM_NOT_DICOM = "DCM_NOT_DICOM_OBJ";
  /**
   * Its text takes one {0} argument, the error code, and contains no apostrophe.
   */
  static final String DCM_UNRECOVERABLE = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED";
  static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG";
  static final String DCM_LIB_CORRUPTED = "DCM_LIB_CORRUPTED";
  static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";
  /**
   * Its text takes {0}, the version found, and {1}, the version expected.
   */
  static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";

  /** This string array contains the descriptions for the error messages.
   */
  static final Object[][] MESSAGE_TEXTS =
  {
    {DCM_INPUTSTREAM_NULL, "Le flux DICOM d'entrée était NULL."},
    {DCM_INPUT_FILE_NULL, "Le fichier DICOM d'entrée était NULL."},
    {DCM_INPUT_LOCPATH_NULL,
      "Le tableau d'entrée des adresses de valeur DICOM était NULL."},
    {DCM_INPUT_ATTRTAG_NULL,
      "Le tableau d'entrée des balises d'attribut DICOM était NULL."},
    {DCM_ATTR_NOT_SCALAR,
      "L''adresse de valeur ou la balise d''attribut DICOM {0} dans le tableau n''était pas scalaire ou son type de données n''est pas pris en charge."},
    {DCM_LOCPATH_MALFORMED,
      "L''adresse de valeur ou la balise d''attribut DICOM {0} dans le tableau n''était pas valide. Reportez-vous au manuel Oracle Multimedia DICOM Developer''s Guide pour connaître la syntaxe correcte du chemin de l''adresse ou de la balise d''attribut."},
    {DCM_PARSE_ERROR,
      "L'encodage de l'objet DICOM était incorrect. L'objet DICOM ne respectait pas les règles d'encodage binaire DICOM standard."},
    {DCM_MISSING_MAGIC,
      "L'objet DICOM ne contenait pas le nombre magique DICOM \"dicm\" exigé conformément à la section 10 des règles DICOM standard."},
    {DCM_MISSING_HEADER,
      "L'objet DICOM ne contenait pas le préambule du fichier DICOM."},
    {DCM_MISSING_MAN_ATTR,
      "Au moins un attribut DICOM obligatoire manquant dans l'objet DICOM."},
    {DCM_ATTR_INVALID,
      "Une erreur est survenue lors de l''extraction de la valeur d''attribut identifiée par l''adresse de valeur ou la balise d''attribut DICOM {0}."},
    {DCM_ATTR_VM_INVALID,
      "L'objet DICOM contenait un attribut non conforme à la règle de multiplicité des valeurs DICOM."},
    {DCM_ATTR_VR_INVALID,
      "L'objet DICOM contenait un attribut avec une valeur VR non valide."},
    {DCM_ATTR_VAL_UNDEFINED,
      "L'objet DICOM contenait des valeurs d'attribut non définies."},
    {DCM_ATTR_VAL_UNSUPPORTED,
      "L'objet DICOM contenait des valeurs d'attribut non prises en charge."},
    {DCM_ATTR_TAG_DEFINER,
      "L'objet DICOM contenait un attribut avec un nom de créateur non valide."},
    {DCM_NOT_DICOM,
      "La source d'entrée n'était pas un objet DICOM valide."},
    {DCM_DM_NOT_LOADED,
      "Une erreur s'est produite lors du chargement du modèle de données DICOM."},
    {DCM_EX_CT_ATTR_TOO_LONG,
      "La longueur du contenu de l'attribut a dépassé la valeur du paramètre XML_SKIP_ATTR, définie dans le document de préférence."},
    {DCM_UNRECOVERABLE, "Erreur irrécupérable. Code {0}. Contactez le support " +
      "technique Oracle."},
    {DCM_LIB_CORRUPTED, "Les classes Java de niveau intermédiaire (middle " +
      "tier) Oracle Multimedia ont été endommagées."},
    {DCM_SERVJAR_MISMATCH, "La version de la bibliothèque Java DICOM Oracle " +
      "Multimedia est incorrecte {0}. Elle doit être {1}."},
    {DCM_JAIIOJAR_MISMATCH, "La version des classes proxy Java Oracle " +
      "Multimedia est incorrecte {0}. Elle doit être {1}."},
  };

  /** Returns the error messages for Dicom exceptions.
   * @return The messages.
   */
  @Override
  public Object[][] getContents()
  {
    // Returns the static array itself, so every instance shares it. Each of the 23 keys occurs
    // once and every text is non-null, as ListResourceBundle needs to build its map without a
    // NullPointerException.
    return MESSAGE_TEXTS;
  }
};
