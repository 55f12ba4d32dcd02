/*
 * Writes a DICOM object into a BLOB supplied by the caller. It either builds a new image from XML
 * metadata plus a source (createDicomImage) or rewrites the metadata of an existing image
 * (writeMetadata). Each public entry point checks the data model, parses the source BLOB or BFILE
 * into a DicomObj, opens two independent input streams over that same source and passes everything
 * to the private generic writeMetadata. That worker builds the destination object and decides
 * whether pixel data must be transcoded through DcmCvtCore or can be written without conversion.
 * It writes to an ExtBlobOutputStream and hands the result back in the caller's one-element BLOB
 * array. Status is returned as an int, and every caught Throwable goes to runErrorHandle together
 * with errorText.
 */
package oracle.ord.dicom.adapter;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.img.DcmCvtCore;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.io.SeekableInputStream;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * A static-only adapter: each public method returns an int status and reports failure through
 * runErrorHandle instead of throwing to its caller.
 */
public class DicomWriteMetaAdapter extends DicomAdapter
{
    /**
     * Shared class logger; the Lazy overloads used further down defer building the message text to
     * force().
     */
    private static LazyLogger s_logger = new LazyLogger(Logger
            .getLogger("oracle.ord.dicom.adapter.DicomWriteMetaAdapter"));
    /**
     * Buffer size hint of 256 KiB (262144 bytes), given to every BLOB input and output stream
     * here; the BFILE streams are opened without one.
     */
    private static final int BLOB_BUFFER_HINT = 256 * 1024;

    /**
     * Builds a new DICOM image from XML metadata and a source BLOB, writing it into xDicomBlob[0].
     * A source that fails to parse leaves srcDicomObj null, so the worker sees no source object at
     * all.
     */
    public static int createDicomImage(BLOB blobObj,
            final BLOB[] xDicomBlob,
            final CLOB xmlMeta,
            final String[] errorText)
    {
        try {
            // Runs first, so a data model problem is reported through runErrorHandle before any
            // stream is opened.
            DicomRepos.getRepos().checkDataModel();

            DicomObj srcDicomObj = null;
            try {
                srcDicomObj = createDicomObject( blobObj );
                s_logger.finest("Got the DicomObj from Blob");
            } catch (Throwable t) {
                // a source that cannot be parsed is ignored
            }
            // Copied into a final local because the anonymous PrivilegedExceptionAction below can
            // only capture effectively final variables, and srcDicomObj is reassigned.
            final DicomObj innerXDicomObj = srcDicomObj;

            final BlobInputStream blobIn1;
            final BlobInputStream blobIn2;
            try {
                // Two separate streams over the same BLOB: the worker gives the first to
                // DcmCvtCore.Convert and uses the second as the destination's binary data input,
                // so each keeps its own read position.
                blobIn1 = ImgUtils.getPrivilegedInputStream( blobObj, 
                                                             BLOB_BUFFER_HINT );
                blobIn2 = ImgUtils.getPrivilegedInputStream( blobObj, 
                                                             BLOB_BUFFER_HINT );
            } catch (IOException e) {
                DicomException eException =
                new DicomException( "cannot create bfile input stream", e,
                                    53904 );
                throw eException;
            }
            try {
                // Runs the worker under doPrivileged with method 0, so metadataClob, seriesBlob
                // and the URI arrays are never touched. Because seriesUid is passed as null, a
                // null xmlMeta makes the worker raise a DicomAssertion. The caller name
                // "createDicom" selects updateOffset when merging.
                return AccessController.doPrivileged(
                           new PrivilegedExceptionAction<Integer>() {
                @Override
                public Integer run() throws DicomException {
                    return writeMetadata( 0, 
                                          innerXDicomObj, blobIn1, blobIn2,
                                          xDicomBlob, xmlMeta,
                                          null, null, null, null,
                                          null, null, errorText, 
                                          new String("createDicom") );
                }}  ).intValue();
            } catch (PrivilegedActionException e) {
                // run declares only DicomException, so the wrapped checked exception can be cast
                // back and rethrown into the outer catch.
                throw (DicomException) e.getException();
            }
        }
        catch (Throwable e) {
            // Stream failures and worker failures all end here; a parse failure of the source does
            // not, since it was swallowed above.
            return runErrorHandle(e, errorText);
        }
    }

    /**
     * BFILE variant of createDicomImage; the flow is the same except that the file streams take no
     * buffer hint.
     */
    public static int createDicomImage(BFILE bfileObj,
            final BLOB[] xDicomBlob,
            final CLOB xmlMeta,
            final String[] errorText)
    {
        try {
            DicomRepos.getRepos().checkDataModel();

            DicomObj srcDicomObj = null;
            try {
                srcDicomObj = createDicomObject( bfileObj );
                s_logger.finest("Got the DicomObj from BFile");
            } catch (Throwable t) {
                // a source that cannot be parsed is ignored
            }
            final DicomObj innerXDicomObj = srcDicomObj;

            final BfileInputStream bfileIn1;
            final BfileInputStream bfileIn2;
            try {
                // Two independent readers over the file, used exactly as in the BLOB variant.
                bfileIn1 = ImgUtils.getPrivilegedInputStream( bfileObj );
                bfileIn2 = ImgUtils.getPrivilegedInputStream( bfileObj );
            } catch (IOException e) {
                DicomException eException =
                new DicomException( "cannot create bfile input stream", e,
                                    53904 );
                throw eException;
            }
            try {
                return AccessController.doPrivileged(
                           new PrivilegedExceptionAction<Integer>() {
                @Override
                public Integer run() throws DicomException {
                    return writeMetadata( 0, 
                                          innerXDicomObj, bfileIn1, bfileIn2,
                                          xDicomBlob, xmlMeta,
                                          null, null, null, null,
                                          null, null, errorText, 
                                          new String("createDicom") );
                }}  ).intValue();
            } catch (PrivilegedActionException e) {
                throw (DicomException) e.getException();
            }
        }
        catch (Throwable e) {
            return runErrorHandle(e, errorText);
        }
    }

    /**
     * Rewrites the metadata of the DICOM image in xDicomBlob into xDicomBlob2[0], merged with XML
     * from xMetadata when given. Unlike createDicomImage, a source that fails to parse is an
     * error, and the worker is called directly rather than under doPrivileged.
     */
    public static int writeMetadata(int method, BLOB xDicomBlob,
            BLOB dicomBlob, final BLOB[] xDicomBlob2,
            final CLOB xMetadata, final CLOB[] metadataClob,
            final String[] contentUri, final String[] metadataUri,
            final String[] seriesUid, final String[] imageUids,
            final BLOB[] seriesBlob, final String[] errorText) 
    {
        try {
            final DicomObj         innerXDicomObj;

            DicomRepos.getRepos().checkDataModel();

            // Parses the source with the DicomAllAttrLPG instance, passing dicomBlob along; any
            // failure here goes straight to runErrorHandle.
            innerXDicomObj  = createDicomObject( xDicomBlob, null, dicomBlob,
                                             DicomAllAttrLPG.getInstance(), true ); 
            s_logger.finest("Got the DicomObj from Blob");
            BlobInputStream blobIn1 = null;
            BlobInputStream blobIn2 = null;
            try {
                blobIn1 = ImgUtils.getPrivilegedInputStream( xDicomBlob, 
                                                             BLOB_BUFFER_HINT );
                blobIn2 = ImgUtils.getPrivilegedInputStream( xDicomBlob, 
                                                             BLOB_BUFFER_HINT );
            } catch (IOException e) {
                DicomException eException =
                new DicomException( "cannot create bfile input stream", e,
                                    53904 );
                throw eException;
            }
            // The caller name "writeMetadata" makes the worker merge XML metadata with the source
            // through supplementWith instead of updateOffset.
            return writeMetadata( method, 
                                  innerXDicomObj, blobIn1, blobIn2,
                                  xDicomBlob2, xMetadata, metadataClob, 
                                  contentUri, metadataUri,
                                  seriesUid, imageUids, seriesBlob, errorText,
                                  new String("writeMetadata") );
        }
        catch (Throwable e) {
            return runErrorHandle(e, errorText);
        }
    }

    /**
     * BFILE counterpart of the BLOB writeMetadata: the source is both parsed from and streamed out
     * of the file.
     */
    public static int writeMetadata(int method, BFILE dicomFile,
            BLOB dicomBlob, final BLOB[] xDicomBlob2,
            final CLOB xMetadata, final CLOB[] metadataClob,
            final String[] contentUri, final String[] metadataUri,
            final String[] seriesUid, final String[] imageUids,
            final BLOB[] seriesBlob, final String[] errorText) 
    {
        try {
            final DicomObj         innerXDicomObj;

            DicomRepos.getRepos().checkDataModel();

            innerXDicomObj  = createDicomObject( dicomFile, null, dicomBlob,
                                             DicomAllAttrLPG.getInstance(), true ); 
            s_logger.finest("Got the DicomObj from BFile");
            BfileInputStream bfileIn1 = null;
            BfileInputStream bfileIn2 = null;
            try {
                bfileIn1 = ImgUtils.getPrivilegedInputStream( dicomFile );
                bfileIn2 = ImgUtils.getPrivilegedInputStream( dicomFile );
            } catch (IOException e) {
                DicomException eException =
                new DicomException( "cannot create bfile input stream", e,
                                    53904 );
                throw eException;
            }
            return writeMetadata( method, 
                                  innerXDicomObj, bfileIn1, bfileIn2,
                                  xDicomBlob2, xMetadata, metadataClob, 
                                  contentUri, metadataUri,
                                  seriesUid, imageUids, seriesBlob, errorText,
                                  new String("writeMetadata") );
        }
        catch (Throwable e) {
            return runErrorHandle(e, errorText);
        }
    }

    /**
     * Core worker shared by all entry points. T is bounded by both interfaces so one stream type
     * can serve DicomInputStream and DcmCvtCore.Convert. Preconditions: errorText has at least one
     * slot, xDicomBlob2[0] holds the target BLOB, and when method is 1 metadataClob[0] and
     * seriesBlob[0] are present. Both streams are closed in finally whatever the outcome.
     */
    private static<T extends SeekableStream
    & SeekableInputStream> int writeMetadata(int method, DicomObj dicomObj,
                              final T blobIn1, final T blobIn2,
                              final BLOB[] xDicomBlob2,
                              final CLOB xMetadata,
                              final CLOB[] metadataClob, 
                              final String[] contentUri, final String[] metadataUri,
                              final String[] seriesUid, final String[] imageUids,
                              final BLOB[] seriesBlob, final String[] errorText,
                              final String nameOfCaller) 
    {
        int                 retCode     = 0;
        // Cleared at the start so that a successful call leaves an empty message; a null or empty
        // errorText array fails here.
        errorText[0]                    = "";
        DicomObj            destDicomObj= null;

        try {
            DicomRepos.getRepos().checkDataModel();
    
            // If the user provides some metadata, it replaces the source
            // metadata and is combined with the source object.
            if (xMetadata != null) {
                s_logger.finest("WriteMeta: overwrite source metadata with XML input.");

                destDicomObj = createDicomObject( xMetadata );

                // The caller name string selects the merge mode. Only "writeMetadata" fills gaps
                // from the source with supplementWith; any other caller, here "createDicom", only
                // calls updateOffset with the source.
                if (nameOfCaller.equals("writeMetadata")) {
                    s_logger.finest("combine with source metadata.");
                    destDicomObj.supplementWith( dicomObj );
                }
                else {
                    s_logger.finest("update offset with source metadata.");
                    destDicomObj.updateOffset( dicomObj );
                }
            } else {
                s_logger.warning("user metadata is null.");
                // Without XML, the source object itself becomes the destination. This is allowed
                // only when a replacement UID is given in seriesUid[0]; either missing piece
                // raises DicomAssertion 53599.
                if (dicomObj == null) {
                    s_logger.severe("incorrect code path, no source dicom object and no destination metadata");
                    throw new DicomAssertion( "incorrect code path, invoking writeMetadata with null arguments",
                                          53599);
                }
                destDicomObj = dicomObj;
                
                if (seriesUid == null || seriesUid[0] == null) {
                    s_logger.severe("incorrect code path, invoking writeMetadata with null arguments");
                    throw new DicomAssertion( "incorrect code path, invoking writeMetadata with null arguments",
                        53599);
                }
            }
            
            // a UID passed by the caller takes preference as the SOP instance UID
            if (seriesUid != null && seriesUid[0] != null){
                // The UID string is read into a fresh DicomDtUI value and set on the destination,
                // overriding whatever the XML or the source held.
                DicomDtUI imageUID = 
                    (DicomDtUI) DicomDt.create( 23 );
                imageUID.read( seriesUid[0] );
                destDicomObj.setSOPInstanceUID( imageUID );
            }

            // The return values are unused; these calls affect the outcome only if they throw,
            // which sends control to runErrorHandle.
            destDicomObj.getSOPClassUID();
            destDicomObj.getSOPInstanceUID();

            // needConvert chooses between transcoding through DcmCvtCore and writing the object
            // without conversion. frameCountChanged and changedWidthOrHeight record header
            // differences between the destination and the source.
            boolean needConvert = false;
            boolean frameCountChanged = false;
            boolean changedWidthOrHeight = false;
            boolean sameSyntax = true;
    
            String     sourceSyntaxUid = null;
            if (dicomObj != null)
                sourceSyntaxUid = dicomObj.getTransferSyntaxUID().getAsString(0);
            String     destinationSyntaxUid =
                destDicomObj.getTransferSyntaxUID().getAsString(0);

            if( dicomObj == null) {
                // without a source object the image has to be created
                needConvert = true;
            } else if ( !destDicomObj.contains(DicomAttrTag.PIXEL_DATA, true) ||
                        !dicomObj.contains(DicomAttrTag.PIXEL_DATA, true) ) {
                // no image data so there's nothing to do. however, this
                // can be valid - header only file transcoding for example
            } else {
                // Pixel attributes are compared in a chain that stops at the first difference:
                // codec, samples per pixel, photometric interpretation, bits allocated, bits
                // stored, then high bit. Each attribute counts only when both objects carry it.
                if (!needConvert) {
                    // Explicit VR little endian and its deflated form are treated as
                    // interchangeable, so the codec comparison is skipped between them. For
                    // example, a source in 1.2.840.10008.1.2.1.99 and a destination in
                    // 1.2.840.10008.1.2.1 do not by themselves force conversion.
                    if (("1.2.840.10008.1.2.1.99".equals(sourceSyntaxUid)
                        || "1.2.840.10008.1.2.1".equals(sourceSyntaxUid)) &&
                        ("1.2.840.10008.1.2.1.99".equals(
                                           destinationSyntaxUid) ||
                         "1.2.840.10008.1.2.1".equals(
                                           destinationSyntaxUid) )
                        ) {
                        // if both the sourceSyntaxUid and the destinationSyntaxUid
                        // are one of the 1.2.840.10008.1.2.1 or .1.99 syntaxes, do not
                        // change the value to true.
                        needConvert |= false;
                    } else
                        needConvert |= 
                            (destDicomObj.getCompressionCodec() !=
                                dicomObj.getCompressionCodec());

                    if (!needConvert) {
                        // Example: a source with 1 sample per pixel and a destination with 3
                        // forces conversion; if either object lacks the attribute, it plays no
                        // part in the decision.
                        needConvert |= ((destDicomObj.contains  
                                            ( DicomAttrTag.SAMPLES_PER_PIXEL , true ) &&
                                         dicomObj.contains  
                                             ( DicomAttrTag.SAMPLES_PER_PIXEL , true ) &&
                                         (destDicomObj.getSamplesPerPixel() != 
                                          dicomObj.getSamplesPerPixel())));

                        if (!needConvert) {
                            needConvert |= ((destDicomObj.contains(DicomAttrTag.PHOTOMETRIC_INTERPRETATION, true) &&
                                          dicomObj.contains(DicomAttrTag.PHOTOMETRIC_INTERPRETATION, true) &&
                                              (destDicomObj.getPhotometricInterpretation() !=
                                                     dicomObj.getPhotometricInterpretation())));
                        }
                        if (!needConvert) {
                            needConvert |= ((destDicomObj.contains  
                                             ( DicomAttrTag.BITS_ALLOCATED , true ) &&
                                             dicomObj.contains  
                                             ( DicomAttrTag.BITS_ALLOCATED , true ) &&
                                             (destDicomObj.getBitsAllocated() != 
                                              dicomObj.getBitsAllocated())));
                            if (!needConvert) {
                                needConvert |= ((destDicomObj.contains  
                                                 ( DicomAttrTag.BITS_STORED , true ) &&
                                                 dicomObj.contains  
                                                 ( DicomAttrTag.BITS_STORED , true ) &&
                                                 (destDicomObj.getBitsStored() != 
                                                  dicomObj.getBitsStored())));

                                if (!needConvert) {
                                    needConvert |= ((destDicomObj.contains  
                                                    ( DicomAttrTag.HIGH_BIT , true ) &&
                                                    dicomObj.contains  
                                                    ( DicomAttrTag.HIGH_BIT , true ) &&
                                                    (destDicomObj.getHighBit() != 
                                                                      dicomObj.getHighBit())));
                                }
                            }
                        }
                    }
                }

                //check number of frames
                frameCountChanged |=  (destDicomObj.contains ( DicomAttrTag.NUMBER_OF_FRAMES, true ) &&
                    dicomObj.contains  ( DicomAttrTag.NUMBER_OF_FRAMES, true ) &&
                    (destDicomObj.getNumberOfFrames() != 
                     dicomObj.getNumberOfFrames()));

                // Check the width of the image
                changedWidthOrHeight |= (destDicomObj.contains 
                                            ( DicomAttrTag.ROWS , true ) &&
                                         dicomObj.contains  
                                             ( DicomAttrTag.ROWS , true ) &&
                                         (destDicomObj.getRows() !=
                                          dicomObj.getRows())) ||
                                        (destDicomObj.contains
                                            ( DicomAttrTag.COLUMNS , true ) &&
                                         dicomObj.contains  
                                             ( DicomAttrTag.COLUMNS , true ) &&
                                         (destDicomObj.getColumns() !=
                                          dicomObj.getColumns())) ;
                
                // A differing Rows or Columns, counted only where both objects hold the attribute,
                // always forces conversion. A differing frame count alone does not; the copy path
                // handles it later.
                if (changedWidthOrHeight)
                    needConvert = true; 
             
                // Implicit VR little endian (1.2.840.10008.1.2) on either side forces conversion
                // unless both sides use it. For example, a source in 1.2.840.10008.1.2 and a
                // destination in 1.2.840.10008.1.2.1 convert even when their codecs match.
                if (sourceSyntaxUid.equals("1.2.840.10008.1.2") ||
                    destinationSyntaxUid.
                            equals("1.2.840.10008.1.2")) {
                    if (sourceSyntaxUid.
                            equals(destinationSyntaxUid))
                        sameSyntax = true;
                    else {
                        sameSyntax = false;
                        needConvert = true;
                    }
                }
            }

            ExtBlobOutputStream out = null;
            try {
                // Writes straight into the caller's BLOB, so xDicomBlob2[0] must already hold a
                // BLOB before the call.
                out = new ExtBlobOutputStream( 
                            xDicomBlob2[0], BLOB_BUFFER_HINT);
    
                // without binary data of its own, the destination reads it from the source
                if (dicomObj != null && blobIn2 != null && 
                                  destDicomObj.getBinaryDataInputStream() == null)
                {
                    // This is the use of blobIn2: when the destination has no binary data stream
                    // of its own, it reads from the source through blobIn2, leaving blobIn1 free
                    // for conversion.
                    DicomInputStream inputStream = new DicomInputStream((SeekableInputStream) blobIn2);

                    // A deflated source stream is wrapped in an inflater before the destination
                    // reads DICOM data from it.
                    if ("1.2.840.10008.1.2.1.99".equals(sourceSyntaxUid)) {
                        s_logger.finest("Inputstream is a deflate transfer syntax stream");
                        destDicomObj.setInputStream( 
                                DicomInputStream.createInflaterInputStream(inputStream, true) );
                    }
                    else
                    {
                        destDicomObj.setInputStream( inputStream );
                    }
                }
            } catch (IOException e) {
                DicomException eException =
                    new DicomException( "cannot create blob input/output stream", e,
                                        53904 );
                throw eException;
            }

             // Final copy so the Lazy message can capture it; the string is built only when
             // force() is called.
             final  boolean needConvert_f1 = needConvert;
             s_logger.finest(new Lazy<String>() {
                                      @Override
                                      public String force() {
                return ( "needConvert is " + needConvert_f1);
             }});

            // Copy path. dicomObj is non-null here, because a missing source always forces
            // conversion.
            if (!needConvert) {
                //overwrites the number of frames from original object
                if (frameCountChanged) {
                    // Example: XML declaring 5 frames over a 3-frame source is written with 3,
                    // since addUnique puts the source's count into the destination.
                    int noofFrames = dicomObj.getNumberOfFrames();
                    DicomAttrValue attr = new DicomAttrValue( DicomAttrTag.NUMBER_OF_FRAMES );                
                    attr.addChild( String.valueOf( noofFrames ));
                    destDicomObj.addUnique( attr, true );
                }
                DicomOutputStream dos = 
                    new DicomOutputStream(out);
                // When both objects have pixel data, write receives null as its second argument;
                // otherwise it receives PIXEL_DATA. This is the header-only case noted above.
                if (destDicomObj.contains(DicomAttrTag.PIXEL_DATA, true)  &&
                    dicomObj.contains(DicomAttrTag.PIXEL_DATA, true) ) {
                    destDicomObj.write( new DicomOutputStream(out), null );
                } else {
                    destDicomObj.write( new DicomOutputStream(out), DicomAttrTag.PIXEL_DATA);
                }
            } else {
                String     compressionFormat;
                
                // Maps the destination codec number to the converter's format name; any codec not
                // listed falls back to "jpeg".
                switch (destDicomObj.getCompressionCodec()) {
                case 3001:
                case 3002:
                    compressionFormat = "jpeg";
                    break;
                case 3003:
                case 3004:
                    compressionFormat = "jpeg-lossless";
                    break;
                case 3005:
                case 3006:
                   compressionFormat = "jpeg-ls";
                    break;
                case 3007:
                case 3008:
                    compressionFormat = "jpeg2000";
                    break;
                case 3100:
                    compressionFormat = "mpeg";
                    break;
                case 3200:
                    compressionFormat = "dicomrle";
                    break;
                case 3000:
                case 3201:
                case 3202:
                    compressionFormat = "raw";
                    break;
                case 3203:
                    compressionFormat = "deflate";
                    break;
                default:
                    compressionFormat = "jpeg";
                    break;
                }

                // Example: codec 3200, a 4-frame source and a destination of 512 columns by 256
                // rows with a changed size give "fileformat=dicm, compressionFormat=dicomrle,
                // frame=all, fixedScale=512 256".
                String     cmdLine =
                        "fileformat=dicm, compressionFormat="+compressionFormat;
                // frame=all is added only for a multi-frame source; with no source object it is
                // never added.
                if (dicomObj != null && dicomObj.getNumberOfFrames() > 1)
                    cmdLine += ", frame=all";
                
                if (changedWidthOrHeight)
                        cmdLine += ", fixedScale=" +
                        destDicomObj.getColumns() + " " +
                        destDicomObj.getRows();

                final String cmdLine_f1 = cmdLine; 
                s_logger.finest(new Lazy<String>() {
                         @Override
                         public String force() {
                return ("command = " + cmdLine_f1);
                    }});

                // Reads source pixels through blobIn1 as described by dicomObj and writes
                // destDicomObj with them to out, following cmdLine; nameOfCaller is passed
                // through.
                DcmCvtCore.Convert( blobIn1, dicomObj, out, 
                                    destDicomObj, cmdLine, null, nameOfCaller );
            }

            // The destination is closed before the BLOB is taken from out, and that BLOB is handed
            // back in the caller's array slot.
            destDicomObj.close();
            xDicomBlob2[0] = (BLOB)out.getBlob();
            // Method 1 also passes the destination, together with the metadata CLOB, URI, UID and
            // series arrays, to writeObjMetadata. It reads metadataClob[0] and seriesBlob[0], so
            // both arrays must be non-null then; the createDicomImage paths always pass 0.
            if (method == 1) {
                s_logger.finest("ORDDicom method");
                writeObjMetadata(destDicomObj, metadataClob[0],
                                 contentUri, metadataUri, seriesUid, imageUids,
                                 seriesBlob[0]);
            }
            s_logger.finest("The destination DICOM object has been written.");
        }
        catch (Throwable e) {
            // Failures here still close both streams in finally; the status comes from
            // runErrorHandle.
            return runErrorHandle(e, errorText);
        }
        finally {
            // Close failures are swallowed so they cannot replace the status already being
            // returned.
            try { blobIn1.close(); } catch (IOException e) { }
            try { blobIn2.close(); } catch (IOException e) { }
        }
        // 0 signals success; this line is reached only when no Throwable was caught.
        return retCode;

    }

}
