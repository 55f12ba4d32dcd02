/*
 * Holds one UID definition: the UID string, an optional name and description, integer
 * classification and content type codes, and four 0/1 flags (isLE, isEVR, isCompressed,
 * isRetired). One constructor takes the integer codes directly. The other maps textual
 * classification and content type through the nested enums, as DicomUidDoc does for each record it
 * reads. Accessors report a flag as true only when it equals 1, and the two print methods write a
 * summary either to a PrintWriter or to the log.
 */
package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomRuntimeException;

/**
 * UidDef
 * 
 *
 */
public class DicomUidDef {

  private static Logger s_logger = 
    Logger.getLogger("oracle.ord.dicom.repos.DicomUidDef");

  /**
   * Classifications of UIDs
   */
  public static final int CLASSIFICATION_TRANSFERSYNTAX = 1;
  public static final int CLASSIFICATION_STORAGECLASS = 2;
  public static final int CLASSIFICATION_FRAMEOFREF = 3;
  public static final int CLASSIFICATION_LDAPOID = 4;
  public static final int CLASSIFICATION_ENTITYID = 5;
  public static final int CLASSIFICATION_OTHER = 6;

  /**
   * Content types of UIDs
   */
  public static final int CONTENTTYPE_IMAGE = 1;
  public static final int CONTENTTYPE_WAVEFORM = 2;
  public static final int CONTENTTYPE_REPORT = 3;
  public static final int CONTENTTYPE_OTHER = 4;

  private String m_dicomUid = null;
  private String m_name = null;
  private int m_classification = 0;
  private String m_uidDesc = null;

  /**
   * Content type defaults to image, and the text constructor keeps that default when it is given
   * no content type.
   */
  private int m_contentType = CONTENTTYPE_IMAGE;

  /**
   * Flags are stored as ints; both constructors overwrite these defaults with whatever values they
   * receive, without range checks.
   */
  private int m_isLE = 1;
  private int m_isEVR = 1;
  private int m_isCompressed = 1;
  private int m_isRetired = 0;



  public DicomUidDef(String dicomUid,  
		     String name, 
		     int classification,
		     int isLE, 
		     int isEVR,	
		     int isCompressed, 
		     int isRetired,
		     int contentType,
		     String uidDesc) {

    DicomDoc.checkNull(dicomUid, "dicomUid");

    m_dicomUid = dicomUid; 

    // A null name is allowed and stays null; otherwise the surrounding whitespace is trimmed.
    if (name != null) {
      m_name = name.trim(); 
    }

    m_classification = classification;
    m_contentType = contentType;

    m_uidDesc = uidDesc; 

    m_isLE = isLE;
    m_isEVR = isEVR;
    m_isCompressed = isCompressed;
    m_isRetired = isRetired;

  }

  /**
   * This constructor leaves name and description null and resolves the two text codes by exact,
   * case-sensitive enum constant name.
   */
  public DicomUidDef(String dicomUid, 
		     String classification,
		     int isLE, 
		     int isEVR,	
		     int isCompressed, 
		     int isRetired,
		     String contentType) {
      
    DicomDoc.checkNull(dicomUid, "dicomUid");
    m_dicomUid = dicomUid; 

    m_isLE = isLE;
    m_isEVR = isEVR;
    m_isCompressed = isCompressed;
    m_isRetired = isRetired;


    try {
      // valueOf needs the exact constant name: "storageClass" yields 2, while "StorageClass" or an
      // empty string throws IllegalArgumentException and is reported as error 53126.
      m_classification = 
        S_CLASSIFICATION.valueOf(classification).getId();
    } catch (IllegalArgumentException illArgX) {
      throw new DicomRuntimeException("unmapped value @classfication: " +
				      classification, 
				      53126);
    } catch (NullPointerException nullEx) {
      // Enum.valueOf throws NullPointerException for a null name, so a missing classification is
      // reported with its own message.
      throw new DicomRuntimeException("null value - @classification ", 
			      53126);
    }

    try {
      // A null content type keeps the image default, but an empty string is not null and fails
      // valueOf as unmapped.
      if (contentType != null) {
        m_contentType = 
          S_CONTENTTYPE.valueOf(contentType).getId();
      }
    } catch (IllegalArgumentException illArgX) {
      throw new DicomRuntimeException("unmapped value @contentType: " +
				      contentType, 
				      53990);
    } catch (NullPointerException nullEx) {
      throw new DicomRuntimeException("null value @contentType: ", 
			      53990);
    }

  }

  public String getDicomUid() {
    return m_dicomUid;
  }

  public String getName() {
    return m_name;
  }

  public int getClassification() {
    return m_classification;
  }

  public int getContentType() {
    return m_contentType;
  }

  public String getUidDesc() {
    return m_uidDesc;
  }  

  public boolean isLE() {
    // Only the exact value 1 counts as true; 0, 2 or any negative value all read as false.
    return (1 == m_isLE);
  }

  public boolean isEVR() {
    return (1 == m_isEVR);
  }

  public boolean isCompressed() {
    return (1 == m_isCompressed);
  }

  public boolean isRetired() {
    return (1 == m_isRetired);
  }

  public void print(PrintWriter out) {

    // Writes the raw int flags rather than the boolean views, in the order UID, classification,
    // content type, then the four flags.
    out.println(getDicomUid() + 
	        ", " + getClassification() + 
                ", " + getContentType() +
                ", " + m_isLE +
                ", " + m_isEVR + 
                ", " + m_isCompressed +
                ", " + m_isRetired);

  }

  public void print() {
    // Logs at FINEST through the plain Logger, so it produces output only when that level is
    // enabled.
    s_logger.finest("uid: " + getDicomUid() + 
                    " classification: " + getClassification() +
                    " contentType: " + getContentType() +
                    " isLE: " + m_isLE + 
                    " isEVR: " + m_isEVR + 
                    " isCompressed: " + m_isCompressed +
                    " isRetired: " + m_isRetired);
  }

  /**
   * Constant names are the exact spellings accepted from text, and each one maps to the matching
   * public int code.
   */
  enum S_CONTENTTYPE {
    
    image(CONTENTTYPE_IMAGE),
    waveform(CONTENTTYPE_WAVEFORM),
    report(CONTENTTYPE_REPORT),
    other(CONTENTTYPE_OTHER);

    private int m_id;

    S_CONTENTTYPE(int id) {
      m_id = id;
    }

    int getId() {
      return m_id;
    }

  }


  enum S_CLASSIFICATION {
    
    transferSyntax(CLASSIFICATION_TRANSFERSYNTAX),
    storageClass(CLASSIFICATION_STORAGECLASS),
    frameOfRef(CLASSIFICATION_FRAMEOFREF),
    ldapOID(CLASSIFICATION_LDAPOID),
    entityID(CLASSIFICATION_ENTITYID),
    other(CLASSIFICATION_OTHER);

    private int m_id;

    S_CLASSIFICATION(int id) {
      m_id = id;
    }

    int getId() {
      return m_id;
    }

  }

}
