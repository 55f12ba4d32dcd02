/*
 * Writes one mapped DICOM attribute as an XML element. The constructor records the locator and
 * output flags. printNode looks the value up in the given DicomObj and prints the element, its
 * optional definer, tag and name attributes, an optional nil marker and the value text. Leaves are
 * created by DicomXSLTTreeRoot.createXSLTTree and reached through their parents' recursive
 * printNode.
 */
package oracle.ord.dicom.xslt;

import java.io.IOException;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomObj;

class DicomXSLTTreeLeaf extends DicomXSLTTreeNode {
    private int m_index;
    private DicomLocatorPath m_locator;

    private boolean m_occurs;
    private boolean m_notEmpty;
    private boolean m_writeTag;
    private boolean m_writeDefiner;
    private boolean m_writeName;
    private boolean m_hasInnerTag;

    DicomXSLTTreeLeaf(int index, String mapPath, DicomLocatorPath locator,
                      boolean occurs, boolean notEmpty, 
                      boolean writeTag, boolean writeDefiner,
                      boolean writeName) {
        super(mapPath);
        m_index = index;
        m_occurs = occurs;
        m_notEmpty = notEmpty;
        m_writeTag = writeTag;
        m_writeDefiner = writeDefiner;
        m_writeName = writeName;

        m_locator = locator;
        DicomAttrTag tail = m_locator.getTailAttrTag();

        // Set when the tail tag has data type code 16 and no field selector; such a leaf still
        // prints its value when it tests empty, and never gets the nil marker.
        m_hasInnerTag = (tail.getDataType() == 16 &&
             tail.getField() == UserAttrTag.TAG_FIELD.NONE);
    }

    @Override
    void printNode(DicomObj dobj, DicomPrintWriter dpwtr,
                   boolean bNamespace) throws IOException, DicomException {
        DicomAttrTag attrTag = m_locator.getTailAttrTag();

        // retrieve the attribute value
        DicomAttrValue value = null;

        boolean empty = true;
        // Any failure in the lookup leaves value null and empty true, so the attribute is treated
        // as absent instead of failing the whole document.
        try {
            value = dobj.getAttrValue(m_locator, true, false);
            empty = (value == null || value.isSkippedAttr() ||
                    !value.notEmpty(attrTag));
        } catch (Exception e) { // assume empty if exception occured
        }

        // Without the occurs flag a missing value writes nothing at all; with it, an empty element
        // is still printed.
        if ( !m_occurs && value == null )
            return;

        dpwtr.printStartElement(getNodeName(), false);

        // create the attribute tag definer, tag, and name as necessary
        boolean bStdTag = !attrTag.isStandardAttr();
        if ( m_writeDefiner )
            dpwtr.printAttribute("definer", attrTag.getDefinerName(), bStdTag);

        if ( m_writeTag )
            dpwtr.printAttribute("tag", attrTag.getAttrTagInHex(), bStdTag);

        if ( m_writeName )
            dpwtr.printAttribute("name", attrTag.getAttrName(), bStdTag);

        // bNamespace carries the root's m_hasNamespace, so a document written without a namespace
        // never carries nil markers.
        if ( !m_notEmpty && bNamespace && empty && !m_hasInnerTag )
            dpwtr.printNilAttribute();
        dpwtr.printStartElement(null, true);

        if ( (!empty || m_hasInnerTag) && value != null ) {
            // print the attribute value depending on the specific locator
            DicomDt dt = value.getValue();
            if ( dt != null && (!attrTag.isWildCard() || attrTag.isContainerType()) ) {
                // For non-wildcard tags the item number is decremented before use, so item 3 is
                // read at value index 2; wildcard container tags pass it unchanged.
                int valueIndex = attrTag.getItemNum();
                if ( !attrTag.isWildCard() )
                    valueIndex--;

                UserAttrTag.TAG_FIELD field = attrTag.getField();
                // With no field the whole value is written as XML; the ByteLength, ByteOffset,
                // NumEntry and VR fields print nothing, which leaves the element empty; any other
                // field prints its string form as text.
                if ( field == UserAttrTag.TAG_FIELD.NONE )
                    dt.writeXML(dpwtr, valueIndex);
                else if ( field != UserAttrTag.TAG_FIELD.ByteLength &&
                          field != UserAttrTag.TAG_FIELD.ByteOffset &&
                          field != UserAttrTag.TAG_FIELD.NumEntry &&
                          field != UserAttrTag.TAG_FIELD.VR ) {
                    String retstr = dt.getAsString(valueIndex, field);
                    dpwtr.printTextValue(retstr, true);
                }
            }
        }
        dpwtr.printEndElementLn(getNodeName());
    }
}
