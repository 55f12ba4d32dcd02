/*
 * Describes a private dictionary entry that covers a span of tags, from a start tag to an end tag,
 * instead of one simple or wildcard tag. The constructor hands the shared fields to DicomDictAttr
 * and then requires a null dictionary tag with both ends set. DicomDict keeps these entries in a
 * list and asks each one in turn through contains. The start tag stands for the whole range when
 * DicomDict builds its set of private tags.
 */
package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomRuntimeException;

public class DicomDictAttrRange extends DicomDictAttr 
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.repos.DicomDictAttrRange");
  
  private String           m_startTag = null;
  private String           m_endTag = null;
  
  public
  DicomDictAttrRange(String tag, String definerName, int id, int daId, String name,
                 int vr, String vm, int isRetired, int isWildcard, String definerUid,
                 String datatypeName, String startTag, String endTag)
  {
    // If isWildcard is 1, the superclass constructor throws on the null tag before the range check
    // here is reached.
    super(tag, definerName, id, daId, name, vr, vm, isRetired, isWildcard, definerUid,
          datatypeName);
    
    setStartTag(startTag);
    setEndTag(endTag);
    if( !isRangeTag() ) throw new DicomRuntimeException("Invalid range tag: ", 53125);
  }
  
  /**
   * A null tag with both ends set gives true; any non-null tag gives false, even when both ends
   * are set.
   */
  boolean isRangeTag() //  no dict tag, but both start and end tags must be set
  {
    if( getDictTag() == null && getStartTag() != null && getEndTag() != null )  return true;
    else return false;
  }
  
  /**
   * Throws on a null tag or when the row is not a range. Otherwise it builds DicomAttrTag objects
   * for the start, the end and the queried tag under the definer passed in, and uses compareTo to
   * test that start is at most tag and tag is at most end, inclusive at both ends.
   */
  boolean contains(String aTag, String definer)
  {
     if (aTag == null)
       throw new DicomRuntimeException("Null tag argument", 53016);
     DicomAttrTag startTag, endTag, tag;
     
     if( !isRangeTag() ) throw new DicomAssertion("Invalid range tag", 53126);
     
     startTag = DicomAttrTagFactory.createDicomAttrTag(getStartTag(), definer);
     endTag   = DicomAttrTagFactory.createDicomAttrTag(getEndTag(), definer);
     tag      = DicomAttrTagFactory.createDicomAttrTag(aTag, definer);
     
     if( startTag.compareTo(tag)<=0 && tag.compareTo(endTag)<=0 ) return true;
     else return false;
  }

  
  public String
  getStartTag() { return m_startTag; }

  public String
  getEndTag() { return m_endTag; }
  
  private void setStartTag(String str) {  m_startTag = str;  }
  
  private void setEndTag(String str) {  m_endTag = str;  }
  
  // a range attribute is represented by the tag of its start
  public DicomAttrTag
  createDicomAttrTag()
  {
    // The override is needed because the inherited version would treat this row as simple and pass
    // its null dictionary tag to the factory.
    return DicomAttrTagFactory.createDicomAttrTag(getStartTag(), getDefinerName()); 
  } 
  
  void
  print(PrintWriter out)
  {
      // Unlike the base print, this version starts with both ends of the range and also writes the
      // name.
      out.print(getStartTag() + ", " + getEndTag() + ", ");
      out.print(getDefinerName() + ", ");
      out.print(getName() + ", ");
      out.print(getVR()   + ", ");
      out.print(getVM()   + ", ");
      out.print(getIsRetired() + ", ");
      out.print(getIsWildcard() + ", ");
      out.print(getDefinerUID() + ", ");
      out.println(getDatatypeName());
  }

  void
  print()
  {
    
      // Logs every field at FINEST without the isLoggable check that the base print uses.
      s_logger.finest("startTag: "      + getStartTag());
      s_logger.finest("endTag: "        + getEndTag());
      s_logger.finest("definer: "       + getDefinerName());
      s_logger.finest("id: "            + getId());
      s_logger.finest("daId: "          + getDaId());
      s_logger.finest("NAME: "          + getName());
      s_logger.finest("VR: "            + getVR());
      s_logger.finest("VM: "            + getVM());
      s_logger.finest("isRetired: "     + getIsRetired());
      s_logger.finest("isWildcard: "    + getIsWildcard());
      s_logger.finest("DefinerUID: "    + getDefinerUID());
      s_logger.finest("datatypeName: "  + getDatatypeName());
  }

}
