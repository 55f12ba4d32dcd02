/*
 * Registers the DICOM format with the JAI codec framework. It names the format, states how many
 * leading bytes to inspect, and decides from those bytes whether a stream is DICOM. It creates an
 * OrdDicomImageDecoder or OrdDicomImageEncoder over the given stream and param.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.OutputStream;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

public final class OrdDicomCodec extends ImageCodec 
{

   public String getFormatName() 
   {
      return "dicm";
   }

   public int getNumHeaderBytes() 
   {
      // 132 bytes: a 128-byte preamble followed by the 4-byte prefix checked at bytes 128 to 131.
      return 132; 
   }

   public boolean isFormatRecognized(byte[] header) 
   {   
       // A header that is too short throws error 53434 instead of returning false.
       if (header.length < getNumHeaderBytes()) 
       {
           // Exception to indicate that the format is not recognized.
           throw new DicomRuntimeException("Not a valid DICOM file, invalid preamble.",
                                            53434);
       }

       boolean prefer_meta = (header[128] == (byte) 0x44 && header[129] == (byte) 0x49 &&
                              header[130] == (byte) 0x43 && header[131] == (byte) 0x4D);

       if (prefer_meta == true)
           return true;

       // Without the "DICM" prefix, accept only if the missing meta header may be ignored.
       if( !DicomException.canIgnoreException( 53400 ) )
          return false;

       // Reached only when the prefix is missing and error 53400 may be ignored; the stream is
       // then accepted if its first bytes match one of four patterns, the first of which also
       // requires byte 3 to be zero.
       boolean supported_implicit_transfer_syntax = ( header[0] == (byte) 0x02 && header[1] == (byte) 0x00 && 
                                                      header[3] == (byte) 0x00 ) || 
                                                    ( header[0] == (byte) 0x04 && header[1] == (byte) 0x00 ) || 
                                                    ( header[0] == (byte) 0x08 && header[1] == (byte) 0x00 ) || 
                                                    ( header[0] == (byte) 0x28 && header[1] == (byte) 0x00 );
       if (supported_implicit_transfer_syntax)
           return true;
       return false;
   }

   public Class getDecodeParamClass() 
   {
      return Object.class;
   }

   protected ImageDecoder createImageDecoder(SeekableStream stream,
					     ImageDecodeParam param) 
   {
       return new OrdDicomImageDecoder(stream,param);
   }

   public Class getEncodeParamClass() 
   {
       return Object.class;
   }

   public boolean canEncodeImage(RenderedImage im, ImageEncodeParam p) 
   {
      // Every image and param is accepted for encoding.
      return true;
   }
   
   protected ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param) 
   {      
      return new OrdDicomImageEncoder(dst,param);
   }

}
