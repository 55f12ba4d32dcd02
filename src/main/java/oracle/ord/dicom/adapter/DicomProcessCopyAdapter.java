/*
 * Copies or converts a DICOM image from a BLOB or BFILE source into a destination BLOB through
 * DcmCvtCore: the processCopy overloads use Convert and the processCopy_large overloads use
 * largeImageConvert. Every variant builds a source DicomObj with all attributes and opens a source
 * input stream and an ExtBlobOutputStream over dstBlob[0]. It then runs the conversion and
 * replaces dstBlob[0] with the stream's BLOB. The longer overloads also build a destination
 * DicomObj, stamp it with the given SOP instance UID and, in mode 1, return its metadata and UIDs.
 * Failures become a status through runErrorHandle, and 0 means success.
 */
package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.img.DcmCvtCore;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class DicomProcessCopyAdapter extends DicomAdapter
{
  private static Logger s_logger = Logger.getLogger(DicomProcessCopyAdapter.class.getName());
  /**
   * Buffer size hint for BLOB streams: 256 * 1024 = 262144 bytes. BFILE input streams are opened
   * without it, though every output stream uses it.
   */
  private static final int BLOB_BUFFER_HINT = 256 * 1024;
  
    
  public DicomProcessCopyAdapter()
  {
  }

  /**
   * BLOB-to-BLOB copy through Convert. errorMsg[0] is cleared first, so a successful call leaves
   * it empty. dstBlob[0] must hold a BLOB on entry because the output stream is built over it. The
   * last createDicomObject argument is true exactly when no source metadata CLOB is given.
   */
  public static int processCopy(int mode, BLOB srcBlob, CLOB srcMetaData, BLOB extBlob, String options, BLOB[] dstBlob, String[] errorMsg)
  {
    int status = 0;
    DicomObj dicomObj = null;
    BlobInputStream inputStream = null;
    ExtBlobOutputStream outputStream = null;
    errorMsg[0] = "";
    
    try {
      DicomRepos.getRepos().checkDataModel();
      
      dicomObj = createDicomObject(srcBlob, srcMetaData, extBlob, DicomAllAttrLPG.getInstance(), srcMetaData == null);
      s_logger.finest("Got the DicomObj");
     
      // open the input and output stream
      try
      {
        inputStream = ImgUtils.getPrivilegedInputStream(srcBlob, BLOB_BUFFER_HINT);
        // The source stream is attached only when createDicomObject did not already give the
        // object a binary data stream, so an existing one is kept.
        if (dicomObj.getBinaryDataInputStream() == null)
        {
          dicomObj.setInputStream(new DicomInputStream(inputStream));
        }

        outputStream = new ExtBlobOutputStream(dstBlob[0], BLOB_BUFFER_HINT);
      }
      catch (IOException e)
      {
        // The null checks tell which step failed. A null inputStream means opening the source
        // failed. Otherwise the failure came after the source was opened, either while wrapping it
        // in DicomInputStream or while creating the output stream.
        if (inputStream == null)
        {
          // All stream failures use error code 53904 and keep the IOException as the cause.
          throw new DicomException("cannot create blob input stream", e, 53904);
        }
        else 
        {
          if (outputStream == null)
          {
            throw new DicomException("cannot create blob output stream", e, 53904);          
          }
          else 
          {
            throw new DicomException("cannot create input or output stream", e, 53904);          
          }
        }
      }
      
      DcmCvtCore.Convert(inputStream, dicomObj, outputStream, null, options, null, "processCopy"); 
      // The BLOB that the output stream ends up holding replaces the caller's locator, so callers
      // must read dstBlob[0] after the call.
      dstBlob[0] = (BLOB) (outputStream.getBlob());
    } 
    catch (Throwable t)
    {
      status = runErrorHandle(t, errorMsg);
    }
    finally
    {
      // These closes run on both success and failure. An IOException from closing the input stream
      // is ignored, so it cannot replace the status already set.
      if (dicomObj != null) dicomObj.close();
      if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
    }
    
    return status;
  }

  /**
   * Same steps as the BLOB processCopy, but the work goes through largeImageConvert, which takes
   * no operation name.
   */
  public static int processCopy_large(int mode, BLOB srcBlob, CLOB srcMetaData, BLOB extBlob, String options, BLOB[] dstBlob, String[] errorMsg)
  {
    int status = 0;
    DicomObj dicomObj = null;
    BlobInputStream inputStream = null;
    ExtBlobOutputStream outputStream = null;
    errorMsg[0] = "";
    
    try {
      DicomRepos.getRepos().checkDataModel();
      
      dicomObj = createDicomObject(srcBlob, srcMetaData, extBlob, DicomAllAttrLPG.getInstance(), srcMetaData == null);
      s_logger.finest("Got the DicomObj");
      
      // open the input and output stream
      try
      {
        inputStream = ImgUtils.getPrivilegedInputStream(srcBlob, BLOB_BUFFER_HINT);
        if (dicomObj.getBinaryDataInputStream() == null)
        {
          dicomObj.setInputStream(new DicomInputStream(inputStream));
        }

        outputStream = new ExtBlobOutputStream(dstBlob[0], BLOB_BUFFER_HINT);
      }
      catch (IOException e)
      {
        if (inputStream == null)
        {
          throw new DicomException("cannot create blob input stream", e, 53904);
        }
        else 
        {
          if (outputStream == null)
          {
            throw new DicomException("cannot create blob output stream", e, 53904);          
          }
          else 
          {
            throw new DicomException("cannot create input or output stream", e, 53904);          
          }
        }
      }
      
      DcmCvtCore.largeImageConvert(inputStream, dicomObj, outputStream, null, options, null); 
      dstBlob[0] = (BLOB) (outputStream.getBlob());
    } 
    catch (Throwable t)
    {
      status = runErrorHandle(t, errorMsg);
    }
    finally
    {
      if (dicomObj != null) dicomObj.close();
      if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
    }
    
    return status;
  }

  /**
   * BFILE source form of processCopy. The input stream is opened without a buffer hint, and the
   * first error message names a bfile stream.
   */
  public static int processCopy(int mode, BFILE srcBfile, CLOB srcMetaData, BLOB extBlob, String options, BLOB[] dstBlob, String[] errorMsg)
  {
    int status = 0;
    errorMsg[0] = "";
    DicomObj dicomObj = null;
    BfileInputStream inputStream = null;
    ExtBlobOutputStream outputStream = null;
    errorMsg[0] = "";
    
    try
    {
      DicomRepos.getRepos().checkDataModel();
      
      dicomObj = createDicomObject(srcBfile, srcMetaData, extBlob, DicomAllAttrLPG.getInstance(), srcMetaData == null);
      s_logger.finest("Got the DicomObj");
     
      // open the input and output stream
      try
      {
        inputStream = ImgUtils.getPrivilegedInputStream(srcBfile);
        if (dicomObj.getBinaryDataInputStream() == null)
        {
          dicomObj.setInputStream(new DicomInputStream(inputStream));
        }

        outputStream = new ExtBlobOutputStream(dstBlob[0],BLOB_BUFFER_HINT);
      }
      catch (IOException e)
      {
        if (inputStream == null)
        {
          throw new DicomException("cannot create bfile input stream", e, 53904);
        }
        else 
        {
          if (outputStream == null)
          {
            throw new DicomException("cannot create blob output stream", e, 53904);          
          }
          else 
          {
            throw new DicomException("cannot create input or output stream", e, 53904);          
          }
        }
      }
      
      DcmCvtCore.Convert(inputStream, dicomObj, outputStream, null, options, null, "processCopy"); 
      dstBlob[0] = (BLOB) (outputStream.getBlob());
    } 
    catch (Throwable t)
    {
      s_logger.finest("Exception caught!");
      status = runErrorHandle(t, errorMsg);
    }
    finally
    {
      if (dicomObj != null) dicomObj.close();
      if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
    }
    
    return status;
  }

  /**
   * BFILE source with largeImageConvert; otherwise it matches the BFILE processCopy step for step.
   */
  public static int processCopy_large(int mode, BFILE srcBfile, CLOB srcMetaData, BLOB extBlob, String options, BLOB[] dstBlob, String[] errorMsg)
  {
    int status = 0;
    errorMsg[0] = "";
    DicomObj dicomObj = null;
    BfileInputStream inputStream = null;
    ExtBlobOutputStream outputStream = null;
    errorMsg[0] = "";
    
    try
    {
      DicomRepos.getRepos().checkDataModel();
      
      dicomObj = createDicomObject(srcBfile, srcMetaData, extBlob, DicomAllAttrLPG.getInstance(), srcMetaData == null);
      s_logger.finest("Got the DicomObj");
     
      // open the input and output stream
      try
      {
        inputStream = ImgUtils.getPrivilegedInputStream(srcBfile);
        if (dicomObj.getBinaryDataInputStream() == null)
        {
          dicomObj.setInputStream(new DicomInputStream(inputStream));
        }

        outputStream = new ExtBlobOutputStream(dstBlob[0],BLOB_BUFFER_HINT);
      }
      catch (IOException e)
      {
        if (inputStream == null)
        {
          throw new DicomException("cannot create bfile input stream", e, 53904);
        }
        else 
        {
          if (outputStream == null)
          {
            throw new DicomException("cannot create blob output stream", e, 53904);          
          }
          else 
          {
            throw new DicomException("cannot create input or output stream", e, 53904);          
          }
        }
      }
      
      DcmCvtCore.largeImageConvert(inputStream, dicomObj, outputStream, null, options, null); 
      dstBlob[0] = (BLOB) (outputStream.getBlob());
    } 
    catch (Throwable t)
    {
      status = runErrorHandle(t, errorMsg);
    }
    finally
    {
      if (dicomObj != null) dicomObj.close();
      if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
    }
    
    return status;
  }

  /**
   * Large-image copy that also builds a destination object. That object is read from destXMLData
   * when given, and otherwise parsed again from the source without the extension blob. Its SOP
   * instance UID is set from sopInstanceUID before conversion. In mode 1 its metadata goes to
   * xml[0], its series, study and class UIDs go to the arrays, and extension data goes to blob[0].
   * Outside mode 1 those outputs are never read, so they may be null.
   */
  public static int processCopy_large(int mode, BLOB srcBlob, CLOB srcMetaData, BLOB extBlob, String options, BLOB[] dstBlob, CLOB destXMLData, CLOB[] xml, String[] seriesInstanceUID, String[] studyInstanceUID, String sopInstanceUID, String[] sopClassUID, BLOB[] blob, String[] errorMsg)
  {
    int status = 0;
    errorMsg[0] = "";
    DicomObj dicomObj = null;
    BlobInputStream inputStream = null;
    ExtBlobOutputStream outputStream = null;
    errorMsg[0] = "";
    
    try
    {
      DicomRepos.getRepos().checkDataModel();
      
      dicomObj = createDicomObject(srcBlob, srcMetaData, extBlob, DicomAllAttrLPG.getInstance(), srcMetaData == null);
      s_logger.finest("Got the DicomObj");
                 
      DicomObj destObj = null;
          
      if (destXMLData != null)
      {
        s_logger.finest("The destination metadata is not null. Getting the document.");
        destObj = createDicomObject(destXMLData);
        s_logger.fine("Got destObj from metaData");
      }
      else 
      {
        destObj = createDicomObject(srcBlob, srcMetaData, null, DicomAllAttrLPG.getInstance(), srcMetaData == null);
        s_logger.finest("Got destObj from source.");
      }
      
      // 23 is the UI data type
      DicomDtUI sopInstUID = (DicomDtUI) DicomDt.create(DicomDt.UI);
      // The caller's UID string is loaded into a UI value, which setSOPInstanceUID then stores on
      // destObj.
      sopInstUID.read(sopInstanceUID);
      destObj.setSOPInstanceUID(sopInstUID);

      // open the input and output stream
      try
      {
        inputStream = ImgUtils.getPrivilegedInputStream(srcBlob, BLOB_BUFFER_HINT);
        if (dicomObj.getBinaryDataInputStream() == null)
        {
          dicomObj.setInputStream(new DicomInputStream(inputStream));
        }

        outputStream = new ExtBlobOutputStream(dstBlob[0],BLOB_BUFFER_HINT);
        
        // destObj gets its own second stream over the same source, so its reads do not move
        // dicomObj's stream position.
        destObj.setInputStream(new DicomInputStream(ImgUtils.getPrivilegedInputStream(srcBlob, BLOB_BUFFER_HINT)));
      }
      catch (IOException e)
      {
        // In this overload, the third message also covers a failure while opening destObj's second
        // stream, because outputStream is already set by then.
        if (inputStream == null)
        {
          throw new DicomException("cannot create blob input stream", e, 53904);
        }
        else 
        {
          if (outputStream == null)
          {
            throw new DicomException("cannot create blob output stream", e, 53904);          
          }
          else 
          {
            throw new DicomException("cannot create input or output stream", e, 53904);          
          }
        }
      }
      
      // destObj is passed as the fourth argument, where the simpler variants pass null.
      DcmCvtCore.largeImageConvert(inputStream, dicomObj, outputStream, destObj, options, null); 
      dstBlob[0] = (BLOB) (outputStream.getBlob());
      if (mode == 1)
      {
        // The SOP instance UID output slot gets null: this overload takes that UID as a plain
        // String input, so there is no array to fill.
        writeObjMetadata(destObj, xml[0], seriesInstanceUID, studyInstanceUID, null, sopClassUID, blob[0]);
      }
    } 
    catch (Throwable t)
    {
      status = runErrorHandle(t, errorMsg);
    }
    finally
    {
      if (dicomObj != null) dicomObj.close();
      if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
    }
    
    return status;
  }

  /**
   * Destination-object variant of processCopy for a BLOB source. It follows the same steps as the
   * large BLOB overload above, but uses Convert.
   */
  public static int processCopy(int mode, BLOB srcBlob, CLOB srcMetaData, BLOB extBlob, String options, BLOB[] dstBlob, CLOB destXMLData, CLOB[] xml, String[] seriesInstanceUID, String[] studyInstanceUID, String sopInstanceUID, String[] sopClassUID, BLOB[] blob, String[] errorMsg)
  {
    int status = 0;
    errorMsg[0] = "";
    DicomObj dicomObj = null;
    BlobInputStream inputStream = null;
    ExtBlobOutputStream outputStream = null;
    errorMsg[0] = "";
    
    try
    {
      DicomRepos.getRepos().checkDataModel();
      
      dicomObj = createDicomObject(srcBlob, srcMetaData, extBlob, DicomAllAttrLPG.getInstance(), srcMetaData == null);
      s_logger.finest("Got the DicomObj");
                 
      DicomObj destObj = null;
          
      if (destXMLData != null)
      {
        s_logger.finest("The destination metadata is not null. Getting the document.");
        destObj = createDicomObject(destXMLData);
        s_logger.finest("Got destObj from metaData");
      }
      else 
      {
        destObj = createDicomObject(srcBlob, srcMetaData, null, DicomAllAttrLPG.getInstance(), srcMetaData == null);
        s_logger.finest("Got destObj from source.");
      }
      
      // 23 is the UI data type
      DicomDtUI sopInstUID = (DicomDtUI) DicomDt.create(DicomDt.UI);
      sopInstUID.read(sopInstanceUID);
      destObj.setSOPInstanceUID(sopInstUID);

      // open the input and output stream
      try
      {
        inputStream = ImgUtils.getPrivilegedInputStream(srcBlob, BLOB_BUFFER_HINT);
        if (dicomObj.getBinaryDataInputStream() == null)
        {
          dicomObj.setInputStream(new DicomInputStream(inputStream));
        }

        outputStream = new ExtBlobOutputStream(dstBlob[0],BLOB_BUFFER_HINT);
        
        destObj.setInputStream(new DicomInputStream(ImgUtils.getPrivilegedInputStream(srcBlob, BLOB_BUFFER_HINT)));
      }
      catch (IOException e)
      {
        if (inputStream == null)
        {
          throw new DicomException("cannot create blob input stream", e, 53904);
        }
        else 
        {
          if (outputStream == null)
          {
            throw new DicomException("cannot create blob output stream", e, 53904);          
          }
          else 
          {
            throw new DicomException("cannot create input or output stream", e, 53904);          
          }
        }
      }
      
      // Convert also receives the operation name "processCopy", which largeImageConvert does not
      // take.
      DcmCvtCore.Convert(inputStream, dicomObj, outputStream, destObj, options, null, "processCopy"); 
      dstBlob[0] = (BLOB) (outputStream.getBlob());
      if (mode == 1)
      {
        // Values are taken from destObj, not dicomObj, so the returned metadata and UIDs describe
        // the destination object.
        writeObjMetadata(destObj, xml[0], seriesInstanceUID, studyInstanceUID, null, sopClassUID, blob[0]);
      }
    } 
    catch (Throwable t)
    {
      status = runErrorHandle(t, errorMsg);
    }
    finally
    {
      if (dicomObj != null) dicomObj.close();
      if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
    }
    
    return status;
  }
  
  /**
   * BFILE source with a destination object, through Convert. The UI value is made with new
   * DicomDtUI() instead of DicomDt.create, and both source streams are opened without a buffer
   * hint.
   */
  public static int processCopy(int mode, BFILE srcBfile, CLOB srcMetaData, BLOB extBlob, String options, BLOB[] dstBlob, CLOB destXMLData, CLOB[] xml, String[] seriesInstanceUID, String[] studyInstanceUID, String sopInstanceUID, String[] sopClassUID, BLOB[] blob, String[] errorMsg)
  {
    int status = 0;
    errorMsg[0] = "";
    DicomObj dicomObj = null;
    BfileInputStream inputStream = null;
    ExtBlobOutputStream outputStream = null;
    errorMsg[0] = "";
    
    try
    {
      DicomRepos.getRepos().checkDataModel();
      
      dicomObj = createDicomObject(srcBfile, srcMetaData, extBlob, DicomAllAttrLPG.getInstance(), srcMetaData == null);
      s_logger.finest("Got the DicomObj");
                 
      DicomObj destObj = null;
          
      if (destXMLData != null)
      {
        s_logger.finest("The destination metadata is not null. Getting the document.");
        destObj = createDicomObject(destXMLData);
        s_logger.fine("Got destObj from metaData");
      }
      else 
      {
        destObj = createDicomObject(srcBfile, srcMetaData, null, DicomAllAttrLPG.getInstance(), srcMetaData == null);
        s_logger.finest("Got destObj from source.");
      }
      
      DicomDtUI sopInstUID = new DicomDtUI();
      sopInstUID.read(sopInstanceUID);
      destObj.setSOPInstanceUID(sopInstUID);

      // open the input and output stream
      try
      {
        inputStream = ImgUtils.getPrivilegedInputStream(srcBfile);
        if (dicomObj.getBinaryDataInputStream() == null)
        {
          dicomObj.setInputStream(new DicomInputStream(inputStream));
        }

        outputStream = new ExtBlobOutputStream(dstBlob[0],BLOB_BUFFER_HINT);
        
        // This second BFILE stream is separate from inputStream, so a failure here leaves
        // outputStream set and selects the third message.
        destObj.setInputStream(new DicomInputStream(ImgUtils.getPrivilegedInputStream(srcBfile)));
      }
      catch (IOException e)
      {
        if (inputStream == null)
        {
          throw new DicomException("cannot create bfile input stream", e, 53904);
        }
        else 
        {
          if (outputStream == null)
          {
            throw new DicomException("cannot create blob output stream", e, 53904);          
          }
          else 
          {
            throw new DicomException("cannot create input or output stream", e, 53904);          
          }
        }
      }
      
      DcmCvtCore.Convert(inputStream, dicomObj, outputStream, destObj, options, null, "processCopy"); 
      dstBlob[0] = (BLOB) (outputStream.getBlob());
      if (mode == 1)
      {
        writeObjMetadata(destObj, xml[0], seriesInstanceUID, studyInstanceUID, null, sopClassUID, blob[0]);
      }
    } 
    catch (Throwable t)
    {
      s_logger.finest("Exception caught!");
      status = runErrorHandle(t, errorMsg);
    }
    finally
    {
      if (dicomObj != null) dicomObj.close();
      if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
    }
    
    return status;
  }

  /**
   * BFILE source with a destination object, through largeImageConvert. checkDataModel runs before
   * the try block here, so a failure there reaches the caller as an exception instead of a status.
   * The errorMsg[0] reset also comes after it.
   */
  public static int processCopy_large(int mode, BFILE srcBfile, CLOB srcMetaData, BLOB extBlob, String options, BLOB[] dstBlob, CLOB destXMLData, CLOB[] xml, String[] seriesInstanceUID, String[] studyInstanceUID, String sopInstanceUID, String[] sopClassUID, BLOB[] blob, String[] errorMsg)
  {
    DicomRepos.getRepos().checkDataModel();
    
    int status = 0;
    errorMsg[0] = "";
    DicomObj dicomObj = null;
    BfileInputStream inputStream = null;
    ExtBlobOutputStream outputStream = null;
    errorMsg[0] = "";
    
    try
    {
      dicomObj = createDicomObject(srcBfile, srcMetaData, extBlob, DicomAllAttrLPG.getInstance(), srcMetaData == null);
      s_logger.finest("Got the DicomObj");
                 
      DicomObj destObj = null;
          
      if (destXMLData != null)
      {
        s_logger.finest("The destination metadata is not null. Getting the document.");
        destObj = createDicomObject(destXMLData);
        s_logger.finest("Got destObj from metaData");
      }
      else 
      {
        destObj = createDicomObject(srcBfile, srcMetaData, null, DicomAllAttrLPG.getInstance(), srcMetaData == null);
        s_logger.finest("Got destObj from source.");
      }
      
      DicomDtUI sopInstUID = new DicomDtUI();
      sopInstUID.read(sopInstanceUID);
      destObj.setSOPInstanceUID(sopInstUID);

      // open the input and output stream
      try
      {
        inputStream = ImgUtils.getPrivilegedInputStream(srcBfile);
        if (dicomObj.getBinaryDataInputStream() == null)
        {
          dicomObj.setInputStream(new DicomInputStream(inputStream));
        }

        outputStream = new ExtBlobOutputStream(dstBlob[0],BLOB_BUFFER_HINT);
        
        destObj.setInputStream(new DicomInputStream(ImgUtils.getPrivilegedInputStream(srcBfile)));
      }
      catch (IOException e)
      {
        if (inputStream == null)
        {
          throw new DicomException("cannot create bfile input stream", e, 53904);
        }
        else 
        {
          if (outputStream == null)
          {
            throw new DicomException("cannot create blob output stream", e, 53904);          
          }
          else 
          {
            throw new DicomException("cannot create input or output stream", e, 53904);          
          }
        }
      }
      
      // The conversion reads the source through inputStream, attached to dicomObj if it had none,
      // while destObj reads its own stream.
      DcmCvtCore.largeImageConvert(inputStream, dicomObj, outputStream, destObj, options, null); 
      dstBlob[0] = (BLOB) (outputStream.getBlob());
      if (mode == 1)
      {
        writeObjMetadata(destObj, xml[0], seriesInstanceUID, studyInstanceUID, null, sopClassUID, blob[0]);
      }
    }
    catch (Throwable t)
    {
      status = runErrorHandle(t, errorMsg);
    }
    finally
    {
      // The finally block closes only dicomObj and inputStream.
      if (dicomObj != null) dicomObj.close();
      if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
    }
    
    return status;
  }
}
