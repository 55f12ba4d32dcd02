/*
 * Supplies the European Portuguese texts for the DICOM client's error keys through the standard
 * ResourceBundle lookup. The key constants below name the rows of MESSAGE_TEXTS, and getContents
 * hands that table to ListResourceBundle, which turns it into its own key-to-text map.
 * ResourceBundle.getBundle selects this class for a pt locale by its _pt suffix, so the name must
 * keep the same base as the other language bundles.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * getString(key) succeeds here only when key equals a value in the first column of MESSAGE_TEXTS.
 * A key absent from this bundle and its parents ends in MissingResourceException.
 */
public class DicomServResourceBundle_pt extends ListResourceBundle
{
  /**
   * Lookups use each constant's string value, not its name, so a value must stay identical across
   * every language bundle. This matters most where the name and the value differ.
   */
  static final String DCM_INPUTSTREAM_NULL       = "DCM_INPUTSTREAM_NULL"; 
  static final String DCM_INPUT_FILE_NULL        = "DCM_INPUT_FILE_NULL"; 
  static final String DCM_INPUT_LOCPATH_NULL     = "DCM_INPUT_LOCPATH_NULL"; 
  static final String DCM_INPUT_ATTRTAG_NULL     = "DCM_INPUT_ATTRTAG_NULL"; 
  static final String DCM_ATTR_NOT_SCALAR        = "DCM_ATTR_NOT_SCALAR"; 
  /**
   * The name and value differ here: the lookup key is "DCM_LOCATOR_PATH_MALFORMED".
   */
  static final String DCM_LOCPATH_MALFORMED      = "DCM_LOCATOR_PATH_MALFORMED";
  /**
   * The lookup key is "DCM_BIN_PARSE_ERROR", so changing this value alone would leave its row
   * unreachable under the old key.
   */
  static final String DCM_PARSE_ERROR            = "DCM_BIN_PARSE_ERROR"; 
  static final String DCM_MISSING_MAGIC          = "DCM_MISSING_MAGIC"; 
  static final String DCM_MISSING_HEADER         = "DCM_MISSING_HEADER"; 
  static final String DCM_MISSING_MAN_ATTR       = "DCM_MISSING_MAN_ATTR"; 
  static final String DCM_ATTR_INVALID           = "DCM_ATTR_INVALID"; 
  static final String DCM_ATTR_VM_INVALID        = "DCM_ATTR_VM_INVALID"; 
  static final String DCM_ATTR_VR_INVALID        = "DCM_ATTR_VR_INVALID"; 
  static final String DCM_ATTR_VAL_UNDEFINED     = "DCM_ATTR_VAL_UNDEFINED"; 
  static final String DCM_ATTR_VAL_UNSUPPORTED   = "DCM_ATTR_VAL_UNSUPPORTED"; 
  static final String DCM_ATTR_TAG_DEFINER       = "DCM_ATTR_TAG_DEFINER"; 
  /**
   * The lookup key is "DCM_NOT_DICOM_OBJ".
   */
  static final String DCM_NOT_DICOM              = "DCM_NOT_DICOM_OBJ";
  static final String DCM_UNRECOVERABLE          = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED          = "DCM_DM_NOT_LOADED";
  static final String DCM_EX_CT_ATTR_TOO_LONG    = "DCM_EX_CT_ATTR_TOO_LONG";
  static final String DCM_LIB_CORRUPTED          = "DCM_LIB_CORRUPTED";
  static final String DCM_SERVJAR_MISMATCH       = "DCM_SERVJAR_MISMATCH";
  static final String DCM_JAIIOJAR_MISMATCH      = "DCM_JAIIOJAR_MISMATCH";

  /**
   * Each row is a {key, text} pair, and row order has no effect on lookup. A null key or text
   * makes ListResourceBundle throw NullPointerException when it loads the table. Texts containing
   * {0} or {1} are java.text.MessageFormat patterns; formatting the DCM_SERVJAR_MISMATCH text with
   * "A" and "B" gives the found version A and the required version B. MessageFormat prints the
   * doubled apostrophe in Developer''s as one apostrophe, while a raw getString keeps both. The
   * accented letters are literal characters, so the compiler's source encoding must match the
   * file's.
   */
  static final Object[][] MESSAGE_TEXTS =
  {
    {DCM_INPUTSTREAM_NULL,
       "O fluxo DICOM de entrada de dados é nulo."},
    {DCM_INPUT_FILE_NULL,
       "O ficheiro DICOM de entrada de dados é nulo."},
    {DCM_INPUT_LOCPATH_NULL,
       "A matriz de entrada de dados dos localizadores de valores de DICOM é nula."},
    {DCM_INPUT_ATTRTAG_NULL,
       "A matriz de entrada de dados dos identificadores de atributos de DICOM é nula."},
    {DCM_ATTR_NOT_SCALAR,
       "O localizador de valores de DICOM ou o identificador do atributo {0} na matriz não é flexível ou o respetivo tipo de dados não é suportado."},
    {DCM_LOCPATH_MALFORMED,
       "O localizador de valores de DICOM ou o identificador do atributo {0} na matriz é inválido. Consulte o Oracle Multimedia DICOM Developer''s Guide para obter a sintaxe correta do percurso do localizador ou do identificador do atributo." },
    {DCM_PARSE_ERROR,
       "A codificação do objeto DICOM está incorreta. O objeto DICOM não está em conformidade com as regras de codificação binária da Norma DICOM." },
    {DCM_MISSING_MAGIC,
       "O objeto DICOM não contém o número mágico de DICOM \"dicm\" requerido pela Parte 10 da norma DICOM."},
    {DCM_MISSING_HEADER,
       "O objeto DICOM não contém o preâmbulo do ficheiro DICOM."},
    {DCM_MISSING_MAN_ATTR,
       "Um ou vários atributos de DICOM obrigatórios estão em falta no objeto DICOM."},
    {DCM_ATTR_INVALID,
       "Ocorrência de erro na extração do valor do atributo identificado pelo localizador de valores de DICOM ou pelo identificador do atributo {0}."},
    {DCM_ATTR_VM_INVALID,
       "O objeto DICOM contém um atributo que não está em conformidade com a regra de multiplicidade de valores de DICOM."},
    {DCM_ATTR_VR_INVALID,
       "O objeto DICOM contém um atributo com um valor de VR inválido."},
    {DCM_ATTR_VAL_UNDEFINED,
       "O objeto DICOM contém valores de atributos não definidos."},
    {DCM_ATTR_VAL_UNSUPPORTED,
       "O objeto DICOM contém valores de atributos não suportados."},
    {DCM_ATTR_TAG_DEFINER,
       "O objeto DICOM contém um atributo com um nome de definidor inválido."},
    {DCM_NOT_DICOM,
       "A origem de entrada de dados não é um objeto DICOM válido."},
    {DCM_DM_NOT_LOADED,
       "Ocorrência de erro no carregamento do modelo de dados DICOM."},
    {DCM_EX_CT_ATTR_TOO_LONG,
       "O comprimento do conteúdo do atributo excedeu o valor do parâmetro XML_SKIP_ATTR definido no documento de preferências."},
    {DCM_UNRECOVERABLE,
       "Erro irrecuperável. Código {0}. Contacte os Serviços de Apoio Técnico da Oracle."},
    {DCM_LIB_CORRUPTED,
       "As classes de Java de Mid-Tier do Oracle Multimedia estão corrompidas."},
    {DCM_SERVJAR_MISMATCH,
       "A biblioteca de Java do Oracle Multimedia DICOM tem a versão incorreta {0} deve ser {1}."},
    {DCM_JAIIOJAR_MISMATCH,
       "As classes proxy de Java do Oracle Multimedia têm a versão incorreta {0} deve ser {1}."}
  };

  /**
   * Returns the static table itself. ListResourceBundle reads it once, on the first lookup, and
   * then answers from its own map.
   */
  public Object[][] getContents()
  {
    return MESSAGE_TEXTS;
  }
}
