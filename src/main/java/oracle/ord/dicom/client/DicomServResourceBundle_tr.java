/*
 * Supplies Turkish text for the DICOM client's error messages through Java's ResourceBundle
 * mechanism, which picks this class for a Turkish locale by its _tr suffix. Each static String
 * constant is a lookup key. MESSAGE_TEXTS pairs each key with its message, and getContents hands
 * that table to ListResourceBundle, which answers getString calls from it. Some messages hold {0}
 * or {1} slots that are filled in when the text is formatted.
 */
package oracle.ord.dicom.client;

import java.util.ListResourceBundle;

public class DicomServResourceBundle_tr extends ListResourceBundle {
   
  /**
   * A lookup matches the string value, not the field name, so the value is what getString must
   * receive.
   */
  static final String DCM_INPUTSTREAM_NULL     = "DCM_INPUTSTREAM_NULL";
  static final String DCM_INPUT_FILE_NULL      = "DCM_INPUT_FILE_NULL";
  static final String DCM_INPUT_LOCPATH_NULL   = "DCM_INPUT_LOCPATH_NULL";
  static final String DCM_INPUT_ATTRTAG_NULL   = "DCM_INPUT_ATTRTAG_NULL";
  static final String DCM_ATTR_NOT_SCALAR       = "DCM_ATTR_NOT_SCALAR";
  /**
   * The key string is DCM_LOCATOR_PATH_MALFORMED rather than the field's name, so a lookup that
   * uses the field name as a literal would miss this entry.
   */
  static final String DCM_LOCPATH_MALFORMED    = "DCM_LOCATOR_PATH_MALFORMED";
  /**
   * Key string DCM_BIN_PARSE_ERROR differs from the field name.
   */
  static final String DCM_PARSE_ERROR          = "DCM_BIN_PARSE_ERROR";
  static final String DCM_MISSING_MAGIC        = "DCM_MISSING_MAGIC";
  static final String DCM_MISSING_HEADER       = "DCM_MISSING_HEADER";
  static final String DCM_MISSING_MAN_ATTR     = "DCM_MISSING_MAN_ATTR";
  static final String DCM_ATTR_INVALID         = "DCM_ATTR_INVALID";
  static final String DCM_ATTR_VM_INVALID      = "DCM_ATTR_VM_INVALID";
  static final String DCM_ATTR_VR_INVALID      = "DCM_ATTR_VR_INVALID";
  static final String DCM_ATTR_VAL_UNDEFINED   = "DCM_ATTR_VAL_UNDEFINED";
  static final String DCM_ATTR_VAL_UNSUPPORTED = "DCM_ATTR_VAL_UNSUPPORTED";
  static final String DCM_ATTR_TAG_DEFINER     = "DCM_ATTR_TAG_DEFINER";
  /**
   * Key string DCM_NOT_DICOM_OBJ differs from the field name.
   */
  static final String DCM_NOT_DICOM            = "DCM_NOT_DICOM_OBJ";
  /**
   * Its message has one {0} slot for the error code.
   */
  static final String DCM_UNRECOVERABLE        = "DCM_UNRECOVERABLE";
  static final String DCM_DM_NOT_LOADED        = "DCM_DM_NOT_LOADED";
  /**
   * Its message reports that an attribute's content length exceeded the XML_SKIP_ATTR parameter of
   * the preference document.
   */
  static final String DCM_EX_CT_ATTR_TOO_LONG  = "DCM_EX_CT_ATTR_TOO_LONG";
  

  static final String DCM_LIB_CORRUPTED        = "DCM_LIB_CORRUPTED";
  /**
   * In its message {0} is the version found and {1} the version required, so formatting with
   * arguments "A" and "B" reports A as wrong and B as expected.
   */
  static final String DCM_SERVJAR_MISMATCH     = "DCM_SERVJAR_MISMATCH";
  static final String DCM_JAIIOJAR_MISMATCH    = "DCM_JAIIOJAR_MISMATCH";
  
  /**
   * Each row is {key, text}, and lookup is by key, so row order need not follow field order; here
   * DCM_UNRECOVERABLE comes after DCM_EX_CT_ATTR_TOO_LONG. ListResourceBundle throws
   * NullPointerException when it loads a row with a null key or text. The doubled apostrophes in
   * two texts become single ones only if the text passes through java.text.MessageFormat.
   */
  static final Object[][] MESSAGE_TEXTS =
  {{ DCM_INPUTSTREAM_NULL,    "Girdi DICOM akışı boş." },
   { DCM_INPUT_FILE_NULL,     "Girdi DICOM dosyası boş." },
   { DCM_INPUT_LOCPATH_NULL,  "DICOM girdi dizisi değer yerleştiricileri boş." },
   { DCM_INPUT_ATTRTAG_NULL,  "DICOM girdi dizisi özellik etiketleri boş." },
   { DCM_ATTR_NOT_SCALAR,      
     "Dizideki DICOM değer bulucu veya özellik etiketi {0} skalar " +
     "değildi ve bunun veri türü desteklenmiyordu." },
   { DCM_LOCPATH_MALFORMED,   
     "Dizideki DICOM değer bulucu veya özellik etiketi {0} geçersizdi. " +
     "Doğru bulucu dizin yolu veya özellik etiketi sözdizimi için Oracle " +
     "Multimedia DICOM Geliştirici Kılavuzu''na bakın." },
   { DCM_PARSE_ERROR,         
     "DICOM nesne kodlama hatalı. DICOM nesnesi DICOM Standardı ikili " +
     "kodlama kurallarına uymuyor." },
   { DCM_MISSING_MAGIC,       
     "DICOM nesnesi DICOM standardı 10. Bölümünün gerektirdiği " + 
     "\"dicm\" DICOM sihirli sayısını içermiyor." },
   { DCM_MISSING_HEADER,      "DICOM nesnesi DICOM dosya girişi içermiyor." },
   { DCM_MISSING_MAN_ATTR,     
     "DICOM nesnesinde zorunlu bir veya daha çok DICOM özelliği eksik." },
   { DCM_ATTR_INVALID,        
     "DICOM değer bulucu veya özellik etiketi {0} tarafından " + 
     "tanımlanan özellik değeri çıkartılırken hata oluştu." },
   { DCM_ATTR_VM_INVALID,     
     "DICOM nesnesi DICOM değeri katlılık kuralına uymayan bir " + 
     "özelliğe eklendi." },
   { DCM_ATTR_VR_INVALID,     
     "Bir nesneye eklenen DICOM nesnesinde geçersiz bir VR değeri var." },
   { DCM_ATTR_VAL_UNDEFINED,   
     "DICOM nesnesi tanımlanmamış özellik değerlerine eklendi." },
   { DCM_ATTR_VAL_UNSUPPORTED, 
     "DICOM nesnesi desteklenmeyen özellik değerlerine eklendi." },
   { DCM_ATTR_TAG_DEFINER,     
     "DICOM nesnesi geçersiz tanımlayıcı adına sahip bir özellik " + 
     "değerlerine eklendi." },
   { DCM_NOT_DICOM,           
     "Girdi kaynağı geçerli bir DICOM nesnesi değildi." },
   { DCM_DM_NOT_LOADED,       "DICOM veri modeli yüklenirken hata oluştu." },
   { DCM_EX_CT_ATTR_TOO_LONG,
     "Özelliğin içerik uzunluğu, tercih dokümanında tanımlanan " +
     "XML_SKIP_ATTR parametresinin değerini aştı." },
   { DCM_UNRECOVERABLE,       
     "Düzeltilemeyen hata. Kod {0}. Oracle Teknik Destek Hizmetleri''ne " +
     "başvurun." },
   { DCM_LIB_CORRUPTED ,      "Oracle Multimedia Mid-Tier Java sınıfları hatalıydı." },
   { DCM_SERVJAR_MISMATCH ,   "Oracle Multimedia DICOM Java kitaplığının " +
                               "sürümü yanlış ({0}); sürümün {1} olması gerekli."},
   { DCM_JAIIOJAR_MISMATCH,   "Oracle Multimedia Java proxy sınıflarının " +
                               "sürümü yanlış ({0}); sürümün {1} olması gerekli."}
  };
  
  /**
   * Returns the static table itself, so every call yields the same array instance.
   */
  @Override
  public Object[][] getContents()
  {
    return MESSAGE_TEXTS;
  }
}
