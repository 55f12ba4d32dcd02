package oracle.ord.dicom.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTagGroup;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomSeekBufferInputStream;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.media.jai.io.FileSeekableInputStream;

/**
 * This class provides services for reading attribute values of a DICOM element
 * which are selected based on DICOM value locators or DICOM attribute tags.
 */

public final class DicomTagService extends DicomService
{
  // Logger
  private static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.client.DicomTagService");

  // Copy of the attribute tag strings passed to the constructor
  private final String[] m_attrTags;

  private DicomLocatorPathGroup m_locatorPathGroup = null;
  private DicomAttrTagGroup m_tagGroup = null;

  /**
   * Constructor
   * 
   * @param attrTags String[] A list of DICOM attribute tags
   * @throws DicomServiceException Thrown when the list of DICOM attribute tags
   *           is invalid
   */
  public DicomTagService(String[] attrTags) throws DicomServiceException
  {
    this(attrTags, true);
  }

  /**
   * Constructor
   * 
   * @param attrTags String[] A list of DICOM attribute tags
   * @param compat True: check for compatibility, false: no check for
   *               compatibility
   * @throws DicomServiceException Thrown when the list of DICOM attribute tags
   *           is invalid
   */
  public DicomTagService(String[] attrTags, boolean compat)
    throws DicomServiceException
  {
    if (attrTags == null)
    {
      throw DicomServiceException.createDicomServiceException(
        "DCM_INPUT_ATTRTAG_NULL", new NullPointerException());
    }
    m_attrTags = new String[attrTags.length];
    System.arraycopy(attrTags, 0, m_attrTags, 0, attrTags.length);
    if (compat)
      checkCompatibility();
    // Load data model
    loadDataModel();
    // Parse attribute tags into locator paths and a tag group
    int pos = -1;
    try
    {
      m_locatorPathGroup = new DicomLocatorPathGroup(attrTags);
      m_storedTagList =
        DicomLocatorPathGroup.merge(m_locatorPathGroup, s_orclTagList);
      m_tagGroup = new DicomAttrTagGroup(attrTags);
      pos = m_tagGroup.getFirstCompositeTagInd();
    }
    catch (Throwable t)
    {
      throw DicomServiceException.createDicomServiceException(t);
    }
    if (pos != -1)
    {
      throw DicomServiceException.createDicomServiceException(
        "DCM_ATTR_NOT_SCALAR", attrTags[pos]);
    }
  }

  /**
   * Parses a DICOM binary input stream.
   * 
   * @param seekBufStream InputStream A DICOM binary input stream
   * @return An array of string lists representing values
   *         ranked according to the selection order of the locator path or
   *         attribute tag
   * @throws DicomServiceException Thrown when the input DICOM stream is not a
   *           valid DICOM stream or unexpected errors occur
   * @throws IOException Thrown when I/O errors occur during reading
   *           the input stream
   */
  public List<String>[] getAttrs(InputStream seekBufStream,
                                 Map<String, Throwable> exceptionMap)
    throws DicomServiceException, IOException
  {
    if (seekBufStream == null)
    {
      throw DicomServiceException.createDicomServiceException(
        "DCM_INPUTSTREAM_NULL", new NullPointerException());
    }
    // Copy DICOM binary input stream and cache the bytes for seeking backward
    DicomSeekBufferInputStream dicomInputStream =
      new DicomSeekBufferInputStream(seekBufStream);
    return getAttributeValues(dicomInputStream, exceptionMap);
  }

  /**
   * Parses a DICOM file.
   * 
   * @param dicomFile File A DICOM attribute file
   * @return An array of string lists representing values
   *         ranked according to the selection order of the locator path or
   *         attribute tag
   * @throws DicomServiceException Thrown when the input DICOM stream is not a
   *           valid DICOM stream or unexpected errors occur
   * @throws IOException Throw when I/O errors occur during reading
   *           DicomInputStream
   */
  public List<String>[] getAttrs(File dicomFile, 
                                 Map<String, Throwable> exceptionMap)
    throws DicomServiceException, IOException
  {
    // Get input stream of a DICOM file
    if (dicomFile == null)
    {
      throw DicomServiceException.createDicomServiceException(
        "DCM_INPUT_FILE_NULL", new NullPointerException());
    }
    FileSeekableInputStream iiostream = new FileSeekableInputStream(dicomFile);
    DicomInputStream dicomInputStream = new DicomInputStream(iiostream);
    List<String>[] attrValues;
    try
    {
      attrValues = getAttributeValues(dicomInputStream, 
                                      exceptionMap);
    }
    finally
    {
      dicomInputStream.close();
    }
    return attrValues;
  }

  public String[] getAttrTags()
  {
    String[] tmpArr = new String[m_attrTags.length];
    System.arraycopy(m_attrTags, 0, tmpArr, 0, m_attrTags.length);
    return tmpArr;
  }

  /**
   * A private subroutine method to parse the DICOM input stream and extract
   * attribute value information according to the list of selected DICOM
   * attribute locator paths or attribute tags
   * 
   * @param dicomInputStream DicomInputStream The DICOM binary input stream
   * @return Array of string lists representing attribute value
   *         information according to the list of locator paths and tags
   * @throws DicomServiceException Thrown when the input DICOM stream is not a
   *           valid DICOM stream or unexpected errors occur
   */

  private List<String>[]
    getAttributeValues(DicomInputStream dicomInputStream,
                       Map<String, Throwable> exceptionMap)
    throws DicomServiceException
    {

    List<String>[] attrValues = null;

    DicomObj simpleDicomObj = parseDicomObject(dicomInputStream);
    try
    {
      // Get attribute value information associated with the list of
      // DicomLocatorPaths
      boolean throwOnError = false;
      Map<String, Throwable> realExceptionMap = exceptionMap;
      if (exceptionMap == IGNORE_ERROR)
      {
        realExceptionMap = null;
      }
      if (exceptionMap == THROW_EXCEPTION)
      {
        throwOnError = true;
        realExceptionMap = null;
      }
      attrValues = simpleDicomObj.extractMetadata(m_locatorPathGroup,
                                                  throwOnError,
                                                  realExceptionMap);                              
      // Create DicomServiceExceptions for each of the exceptions returned.
      if (realExceptionMap != null)
      {
        for (String key : (Set<String>) realExceptionMap.keySet())
        {
          realExceptionMap.put(key, DicomServiceException
              .createDicomServiceException(realExceptionMap.get(key)));
        }
      }

    }
    catch (Throwable t)
    {
      throw DicomServiceException.createDicomServiceException(t);
    }
    
    return attrValues;
  }
}
