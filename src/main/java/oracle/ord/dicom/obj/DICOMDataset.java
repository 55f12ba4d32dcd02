/*
 * Extends DicomObj with map-based access to a dataset's attributes. It reads the first value of
 * each attribute keyed by hex tag, and writes values back from string maps or from nested lists of
 * maps for sequences. It can also serialise the dataset without its header into memory. A transfer
 * syntax UID given to a constructor is set on the object and also remembered in m_ts_uid, which
 * decides whether getAllMetadata parses the whole input or only the body. Start and end values
 * gathered by getAllMetadata are kept in m_aux_meta for getStartDate and getEndDate.
 */
package oracle.ord.dicom.obj;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.dt.DicomDtDA;
import oracle.ord.dicom.dt.DicomDtSQ;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.jai.io.ByteArraySeekableOutputStream;

/**
 * Class representing a dicom dataset. This class the means to retrieve all or
 * some of the metadata elements in a Dicom Dataset and it also provides methods
 * for fetching an internal dataset as byte stream with no dicom headers.
 */
public class DICOMDataset extends DicomObj {
    public static final String LE_TS_UID = "1.2.840.10008.1.2.1";

    public static final String DEFAULT_TS_UID = "1.2.840.10008.1.2.1";

    private static LazyLogger s_log = new LazyLogger(Logger
            .getLogger("oracle.ord.dicom.obj.DICOMDataset"));

    /**
     * Stays null when no syntax is given to a constructor; writeHeaderless with a syntax argument
     * also sets it.
     */
    private String m_ts_uid = null; // transfer syntax

    public static final String STUDY_DATE_TAG="00080020";
    public static final String STUDY_MODALITY_TAG="00080061";
    public static final String MODALITY_TAG="00080060";
    /**
     * Filled by getAllMetadata with tag_start and tag_end entries; it is null until that method
     * runs, so getStartDate and getEndDate must be called afterwards.
     */
    private Map<String,String> m_aux_meta=null;

    public DICOMDataset(DicomInputStream in) throws DicomException {
        super(in);
    }

    /**
     * Constructor for creating a new dataset with the given transfer syntax,
     * if one is provided.
     */
    public DICOMDataset(String xferSyn) throws DicomException {
        if (xferSyn != null) {
            this.setTSUid(xferSyn);
            this.m_ts_uid = xferSyn;
        }
    }

    /**
     * Constructor suitable for reading in an existing dicom file and then may
     * want to change the transfer syntax.
     */
    public DICOMDataset(DicomInputStream in, String xferSyn)
            throws DicomException {
        super(in);
        if (xferSyn != null) {
            this.setTSUid(xferSyn);
            this.m_ts_uid = xferSyn;
        }
    }

    public String getTransferSyntax() {
        return m_ts_uid;
    }

    /**
     * Parses the dataset and returns the first value of every attribute,
     * keyed by its tag in hex. For date attributes the start and end values
     * are also recorded and can be fetched with getStartDate and getEndDate.
     */
    public Map<String,String> getAllMetadata() throws  DicomException
    {
        Map<String, String> map = new TreeMap<String,String>();
        Map<String, String> auxMap = new TreeMap<String,String>();
        m_aux_meta=auxMap;
        String tag="",val="",tmp="",end="";

        // Without a remembered syntax the full input is parsed; otherwise earlier attributes are
        // cleared, group tracking is reset to 0, and only the body is parsed.
        if(m_ts_uid==null){
           parseInputStream();
        }else{
           removeAllAttr();
           m_prev_group_num=0;
           parseBody();
        }

        for (Iterator itc=m_attrs.keySet().iterator(); itc.hasNext();) {
            DicomAttrTag t = ((DicomAttrTag) itc.next());

            tag=t.getAttrTagInHex();
            tmp="";

            try {

              // Type code 5 is the one updateSingleTag pairs with DicomDtDA; two values give a
              // start and an end, and one value serves as both. For example, values "20200101" and
              // "20201231" give val "20200101", _start "20200101" and _end "20201231"; an empty
              // first value makes val take the end value.
              if(t.getDataType()==5)
              {
                 val="";
                 tmp="";
                 end="";
                 if(m_attrs.get(t).getNumItems()==2)
                 {
                    tmp=m_attrs.get(t).getStringValue(1);
                    end=m_attrs.get(t).getStringValue(2);
                 }else if(m_attrs.get(t).getNumItems()>0){
                    tmp=m_attrs.get(t).getStringValue(1);
                    end=tmp;
                 }
                 if(tmp.length()>0)
                    val=tmp;
                 else
                    val=end;

                 String tag1=tag+"_start";
                 String tag2=tag+"_end";

                 m_aux_meta.put(tag1,tmp);
                 m_aux_meta.put(tag2,end);
              }
              else
                  val = m_attrs.get(t).getStringValue(1);
             } catch (java.lang.Throwable e) {
               // Any failure while reading a value records an empty string for that tag instead of
               // aborting the whole scan.
               val="";
             }

            map.put(tag, val);
        }

        return map;
    }
    
    public String getStartDate(String tag) {
       return m_aux_meta.get(tag+"_start");
   }

    public String getEndDate(String tag) {
       return m_aux_meta.get(tag+"_end");
    }

    /**
     * Updates only the tags that already exist in the dataset.
     */
    public void updateMetadata(Map<String, String> metadata)
            throws DicomException {
        updateMetadata(metadata, false);
    }

    /**
     * Caller cares if caller has a situation in which new tags may need to be
     * created. if {@code createTags} is false, this is the same as the
     * single-argument method above
     */
    public void updateMetadata(Map<String, String> metadata, boolean createTags)
            throws DicomException {
        // Keys must be tag strings that DicomAttrTagFactory.createStdAttrTag accepts; without
        // createTags, tags absent from the dataset are skipped silently.
        for (Iterator<String> itc = metadata.keySet().iterator(); itc.hasNext();) {
            String tag = ((String)itc.next());
            String tagval = metadata.get(tag);

            DicomAttrTag dicomTag = DicomAttrTagFactory.createStdAttrTag(tag);
            if (createTags || m_attrs.containsKey(dicomTag)) {
                updateSingleTag(dicomTag, tagval);
            }
        }
    }

    private void updateSingleTag(DicomAttrTag dicomTag, String tagval)
            throws DicomException {
        // The old value comes from the first string value, then falls back to toString and then to
        // an empty string, so an unreadable attribute compares as empty.
        String oldval = "";
        try {
            oldval = m_attrs.get(dicomTag).getStringValue(1);
        } catch (Throwable t) {
            try {
                oldval = m_attrs.get(dicomTag).toString();
            } catch (Throwable t2) {
                oldval = "";
            }
        }
        // Null or empty new values leave the attribute unchanged, so this path cannot clear a
        // value; equal values are also skipped, which avoids a needless replacement.
        if (tagval != null && tagval.length() > 0) {
            // does this tag have a different value?
            if (!tagval.equals(oldval)) {
                DicomAttrValue dav = new DicomAttrValue(dicomTag);
                // Type 5 values are wrapped in DicomDtDA; others are added as plain strings.
                if (dav.getDataType() == 5) {
                    dav.addChild(new DicomDtDA(tagval));
                } else {
                    dav.addChild(tagval);
                }
                addUnique(dav, true); // replace
            }
        }
    }


    public void updateMetadataSQ(Map<String, Object> metadata, boolean forceUpdate)
            throws DicomException {
        for (Iterator itc = metadata.keySet().iterator(); itc.hasNext();) {
            String tag = ((String)itc.next());
            DicomAttrTag dicomTag = DicomAttrTagFactory.createStdAttrTag(tag);
            // Values may be strings, which are handled as in updateMetadata, or lists of maps,
            // where each map becomes one sequence item; any other type raises DicomAssertion with
            // code 53599.
            if (forceUpdate || m_attrs.containsKey(dicomTag)) {
                Object upd=metadata.get(tag);

                if(upd instanceof String)
                   updateSingleTag(dicomTag, (String) upd);
                else if(upd instanceof List)
                   updateSQTag(dicomTag, (List<Map<String,Object>>) upd,this);
                else
                    throw new DicomAssertion("wrong type in metadata map", 53599);
            }
        }
    }

    private void updateSQTag(DicomAttrTag dicomTag,List<Map<String,Object>> metadata, DICOMDataset parent)
         throws DicomException {
        DicomAttrValue dav = new DicomAttrValue(dicomTag);
        DicomDtSQ items=new DicomDtSQ();

        Iterator<Map<String,Object>> isa=metadata.iterator();
        while(isa.hasNext()){
           // Each item is a fresh dataset with the same transfer syntax, filled with forceUpdate
           // true because it starts empty, so nested lists recurse into further sequences.
           DICOMDataset ds=new DICOMDataset(m_ts_uid);
           ds.updateMetadataSQ((Map<String,Object>)isa.next(), true);
           items.addNewItem(ds);
        }
        dav.addChild(items);
        // The whole sequence replaces any existing one; items are rebuilt from the maps rather
        // than merged.
        parent.addUnique(dav, true); // replace
    }

    /**
     * Write out the headerless dataset using the given transfer syntax.
     */
    private void writeHeaderless(DicomOutputStream os, String transferSyn)
            throws DicomException {
        // Sets the syntax on the object and in m_ts_uid before writing, so later getAllMetadata
        // calls parse only the body.
        this.setTSUid(transferSyn);
        this.m_ts_uid = transferSyn;
        writeHeaderless(os);
    }

    private void writeHeaderless(DicomOutputStream os)
            throws DicomException {
        try {
            m_os = os;
            // The stream is bound to this dataset first; a null transfer syntax then aborts with
            // DicomAssertion code 53599.
            m_os.setDicomObj(this);
            if (this.m_transfer_syntax_uid == null) {
                throw new DicomAssertion("found uninitialized TS UID",
                        53599);
            }

            // For this syntax UID the output is wrapped in a deflater stream, and the byte order,
            // VR type and character set below are applied to that wrapper.
            if ("1.2.840.10008.1.2.1.99".equals(this.m_transfer_syntax_uid.getAsString(0))) {
                m_os = DicomOutputStream.createDeflaterOutputStream(m_os);
            }

            m_os.setByteOrder(this.m_transfer_syntax_uid.getByteOrder());
            m_os.setVRType(this.m_transfer_syntax_uid.getVrType());

            /*
             * Once byte order of DicomOutputStream is set, get the
             * Specific Character Set attribute value and set the value for
             * DicomOutputStream.m_charset
             */
            if (this.contains(DicomAttrTag.SPECIFIC_CHARACTER_SET, true)) {
                DicomAttrValue attrValueBegin = this.getAttrValue(
                        DicomAttrTag.SPECIFIC_CHARACTER_SET, true);
                // A runtime failure while reading the character set is ignored, and the stream
                // keeps its previous charset.
                try {
                    String[] attValue = attrValueBegin.getStringArrayValue();
                    if (null != attValue)
                        this.m_os.setCharset(attValue);
                } catch (DicomRuntimeException dre) {
                }
            }

            // write out the dataset except for un material ie. meta info
            // and commands
            this.write(m_os, DicomAttrTag.BEGIN_META, null);

        } catch (IOException e1) {
            // Every IOException from the writes is reported with this message and code 53906.
            throw new DicomException(
                    "Cannot getFilePointer for the current stream", e1,
                    53906);
        }
    }

    /**
     * Returns the dataset, without header, as a stream of bytes.
     */
    public InputStream getDatasetStream() throws DicomException,
            IOException {
        // Writes into an in-memory buffer and returns a stream over a copy of the bytes;
        // writeHeaderless also leaves m_os pointing at the stream used here.
        ByteArrayOutputStream cbb = new ByteArrayOutputStream();
        ByteArraySeekableOutputStream cb = new ByteArraySeekableOutputStream(cbb);
        DicomOutputStream dos = new DicomOutputStream(cb);

        // write dataset, no header to outputstream
        writeHeaderless(dos);

        ByteArrayInputStream bis=new ByteArrayInputStream(cbb.toByteArray()); 
        return bis;
    }

}
