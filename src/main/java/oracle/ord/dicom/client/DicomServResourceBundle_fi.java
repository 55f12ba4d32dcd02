/*
 * Supplies the Finnish texts of the same DICOM error messages as a ListResourceBundle, which
 * ResourceBundle.getBundle chooses for Finnish locales through the _fi suffix. MESSAGE_TEXTS pairs
 * each String key constant with its text, and getContents returns that table, from which
 * ListResourceBundle builds its lookup map the first time a key is asked for. A message is found
 * only if the key string given matches a constant value here exactly.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 *  This class contains the messages for Dicom exceptions.
 */
public class DicomServResourceBundle_fi extends ListResourceBundle
{
  // error codes
  static final String DCM_INPUTSTREAM_NULL = "DCM_INPUTSTREAM_NULL";
  /**
   * The key values equal those in the Spanish and French classes; a key renamed in one class but
   * not the others would no longer be found under the same string in every locale.
   */
  static final String DCM_INPUT_FILE_NULL = "DCM_INPUT_FILE_NULL";
  static final String DCM_INPUT_LOCPATH_NULL = "DCM_INPUT_LOCPATH_NULL";
  static final String DCM_INPUT_ATTRTAG_NULL = "DCM_INPUT_ATTRTAG_NULL";
  /**
   * The {0} argument, the failing value locator or attribute tag, falls mid-sentence in the
   * Finnish text; a placeholder may move between languages but keeps its index.
   */
  static final String DCM_ATTR_NOT_SCALAR = "DCM_ATTR_NOT_SCALAR";
  static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED";
  /**
   * This entry is keyed DCM_BIN_PARSE_ERROR, not by its field name; DCM_LOCPATH_MALFORMED and
   * DCM_NOT_DICOM likewise carry values that differ from their names.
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
  static final String DCM_NOT_DICOM = "DCM_NOT_DICOM_OBJ";
  /**
   * Its text takes one {0} argument, the error code.
   */
  static final String DCM_UNRECOVERABLE = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED";
  static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG";
  static final String DCM_LIB_CORRUPTED = "DCM_LIB_CORRUPTED";
  static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";
  /**
   * Its text takes {0}, the version found, and {1}, the version expected, as DCM_SERVJAR_MISMATCH
   * does for the DICOM library.
   */
  static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";

  /** This string array contains the descriptions for the error messages.
   */
  static final Object[][] MESSAGE_TEXTS =
  {
    {DCM_INPUTSTREAM_NULL, "DICOM-syötevirta on tyhjä."},
    {DCM_INPUT_FILE_NULL, "DICOM-syötetiedosto on tyhjä."},
    {DCM_INPUT_LOCPATH_NULL, "DICOM-arvojen paikantimien " +
      "syötetaulukko on tyhjä."},
    {DCM_INPUT_ATTRTAG_NULL, "DICOM-määritetunnisteiden syötetaulukko on " +
      "tyhjä."},
    {DCM_ATTR_NOT_SCALAR, "Taulukon DICOM-arvon paikannin tai " +
      "määritetunniste {0} ei ollut skalaarinen tai sen tietotyyppiä ei " +
      "tuettu."},
    {DCM_LOCPATH_MALFORMED, "Taulukon DICOM-arvon paikannin tai " +
      "määritetunniste {0} on virheellinen. Katso oikea paikantimen polun " +
      "tai määritetunnisteen syntaksi Oracle Multimedia DICOM Developer''s " +
      "Guide -oppaasta."},
    {DCM_PARSE_ERROR, "DICOM-objektikoodaus on virheellinen. DICOM-objekti " +
      "ei ole DICOM-standardin binaarikoodaussääntöjen mukainen."},
    {DCM_MISSING_MAGIC, "DICOM-objekti ei sisällä DICOM-tunnistelukua dicm, " +
      "jota DICOM-standardin osa 10 edellyttää."},
    {DCM_MISSING_HEADER, "DICOM-objekti ei sisällä " +
      "DICOM-tiedoston johdantoa."},
    {DCM_MISSING_MAN_ATTR, "Ainakin yksi pakollinen DICOM-määrite puuttuu " +
      "DICOM-objektista."},
    {DCM_ATTR_INVALID, "Virhe poimittaessa määritteen arvoa, joka tunnistettiin " +
      "DICOM-arvon paikantimella tai määritetunnisteella {0}."},
    {DCM_ATTR_VM_INVALID, "DICOM-objekti sisältää määritteen, joka ei ole " +
      "DICOMin arvon monilukuisuussäännön mukainen."},
    {DCM_ATTR_VR_INVALID, "DICOM-objekti sisältää määritteen, jolla on virheellinen " +
      "VR-arvo."},
    {DCM_ATTR_VAL_UNDEFINED, "DICOM-objekti sisältää määrittämättömiä määrite" +
      "arvoja."},
    {DCM_ATTR_VAL_UNSUPPORTED, "DICOM-objekti sisältää määritearvoja, " +
      "joita ei tueta."},
    {DCM_ATTR_TAG_DEFINER, "DICOM-objekti sisältää määritteen, jonka " +
      "määrittäjän nimi on virheellinen."},
    {DCM_NOT_DICOM, "Syötelähde ei ole sallittu " +
      "DICOM-objekti."},
    {DCM_DM_NOT_LOADED, "Virhe DICOM-tietomallin latauksessa."},
    {DCM_EX_CT_ATTR_TOO_LONG, "Määritteen sisällön pituus ylitti " +
      "määritysasiakirjassa määritetyn XML_SKIP_ATTR-parametrin arvon."},
    {DCM_UNRECOVERABLE, "Peruuttamaton virhe. Koodi: {0}. Ota " +
      "yhteys Oracle-tukipalveluun."},
    {DCM_LIB_CORRUPTED, "Oracle Multimedian välitason " +
      "Java-luokissa oli virheitä."},
    {DCM_SERVJAR_MISMATCH, "Oracle Multimedian DICOM Java -kirjaston " +
      "versio oli {0}, kun sen pitäisi olla {1}."},
    {DCM_JAIIOJAR_MISMATCH, "Oracle Multimedian Java-välipalveluluokkien " +
      "versio oli {0}, kun sen pitäisi olla {1}."},
  };

  /** Returns the error messages for Dicom exceptions.
    * @return The messages.
    */
  @Override
  public Object[][] getContents()
  {
    // Returns the shared static array itself, not a copy. Its 23 rows each use a distinct key with
    // a non-null text; a null in either position would make ListResourceBundle throw
    // NullPointerException when it loads the table.
    return MESSAGE_TEXTS;
  }
};
