/*
 * Parses one DICOM object into a map of metadata strings and keeps the parsed dataset for later
 * retrieval. A File is opened, passed to the stream overload and closed in a finally block. That
 * overload wraps the stream in a DicomSeekBufferInputStream for parseDicomStream, which builds the
 * dataset and returns all of its metadata.
 */
package oracle.ord.dicom.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomSeekBufferInputStream;
import oracle.ord.dicom.obj.DICOMDataset;

public class DICOMDatasetParser extends DicomService
{
  private DICOMDataset m_dataset = null;

  public DICOMDatasetParser() throws DicomServiceException
  {
    loadDataModel();
  }

  public Map<String, String> parseDataset(InputStream is, String fileName)
    throws DicomServiceException, IOException
  {
    if (is == null)
    {
      DicomServiceException dse = DicomServiceException.createDicomServiceException("DCM_INPUTSTREAM_NULL",
                                                                                    new NullPointerException());
      throw dse;
    }
    DicomInputStream sis = new DicomSeekBufferInputStream(is);
    return (parseDicomStream(sis, fileName));
  }

  public Map<String, String> parseDataset(File dicomFile, String fileName)
    throws DicomServiceException, IOException
  {
    InputStream is = new FileInputStream(dicomFile);
    try
    {
      return (parseDataset(is, fileName));
    } finally
    {
      is.close();
    }
  }


  private Map<String, String> parseDicomStream(DicomInputStream is, String fileName)
    throws DicomServiceException
  {
    try
    {
      // If this constructor throws, m_dataset still holds the dataset from the previous parse. Any
      // Throwable, errors included, is rethrown as a DicomServiceException.
      m_dataset = new DICOMDataset(is, fileName);
      return (m_dataset.getAllMetadata());
    } catch (Throwable th)
    {
      throw DicomServiceException.createDicomServiceException(th);
    }
  }

  public DICOMDataset getDataset()
  {
    return m_dataset;
  }

}
