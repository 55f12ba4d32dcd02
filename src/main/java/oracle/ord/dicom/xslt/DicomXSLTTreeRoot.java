/*
 * Turns a DicomMappingDoc into a tree of element nodes and writes a DicomObj as XML through it.
 * createXSLTTree must run first: it builds the optional mapped-root container, the inner nodes and
 * one leaf per mapped locator, and records the mapped static simple tags. printXML then writes the
 * header and root element, followed by the mapped section through each child's printNode. Unless
 * the mode is "mapped", it also writes an unmapped section from the DicomObj itself, after
 * removing the recorded simple tags so they are not repeated there.
 */
package oracle.ord.dicom.xslt;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomMappingDoc;
import oracle.ord.dicom.repos.DicomMappingPath;
import oracle.ord.dicom.util.DicomUtil;

public class DicomXSLTTreeRoot extends DicomXSLTTreeNode {
    private static Logger s_logger = 
        Logger.getLogger("oracle.ord.dicom.xslt.DicomXSLTTreeRoot");

    private String m_namespace;
    private boolean m_hasNamespace;
    private String m_unmappedRootName;
    private boolean m_hasUnmappedRoot;

    /**
     * Static tail tags of simple mapped locators; printXML removes these from the DicomObj before
     * writing the unmapped section.
     */
    private HashSet<DicomAttrTag> m_mappedSimpleTags =
        new HashSet<DicomAttrTag>();

    private DicomXSLTTreeRoot(String mapRootName, String namespace,
                              String unmappedName) {
        super(mapRootName);
        m_namespace = namespace;
        // A null or blank namespace turns off the xmlns and schemaLocation attributes on the root
        // element, and through printNode's bNamespace it also turns off the nil markers on empty
        // leaves.
        m_hasNamespace = !DicomUtil.isNullOrSpaces(m_namespace);

        m_unmappedRootName = unmappedName;
        m_hasUnmappedRoot = !DicomUtil.isNullOrSpaces(m_unmappedRootName);
    }

    // create XSL transformation tree
    public static DicomXSLTTreeRoot createXSLTTree(DicomMappingDoc mapDoc) {
        // root name, namespace, unmapped section root name
        DicomXSLTTreeRoot rootobj =
            new DicomXSLTTreeRoot(mapDoc.getRootName(), mapDoc.getNamespace(),
                                  mapDoc.getUnmappedRootName());
        // All mapped paths hang under curnode, which is the root itself or, when the document
        // names a mapped root, a single container child of it.
        DicomXSLTTreeNode curnode = rootobj;

        // mapped root node
        String mapRootName = mapDoc.getMappedRootName();
        if ( !DicomUtil.isNullOrSpaces(mapRootName) ) {
            curnode = new DicomXSLTTreeNode(mapRootName);
            rootobj.addLastChild(curnode);
        }

        Vector<DicomLocatorPath> mappedTags = mapDoc.getMappedTags();
        assert (mappedTags != null);

        HashSet<DicomAttrTag> mappedSimpleTags =
            new HashSet<DicomAttrTag>(mappedTags.size());

        // lookup table from locator path to its mapping path
        Hashtable<DicomLocatorPath, DicomMappingPath> mappedPathObjs =
            mapDoc.getMappedPathObjs();
        assert (mappedPathObjs != null);

        for ( int idx = 0; idx < mappedTags.size(); idx++ ) {
            DicomLocatorPath locator = mappedTags.get(idx);
            // Only simple locators whose tail tag is static are recorded for removal from the
            // unmapped section; other mapped attributes stay in the DicomObj.
            if ( locator.isSimpleTag() ) {
                DicomAttrTag attrtag = locator.getTailAttrTag();
                if ( attrtag.isStaticTag() )
                    mappedSimpleTags.add(attrtag);
            }

            // check if locator path exist in the path map
            DicomMappingPath mapPathObj = mappedPathObjs.get(locator);
            assert (mapPathObj != null);

            String mapPath = mapPathObj.getPath();
            String[] nodeNames = mapPath.split("/", 0); // drops trailing empty strings
            assert (nodeNames != null);

            // assemble DicomXSLTNode for each element
            DicomXSLTTreeNode parent = curnode;
            // Every segment but the last becomes an inner node. A node is reused only when it is
            // the parent's most recent child and has the same name. So paths patient/name,
            // study/id, patient/id give two separate patient elements, while patient/name followed
            // by patient/id share one.
            for ( int midx = 0; midx < nodeNames.length - 1; midx++ ) {
                DicomXSLTTreeNode lastChild = parent.getLastChild();
                if ( lastChild == null ||
                     !lastChild.getNodeName().equals(nodeNames[midx]) ) {
                    lastChild = new DicomXSLTTreeNode(nodeNames[midx]);
                    parent.addLastChild(lastChild);
                }
                parent = lastChild;
            }

            // append leaf node
            String leafName = nodeNames[nodeNames.length - 1];
            parent.addLastChild(new DicomXSLTTreeLeaf(idx, leafName, locator,
                                                      mapPathObj.getOccurs(),
                                                      mapPathObj.getNotEmpty(),
                                                      mapPathObj.getWriteTag(),
                                                      mapPathObj.getWriteDefiner(),
                                                      mapPathObj.getWriteName()));
        }

        // keep the mapped simple tags for root object
        // this is used later for removing mapped simple tags from unmapped section
        rootobj.setMappedSimpleTags(mappedSimpleTags);
        // Clearing the local set leaves the root's set intact, because setMappedSimpleTags copied
        // the elements with addAll.
        mappedSimpleTags.clear();
        return rootobj;
    }

    /**
     * Internal set method.
     * @param mappedSimpleTags the mapped simple tags set
     */
    private void setMappedSimpleTags(HashSet<DicomAttrTag> mappedSimpleTags) {
        m_mappedSimpleTags.addAll(mappedSimpleTags);
    }

    public void printXML(DicomObj dobj, Writer writer, String mode)
        throws IOException, DicomException {
        assert (dobj != null);
        assert (writer != null);
        assert (mode != null);

        s_logger.finest("DicomXSLTTreeRoot printNode");

        // Start writing the XML file content
        DicomPrintWriter dpwtr = new DicomPrintWriter(writer);
        dpwtr.printXMLHeader();
        dpwtr.printStartElement(getNodeName(), false);

        // print out namespace attributes
        dpwtr.printAttribute("xmlns:xsi",
                             "http://www.w3.org/2001/XMLSchema-instance",
                             false);
        if ( m_hasNamespace ) {
            dpwtr.printAttribute("xmlns", m_namespace, false);
            dpwtr.printAttribute("xsi:schemaLocation", m_namespace +
                                 " " + m_namespace, false);
        }
        // Closes the root start tag opened above, so the children that follow are written as its
        // content.
        dpwtr.printStartElementLn(null, true);  // exit start tag

        // walk through the tree to write the mapped attrs
        s_logger.finest("DicomXSLTTreeRoot printNode: writing mapped section");
        Vector children = getChildren();
        for ( int idx = 0; idx < children.size(); idx++ ) {
            DicomXSLTTreeNode curNode =
                (DicomXSLTTreeNode)children.get(idx);
            // m_hasNamespace is passed down so that leaves know whether to add nil markers to
            // empty values.
            curNode.printNode(dobj, dpwtr, m_hasNamespace);
        }

        // write out unmapped section
        s_logger.finest("DicomXSLTTreeRoot printNode: writing unmapped section");
        // The mode is compared case-insensitively. "mapped" writes only the mapped section;
        // "standard" also turns on standard-tag output before the unmapped attributes are written;
        // any other value writes them without that setting.
        String modestr = mode.toLowerCase();
        if ( !modestr.equals("mapped") ) {
            // skip mapped simple tags
            for ( DicomAttrTag attrTag : m_mappedSimpleTags ) {
                // This runs only after the mapped section is printed, because the leaves read
                // these same attributes from the same DicomObj.
                dobj.remove(attrTag);
            }

            if ( m_hasUnmappedRoot )
                dpwtr.printStartElement(m_unmappedRootName, true);

            if ( modestr.equals("standard") )
                dpwtr.setStdTag(true);
            
            dobj.writeXML(dpwtr);

            if ( m_hasUnmappedRoot )
                dpwtr.printEndElementLn(m_unmappedRootName);
        }

        // write out the root end tag
        dpwtr.printEndElementLn(getNodeName());
        // Flushes buffered output before returning; the Writer itself is not closed here.
        dpwtr.flush();
    }

    // The root is written through printXML, so this prints nothing
    @Override
    void printNode(DicomObj dobj, DicomPrintWriter dpwtr, boolean bNamespace)
        throws IOException, DicomException {
    }
}
