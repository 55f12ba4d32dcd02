/*
 * Shared string and numeric constants for the DICOM framework. These include the XML namespace
 * URIs used when reading and writing its documents, the default file names of the mapping and
 * standard dictionary documents, the nil attribute name, the definer values that mark who defined
 * an item, and upper limits for integer values.
 */
package oracle.ord.dicom.util;

/**
 * Class DicomConstants - holding constants put together for the DicomFramework
 */
public class DicomConstants
{
    /**
     * Namespace name for the DICOM framework
     */
    public static final String NAMESPACE_CONSTRAINT = "http://xmlns.oracle.com/ord/dicom/constraint_1_0";

    /**
     * Namespace name for the DICOM framework
     */
    public static final String NAMESPACE_ORDDICOM = "http://xmlns.oracle.com/ord/dicom/orddicom_1_0";
    /**
     * Namespace for metadata documents, alongside the constraint and orddicom namespaces above.
     */
    public static final String NAMESPACE_METADATA = "http://xmlns.oracle.com/ord/dicom/metadata_1_0";
    /**
     * The next three are the standard W3C namespaces for XML Schema, schema instances and the
     * xmlns prefix binding.
     */
    public static final String NAMESPACE_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";
    public static final String NAMESPACE_XMLSCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String NAMESPACE_XMLSCHEMA_NAMESPACE = "http://www.w3.org/2000/xmlns/";
    /**
     * Namespaces for the standard dictionary, private dictionary, preference, UID definition and
     * datatype documents, all sharing the framework's naming pattern.
     */
    public static final String NAMESPACE_SD = "http://xmlns.oracle.com/ord/dicom/standardDictionary_1_0";
    public static final String NAMESPACE_PV = "http://xmlns.oracle.com/ord/dicom/privateDictionary_1_0";
    public static final String NAMESPACE_PF = "http://xmlns.oracle.com/ord/dicom/preference_1_0";
    public static final String NAMESPACE_UI = "http://xmlns.oracle.com/ord/dicom/UIDdefinition_1_0";
    public static final String NAMESPACE_DT = "http://xmlns.oracle.com/ord/dicom/datatype_1_0";

    /**
     * XML mapping document that contains the mapping between native and XML attributes
     */
    public static final String DEFAULT_MAPPING_DOC_NAME = "ordcmmp.xml";

    /**
     * XML document that contains the mapping between tags, value types and values
     */
    public static final String DEFAULT_STDDICT_DOC_NAME = "ordcmsd.xml";

    /**
     * Name of the attribute that indicates that an element is empty.
     */
    public static final String XML_ATTR_NIL = "xsi:nil";

    /**
     * XML attribute value for Creator/definer representing DICOM
     */
    public static final String DEFINER_DICOM = "DICOM";

    /**
     * XML attribute value for Creator/definer representing DICOM UIDs
     */
    public static final String DEFINER_DICOM_UID = "1.2.840.10008.1";

    /**
     * XML attribute value for Creator/definer representing PRIVATE
     */
    public static final String DEFINER_PRVDEF = "PRIVATE";

    /**
     * XML attribute value for Creator/definer representing DUMMY
     */
    public static final String DEFINER_DUMMY = "";

    /**
     * Largest unsigned 32-bit value, held as a long because it does not fit in a Java int.
     */
    public static final long MAX_UINT   = 0xFFFFFFFFL; // 4G - 1
    /**
     * Largest signed 32-bit value, kept as a long so it can be compared directly with
     * MAX_UINT-range values.
     */
    public static final long MAX_INT    = 0x7FFFFFFFL; // 2G - 1
    public static final int  MAX_USHORT = 0xE1FF;
    /**
     * Largest signed 16-bit value, equal to Short.MAX_VALUE.
     */
    public static final int  MAX_SHORT  = 0x7FFF;
}
