package oracle.ord.dicom.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomSeekBufferInputStream;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.media.jai.io.FileSeekableInputStream;

/**
* Provides a way to retrieve the values for all attributes identified by a set
* of DICOM value locators and/or attribute tags. Two types of input DICOMs
* objects are supported:
* <ol>
*   <li>a streamable DICOM object represented by a
*       {@link java.io.InputStream InputStream}
*       object </li>
*   <li>a DICOM file object represented by a {@link java.io.File File} object
*       </li>
* </ol>
* <p>
* The DicomService object loads the DICOM data model required for
* parsing the DICOM object.
* <p> If a requested DICOM value was not able to be extracted, then it is
* put into the map as a pair consisting of:
* <ol>
*   <li>the DICOM value locator or attribute tag string</li>
*   <li>the {@link DicomServiceException} object</li>
* </ol>.
*/

public final class DicomLocatorService extends DicomService
{
  // The class identity is used to identify the class when logging/tracing
  // messages.
  private static Logger s_logger = Logger.getLogger(DicomLocatorService.class.getName());

  private final String[] m_locators;
  private DicomLocatorPathGroup m_locatorPathGroup = null;


  /**
  * Creates a service object for extracting values of the DICOM
  * attributes identified by the set of DICOM value locators.
  * If an error occurs during the service object's creation,
  * then a {@link DicomServiceException} exception is re-thrown.
  * @param locators a String array of DICOM value locators
  * @exception DicomServiceException if an error occurs during
  *                     the creation of the service object
  */
  public DicomLocatorService(String[] locators) throws DicomServiceException
  {
    this(locators, true);
  }


  /**
  * Creates a service object for extracting values of the DICOM
  * attributes identified by the set of DICOM value locators.
  * @param locators a String array of DICOM value locators
  * @param check whether to check the compatibility of services and libraries
  * @exception DicomServiceException if an error occurs during
  *                     the creation of the service object
  */
  public DicomLocatorService(String[] locators, boolean check)
    throws DicomServiceException
  {
    if (locators == null)
    {
      DicomServiceException dse =
        DicomServiceException.createDicomServiceException("DCM_INPUT_LOCPATH_NULL",
                                                          new NullPointerException());
      throw dse;
    }

    m_locators = new String[locators.length];
    System.arraycopy(locators, 0, m_locators, 0, locators.length);

    // Verify that we have the proper usage of services and libraries,
    // if requested by the caller.
    if (check == true)
    {
      checkCompatibility();
    }

    // Load the DICOM model files if they are not already loaded.
    loadDataModel();

    // try to build the DicomLocatorPathGroup object
    int fcInd;
    try
    {
      m_locatorPathGroup = new DicomLocatorPathGroup(locators);

      // Build the appropriate tag list needed
      m_storedTagList =
        DicomLocatorPathGroup.merge(m_locatorPathGroup, s_orclTagList);

      // Check for any uses of a composite attribute
      fcInd =  m_locatorPathGroup.getFirstCompositeTagInd(false);
    } catch (Throwable e)
    {
      throw DicomServiceException.createDicomServiceException(e);
    }
    if (fcInd != -1)
      throw DicomServiceException.createDicomServiceException("DCM_ATTR_NOT_SCALAR",
                                                              locators[fcInd]);
  }


  /**
  * Reads the values of a set of 0 or more DICOM value locators and/or
  * attribute tags from the input stream.  If an error occurs during the
  * reading of the values, then a {@link DicomServiceException} exception is
  * re-thrown.
  * @param stream the DICOM stream input
  * @param errmap a Map object that, if not null, will contain any errors that
  *               arise during the processing of the underlying DICOM. If the
  *               map is DicomService.IGNORE_ERROR, errors are ignored; if it is
  *               DicomService.THROW_EXCEPTION, errors are thrown. In both cases
  *               no error report is put into the map.
  * @return a String array containing the values for the attributes that
  *         matched the locator or tag string set, in the order of the set.
  * @exception java.io.IOException
  * @exception DicomServiceException
  */
  public String[] getFirstAttrs(InputStream stream, Map<String, Throwable> errmap)
    throws DicomServiceException, IOException
  {
    if (stream == null)
    {
      DicomServiceException dse =
         DicomServiceException.createDicomServiceException("DCM_INPUTSTREAM_NULL",
                                    new NullPointerException());
      throw dse;
    }

    String nds[] = null;
    nds = getAttributeValues(new DicomSeekBufferInputStream(stream), false, errmap);
    return nds;
  }


  /**
  * Returns the first available values of a set of 0 or more DICOM Locator
  * format strings and/or attribute tag strings. If an error occurs during
  * the retrieval of the values, then a {@link DicomServiceException} is
  * re-thrown.
  * @param dicomFile the DICOM file
  * @param errmap a Map object that, if not null, will contain any errors that
  *               arise during the processing of the underlying DICOM. If the
  *               map is DicomService.IGNORE_ERROR, errors are ignored; if it is
  *               DicomService.THROW_EXCEPTION, errors are thrown. In both cases
  *               no error report is put into the map.
  * @return The String array that will be in the same order as the array of
  *         DICOM locator strings and attribute tag strings used when the
  *         service object was instantiated.
  * @exception IOException
  * @exception DicomServiceException
  */
  public String[] getFirstAttrs(File dicomFile, Map<String, Throwable> errmap)
    throws DicomServiceException, IOException
  {
    if (dicomFile == null)
    {
       DicomServiceException dse =
          DicomServiceException.createDicomServiceException("DCM_INPUT_FILE_NULL",
                                     new NullPointerException());
      throw dse;
    }

    String nds[] = null;

    FileSeekableInputStream sis = new FileSeekableInputStream(dicomFile);
    try
    {
      DicomInputStream is = new DicomInputStream(sis);
      nds = getAttributeValues(is, false, errmap);
      is.close();
    }
    finally
    {
      sis.close();
    }

    return nds;
  }


  /**
  * Returns the array of locator strings that was part of this instance's
  * initialization parameters.
  */
  public String[] getLocators()
  {
    String[] ret = new String[m_locators.length];
    System.arraycopy(m_locators, 0, ret, 0, m_locators.length);
    return ret;
  }


  /**
  * A base method for getting the attribute values from a DicomInputStream
  * implementation of a stream. Errors collected in the map during the
  * extraction are replaced by DicomServiceException objects wrapping them.
  * @param dis the DICOM input stream
  * @param wantAllNTValues passed on to the metadata extraction
  * @param errmap the error map, or one of the special markers
  * @exception DicomServiceException
  */
  private String[] getAttributeValues(DicomInputStream dis,
                                      boolean wantAllNTValues,
                                      Map<String, Throwable> errmap)
    throws DicomServiceException
  {
    Map<String, Throwable> dcm_errmap = null;
    DicomObj dobj = parseDicomObject(dis);

    // Map the special errmap markers onto the flags expected by
    // extractMetadata().
    try
    {
      boolean throwFlag = false;
      if (errmap == IGNORE_ERROR)
        dcm_errmap = null;
      else
        dcm_errmap = errmap;
      if (errmap == THROW_EXCEPTION)
      {
        throwFlag = true;
        dcm_errmap = null;
      }

      // provide error report in errmap
      String ndstrs[] = dobj.extractMetadata(m_locatorPathGroup,
                       wantAllNTValues, throwFlag, dcm_errmap);

      if (dcm_errmap != null)
      {
         Iterator<String> iter = dcm_errmap.keySet().iterator();
         while (iter.hasNext())
         {
            String key = iter.next();
            Throwable eVal = dcm_errmap.get(key);
            DicomServiceException eVal2 = DicomServiceException.createDicomServiceException(eVal);
            dcm_errmap.put(key, eVal2);
         }
      }
      return (ndstrs);

    } catch (Throwable ex)
    {
      DicomServiceException dse = DicomServiceException.createDicomServiceException(ex);
      throw dse;
    }
  }

}
