/*
 * Danish-language error texts for the DICOM client, packaged as a ListResourceBundle. Each static
 * String constant is a lookup key, and MESSAGE_TEXTS pairs every key with its Danish sentence.
 * getContents hands that table to ListResourceBundle, which builds its key lookup from it the
 * first time a string is requested. ResourceBundle.getBundle chooses this class for a Danish
 * locale because of the _da suffix on the class name.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

/**
 * Only getContents is overridden, so handleGetObject, getKeys and fallback to a parent bundle all
 * come from ListResourceBundle. A key missing here is looked up in the parent bundle, and
 * getString throws MissingResourceException if no bundle in the chain holds it.
 */
public class DicomServResourceBundle_da extends ListResourceBundle
{
   /**
    * static final key parameter names
    */
   static final String DCM_INPUTSTREAM_NULL = "DCM_INPUTSTREAM_NULL";
   /**
    * The constants are package-private. Lookup matches on each constant's string value, not on the
    * constant's name.
    */
   static final String DCM_INPUT_FILE_NULL = "DCM_INPUT_FILE_NULL";
   static final String DCM_INPUT_LOCPATH_NULL = "DCM_INPUT_LOCPATH_NULL";
   static final String DCM_INPUT_ATTRTAG_NULL = "DCM_INPUT_ATTRTAG_NULL";
   static final String DCM_ATTR_NOT_SCALAR = "DCM_ATTR_NOT_SCALAR";
   /**
    * The stored key is "DCM_LOCATOR_PATH_MALFORMED", not the constant's name, so code that passes
    * the name as a literal string would miss this entry.
    */
   static final String DCM_LOCPATH_MALFORMED = "DCM_LOCATOR_PATH_MALFORMED";
   /**
    * As with the locator key, the stored key here is "DCM_BIN_PARSE_ERROR".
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
    * The text for this key takes two arguments: {0} is the version found and {1} the version
    * required. DCM_UNRECOVERABLE takes one, {0}, the error code.
    */
   static final String DCM_SERVJAR_MISMATCH = "DCM_SERVJAR_MISMATCH";
   static final String DCM_JAIIOJAR_MISMATCH = "DCM_JAIIOJAR_MISMATCH";

   /**
    * The array used to store the error message strings by id.
    */
   static final Object[][] MESSAGE_TEXTS =
   {
      { DCM_INPUTSTREAM_NULL, "DICOM-inputstrømmen var NULL." }
      ,
      { DCM_INPUT_FILE_NULL, "DICOM-inputfilen var NULL." }
      ,
      { DCM_INPUT_LOCPATH_NULL,
         "Input-array'en for DICOM-værdi-locators var NULL." }
      ,
      { DCM_INPUT_ATTRTAG_NULL,
         "Input-array'en for DICOM-attribut-tags var NULL." }
      ,
      { DCM_ATTR_NOT_SCALAR,
         "DICOM-værdi-locator''en eller -attribut-tagget {0} i array''en var ikke skalær(t), eller dens/dets datatype underst\u00F8ttes ikke." }
      ,
      { DCM_LOCPATH_MALFORMED,
        "DICOM-værdi-locator''en eller -attribut-tagget {0} i array''en var ugyldig(t). Se Oracle Multimedia DICOM Developer''s Guide for korrekt syntaks vedrørende locator-sti eller attribut-tag." }
      ,
      { DCM_PARSE_ERROR,
        "DICOM-objektkodningen var forkert. DICOM-objektet overholdt ikke standardreglerne for binær DICOM-kodning." }
      ,
      { DCM_MISSING_MAGIC,
        "DICOM-objektet indeholdt ikke det magiske DICOM-nummer \"dicm\", som er påkrævet i henhold til del 10 i DICOM-standardreglerne." }
      ,
      { DCM_MISSING_HEADER,
         "DICOM-objektet indeholdt ikke DICOM-filpr\u00E6amblen." }
      ,
      { DCM_MISSING_MAN_ATTR,
         "En eller flere obligatoriske DICOM-attributter manglede i DICOM-objektet." }
      ,
      { DCM_ATTR_INVALID,
         "Der opstod en fejl under udtr\u00E6kning af den attributv\u00E6rdi, som DICOM-v\u00E6rdi-locator''en eller attribut-tagget {0} identificerede." }
      ,
      { DCM_ATTR_VM_INVALID,
         "DICOM-objektet indeholdt en attribut, der ikke overholdt DICOM-v\u00E6rdimultiplicitetsreglen." }
      ,
      { DCM_ATTR_VR_INVALID,
         "DICOM-objektet indeholdt en attribut, der havde en ugyldig VR-v\u00E6rdi." }
      ,
      { DCM_ATTR_VAL_UNDEFINED,
         "DICOM-objektet indeholdt ikke-definerede attributv\u00E6rdier." }
      ,
      { DCM_ATTR_VAL_UNSUPPORTED,
         "DICOM-objektet indeholdt ikke-underst\u00F8ttede attributv\u00E6rdier." }
      ,
      { DCM_ATTR_TAG_DEFINER,
         "DICOM-objektet indeholdt en attribut, der havde et ugyldigt definer-navn." }
      ,
      { DCM_NOT_DICOM, "Inputkilden var ikke et gyldigt DICOM-objekt." }
      ,
      { DCM_DM_NOT_LOADED,
         "Der opstod en fejl under indl\u00E6sning af DICOM-datamodellen." }
      ,
      { DCM_EX_CT_ATTR_TOO_LONG,
         "Indholdsl\u00E6ngden af attributten oversteg v\u00E6rdien af XML_SKIP_ATTR-parameteren, som var defineret i pr\u00E6ferencedokumentet." }
      ,
      { DCM_UNRECOVERABLE, "Uoprettelig fejl. Kode {0}. Kontakt Oracle Support Services." }
      ,
      { DCM_LIB_CORRUPTED, "Oracle Multimedia Mid-Tier Java-klasserne var beskadiget." }
      ,
      { DCM_SERVJAR_MISMATCH,
         "Oracle Multimedia DICOM Java-biblioteket havde den forkerte version {0}, skulle v\u00E6re {1}." }
      ,
      { DCM_JAIIOJAR_MISMATCH,
         "Oracle Multimedia Java-proxy-klasserne havde den forkerte version {0}, skulle v\u00E6re {1}." }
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
