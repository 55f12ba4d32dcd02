/*
 * Supplies the Brazilian Portuguese texts for the same DICOM client error keys that the other
 * language bundles use. The constants give the lookup keys, MESSAGE_TEXTS pairs each key with its
 * text, and getContents exposes the table to ListResourceBundle, which builds its map from it on
 * first use. For a pt_BR locale, getBundle tries this class before DicomServResourceBundle_pt and
 * chains that class as parent, so any key missing here would be answered in European Portuguese.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * The _pt_BR suffix is what getBundle matches against the requested locale. Renaming the class or
 * changing the shared base name would silently drop these texts in favour of a fallback bundle.
 */
public class DicomServResourceBundle_pt_BR extends ListResourceBundle
{
  /**
   * A row is found by the constant's value, so each value here must equal the matching value in
   * the other language bundles.
   */
  static final String DCM_INPUTSTREAM_NULL         = "DCM_INPUTSTREAM_NULL";
  static final String DCM_INPUT_FILE_NULL          = "DCM_INPUT_FILE_NULL";
  static final String DCM_INPUT_LOCPATH_NULL       = "DCM_INPUT_LOCPATH_NULL";
  static final String DCM_INPUT_ATTRTAG_NULL       = "DCM_INPUT_ATTRTAG_NULL";
  static final String DCM_ATTR_NOT_SCALAR          = "DCM_ATTR_NOT_SCALAR";
  /**
   * The value differs from the name, and callers must pass "DCM_LOCATOR_PATH_MALFORMED" to reach
   * this row.
   */
  static final String DCM_LOCPATH_MALFORMED        = "DCM_LOCATOR_PATH_MALFORMED";
  /**
   * The key is "DCM_BIN_PARSE_ERROR", not the constant name.
   */
  static final String DCM_PARSE_ERROR              = "DCM_BIN_PARSE_ERROR";
  static final String DCM_MISSING_MAGIC            = "DCM_MISSING_MAGIC";
  static final String DCM_MISSING_HEADER           = "DCM_MISSING_HEADER";
  static final String DCM_MISSING_MAN_ATTR         = "DCM_MISSING_MAN_ATTR";
  static final String DCM_ATTR_INVALID             = "DCM_ATTR_INVALID";
  static final String DCM_ATTR_VM_INVALID          = "DCM_ATTR_VM_INVALID";
  static final String DCM_ATTR_VR_INVALID          = "DCM_ATTR_VR_INVALID";
  static final String DCM_ATTR_VAL_UNDEFINED       = "DCM_ATTR_VAL_UNDEFINED";
  static final String DCM_ATTR_VAL_UNSUPPORTED     = "DCM_ATTR_VAL_UNSUPPORTED";
  static final String DCM_ATTR_TAG_DEFINER         = "DCM_ATTR_TAG_DEFINER";
  /**
   * The key is "DCM_NOT_DICOM_OBJ".
   */
  static final String DCM_NOT_DICOM                = "DCM_NOT_DICOM_OBJ";
  static final String DCM_UNRECOVERABLE            = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED            = "DCM_DM_NOT_LOADED";
  static final String DCM_EX_CT_ATTR_TOO_LONG      = "DCM_EX_CT_ATTR_TOO_LONG";
  static final String DCM_LIB_CORRUPTED            = "DCM_LIB_CORRUPTED";
  static final String DCM_SERVJAR_MISMATCH         = "DCM_SERVJAR_MISMATCH";
  static final String DCM_JAIIOJAR_MISMATCH        = "DCM_JAIIOJAR_MISMATCH";

  /**
   * All 23 constants appear exactly once as the first element of a row, and rows may be in any
   * order. A {0} or {1} is filled by java.text.MessageFormat from the caller's arguments in that
   * order. For example, DCM_ATTR_INVALID formatted with a tag string shows that string where {0}
   * stands. Developer''s prints with one apostrophe only when the text passes through
   * MessageFormat. The \" escapes place literal quote marks around dicm. A null in any row makes
   * ListResourceBundle fail with NullPointerException while loading.
   */
  static final Object[][] MESSAGE_TEXTS =
  {
    {DCM_INPUTSTREAM_NULL,
       "O fluxo DICOM de entrada era nulo."},
    {DCM_INPUT_FILE_NULL,
       "O arquivo DICOM de entrada era nulo."},
    {DCM_INPUT_LOCPATH_NULL,
       "O array de entrada dos localizadores de valor DICOM era nulo."},
    {DCM_INPUT_ATTRTAG_NULL,
       "O array de entrada das tags do atributo DICOM era nulo."},
    {DCM_ATTR_NOT_SCALAR,
       "O localizador de valor DICOM ou a tag de atributo {0} no array não era escalar ou seu tipo de dados não é suportado."},
    {DCM_LOCPATH_MALFORMED,
       "O localizador de valor DICOM ou a tag do atributo {0} no array era inválido. Consulte o Oracle Multimedia DICOM Developer''s Guide para saber qual a sintaxe correta para o caminho do localizador ou tag do atributo."},
    {DCM_PARSE_ERROR,
       "A codificação do objeto DICOM estava incorreta. O objeto DICOM não se conformou às regras de codificação binária do Padrão DICOM."},
    {DCM_MISSING_MAGIC,
       "O objeto DICOM não continha o número mágico DICOM  \"dicm\" necessário para a parte 10 do padrão DICOM."},
    {DCM_MISSING_HEADER,
       "O objeto DICOM não continha o preâmbulo do arquivo DICOM."},
    {DCM_MISSING_MAN_ATTR,
       "Um ou mais atributos DICOM obrigatórios não foram encontrados no objeto DICOM."},
    {DCM_ATTR_INVALID,
       "Ocorreu um erro ao extrair o valor do atributo identificado pelo localizador do valor DICOM ou tag do atributo {0}."},
    {DCM_ATTR_VM_INVALID,
       "O objeto DICOM continha um atributo que não se conformou à regra de multiplicidade de valores do DICOM."},
    {DCM_ATTR_VR_INVALID,
       "O objeto DICOM continha um atributo que tinha um valor VR inválido."},
    {DCM_ATTR_VAL_UNDEFINED,
       "O objeto DICOM continha valores de atributo não definidos."},
    {DCM_ATTR_VAL_UNSUPPORTED,
       "O objeto DICOM continha valores de atributo não suportados."},
    {DCM_ATTR_TAG_DEFINER,
       "O objeto DICOM continha um atributo que tinha um nome do definidor inválido."},
    {DCM_NOT_DICOM,
       "A origem da entrada não é um objeto DICOM válido."},
    {DCM_DM_NOT_LOADED,
       "Ocorreu um erro ao carregar o modelo de dados DICOM."},
    {DCM_EX_CT_ATTR_TOO_LONG,
       "O tamanho do conteúdo do atributo excedeu o valor do parâmetro  XML_SKIP_ATTR que foi definido no documento de preferência."},
    {DCM_UNRECOVERABLE,
       "Erro irrecuperável. Código {0}. Entre em contato com o Suporte Técnico da Oracle."},
    {DCM_LIB_CORRUPTED,
       "As classes Java da Camada Intermediária do Oracle Multimedia foram danificadas."},
    {DCM_SERVJAR_MISMATCH,
       "A biblioteca Java DICOM do Oracle Multimedia DICOM tinha a versão incorreta {0} deve ser {1}."},
    {DCM_JAIIOJAR_MISMATCH,
       "As classes de proxy Java do Oracle Multimedia tinham a versão {0} deve ser {1}."}
  };

  /**
   * Returns the shared static array rather than building a new one. ListResourceBundle consults it
   * once and then caches its own map.
   */
  public Object[][] getContents()
  {
    return MESSAGE_TEXTS;
  }
}
