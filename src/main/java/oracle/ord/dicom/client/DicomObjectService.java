package oracle.ord.dicom.client;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.logging.Logger;

import oracle.ord.dicom.adapter.DicomAdapter;
import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.img.DcmCvtCore;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.jai.io.SeekableInputStreamAdapter;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Provides a way to process various services on a DICOM object. The services
 * are dependent upon the method being used. Two types of input DICOMs objects
 * are supported:
 * <ol>
 *   <li>a streamable DICOM object represented by a
 *       {@link java.io.InputStream InputStream} object</li>
 *   <li>a DICOM file object represented by a {@link java.io.File File}
 *       object
 *   </li>
 * </ol>
 * <p> The DicomService object loads the DICOM data model required for
 * parsing the DICOM object.
 */

public class DicomObjectService extends DicomService
{
   // The class identity is used to identify the class when logging/tracing
   // messages.
   private static LazyLogger s_logger = new LazyLogger(Logger.getLogger(DicomObjectService.class.getName()));


   private SeekableStream m_sis = null;
   // the source stream this object opened from a File, closed when replaced or by close()
   private FileSeekableStream m_file_sis = null;
   private DicomObj m_obj = null;
   private DicomObj m_out_obj = null;

   /**
    * Initializes this object to use a File object as the source DICOM
    * object to be processed by the methods of the object.
    * @param dicomobj DICOM source object
    * @exception DicomServiceException if the DICOM source object is null
    *            or the data model cannot be loaded
    * @exception IOException if the file cannot be opened
    */
   public DicomObjectService(File dicomobj) throws DicomServiceException, IOException
   {
      this(dicomobj, true);
   }

   public DicomObjectService(File dicomobj, boolean checkRuntime) throws DicomServiceException, IOException
   {
      if (checkRuntime)
         checkCompatibility();

      loadDataModel();

      setSource(dicomobj);
   }

   /**
    * Initializes this object to use an InputStream object as the source
    * DICOM object to be processed by the methods of the object.
    * @param dicomobj DICOM source object
    * @exception DicomServiceException if the DICOM source object is null
    *            or the data model cannot be loaded
    * @exception IOException if the stream cannot be wrapped
    */
   public DicomObjectService(InputStream dicomobj) throws DicomServiceException, IOException
   {
      this(dicomobj, true);
   }

   public DicomObjectService(InputStream dicomobj, boolean checkRuntime) throws DicomServiceException, IOException
   {
      if (checkRuntime)
         checkCompatibility();

      loadDataModel();

      setSource(dicomobj);
   }

   /**
    * Associates a File object as the source input DICOM object to the methods
    * of the DicomObjectService object. This method allows different files to
    * be associated to the single DicomObjectService.
    * @param dicomobj DICOM source object
    * @exception DicomServiceException if the DICOM source object is null
    */
   public void setSource(File dicomobj) throws DicomServiceException, IOException
   {
      if (dicomobj == null)
      {
         DicomServiceException dse = DicomServiceException.createDicomServiceException("DCM_INPUT_FILE_NULL",
                                                                                  new NullPointerException());
         throw dse;
      }
      close();
      m_sis = m_file_sis = new FileSeekableStream(dicomobj);
      m_obj = null;
   }

   /**
    * Associates a InputStream and SeekableStream object as the source input
    * DICOM object to the methods of the DicomObjectService object.
    * This method allows different InputStreams to be associated to the single
    * DicomObjectService.
    * @param dicomobj DICOM source object
    * @exception DicomServiceException if the DICOM source object is null
    */
   public void setSource(InputStream dicomobj) throws DicomServiceException, IOException
   {
      if (dicomobj == null)
      {
         DicomServiceException dse = DicomServiceException.createDicomServiceException("DCM_INPUTSTREAM_NULL",
                                                                                  new NullPointerException());
         throw dse;
      }
      close();
      if (dicomobj instanceof SeekableStream)
         m_sis = (SeekableStream) dicomobj;
      else
         m_sis = SeekableStream.wrapInputStream(dicomobj, true);
      m_obj = null;
   }

   /**
    * Closes the file that this object opened for a File source. A source
    * InputStream stays open: it belongs to the caller.
    * @exception IOException if the file cannot be closed
    */
   public void close() throws IOException
   {
      if (m_file_sis != null)
         m_file_sis.close();
      m_file_sis = null;
   }

   private void initObject() throws DicomServiceException
   {
      if (m_obj == null)
      {
         try
         {
            // Wrap the SeekableStream as a SeekableInputStream for reading.
            DicomInputStream din =
               new DicomInputStream(SeekableInputStreamAdapter.getSeekableInputStream(m_sis));
            m_obj = new DicomObj(din);
            m_obj.parseInputStream();
         }
         catch (Throwable th)
         {
            DicomServiceException dse = DicomServiceException.createDicomServiceException(th);
            throw dse;
         }
      }
   }

   /**
    * Extracts all available metadata from the input DICOM object and
    * writes an XML representation of it to the Writer object.
    * @param xmlout the target Writer; this should not be null
    */
   public void extractMetadata(Writer xmlout)
     throws DicomServiceException, IOException
   {
      initObject();
      try
      {
         m_obj.printXML(xmlout);
      }
      catch (Throwable th)
      {
         throw DicomServiceException.createDicomServiceException(th);
      }
   }

   /**
    * Processes a copy of the source DICOM object as described by the
    * command string and writes the result to an OutputStream object.
    */
   public void processCopy(String dicomprocess, OutputStream fos)
     throws DicomServiceException, IOException
   {
      initObject();

      // The conversion is to be done synchronously in-JVM.
      DcmCvtCore.setClientSide(true);

      try
      {
         DcmCvtCore.Convert(m_sis, m_obj, fos, null, dicomprocess, null, "processCopy");
      }
      catch (Throwable th)
      {
         throw DicomServiceException.createDicomServiceException(th);
      }
   }

   public void convert(String transferSyntaxUID, 
                       SeekableOutputStream ros,
                       boolean isHeaderless)
     throws DicomServiceException, IOException
   {
      // check for a valid transferSyntax
      transferSyntaxUID = transferSyntaxUID.trim();
      if (!DicomDtUI.isValidUID(transferSyntaxUID))
         throw DicomServiceException.createDicomServiceException(new DicomException("invalid value",
                                                                  53472));
      
      // init the object
      initObject();

      m_out_obj = null;
      try
      {
         // Wrap the SeekableStream as a SeekableInputStream for reading.
         DicomInputStream din =
            new DicomInputStream(SeekableInputStreamAdapter.getSeekableInputStream(m_sis));
         m_out_obj = new DicomObj(din);

         // parse the input
         m_out_obj.parseInputStream();

         // set header less
         m_out_obj.setHeaderless(isHeaderless);
           
         // replace the existing transfer syntax uid
         DicomAttrValue dav = new DicomAttrValue(DicomAttrTag.TRANSFER_SYNTAX_UID);
         dav.addChild(transferSyntaxUID);
         m_out_obj.addUnique(dav, true);
      }
      catch (Throwable th)
      {
         DicomServiceException dse = DicomServiceException.createDicomServiceException(th);
         throw dse;
      }

      writeDicom(transferSyntaxUID, ros, "processCopy");
   }

   /**
    * Creates a DICOM object from its XML metadata description and
    * writes it as a byte stream.
    */
   public void createDicom(Reader xmlSourceIn,
                           SeekableOutputStream ros)
   throws DicomServiceException, IOException
   {
      m_obj = null;
      m_out_obj = null;
 

      try
      {
         // NOTE: any failure of the following methods will throw an exception
         m_out_obj = DicomAdapter.createDicomObject(xmlSourceIn);
      }
      catch (DicomException e)
      {
         throw DicomServiceException.createDicomServiceException(e);
      }

      writeDicom(null, ros, "createDicom");
   }

   private static int getCompressionCodec(String uid)
   {
      try
      {
         switch (uid.length())
         {
             case 19:
               if (uid.equals("1.2.840.10008.1.2.5"))
                  return (3200);
               else if (uid.equals("1.2.840.10008.1.2.1"))
                  return (3201);
               else if (uid.equals("1.2.840.10008.1.2.2"))
                  return (3202);
               return (3000);

             case 22:
               if (uid.equals("1.2.840.10008.1.2.1.99") )
                  return (3203);

               if (uid.substring(0, 20).equals("1.2.840.10008.1.2.4.") == false)
                  return (3000);
               switch (Integer.parseInt(uid.substring(20)))
               {
                 case 50: return (3001);
                 case 51: return (3002);
                 case 57: return (3003);
                 case 70: return (3004);
                 case 80: return (3005);
                 case 81: return (3006);
                 case 90: return (3007);
                 case 91: return (3008);
                 default: return (3999);
               }

             case 23:
               if (uid.equals("1.2.840.10008.1.2.4.100"))
                  return (3100);
               return (3000);
             default:
               return (3000);

         }
      } catch (NumberFormatException exc)
      {
        return 3000;
      }
   }

   private void writeDicom(String transferSyntaxUID, 
                           SeekableOutputStream ros,
                           String caller)
     throws DicomServiceException, IOException
   {
      int cmpType;
      if ((transferSyntaxUID != null) && (transferSyntaxUID.length() > 0))
         cmpType = getCompressionCodec(transferSyntaxUID);
      else
         cmpType = m_out_obj.getCompressionCodec();


      String format;

      switch(cmpType)
      {
         case 3000:
         case 3201:
         case 3202:
            format = "raw";
            break;

         case 3001:
         case 3002:
            format = "jpeg";
            break;

         case 3003:
         case 3004:
            format = "jpeg-lossless";
            break;

         case 3005:
         case 3006:
            format = "jpeg-ls";
            break;

         case 3007:
         case 3008:
            format = "jpeg2000";
            break;

         case 3100:
           format = "mpeg";
           break;

         case 3200:
            format = "dicomrle";
            break;

         case 3203:
             format = "deflate";
             break;

         default:
            format = "jpeg";
            break;
      }

      // set the right fileformat and compressionFormat
      String command_f = "fileformat=dicm" + ", compressionFormat=" + format;
      if ((m_obj != null) && (m_obj.getNumberOfFrames()>1))
         command_f += ", frame=all";

      final String command_f1 = command_f;
      s_logger.finest(new Lazy<String>() 
      {
          public String force()
          {
              return "command = " + command_f1;
          }
      });

      // call internal convert method
      // The conversion is to be done synchronously in-JVM.
      DcmCvtCore.setClientSide(true);

      try
      {
         DcmCvtCore.Convert(m_sis, m_obj, ros, m_out_obj, command_f, null, caller);
      }
      catch (Throwable th)
      {
         throw DicomServiceException.createDicomServiceException(th);
      }

   }
}
