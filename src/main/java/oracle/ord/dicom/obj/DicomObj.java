package oracle.ord.dicom.obj;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.extb.DicomExtb;
import oracle.ord.dicom.img.DicomImageMetadataProvider;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.HashMap2;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.jai.io.BlobOutputStream;

/**
   A DICOM object: the data set of a DICOM stream together with its
   file meta information. It can be parsed from a DICOM input stream,
   written to an output stream or BLOB, and provides the image metadata
   needed to decode the pixel data.
 
   <p>A DicomObj is typically created from a DICOM stream. The stream is
   not parsed until the <code>parseInputStream</code> method is called.
 
   @see DicomAttrTag
   @see DicomAttrValue
   @see DicomDt
 *
 */
public class DicomObj extends DicomDataSet 
                      implements DicomImageMetadataProvider
{
  // uid of this object or NULL if not set
  private DicomDtUI m_sop_instance_uid = null;

  // transfer syntax UID
  protected DicomDtUI m_transfer_syntax_uid = null;

  // external blob
  private DicomExtb m_extb = null;


  // set by parse call
  private DicomInputStream m_is = null;
  // set by write call
  protected DicomOutputStream m_os = null;

  // long attributes: key is the attribute tag, values are its byte length
  // and byte offset in the stream
  private HashMap2<DicomAttrTag, Long, Long> m_long_attr_tab = null;
  // first attribute of each group: key is the attribute tag, values are its
  // byte length and byte offset in the stream
  private HashMap2<DicomAttrTag, Long, Long> m_attr_offset_tab = null;
  int m_prev_group_num = 0;

  Vector<Long> m_frame_offset_tab = null;

  // when set, the preamble and file meta information are not written
  private boolean m_headerless = false;

  private static LazyLogger s_log = 
   new LazyLogger(Logger.getLogger("oracle.ord.dicom.obj.DicomObj"));

  static final long VARIABLE_LENGTH_INDICATOR = 0x00000000FFFFFFFFL;

  private Blob my_blob;

  // map from photometric intepretation string to mapped integer value.
  private static HashMap<String, Integer> m_photometric = null;

  // initialize m_photometric
  static 
  {
    m_photometric = new HashMap<String, Integer>(20);
    m_photometric.put(new String("MONOCHROME1"), new Integer(1));
    m_photometric.put(new String("MONOCHROME2"), new Integer(2));
    m_photometric.put
      (new String("PALETTE COLOR"), new Integer(3));
    m_photometric.put(new String("RGB"), new Integer(4));
    m_photometric.put(new String("HSV"), new Integer(5));
    m_photometric.put(new String("ARGB"), new Integer(6));
    m_photometric.put(new String("CMYK"), new Integer(7));
    m_photometric.put(new String("YBR_FULL"), new Integer(8));
    m_photometric.put
      (new String("YBR_FULL_422"), new Integer(9));
    m_photometric.put(new String("YBR_PARTIAL_422"), 
                      new Integer(10));
    m_photometric.put(new String("YBR_ICT"), new Integer(11));
    m_photometric.put(new String("YBR_RCT"), new Integer(12));
  }

  //-----------------------------------------------------------------------
  //                 constructor and factory methods
  //-----------------------------------------------------------------------

  protected static int getAvgAttrNum()
  {
    DicomContext dc = DicomContext.getContext();
    return dc.getRuntimePref().getAvgAttrNum();
  }

  /**
   * Constructor with a stream to DICOM file. 
   * @see #parseInputStream
   * @param is the DICOM input stream.
   * @throws DicomException
   */
  public DicomObj(DicomInputStream is) throws DicomException
  {
    super();
    m_is = is;
    m_is.setDicomObj(this);
    this.genDefaultTSUid();
  }

  //-----------------------------------------------------------------------
  //                 public methods
  //-----------------------------------------------------------------------

  /**
     * Write this DICOM object into a SQL Blob.
     * 
     * It will write header and body.
     * 
     * @param b The empty BLOB to which the new DICOM data is written.
     * @throws DicomException - if an SQLException or IOException is thrown.
     */
  public void writeToBlob(final Blob b) throws DicomException
  {
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws DicomException
        {
          try
          {
            m_os = new DicomOutputStream(new BlobOutputStream(b));
            write(m_os, null);

            s_log.finest(new Lazy<String>()
            {

              public String force()
              {
                long lb;
                try
                {
                  lb = b.length();
                }
                catch (Throwable t)
                {
                  lb = -1;
                }

                return 
                  "output DICOM file length <" + lb + ">";
              }
            });

            m_os.flush();
            m_os.close();
          }
          catch (IOException ioe)
          {
            throw new DicomException("cannot create blob output stream",
                                     ioe, 53904);
          }
          catch (SQLException sq)
          {
            throw new DicomException("cannot create blob output stream", sq,
                                     53910);
          }

          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      Exception inner_e = e.getException();
      throw (DicomException)inner_e;
    }
  }

  public void writeXMLToClob(final Clob c, final String mappingDocName, 
                             final String extractOption) throws DicomException
  {
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws DicomException
        {
          try
          {
            c.truncate(0);
            Writer write = c.setCharacterStream(1);
            boolean printed = false;
            try
            {
              printXML(write, mappingDocName, extractOption);
              printed = true;
            }
            finally
            {
              if (!printed)
              {
                try
                {
                  write.close();
                }
                catch (IOException ignored)
                {
                }
              }
            }
            write.close();
          }
          catch (SQLException sq)
          {
            throw new DicomException("cannot truncate the clob ", sq,
                                     53910);
          }
          catch (IOException ioe)
          {
            throw new DicomException("cannot close the output stream", ioe,
                                     53910);
          }

          return null;
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      Exception inner_e = e.getException();
      throw (DicomException) inner_e;
    }
  }

  public void printXML(Writer writer, String mappingDocName, 
                       String extractOption) throws DicomException
  {
    try
    {
      DicomContext dc = DicomContext.getContext();
      dc.getMappingDocument(mappingDocName).getXSLT()
        .printXML(this, writer, extractOption);
    }
    catch (IOException ioe)
    {
      throw new DicomException("cannot create clob output stream", ioe,
                               53910);
    }
  }

  public void printXML(Writer writer) throws DicomException
  {
    printXML(writer, "ordcmmp.xml", "ALL");
  }

  /**
   * Print the position.
   * This method is for debug purpose only.
   */
  public void printPosition()
  {
    try
    {
      m_os.flush();
      
      s_log.finest(new Lazy<String>()
      {

        public String force()
        {
          long lb, lm;
          try
          {
            lb = my_blob.length();
            lm = m_os.length();
          }
          catch (Throwable t)
          {
            lb = -1;
            lm = -1;
          }
          
          return 
            "  --- BLOB <" + lb + "> : <" + lm + ">";
        }
      });
    } catch (Exception e)
    {
    }
  }

  /**
   * Write this DICOM object into a stream: the header first, then the
   * body up to the given attribute tag.
   * @param os the output stream to which the new DICOM data is written.
   * @param stop_at the tag at which writing the body stops, or null.
   * @throws DicomException
   */
  public void write(final DicomOutputStream os, final DicomAttrTag stop_at)
    throws DicomException
  {
    m_os = os;
    m_os.setDicomObj( this);
    writeHeader();

    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {

        public Object run() throws DicomException
        {
          writeBody(stop_at);
          return null;
        }
      });
    } catch (PrivilegedActionException e)
    {
      Exception inner_e = e.getException();
      throw (DicomException) inner_e;
    }

    try
    {
      s_log.finest(new Lazy<String>()
      {

        public String force()
        {
          long fp;
          try
          {
            fp = m_os.getFilePointer();
          }
          catch (Throwable t)
          {
            fp = -1;
          }

          return "write dicom object stops at <" + fp + ">";
        }
      });
    } catch (Exception e)
    {
    }
  }

  /**
   * Write the attached external blob to a file. The external blob is
   * created first if it does not exist yet.
   * @param file the destination file.
   * @see #readExtensionBlob
   * @throws DicomException if an I/O error occurs.
   */
  public void writeExtensionBlob(File file) throws DicomException
  {
    createExtb();
    m_extb.writeToFile(file);
  }

  /**
   * Write the attached external blob to a sql blob. The external blob is
   * created first if it does not exist yet.
   * @param ext_blob the destination BLOB.
   * @see #readExtensionBlob
   * @throws DicomException if an I/O error occurs.
   */
  public void writeExtensionBlob(final Blob ext_blob) throws DicomException
  {
    createExtb();
    
    if (ext_blob == null)
      throw new DicomAssertion("wrong code path, null extension BLOB", 
                               53599);

    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws DicomException
        {
          m_extb.writeToBlob(ext_blob);          
          return null;
        }
      });
    } catch (PrivilegedActionException e)
    {
      Exception inner_e = e.getException();
      throw (DicomException) inner_e;
    }
  }

  /**
   * Closes the DicomObj and its attached input and output streams.
   */
  public void close()
  {
    s_log.finest("To close DicomObj");

    super.close();    

    try
    {
      if (m_is != null)
        m_is.close();

      if (m_os != null)
        m_os.close();
    }
    catch (IOException ioe)
    { 
      s_log.warning("cannot close attached streams");
    }

    s_log.finest("Done closing DicomObj.");
  }

  /**
   * Creates a sample DICOM object. 
   *
   * @param sampleIndex the index in a sample array
   * @param type if the sample type is standard attributes or attributes including 
   *             private tags
   * @return An object containing sample DICOM attribute elements.
   * @throws DicomException
   */
  public static DicomObj createSample(int sampleIndex, ObjContentType type) 
      throws DicomException
  {
    Set tags, tags_f;
    tags = DicomContext.getContext().getDictionary().getAllStdSimpleAttrTags();

    DicomObj obj = new DicomObj();
    obj.addSampleAttrs(tags.iterator(), sampleIndex);
    
    // if only needs the standard tags.
    if (type == ObjContentType.STD_ONLY)
      return obj;

    s_log.finest("to add private tags");
    
    // add private attributes to the new attribute set
    tags_f = DicomContext.getContext().getDictionary().getAllPrvSimpleAttrTags();

    final Set tags_final = tags_f;
    s_log.finest(new Lazy<String>()
    {
      public String force()
      {
        return tags_final.toString();
      }
    });

    obj.addSampleAttrs(tags_f.iterator(), sampleIndex);

    return obj;
  }


  /**
   * Extracts the values of the attributes given by a group of paths.
   *<p>
   *
   *@param path_group a group of DicomLocatorPath paths.
   *@param throw_on_error a boolean indicator of whether to throw error. The 
   *       internal DicomException and DicomRuntimeException and other internal error can be 
   *	   extracted from the exception map provided.
   *@param exceptions a place to put the errors if the throw_on_error flag was set to false.
   *@see #parseInputStream
   *@returns for each path in the group, the list of its attribute string
   *       values, or null on error.
   *@throws DicomException
   */
  public List<String>[] extractMetadata(DicomLocatorPathGroup path_group,
        					             boolean throw_on_error,
                                         Map<String, Throwable> exceptions)
      throws DicomException
  {
    List<String>[] results = new ArrayList[path_group.origSize()];
    int count = 0; // used to index into results array
    for (DicomLocatorPath p:path_group.getAllPaths())
    {
      String pathname = p.toString();  // for exception reporting

        try
        {
          results[count] = getAllAttrStringValues(p); 
          count++;
        } catch (DicomRuntimeException re)
        {
          DicomException de = new DicomException(pathname, re, re.getErrorCode());
          if (throw_on_error)
            throw de;

          // set error to null
          results[count] = null;
          count ++;

          // need to report the error
          if (exceptions != null)
            exceptions.put(pathname, de);
        } catch (DicomAssertion re)
        {
          DicomException de = new DicomException(pathname, re, re.getErrorCode());
          if (throw_on_error)
            throw de;
        
          // set error to null
          results[count] = null;
          count ++;

          // need to report the error
          if (exceptions != null)
            exceptions.put(pathname, de);
        } catch (Throwable t)
        {
          DicomException de = new DicomException(pathname, t, 53990);
          if (throw_on_error)
            throw de;
        
          // set error to null
          results[count] = null;
          count ++;

          // need to report the error
          if (exceptions != null)
            exceptions.put(pathname, de);
        }
    }
    return results;
  }


  /**
   * Extracts the values of the attributes given by a group of paths.
   *<p>
   *
   *@param path_group a group of DicomLocatorPath paths.
   *@param flatten passed on to the attribute string value lookup.
   *@param throw_on_error a boolean indicator of whether to throw error. The 
   *       internal DicomException and DicomRuntimeException and other internal error can be 
   *	   extracted from the exception map provided.
   *@param exceptions a place to put the errors if the throw_on_error flag was set to false.
   *@see #parseInputStream
   *@returns a set of attribute values in the form of an array of strings as defined 
   *       in the path group.
   *@throws DicomException
   */
  public String[] extractMetadata(DicomLocatorPathGroup path_group, 
				  boolean flatten, 
				  boolean throw_on_error,
                  Map<String, Throwable> exceptions)
      throws DicomException
  {
    String[] results = new String[path_group.origSize()];
    int count = 0; // used to index into results array
    for (DicomLocatorPath p:path_group.getAllPaths())
    {
      String pathname = p.toString();  // for exception reporting

        try
        {
          results[count] = getAttrStringValue(p, flatten, false); 
          count++;
        } 
	    catch (DicomRuntimeException re)
        {
          DicomException de = new DicomException(pathname, re, re.getErrorCode());
          if (throw_on_error)
            throw de;

          // set error to null
          results[count] = null;
          count ++;

          // need to report the error
          if (exceptions != null)
            exceptions.put(pathname, de);
        } 
	    catch (DicomAssertion re)
        {
          DicomException de = new DicomException(pathname, re, re.getErrorCode());
          if (throw_on_error)
            throw de;
        
          // set error to null
          results[count] = null;
          count ++;

          // need to report the error
          if (exceptions != null)
            exceptions.put(pathname, de);
        } 
	    catch (Throwable t)
        {
          DicomException de = new DicomException(pathname, t, 53990);
          if (throw_on_error)
            throw de;
        
          // set error to null
          results[count] = null;
          count ++;

          // need to report the error
          if (exceptions != null)
            exceptions.put(pathname, de);
        }
    }
    return results;
  }



  /**
   * Parses the attached stream of DICOM data: all existing attributes are
   * removed, then the header and the body are parsed.
   *@throws DicomException
   */
  public void parseInputStream() throws DicomException
  {
    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws DicomException
        {
          DicomObj.this.removeAllAttr(); 
          // parsing a new body to overwrite the existing header information
          m_prev_group_num = 0;

          DicomObj.this.parseHeader();
          DicomObj.this.genDefaultTSUid();

          DicomObj.this.parseBody();

          return null;
        }
      });
    } catch (PrivilegedActionException e)
    {
      Exception inner_e = e.getException();
      throw (DicomException) inner_e;
    }
  }

  /**
   * Removes all attributes and clears the offset tables.
   */
  public void removeAllAttr()
  {
    if (m_long_attr_tab == null)
      m_long_attr_tab = new HashMap2<DicomAttrTag, Long, Long>();
    m_long_attr_tab.clear();

    if (m_attr_offset_tab == null)
      m_attr_offset_tab = new HashMap2<DicomAttrTag, Long, Long>();
    m_attr_offset_tab.clear();

    super.removeAllAttr();
  }

  /**
   * Returns the unique identifer for this SOP instance. If it is missing
   * from (0008,0018), the media storage SOP instance UID is used instead.
   * @return the SOP instance UID of this DICOM object. Null if UID does
   * not exist.
   * @see #setSOPInstanceUID
   **/
  public String getSOPInstanceUID()
  {
    m_sop_instance_uid = null;

    DicomAttrValue val = getAttrValue(DicomAttrTag.SOP_INSTANCE_UID, true);
    if (val != null)
    {
      m_sop_instance_uid = (DicomDtUI)val.getValue();
    }

    String str = null;
    if (m_sop_instance_uid != null) str = m_sop_instance_uid.getAsString(0);

    // check for std attr in dicm group,  if it is not set as expected.
    if (str == null || str.length() == 0)
    {
      // try to extract from the meta group.
      DicomAttrValue val1 = 
        getAttrValue(DicomAttrTag.MEDIA_STORAGE_SOP_INSTANCE_UID, true);
      if (val1 != null)
      {
        m_sop_instance_uid = (DicomDtUI)val1.getValue();
      }

      if (m_sop_instance_uid != null) 
        str = m_sop_instance_uid.getAsString(0);
      
      if (str == null || str.length() == 0)
      {
        m_sop_instance_uid = null;
        DicomException.handleRuntimeException
          ("Missing manadatory attribute 00080018(SOP instance UID)", 
           53404,
           s_log);
      }
      else
      {
        // save the newly constructed SOP instance UID.
        setSOPInstanceUID(m_sop_instance_uid);
      }
    }
    
    return str;
  }

  /**
   *Sets the unique identifier for this SOP instance.
   *@param uid
   *Reference to uid to use.
   *@see #getSOPInstanceUID
   **/
  public void setSOPInstanceUID(DicomDtUI uid)
  {
    if (!uid.isValid())
      throw new DicomRuntimeException("invalid SOP instance UID value",
				       53406);

    // set SOP instance UID in the two groups
    if (getAttrValue(DicomAttrTag.MEDIA_STORAGE_SOP_INSTANCE_UID, true) 
        != null) 
    {
      overwriteWithNew(DicomAttrTag.MEDIA_STORAGE_SOP_INSTANCE_UID, uid);
    }
    
    overwriteWithNew(DicomAttrTag.SOP_INSTANCE_UID, uid);
  }


  /**
   * Returns the SOPClass UID (0008,0016). If it is missing, the media
   * storage SOP class UID is used instead.
   *@return string containing SOPClass UID, or null if unassigned.
   */
  public String getSOPClassUID()
  {
    String str = null;

    String uid_str = getAttrStringValue(DicomAttrTag.SOP_CLASS_UID);
    if (uid_str == null || uid_str.length() == 0)
    {
      uid_str = getAttrStringValue(DicomAttrTag.MEDIA_STORAGE_SOP_CLASS_UID);

      if (uid_str == null || uid_str.length() == 0)
      {
        uid_str = null;
        DicomException.handleRuntimeException
          ("00080016(SOP class UID)", 
           53404,
           s_log);
      }
      else
      {
        setSOPClassUID(uid_str);
      }
    }

    return uid_str;
  }

  private void setSOPClassUID(String uid_str)
  {
    DicomDtUI uid = null;
    try
    {
      uid = (DicomDtUI)DicomDt.create(DicomDt.UI);
      uid.read(uid_str);
    }
    catch (DicomException jbe)
    {
      throw new DicomAssertion("cannot create UID type", 
                               53599);
    }

    if (uid != null && uid.isValid())
    {
      // set SOP class UID in the two groups
      if (getAttrValue(DicomAttrTag.MEDIA_STORAGE_SOP_CLASS_UID, true) 
          != null) 
      {
        overwriteWithNew(DicomAttrTag.MEDIA_STORAGE_SOP_CLASS_UID, uid);
      }
      overwriteWithNew(DicomAttrTag.SOP_CLASS_UID, uid);
    }
    else
    {
      throw new DicomRuntimeException("invalid SOP class UID value",
				       53406);
    }
  }


  /**
   * Returns the StudyInstanceUID(0020,000D).
   * @return simple string from the Study Instance UID. Null if not set.
   */
  public String getStudyInstanceUID()
  {
    String uid = getAttrStringValue(DicomAttrTag.STUDY_INSTANCE_UID);
    if (uid == null || uid.length() == 0)
    {
      uid = null;
      DicomException.handleRuntimeException
        ("0020000D(study instance UID)", 
         53404,
         s_log);
    }
    
    return uid;
  }

  /**
   * Returns the SeriesInstanceUID (0020,000E).
   * @return Simple string of the Series Instance UID. Null if not set.
   */
  public String getSeriesInstanceUID()
  {
    String uid = getAttrStringValue(DicomAttrTag.SERIES_INSTANCE_UID);
    if (uid == null || uid.length() == 0)
    {
      uid = null;
      DicomException.handleRuntimeException
        ("0020000E(series instance UID)", 
         53404,
         s_log);
    }
    
    return uid;
  }

  /**
   * Returns the transfer syntax UID (0002,0010).
   * @return DicomDtUI, the transfer syntax for this object, or the default
   * transfer syntax if the attribute is missing.
   */
  public DicomDtUI getTransferSyntaxUID()
  {
    DicomAttrValue attr = 
        getAttrValue(DicomAttrTag.TRANSFER_SYNTAX_UID, true);

    if (attr != null && attr.getValue() != null)
    {
      m_transfer_syntax_uid = (DicomDtUI)attr.getValue();
      if (m_transfer_syntax_uid.isTransferSyntaxUID() == false)
          DicomException.handleRuntimeException("Unrecognized transfer syntax UID",
                                                53414, s_log);
      return m_transfer_syntax_uid;
    }
    else
    {
      // no transfer syntax UID is specified in the object
      s_log.warning(new Lazy<String>()
      {
        public String force() 
        {
          return  "missing transfer syntax UID in obj <" +
                  m_sop_instance_uid + ">";
        }
      });
      return DicomDtUI.getDefaultTSUid();
    }
  }

  /**
   * See if the stream begins with a DICOM preamble.
   * @return 0 if the preamble is valid otherwise non-zero error code.
   */
  public int readPreamble(DicomInputStream in)
  {
    byte[] b;
    long fp = 0;

    byte allZero = 0;
    byte group2Zero = 2;
    byte group4Zero = 4;
    byte group8Zero = 8;
    byte group28Zero = 40;

    // to read first 132 bytes into a byte array
    b = new byte[132];
    fp = 0;

    try
    {
      in.setByteOrder(0);
      in.setVRType(1);
      in.seek(fp);

      // fillup the buffer to see if it's DICM
      if (in.readFully(b) < 132)
        return 53434;
 
      boolean hasP10 = 
              b[128] == 'D' && b[129] == 'I' && b[130] == 'C'
          && b[131] == 'M';

      if (hasP10)
      {
        return 0;
      }
      else if ((b[0] == group2Zero && b[1] == allZero && b[3] == allZero) ||
               (b[0] == group4Zero && b[1] == allZero) ||
               (b[0] == group8Zero && b[1] == allZero) ||
               (b[0] == group28Zero && b[1] == allZero))
      {
        // no preamble, but the stream starts with a known group
        in.seek(0);
        return 53400;                
      }
      else 
      {
        return 53434;        
      }
    }
    catch (IOException ioe)
    {      
            return 53906;
    }

  }

  /**
   * Reads the external data from a BLOB. Errors are ignored.
   * @param blob Source BLOB with persisted external data 
   * @throws DicomException
   */
  public void readExtensionBlob(Blob blob) throws DicomException
  {
    try
    {
      s_log.finest("----read extension BLOB");

          if (blob.length() > 0) readExtb(blob);
      }catch (Throwable e) {}
      
  }

  /**
   * Reads the external data from a file.
   * 
   * @param ext_blob source file with persisted external data 
   * @throws DicomException
   */
  public void readExtensionBlob(File ext_blob) throws DicomException
  {
    readExtb(ext_blob);
  }

  /**
   * To get access to the backing binary data of the current DICOM stream.
   */
  public DicomInputStream getBinaryDataInputStream()
  {
    return m_is;
  }

  /**
   * To get access to the backing binary data of the DICOM output stream.
   */
  public DicomOutputStream getBinaryDataOutputStream()
  {
    return m_os;
  }

  /**
   * To set the stream from which one can read in DICOM attribute value
   * if the value is only somehow partially present.
   *
   */
  public void setInputStream(DicomInputStream is)
  {
    m_is = is;
  }

  /**
   * Add to this DicomObject all the metadata from that object.  Does not
   * set the value for it if it is already set.
   *
   * @param that The object from which to supplement.
   */
  public void supplementWith(DicomObj that) throws DicomException
  {
    if (that == null) return;

    // this object should have *no* stream component
    if (m_is != null)
      throw new DicomAssertion("Overwriting metadata object has a stream " +
                               "component", 53599);
    // take over the stream of the other object
    m_is = that.m_is;

    for (DicomAttrValue value: that.m_attrs.values())
    {
      // get the tag for this attr
      final DicomAttrTag tag = value.getAttrTag();
      if (m_attrs.containsKey(tag)) continue;

      s_log.finest(new Lazy<String>()
      {
        public String force()
        {
          return "add tag from old, <" + tag + ">";
        }
      });

      DicomAttrValue item = DicomAttrValue.shallowCopy(value);
      m_attrs.put(tag, item);
    }
  }

  /**
   * Copies all attributes of that object into this one. An existing
   * attribute is replaced unless it compares equal to the new one.
   *
   * @param that The object with which to overwrite.
   */
  public void overwriteWith(DicomObj that) throws DicomException
  {
    if (that == null) return;

    // the overwriting object should have *no* stream component
    if (that.m_is != null)
      throw new DicomAssertion("Overwriting metadata object has a stream " +
                               "component", 53599);

    for (DicomAttrValue value: that.m_attrs.values())
    {
      DicomAttrValue item = DicomAttrValue.shallowCopy(value);

      // get the tag for this attr
      final DicomAttrTag tag = item.getAttrTag();
      s_log.finest(new Lazy<String>()
      {
        public String force()
        {
          return "overwrite attribute <"+tag+">";
        }
      });

      if (m_attrs.containsKey(tag))
      {
        DicomAttrValue base_val = m_attrs.get(tag);
        if (base_val.canCompare(item) > 0)
        {
          if (!base_val.equals(item))
          {
            m_attrs.remove(tag);
            m_attrs.put(tag, item);
          }
        }
        else
        {
          s_log.finest("to update non-comparable tags");
          m_attrs.remove(tag);
          m_attrs.put(tag, item);
        }
      }
      else
      {
        // add the overwriting tag to the new table
        m_attrs.put(tag, item);
      }
    }
  }

  /**
   * Takes the byte offsets of the attributes present in both objects
   * from that object. Private attribute definer tags are skipped.
   *
   * @param that the provider of updated location info.
   */
  public void updateOffset(DicomObj that) throws DicomException
  {
    if (that == null) return;

    for (DicomAttrValue value: that.m_attrs.values())
    {
      // get the tag for this attr
      final DicomAttrTag tag = value.getAttrTag();

      if (tag.isPrvAttrDefinerTag()) continue;

      s_log.finest(new Lazy<String>()
      {
        public String force()
        {
          return "update attribute <"+tag+">";
        }
      });

      if (m_attrs.containsKey(tag))
      {
        DicomAttrValue base_val = m_attrs.get(tag);
        // update blob position info in base_val from value
        base_val.setByteOffsetIn(value.getByteOffsetIn());
        addUnique(base_val, true);
      }
    }
  }

  //-----------------------------------------------------------------------
  //                 implement methods in ImageMetadataProvider
  //-----------------------------------------------------------------------
  /**
   * @return the value of attribute 0028,0002
   */
  public int getSamplesPerPixel()
  {
    return (int)getAttrIntValue(DicomAttrTag.SAMPLES_PER_PIXEL);
  }

  /**
   * @return the mapped value of attribute 0028,0004, -2 if unrecognized
   */
  public int getPhotometricInterpretation()
  {
    String v = 
      getAttrStringValue(DicomAttrTag.PHOTOMETRIC_INTERPRETATION);
    Integer i;

    i = m_photometric.get(v);
    if (i == null) return -2;

    return i;
  }

  /**
   * @return the value of attribute 0028,0010
   */
  public int getRows()
  {
    return (int)getAttrIntValue(DicomAttrTag.ROWS);
  }

  /**
   * @return the value of attribute 0028,0011
   */
  public int getColumns()
  {
    return (int)getAttrIntValue(DicomAttrTag.COLUMNS);
  }

  /**
   * @return the value of attribute 0028,0100
   */
  public int getBitsAllocated()
  {
    return (int)getAttrIntValue(DicomAttrTag.BITS_ALLOCATED);
  }

  /**
   * @return the value of attribute 0028,0101
   */
  public int getBitsStored()
  {
    return (int)getAttrIntValue(DicomAttrTag.BITS_STORED);
  }

  /**
   * @return the value of attribute 0028,0102
   */
  public int getHighBit()
  {
    return (int)getAttrIntValue(DicomAttrTag.HIGH_BIT);
  }

  /**
   * @return the mapped value of attribute 0028,0103, -2 if unrecognized
   */
  public int getPixelRepresentation()
  {
    try 
      {
        long i = getAttrIntValue(DicomAttrTag.PIXEL_REPRESENTATION);
        return i == 0
          ? 2000
          : (i == 1
             ? 2001
             : -2);
      }
    catch (DicomRuntimeException re)
      {
        return -2;
      }
  }

  /**
   * Returns the stream offset at which the pixel data value attribute 
   * is located.
   * @return the value of attribute 7FE0,0010. -1 if there is no such 
   *    value available.
   */
  public long getPixelData()
  {
    DicomAttrValue val = getAttrValue(DicomAttrTag.PIXEL_DATA, false);
    if (val == null) return -1;
    else return val.getByteOffset();
  }


  /**
   * Returns the stream offset at which the pixel data value attribute 
   * is located for the i-th frame. 
   * @return offset.
   * @param i the n-th frame requested.
   */
  public long getPixelData(int i)
  {
    int bpp, numchan, nrow, ncol;
    long offset;

    bpp = getBitsAllocated();
    numchan = getSamplesPerPixel();
    nrow = getRows();
    ncol = getColumns();

    offset = getPixelData();

    if (bpp == 8)
      return offset + (long) numchan * nrow * ncol * (i-1);
    else if (bpp == 16)
      return offset + 2L * numchan * nrow * ncol * (i-1);
    else
      {
        s_log.finer("unsupported bitsAllocated value in dicom image");
      }
    
    return offset;
  }

  /**
   * @return the value of attribute 0028,0008, 1 if it is missing
   */
  public int getNumberOfFrames()
  {
    if (!contains(DicomAttrTag.NUMBER_OF_FRAMES, true))
      return 1;
    else
      return (int)getAttrIntValue(DicomAttrTag.NUMBER_OF_FRAMES);
  }

  /**
   * Returns true if stored component values <code>R'</code> must by 
   * converted using the RescaleSlope and RescaleIntercept attributes.
   * @return true if attributes <code>RescaleSlope(0x0028, 0x1053)</code>
   * and <code>RescaleIntercept(0x0028,0x1052)</code> are present, false 
   * otherwise.
   * @see #getStoredValueMappingSlope
   * @see #getStoredValueMappingIntercept
   */
  public boolean mapStoredValues()
  {
    // both of the attributes must be present
    return ((contains(DicomAttrTag.RESCALE_SLOPE, true) 
             && contains(DicomAttrTag.RESCALE_INTERCEPT, true)));
  }

  /**
   * Returns the value of attribute <code>RescaleSlope(0x0028, 0x1053)
   * </code> necessary for mapping stored component values <code>R'
   * </code> to output representation <code>R</code>.
   *@return the value of RescaleSlope attribute in the object.
   */
  public double getStoredValueMappingSlope()
  {
    double slope = getAttrDoubleValue(DicomAttrTag.RESCALE_SLOPE);
 
    return slope;
  }

  /**
   * Returns the value of attribute <code>RescaleIntercept(0x0028, 0x1052)
   * </code> necessary for mapping stored component values <code>R'
   * </code> to output representation <code>R</code>.
   *@return the value of RescaleIntercept attribute in the object.
   * @see #mapStoredValues
   */
  public double getStoredValueMappingIntercept()
  {
      double intercept = getAttrDoubleValue(DicomAttrTag.RESCALE_INTERCEPT);

      return intercept;
  }

  /**
   *@return true if attributes WindowCenter (0x0028, 0x1050) and 
   * WindowWidth (0x0028, 0x1051) are present, false otherwise
   */
  public boolean bracketPixelValues()
  {
    return (contains(DicomAttrTag.WINDOW_CENTER, true)
            && contains (DicomAttrTag.WINDOW_WIDTH, true));
  }

  /**
   * Returns the window center used to display pixel values. 
   *@return the value of WindowCenter attribute (0x0028, 0x1050)
   * @see #bracketPixelValues
   */
  public double getWindowCenter()
  {
    return getAttrDoubleValue(DicomAttrTag.WINDOW_CENTER);
  }

  /**
   * Returns the window width used to display pixel values.
   *@return the value of WindowWidth attribute (0x0028, 0x1051)
   * @see #bracketPixelValues
   */
  public double getWindowWidth()
  {
    return getAttrDoubleValue(DicomAttrTag.WINDOW_WIDTH);
  }

  /**
   * Returns true if both <code>SmallestImagePixelValue</code> (0x0028, 0x0106)
   *  and <code>LargestImagePixelValue</code> (0x0028, 0x0107) are present
   *@return 
   * True if both of the attributues, (0x0028, 0x0106) and 
   * (0x0028, 0x0107), can be found in the DICOM object. False, otherwise.
   */
  public boolean hasMinMaxValue()
  {
    return (contains(DicomAttrTag.SMALLEST_PIXEL_VALUE, true) 
            && contains(DicomAttrTag.LARGEST_PIXEL_VALUE, true));
  }

  /**
   * @return SmallestImagePixelValue (0x0028, 0x0106).
   */
  public int getPixelMinValue()
  {
    return (int)getAttrIntValue(DicomAttrTag.SMALLEST_PIXEL_VALUE);
  }

  /**
   * @return LargestImagePixelValue (0x0028, 0x0107).
   */
  public int getPixelMaxValue()
  {
    return (int)getAttrIntValue(DicomAttrTag.LARGEST_PIXEL_VALUE);
  }

  /**
   * Returns  how the sample values are arranged in the pixel data field.
   * @return mapped PlanarConfiguration(0x0028, 0x0006), -2 if unrecognized.
   */
  public int getPlanarConfiguration()
  {
    try
    {
      int i = (int)getAttrIntValue(DicomAttrTag.PLANAR_CONFIGURATION);
      return i == 0
        ? 1000
        : (i == 1
           ? 1001
           : -2);
    }
    catch (DicomRuntimeException re)
    {
      return -2;
    }
  }

  //-----------------------------------------------------------------------
  //                 palette color lookup tables
  //-----------------------------------------------------------------------

    /**
    * Returns value of Red Palette Color Lookup Table Descriptor(0028, 1101)
    * @return the descriptor values, or null if the attribute is not found.
    */
  public int[] getRedPaletteColorLookupTableDescriptor()
  {
        DicomAttrValue attr = 
            getAttrValue(DicomAttrTag.RED_PALETTE_COLOR_LUT_DESCRIPTOR, true);
         if (attr == null) 
         {
             return null;
         }

        DicomDt dt = attr.getValue();
        if (dt == null)
        {
            return null;
        }
        
        return dt.getAsInts();
  }

    /**
    * Returns values of Red Palette Color Lookup Table Data Attribute 
    * (0028, 1201)
    * @return the table values, or null if the attribute is not found.
    * @see #getRedPaletteColorLookupTableDescriptor
    */
  public int[] getRedPaletteColorLookupTableData()
  {
        DicomAttrValue attr = 
            getAttrValue(DicomAttrTag.RED_PALETTE_COLOR_LUT_DATA, false);
        if (attr == null) 
        {
            return null;
        }

        DicomDt dt = attr.getValue();
        if (dt == null)
        {
            return null;
        }
        
        return dt.getAsInts();
  }

    /**
    * Returns value of the Blue Palette Color Lookup Table Descriptor 
    * (0028, 1102)
    * @return the descriptor values, or null if the attribute is not found.
    */
  public int[] getBluePaletteColorLookupTableDescriptor()
  {
        DicomAttrValue attr = 
            getAttrValue(DicomAttrTag.BLUE_PALETTE_COLOR_LUT_DESCRIPTOR, true);
         if (attr == null) 
         {
             return null;
         }

        DicomDt dt = attr.getValue();
        if (dt == null)
        {
            return null;
        }
        
        return dt.getAsInts();
  }

    /**
    * Returns values of Blue Palette Color Lookup Table Data Attribute (0028, 1202)
    * @return the table values, or null if the attribute is not found.
    * @see #getBluePaletteColorLookupTableDescriptor
    */
  public int[] getBluePaletteColorLookupTableData()
  {
        DicomAttrValue attr = 
            getAttrValue(DicomAttrTag.BLUE_PALETTE_COLOR_LUT_DATA, false);
         if (attr == null) 
         {
             return null;
         }

        DicomDt dt = attr.getValue();
        if (dt == null)
        {
            return null;
        }
        
        return dt.getAsInts();
  }

    /**
    * Returns value of the Green Palette Color Lookup Table Descriptor 
    * (0028, 1103)
    * @return the descriptor values, or null if the attribute is not found.
    */
  public int[] getGreenPaletteColorLookupTableDescriptor()
  {
        DicomAttrValue attr = 
            getAttrValue(DicomAttrTag.GREEN_PALETTE_COLOR_LUT_DESCRIPTOR, 
                         true);
         if (attr == null) 
         {
             return null;
         }

        DicomDt dt = attr.getValue();
        if (dt == null)
        {
            return null;
        }
        
        return dt.getAsInts();
  }

    /**
    * Returns values of the Green Palette Color Lookup Table Data Attribute 
    * (0028, 1203).
    * @return the table values, or null if the attribute is not found.
    * @see #getGreenPaletteColorLookupTableDescriptor
    */
  public int[] getGreenPaletteColorLookupTableData()
  {
        DicomAttrValue attr = 
            getAttrValue(DicomAttrTag.GREEN_PALETTE_COLOR_LUT_DATA, false);
         if (attr == null) 
         {
             return null;
         }

        DicomDt dt = attr.getValue();
        if (dt == null)
        {
            return null;
        }
        
        return dt.getAsInts();
  }


  /**
   * Returns the fragment positions and lengths of the first frame of a
   * compressed image.
   * @see #getCompressedImage(int)
   */
  public long[] getCompressedImage()
  {
    return getCompressedImage(1);
  }

  /**
   * Returns the fragment positions and lengths of a frame of a compressed
   * image, as pairs of stream offset and length.
   * @param i frame number for a multiframe image. 1 for the first frame
   * @return the offset/length pairs, or null if the image is not compressed
   *   or cannot be extracted.
   */
  public long[] getCompressedImage(int i)
  {
    long[] chunks = null;
    
    if (!getTransferSyntaxUID().isCompressed()) return null;

    if (m_is == null)
    {
      throw new DicomAssertion("no input stream available", 
                               53599);
    }

    try
    {
      chunks = extractImg(m_is, i);
    }    
    catch (DicomException jbe)
    {
      s_log.fine("Exception occurs when extracting compressed images");
        chunks = null;
    }
    
    return chunks;
  }

  public int getCompressionCodec()
  {
    DicomAttrValue val = getAttrValue(DicomAttrTag.TRANSFER_SYNTAX_UID, true);

    if (val == null) 
      { 
        s_log.warning("missing transfer syntax UID in DICOM object");
        return 3000;
      }
    else
    {
      DicomDtUI uid = (DicomDtUI)val.getValue();
        if (uid == null)
        {
            s_log.warning("Zero length transfer syntax UID in DICOM object");
            return 3000;
        }
        else return uid.getCompressionCodec();
    }
  }

  /**
   * To record the location values within the binary stream during parse time.
   *
   */
  protected void checkAttr(DicomAttrTag key, DicomAttrValue val)
  {
    super.checkAttr(key, val);

    int gr_num = key.getGroupNum();
    if (gr_num > m_prev_group_num)
    {
      // record the first attribute of a new group
      long os = val.getByteOffset();
      long len = val.getByteLength();

      // offset and length can be -1
      if (os > -1 && len > -1)
      {
        s_log.finest("new attribute group ");
        m_prev_group_num = gr_num;
        m_attr_offset_tab.put(key, new Long(len), new Long(os));
      }
    }

    if (val.isLongAttr())
    {
      s_log.finest("ong attrbute");
      long os = val.getByteOffset();
      long len = val.getByteLength();
      if (os > -1 && len > -1)
        m_long_attr_tab.put(key, new Long(len), new Long(os));
    }
  }

  //-----------------------------------------------------------------------
  //                 private helper func
  //-----------------------------------------------------------------------
      
  public DicomObj()
  {
    super();
    removeAllAttr();
  }

  /**
   * Replaces the attribute with a new one holding the given UID, unless it
   * already holds an equal UID.
   */
  private void overwriteWithNew(DicomAttrTag tag, DicomDtUI uid)
  {
    DicomAttrValue val = getAttrValue(tag, true);
    boolean required_update = false;

    if (val != null)
    {
      DicomDtUI val_uid = (DicomDtUI) val.getValue();
      if (val_uid == null || val_uid.compareTo(uid) != 0)
        required_update = true;      
    }
    else // no existing attribute
      required_update = true;

    if (required_update)
    {
      // add new attr and replace existing one
      val = new DicomAttrValue(tag);
      try
      {
        val.addChild(uid);
      }
      catch (DicomException jbe)
      {        
        throw new DicomAssertion("cannot add to empty attribute", 
                                 53599);
      }
      addUnique(val, true);
    }
  }

  private void createExtb()
  {
    if (m_extb != null) return;

    getSOPInstanceUID();
    m_extb = new DicomExtb(m_sop_instance_uid, 0);

    if (m_frame_offset_tab != null)
    {
      long[] frame_tab =
        DicomUtil.castToLongArray(m_frame_offset_tab);

      m_extb.setFrameTable(frame_tab);
    }
    if (m_long_attr_tab != null)
    {
      m_extb.setLongAttrTable(m_long_attr_tab);
    }
    if (m_attr_offset_tab != null)
    {
      m_extb.setOffsetTable(m_attr_offset_tab);
    }
  }


  private void readExtb(File ext_blob) throws DicomException
  {
    if (m_extb != null) return;

    m_extb = new DicomExtb(ext_blob);    

    readExtb();
  }

  private void readExtb(Blob ext_blob) throws DicomException
  {
    if (m_extb != null) return;

    m_extb = new DicomExtb(ext_blob);
   
    readExtb();
  }

  private void readExtb()
  {
    Vector<Long> frame_tab =
      DicomUtil.castToLongVector(m_extb.getImgFrameTable());

    m_frame_offset_tab = frame_tab;
    m_long_attr_tab = m_extb.getLongAttrTable();
    m_attr_offset_tab = m_extb.getOffsetTable();
  }


  private void addSampleAttrs(Iterator it, int index)
      throws DicomException
  {
    DicomAttrTag tag;
    DicomAttrValue attr;

    while (it.hasNext())
    {
      tag = (DicomAttrTag)it.next();
      attr = DicomAttrValue.createInstance(tag, index);
      m_attrs.put(tag, attr);
    }
  }

  //-----------------------------------------------------------------------
  //                 for DICOM parsing/serilizing only
  //-----------------------------------------------------------------------
  private void writePreamble(DicomOutputStream out) throws DicomException
  {
    byte[] b = new byte[132];
    long totSize=0;
    int i;

    try
    {
      for (i = 0; i < 128; i++)
        b[i] = 0;
      b[128] = 'D';
      b[129] = 'I';
      b[130] = 'C';
      b[131] = 'M';
      out.setByteOrder(0);
      out.setVRType(1);
      out.write(b);
    } catch (java.io.IOException io)
    {
      throw(new DicomException("Cannot write header output stream.",
			    53906));
    }
  }

  /**
   * Parse the file meta information from the stream. The input
   * stream is already set when construction.
   * @throws DicomException
   */
  public void parseHeader() throws DicomException
  {
    int io_err;

    try
    {
      // check to make sure if it has DICOM preamble...
      if (0 != (io_err = readPreamble(m_is)))
        DicomException.handleException("Not a valid DICOM file, invalid preamble.", io_err, s_log);

      m_is.setByteOrder(0);
      m_is.setVRType(1);


      parse(m_is, m_is.getFilePointer(), 0x10000, DicomAttrTag.END_FILE_DESC);

      long fp1 = m_is.getFilePointer();
      
      parse(m_is, fp1, 0x10000, DicomAttrTag.BEGIN_META);

      // check the header length attribute against the bytes read
      if (contains(DicomAttrTag.HEADER_LENGTH, true))
      {
        DicomAttrValue val = 
            getAttrValue(DicomAttrTag.HEADER_LENGTH, true);
        try
        {
          long hlen = val.getIntValue(1);
          long hlen1 = m_is.getFilePointer() - val.getByteOffset();

          if (hlen1 != (hlen + 4))
          {
            DicomException.handleException("Incorrect header length", 
                                            53452, s_log);
          }
        }
        catch (RuntimeException re)
        {
          DicomException.handleException("Incorrect header length", 
                                          53452, s_log);
        }
      }
      else
        DicomException.handleException
          ("00020000(header length)", 
           53404,
           s_log);

      // take the transfer syntax from the meta information
      if (contains(DicomAttrTag.TRANSFER_SYNTAX_UID, true))
      {
        m_transfer_syntax_uid =
            (DicomDtUI)(getAttrValue(DicomAttrTag.TRANSFER_SYNTAX_UID, true).getValue());
      }
      else
      {
        DicomException.handleException
          ("00020010(transfer syntax UID)", 
          53404,
           s_log);
      }

      return;
    }
    catch (IOException io)
    {
      throw (new DicomException
            ("Cannot getFilePointer for the current stream", 
             io, 53906));
    }
  }

  /**
    Set a flag that specifies whether the preamble and file meta
    information should or should not be written.
    @param val
    	true to skip writing headers. Defaults to false,
	meaning headers are written.
  */
  public void setHeaderless(boolean val)
  {
    m_headerless = val;
  }

  private void writeHeader() throws DicomException
  {
    if (m_headerless) return;

    try
    {
      writePreamble(m_os);

      s_log.finest(new Lazy<String>()
      {
        public String force()                             
        {                                                 
          return "transfer syntax before write header is <" +
          getTransferSyntaxUID().getAsString(0) +         
          ">";                                            
        }
      });
      m_os.setByteOrder(0);
      m_os.setVRType(1);

      DicomAttrValue hlen_val, val;
      hlen_val=null;

      // check if header length attribute has been set. create a default value
      // if it does not exist
      if (contains(DicomAttrTag.HEADER_LENGTH, true))
        hlen_val = getAttrValue(DicomAttrTag.HEADER_LENGTH, true);
      else
      {
        hlen_val = new DicomAttrValue(DicomAttrTag.HEADER_LENGTH);
        hlen_val.addChild("0");
        this.add(hlen_val);
      }
 
      // check if transfer syntax uid has been set.and create a default value
      // if it does not exist
      if (!contains(DicomAttrTag.TRANSFER_SYNTAX_UID, true))
      {
        val = new DicomAttrValue(DicomAttrTag.TRANSFER_SYNTAX_UID);
        val.addChild(this.getTransferSyntaxUID());
        this.add(val);
      }

      write(m_os, null, DicomAttrTag.DICOM_FILE_META_INFO_VER);

      long fp1 = m_os.getFilePointer();

      write(m_os, DicomAttrTag.DICOM_FILE_META_INFO_VER, 
             DicomAttrTag.BEGIN_META);

      // write the actual header length back into the stream
      long fp2 = m_os.getFilePointer();
      val = new DicomAttrValue(DicomAttrTag.HEADER_LENGTH); 

      val.addChild(Long.toString(fp2-fp1));
      hlen_val.syncToOutputStream(m_os, val);

      // seek back to the end of the block
      m_os.seek(fp2);

      s_log.finest(new Lazy<String>()
      {
        public String force()                             
        {                                                 
          return "transfer syntax after write header is <" +
          getTransferSyntaxUID().getAsString(0) +         
          ">";                                            
        }
      });
    }
    catch (IOException io)
    {
      throw(new DicomException("Cannot getFilePointer for the current stream",
			    io, 53906));
    }
  }

  void parseBody() throws DicomException
  {
    try
    {
      if (m_transfer_syntax_uid == null)
        throw new DicomAssertion("found uninitialized TS UID", 
                                 53599);

      final DicomDtUI f_tsuid = m_transfer_syntax_uid;
      s_log.finest(new Lazy<String>()
      {
        public String force() {
          return  "The transfer syntax from the header is: " +
                  f_tsuid.getAsString(0);
        }
      });

      // If the decoding transfer stream is deflate 
      if ("1.2.840.10008.1.2.1.99".equals(
            m_transfer_syntax_uid.getAsString(0)))
      {
        s_log.finest("Decoding the deflate transfer syntax stream");
        m_is = DicomInputStream.createInflaterInputStream(m_is, false);
      }

      s_log.finest(new Lazy<String>()
      {
        public String force()                             
        {                                                 
          return  "set stream to <" +
          m_transfer_syntax_uid.getByteOrder() +          
          ">endian";                                      
        }
      });
      m_is.setByteOrder(m_transfer_syntax_uid.getByteOrder());

      s_log.finest(new Lazy<String>()
      {
        public String force()                            
        {                                                
          return  "set stream to <" +
          m_transfer_syntax_uid.getVrType() +            
          ">VR";                                         
        }
      });
      m_is.setVRType(m_transfer_syntax_uid.getVrType());

      parse(m_is, m_is.getFilePointer(), -1, DicomAttrTag.END_CODING_DEF);

      // set the character set of the stream before parsing the rest
      if (contains(DicomAttrTag.SPECIFIC_CHARACTER_SET, true))
      {
        final DicomAttrValue charsets = getAttrValue(
            DicomAttrTag.SPECIFIC_CHARACTER_SET, true);
        s_log.finest(new Lazy<String>()
        {
          public String force() {
            return  "to set character set for DICOM obj <" +
                    charsets.getStringValue(1) + "> " +
                    charsets.getNumItems();
          }
        });
        if (charsets.getNumItems() > 0)
          m_is.setCharset(charsets.getStringArrayValue());
      }
      else
      {
        final String cs = m_is.setAndGetPreferenceCharset();

        if (cs.length() > 0)
        {
          DicomAttrValue charset = 
              new DicomAttrValue(DicomAttrTag.SPECIFIC_CHARACTER_SET);
          charset.addChild(cs);
          this.add(charset);

          s_log.finest(new Lazy<String>()
          {
            public String force() {
              return  "charset missing, setting from preference for DICOM " + 
                  "obj <" + cs + ">";
            }
          });
        }
        else 
          s_log.finest("prefered charset not defined");     
      }

      parse(m_is, m_is.getFilePointer(), -1, null);
    }
    catch (IOException io)
    {
      throw (new DicomException("Cannot getFilePointer for the current stream",
			    io, 53906));
    }
  }

  private void writeBody(DicomAttrTag stop_at) throws DicomException
  {
    try
    {
      m_transfer_syntax_uid = getTransferSyntaxUID();

      if (m_transfer_syntax_uid == null)
	  {
          throw new DicomAssertion("found uninitialized TS UID",
                      53599);
      }

      final DicomDtUI f_tsuid = m_transfer_syntax_uid;
      s_log.finest(new Lazy<String>()
      {
          public String force()
          {
              return  "The transfer syntax is: " +
            f_tsuid.getAsString(0);
          }
      });

      // If the encoding transfer stream is deflate 
      if ("1.2.840.10008.1.2.1.99".equals(
                                  m_transfer_syntax_uid.getAsString(0)))
      {
          s_log.finest("Encoding the deflate transfer syntax stream");
          m_os = DicomOutputStream.createDeflaterOutputStream(m_os);
      }

      s_log.finest(new Lazy<String>()
      {
          public String force()
          {
              return  "set outputstream to <" +
            m_transfer_syntax_uid.getByteOrder() +
            ">endian";
          }
      });
      m_os.setByteOrder(m_transfer_syntax_uid.getByteOrder());

      s_log.finest(new Lazy<String>()
      {
          public String force()
          {
              return  "set stream to <" +
            m_transfer_syntax_uid.getVrType() +
            ">VR";
          }
      });

      m_os.setVRType(m_transfer_syntax_uid.getVrType());

      // set the character set of the output stream if there is one
      if (contains(DicomAttrTag.SPECIFIC_CHARACTER_SET, true))
      {
        final DicomAttrValue cs_attr = 
            getAttrValue(DicomAttrTag.SPECIFIC_CHARACTER_SET, true);

        s_log.finest(new Lazy<String>()
        {
          public String force()
          {
              return  " output stream character set are <" +
            cs_attr +
            ">";
          }
        });
        
        try {
            String[] cs = cs_attr.getStringArrayValue();
            if (null != cs)
            {
                m_os.setCharset(cs);
            }
        }
        catch (DicomRuntimeException e) { }
      }
      
      // write all attributes after the meta information
      write(m_os, DicomAttrTag.BEGIN_META, stop_at);
    }
    catch (IOException io)
    {
      throw(new DicomException("Cannot getFilePointer for the current stream",
			    io, 53906));
    }
  }


  /**
     Locates the fragments of a frame of the encapsulated pixel data.
     */
  private long[] extractImg(DicomInputStream in, int nf)
      throws DicomException
  {
    m_frame_offset_tab = new Vector<Long>();
    
    try
    {
      long p_pixelData = 0;
      long item_len;
      long offset, nextOffset, frameSize;
      int numberOfFrames = 1;
      
      numberOfFrames = this.getNumberOfFrames();
      
      if (nf > numberOfFrames || nf < 1)
      {
        s_log.fine("required frame is not in the image");
        throw new DicomException("required frame is not in the image", 
                                    53990);
      }
      
      in.setByteOrder(0);
      
      p_pixelData = this.getPixelData();
      final long p_pixelData_f = p_pixelData;
      s_log.warning(new Lazy<String>() 
      {
      	public String force() 
      	{
      	  return "the pixeldataposition " + p_pixelData_f;
      	}
      });
            
      // stop right before pixeldata
      in.seek(p_pixelData-4);
      
      if (in.readTag(0xFFFF, 0xFFFF) == false)
      {
        s_log.warning("Missing variable length indicator for compressed images!");
        in.seek(p_pixelData);
      }
      
      if (!in.readTag(0xFFFE, 0xE000))
      {
        s_log.fine("Missing basic offset table tag for compressed images");
        DicomException.handleException
          ("Missing basic offset table for compressed images", 
           53408, s_log);	 
      }
      
      item_len = in.readUnsignedInt();
      
      // an empty basic offset table: the fragments follow directly
      if (item_len == 0)
      {
        m_frame_offset_tab.add(new Long(in.getFilePointer()));
        return copyImage(in, -1);
      }
      else
      {
        if (nf < numberOfFrames)
        {    
          in.skip(4*(nf-1));
          
          offset = in.readUnsignedInt();
          if (offset == VARIABLE_LENGTH_INDICATOR)
            DicomException.handleException
              ("####ERROR#####: variable length value in offset table", 
               53408, s_log);
          
          nextOffset = in.readUnsignedInt();
          if (nextOffset == VARIABLE_LENGTH_INDICATOR)
            DicomException.handleException
              ("####ERROR#####: variable length value in offset table", 
               53408, s_log);

          frameSize = nextOffset - offset;
          if (frameSize < 0)
            DicomException.handleException
              ("####ERROR#####: invalid image size", 
               53408, s_log);

          // skip remaining part of the basic offset table.
          final long item_len_f = 
              item_len - 4*(1+nf);
          if (item_len_f < 0)
            throw new DicomException
              ("Assertion error, incorrect basic offset table length", 
               53408);
          else if (item_len_f % 4 != 0)
          {
            s_log.fine(new Lazy<String>() 
            {
              public String force() 
              {
                return "###WARNING#### incorrect basic offset length <" +
                                item_len_f + ">";
              }
            }
            );
          }

          in.skip(offset + item_len_f);
          return copyImage(in, frameSize);
        }
        else
        {
          // the last frame
          in.skip(4*(nf-1));

          offset = in.readUnsignedInt();
          if (offset == VARIABLE_LENGTH_INDICATOR)
            DicomException.handleException
              ("####ERROR#####: variable length value in offset table", 
               53408, s_log);
          
          in.skip(offset);
          return copyImage(in, -1);
        }
      }
    }
    catch (java.io.IOException io)
    {
      throw (new DicomException("Parsing code sequence datatype failed with IOException.", 
			    53906));
    }
  }
  
  private long[] copyImage(DicomInputStream in, long frameLength) 
      throws IOException, DicomException
  {
    long pos_fp, item_len;
    long total_len = 0; // total bytes of a single image
    LinkedList<Long> list = new LinkedList<Long>();
    
    in.setByteOrder(0);
    
    while (true)
    {
      pos_fp = in.getFilePointer();
      
      // jump out of pixeldata according to the length of image or the tag of seq.del
      if (frameLength > 0 && total_len >= frameLength) break;
      // Sequence Delimiter tag (FFFE,E0DD)
      if (in.readTag(0xFFFE, 0xE0DD) == true && in.readTag(0, 0) == true) 
        break;
      else 
      {
        // try to back, if not an item tag
        in.seek(pos_fp);
      }
      
      // BEGIN of Item
      if (in.readTag(0xFFFE, 0xE000) == false)
      {
        String msg = 
          " ####ERROR#####: copyImage(), cannot find item tag";
        s_log.fine(msg);
        throw (new DicomException(msg, 53408));
      }
      
      item_len = in.readUnsignedInt();
      if (item_len == VARIABLE_LENGTH_INDICATOR)
      {	
        String msg = 
          " ####ERROR#####: copyImage(), variable len fragment";
        s_log.fine(msg);
        throw (new DicomException(msg, 53408));
      }
      
      // record the fragment position followed by its length
      list.add(new Long(in.getFilePointer()));
      list.add(new Long(item_len));
      in.skip(item_len);
      
      total_len += item_len + 8; 
    }
    
    return toLongArray(list);
  }

  private static long[] toLongArray(LinkedList<Long> l)
  {
      long[] result = new long[l.size()];
      int idx = 0;
      for (Iterator<Long> iter = l.iterator(); iter.hasNext(); ) {
          result[idx++] = iter.next();
      }
      return result;
  }
  
  private void genDefaultTSUid()
  {
    try
    {
      if (m_transfer_syntax_uid == null)
      {
        m_transfer_syntax_uid =
            (DicomDtUI)DicomDt.create(DicomDt.UI);
        m_transfer_syntax_uid.read(new String("1.2.840.10008.1.2"));
      }
    }
    catch (DicomException sqle)
    {
      throw new DicomAssertion("cannot create default transfer syntax UID", 
                               sqle, 53599);
    }
  }

  /**
     Sets transfer syntax to value in UID.
  */
  void setTSUid(String uid)
  {
    try
    {
      m_transfer_syntax_uid =
        (DicomDtUI)DicomDt.create(DicomDt.UI);
      m_transfer_syntax_uid.read(uid);
    }
    catch (DicomException sqle)
    {
      throw new DicomAssertion("cannot create default transfer syntax UID", 
                               sqle, 53599);
    }
  }

  /**
     Removes any entries after the image data, to allow adding entries without
     offsets interfering.
  */
  public void removeSignature(){
	  for (DicomAttrTag tag:getAllAttrTags(true))
		  if (tag.compareTo(DicomAttrTag.PIXEL_DATA)>0) remove(tag);
  }
  
  /**
   * This enum is used to specify the contents of a sample DicomObj. <br>
   * STD_ONLY - the sample has only standard tags in it. <br>
   * STD_AND_PRV - the samples would contain both sandard and 
   * private tags.
   */
  public static enum ObjContentType 
  { 
    STD_ONLY,   // the sample has only standard tags in it
    STD_AND_PRV // the sample has both standard and 
                // private tags
    }
  ;
}
