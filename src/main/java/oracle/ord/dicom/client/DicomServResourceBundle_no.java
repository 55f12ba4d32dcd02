/*
 * Holds Norwegian texts for DICOM processing errors in a java.util.ListResourceBundle, which
 * ResourceBundle.getBundle loads for the "no" locale from the class-name suffix. The key constants
 * name the entries, MESSAGE_TEXTS binds each key to its text, and getContents passes the table to
 * the base class, which reads it on first lookup and serves getString requests from it.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * getString looks in this bundle first, then in its parents, and throws MissingResourceException
 * if none of them has the key.
 */
public class DicomServResourceBundle_no extends ListResourceBundle {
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
   * The value "DCM_LOCATOR_PATH_MALFORMED", not the field name, is the key that getString must
   * receive.
   */
  static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED"; //NOI18N
  /**
   * The key value differs from the field name, as it does for DCM_NOT_DICOM, whose key is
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
   * These three complete the set of 23 key constants, and each one keys exactly one row below.
   */
  static final String DCM_LIB_CORRUPTED = "DCM_LIB_CORRUPTED"; // NOTRANSLATE
  static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";  // NOTRANSLATE
  static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";  // NOTRANSLATE
  
  /**
   * Every row is a {key, text} pair, and lookup ignores row order. The base class throws
   * NullPointerException for a null key or value when it builds its map, and a duplicate key
   * leaves a single text. Placeholders use java.text.MessageFormat syntax: with arguments "A" and
   * "B", DCM_JAIIOJAR_MISMATCH ends "feil versjon, A, skulle ha vært B.", and Developer''s becomes
   * Developer's only when the text is formatted that way.
   */
  static final Object[][] MESSAGE_TEXTS =
    {
      {   DCM_INPUTSTREAM_NULL, "DICOM-inndatastrømmen var null."},
      { DCM_INPUT_FILE_NULL, "DICOM-inndatafilen var null."},
      { DCM_INPUT_LOCPATH_NULL,
        "Inndatamatrisen med DICOM-verdiposisjonsindikatorer var null."},
      { DCM_INPUT_ATTRTAG_NULL,
        "Inndatamatrisen med DICOM-attributtkoder var null."},
      { DCM_ATTR_NOT_SCALAR,
        "DICOM-verdiposisjonsindikatoren eller -attributtkoden {0} i matrisen " +
        "var ikke skalar, eller det var ikke støtte for den tilhørende datatypen."},
      { DCM_LOCPATH_MALFORMED,
        "DICOM-verdiposisjonsindikatoren eller -attributtkoden {0} i matrisen " +
        "var ugyldig. Du finner riktig syntaks for posisjonsindikatorbanen " +
        "eller attributtkoden i Oracle Multimedia DICOM Developer''s Guide."},
      { DCM_PARSE_ERROR,
        "Kodingen av DICOM-objektet var feil. DICOM-objektet var ikke i " +
        "overensstemmelse med reglene for binærkoding i DICOM-standarden."},
      { DCM_MISSING_MAGIC,
        "DICOM-objektet inneholdt ikke det magiske tallet for DICOM, dicm, " +
        "som er nødvendig i henhold til del 10 i DICOM-standarden."},
      { DCM_MISSING_HEADER,
        "DICOM-objektet inneholdt ikke DICOM-filblokkstarten."},
      { DCM_MISSING_MAN_ATTR,
        "Ett eller flere obligatoriske DICOM-attributter manglet i DICOM-objektet."},
      { DCM_ATTR_INVALID,
        "Det oppstod en feil under uttrekking av attributtverdien som " +
        "identifiseres av DICOM-verdiposisjonsindikatoren eller " +
        "-attributtkoden {0}."},
      { DCM_ATTR_VM_INVALID,
        "DICOM-objektet inneholdt et attributt som ikke var i overensstemmelse " +
        "med regelen for DICOM-verdimangfold."},
      { DCM_ATTR_VR_INVALID,
        "DICOM-objektet inneholdt et attributt som hadde en ugyldig VR-verdi."},
      { DCM_ATTR_VAL_UNDEFINED,
        "DICOM-objektet inneholdt udefinerte attributtverdier."},
      { DCM_ATTR_VAL_UNSUPPORTED,
        "DICOM-objektet inneholdt attributtverdier som ikke støttes."},
      { DCM_ATTR_TAG_DEFINER,
        "DICOM-objektet inneholdt et attributt som hadde et ugyldig defineringsnavn."},
      { DCM_NOT_DICOM, "Inndatakilden var ikke et gyldig DICOM-objekt."},
      { DCM_DM_NOT_LOADED,
        "Det oppstod en feil ved lasting av DICOM-datamodellen."},
      { DCM_EX_CT_ATTR_TOO_LONG,
        "Lengden på innholdet for attributtet overskred verdien for " +
        "parameteren XML_SKIP_ATTR som ble definert i preferansedokumentet."},
      { DCM_UNRECOVERABLE, "Uopprettelig feil. Kode {0}. Kontakt Oracle Norge."},
      { DCM_LIB_CORRUPTED,
        "Java-klassene i mellomlaget for Oracle Multimedia er skadet."},
      { DCM_SERVJAR_MISMATCH,
        "Det Java-baserte DICOM-biblioteket i Oracle Multimedia hadde feil " +
        "versjon, {0}, skulle ha vært {1}."},
      { DCM_JAIIOJAR_MISMATCH,
        "Java-proxy-klassene i Oracle Multimedia hadde feil versjon, {0}, " +
        "skulle ha vært {1}."}};


  /**
   * Invoked by the ListResourceBundle base, while clients use getString or getObject with a key.
   */
  @Override
  public Object[][] getContents() {
    // Returns the static table itself, not a copy.
    return MESSAGE_TEXTS;
  }
}
