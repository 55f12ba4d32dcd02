/*
 * Maps a configured repository type to the service object that handles DIMSE requests for it,
 * failing with IllegalStateException on any other outcome.
 */
package oracle.ord.dicom.net.repos11;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;

public class DICOMReposServiceFactory
{
  private static final Logger s_logger = 
    Logger.getLogger(DICOMReposServiceFactory.class.getCanonicalName());
  
  public static DICOMReposService createReposService(DimseLayer dl,
          DICOMReposAdapterConfig spec, DICOMReposService.ReposType type)
  {
    try
    {
      switch (type)
      {
        case ORACLE_UCM_RIDC:
          return new DICOMUCMRIDCService(dl, spec);
        case ORACLE_DATABASE:
          return new DICOMDBService(dl, spec);
        default:
          s_logger.log(Level.SEVERE, "Unknown repos type: {0}", type);
      }
    } catch (Throwable t)
    {
      // A null type makes the switch throw NullPointerException, which also lands here. Unknown
      // types and construction errors are logged as SEVERE and end in the same
      // IllegalStateException with no cause.
      s_logger.log(Level.SEVERE, "Internal error", t);
    }
    throw new IllegalStateException();
  }
}
