/*
 * Supplies the Czech texts for the DICOM client's messages, picked by ResourceBundle when the
 * requested locale resolves to the _cs suffix. It declares the same key constants as the Arabic
 * bundle, lists one Czech text per key in MESSAGE_TEXTS, and exposes that table through
 * getContents so ListResourceBundle can build its lookup. A key absent from this table is resolved
 * through the bundle's parent chain, if one is set.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

public class DicomServResourceBundle_cs extends ListResourceBundle
{
    /**
     * The string values, not these field names, are what callers pass to getString; they must
     * match the values in the other locale bundles exactly, or a lookup for that key under a Czech
     * locale misses this entry.
     */
    static final String DCM_INPUTSTREAM_NULL  = "DCM_INPUTSTREAM_NULL";
    static final String DCM_INPUT_FILE_NULL  = "DCM_INPUT_FILE_NULL";
    static final String DCM_INPUT_LOCPATH_NULL  = "DCM_INPUT_LOCPATH_NULL";
    static final String DCM_INPUT_ATTRTAG_NULL  = "DCM_INPUT_ATTRTAG_NULL";
    static final String DCM_ATTR_NOT_SCALAR  = "DCM_ATTR_NOT_SCALAR";
    /**
     * The stored key is "DCM_LOCATOR_PATH_MALFORMED", not the field name; DCM_PARSE_ERROR and
     * DCM_NOT_DICOM are likewise stored as "DCM_BIN_PARSE_ERROR" and "DCM_NOT_DICOM_OBJ".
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
    static final String DCM_NOT_DICOM  = "DCM_NOT_DICOM_OBJ";
    static final String DCM_UNRECOVERABLE = "DCM_UNRECOVERABLE";
    static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED";
    static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG";
    static final String DCM_LIB_CORRUPTED  = "DCM_LIB_CORRUPTED";
    static final String DCM_SERVJAR_MISMATCH  = "DCM_SERVJAR_MISMATCH";
    static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";
  
    /**
     * Rows are {key, text} pairs, read into a map, so their order is free. Texts with {0} expect a
     * caller-supplied argument, such as the offending locator or tag or the error code; the two
     * version-mismatch texts also take {1}. Under MessageFormat, the '' in Developer''s yields a
     * single apostrophe, while the \" escapes are plain Java string quotes.
     */
    static final Object[][] MESSAGE_TEXTS = {

        {DCM_INPUTSTREAM_NULL,    "Vstupní proud DICOM měl hodnotu null."},
        {DCM_INPUT_FILE_NULL,     "Vstupní soubor DICOM měl hodnotu null."},
        {DCM_INPUT_LOCPATH_NULL,  "Vstupní pole lokátorů hodnot DICOM mělo hodnotu null."},
        {DCM_INPUT_ATTRTAG_NULL,  "Vstupní pole značek atributu DICOM mělo hodnotu null."},
        {DCM_ATTR_NOT_SCALAR,     "Lokátor hodnot DICOM nebo značka atributu {0} v poli nebyly skalární nebo jejich datový typ nebyl podporován."},
        {DCM_LOCPATH_MALFORMED,   "Lokátor hodnot DICOM nebo značka atributu {0} v poli byl neplatný. Správnou syntaxi cesty lokátoru nebo značky atributu najdete v publikaci Oracle Multimedia DICOM Developer''s Guide."},
        {DCM_PARSE_ERROR,         "Kódování objektu DICOM bylo nesprávné. Objekt DICOM nevyhovuje standardu DICOM pro binární kódování."},
        {DCM_MISSING_MAGIC,       "Objekt DICOM neobsahuje magické číslo DICOM \"dicm\" vyžadované částí 10 standardu DICOM."},
        {DCM_MISSING_HEADER,      "Objekt DICOM neobsahuje preambuli souboru DICOM."},
        {DCM_MISSING_MAN_ATTR,    "V objektu DICOM scházel jeden nebo více povinných atributů DICOM."},
        {DCM_ATTR_INVALID,        "Chyba při extrakci hodnoty atributu určeného lokátorem hodnot DICOM nebo značkou atributu {0}."},
        {DCM_ATTR_VM_INVALID,     "Objekt DICOM obsahoval atribut nevyhovující pravidlům DICOM násobnosti hodnot."},
        {DCM_ATTR_VR_INVALID,     "Objekt DICOM obsahoval atribut s neplatnou hodnotou VR."},
        {DCM_ATTR_VAL_UNDEFINED,  "Objekt DICOM obsahoval hodnoty nedefinovaných atributů."},
        {DCM_ATTR_VAL_UNSUPPORTED,"Objekt DICOM obsahoval hodnoty nepodporovaných atributů."},
        {DCM_ATTR_TAG_DEFINER,    "Objekt DICOM obsahoval atribut s neplatným názvem definovatele."},
        {DCM_NOT_DICOM,           "Vstupní zdroj nebyl platným objektem DICOM."},
        {DCM_DM_NOT_LOADED,       "Chyba při načítání datového modelu DICOM."},
        {DCM_EX_CT_ATTR_TOO_LONG, "Délka obsahu atributu přesahuje hodnotu parametru XML_SKIP_ATTR, který byl definován v dokumentu předvoleb."},
        {DCM_UNRECOVERABLE,       "Nenapravitelná chyba. Kód {0}. Obraťte se na technickou podporu společnosti Oracle."},
        {DCM_LIB_CORRUPTED,       "Třídy Oracle Multimedia Mid-Tier Java byly poškozeny."},
        {DCM_SERVJAR_MISMATCH,    "Knihovna Oracle Multimedia DICOM Java obsahovala nesprávnou verzi {0}. Měla být {1}." },
        {DCM_JAIIOJAR_MISMATCH,   "Třídy proxy Oracle Multimedia Java obsahovaly nesprávnou verzi {0}, Měla být {1}." }
    };

    /**
     * Hands back the shared static array directly; ListResourceBundle calls this when it first
     * needs a key and caches the pairs, so each later lookup is served from that cache rather than
     * by scanning this array.
     */
    public Object[][] getContents()
    { return MESSAGE_TEXTS; }
}
