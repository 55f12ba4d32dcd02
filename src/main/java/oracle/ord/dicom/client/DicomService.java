/*
 * Base for the DICOM client services: it loads the repository data model once, checks versions
 * across the client, engine and image I/O packages, and parses a DicomInputStream into a DicomObj.
 * DicomTagService's constructor calls checkCompatibility and loadDataModel. It then sets
 * m_storedTagList by merging its selection with s_orclTagList before parseDicomObject is used.
 * Failures from each step surface as DicomServiceException.
 */
package oracle.ord.dicom.client;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;

public abstract class DicomService
{
  /**
   * Marker passed as an exception map to mean that per-attribute errors are dropped. It and
   * THROW_EXCEPTION are both empty, so AbstractMap.equals would call them equal; callers must
   * compare by reference, as DicomTagService does with ==.
   */
  public static final Map<String, Throwable> IGNORE_ERROR =
    new ConstantMap<String, Throwable>(Collections.<Map.Entry<String, Throwable>>emptySet());
    
  /**
   * Marker meaning that an attribute error is thrown. DicomTagService turns it into throwOnError
   * true with a null map.
   */
  public static final Map<String, Throwable> THROW_EXCEPTION = 
    new ConstantMap<String, Throwable>(Collections.<Map.Entry<String, Throwable>>emptySet());

  /**
   * Read and written only under ldmLock. It stays false after a failed load, so the next call
   * retries.
   */
  private static boolean s_dataModelLoaded = false;

  /**
   * Header tags that DicomTagService merges into its stored list alongside the caller's selection;
   * filled once in the static block below.
   */
  static final DicomLocatorPathGroup s_orclTagList =
                  new DicomLocatorPathGroup();

  DicomLocatorPathGroup m_storedTagList = null;

  private static final Object ldmLock = new Object();

  static
  {
    s_orclTagList.broaden(DicomLocatorPath
      .createLocatorPath(DicomAttrTag.HEADER_LENGTH));
    s_orclTagList.broaden(DicomLocatorPath
      .createLocatorPath(DicomAttrTag.MEDIA_STORAGE_SOP_CLASS_UID));
    s_orclTagList.broaden(DicomLocatorPath
      .createLocatorPath(DicomAttrTag.MEDIA_STORAGE_SOP_INSTANCE_UID));
    s_orclTagList.broaden(DicomLocatorPath
      .createLocatorPath(DicomAttrTag.TRANSFER_SYNTAX_UID));
    s_orclTagList.broaden(DicomLocatorPath
      .createLocatorPath(DicomAttrTag.SPECIFIC_CHARACTER_SET));
    s_orclTagList.broaden(DicomLocatorPath
      .createLocatorPath(DicomAttrTag.SOP_INSTANCE_UID));
  }

  /**
   * Sets the repository data model at most once per loaded class, and concurrent callers wait on
   * ldmLock. Any Throwable becomes DCM_DM_NOT_LOADED with the cause attached.
   */
  static void loadDataModel() throws DicomServiceException
  {
    synchronized (ldmLock)
    {
      if (!s_dataModelLoaded)
      {
        try
        {
          DicomRepos.setDataModel();
          s_dataModelLoaded = true;
        }
        catch (Throwable t)
        {
          s_dataModelLoaded = false;
          throw DicomServiceException.createDicomServiceException(
            "DCM_DM_NOT_LOADED", t);
        }
      }
    }
  }

  protected static void checkCompatibility() throws DicomServiceException {
    // Get implementation version of the client jar
    String clientJarVersion =
      Package.getPackage("oracle.ord.dicom.client").getImplementationVersion();
    // Get implementation version of the engine jar
    String engineJarVersion =
      Package.getPackage("oracle.ord.dicom.engine").getImplementationVersion();
    // A missing client jar version means the library is corrupted
    if(clientJarVersion == null) {
      throw DicomServiceException.createDicomServiceException(
        "DCM_LIB_CORRUPTED");
    }
    // Check for version compatibility of service and engine
    if(!clientJarVersion.equals(engineJarVersion)) {
      throw DicomServiceException.createDicomServiceException(
        "DCM_SERVJAR_MISMATCH", engineJarVersion,
        clientJarVersion);
    }
    // Check for version compatibility of jaiio
    String jaiIoJarVersion = null;
    // Prefers the oracle.ord.media.jai.io package version and falls back to oracle.ord.media.io
    // when the former is not known to the class loader.
    if (Package.getPackage("oracle.ord.media.jai.io") != null)
    {
      jaiIoJarVersion =
          Package.getPackage("oracle.ord.media.jai.io").getImplementationVersion();
    }
    else
    {
      jaiIoJarVersion =
          Package.getPackage("oracle.ord.media.io").getImplementationVersion();
    }
    if(!clientJarVersion.equals(jaiIoJarVersion)) {
      throw DicomServiceException.createDicomServiceException(
        "DCM_JAIIOJAR_MISMATCH", jaiIoJarVersion,
        clientJarVersion);
    }
  }

  DicomObj parseDicomObject(DicomInputStream dicomInputStream)
    throws DicomServiceException
  {
    DicomObj simpleDicomObj = null;
    try
    {
      // Create the DICOM object and set the tags to be stored while parsing
      simpleDicomObj = new DicomObj(dicomInputStream);
      simpleDicomObj.setDefaultTagList(m_storedTagList);

      // Parse input stream
      simpleDicomObj.parseInputStream();
    }
    catch (Throwable e)
    {
      // Any failure, including Errors such as OutOfMemoryError, goes through the Throwable
      // factory, which picks the message from the engine error code.
      throw DicomServiceException.createDicomServiceException(e);
    }      
    return simpleDicomObj;
  }

  
  protected DicomService()
  {
  }

  // Empty map whose instances serve as identity markers for error handling
  private static final class ConstantMap<K, V> extends AbstractMap<K, V>
  {
    private final Set<Map.Entry<K, V>> set;

    public ConstantMap(Set<Map.Entry<K, V>> set)
    {
      this.set = set;
    }

    /**
     * AbstractMap derives size, get and containsKey from this set. Its inherited put throws
     * UnsupportedOperationException, so these markers cannot be filled.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
      return set;
    }
  }
}
