/*
 * Holds one named XML element and its ordered children, from which mapping paths are built into a
 * tree; printNode writes the start tag, then each child in insertion order recursively, then the
 * end tag.
 */
package oracle.ord.dicom.xslt;

import java.io.IOException;
import java.util.Vector;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.DicomUtil;

class DicomXSLTTreeNode {
    private String m_nodeName;
    private Vector<DicomXSLTTreeNode> m_children;

    DicomXSLTTreeNode(String mapPath) {
        // check node name argument
        DicomUtil.assertNullOrSpaces(mapPath, "Tree node name", 53934);

        m_nodeName = mapPath;
        m_children = new Vector<DicomXSLTTreeNode>();
    }

    String getNodeName() {
        return m_nodeName;
    }

    Vector getChildren() {
        return m_children;
    }

    DicomXSLTTreeNode getLastChild() {
        // Returns null when there are no children; the tree builder merges a path only into this
        // last child, never into an earlier sibling.
        return m_children.isEmpty() ? null :
               m_children.get(m_children.size() - 1);
    }

    void addLastChild(DicomXSLTTreeNode child) {
        m_children.add(child);
    }

    void printNode(DicomObj dobj, DicomPrintWriter dpwtr, boolean bNamespace)
        throws IOException, DicomException {
        dpwtr.printStartElementLn(m_nodeName, true);
        for ( int idx = 0; idx < m_children.size(); idx++ ) {
            DicomXSLTTreeNode child = m_children.get(idx);
            child.printNode(dobj, dpwtr, bNamespace);
        }
        dpwtr.printEndElementLn(m_nodeName);
    }
}
