/*
 * Registers the image codecs this package uses with the JAI ImageCodec registry and translates
 * file format tags into codec names. registerCodecs does the full registration once and records it
 * in the static isLoaded flag, which it sets as its last step; later calls only re-register the
 * DICOM codec. fileFormatToCodecName is a pure lookup that maps tags such as "BMPF" or "JPG" to
 * lower-case names such as "bmp" or "jpeg".
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageCodec;

import java.util.Locale;

import oracle.ord.media.jai.codec.BMPCodec;
import oracle.ord.media.jai.codec.CALSCodec;
import oracle.ord.media.jai.codec.GIFCodec;
import oracle.ord.media.jai.codec.JP2Codec;
import oracle.ord.media.jai.codec.JPEGHeadCodec;
import oracle.ord.media.jai.codec.PBMCodec;
import oracle.ord.media.jai.codec.PCXFCodec;
import oracle.ord.media.jai.codec.PGMCodec;
import oracle.ord.media.jai.codec.PICTCodec;
import oracle.ord.media.jai.codec.PNGCodec;
import oracle.ord.media.jai.codec.PNMCodec;
import oracle.ord.media.jai.codec.PPMCodec;
import oracle.ord.media.jai.codec.RASFCodec;
import oracle.ord.media.jai.codec.RPIXCodec;
import oracle.ord.media.jai.codec.TGAFCodec;
import oracle.ord.media.jai.codec.TIFFCodec;
import oracle.ord.media.jai.codec.WBMPCodec;

public class DcmCodecs
{
  /**
   * Written only inside the synchronized registerCodecs, and only after every codec has been
   * constructed and registered. A call that throws partway therefore leaves it false, and the next
   * call repeats the full registration.
   */
  private static boolean isLoaded = false;

  public static boolean isLoaded()
  {
    return isLoaded;
  }

  /**
   * Synchronized so that two concurrent first calls cannot both run the full pass. bMinimal
   * matters only until isLoaded is set and is ignored after that.
   */
  public static synchronized void registerCodecs( boolean bMinimal )
  {
    if( isLoaded)
    {
      // The registry keys codecs by format name, so this puts a new OrdDicomCodec in place of
      // whatever was registered under that name since the first call.
      ImageCodec.registerCodec( new OrdDicomCodec() );
      return;
    }

    ImageCodec.registerCodec( new BMPCodec() );
    ImageCodec.registerCodec( new OrdDicomCodec() );
    ImageCodec.registerCodec( new GIFCodec() );
    ImageCodec.registerCodec( new PBMCodec() );
    ImageCodec.registerCodec( new PGMCodec() );
    ImageCodec.registerCodec( new PNGCodec() );
    ImageCodec.registerCodec( new PNMCodec() );
    ImageCodec.registerCodec( new PPMCodec() );
    ImageCodec.registerCodec( new RPIXCodec() );
    ImageCodec.registerCodec( new TIFFCodec() );
    ImageCodec.registerCodec( new WBMPCodec() );

    ImageCodec.registerCodec( new JPEGHeadCodec() );
    ImageCodec.registerCodec( new JP2Codec() );
    ImageCodec.registerCodec( new OrdAVIVideoCodec() );

    // Full mode adds CALSCodec, PCXFCodec, PICTCodec, RASFCodec and TGAFCodec. The fourteen codecs
    // above are registered in both modes.
    if( !bMinimal )
    {
     ImageCodec.registerCodec( new CALSCodec() );
      ImageCodec.registerCodec( new PCXFCodec() );
     ImageCodec.registerCodec( new PICTCodec() );
     ImageCodec.registerCodec( new RASFCodec() );
     ImageCodec.registerCodec( new TGAFCodec() );
    }

    isLoaded = true;
  }

  /**
   * Comparisons ignore case and are tried in order, so "DICOM" and "dicm" both give "dicm" and
   * "Tif" gives "tiff". Any other tag is lower-cased with Locale.US, so "XCF" gives "xcf" whatever
   * the default locale is. A null format throws NullPointerException at the first comparison.
   */
  public static String fileFormatToCodecName( String format )
  {
    String formatName = format;

    if( format.compareToIgnoreCase( "BMPF" ) == 0 )          formatName = "bmp";
    else if( format.compareToIgnoreCase( "FPIX" ) == 0 )     formatName = "fpix";
    else if( format.compareToIgnoreCase( "DICM" ) == 0 )     formatName = "dicm";
    else if( format.compareToIgnoreCase( "DICOM" ) == 0 )    formatName = "dicm";
    else if( format.compareToIgnoreCase( "GIFF" ) == 0 )     formatName = "gif";
    else if( format.compareToIgnoreCase( "GIF" ) == 0 )      formatName = "gif";
    else if( format.compareToIgnoreCase( "JFIF" ) == 0 )     formatName = "jpeg";
    else if( format.compareToIgnoreCase( "JPEG" ) == 0 )     formatName = "jpeg";
    else if( format.compareToIgnoreCase( "JPG" ) == 0 )      formatName = "jpeg";
    else if( format.compareToIgnoreCase( "JP2" ) == 0 )      formatName = "jp2";
    else if( format.compareToIgnoreCase( "PBMF" ) == 0 )     formatName = "pbm";
    else if( format.compareToIgnoreCase( "PCXF" ) == 0 )     formatName = "pcx";
    else if( format.compareToIgnoreCase( "PGMF" ) == 0 )     formatName = "pgm";
    else if( format.compareToIgnoreCase( "PNGF" ) == 0 )     formatName = "png";
    else if( format.compareToIgnoreCase( "PNMF" ) == 0 )     formatName = "pnm";
    else if( format.compareToIgnoreCase( "PPMF" ) == 0 )     formatName = "ppm";
    else if( format.compareToIgnoreCase( "RASF" ) == 0 )     formatName = "ras";
    else if( format.compareToIgnoreCase( "TIFF" ) == 0 )     formatName = "tiff";
    else if( format.compareToIgnoreCase( "TIF" ) == 0 )      formatName = "tiff";
    else if( format.compareToIgnoreCase( "TGAF" ) == 0 )     formatName = "tga";
    else if( format.compareToIgnoreCase( "AVI" ) == 0 )      formatName = "avi";
    else if( format.compareToIgnoreCase( "MPEG" ) == 0 )     formatName = "mpeg";
    else if( format.compareToIgnoreCase( "MPG" ) == 0 )      formatName = "mpeg";
    else                                                     formatName = format.toLowerCase( Locale.US );

    return formatName;
  }
}
