/*
 * Mapping document that adds a namespace, three root names and an XSLT tree root to the base
 * document, and collects the mapping paths added to it. Each added DicomMappingPath is stored in a
 * hashtable under its locator path and also appended to a vector. The vector keeps insertion
 * order, while the table gives lookup by path. Both collections are handed to callers as they are,
 * and print logs the base fields, the attribute tags of each mapped locator, and then each stored
 * path.
 */
package oracle.ord.dicom.repos;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.xslt.DicomXSLTTreeRoot;

/**
 * Mapping document class
 */

public class DicomMappingDoc extends DicomDoc 
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.repos.DicomMappingDoc");

  private String m_namespace = null;
  private String m_rootName = null;
  private String m_mappedRootName = null;
  private String m_unmappedRootName = null;
  
  private DicomXSLTTreeRoot m_xslt = null;
  /**
   * Keyed by each path's locator; adding a second path with an equal locator replaces the entry in
   * the table.
   */
  private Hashtable<DicomLocatorPath, DicomMappingPath> m_mappedPathObjs =
          new Hashtable<DicomLocatorPath, DicomMappingPath>();
/**
 * Keeps each added locator in insertion order, duplicates included, so after a repeated locator it
 * holds more entries than the table.
 */
private Vector<DicomLocatorPath> m_mappedTags = new Vector<DicomLocatorPath>();

  public DicomMappingDoc( int docId, String docName, int docType,
                          String namespace, String rootName,
                          String mappedRootName, String unmappedRootName)
  {
    // The full constructor is used, so any of the nine type ids is accepted, including the ones
    // the name-only constructor rejects.
    super( docId, docName, docType );
    m_namespace = namespace;
    m_rootName = rootName;
    m_mappedRootName = mappedRootName;
    m_unmappedRootName = unmappedRootName;
  }

  /**
   * Add mapping path.
   * Internal Use only
   */
  public void addMappingPath( DicomMappingPath mappingPath )
  {
      // Hashtable rejects null keys, so a mapping path whose getTag returns null fails here before
      // the vector is changed.
      m_mappedPathObjs.put(mappingPath.getTag(), mappingPath);
      m_mappedTags.add(mappingPath.getTag());
  }

  /**
   * Set XSLT tree root
   */
  public void setXSLT( DicomXSLTTreeRoot xslt ) { m_xslt = xslt; }

  /** 
   * Get XSLT tree root
   */
  public DicomXSLTTreeRoot getXSLT() { return m_xslt; }

  /**
   * Get namespace
   */
  public String getNamespace() { return m_namespace; }
  
  /**
   * Get root name
   */
  public String getRootName() { return m_rootName; }
  
  /**
   * Get XSLT mapped root name
   */
  public String getMappedRootName() { return m_mappedRootName; }
  
  /**
   * Get xslt unmapped root name
   */
  public String getUnmappedRootName() { return m_unmappedRootName; }
  
  /**
   * Get mapped tags
   */
  public Vector<DicomLocatorPath> getMappedTags() {  return m_mappedTags; }

  /**
   * Returns the internal table itself, so changes made by callers affect this document.
   */
  public Hashtable<DicomLocatorPath, DicomMappingPath> getMappedPathObjs() {
      return m_mappedPathObjs;
  }
  
  /**
   * Dump
   */
  @Override
  void print()
  {
      super.print();
      s_logger.finest("Namespace: " + getNamespace());
      s_logger.finest("rootName: " + getRootName());
      s_logger.finest("mappedRootName: " + getMappedRootName());
      s_logger.finest("unmappedRootName: " + getUnmappedRootName());
       
      Iterator<DicomLocatorPath> iter = getMappedTags().iterator();
      while (iter.hasNext())
      {
          // One locator path can convert to several attribute tags, and each is logged in hex.
          for (DicomAttrTag tag : iter.next().convertToAttrTags()) {
              s_logger.finest("Tag: " + tag.getAttrTagInHex());
              s_logger.finest("definerName: " + tag.getAttrTagInHex());
          }
      }
      // Walks the table's keys, so each distinct locator's path is logged once, in hashtable order
      // rather than insertion order.
      for (DicomLocatorPath o : getMappedPathObjs().keySet()) {
        getMappedPathObjs().get(o).print();
      }
  }
}
