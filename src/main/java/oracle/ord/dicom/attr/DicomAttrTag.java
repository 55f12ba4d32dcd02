package oracle.ord.dicom.attr;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;
import oracle.ord.dicom.util.DicomUtil;

abstract public class DicomAttrTag implements Comparable<DicomAttrTag>
{

    public final static DicomAttrTag HEADER_LENGTH = DicomAttrTagFactory
            .createStdAttrTag( "00020000");

    public final static DicomAttrTag DICOM_FILE_META_INFO_VER = DicomAttrTagFactory
            .createStdAttrTag( "00020001");

    public final static DicomAttrTag SOP_CLASS_UID = DicomAttrTagFactory
            .createStdAttrTag( "00080016");

    public final static DicomAttrTag MEDIA_STORAGE_SOP_CLASS_UID = DicomAttrTagFactory
            .createStdAttrTag( "00020002");

    public final static DicomAttrTag SOP_INSTANCE_UID = DicomAttrTagFactory
            .createStdAttrTag( "00080018");

    public final static DicomAttrTag MEDIA_STORAGE_SOP_INSTANCE_UID = DicomAttrTagFactory
            .createStdAttrTag( "00020003");

    public final static DicomAttrTag TRANSFER_SYNTAX_UID = DicomAttrTagFactory
            .createStdAttrTag( "00020010");

    public final static DicomAttrTag STUDY_INSTANCE_UID = DicomAttrTagFactory
            .createStdAttrTag( "0020000D");

    public final static DicomAttrTag SERIES_INSTANCE_UID = DicomAttrTagFactory
            .createStdAttrTag( "0020000E");

    public final static DicomAttrTag SPECIFIC_CHARACTER_SET = DicomAttrTagFactory
            .createStdAttrTag( "00080005");

    public final static DicomAttrTag MODALITY = DicomAttrTagFactory
            .createStdAttrTag( "00080060");

    public final static DicomAttrTag MANUFACTURER = DicomAttrTagFactory
            .createStdAttrTag( "00080070");

    // used for multi-frame image;
    public final static DicomAttrTag FRAME_LATERALITY = DicomAttrTagFactory
            .createStdAttrTag( "00209072");

    // used in image processing.
    public final static DicomAttrTag SAMPLES_PER_PIXEL = DicomAttrTagFactory
            .createStdAttrTag( "00280002");

    public final static DicomAttrTag PHOTOMETRIC_INTERPRETATION = DicomAttrTagFactory
            .createStdAttrTag( "00280004");

    public final static DicomAttrTag PLANAR_CONFIGURATION = DicomAttrTagFactory
            .createStdAttrTag( "00280006");

    public final static DicomAttrTag NUMBER_OF_FRAMES = DicomAttrTagFactory
            .createStdAttrTag( "00280008");

    public final static DicomAttrTag FRAME_INCREMENT_POINTER = DicomAttrTagFactory
            .createStdAttrTag( "00280009");

    public final static DicomAttrTag FRAME_DIMENSION_POINTER = DicomAttrTagFactory
            .createStdAttrTag( "0028000A");

    public final static DicomAttrTag ROWS = DicomAttrTagFactory
            .createStdAttrTag( "00280010");

    public final static DicomAttrTag COLUMNS = DicomAttrTagFactory
            .createStdAttrTag( "00280011");

    public final static DicomAttrTag PLANES = DicomAttrTagFactory
            .createStdAttrTag( "00280012");

    public final static DicomAttrTag PIXEL_ASPECT_RATIO = DicomAttrTagFactory
            .createStdAttrTag( "00280034");

    public final static DicomAttrTag BITS_ALLOCATED = DicomAttrTagFactory
            .createStdAttrTag( "00280100");

    public final static DicomAttrTag BITS_STORED = DicomAttrTagFactory
            .createStdAttrTag( "00280101");

    public final static DicomAttrTag HIGH_BIT = DicomAttrTagFactory
            .createStdAttrTag( "00280102");

    public final static DicomAttrTag PIXEL_REPRESENTATION = DicomAttrTagFactory
            .createStdAttrTag( "00280103");

    public final static DicomAttrTag SMALLEST_PIXEL_VALUE = DicomAttrTagFactory
            .createStdAttrTag( "00280106");

    public final static DicomAttrTag LARGEST_PIXEL_VALUE = DicomAttrTagFactory
            .createStdAttrTag( "00280107");

    public final static DicomAttrTag SMALLEST_PIXEL_VALUE_IN_SERIES = DicomAttrTagFactory
            .createStdAttrTag( "00280108");

    public final static DicomAttrTag LARGEST_PIXEL_VALUE_IN_SERIES = DicomAttrTagFactory
            .createStdAttrTag( "00280109");

    public final static DicomAttrTag SMALLEST_PIXEL_VALUE_IN_PLANE = DicomAttrTagFactory
            .createStdAttrTag( "00280110");

    public final static DicomAttrTag LARGEST_PIXEL_VALUE_IN_PLANE = DicomAttrTagFactory
            .createStdAttrTag( "00280111");

    public final static DicomAttrTag PIXEL_PADDING_VALUE = DicomAttrTagFactory
            .createStdAttrTag( "00280120");

    public final static DicomAttrTag WINDOW_CENTER = DicomAttrTagFactory
            .createStdAttrTag( "00281050");

    public final static DicomAttrTag WINDOW_WIDTH = DicomAttrTagFactory
            .createStdAttrTag( "00281051");

    public final static DicomAttrTag RESCALE_INTERCEPT = DicomAttrTagFactory
            .createStdAttrTag( "00281052");

    public final static DicomAttrTag RESCALE_SLOPE = DicomAttrTagFactory
            .createStdAttrTag( "00281053");

    public final static DicomAttrTag RESCALE_TYPE = DicomAttrTagFactory
            .createStdAttrTag( "00281054");

    public final static DicomAttrTag  RED_PALETTE_COLOR_LUT_DESCRIPTOR= DicomAttrTagFactory
            .createStdAttrTag( "00281101");

    public final static DicomAttrTag  GREEN_PALETTE_COLOR_LUT_DESCRIPTOR= DicomAttrTagFactory
            .createStdAttrTag( "00281102");

    public final static DicomAttrTag  BLUE_PALETTE_COLOR_LUT_DESCRIPTOR = DicomAttrTagFactory
            .createStdAttrTag( "00281103");

    public final static DicomAttrTag  RED_PALETTE_COLOR_LUT_DATA = DicomAttrTagFactory
            .createStdAttrTag( "00281201");

    public final static DicomAttrTag  GREEN_PALETTE_COLOR_LUT_DATA = DicomAttrTagFactory
            .createStdAttrTag( "00281202");

    public final static DicomAttrTag  BLUE_PALETTE_COLOR_LUT_DATA = DicomAttrTagFactory
            .createStdAttrTag( "00281203");

    public final static DicomAttrTag LOSSY_IMAGE_COMPRESSION = DicomAttrTagFactory
            .createStdAttrTag( "00282110");

    public final static DicomAttrTag LOSSY_IMAGE_COMPRESSION_RATIO = DicomAttrTagFactory
            .createStdAttrTag( "00282112");

    public final static DicomAttrTag LOSSY_IMAGE_COMPRESSION_METHOD = DicomAttrTagFactory
            .createStdAttrTag( "00282114");

    //tags are defined for the retrieve of pixel data -- display routine
    public final static DicomAttrTag MODALITY_LUT_SQUENCE = DicomAttrTagFactory
            .createStdAttrTag( "00283000");

    public final static DicomAttrTag LUT_DESCRIPTOR =DicomAttrTagFactory
            .createStdAttrTag( "00283002");

    public final static DicomAttrTag MODALITY_LUT_TYPE = DicomAttrTagFactory
            .createStdAttrTag( "00283004");

    public final static DicomAttrTag LUT_DATA = DicomAttrTagFactory
            .createStdAttrTag( "00283006");

    public final static DicomAttrTag VOL_LUT_SEQUENCE = DicomAttrTagFactory
            .createStdAttrTag( "00283010");

    public final static DicomAttrTag SOFTCOPY_VOL_LUT_SEQUENCE = DicomAttrTagFactory
            .createStdAttrTag( "00283110");

    public final static DicomAttrTag REPRESENTATIVE_FRAME_NUMBER = DicomAttrTagFactory
            .createStdAttrTag( "00286010");
    public final static DicomAttrTag FRAME_NUMBER_OF_INTEREST = DicomAttrTagFactory
            .createStdAttrTag( "00286020");

    public final static DicomAttrTag PIXEL_MEASURES_SEQUENCE = DicomAttrTagFactory
            .createStdAttrTag( "00289110");

    public final static DicomAttrTag PIXEL_VALUE_XFORM_SEQUENECE =  DicomAttrTagFactory
            .createStdAttrTag( "00289145");
    //end

    public final static DicomAttrTag DATA_REPRESENTATION = DicomAttrTagFactory
            .createStdAttrTag( "00289108");

    public final static DicomAttrTag PIXEL_DATA = DicomAttrTagFactory
            .createStdAttrTag( "7FE00010");

    public final static DicomAttrTag ITEM = DicomAttrTagFactory
            .createStdAttrTag( "FFFEE000");

    public final static DicomAttrTag ITEM_DELIM = DicomAttrTagFactory
            .createStdAttrTag( "FFFEE00D");

    public final static DicomAttrTag SQ_DELIM = DicomAttrTagFactory
            .createStdAttrTag( "FFFEE0DD");

    public final static DicomAttrTag NULL_LENGTH = DicomAttrTagFactory
            .createStdAttrTag( "00000000");

    public final static DicomAttrTag BEGIN_META = DicomAttrTagFactory
            .createStdAttrTag( "00080000");

    public final static DicomAttrTag END_FILE_DESC = DicomAttrTagFactory
            .createDicomAttrTag( "00030000", "");

    public final static DicomAttrTag END_CODING_DEF = DicomAttrTagFactory
            .createStdAttrTag( "00080006");

    /**
     * Attribute tag to hold the locator for macro.
     */
    public final static DicomAttrTag MACRO_ATTR_TAG = DicomAttrTagFactory
            .createDicomAttrTag( "FFFF1001", "ORACLE");

    /**
     * Attribute tag used in ordimage parsing routines to store all unknow
     * tmp attributes.
     */
    public final static DicomAttrTag UNKNOWN_ATTR_TAG = DicomAttrTagFactory
            .createDicomAttrTag( "FFFF1002", "ORACLE");

    long m_tag_num = -1;

    int m_grp_num = -1;

    int m_elem_num = -1;

    int m_type = 0;

    DicomDictAttr m_dict_attr = null;

    private static Logger s_log = Logger.getLogger(DicomAttrTag.class.getName());

    private String m_string_val = null; // for cache, do not use DicomUtil.toHex toString() on tags directly.

    private String m_hex_val = null; // for cache, do not use DicomUtil.toHex toHex() on tags directly.

    public final int hashCode()
    {
        return (int)m_tag_num;
    }

    /**
     * checks if the data type of this <code>DicomAttrTag</code> is a
     * container type.
     */
    public boolean isContainerType()
    {
        if (m_dict_attr == null)
            init();
        return (m_type == 19);
    }

    public int getGroupNum()
    {
        return m_grp_num;
    }

    public int getElemNum()
    {
        return m_elem_num;
    }

    /**
     * Return a DicomAttrTag unwrapped for use in APIs like
     * DicomDataSet.get(DicomAttrTag). If this is a DicomAttrTagWrapper, then
     * return the DicomAttrTag it contains. Else return this.
     * 
     */
    public DicomAttrTag getStaticTag()
    {
        return this;
    }

    public int getDataType()
    {
        if (m_dict_attr == null)
            init();
        return m_type;
    }

    public boolean checkVR(String s)
    {
        if( m_dict_attr == null )
		{
			init();
		}
        int vr;
		try
		{
			vr = DicomDt.lookupDt(s);
		} 
		catch (DicomException e)
		{
			return false;
		}
		return m_type == vr;
    }

    /**
     * invalidates cached copies of the output of toString() and getAttrTagInHex()
     */
    void invalidateInternalStringCaches()
    {
        m_string_val = null;
        m_hex_val = null;
    }


    /**
     * Return the hex string form of the attribute tag, eg, "00080005" Returned string is cached.
     */
    public final String getAttrTagInHex()
    {
        if (m_hex_val == null)
            m_hex_val = getAttrTagInHexInternal();
        return m_hex_val;
    }

    /**
     * Return the hex string form of the attribute tag, eg, "00080005", in uncached form
     */
    String getAttrTagInHexInternal()
    {
        return DicomUtil.toHex4(m_grp_num) + DicomUtil.toHex4(m_elem_num);
    }

    public String getAttrName()
    {
        if (m_dict_attr == null)
            init();
        return m_dict_attr.getName();
    }

    public static boolean isStandardAttr( String hexAttr )
    {
        try
        {
            return isStdAttrTag( Long.parseLong( hexAttr, 16 ));
        }
        catch(DicomRuntimeException e)
        {
            // long shold define more than 8 digits.. In such case, it should report undefined attribute
            return false;
        }
        catch(NumberFormatException e)
        {
            // not a valid hex tag
            return false;
        }
    }

    public boolean isPrivateDefinerTag()
    {
        return false;
    }

    public boolean isDefined()
    {
        if (m_dict_attr == null)
            init();
        return !m_dict_attr.isUndefined();
    }

    public boolean isImgTag()
    {
        return m_tag_num == 0x7FE00010;
    }

    public boolean isMagicTag()
    {
        return false;
    }

    public boolean isStructureAttr()
    {
        if (m_elem_num == 0)
            return true;

        // Check for DICOM structural meta-data items : DELIMITER_ITEM,
        // SEQUENCE_DELIMITIER, and ITEM_TERMINATOR
        if (m_tag_num == 0xFFFEE000L || m_tag_num == 0xFFFEE0DDL
                || m_tag_num == 0xFFFEE00DL)
            return true;

        return false;
    }

    public boolean isComposite( boolean checkVM, boolean assertDataType )
    {
        if (m_dict_attr == null)
            init();

        if (m_type == 13 || m_type == 14 ||
                m_type == 15 || m_type == 19 ||
                m_type == 25 )
            return true;

        if (m_type == 0)
            throw new DicomAssertion("Invalid data type, wrong code path.",
                53599);

        if (checkVM == true)
        {
            DicomAttrVM vm = null;
            try
            {
                String strVM = m_dict_attr.getVM();
                vm = DicomAttrVM.createVM(strVM);
            }
            catch (DicomException exp)
            {
                throw new DicomAssertion("Invalid VM string in dictionary",
                        exp, 53599);
            }
            if (vm.isVector())
                return true;
            return false;
        }

        return false;
    }

    public boolean isWildCard()
    {
        return false;
    }

    public boolean isPrvAttrDefinerTag()
    {
        if (m_dict_attr == null)
            init();
        return m_dict_attr == DicomDictAttr.PRV_DEF;
    }

    public boolean isGroupLengthAttr()
    {
        return m_elem_num == 0;
    }

    public void write( DicomOutputStream out ) throws DicomException
    {
        try
        {
            out.writeUnsignedShort(m_grp_num);
            out.writeUnsignedShort(m_elem_num);
        }
        catch(IOException e)
        {
            throw new DicomException("fail to write attribute tag", 
                    53902);
        }
    }

    public UserAttrTag.TAG_FIELD getField()
    {
        return UserAttrTag.TAG_FIELD.NONE;
    }

    public int getItemNum()
    {
        return 1;
    }

    /**
     * Return the name of the definer, or empty (not null) if none. For dynamic
     * tags (eg ":LUT,2:Acme:0015,0006"), returns the string "Acme:0015" and
     * expects caller to validate that definer.
     */
    public abstract String getDefinerName();

    abstract public int compareTo( DicomAttrTag oth );

    public int compareTo( long oth )
    {
        if (m_tag_num == oth) return 0;
        else return (m_tag_num > oth) ? 1 : -1;
    }

    public boolean equals( Object obj )
    {
        DicomAttrTag other = (DicomAttrTag)obj;
        if (other.isStaticTag())
            return m_elem_num == other.m_elem_num
            && m_grp_num == other.m_grp_num
            && getDefinerName().equals(other.getDefinerName());
        else
            return other.equals(this);
    }

    /**
     * Return true iff this attr tag covers the given static instance tag.
     */
    public boolean covers( DicomAttrTag other )
    {
        if (other.isStaticTag())
        {
            // Static tags cover only themselves.
            return equals(other);
        }
        else
        {
            if (!equals(other.getStaticTag()))
                return false;

            if (other.isWildCard())
                return false;

            if (((UserAttrTag)other).getItemNum() != 1)
                return false;

            return true;
        }
    }

    public final String toString()
    {
        if (m_string_val == null)
            m_string_val = toStringInternal();
        return m_string_val;
    }

    /**
     * get the string of attr tag. returns the hex representation of the tag
     */
    String toStringInternal()
    {
        return getAttrTagInHex();
    }

    public boolean canCastToString()
    {
        if (m_dict_attr == null)
            init();
        if (m_type == 19 || m_type == 25 ||
            m_type == 14 || m_type == 15 ||
            m_type == 13)
            return false;

        //Check the type, in certain cases, custom tags will return the wrong
        //thing, so verify it won't be a secondary value of 0.
        if (m_type == 0)
            throw new DicomAssertion("Invalid data type, wrong code path.",
                53599);
        else
            return true;
    }

    public boolean isStaticTag()
    {
        return true;
    }

    public boolean isMacroTag()
    {
        return false;
    }

    public abstract boolean isStandardAttr();

    /**
     * verify if it has defined a definer
     * if it is is standard attr, just returns
     * otherwise, it will look up private definer from DicomAttrTag.. has to be PRV_DEF
     * if definer element has not been defined or it not given, exception will be thrown
     */
    abstract void verifyDefinerName( String definerName );

    /**
     * Verify if a DICOM attribute is a private (unpublished) attribute.
     * The lowest bit of a DICOM tag's group number is set to 1
     * for unpublished attributes.
     * @param    tagNum DICOM tag number.
     * @return        true if it's a standard attribute, false otherwise.
    **/
    static boolean isStdAttrTag( long tagNum )
    {
        return ((tagNum >> 16) & 1) == 0;
    }

    //-----------------------------------------end of package
    DicomAttrTag( Long tagNum )
    {
        m_tag_num = tagNum;
        m_grp_num = (int)(m_tag_num >> 16);
        m_elem_num = (int)(m_tag_num & 0xFFFF);
    }

    void init()
    {
        initDictAttr();
        initType();
    }

    private DicomAttrTag()
    {
    }

    /**
     * Give subclasses a chance to validate m_dict_attr
     */
    void verifyDictAttr()
    {
    }

    private void initDictAttr()
    {
        if (m_dict_attr != null)
            return;

        m_dict_attr = DicomContext.getContext().getDictAttr(
                getAttrTagInHex(), getDefinerName());
        if (m_dict_attr != null)
            return;

        if (m_elem_num == 0)
        {
            m_dict_attr = DicomDictAttr.GRP_LEN;
            return;
        }

        if (m_elem_num >= 0x10 && m_elem_num <= 0xFF && !isStandardAttr())
        {
            /*
             * Odd numbered groups greater than 8 are reserved for private data
             * sets.
             */
            m_dict_attr = DicomDictAttr.PRV_DEF;
            return;
        }

        m_dict_attr = DicomDictAttr.UNKNOWN;
        verifyDictAttr();
    }

    private void initType()
    {
        if (m_type != 0)
            return;

        m_type = m_dict_attr.getVR();
        if (m_type == -2)
        {
            m_type = 25;

            if (!m_dict_attr.isRetired())
            {
                /*
                 * Serious problem. The attribute has a NULL VR. This behavior
                 * is only allowed for retired attributes.
                 */
                s_log.warning("Found null VR attribute that is not retired.");
            }
            return;
        }

        if (m_type == 0)
        {
            m_type = 25;
            s_log.warning("found invalid attribute");
        }
    }

    /**
     * Ensure this tag, if dynamic, has a coresponding private definer in the path.
     * This is only used by the proxy logic, as a static attribute tag has
     * handled it internally.
     *
     * @param path - the path to add this to
     */
    public void addPrvDefiner2LocatorPathGroup( DicomLocatorPathGroup path )
    {
        DicomAttrTag privateDefiner = this.getPrivateDefinerTag();

        // If dynamic tag, add definer
        if (privateDefiner != null)
            if (!path.covers(privateDefiner))
                path.add(privateDefiner);
    }

    /**
     * get the PrivateDefinerTag of this DicomAttrTag; return null
     * if there is no PrivateDefinerTag for this object. Dynamic members should
     * implement this according to spec. This is only used by the proxy logic, as a
     * static attribute tag has handled it internally.
     * @return if exists, return the PrivateDefinerTag; otherwise return null
     */
    public abstract DicomAttrTag getPrivateDefinerTag();

}
