/*
 * German-language error texts for the DICOM client, in the same ListResourceBundle form: the
 * String constants are the keys, MESSAGE_TEXTS maps each key to a German sentence, and getContents
 * exposes that table. ListResourceBundle reads the table on the first lookup.
 * ResourceBundle.getBundle resolves this class for a German locale through the _de suffix.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * Key lookup, key enumeration and fallback to a parent bundle are inherited from
 * ListResourceBundle. Only the table is supplied here, so any key added to the constants needs a
 * matching row in MESSAGE_TEXTS, or lookups fall through to the parent bundle.
 */
public class DicomServResourceBundle_de extends ListResourceBundle
{
   /**
    * static final key parameter names
    */
   static final String DCM_INPUTSTREAM_NULL = "DCM_INPUTSTREAM_NULL";
   /**
    * The constants have package access, and the bundle is searched by their string values.
    */
   static final String DCM_INPUT_FILE_NULL = "DCM_INPUT_FILE_NULL";
   static final String DCM_INPUT_LOCPATH_NULL = "DCM_INPUT_LOCPATH_NULL";
   static final String DCM_INPUT_ATTRTAG_NULL = "DCM_INPUT_ATTRTAG_NULL";
   static final String DCM_ATTR_NOT_SCALAR = "DCM_ATTR_NOT_SCALAR";
   /**
    * The key actually stored is "DCM_LOCATOR_PATH_MALFORMED". Its value differs from the
    * constant's name, so lookups must use the constant or that exact string.
    */
   static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED";
   /**
    * Likewise, the stored key is "DCM_BIN_PARSE_ERROR".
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
    * The stored key is "DCM_NOT_DICOM_OBJ".
    */
   static final String DCM_NOT_DICOM = "DCM_NOT_DICOM_OBJ";
   static final String DCM_UNRECOVERABLE = "DCM_UNRECOVERABLE";
   static final String DCM_DM_NOT_LOADED = "DCM_DM_NOT_LOADED";
   static final String DCM_EX_CT_ATTR_TOO_LONG = "DCM_EX_CT_ATTR_TOO_LONG";
   static final String DCM_LIB_CORRUPTED = "DCM_LIB_CORRUPTED";
   /**
    * The message has two placeholders, {0} for the wrong version found and {1} for the version it
    * must be. DCM_JAIIOJAR_MISMATCH uses the same pair.
    */
   static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";
   static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";

   /**
    * The array used to store the error message strings by id.
    */
   static final Object[][] MESSAGE_TEXTS =
   {
      { DCM_INPUTSTREAM_NULL, "Der DICOM-Input Stream war Null." }
      ,
      { DCM_INPUT_FILE_NULL, "Die DICOM-Eingabedatei war Null." }
      ,
      { DCM_INPUT_LOCPATH_NULL,
         "Das Eingabearray der DICOM-Wertpositionsanzeiger war Null." }
      ,
      { DCM_INPUT_ATTRTAG_NULL,
        "Das Eingabearray der DICOM-Attribut-Tags war Null." }
      ,
      { DCM_ATTR_NOT_SCALAR,
         "Der DICOM-Wertpositionsanzeiger oder das Attribut-Tag {0} im Array war nicht skalar, oder der Datentyp wird nicht unterst\u00FCtzt." }
      ,
      { DCM_LOCPATH_MALFORMED,
        "Der DICOM-Wertpositionsanzeiger oder das Attribut-Tag {0} im Array war ung\u00FCltig. Die richtige Syntax f\u00FCr den Positionsanzeigerpfad finden Sie im Oracle Multimedia DICOM Developer''s Guide." }
      ,
      { DCM_PARSE_ERROR,
         "Die DICOM-Objektcodierung war falsch. Das DICOM-Objekt entsprach nicht den Regeln des DICOM-Standards zur bin\u00E4ren Codierung." }
      ,
      { DCM_MISSING_MAGIC,
         "Das DICOM-Objekt enthielt nicht die DICOM Magic Number \"dicm\", die von Teil 10 des DICOM-Standards gefordert wird." }
      ,
      { DCM_MISSING_HEADER,
         "Das DICOM-Objekt enthielt die DICOM Dateipr\u00E4ambel nicht." }
      ,
      { DCM_MISSING_MAN_ATTR,
        "Eines oder mehrere obligatorische DICOM-Attribute fehlten DICOM-Objekt." }
      ,
      { DCM_ATTR_INVALID,
         "Beim Extrahieren des Attributwertes, der von dem DICOM-Wertpositionsanzeiger oder dem Attribut-Tag {0} identifiziert wird, ist ein Fehler aufgetreten." }
      ,
      { DCM_ATTR_VM_INVALID,
         "Das DICOM-Objekt enthielt ein Attribut, das nicht der DICOM-Wertanzahlregel entsprach." }
      ,
      { DCM_ATTR_VR_INVALID,
         "Das DICOM-Objekt enthielt ein Attribut mit einem ung\u00FCltigen VR-Wert." }
      ,
      { DCM_ATTR_VAL_UNDEFINED,
        "Das DICOM-Objekt enthielt undefinierte Attributwerte." }
      ,
      { DCM_ATTR_VAL_UNSUPPORTED,
        "Das DICOM-Objekt enthielt nicht unterst\u00FCtzte Attributwerte." }
      ,
      { DCM_ATTR_TAG_DEFINER,
         "Das DICOM-Objekt enthielt ein Attribut mit einem ung\u00FCltigen Definer-Namen." }
      ,
      { DCM_NOT_DICOM, "Die Eingabequelle war kein g\u00FCltiges DICOM-Objekt." }
      ,
      { DCM_DM_NOT_LOADED,
         "Beim Laden des DICOM-Datenmodells ist ein Fehler aufgetreten." }
      ,
      { DCM_EX_CT_ATTR_TOO_LONG,
        "Die Content-L\u00E4nge des Attributs hat den Wert des Parameters XML_SKIP_ATTR \u00FCberschritten, der im Voreinstellungsdokument definiert wurde." }
      ,
      { DCM_UNRECOVERABLE, "Nicht behebbarer Fehler. Code {0}. Wenden Sie sich an Oracle Support." }
      ,
      { DCM_LIB_CORRUPTED, "Die Oracle Multimedia Mid-Tier Java-Klassen waren besch\u00E4digt." }
      ,
      { DCM_SERVJAR_MISMATCH,
         "Die Oracle Multimedia DICOM Java Library hat die falsche Version {0}, muss {1} sein." }
      ,
      { DCM_JAIIOJAR_MISMATCH,
         "Die Oracle Multimedia Java-Proxyklassen hatten die falsche Version {0}, muss {1} sein." }
   };

   /**
    * Overriding the super class implementation of the
    *  <code>getContents</code> to return the message strings.
    *
    * @return A reference to <code>MESSAGE_TEXTS</code> two dimensional
    * Object matrix.
    */
   public Object[][] getContents()
   {
      return MESSAGE_TEXTS;
   }
}
