/*
 * Supplies the Romanian texts for the DICOM client's error keys, looked up through ResourceBundle
 * by key. The constants hold the key strings, MESSAGE_TEXTS pairs each key with its message, and
 * getContents passes that array to ListResourceBundle, which loads it once into a lookup map.
 * ResourceBundle.getBundle picks this class for a ro locale from its _ro suffix, and falls back to
 * a parent bundle for any key not found here.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * Callers reach a message with getString(key), where key is one of the constant values below. A
 * key in no bundle of the chain raises MissingResourceException.
 */
public class DicomServResourceBundle_ro extends ListResourceBundle
{
  /**
   * Only the values are used as keys. They must match the other language bundles character for
   * character, or this locale gets the fallback text.
   */
  static final String DCM_INPUTSTREAM_NULL        = "DCM_INPUTSTREAM_NULL";
  static final String DCM_INPUT_FILE_NULL         = "DCM_INPUT_FILE_NULL";
  static final String DCM_INPUT_LOCPATH_NULL      = "DCM_INPUT_LOCPATH_NULL";
  static final String DCM_INPUT_ATTRTAG_NULL      = "DCM_INPUT_ATTRTAG_NULL";
  static final String DCM_ATTR_NOT_SCALAR         = "DCM_ATTR_NOT_SCALAR";
  /**
   * Callers use the value "DCM_LOCATOR_PATH_MALFORMED" as the key, not the constant name.
   */
  static final String DCM_LOCPATH_MALFORMED       = "DCM_LOCATOR_PATH_MALFORMED";
  /**
   * The key is "DCM_BIN_PARSE_ERROR".
   */
  static final String DCM_PARSE_ERROR             = "DCM_BIN_PARSE_ERROR";
  static final String DCM_MISSING_MAGIC           = "DCM_MISSING_MAGIC";
  static final String DCM_MISSING_HEADER          = "DCM_MISSING_HEADER";
  static final String DCM_MISSING_MAN_ATTR        = "DCM_MISSING_MAN_ATTR";
  static final String DCM_ATTR_INVALID            = "DCM_ATTR_INVALID";
  static final String DCM_ATTR_VM_INVALID         = "DCM_ATTR_VM_INVALID";
  static final String DCM_ATTR_VR_INVALID         = "DCM_ATTR_VR_INVALID";
  static final String DCM_ATTR_VAL_UNDEFINED      = "DCM_ATTR_VAL_UNDEFINED";
  static final String DCM_ATTR_VAL_UNSUPPORTED    = "DCM_ATTR_VAL_UNSUPPORTED";
  static final String DCM_ATTR_TAG_DEFINER        = "DCM_ATTR_TAG_DEFINER";
  /**
   * The key is "DCM_NOT_DICOM_OBJ".
   */
  static final String DCM_NOT_DICOM               = "DCM_NOT_DICOM_OBJ";
  static final String DCM_UNRECOVERABLE           = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED           = "DCM_DM_NOT_LOADED";
  static final String DCM_EX_CT_ATTR_TOO_LONG     = "DCM_EX_CT_ATTR_TOO_LONG";
  static final String DCM_LIB_CORRUPTED           = "DCM_LIB_CORRUPTED";
  static final String DCM_SERVJAR_MISMATCH        = "DCM_SERVJAR_MISMATCH";
  static final String DCM_JAIIOJAR_MISMATCH       = "DCM_JAIIOJAR_MISMATCH";

  /**
   * Each of the 23 rows is {key, text}, and their order has no effect on lookup. Patterns with {0}
   * and {1} go through java.text.MessageFormat. Formatting DCM_JAIIOJAR_MISMATCH with "A" and "B"
   * puts the wrong version A before the semicolon and the required version B after it. A null key
   * or text causes NullPointerException when ListResourceBundle loads the array. The Romanian
   * letters are written as literal characters, so the source must be compiled with a matching
   * encoding, or they will be garbled.
   */
  static final Object[][] MESSAGE_TEXTS =
  {
    {DCM_INPUTSTREAM_NULL,
       "Fluxul de intrare DICOM este nul."},
    {DCM_INPUT_FILE_NULL,
       "Fişierul de intrare DICOM este nul."},
    {DCM_INPUT_LOCPATH_NULL,
       "Matricea de intrare pt. locatorii value DICOM este nulă."},
    {DCM_INPUT_ATTRTAG_NULL,
       "Matricea de intrare pt. etichetele de atribute DICOM este nulă."},
    {DCM_ATTR_NOT_SCALAR,
       "Eticheta {0} a locatorului sau atributului valorii DICOM din matrice nu este scalară sau tipul său de date nu este acceptat."},
    {DCM_LOCPATH_MALFORMED,
       "Eticheta {0} a locatorului sau atributului valorii DICOM din matrice este nevalid. Pentru sintaxa corectă a căii locatorului sau a etichetei atributului, consultaţi Ghidul dezvoltatorului DICOM Oracle Multimedia." },
    {DCM_PARSE_ERROR,
       "Codarea obiectului DICOM a fost incorectă. Obiectul DICOM nu s-a conformat regulilor de codare binară a standardului DICOM." },
    {DCM_MISSING_MAGIC,
       "Obiectul DICOM nu conţine numărul magic DICOM \"dicm\", solicitat de partea a 10-a a standardului DICOM."},
    {DCM_MISSING_HEADER,
       "Obiectul DICOM nu conţine fişierul preambul DICOM."},
    {DCM_MISSING_MAN_ATTR,
       "Lipsesc unul sau mai multe atribute obligatorii DICOM din obiectul DICOM."},
    {DCM_ATTR_INVALID,
       "A survenit o eroare la extragerea valorii atributului, identificate de eticheta {0} a locatorului sau atributului valorii DICOM."},
    {DCM_ATTR_VM_INVALID,
       "Obiectul DICOM a conţinut un atribut care nu s-a conformat regulii de multiplicitate a valorilor DICOM."},
    {DCM_ATTR_VR_INVALID,
       "Obiectul DICOM a conţinut un atribut care a avut o valoare VR nevalidă."},
    {DCM_ATTR_VAL_UNDEFINED,
       "Obiectul DICOM a conţinut valori de atribute nedefinite."},
    {DCM_ATTR_VAL_UNSUPPORTED,
       "Obiectul DICOM a conţinut valori de atribute neacceptate."},
    {DCM_ATTR_TAG_DEFINER,
       "Obiectul DICOM a conţinut un atribut care a avut un nume al modulului de definire nevalid."},
    {DCM_NOT_DICOM,
       "Sursa de intrare nu a fost un obiect DICOM valid."},
    {DCM_DM_NOT_LOADED,
       "A survenit o eroare la încărcarea modelului de date DICOM."},
    {DCM_EX_CT_ATTR_TOO_LONG,
       "Lungimea conţinutului atributului a depăşit valoarea parametrului XML_SKIP_ATTR, care a fost definit în documentul de preferinţe."},
    {DCM_UNRECOVERABLE,
       "Eroare irecuperabilă. Cod {0}. Contactaţi serviciul de asistenţă Oracle."},
    {DCM_LIB_CORRUPTED,
       "Clasele Java de nivel middle-tier Oracle Multimedia au fost corupte."},
    {DCM_SERVJAR_MISMATCH,
       "Biblioteca Java DICOM a Oracle Multimedia a avut versiunea greşită {0}; aceasta trebuie să fie {1}."},
    {DCM_JAIIOJAR_MISMATCH,
       "Clasele proxy Java ale Oracle Multimedia au avut versiunea greşită {0}; aceasta trebuie să fie {1}."}
  };

  /**
   * Hands back the static array itself. ListResourceBundle reads it on first lookup and then
   * answers from its own map.
   */
  public Object[][] getContents()
  {
    return MESSAGE_TEXTS;
  }
}
