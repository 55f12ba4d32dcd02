/*
 * Supplies Swedish texts for the same set of DICOM client error keys, so that
 * ResourceBundle.getBundle can return them when the requested locale is Swedish. The string
 * constants are the lookup keys, MESSAGE_TEXTS maps each key to its message, and getContents gives
 * that table to ListResourceBundle, which builds its lookup map from it once and serves getString
 * or getObject from that map. Placeholders such as {0} and {1} are left for the caller to fill.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * The _sv suffix is what locale-based lookup matches. Keys absent from this table resolve through
 * the parent bundle, if one was found.
 */
public class DicomServResourceBundle_sv extends ListResourceBundle {
             
  /**
   * These package-private constants hold the exact key strings. Callers must pass the value and
   * not the name.
   */
  static final String DCM_INPUTSTREAM_NULL = "DCM_INPUTSTREAM_NULL";
  static final String DCM_INPUT_FILE_NULL = "DCM_INPUT_FILE_NULL";
  static final String DCM_INPUT_LOCPATH_NULL = "DCM_INPUT_LOCPATH_NULL";
  static final String DCM_INPUT_ATTRTAG_NULL = "DCM_INPUT_ATTRTAG_NULL";
  static final String DCM_ATTR_NOT_SCALAR = "DCM_ATTR_NOT_SCALAR";
  /**
   * The name and the key string differ here, as they also do for DCM_PARSE_ERROR
   * (DCM_BIN_PARSE_ERROR) and DCM_NOT_DICOM (DCM_NOT_DICOM_OBJ).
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
  static final String DCM_UNRECOVERABLE = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED";
  static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG";
  static final String DCM_LIB_CORRUPTED = "DCM_LIB_CORRUPTED";
  static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";  
  static final String DCM_JAIIOJAR_MISMATCH  = "DCM_JAIIOJAR_MISMATCH";

  /**
   * Every row pairs one key with its text, and all 23 keys appear once. Order is irrelevant
   * because ListResourceBundle loads the pairs into a map, and a null entry there fails with
   * NullPointerException. Under MessageFormat-style formatting, '' gives a single apostrophe and
   * {1} takes the second argument, for example the expected version.
   */
  static final Object[][] MESSAGE_TEXTS=new Object[][] {
   { DCM_INPUTSTREAM_NULL, "Ingående DICOM-flöde var null."},
   { DCM_INPUT_FILE_NULL, "Ingående DICOM-fil var null."},
   { DCM_INPUT_LOCPATH_NULL, "Ingående uppställning med DICOM-värdepekare var null."},
   { DCM_INPUT_ATTRTAG_NULL, "Ingående uppställning med DICOM-attributstaggar var null."},
   { DCM_ATTR_NOT_SCALAR, 
     "DICOM-värdepekaren eller attributtaggen {0} i matrisen var inte skalär eller dess datatyp stöds inte."},
   { DCM_LOCPATH_MALFORMED,
     "DICOM-värdepekaren eller attributtaggen {0} i matrisen var ogiltig. Information om rätt syntax för sökväg till pekare eller attributtagg finns i Oracle Multimedia DICOM Developer''s Guide." },
   { DCM_PARSE_ERROR,
     "DICOM-objektkodningen var felaktig. DICOM-objektet är inte förenligt med DICOM-reglerna för standardbinärkodning." },
   { DCM_MISSING_MAGIC,
     "DICOM-objektet innehöll inte det magiska DICOM-numret \"dicm\" som krävs av del 10 i DICOM-standarden." },
   { DCM_MISSING_HEADER,
     "DICOM-objektet innehöll inte DICOM-filinledningen." },
   { DCM_MISSING_MAN_ATTR,
     "Ett eller flera obligatoriska DICOM-attribut saknades i DICOM-objektet." },
   { DCM_ATTR_INVALID,
     "Ett fel inträffade vid extrahering av attributvärdet som identifierades av DICOM-värdepekaren eller attributtaggen {0}." },
   { DCM_ATTR_VM_INVALID,
     "DICOM-objektet innehöll ett attribut som inte är förenligt med DICOM-regeln för värdemultiplicitet." },
   { DCM_ATTR_VR_INVALID,
     "DICOM-objektet innehöll ett attribut som hade ett ogiltigt VR-värde." },
   { DCM_ATTR_VAL_UNDEFINED,
     "DICOM-objektet innehöll odefinierade attributvärden." },
   { DCM_ATTR_VAL_UNSUPPORTED,
     "DICOM-objektet innehöll attributvärden som inte stöds." },
   { DCM_ATTR_TAG_DEFINER,
     "DICOM-objektet innehöll ett attribut som hade ett ogiltigt definitionsnamn." },
   { DCM_NOT_DICOM, "Indatakällan var inte ett giltigt DICOM-objekt."},
   { DCM_DM_NOT_LOADED, "Ett fel inträffade vid laddning av DICOM-datamodellen."},
   { DCM_EX_CT_ATTR_TOO_LONG, 
   	"Attributets innehållslängd överskrider värdet i XML_SKIP_ATTR-parametern som definierades i prioritetsdokumentet." },
   { DCM_UNRECOVERABLE, "Irreparabelt fel. Kod {0}. Kontakta Oracle Support Services." },
   { DCM_LIB_CORRUPTED, "Oracle Multimedia Mid-Tier Java-klasserna var skadade." },
   { DCM_SERVJAR_MISMATCH, 
     "Oracle Multimedia DICOM Java-biblioteket hade fel version {0}. Ska vara {1}."},
   { DCM_JAIIOJAR_MISMATCH,
     "Oracle Multimedia Java-proxyklasserna hade fel version {0}. Ska vara {1}." }
  };
  
  /**
   * Invoked by ListResourceBundle rather than by clients. It hands back the static array itself,
   * so the bundle's contents are whatever that array holds when the first lookup happens.
   */
  public Object[][] getContents()
  {
    return(MESSAGE_TEXTS); 
  }
}
