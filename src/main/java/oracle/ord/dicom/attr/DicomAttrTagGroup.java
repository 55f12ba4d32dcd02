package oracle.ord.dicom.attr;

import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.util.LazyLogger;

/** This class provides the encapsulation of a group of <code>DicomAttrTag</code> objects. It is extended from a <code>java.util.Vector</code>
 * and also provides a number of methods to perform certain operations on groups of attribute tags
 * @see DicomAttrTag
 */
public class DicomAttrTagGroup extends Vector<DicomAttrTag>
{
  // logger
  private static LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.obj.DicomAttrTagGroup"));

  /**
  * @exclude
  */
  public DicomAttrTagGroup(String[] arrTags) throws DicomException
  {
    super(arrTags.length);
    for (int i = 0; i < arrTags.length; i++)
      try 
      {
        this.add(DicomAttrTagFactory.createDicomAttrTag(arrTags[i],false));
      }
      catch (DicomException e)
      {
        throw new DicomException(arrTags[i], e,e.getErrorCode());
      }
      catch (DicomRuntimeException e)
      {
        throw new DicomException(arrTags[i], e,e.getErrorCode());
      }
      catch (Exception e)
      {
        throw new DicomException(arrTags[i], e,53990);
      }
  }
  
  /**
  * @exclude
  */
  public DicomLocatorPathGroup getLocatorPathGroup()
  {
    DicomLocatorPathGroup locatorGroup = new DicomLocatorPathGroup();
    for (DicomAttrTag oTag : this)
      locatorGroup.broaden(DicomLocatorPath.createLocatorPath(oTag));
    return locatorGroup;
  }
  
  /**
  * @exclude
  */
  public int getFirstCompositeTagInd()
  {
    int index = 0;
    for (DicomAttrTag oTag : this)
    {
      if (oTag.isComposite(false,false))
        return index;
      index++;
    }
    return -1;
  }
    
  /**
  * @exclude
  */
  public int getFirstUndefinedOrPrvAttr()
  {
    int index = -1;
    for (DicomAttrTag oTag : this)
    {
      index++;
      if (!oTag.isStandardAttr() || !oTag.isDefined())
        return index;
    }
    return -1;
  }
}
