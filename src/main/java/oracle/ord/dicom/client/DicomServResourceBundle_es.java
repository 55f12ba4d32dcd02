/*
 * Supplies the Spanish texts of the DICOM error messages as a java.util.ListResourceBundle, which
 * ResourceBundle.getBundle picks for Spanish locales from the _es suffix of the class name. The
 * String constants are the lookup keys, MESSAGE_TEXTS pairs each key with its text, and
 * getContents hands that table to ListResourceBundle, which builds its key-to-text map from it on
 * first lookup. The key values match those of the Finnish and French classes in this package, so
 * one code resolves in whichever locale bundle is chosen.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/** This class contains the messages for Dicom exceptions.
 */
public class DicomServResourceBundle_es extends ListResourceBundle
{
  // error codes
  static final String DCM_INPUTSTREAM_NULL = "DCM_INPUTSTREAM_NULL";
  /**
   * Each key is a compile-time constant, so its value is copied into any class that uses it when
   * that class compiles; a changed key only reaches such a class after it is recompiled.
   */
  static final String DCM_INPUT_FILE_NULL = "DCM_INPUT_FILE_NULL";
  static final String DCM_INPUT_LOCPATH_NULL = "DCM_INPUT_LOCPATH_NULL";
  static final String DCM_INPUT_ATTRTAG_NULL = "DCM_INPUT_ATTRTAG_NULL";
  /**
   * Its text takes one argument, {0}, the value locator or attribute tag that failed; the
   * DCM_LOCPATH_MALFORMED and DCM_ATTR_INVALID texts take the same argument.
   */
  static final String DCM_ATTR_NOT_SCALAR = "DCM_ATTR_NOT_SCALAR";
  /**
   * Lookups go by the string value, not the field name: this one is keyed
   * DCM_LOCATOR_PATH_MALFORMED, just as DCM_PARSE_ERROR is keyed DCM_BIN_PARSE_ERROR and
   * DCM_NOT_DICOM is keyed DCM_NOT_DICOM_OBJ.
   */
  static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED";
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
   * Its text takes a single {0} argument, the code of the unrecoverable error.
   */
  static final String DCM_UNRECOVERABLE = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED";
  static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG";
  static final String DCM_LIB_CORRUPTED = "DCM_LIB_CORRUPTED";
  /**
   * Its text takes two arguments, {0} the version found and {1} the version expected;
   * DCM_JAIIOJAR_MISMATCH does the same for the proxy classes.
   */
  static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";
  static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";

  /** This string array contains the descriptions for the error messages.
   */
  static final Object[][] MESSAGE_TEXTS =
  {
    {DCM_INPUTSTREAM_NULL, "El flujo de entrada de DICOM es nulo."},
    {DCM_INPUT_FILE_NULL, "El archivo de entrada de DICOM es nulo."},
    {DCM_INPUT_LOCPATH_NULL,
      "La matriz de entrada de los localizadores de valor de DICOM es nula."},
    {DCM_INPUT_ATTRTAG_NULL,
      "La matriz de entrada de las etiquetas de atributo de DICOM es nula."},
    {DCM_ATTR_NOT_SCALAR, "La etiqueta de localizador o atributo de valor " +
      "DICOM {0} de la matriz no era escalar o su tipo de dato no estaba " +
      "soportado."},
    {DCM_LOCPATH_MALFORMED, "La etiqueta de atributo o de " +
      "localizador de valor DICOM {0} de la matriz no era válida. Consulte " +
      "Oracle Multimedia DICOM Developer''s Guide para obtener la ruta de " +
      "acceso del localizador o la sintaxis de la etiqueta de atributo " +
      "correctas."},
    {DCM_PARSE_ERROR, "La codificación del objeto DICOM es incorrecta. " +
      " El objeto DICOM no cumple las reglas de codificación binarias del " +
      "estándar DICOM."},
    {DCM_MISSING_MAGIC, "El objeto DICOM no contiene el número mágico DICOM " +
      "\"dicm\" requerido en la parte 10 del estándar DICOM."},
    {DCM_MISSING_HEADER, "El objeto DICOM no contiene el preámbulo de " +
      "archivo DICOM."},
    {DCM_MISSING_MAN_ATTR,
      "Faltan atributos DICOM obligatorios en el objeto DICOM."},
    {DCM_ATTR_INVALID, "Se ha producido un error al extraer el valor de " +
      "atributo identificado por la etiqueta de atributo o localizador de " +
      "valor DICOM {0}."},
    {DCM_ATTR_VM_INVALID, "El objeto DICOM contiene un atributo que no " +
      "cumple con la regla de multiplicidad de valor DICOM."},
    {DCM_ATTR_VR_INVALID,
      "El objeto DICOM contiene un atributo con un valor VR no válido."},
    {DCM_ATTR_VAL_UNDEFINED,
      "El objeto DICOM contiene valores de atributo no definidos."},
    {DCM_ATTR_VAL_UNSUPPORTED,
      "El objeto DICOM contiene valores de atributo no soportados."},
    {DCM_ATTR_TAG_DEFINER, "El objeto DICOM contiene un atributo con un " +
      "nombre de elemento de definición no válido."},
    {DCM_NOT_DICOM, "El origen de entrada no es un objeto DICOM válido."},
    {DCM_DM_NOT_LOADED,
      "Se ha producido un error al cargar el modelo de datos DICOM."},
    {DCM_EX_CT_ATTR_TOO_LONG, "La longitud del contenido del atributo " +
      "sobrepasa el valor del parámetro XML_SKIP_ATTR que se definió en el " +
      "documento de preferencia."},
    {DCM_UNRECOVERABLE, "Error no recuperable. Código {0}. Póngase en " +
      "contacto con los Servicios de Soporte Oracle."},
    {DCM_LIB_CORRUPTED, "Las clases Java de nivel medio de " +
      "Oracle Multimedia están corruptas."},
    {DCM_SERVJAR_MISMATCH, "La biblioteca Java DICOM de Oracle Multimedia " +
      "tiene la versión incorrecta {0}; debería ser {1}."},
    {DCM_JAIIOJAR_MISMATCH, "Las clases de proxy Java de Oracle multimedia " +
      "tienen la versión incorrecta {0}; debería ser {1}."},
  };

  /** Returns the error messages for Dicom exceptions.
    * @return The messages.
    */
  @Override
  public Object[][] getContents()
  {
    // Returns the static array itself rather than a copy, so all instances share one table. Each
    // of the 23 keys appears in exactly one row, and no key or text is null, which
    // ListResourceBundle requires when it builds its map. The row order, which differs from the
    // constant order, does not affect lookup.
    return MESSAGE_TEXTS;
  }
};
