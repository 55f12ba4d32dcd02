/*
 * Holds one mapping entry: a locator path parsed from a tag string, a target path string and six
 * flags. The constructor turns each integer flag into a boolean. DicomMappingDoc stores the
 * entries under their parsed locators.
 */
package oracle.ord.dicom.repos;

import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomLocatorPath;

/**
 * Mapping path class
 */
public class DicomMappingPath 
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.repos.DicomMappingPath");

  /**
   * Parsed once when the object is built. DicomMappingDoc uses it both as the hashtable key and as
   * the vector entry.
   */
  private DicomLocatorPath m_tag;

  private String m_path;
  private boolean m_occurs;
  private boolean m_notEmpty;
  private boolean m_writeTag;
  private boolean m_writeDefiner;
  private boolean m_writeName;
  private boolean m_writeRawValue;

  /**
   * Package-private, so instances are built only inside this package. A tag string that
   * createLocatorPath cannot parse throws DicomException, and no object is made.
   */
  DicomMappingPath( String tag, String path, int occurs, int notEmpty,
                    int writeTag, int writeDefiner, int writeName, int writeRawValue )
                    throws DicomException
  {
    m_tag = DicomLocatorPath.createLocatorPath( tag, false );
    m_path = path;
    // Only the exact value 1 gives true; 0, 2 or -1 all give false, and the same holds for the
    // five flags below.
    m_occurs = occurs == 1;
    m_notEmpty = notEmpty == 1;
    m_writeTag = writeTag == 1;
    m_writeDefiner = writeDefiner == 1;
    m_writeName = writeName == 1;
    m_writeRawValue = writeRawValue == 1;
  }

  /**
   * Get tag
   */
  public DicomLocatorPath getTag() { return m_tag; }

  /**
   * Get path
   */
  public String getPath() { return m_path; }

  /**
   * Get occurs
   */
  public boolean getOccurs() { return m_occurs; }

  /**
   * Get not empty
   */
  public boolean getNotEmpty() { return m_notEmpty; }

  /**
   * Get write tag
   */
  public boolean getWriteTag() { return m_writeTag; }

  /**
   * Get write definer
   */
  public boolean getWriteDefiner() { return m_writeDefiner; }

  /**
   * Get write name
   */
  public boolean getWriteName() { return m_writeName; }

  /**
   * Get write raw value
   */
  public boolean getWriteRawValue() { return m_writeRawValue; }

  /**
   * Dump
   */
  void print()
  {
      s_logger.finest("DicomMappingPath");
      s_logger.finest("tag: " + getTag().toString());
      s_logger.finest("path: " + getPath());
      s_logger.finest("occurs: " + getOccurs());
      s_logger.finest("notEmpty: " + getNotEmpty());
      s_logger.finest("writeTag: " + getWriteTag());
      s_logger.finest("writeDefiner: " + getWriteDefiner());
      s_logger.finest("writeName: " + getWriteName());
      s_logger.finest("writeRawValue: " + getWriteRawValue());
  }
}
