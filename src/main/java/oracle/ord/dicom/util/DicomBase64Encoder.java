/*
 * Encodes a whole byte array to base-64 text in one call on top of the inherited atom encoder. The
 * constructor caches the line length from bytesPerLine and the system line separator. Encoding
 * then walks the input three bytes at a time, writing a separator whenever a line's quota of input
 * bytes is used up, and returns the collected output as a string.
 */
package oracle.ord.dicom.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oracle.aurora.util.BASE64Encoder;
import oracle.ord.dicom.engine.DicomException;

/**
 * Extends BASE64Encoder with a method that encodes a whole byte array
 * at once.
 */
public class DicomBase64Encoder extends BASE64Encoder
{

   /**
    * Constructor of <code>DicomBase64Encoder</code>
    */
   public DicomBase64Encoder()
   {
     // Line length is counted in input bytes, not output characters, and is fixed for the life of
     // the encoder.
     m_lineSize = bytesPerLine();
     // The separator bytes use the platform default charset and the running system's
     // line.separator property.
     m_lineSep = System.getProperty("line.separator").getBytes();
   }


    /**
     * Encodes the given bytes to a base-64 string, inserting the line
     * separator after every line of input bytes.
     *
     * @param src the bytes to be encoded.
     * @return the base-64 encoded string.
     * @throws DicomException if anything goes wrong.
     */
    public String encodeBase64(byte[] src)
        throws DicomException
    {
       try
       {
         final ByteArrayOutputStream bo = new ByteArrayOutputStream();

         int sz = src.length;

         int pos = 0;
         int off = 0;

         // maxLen counts input bytes still allowed on the current line; it must land exactly on
         // zero, so separators appear only when the line size is a multiple of 3.
         int maxLen = m_lineSize;

         while (sz > 0)
         {
           // lines are needed
           if (maxLen == 0)
           {
              // The separator is written before the next atom, never after the last one, so the
              // output has no trailing line break.
              bo.write(m_lineSep);
              maxLen = m_lineSize;
           }

           // Only the final atom may be shorter than 3 bytes; with a line size of 6, 10 input
           // bytes give atoms 3, 3, separator, 3, 1.
           int newMax = sz > 3 ? 3 : sz;

           encodeAtom(bo, src, pos, newMax);

           pos += newMax;
           sz -= newMax;
           maxLen -= newMax;
         }

         return bo.toString();
       }
       catch(final IOException ioE)
       {
         throw new DicomException("base64 encode failed", ioE, 53902);
       }
   }

   private byte[] m_lineSep;
   private int m_lineSize;
}
