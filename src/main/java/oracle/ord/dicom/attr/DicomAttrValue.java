/*
 * Wraps one DICOM attribute value in a replaceable holder, m_val, whose concrete kind (base,
 * binary, skipped, pixel, output or exception value) is chosen when the value is built and decides
 * how it is read, queried and written. Values come from a binary DicomInputStream, where the VR
 * and length header is parsed before the value bytes, from SAX attributes, or from a DOM element
 * of an XML document. Queries are delegated to the holder's data-type group, m_dt_grp. Writing
 * first converts the holder to an output value, then emits the tag, the VR and length header and
 * the value, and syncToOutputStream relies on that conversion having happened. Read and parse
 * failures are kept rather than thrown by replacing the holder with an exception value that
 * records the cause.
 */
package oracle.ord.dicom.attr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.UserAttrTag.TAG_FIELD;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dtgrp.DicomDtGrp;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.util.ref.ObjectRef;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Wrapper class for DICOM attribute value.
*/
public class DicomAttrValue implements Comparable<DicomAttrValue> {
    // attributes longer than this are stored as skipped attributes
    public static final long SKIP_LEN =
        DicomContext.getContext().getRuntimePref().getXmlSkipAttr();
    // write a defined length for sequences
    public static final boolean SQ_WRITE_LEN =
        DicomContext.getContext().getRuntimePref().getSqWriteLen();

    /**
     * Many log calls pass a Lazy whose force() assembles the message, so string concatenation sits
     * inside the callback rather than at the call site.
     */
    private static LazyLogger s_log =
        new LazyLogger(Logger.getLogger("oracle.ord.dicom.attr.DicomAttrValue"));
        
    /**
     * Enums used to track the XML attribute names that are recognized.
     */
    public enum XML_ATTR {
        /**
        * Element tag expressed in the form of (gggg,eeee) in hexadecimal value.
        */
        tag,
        /**
        * Element creator(definer) field stored with a private tag number.
        */
        definer,
        /**
        * Name of the element.
        */
        name,
        /**
        * Offset in byte of the attribute.
        */
        offset,
        /**
        * Length in bytes of the attribute.
        */
        length,
        /**
        * Item number for multivalued element value (VM > 1).
        */
        number,        
        /**
        * Indicate whether or not the binary value of the attribute has been truncated.
        */
        truncated,
        /**
        * Element byte endianness, "little" or "big".
        */
        endian,
        /**
        * Raw attribute value expressed in base64 binary encoded format.
        */
        rawValue,
        /**
        * Indicate element byte order is big (false) or little (true).
        */
        byteOrderLE,
        /**
        * xsi:nil flag marking a null attribute value.
        */
        nil,
        /**
        * Placeholder for unrecognized attributes.
        */
        unknown,
    };

    /**
     * Holder for the actual value. Its concrete class, tagged by m_val_type, is picked by the
     * constructors and create* helpers, and setRawData, setCause or write may replace it later.
     * Many methods cast it to DicomBinAttrValue, DicomExcpAttrValue or DicomOutAttrValue, so they
     * assume the holder is of that kind at that point.
     */
    DicomBaseAttrValue m_val;

    /**
     * Builds a base value from a data type alone, with no tag, so validateVM throws for such a
     * value.
     */
    public DicomAttrValue(int dataType) {
        m_val = new DicomBaseAttrValue(dataType);
    }

    /**
     * Image (pixel) tags get a pixel value with length -1; every other tag gets a base value keyed
     * by the tag.
     */
    public DicomAttrValue(DicomAttrTag tag) {
        if (tag.isImgTag()) {
            m_val = new DicomPixelAttrValue(tag, -1);
        } else {
            m_val = new DicomBaseAttrValue(tag);
        }
    }

    /**
    * Constructs a new attribute value by reading and parsing an element value from the specified stream
    * @param tag attribute tag
    * @param in the byte stream storing the attribute value
    * @param noSkip if set, the attribute value is always stored as a skipped attribute
    * @throws DicomException
    */
    public DicomAttrValue(DicomAttrTag tag, DicomInputStream in, boolean noSkip)
                        throws DicomException {
        // Starts at -1 and is overwritten with the length parsed from the header; readVRnLength
        // also resets its holder to -1 before reading.
        long valueLen = -1;

        try {
            // readVRnLength may replace the tag with one whose VR matches the file, and it also
            // produces the length, so both travel in mutable ObjectRef boxes and are copied back
            // afterwards.
            ObjectRef<DicomAttrTag> tag_ref =
                new ObjectRef<DicomAttrTag>(tag);
            ObjectRef<Long> len_ref =
                new ObjectRef<Long>(valueLen);

            try {
                // read/parse the value length in the attribute value string field according to VR
                readVRnLength(in, tag_ref, len_ref);
            } catch (Throwable e0) {
                // The possibly VR-altered tag is recovered even on failure so the fallback holder
                // carries it. A binary holder is needed because the outer catch casts m_val to
                // DicomBinAttrValue when it wraps it in an exception value.
                tag = tag_ref.get();
                // keep a value holder for the exception wrapper below
                if (m_val == null) {
                    createBinAttrValue(tag);
                }
                throw e0;
            }
            valueLen = len_ref.get();
            tag = tag_ref.get();

            // A length equal to VAR_LEN_INDICATOR marks an undefined length and is never skipped
            // by size. A defined length above SKIP_LEN (for example 2048 bytes against a SKIP_LEN
            // of 1024) sets the flag that createAttrValue treats as truncated, which yields a skip
            // value unless the tag is an image tag.
            boolean undef_len = (valueLen == VAR_LEN_INDICATOR);
            boolean noSaveFlag =
                !undef_len &&
                (valueLen > SKIP_LEN);
            // noSkip forces that same truncated flag whatever the length, so a short non-image
            // attribute also becomes a skip value.
            if (noSkip) {
                noSaveFlag = true;
            }

            // decide according to the tag and flags
            // which type of attribute value to create
            createAttrValue(false, noSaveFlag, false, tag, false, null, null, valueLen);

            // Undefined-length values are read by readVarLen, which gets no length. Otherwise the
            // declared length is recorded as the input length before exactly that many bytes are
            // read.
            if (undef_len) {
                ((DicomBinAttrValue)m_val).readVarLen(in);
            } else {
                m_val.setByteLengthIn(valueLen);
                ((DicomBinAttrValue)m_val).read(in, valueLen);
            }
        } catch (Throwable e) {
            // Any failure, whether in the header or in the value bytes, is logged at FINER and
            // kept instead of thrown. The holder is wrapped in an exception value that carries the
            // cause, and recover is called with the stream.
            s_log.log(Level.FINER,
                "cannot read attribute", e);
            // wrap the value with a cause marker
            m_val = new DicomExcpAttrValue(((DicomBinAttrValue)m_val));
            ((DicomExcpAttrValue)m_val).setCause(e);
            ((DicomExcpAttrValue)m_val).recover(in);
        }
        ((DicomBinAttrValue)m_val).adjustLength(in);
    }

    /**
     * Construct a new attribute value from a SAX XML element
     * @param vr VR of the attribute
     * @param attrs the XML attributes used to pass in attribute information
     * @throws DicomException parsing XML attribute value failed
     */
    public DicomAttrValue(int vr, Attributes attrs) throws DicomException {
        // Defaults for absent XML attributes: byte order true (little-endian), offset and length
        // -1, which setAttrs treats as unset, and no tag, definer, raw data, truncation or nil
        // flag.
        boolean tagFound = false;
        boolean rawDataFound = false;
        boolean trunc = false;
        boolean xsi_nil = false;
        boolean byteOrder = true; 

        String tagStr = null;
        String definer = null;
        String endian = null;
        long offset = -1;
        long length = -1;
        byte []raw_data = null;

        // A null attribute list is handled like a list without a tag and produces a base value for
        // vr.
        if (attrs != null) {
            XML_ATTR ca_type = XML_ATTR.unknown;
            
            String attr_name = null;
            String attr_val = null;
            for (int i = 0; i < attrs.getLength(); i++) {
                // Without SAX namespace processing getLocalName returns an empty string, so the
                // qualified name is used with any prefix stripped. For example, xsi:nil becomes
                // nil and matches XML_ATTR.nil.
                attr_name = attrs.getLocalName(i);
                
                // Without namespace processing the local name is ""
                if("".equals(attr_name)) {
                    attr_name = attrs.getQName(i);
                    int colon = attr_name.lastIndexOf(':');
                    if (colon >= 0) {
                        attr_name = attr_name.substring(colon + 1);
                    }
                }

                // valueOf throws for names outside XML_ATTR, and those attributes are logged and
                // skipped. Only the literal name unknown reaches the default branch below.
                try {
                    //Could return XML_ATTR.unknown
                    ca_type = XML_ATTR.valueOf(attr_name);  
                } catch (IllegalArgumentException e) {
                    final String attr_name_f = attr_name;
                    s_log.fine(new Lazy<String>() { public String force() {return "Skip unrecognized attribute in XML " + attr_name_f; }});
                    continue;
                }
                attr_val = attrs.getValue(i);
                
                // The loop only records values, and tag objects are built after it, so a definer
                // that appears after the tag is still applied. The name attribute is accepted but
                // ignored. parseBoolean gives false for any text other than true. A parseLong
                // failure on offset or length is not caught here and leaves the constructor as a
                // NumberFormatException.
                switch(ca_type) {                    
                    case tag:
                        tagFound = true;
                        tagStr = attr_val;
                        break;
                    case definer:
                        definer = attr_val;
                        break;
                    case name:
                        break;
                    case truncated:
                        trunc = Boolean.parseBoolean(attr_val);
                        break;
                    case offset:
                        offset = Long.parseLong(attr_val);
                        break;
                    case length:
                        length = Long.parseLong(attr_val);
                        break;
                    case byteOrderLE:
                        byteOrder = Boolean.parseBoolean(attr_val);
                        break;
                    case rawValue:
                        rawDataFound = true;
                        // The rawValue text is base64-decoded at once; its presence later selects
                        // an exception value.
                        raw_data = DicomUtil.decodeBase64(attr_val);
                        break;
                    case nil:
                        xsi_nil = Boolean.parseBoolean(attr_val);
                        break;
                    case endian:
                        endian = attr_val;
                        break;
                    default:
                        // skip attribute we don't understand
                        s_log.finest("Skipped unknown attribute");
                        break;
                }
            }

        }

        //Will not have to create a dtgrp for base attr value
        if ( !tagFound ) {
            // Without a tag only a base value of the element's VR is built, and offset, length and
            // endian are ignored because the method returns before setAttrs.
            assert (!rawDataFound && !trunc);
            createBaseAttrValue(vr);
            return;
        }

        DicomAttrTag tag = null;

        // A definer attribute makes the tag private, and such a tag is built from the creator
        // string together with the tag text. Otherwise a standard tag is parsed from the
        // (gggg,eeee) text.
        if(definer == null) {
            tag = DicomAttrTagFactory.createStdAttrTag(tagStr);
        } else {
            tag = DicomAttrTagFactory.createDicomAttrTag(tagStr, definer);
        }

        // The element's VR takes precedence over the tag's data type: when they differ, alterVR
        // returns a UserAttrTag carrying the element's VR.
        if (tag.getDataType() != vr) {
            tag = alterVR(tag, DicomDt.lookupVR(vr));
        }
        
        // createAttrValue picks the holder in this order: raw data, then image tag, then
        // truncated, otherwise plain binary. The nil flag is passed along but does not change the
        // choice. setAttrs then applies offset, length and endian only where they were given.
        createAttrValue(rawDataFound, trunc, xsi_nil, tag, byteOrder, raw_data, null, length);
        setAttrs(offset, length, endian);
    }

    /**
     * Constructs a new attribute from a DOM element
     * @param e
     * @throws DicomException
     */
    public DicomAttrValue(Element e) throws DicomException {
        //Use getLocalName instead of getTagName because we need to remove all namespaces
        String tag = e.getLocalName();

        // The element's local name, with its namespace prefix removed, is the VR name. A result of
        // 0 from getVRNum means the name is not a known VR, and the document is rejected with
        // error 53406.
        int vr = DicomContext.getContext().getVRNum(tag);
        if (vr == 0) {
            throw new DicomException("invalid elem tag found in input XML document",
                                       53406);
        }

        //Does not necessarily have a attribute
        boolean hasAttribute = e.hasAttribute(XML_ATTR.tag.toString());
        boolean rawDataFound = false;
        //Not truncated unless declared truncated
        boolean trunc = false;
        //Is not nil unless declared in xml
        boolean xsi_nil = false;
        boolean byteOrder = true;
        
        String endian = null;
        long offset = -1;
        long length = -1;
        byte []raw_data = null;

        //DicomDt.create will return the base class value for unimplemented values
        DicomDt theDt = DicomDt.create(vr);
        // Stays null for an element without a tag attribute. The branches below that use it either
        // test it for null or assert hasAttribute.
        DicomAttrTag tg = null;

        if (hasAttribute) {
            String tagStr = e.getAttribute(XML_ATTR.tag.name());

            if (!e.hasAttribute(XML_ATTR.definer.name())) {
                tg = DicomAttrTagFactory.createStdAttrTag(tagStr);
            } else {
                tg = DicomAttrTagFactory.createDicomAttrTag(tagStr, e.getAttribute(XML_ATTR.definer.name()));
            }
            if (tg.getDataType() != vr) {
                tg = alterVR(tg, DicomDt.lookupVR(vr));
            }
        }
        // Offset, length and endian are parsed for every element but are only applied, through
        // setAttrs, in the branches that build a tagged holder.
        if (e.hasAttribute(XML_ATTR.offset.name())) {
            offset = Long.parseLong(e.getAttribute(XML_ATTR.offset.name()));
        }
        if (e.hasAttribute(XML_ATTR.length.name())) {
            length = Long.parseLong(e.getAttribute(XML_ATTR.length.name()));
        }
        if (e.hasAttribute(XML_ATTR.endian.name())) {
            endian = e.getAttribute(XML_ATTR.endian.name());
        }
        // raw value: store as an exception attribute value
        if (e.hasAttribute(XML_ATTR.rawValue.name())) {
            // Raw data makes this an exception value that holds the decoded bytes. byteOrderLE is
            // read only here and defaults to true.
            rawDataFound = true;
            assert(hasAttribute);
            raw_data = DicomUtil.decodeBase64(e.getAttribute(XML_ATTR.rawValue.name()));
            if (e.hasAttribute(XML_ATTR.byteOrderLE.name())) {
                byteOrder = Boolean.parseBoolean(e.getAttribute(XML_ATTR.byteOrderLE.name()));
            }
            createExcpAttrValue(tg, raw_data, byteOrder, null, length);
            setAttrs(offset, length, endian);
        }
        //Pixel data attribute, does not have a DT
        if (m_val == null && tg != null && tg.isImgTag()) {
            createPixelAttrValue(tg, length);
            setAttrs(offset, length, endian);
        }

        //Truncated attribute
        if (m_val == null && e.hasAttribute(XML_ATTR.truncated.name())) {
            trunc = 
                Boolean.parseBoolean(e.getAttribute(XML_ATTR.truncated.name()));
            if (trunc) { 
                assert(!rawDataFound && hasAttribute);
                createSkipAttrValue(tg, length);
                setAttrs(offset, length, endian);
            }
        }
        //Nil object
        if(e.hasAttributeNS("http://www.w3.org/2001/XMLSchema-instance", XML_ATTR.nil.name())) {
            xsi_nil = Boolean.parseBoolean(e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", XML_ATTR.nil.name()));
        }
        //Empty Element
        if (!hasAttribute) {
            assert (!rawDataFound && !trunc);
            createBaseAttrValue(vr);
        } else if (m_val == null) { //Has value and is not filled by above conditions
            createBinAttrValue(tg);
            setAttrs(offset, length, endian);
            assert (!xsi_nil);
        }

        assert (m_val != null);

        // Truncated, raw and nil values carry no parsed content, so they are only logged at FINEST
        // and the element's content is read only for the other kinds.
        if (trunc || rawDataFound || xsi_nil) {
            final boolean trunc_f = trunc;
            final boolean xsi_nil_f = xsi_nil;
            final boolean rawDataFound_f = rawDataFound;
            final DicomAttrTag tg_f = tg;
            //DEBUG only
            s_log.finest(new Lazy<String>() { public String force() {return
                    "found null attribute, trunc is " +
                        trunc_f + ", xsi:nil is " + xsi_nil_f +
                        ", raw_data is " + rawDataFound_f + ", tag " +
                        tg_f; }
                });
        } else {
            // theDt was created from the VR before the holder existed. It reads the element's
            // content and is then added to the holder's data-type group. Any failure is logged as
            // a warning and stored through setCause, which turns the holder into an exception
            // value instead of failing the construction.
            try {
                theDt.read(e);
                assert(m_val.m_dt_grp != null);
                addChild(theDt);
            } catch (Throwable t) {
                final int vr_f = vr;
                //theDt is created by the factory, ok, log warning for now
                s_log.log(Level.WARNING, new Lazy<String>() { public String
                        force() { return
                            "parsing XML value failed when read Dt type [" +
                            vr_f + "]"; } },
                    t);
                setCause(t);            
            }
        }

    }

    /**
     * Create a new instance of the specified attribute
     * @param tag
     * @param repeats
     * @return DicomAttrValue
     * @throws DicomException
     */
    public static DicomAttrValue createInstance(DicomAttrTag tag, int repeats)
        throws DicomException {
        // The constructor already picks a pixel or base holder. Only non-image tags with a nonzero
        // data type then get a child of that data type, created with the requested repeats.
        DicomAttrValue val = new DicomAttrValue(tag);

        // pixel tag does not have a dt
        if (tag.isImgTag() || val.getDataType() == 0) {
            final DicomAttrTag tag_f = tag;
            s_log.finest(new Lazy<String>() {
                public String force() {
                    return "No dt value created for tag <" + tag_f + ">";
                }
            });

            return val;
        }

        try {
            DicomDt theDt = DicomDt.createInstance(val.getDataType(),
                                                   repeats);
            val.addChild(theDt);
        } catch (DicomException e) {
            // A failure to create the child is rethrown as DicomAssertion 53599, which wraps the
            // original exception and names the tag and the data type.
            throw new DicomAssertion(
                "create instance  failed, tag:" + tag +
                " [" +  val.getDataType() + "]", e,
                53599);
        }

        return val;
    }

    /**
     * Uses the private no-argument constructor, so no default holder is built, and stores the
     * result of the holder's own shallowCopy.
     */
    public static DicomAttrValue shallowCopy(DicomAttrValue v) {
        DicomAttrValue copyV = new DicomAttrValue();
        copyV.m_val = v.m_val.shallowCopy();
        return copyV;
    }

    /**
     * Equality is decided entirely by the holders' equals.
     */
    public boolean equals(Object o) {
        DicomAttrValue ad = (DicomAttrValue)o;
        return (m_val.equals(ad.m_val));
    }

    /**
     * Hashes by tag only: 0 when there is no holder, -1 when the holder has no tag, otherwise the
     * tag's hash. Values with equal tags therefore share a hash whatever their content.
     */
    public int hashCode() {
        if (m_val == null) {
            return 0;
        } else if (m_val.m_tag == null) {
            return -1;
        } else {
            return m_val.m_tag.hashCode();
        }
    }

    public int compareTo(DicomAttrValue dv) {
        return m_val.compareTo(dv.m_val);
    }

    /**
     * Tests membership through dv's holder. A wrapper with no holder counts as contained in any
     * value.
     */
    public boolean in(DicomAttrValue dv) {
        if (m_val == null) return true;

        return dv.m_val.containsValue(m_val);
    }

    /**
     * Compares this attribute value with another one
     * @param o
     * @return int the comparison result of the values, or 0 if either value is null
     */
    public int canCompare(Object o) {
        // A null argument or a wrapper with no holder yields 0, the same result as equal values.
        if (o == null || this.m_val == null) return 0;

        DicomAttrValue dv = (DicomAttrValue)o;

        return m_val.canCompare(dv.m_val);
    }

    /**
     * Precondition, checked only with assertions enabled: tag must have the same static tag as
     * this value. A static tag is satisfied by the attribute being present. A tag that addresses
     * an item or field is checked by the holder with the flag true, whereas notEmpty below passes
     * false.
     */
    public boolean contains(DicomAttrTag tag) {
        assert(tag.getStaticTag().equals(m_val.m_tag.getStaticTag()));

        if (tag.isStaticTag()) {
            return true;
        }

        return m_val.checkField(tag, true);
    }

    /**
     * Same precondition as contains. A static tag falls back to the whole value's notEmpty;
     * otherwise the holder checks the addressed item or field.
     */
    public boolean notEmpty(DicomAttrTag tag) {
        assert(tag.getStaticTag().equals(m_val.m_tag.getStaticTag()));

        if (tag.isStaticTag()) {
            return this.notEmpty();
        }

        return m_val.checkField(tag, false);
    }

    /**
     * Check if the attribute value matches a given
     * regex pattern (should do a static compile first)
     * @param rx
     * @return boolean
     */
    public boolean matches(String rx) {
        // Delegates to the data-type group with the caller's pattern text; matchSupported reports
        // whether the data type supports matching at all.
        return m_val.m_dt_grp.matches(rx);
    }
    
    public boolean matchSupported() {
        return DicomDtGrp.matchSupported(getDataType());
    }

    public DicomAttrTag getAttrTag() {
        return m_val.m_tag;
    }

    public boolean notEmpty() {
        return m_val.m_dt_grp.notEmpty();
    }

    /**
     * Read from the holder's data-type group rather than from the tag; createInstance and the
     * addChild variants use it to build children of the matching type.
     */
    public int getDataType() {
        return m_val.m_dt_grp.getDataType();
    }

    /**
     * Adds a child value read from the DOM element.
     */
    public boolean addChild(Element e) throws DicomException {
        // Creates an empty child of this value's data type, fills it from the element and then
        // adds it, so a parse failure propagates before anything is added.
        DicomDt dt_val = DicomDt.create(getDataType());
        dt_val.read(e);
        return addChild(dt_val);
    }

    /**
     * Same as the DOM variant, except that the child is parsed from a string.
     */
    public boolean addChild(String val) throws DicomException {
        DicomDt dt_val = DicomDt.create(getDataType());
        dt_val.read(val);
        return addChild(dt_val);
    }
    public boolean addChild(DicomDt dt_val) throws DicomException {
        return m_val.m_dt_grp.addChild(dt_val);
    }

    /**
     * Merges ac's data-type group into this value's group and returns the group's merge result.
     */
    public boolean mergeAttrValues(DicomAttrValue ac) {
        return m_val.m_dt_grp.merge(ac.m_val.m_dt_grp);
    }

    public boolean isContainerType() {
        return m_val.m_tag.isContainerType();
    }

    public boolean isLongAttr() {
        return m_val.m_dt_grp.isLongAttr();
    }

    public boolean isSkippedAttr() {
        return m_val.isSkippedAttr();
    }

    /**
     * for container type only
     * @param itemNum
     * @return DicomDataSet
     */
    public DicomDataSet getDataSet(int itemNum) {
        // Only meaningful for container-type values; the item number is passed to the group
        // unchanged.
        return m_val.m_dt_grp.getDataSet(itemNum);
    }

    public long getIntValue(int maxTgFldChkNum) {
        return m_val.m_dt_grp.getIntValue(maxTgFldChkNum);
    }

    public double getDoubleValue(int itemNum) {
        return m_val.m_dt_grp.getDoubleValue(itemNum);
    }


    /**
     * Returns the plain value of the item, with no tag field selected.
     */
    public String getStringValue(int itemNum) {
        return m_val.m_dt_grp.getStringValue(itemNum, TAG_FIELD.NONE);
    }

    /**
     * get tag field string value
     * @return the string value of the specified tag field,
     * null indicates value does not exist
     * @param rTg
     * @param strictChk if set, a runtime exception is thrown if the tag is static
     * and there are multiple values in the attribute
     */
    public String getStringValue(DicomAttrTag rTg, boolean strictChk) {
        // Generic tag fields are resolved by the holder itself; other fields and plain values go
        // through the data-type group.
        int itemNum = rTg.getItemNum();
        TAG_FIELD tf = rTg.getField();
        if (tf != TAG_FIELD.NONE &&
            TAG_FIELD.isGeneric(tf)) {
            return m_val.getTagFieldStringValue(itemNum, tf);
        }

        // With strictChk, a static tag or item -1 is ambiguous when there is more than one item,
        // so DicomRuntimeException 53610 is thrown instead of picking one of them.
        if (strictChk && (rTg.isStaticTag() || itemNum == -1) &&
            m_val.m_dt_grp.getNumItems() > 1) {
            throw new DicomRuntimeException(
                "Found multiple matching values",
                53610);
        }

        // Item -1 defaults to the first item. For example, with 3 items and strictChk false, item
        // -1 reads item 1, item 2 reads item 2, and item 4 returns null because only 3 items
        // exist.
        int tmpItemNum = (itemNum == -1) ? 1 : itemNum;

        if (m_val.m_dt_grp.getNumItems() >= tmpItemNum) {
            return m_val.m_dt_grp.getStringValue(tmpItemNum, tf);
        }

        return null;
    }

    /**
     * get all tag field string values for wildcard tags
     * @param rTg
     * @return the values, an empty list indicates value does not exist
     */
    public List<String> getAllStringValues(DicomAttrTag rTg) {
        // A non-wildcard tag resolves at most one value through getStringValue without the strict
        // check, and the result is an empty or one-element list.
        TAG_FIELD tf = rTg.getField();
        if (!rTg.isWildCard()) {
            String val = getStringValue(rTg, false);
            if (val == null) {
                return Collections.emptyList();
            }
            List<String> L = new ArrayList<String>(1);
            L.add(val);
            return L;
        }

        // For a wildcard tag every item is read, with 1-based item numbers and 0-based list
        // indexes: with 3 items the list holds items 1, 2 and 3 at indexes 0, 1 and 2. A negative
        // item count is treated as zero and gives an empty list.
        boolean genFld = tf != TAG_FIELD.NONE &&
            TAG_FIELD.isGeneric(tf);

        int numItems = m_val.m_dt_grp.getNumItems();
        int bound = (numItems < 0) ? 0 : numItems;
        List<String> L = new ArrayList<String>(bound);

        for (int i = 0; i < bound; i++) {
            if (genFld) {
                L.add(i, m_val.getTagFieldStringValue(i + 1, tf));
            } else {
                L.add(i, m_val.m_dt_grp.getStringValue(i + 1, tf));
            }
        }

        return L;
    }

    public long[] getIntArrayValue() {
        return m_val.m_dt_grp.getIntArrayValue();
    }

    public double[] getDoubleArrayValue() {
        return m_val.m_dt_grp.getDoubleArrayValue();
    }

    public String[] getStringArrayValue() {
        return m_val.m_dt_grp.getStringArrayValue();
    }

    /**
     * Get the stream position of byte offset of the start of the value field of attribute 
     * @return position at the start of the value field
     */
    public long getByteOffset() {
        // The offset is computed by the holder; getByteOffsetIn instead returns the input offset
        // stored by setByteOffsetIn or setAttrs.
        return m_val.getByteOffset();
    }

    public long getByteOffsetIn() {
        return m_val.getByteOffsetIn(1);
    }

    public void setByteOffsetIn(long offset) {
        m_val.setByteOffsetIn(offset);
    }

    public void setVR(String vr) {
        m_val.setVR(vr);
    }

    /**
     * Gets the accurate byte length of a DDO.
     * @return the accurate byte length of a DDO.
     */
    public long getByteLength() {
        return m_val.getByteLength();
    }

    /**
     * Gets the byte length of a DDO. It behaves differently from
     * getByteLength() as this method gets the value from cached
     * instance variable, which can be useful in intermediate states
     * while the cache sync occurs later. In all other cases, this
     * function could return the same value as getByteLength.
     * @return Input byte length of DDO.
     */
    public long getByteLengthIn() {
        return m_val.getByteLengthIn(1);
    }    
    
    /*
     * Sets the byte length of a DDO as a cache
     */
    public void setByteLengthIn(long length) {
        // The stream constructor and setAttrs store lengths directly on the holder through the
        // same holder method.
        m_val.setByteLengthIn(length);
    }
    
    public boolean getByteOrder() {
        return m_val.getByteOrder();
    }
    
    /**
     * Returns the input byte order stored through setByteOrderIn; setEndianIn maps little to true
     * and big to false before storing it.
     */
    public boolean getByteOrderIn() {
        return m_val.getByteOrderIn();
    }



    public void setByteOrderIn(boolean byteOrder) {
        m_val.setByteOrderIn(byteOrder);
    }

    /**
     * Replace m_val w/ a wrapper DicomExcpAttrValue with the specified raw data
     * @param rd
     * @param byteOrderLe
     */
    public void setRawData(byte[] rd, boolean byteOrderLe) {
        // An existing exception value simply takes the new bytes. Any other holder is first
        // wrapped in a DicomExcpAttrValue, which requires it to be a DicomBinAttrValue.
        if (m_val.m_val_type == ATTR_VAL_TYPE.EXCP) {
            m_val.m_dt_grp.setRawData(rd, byteOrderLe);
            return;
        } 

        // convert to an excp attr val first
        m_val = new DicomExcpAttrValue(((DicomBinAttrValue)m_val));
        m_val.m_dt_grp.setRawData(rd, byteOrderLe);
    }

    public DicomDt getValue() {
        // A null result is returned unchanged and only logged at FINEST together with the tag.
        DicomDt dtVal = m_val.m_dt_grp.getDtValue();
        if (dtVal == null) {
            s_log.finest(new Lazy<String>() {
                public String force() {
                    return
                        "null value found " + m_val.m_tag;
                }
                });
        }
        
        return dtVal;
    }

    public int getNumItems() { 
        return m_val.m_dt_grp.getNumItems(); 
    }

    public boolean validateVM() {
        // The dictionary lookup needs the tag, so a value without one is an internal error
        // (DicomAssertion 53599).
        if (m_val.m_tag == null) {
            throw new DicomAssertion(
                        "No tag in an attribute value, cannot check VM",
                        53599);
        }
        
        // The number of values counted by the group is checked against the dictionary's VM rule.
        int numVM = m_val.m_dt_grp.getVM();

        DicomDictAttr attr = DicomContext.getContext().getDictAttr(
                                                m_val.m_tag);
        // An attribute missing from the dictionary cannot be checked and passes with a warning. A
        // retired attribute whose entry has no VM passes only if it has at most one value.
        if (attr == null) {
            s_log.warning(new Lazy<String>(){
                public String force() {
                    return "null dictionary attr " + m_val; }
            });
            return true;
        } else {
            if (attr.isRetired() && (DicomUtil.nullOrEmpty(attr.getVM()))) {
                if (numVM > 1) {
                    s_log.warning("retired attribute has more than one child");
                    return false;
                }
                return true;
            } 
        }

        boolean pos = false;
        // The dictionary's VM text is parsed into a rule. An unparsable entry is reported through
        // handleRuntimeException with error 53123, and the check fails.
        try {
            DicomAttrVM vm = DicomAttrVM.createVM(attr.getVM());
            pos = vm.isValid(numVM);
        } catch (DicomException e) {
            DicomException.handleRuntimeException(
                        "Invalid dictionary entry, VM not valid",
                        e, 53123, s_log);
            return false;
        }

        if (pos) {
            return true;
        }

        // A failed check is logged at INFO with the tag, the value count and the allowed VM, and
        // returns false rather than throwing.
        final int finalNumVM = numVM;
        s_log.info(new Lazy<String>(){
            public String force() {
                return "Value multiplicity validatation failed for " +
                    m_val.m_tag + ", number of value " + finalNumVM +
                    " vm allowed " + attr.getVM(); }
        });

        return false;
    }

    public String toString() {
        return m_val.toString();
    }

    //Checker for all tags that use the variable length standard
    private static boolean checkVarLenPixelData(DicomInputStream in, DicomAttrTag tg) throws DicomException {
        //Always Variable Length
        if (tg.equals(DicomAttrTag.PIXEL_DATA))
            return true;

        // The pixel data tag is always accepted as variable length. For data type 13, a warning is
        // logged when the transfer syntax's compression codec is not in varLenSet, and the case is
        // then reported through handleException with error 53452 whether or not the codec is
        // listed. All other types return false.
        boolean pos = false;
        switch (tg.getDataType()) {
            case 13:
                int transfer_syn = in.getDicomObj().getTransferSyntaxUID().getCompressionCodec();
                if (!varLenSet.contains(transfer_syn)) {
                    s_log.warning("variable length attributes are not supported by the given transfer syntax");
                }
                
                pos = true;
                break;
         }
 
        if (pos) {
            DicomException.handleException(
                "Detected variable length attribute that is not SQ, UN, or pixel data", 
                    53452, s_log);
        }
        return pos;
    }

    //******************** writing routines ***********************//

    /**
     * write out element 
     * @param pw
     * @throws DicomException
     */
    public void writeXML(final DicomPrintWriter pw) throws DicomException {
        // Structure attributes produce no XML element; all others are written by the holder.
        assert(m_val.m_tag != null);

        if (m_val.m_tag.isStructureAttr()) {
            return;
        }

        s_log.finest(new Lazy<String>(){
            public String force() {
                return "to write xml element " + m_val.m_tag + " by val " + m_val + " of type " + m_val.m_val_type;
            }
        });

        m_val.writeXML(pw);
    }

    /**
     * write attribute value
     * @param out
     * @throws DicomException
     */
    public long write(DicomOutputStream out) throws DicomException {
        // The holder is turned into an output value before anything is written, and the change
        // persists after this call, which is what lets syncToOutputStream cast it later.
        if (m_val.m_val_type != ATTR_VAL_TYPE.OUT) {
            m_val = new DicomOutAttrValue(m_val);
        } 

        long startP = 0; 
        try {
            // startP is taken before the tag is written, so the returned count covers the tag, the
            // VR and length header, and the value bytes.
            startP = out.getFilePointer();
            m_val.m_tag.write(out);
            boolean skippedAttr = m_val.isSkippedAttr();

            int dataType = m_val.m_dt_grp.getDataType();
            // Data type 19 is the one treated as a sequence here. It is written with the
            // undefined-length marker unless it is a skipped attribute or SQ_WRITE_LEN is set.
            boolean isSeq = dataType == 19;

            // sequences are written with undefined length
            // unless SQ_WRITE_LEN is set
            boolean noWriteLen = false;
            if (isSeq && (!skippedAttr) && (!SQ_WRITE_LEN)) {
                noWriteLen = true;
            }
            // Compressed image data is also always written with an undefined length.
            boolean compressedImgTag = m_val.isCompressedImg(out);
            boolean varLenFlag = noWriteLen ||
                                 compressedImgTag;

            long curLen = VAR_LEN_INDICATOR;
            // For a defined length the holder computes the output size, and an odd size is rounded
            // up by one padding byte: 7 becomes 8, while 8 stays 8. If calcOutputLen itself
            // returns the undefined marker, that value is left unpadded.
            if (!varLenFlag) {
                // need to get binary length
                curLen = m_val.calcOutputLen(out);

                if (curLen != VAR_LEN_INDICATOR) {
                    // include padding in the length for start to end
                    if ((curLen & 0x01) == 1) {
                        curLen++;
                    }
                }
            }

            // lengthP is the file position of the length field. shortLen is true when that field
            // took exactly 2 bytes, the short explicit-VR form, and both are passed to the
            // holder's write with the decisions made above.
            long lengthP = writeVRnLen(out, curLen, varLenFlag, dataType);

            boolean shortLen = (out.getFilePointer() - lengthP) == 2;

            ((DicomOutAttrValue)m_val).write(out, curLen, dataType, varLenFlag,
                                   skippedAttr, lengthP, shortLen);

            return out.getFilePointer() - startP;
        } catch (IOException e) {
            final DicomAttrTag tag_f = m_val.m_tag;
            s_log.log(Level.SEVERE, new Lazy<String>() {
                public String force() {
                    return "write binary value failed for tag [" + tag_f + "]";
                }
            }, e);
            throw new DicomException("IO write error", e,
                                     53902);
        }
    }
    
    /**
     * Requires the holder to already be a DicomOutAttrValue, which write ensures. newVal's
     * holder is passed to the output holder's sync, and IO errors become DicomException 53902.
     */
    public void syncToOutputStream(DicomOutputStream out, 
                                   DicomAttrValue newVal) throws DicomException {
        try {
            ((DicomOutAttrValue)m_val).sync(out, newVal.m_val);
        } catch (IOException e) {
            throw new DicomException("IO write error", e,
                                     53902);
        }
    }

    /**
     * Takes its arguments in the reverse order of the holder's getTagFieldStringValue(itemNum,
     * tf).
     */
    public String getTagFieldStringValue(TAG_FIELD tf, int itemNum) {
        return m_val.getTagFieldStringValue(itemNum, tf);
    }
       

    /**
     * Leaves m_val null; only shallowCopy uses it, and it fills the holder right away.
     */
    private DicomAttrValue() {}

    /**
     * Kinds stored in the holder's m_val_type. setRawData, setCause and write test them to decide
     * whether the holder must be replaced.
     */
    enum ATTR_VAL_TYPE {BASE, BIN, SKIP, PIXEL, OUT, EXCP};

    // set the cause by the caller
    // if an exception occurred outside of construction
    private void setCause(Throwable t) {
        // Follows the same rule as setRawData: an exception value stores the cause directly, and
        // any other holder, which must be a DicomBinAttrValue, is wrapped first.
        if (m_val.m_val_type == ATTR_VAL_TYPE.EXCP) {
            m_val.m_dt_grp.setCause(t);
            return;
        }
        
        m_val = new DicomExcpAttrValue(((DicomBinAttrValue)m_val));
        m_val.m_dt_grp.setCause(t);
    }

    /** Constant used to indicate a variable length is unknown */
    public static final long VAR_LEN_INDICATOR = 0xFFFFFFFFL;

    // compression codecs that support variable length attributes
    private static final TreeSet<Integer> varLenSet = new TreeSet<Integer>();

    static {
        // Codec numbers compared with the transfer syntax's getCompressionCodec in
        // checkVarLenPixelData; contains on this TreeSet matches by integer value.
        varLenSet.add(3001);
        varLenSet.add(3002);
        varLenSet.add(3003);
        varLenSet.add(3004);
        varLenSet.add(3200);
        varLenSet.add(3005);
        varLenSet.add(3006);
        varLenSet.add(3007);
        varLenSet.add(3008);
        varLenSet.add(3100);
    }


    /**
     * Raw data takes precedence and builds an exception value, after asserting that the value is
     * neither truncated nor nil. Next, an image tag builds a pixel value, then truncated builds a
     * skip value, and otherwise a binary value is built. xsi_nil is used only in the assertion.
     */
    private void createAttrValue(boolean rawDataFound,
                            boolean truncated,
                            boolean xsi_nil,
                            final DicomAttrTag tag, boolean byteOrder,
                            byte[] raw_data, Throwable t, long length) {

        if (rawDataFound) {
            assert(!truncated && !xsi_nil);
            createExcpAttrValue(tag, raw_data, byteOrder, t, length);
            return;
        }
        if (tag.isImgTag()) {
            createPixelAttrValue(tag, length);
        } else if (truncated) {
            createSkipAttrValue(tag, length);
        } else {
            createBinAttrValue(tag);
        }
    }

    private void createBaseAttrValue(int vr) {
        m_val = new DicomBaseAttrValue(vr);        
    }

    /**
     * The cause, which may be null, is recorded before the raw bytes and the byte order are
     * stored.
     */
    private void createExcpAttrValue(DicomAttrTag tag, byte []raw_data,
                            boolean byteOrder, Throwable t, long length) {
        m_val = new DicomExcpAttrValue(tag, length);
        m_val.m_dt_grp.setCause(t);
        m_val.setRawData(raw_data, byteOrder);
    }

    private void createPixelAttrValue(DicomAttrTag tag, long length) {
        m_val = new DicomPixelAttrValue(tag, length);
    }

    private void createSkipAttrValue(DicomAttrTag tag, long length) {
        m_val = new DicomSkipAttrValue(tag, length);
    }

    private void createBinAttrValue(DicomAttrTag tag) {
        m_val = new DicomBinAttrValue(tag);
    }

    /**
     * An offset or length of -1 means not given and leaves the holder's value untouched; a null
     * endian is likewise ignored.
     */
    private void setAttrs(long offset, long length, String endian) {
        if (offset != -1) {
            m_val.setByteOffsetIn(offset);
        } 
        if (length != -1) {
            m_val.setByteLengthIn(length);
        } 

        setEndianIn(endian);
    }

    /**
     * Only the exact strings little and big are accepted, mapped to byte order true and false; any
     * other text aborts with DicomAssertion 53599.
     */
    private void setEndianIn(String endian) {
        if (endian == null) return;

        boolean lit = false;
        if ("little".equals(endian)) {
            lit = true;
        } else if (!"big".equals(endian)) {
            throw new DicomAssertion(
                "Unknown endianness value for OW type, invalid input " +
                "XML document", 53599);
        }

        m_val.setByteOrderIn(lit);
    }

    private void readVRnLength(DicomInputStream in,
                               ObjectRef<DicomAttrTag> tg_ref,
                               ObjectRef<Long> len_ref)
        throws DicomException, IOException {
        // The length starts at -1, so a failure before the length is read leaves no stale value in
        // the box.
        len_ref.set(-1L);

        String vr_in_file = null;
        int vr_type = tg_ref.get().getDataType();

        // explicit VR encoding
        if (in.getVRType() == 1) {
            // For VR type 1 the two-character VR is read from the stream and compared with the
            // tag's data type.
            vr_in_file = in.readStringDefault(2);
            if (vr_type != DicomDt.lookupDt(vr_in_file)) {
                final String vr_in_file_f = vr_in_file;
                final int vr_type_f = vr_type;
                s_log.finest(new Lazy<String>() {
                        public String force() {
                            return "VR in file:(" + vr_in_file_f + ")" +
                                "VR in dict (" + DicomDt.lookupVR(vr_type_f)
                                    + ")";
                        }
                });

                // A mismatch is reported through handleException with error 53440 unless the tag's
                // type is 25. In both cases the tag is then rebuilt with the file's VR, so the
                // header layout chosen below follows the file's VR.
                if (vr_type != 25) {
                    s_log.fine(new Lazy<String>() {
                            public String force() {
                                return "Mismatching VR: in file:("
                                    + vr_in_file_f +
                                    ")" + "in dict (" +
                                    DicomDt.lookupVR(vr_type_f) + ")";
                            }
                    });
                    DicomException.handleException(
                        "Mismatching VR definition",
                        53440, s_log);
                } 
                
                //Alters the VR to fit the VR in the input stream
                tg_ref.set(alterVR(tg_ref.get(), vr_in_file));
                vr_type = tg_ref.get().getDataType();
            }

            // For data types 13, 14, 15, 19, 25 and 27, two bytes are skipped and a 4-byte
            // unsigned length follows; all other types carry a 2-byte unsigned length. Without an
            // explicit VR the length is always a 4-byte unsigned int.
            switch(vr_type) {
            case 13:
            case 14:
            case 15:
            case 19:
            case 27:
            case 25:
                in.skip(2);
                len_ref.set(in.readUnsignedInt());
                break;
            default:
                len_ref.set((long) in.readUnsignedShort());
            }
        } else {
            len_ref.set(in.readUnsignedInt());
        }

        //Private attribute definer tags are read as LO
        if (tg_ref.get().isPrvAttrDefinerTag()
                && (tg_ref.get().getDataType() == 25)) { 
            // A private definer tag whose type is still 25 after reading is switched to VR LO.
            tg_ref.set(alterVR(tg_ref.get(), "LO"));
            return;
        }
    }

    private long writeVRnLen(DicomOutputStream out, long len, boolean varLenFlag, int vr_number) throws DicomException, IOException {
        // Mirrors readVRnLength. For VR type 1 it writes the VR name, then either two zero bytes
        // and a 4-byte length for types 13, 14, 15, 19, 25 and 27, or a 2-byte length for all
        // others; without an explicit VR only a 4-byte length is written. lengthP is the file
        // position just before the length field.
        long lengthP = -1;
        // explicit VR encoding
        if (out.getVRType() == 1) {
            out.writeStringDefault(DicomDt.lookupVR(vr_number));
            switch(vr_number) {
            case 13:
            case 14:
            case 15:
            case 19:
            case 27:
            case 25:
                out.writeShort((short)0);
                lengthP = out.getFilePointer();
                if (varLenFlag) {
                    out.writeUnsignedInt(VAR_LEN_INDICATOR);
                } else {
                    out.writeUnsignedInt(len);
                }

                break;
            default:
                // The 2-byte form rejects any defined length above 57855 with DicomException 53406
                // before the length field is written.
                if (len != VAR_LEN_INDICATOR &&
                    len > 57855) {
                    throw new DicomException(
                        "Attribute larger than allowed size",
                        53406);
                }
                lengthP = out.getFilePointer();
                out.writeUnsignedShort((int)len);
            }
        } else {
            lengthP = out.getFilePointer();
            // When the undefined-length flag is set, VAR_LEN_INDICATOR is written in place of len.
            if (varLenFlag) {
                out.writeUnsignedInt(VAR_LEN_INDICATOR);
            } else {
                out.writeUnsignedInt(len);
            }
        }

        return lengthP;
    }
   
    /**
     * Given a tag and a vr, check to make sure that the vr in the tag matches
     * the vr passed in.  If not, reconstruct the tag make sure that they match.
    */
    private static DicomAttrTag alterVR(DicomAttrTag curTag, String vr) throws DicomException {
        // checkVR decides whether the tag already has this VR. If it does, the same tag is
        // returned; otherwise a new UserAttrTag is built from curTag with the VR set.
        if (!curTag.checkVR(vr)) {
            UserAttrTag tagWithCorrVR = new UserAttrTag(curTag);
            tagWithCorrVR.setVR(vr);
            final String vr_f = vr;
            final DicomAttrTag curTag_f = curTag;
            s_log.finest(new Lazy<String>() {
                        public String force() {
                            return "new VR <" + vr_f + "> for tag " + curTag_f;
                        } 
                });
            return tagWithCorrVR;
        }
        
        return curTag;
    }
}
