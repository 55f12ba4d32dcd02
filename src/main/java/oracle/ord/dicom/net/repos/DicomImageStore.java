package oracle.ord.dicom.net.repos;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

/**
 * This displays the implemented functions by a Repository Implementation.
 */
public interface DicomImageStore
{
  public enum Capability
  {
    STORE,

    RETRIEVE,

    STORAGE_COMMIT,

    /**
     * Identifies if the implementation of the storing, retrieving or async
     * deletion is trying to avoid blocking.
     */
    NONBLOCKING
  };

  interface Image
  {
    InputStream getInputStream();
  }

  public enum CommitmentResponse
  {
    Success,

    ProcessingFailure,

    NoSuchObject,

    ResourceLimitation,

    UnsupportedSOPClass,

    ClassInstanceConflict,

    DuplicateTransaction
  }

  Set<Capability> getCapabilities();

  /**
   * Retrieves the object with the corresponding objectId into a stream that
   * could be given to the caller.
   * 
   * @param objectId
   *          The ID of the object that should be returned.
   * @param context
   *          Information passed to a specific DicomImageStore implementation.
   */
  Image retrieve(
    String objectId,
    Map<String, String> context)
    throws IOException;

  /**
   * This stores the incoming stream to the repository under the given
   * objectId.
   * 
   * @param objectId
   *          The ID that should be associated with the incoming stream in the
   *          repository.
   * @param image
   *          The stream containing the image that is subject to storing.
   */
  void store(
    String objectId,
    Image image)
    throws IOException;

  /**
   * This provides a storage commitment response for the object.
   * 
   * @param objectId
   *          The ID that should be associated with the incoming stream in the
   *          repository.
   * @param detailsString
   *          Further details of the commitment request.
   */
  CommitmentResponse getStorageCommitment(
    String objectId,
    String detailsString)
    throws IOException;
}
