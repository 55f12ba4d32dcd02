/*
 * Supplies Dutch texts for DICOM processing error messages as a java.util.ListResourceBundle,
 * which ResourceBundle.getBundle picks for the "nl" locale from the class-name suffix. The String
 * constants are lookup keys, MESSAGE_TEXTS pairs each key with its text, and getContents hands
 * that table to the ListResourceBundle base, which reads it on the first lookup and answers later
 * getString calls from it.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * A key missing here is searched for in the parent bundle chain, and getString throws
 * MissingResourceException when no bundle in that chain has it.
 */
public class DicomServResourceBundle_nl extends ListResourceBundle {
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
   * Lookup uses the string value, not the field name, so callers and sibling bundles must use the
   * exact text "DCM_LOCATOR_PATH_MALFORMED".
   */
  static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED"; //NOI18N
  /**
   * The key value differs from the field name here as well, and again for DCM_NOT_DICOM below,
   * whose key is "DCM_NOT_DICOM_OBJ".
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
   * These three end the 23 key constants, and each constant keys exactly one row of MESSAGE_TEXTS.
   */
  static final String DCM_LIB_CORRUPTED = "DCM_LIB_CORRUPTED"; // NOTRANSLATE
  static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";  // NOTRANSLATE
  static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";  // NOTRANSLATE
  
  /**
   * Each row is a {key, text} pair, and row order does not affect lookup, which is why
   * DCM_UNRECOVERABLE can sit after DCM_EX_CT_ATTR_TOO_LONG. When the base class builds its map, a
   * null key or value throws NullPointerException, and a repeated key keeps only one text. The
   * {0}, {1} and doubled-apostrophe forms follow java.text.MessageFormat syntax: formatted with
   * "A" and "B", DCM_SERVJAR_MISMATCH ends "A moet B zijn.", while unformatted text keeps the
   * braces and both apostrophes.
   */
  static final Object[][] MESSAGE_TEXTS =
    {
      {   DCM_INPUTSTREAM_NULL, "De DICOM-invoerstroom is NULL."},
      { DCM_INPUT_FILE_NULL, "Het DICOM-invoerbestand is NULL."},
      { DCM_INPUT_LOCPATH_NULL,
        "De invoerarray van DICOM-waardelocators is NULL."},
      { DCM_INPUT_ATTRTAG_NULL,
        "De invoerarray van DICOM-attribuuttags is NULL."},
      { DCM_ATTR_NOT_SCALAR,
        "De DICOM-waardelocator of attribuuttag {0} in de array is niet " +
        "scalair of het desbetreffende gegevenstype wordt niet ondersteund."},
      { DCM_LOCPATH_MALFORMED,
        "De DICOM-waardelocator of attribuuttag {0} in de array is " +
        "ongeldig. Zie de Oracle Multimedia DICOM Developer''s " +
        "Guide voor de juiste syntaxis voor het locatorpad of de " +
        "attribuuttag."},
      { DCM_PARSE_ERROR,
        "De codering van het DICOM-object is onjuist. Het DICOM-object " +
        "voldoet niet aan de binaire coderingsregels van de DICOM-standaard."},
      { DCM_MISSING_MAGIC,
        "Het DICOM-object bevat niet het magische getal \"dicm\" van " +
        "DICOM dat wordt vereist door deel 10 van de DICOM-standaard."},
      { DCM_MISSING_HEADER,
        "Het DICOM-object bevat niet de DICOM-bestandsinleiding."},
      { DCM_MISSING_MAN_ATTR,
        "Een of meer verplichte DICOM-attributen ontbreken in het " +
        "DICOM-object."},
      { DCM_ATTR_INVALID,
        "Er is een fout opgetreden tijdens het ophalen van de attribuutwaarde " +
        "die wordt aangeduid met de DICOM-waardelocator of de attribuuttag " +
        "{0}."},
      { DCM_ATTR_VM_INVALID,
        "Het DICOM-object bevat een attribuut dat niet voldoet aan de " +
        "DICOM-regel voor meervoudige waarden."},
      { DCM_ATTR_VR_INVALID,
        "Het DICOM-object bevat een attribuut met een ongeldige VR-waarde."},
      { DCM_ATTR_VAL_UNDEFINED,
        "Het DICOM-object bevat niet-gedefinieerde attribuutwaarden."},
      { DCM_ATTR_VAL_UNSUPPORTED,
        "Het DICOM-object bevat niet-ondersteunde attribuutwaarden."},
      { DCM_ATTR_TAG_DEFINER,
        "Het DICOM-object bevat een attribuut met een ongeldige eigenaarnaam."},
      { DCM_NOT_DICOM, "De invoerbron is geen geldig DICOM-object."},
      { DCM_DM_NOT_LOADED,
        "Er is een fout opgetreden tijdens het laden van het " +
        "DICOM-gegevensmodel."},
      { DCM_EX_CT_ATTR_TOO_LONG,
        "De inhoudslengte van het attribuut overschrijdt de waarde van de " +
        "XML_SKIP_ATTR-parameter die is gedefinieerd in het voorkeursdocument."},
      { DCM_UNRECOVERABLE,
        "Onherstelbare fout. Code {0}. Neem contact op met Customer Support."},
      { DCM_LIB_CORRUPTED,
        "De Oracle Multimedia Mid-Tier Java-klassen zijn beschadigd."},
      { DCM_SERVJAR_MISMATCH,
        "De Oracle Multimedia DICOM Java-bibliotheek heeft de verkeerde versie; " +
        "{0} moet {1} zijn."},
      { DCM_JAIIOJAR_MISMATCH,
        "De Oracle Multimedia Java-proxyklassen hebben de verkeerde versie; " +
        "{0} moet {1} zijn."}};

  /**
   * Called by the ListResourceBundle base, not by clients, who reach the texts through getString
   * or getObject with a key string.
   */
  @Override
  public Object[][] getContents() {
    // Hands back the shared static table itself rather than building a new array on each call.
    return MESSAGE_TEXTS;
  }
}
