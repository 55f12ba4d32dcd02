/*
 * Stands for a locator path group that selects every attribute. All membership and coverage checks
 * answer true, and broadening is refused. Each child context gets the same shared instance, so
 * sequences at any depth are covered too. Paths are created on demand from a tag rather than
 * looked up.
 */
package oracle.ord.dicom.obj;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;

/**
 * Singleton object that indicates requests for all attribute processing.
 */
public class DicomAllAttrLPG extends DicomLocatorPathGroup
{
    private static Logger s_log = Logger.getLogger("oracle.ord.dicom.obj.DicomAllAttrLPG");

    private DicomAllAttrLPG()
    {}

    /**
     * Created eagerly with the class; the private constructor keeps it the only instance, so every
     * caller of getInstance receives the same object.
     */
    private static final DicomAllAttrLPG s_allAttr = new DicomAllAttrLPG();

    /**
     * Fetch the single allAttr object.
     */
    public static DicomAllAttrLPG getInstance()
    {
        return s_allAttr;
    }

    /**
     * ALL_ATTR already covers everything, so it cannot be broadened.
     * Calling this method is erroneous; the call only logs a warning
     * and does nothing.
     */
    public boolean broaden(DicomLocatorPath toAdd)
    {
        s_log.warning("try to broaden an ALL_ATTR grp");
        return false;
    }

    /**
     * We reference all tags, so this is always true.
     */
    public boolean references(DicomAttrTag tag)
    {
        return true;
    }

    /**
     * Always true since we manage Everything.
     */
    public boolean covers(DicomAttrTag newTag)
    {
        return true;
    }


    /**
     * Create a locator path for the provided tag.
     */
    public DicomLocatorPath fetchPath(DicomAttrTag tag)
    {
        return DicomLocatorPath.createLocatorPath(tag);
    }

    /**
     * Always true since all-attrs covers all.
     */
    public boolean covers(DicomLocatorPathGroup newChild)
    {
        return true;
    }

    /**
     * The same group is used for all child contexts.
     */
    public DicomLocatorPathGroup getChildGroup(DicomAttrTag tag)
    {
        return s_allAttr;
    }

    public String toString()
    {
        return "ALL_ATTR";
    }

    public int getFirstCompositeTagInd(boolean ignoreStar)
    {
        // This returns -1, as does getFirstUndefinedOrPrvAttr, and origSize reports 0.
        return -1;
    }

    public int getFirstUndefinedOrPrvAttr()
    {
        return -1;
    }

    public int origSize()
    {
        return 0;
    }

    /**
     * Return the List of paths declared in this group.
     */
    public List<DicomLocatorPath> getAllPaths()
    {
        // m_path and REF_ALL_TAGS are inherited from DicomLocatorPathGroup; nothing in this class
        // adds to m_path.
        return m_path;
    }

    /**
     * Return the referenced tags; this group references all tags.
     */
    public Iterator<DicomAttrTag> getRefTags()
    {
        return REF_ALL_TAGS;
    }

    /**
     * Always true since this group covers all attributes.
     */
    public boolean coversAll()
    {
        return true;
    }

    public boolean isEmpty()
    {
        return false;
    }

    public DicomAttrTag getStopTag()
    {
        // Returns null: no stop tag is defined for this group.
        return null;
    }

}
