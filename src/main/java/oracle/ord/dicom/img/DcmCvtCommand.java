/*
 * Parses a text image-conversion command into option fields, checks them against per-format
 * support tables, and turns them into codec encode parameters for the chosen output format. The
 * constructor rewrites the command so quoted numbers follow the locale, hands each keyword to a
 * parse method that fills a value field and its has flag, then runs verifySourceVerbSupport and
 * verifyOutputLegal. With the decoded source image at hand, adjustCvtOptions fills in content and
 * compression that the command left open, setupEncodeParam builds encParam from the fields, and
 * encodeMetadata adds IPTC or bit-depth data to that encParam. All of these share the same option
 * fields. setupEncodeParam reads what adjustCvtOptions may change, and encodeMetadata builds on
 * what setupEncodeParam left, so that order of calls matters.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.logging.Logger;

import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgDBUtils;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.PropsCore;
import oracle.ord.media.img.StringParser;
import oracle.ord.media.jai.codec.BMPEncodeParam;
import oracle.ord.media.jai.codec.IPTCMetadata;
import oracle.ord.media.jai.codec.JP2EncodeParam;
import oracle.ord.media.jai.codec.JPEGHeadEncodeParam;
import oracle.ord.media.jai.codec.PICTEncodeParam;
import oracle.ord.media.jai.codec.PNGEncodeParam;
import oracle.ord.media.jai.codec.PNMEncodeParam;
import oracle.ord.media.jai.codec.RASFEncodeParam;
import oracle.ord.media.jai.codec.RPIXEncodeParam;
import oracle.ord.media.jai.codec.TGAFEncodeParam;
import oracle.ord.media.jai.codec.TIFFEncodeParam;

public class DcmCvtCommand
{
    
    /**
     * Shared by every instance; prints the exceptions that adjustCvtOptions swallows and the
     * compression string read in parseCompression.
     */
    private static DebugPrinter debugPrinter = new DebugPrinter( 2 );
    /**
     * Logger named after this class. Most messages are wrapped in Lazy objects whose force method
     * builds the string, so the concatenation is deferred to the logger.
     */
    private static LazyLogger s_logger =
        new LazyLogger( Logger.getLogger( "oracle.ord.dicom.img." +
                                          "DcmCvtCommand" ) );
    
    /**
     * The command after NLSReformatCommand has turned brackets into spaces and quoted numbers into
     * plain form; the constructor parses this copy, not the caller's string.
     */
    String command = null;
    
    /**
     * Codec name of the source as passed to the constructor; verifySourceVerbSupport requires it
     * to equal an entry of supportFormats exactly.
     */
    String inputFormat     = null;
    /**
     * The fileformat value, uppercased as typed, or null when no fileformat keyword appeared;
     * isOnlyFileFormatCommand needs it to be non-null.
     */
    String parsedFormat    = null;
    /**
     * Codec name to encode to. It starts equal to inputFormat, so a command without fileformat
     * keeps the source format, and parseFileFormat replaces it.
     */
    String outputFormat    = null;
    
    /**
     * Each option below pairs a has flag with a value field. The flag is set only once the value
     * has parsed (and, for numeric options, no surplus number followed); until then the value
     * field keeps its default.
     */
    boolean hasXScale      = false;
    boolean hasYScale      = false;
    
    /**
     * Set together by scale or separately by xscale and yscale; verifyOutputLegal requires a set
     * factor to be greater than zero.
     */
    float xScale           = 1.0f;
    float yScale           = 1.0f;
    
    boolean hasFixedScale  = false;
    boolean hasMaxScale    = false;
    
    /**
     * Target width and height shared by fixedscale and maxscale. verifyOutputLegal forbids
     * combining those keywords with each other or with a scale factor, and requires both sizes to
     * be positive.
     */
    int xSize              = 0;
    int ySize              = 0;
    
    boolean hasCut         = false;
    
    /**
     * Cut rectangle as origin plus size, in the order parseCut reads them; any negative member
     * makes verifyOutputLegal throw 545.
     */
    int x                  = 0;
    int y                  = 0;
    int width              = 0;
    int height             = 0;
    
    boolean hasContent     = false;
    
    /**
     * Content fields are written together by parseContent, either from the contentformat option or
     * from the source image in adjustCvtOptions; bitDepth 0 means no depth is known.
     */
    int bitDepth           = 0;
    int layout             = LAYOUT_UNSPEC;
    int pixInterp          = PIXINTERP_UNSPEC;
    int colorSpace         = COLORSPACE_UNSPEC;
    int alphaSpec          = ALPHA_NONE;
    
    boolean hasCompression          = false;
    int     compression             = COMPRESS_NONE;
    
    boolean hasCompressionQuality   = false;
    int     compressionQuality      = 0;
    /**
     * Integer read by parseCompressionQuality when the quality is not a keyword. It has meaning
     * only when compressionQuality equals QUALITY_NUMERIC_SPEC and must lie in 0 to 100.
     */
    int     compQualityNumericSpec  = 0;
    
    boolean m_has_deflate_level = false;
    /**
     * Level handed to the DICOM encoder for deflate compression; only parseDeflateLevel replaces
     * the -1 default, and it also sets m_has_deflate_level.
     */
    int m_deflate_level              = DEFLATE_LEVEL_DEFAULT_COMPRESSION;
    
    boolean hasChannelOrder = false;
    int     channelOrder    = 0 ;
    
    boolean hasInputChannels = false;
    int[]   inputChannels    = null;
    
    boolean hasInterleave   = false;
    int     interleave      = 0;
    
    boolean hasPixelOrder   = false;
    int     pixelOrder      = 0;
    
    boolean hasScanlineOrder = false;
    int  scanlineOrder       = 0;
    
    boolean     hasTiling   = false;
    
    boolean     hasRotation = false;
    /**
     * Has no initializer, so it starts at 0.0f; parseRotation fills it together with hasRotation.
     */
    float rotation;
    
    boolean     hasFlip     = false;
    boolean     hasMirror   = false;
    
    boolean hasPageNum  = false;
    
    int pageNum         = 0;
    
    boolean hasFrameNum = false;
    
    /**
     * Defaults to 1; parseFrameNum stores either a positive number or ALL_FRAMES.
     */
    int     frameNum    = 1;
    
    boolean    hasFrameRate     = false;
    float  frameRate         = 1.0f;
    
    boolean    hasFrameTime     = false;
    float  frameTime         = 1.0f;
    
    boolean    hasXML           = false;
    String   XMLName         = null;
    
    boolean hasQuantizeMethod = false;
    int     quantizeMethod    = QUANTIZE_ERROR_DIFFUSION;
    
    boolean hasQuantizeArgument = false;
    /**
     * Stays -1 unless a median-cut or threshold method is followed by an integer;
     * parseQuantizeMethod rejects a negative value with 577.
     */
    int     quantizeArgument    = -1;
    
    boolean hasGamma            = false;
    float[] gammas              = null;
    
    boolean hasContrast         = false;
    float[] contrasts           = null;
    
    boolean hasTParams          = false;
    int     tParams             = 0;
    
    /**
     * decParam is filled for DICOM input in the constructor; encParam is built by setupEncodeParam
     * and then amended by encodeMetadata.
     */
    ImageDecodeParam decParam = null;
    ImageEncodeParam encParam = null;
    
    /**
     * Layout codes double as column indexes into layoutSupport. They also match the order of the
     * bip, bil, bsq and empty patterns in parseContent, so the pattern index is stored directly.
     */
    static final int LAYOUT_BIP        = 0;
    static final int LAYOUT_BIL        = 1;
    static final int LAYOUT_BSQ        = 2;
    static final int LAYOUT_UNSPEC     = 3;
    
    /**
     * Pixel interpretation codes follow the lut, drct and empty pattern order in parseContent;
     * PIXINTERP_LUT makes verifyDestVerbSupport use the LUT_BITS column whatever the color space.
     */
    static final int PIXINTERP_LUT     =0;
    static final int PIXINTERP_DIRECT  =1;
    static final int PIXINTERP_UNSPEC  =2;
    
    /**
     * Color space codes. parseContent folds the grey spelling onto GRAY and an omitted name onto
     * RGB, so while hasContent is true only the relaxation in adjustCvtOptions leaves
     * COLORSPACE_UNSPEC, which verifyDestVerbSupport rejects with 510.
     */
    static final int COLORSPACE_GRAY   =0;
    static final int COLORSPACE_RGB    =1;
    static final int COLORSPACE_MONO   =2;
    static final int COLORSPACE_UNSPEC =3;
    
    /**
     * Alpha codes follow the a, t and empty pattern order that closes parseContent; ALPHA_NONE is
     * the default and also the value the relaxation step falls back to.
     */
    static final int ALPHA_FULL        =0;
    static final int ALPHA_PIXEL       =1;
    static final int ALPHA_NONE        =2;
    static final int ALPHA_ALL         =3;
    
    /**
     * Each compression code is also its column index in compressionSupport, so a new code needs a
     * column in every row that should allow it.
     */
    public static final int COMPRESS_NONE        = 0;
    public static final int COMPRESS_JPEG        = 1;
    public static final int COMPRESS_SUNRLE      = 2;
    public static final int COMPRESS_BMPRLE      = 3;
    public static final int COMPRESS_TARGARLE    = 4;
    public static final int COMPRESS_LZW        = 5;
    public static final int COMPRESS_LZWHDIFF   = 6;
    public static final int COMPRESS_FAX3       = 7;
    public static final int COMPRESS_FAX4       = 8;
    public static final int COMPRESS_HUFFMAN    = 9;
    public static final int COMPRESS_PACKBITS   = 10;
    public static final int COMPRESS_GIFLZW     = 11;
    public static final int COMPRESS_DEFLATE    = 12;
    public static final int COMPRESS_ASCII      = 13;
    public static final int COMPRESS_RAW       = 14;
    public static final int COMPRESS_JPEG2000   = 15;
    public static final int COMPRESS_DICOMRLE   = 16;
    public static final int COMPRESS_MPEG       = 17;
    public static final int COMPRESS_JPEGLOSSLESS = 18;
    public static final int COMPRESS_JPEGLS     = 19;
    
    /**
     * Quality codes index the compQualitySupport columns. The first five come from compQualMap
     * keywords, and QUALITY_NUMERIC_SPEC marks a numeric value held in compQualityNumericSpec.
     */
    static final int QUALITY_MAX_INTEGRITY = 0;
    static final int QUALITY_LOW_COMP      = 1;
    static final int QUALITY_MED_COMP      = 2;
    static final int QUALITY_HIGH_COMP     = 3;
    static final int QUALITY_MAX_COMP_RATIO= 4;
    static final int QUALITY_NUMERIC_SPEC  = 5;
    
    /**
     * Named deflate levels accepted by parseDeflateLevel; an explicit integer must lie between
     * BEST_SPEED and BEST_COMPRESSION, that is 1 to 9.
     */
    static final int DEFLATE_LEVEL_DEFAULT_COMPRESSION = -1;
    static final int DEFLATE_LEVEL_BEST_SPEED = 1;
    static final int DEFLATE_LEVEL_BEST_COMPRESSION = 9;
    
    /**
     * Channel order codes index the channelOrderSupport columns; only the RPIX row allows values
     * other than ORDER_RGB.
     */
    static final int ORDER_RGB             = 0;
    static final int ORDER_RBG             = 1;
    static final int ORDER_GRB             = 2;
    static final int ORDER_GBR             = 3;
    static final int ORDER_BRG             = 4;
    static final int ORDER_BGR             = 5;
    
    /**
     * Interleave codes equal the LAYOUT_ codes for the same arrangement. This lets
     * verifyOutputLegal compare interleave with layout, and lets verifyDestVerbSupport check
     * interleave against layoutSupport.
     */
    static final int INTERLEAVE_BIP        = 0;
    static final int INTERLEAVE_BIL        = 1;
    static final int INTERLEAVE_BSQ        = 2;
    
    /**
     * Pixel and scanline order codes are the column indexes into pixelOrderSupport and
     * scanlineOrderSupport, and the values that the RPIX setup translates.
     */
    static final int PIXEL_ORDER_NORMAL    = 0;
    static final int PIXEL_ORDER_REVERSE   = 1;
    
    static final int SCANLINE_ORDER_NORMAL = 0;
    static final int SCANLINE_ORDER_INVERSE=1;
    
    /**
     * Quantize methods in the order of quantizeMethodMap; median cut takes an optional integer
     * argument and threshold a required one.
     */
    static final int QUANTIZE_ERROR_DIFFUSION = 0;
    static final int QUANTIZE_ORDERED_DITHER  = 1;
    static final int QUANTIZE_THRESHOLD       = 2;
    static final int QUANTIZE_MEDIAN_CUT      = 3;
    
    /**
     * Bit-field layout for tParams: scale speed sits in the low two bits, scale interpolation in
     * the three bits masked by 0x7<<2, and quantize speed in the two bits masked by 0x3<<5. The
     * sub-values are given unshifted, relative to the low bit of their field.
     */
    static final int     TPARAMS_SCALE_SPEED         =     (0x3);
    static final int     TPARAMS_SCALE_SPEED_ITERATIVE = (0x0);
    static final int     TPARAMS_SCALE_SPEED_QUICK =   (0x1);
    static final int     TPARAMS_SCALE_SPEED_FILTER =  (0x2);
 
    static final int     TPARAMS_SCALE_INTERP    =    (0x7<<2);
    static final int     TPARAMS_SCALE_INTERP_BILINEAR =   0;
    static final int     TPARAMS_SCALE_INTERP_NEAREST  =   1;
    static final int     TPARAMS_SCALE_INTERP_BICUBIC1 =   2;
    static final int     TPARAMS_SCALE_INTERP_BICUBIC2 =   3;
 
    static final int     TPARAMS_QUANTIZE_SPEED    =    (0x3<<5);
    static final int     TPARAMS_QUANTIZE_SPEED_QUICK=    0;
    static final int     TPARAMS_QUANTIZE_SPEED_ACCURATE= 1;

    /**
     * Sentinel stored in frameNum when the frame option is ALL; a real frame number is always 1 or
     * more.
     */
    public static final int ALL_FRAMES = -1;

    /**
     * Codec names in FORMAT_ code order. The verify methods find a format's index by exact,
     * case-sensitive match against this array, and that index selects the row of every support
     * table.
     */
    private static final String[] supportFormats = 
        {"awt",
         "bmp",
         "cals",
         "fpix",
         "gif",
         "jpeg",
         "pbm",
         "pcx",
         "pgm",
         "pict",
         "png",
         "pnm",
         "ppm",
         "ras",
         "rpix",
         "tga",
         "tiff",
         "wbmp",
         "dicm",
         "jp2",
         "avi",
         "mpeg"};
    
    static final int FORMAT_AWT    = 0;
    static final int FORMAT_BMP    = 1;
    static final int FORMAT_CALS   = 2;
    static final int FORMAT_FPIX   = 3;
    static final int FORMAT_GIF    = 4;
    static final int FORMAT_JPEG   = 5;
    static final int FORMAT_PBM    = 6;
    static final int FORMAT_PCX    = 7;
    static final int FORMAT_PGM    = 8;
    static final int FORMAT_PICT   = 9;
    static final int FORMAT_PNG    = 10;
    static final int FORMAT_PNM    = 11;
    static final int FORMAT_PPM    = 12;
    static final int FORMAT_RAS    = 13;
    static final int FORMAT_RPIX   = 14;
    static final int FORMAT_TGA    = 15;
    static final int FORMAT_TIFF   = 16;
    static final int FORMAT_WBMP   = 17;
    static final int FORMAT_DICM   = 18;
    static final int FORMAT_JP2    = 19;
    static final int FORMAT_AVI    = 20;
    static final int FORMAT_MPEG   = 21;
    
    private static final boolean T = true;
    private static final boolean F = false;
    
    /**
     * Output permission per format in supportFormats order. It is false only for awt, fpix and
     * pcx, which verifyDestVerbSupport rejects with 580.
     */
    private static final boolean outputSupport[] = 
        {F, T, T, F, T, T, T, F, T, T, T, T, T, T, T, T, T, T, T, T, T, T};
    
    /**
     * Column indexes into bitDepthSupport. UNSPEC_BITS is only the starting value in
     * verifyDestVerbSupport and is always replaced, or answered with 510, before the lookup.
     */
    static final int GRAY_BITS     = 0;
    static final int RGB_BITS      = 1;
    static final int MONO_BITS     = 2;
    static final int LUT_BITS      = 3;
    static final int UNSPEC_BITS   = 4;
    
    // Supported bit depths per format, indexed by GRAY/RGB/MONO/LUT_BITS
    private static final int bitDepthSupport[][][] =
        {
        {{}, {}, {}, {}},                          //FORMAT_AWT (N/A)
        {{4, 8}, {24}, {1}, {4, 8}},               //FORMAT_BMP
        {{}, {}, {1}, {}},                         //FORMAT_CALS
        {{}, {}, {}, {}},                          //FORMAT_FPIX
        {{4, 8}, {}, {1}, {4, 8}},                 //FORMAT_GIF
        {{8}, {24}, {}, {}},                       //FORMAT_JPEG
        {{}, {}, {1}, {}},                         //FORMAT_PBM
        {{}, {}, {}, {}},                          //FORMAT_PCX
        {{8}, {}, {}, {}},                         //FORMAT_PGM
        {{8}, {24}, {1}, {8}},                     //FORMAT_PICT
        {{4, 8, 16}, {24, 32}, {1}, {4, 8}},    //FORMAT_PNG
        {{8}, {24}, {1}, {}},                      //FORMAT_PNM
        {{}, {24}, {}, {}},                        //FORMAT_PPM
        {{8}, {24}, {1}, {8}},                     //FORMAT_RAS
        {{8}, {24}, {1}, {}},                      //FORMAT_RPIX
        {{8}, {24}, {}, {8}},                      //FORMAT_TGA
        {{4, 8}, {24, 32}, {1}, {4, 8}},           //FORMAT_TIFF
        {{}, {}, {1}, {}},                         //FORMAT_WBMP
        {{16}, {24}, {1}, {}},                     //FORMAT_DICM
        {{16, 8}, {24}, {1}, {8}},                 //FORMAT_JP2
        {{16}, {24}, {1}, {4, 8}}                  //FORMAT_AVI
        };
    
    /**
     * Allowed layouts per format, with columns in LAYOUT_ order and UNSPEC last. Every non-empty
     * row allows BIP and unspecified, only RPIX allows BIL and BSQ, and empty rows refuse any
     * layout. The same table also judges the interleave option.
     */
    private static final boolean layoutSupport[][] =
    {
        {},                                //FORMAT_AWT (N/A)
        {true, false, false, true},        //FORMAT_BMP
        {true, false, false, true},        //FORMAT_CALS
        {},                                //FORMAT_FPIX
        {true, false, false, true},        //FORMAT_GIF
        {true, false, false, true},        //FORMAT_JPEG
        {true, false, false, true},        //FORMAT_PBM
        {},                                //FORMAT_PCX
        {true, false, false, true},        //FORMAT_PGM
        {true, false, false, true},        //FORMAT_PICT
        {true, false, false, true},        //FORMAT_PNG
        {true, false, false, true},        //FORMAT_PNM
        {true, false, false, true},        //FORMAT_PPM
        {true, false, false, true},        //FORMAT_RAS
        {true, true, true, true},          //FORMAT_RPIX
        {true, false, false, true},        //FORMAT_TGA
        {true, false, false, true},        //FORMAT_TIFF
        {true, false, false, true},        //FORMAT_WBMP
        {true, false, false, true},        //FORMAT_DICM
        {true, false, false, true},        //FORMAT_JP2
        {true, false, false, true},        //FORMAT_AVI
    };
    
    /**
     * Allowed compression per format, with columns in COMPRESS_ code order. A row shorter than a
     * code's value refuses that code, so BMP's four-entry row allows only NONE and BMPRLE. The
     * DICM row allows NONE, JPEG, DEFLATE, RAW, JPEG2000, DICOMRLE, MPEG, JPEGLOSSLESS and JPEGLS.
     */
    private static final boolean compressionSupport[][] = 
    {
        // FORMAT_AWT
        {},
        // FORMAT_BMP
        {true, false, false, true},
        // FORMAT_CALS
        {false, false, false, false, false, false, false,
            false, true},
        // FORMAT_FPIX
        {},
        // FORMAT_GIF
        {false, false, false, false, false, false, false,
            false, false, false, false, true},
        // FORMAT_JPEG
        {false, true, false, false, false, false, false,
            false, false, false, false, false, false,
            false, false, false, false, false, true, true},
        // FORMAT_PBM
        {false, false, false, false, false, false, false,
            false, false, false, false, false, false,
            true, true},
        // FORMAT_PCX
        {},
        // FORMAT_PGM
        {false, false, false, false, false, false, false,
            false, false, false, false, false, false,
            true, true},
        // FORMAT_PICT
        {false, true, false, false, false, false, false,
            false, false, false, true},
        // FORMAT_PNG
        {false, false, false, false, false, false, false,
            false, false, false, false, false, true},
        // FORMAT_PNM
        {false, false, false, false, false, false, false,
            false, false, false, false, false, false,
            true, true},
        // FORMAT_PPM
        {false, false, false, false, false, false, false,
            false, false, false, false, false, false,
            true, true},
        // FORMAT_RAS
        {true, false, true},
        // FORMAT_RPIX
        {true, false, false, false, false, false, false,
            true, true},
        // FORMAT_TGA
        {true, false, false, false, true},
        // FORMAT_TIFF
        {true, true, false, false, false, true, true,
            true, true, true, true, false, true},
        // FORMAT_WBMP
        {true},
        // FORMAT_DICM
        {true, true, false, false, false, false, false,
            false, false, false, false, false, true,
            false, true, true, true, true, true, true},
        // FORMAT_JP2
        {true, false, false, false, false, false, false,
            false, false, false, false, false, false,
            false, false, true},
        // FORMAT_AVI
        {true},
    };

    /**
     * Allowed quality settings per format, with columns in QUALITY_ order. JPEG, TIFF, DICM and
     * JP2 take all six; PICT takes the five keywords but not a number; the single-false rows
     * refuse any quality.
     */
    private static final boolean compQualitySupport[][] =
    {
        {},             //FORMAT_AWT (N/A)
        {false},        //FORMAT_BMP
        {false},        //FORMAT_CALS
        {},             //FORMAT_FPIX
        {false},        //FORMAT_GIF
        {true, true, true, true, true, true},       //FORMAT_JPEG
        {false},        //FORMAT_PBM
        {},             //FORMAT_PCX
        {false},        //FORMAT_PGM
        {true, true, true, true, true, false},      //FORMAT_PICT
        {false},        //FORMAT_PNG
        {false},        //FORMAT_PNM
        {false},        //FORMAT_PPM
        {false},        //FORMAT_RAS
        {false},        //FORMAT_RPIX
        {false},        //FORMAT_TGA
        {true, true, true, true, true, true},       //FORMAT_TIFF
        {false},        //FORMAT_WBMP
        {true, true, true, true, true, true},       //FORMAT_DICM
        {true, true, true, true, true, true},       //FORMAT_JP2
        {false},        //FORMAT_AVI
    };

    /**
     * Allowed channel orders per format in ORDER_ code order: one-entry rows allow only RGB, RPIX
     * allows all six, and empty rows refuse the option entirely.
     */
    private static final boolean channelOrderSupport[][] =
    {
        {},             //FORMAT_AWT (N/A)
        {true},         //FORMAT_BMP
        {},             //FORMAT_CALS
        {},             //FORMAT_FPIX
        {true},         //FORMAT_GIF
        {true},         //FORMAT_JPEG
        {},             //FORMAT_PBM
        {},             //FORMAT_PCX
        {},             //FORMAT_PGM
        {true},         //FORMAT_PICT
        {true},         //FORMAT_PNG
        {true},         //FORMAT_PNM
        {true},         //FORMAT_PPM
        {true},         //FORMAT_RAS
        {true, true, true, true, true, true},       //FORMAT_RPIX
        {true},         //FORMAT_TGA
        {true},         //FORMAT_TIFF
        {},             //FORMAT_WBMP
        {},             //FORMAT_DICM
        {},             //FORMAT_JP2
        {true},         //FORMAT_AVI
    };

    /**
     * Every non-empty row allows NORMAL pixel order; only RPIX allows REVERSE.
     */
    private static final boolean pixelOrderSupport[][] =
    {
        {},                   //FORMAT_AWT (N/A)
        {true, false},        //FORMAT_BMP
        {true, false},          //FORMAT_CALS
        {},                   //FORMAT_FPIX
        {true, false},        //FORMAT_GIF
        {true, false},        //FORMAT_JPEG
        {true, false},          //FORMAT_PBM
        {},                   //FORMAT_PCX
        {true, false},          //FORMAT_PGM
        {true, false},          //FORMAT_PICT
        {true, false},        //FORMAT_PNG
        {true, false},          //FORMAT_PNM
        {true, false},          //FORMAT_PPM
        {true, false},        //FORMAT_RAS
        {true, true},        //FORMAT_RPIX
        {true, false},        //FORMAT_TGA
        {true, false},        //FORMAT_TIFF
        {true, false},          //FORMAT_WBMP
        {true, false},        //FORMAT_DICM
        {true, false},        //FORMAT_JP2
        {true, false},        //FORMAT_AVI
    };

    /**
     * Every non-empty row allows NORMAL scanline order; BMP, RPIX and AVI also allow INVERSE.
     */
    private static final boolean scanlineOrderSupport[][] =
    {
        {},               //FORMAT_AWT (N/A)
        {true, true},     //FORMAT_BMP
        {true, false},    //FORMAT_CALS
        {},               //FORMAT_FPIX
        {true, false},          //FORMAT_GIF
        {true, false},          //FORMAT_JPEG
        {true, false},          //FORMAT_PBM
        {},               //FORMAT_PCX
        {true, false},          //FORMAT_PGM
        {true, false},          //FORMAT_PICT
        {true, false},          //FORMAT_PNG
        {true, false},          //FORMAT_PNM
        {true, false},          //FORMAT_PPM
        {true, false},         //FORMAT_RAS
        {true, true},          //FORMAT_RPIX
        {true, false},          //FORMAT_TGA
        {true, false},          //FORMAT_TIFF
        {true, false},          //FORMAT_WBMP
        {true, false},          //FORMAT_DICM
        {true, false},          //FORMAT_JP2
        {true, true},           //FORMAT_AVI
    };

    /**
     * Per-format alpha flags in FORMAT_ order, true for GIF, PNG and TIFF.
     */
    private static final boolean alphaSupport[] =
    {F, F, F, F, T, F, F, F, F, F, T, F, F, F, F, F, T, F, F, F, F};

    /**
     * Keywords accepted by compressionformat. Each entry pairs a name with a one-element array
     * holding its code, the shape mapStringToInt expects, and lookups ignore case.
     */
    private static Object compressionMap[][] = {
        // Start of supported codes
        {"none", new int[]{COMPRESS_NONE}},
        {"jpeg", new int[]{COMPRESS_JPEG}}, 
        {"jpeg-lossless", new int[]{COMPRESS_JPEGLOSSLESS}}, 
        {"jpeg-ls", new int[]{COMPRESS_JPEGLS}}, 
        {"sunrle", new int[]{COMPRESS_SUNRLE}},
        {"bmprle", new int[]{COMPRESS_BMPRLE}},
        {"targarle", new int[]{COMPRESS_TARGARLE}},
        {"lzw", new int[]{COMPRESS_LZW}},
        {"lzwhdiff", new int[]{COMPRESS_LZWHDIFF}},
        {"fax3", new int[]{COMPRESS_FAX3}},
        {"fax4", new int[]{COMPRESS_FAX4}},
        {"huffman3", new int[]{COMPRESS_HUFFMAN}},
        {"packbits", new int[]{COMPRESS_PACKBITS}},
        {"giflzw", new int[]{COMPRESS_GIFLZW}},
        {"deflate", new int[]{COMPRESS_DEFLATE}},
        {"ascii", new int[]{COMPRESS_ASCII}},
        {"raw", new int[]{COMPRESS_RAW}},
        {"jpeg2000", new int[]{COMPRESS_JPEG2000}},
        {"dicomrle", new int[]{COMPRESS_DICOMRLE}},
        {"mpeg", new int[]{COMPRESS_MPEG}},
    };

    /**
     * Compression names as the source image may report them, read through parseCompression with
     * interlace true in adjustCvtOptions. The progressive, interlaced and adam7 variants fold onto
     * the plain code, so copying the source's compression keeps the scheme but not the variant.
     */
    private static Object compressionInterlaceMap[][] = {
        // Start of supported codes
        {"none", new int[]{COMPRESS_NONE}},
        {"jpeg", new int[]{COMPRESS_JPEG}}, 
        {"jpeg-progressive", new int[]{COMPRESS_JPEG}},
        {"jpeg-lossless", new int[]{COMPRESS_JPEGLOSSLESS}},
        {"jpeg-ls", new int[]{COMPRESS_JPEGLS}},
        {"sunrle", new int[]{COMPRESS_SUNRLE}},
        {"bmprle", new int[]{COMPRESS_BMPRLE}},
        {"targarle", new int[]{COMPRESS_TARGARLE}},
        {"lzw", new int[]{COMPRESS_LZW}},
        {"lzwhdiff", new int[]{COMPRESS_LZWHDIFF}},
        {"fax3", new int[]{COMPRESS_FAX3}},
        {"fax4", new int[]{COMPRESS_FAX4}},
        {"huffman3", new int[]{COMPRESS_HUFFMAN}},
        {"packbits", new int[]{COMPRESS_PACKBITS}},
        {"giflzw", new int[]{COMPRESS_GIFLZW}},
        {"giflzw-interlaced", new int[]{COMPRESS_GIFLZW}},
        {"deflate", new int[]{COMPRESS_DEFLATE}},
        {"deflate-adam7", new int[]{COMPRESS_DEFLATE}},
        {"ascii", new int[]{COMPRESS_ASCII}},
        {"raw", new int[]{COMPRESS_RAW}},
        {"jpeg2000", new int[]{COMPRESS_JPEG2000}},
        {"dicomrle", new int[]{COMPRESS_DICOMRLE}},
    };
    
    /**
     * Quality keywords; parseCompressionQuality retries a value not found here as an integer.
     */
    private static Object compQualMap[][] = {
        // Start of supported codes
        // keep sync with code below
        {"MAXINTEGRITY", new int[]{QUALITY_MAX_INTEGRITY}},
        {"LOWCOMP", new int[]{QUALITY_LOW_COMP}},
        {"MEDCOMP", new int[]{QUALITY_MED_COMP}},
        {"HIGHCOMP", new int[]{QUALITY_HIGH_COMP}},
        {"MAXCOMPRATIO", new int[]{QUALITY_MAX_COMP_RATIO}}
    };
    
    /**
     * Channel order names, looked up case-insensitively; the codes are the columns of
     * channelOrderSupport.
     */
    private static Object channelOrderMap[][] = {
        // Start of supported codes
        // keep sync with code below
        {"RGB", new int[]{ORDER_RGB}},
        {"RBG", new int[]{ORDER_RBG}},
        {"GRB", new int[]{ORDER_GRB}},
        {"GBR", new int[]{ORDER_GBR}},
        {"BRG", new int[]{ORDER_BRG}},
        {"BGR", new int[]{ORDER_BGR}},
    };

    /**
     * Interleave names whose codes coincide with the LAYOUT_ values.
     */
    private static Object interleaveMap[][] = {
        // Start of supported codes
        // keep sync with code below
        {"BIP", new int[]{INTERLEAVE_BIP}},
        {"BIL", new int[]{INTERLEAVE_BIL}},
        {"BSQ", new int[]{INTERLEAVE_BSQ}},
    };

    /**
     * Pixel order names; an unmatched name makes parsePixelOrder throw 549.
     */
    private static Object pixelOrderMap[][] = {
        // Start of supported codes
        // keep sync with code below
        {"NORMAL", new int[]{PIXEL_ORDER_NORMAL}},
        {"REVERSE", new int[]{PIXEL_ORDER_REVERSE}},
    };

    /**
     * Scanline order names; an unmatched name makes parseScanlineOrder throw 550.
     */
    private static Object scanlineOrderMap[][] = {
        // Start of supported codes
        {"NORMAL", new int[]{SCANLINE_ORDER_NORMAL}},
        {"INVERSE", new int[]{SCANLINE_ORDER_INVERSE}},
    };

    /**
     * Quantize method names, in the same order as the QUANTIZE_ codes.
     */
    private static Object quantizeMethodMap[][] = {
        // Start of supported codes
        {"ERRORDIFFUSION", new int[]{QUANTIZE_ERROR_DIFFUSION}},
        {"ORDEREDDITHER", new int[]{QUANTIZE_ORDERED_DITHER}},
        {"THRESHOLD", new int[]{QUANTIZE_THRESHOLD}},
        {"MEDIANCUT", new int[]{QUANTIZE_MEDIAN_CUT}},
    };

    /**
     * Builds and validates the command for one conversion: it rejects a null or empty string with
     * 531, rewrites it with NLSReformatCommand, parses each keyword, then checks the source format
     * and the output options. Every check failure propagates as ImgException, so a constructed
     * instance has passed verifyOutputLegal at least once.
     */
    public DcmCvtCommand(String cmdString, String inputFormat, 
                      DicomObj dimg, String inputLayout) throws ImgException
    {
        if (cmdString == null || cmdString.length() == 0)
            throw new ImgException(531);

        // Parsing works on the locale-normalized copy, so a bad quoted number fails with 524 or
        // 525 before any keyword is read.
        command = NLSReformatCommand(cmdString);
        StringParser p  = new StringParser(command);

        // After the parser's default skip, a command with no tokens left is rejected the same way
        // as an empty one.
        p.skip();
        if (!p.hasMoreTokens())     // empty string check
            throw new ImgException(531);

        this.inputFormat =inputFormat;
        outputFormat = inputFormat;
        
        // go through the tokens
        try {
            // Each pass drops spaces and commas, reads a keyword up to a space, equals sign or
            // comma, and lowercases it with a fixed locale. It then skips the separators before
            // the value, so both scale=2 and scale 2 work, and lets the matching parse method
            // consume the value. flip and mirror take no value, and an unknown keyword is rejected
            // with 523 naming the token.
            while (p.skip(" ,").hasMoreTokens()) {
                String token = p.nextToken(" =,").
                    toLowerCase(Locale.US); // get the next keyword, lowercase
                p.skip(" =,");
                if (token.equals("fileformat"))   parseFileFormat(p);
                else if (token.equals("cut"))      parseCut(p);
                else if (token.equals("scale"))    parseScale(p);
                else if (token.equals("xscale"))   parseXScale(p);
                else if (token.equals("yscale"))   parseYScale(p);
                else if (token.equals("fixedscale")) parseFixedScale(p);
                else if (token.equals("maxscale"))   parseMaxScale(p);
                else if (token.equals("contentformat"))  parseContent(p);
                else if (token.equals("compressionformat"))  
                    parseCompression(p, false);
                else if (token.equals("compressionquality")) 
                    parseCompressionQuality(p);
                else if (token.equals("channelorder")) parseChannelOrder(p);
                else if (token.equals("interleave")) parseInterleave(p);
                else if (token.equals("pixelorder")) parsePixelOrder(p);
                else if (token.equals("scanlineorder")) parseScanlineOrder(p);
                else if (token.equals("quantize")) parseQuantizeMethod(p);
                else if (token.equals("deflatelevel")) parseDeflateLevel(p);
                else if (token.equals("frame")) parseFrameNum(p);
                else if (token.equals("framerate")) parseFrameRate(p);
                else if (token.equals("frametime")) parseFrameTime(p);
                else if (token.equals("xml")) parseXMLName(p);
                else if (token.equals("rotate"))   parseRotation(p);
                else if (token.equals("flip"))     hasFlip = true;
                else if (token.equals("mirror"))   hasMirror = true;
                else if (token.equals("gamma"))    parseGamma(p);
                else if (token.equals("contrast")) parseContrast(p);
                else 
                    throw new ImgException("Couldn't parse '"+token+"'", 
                        523);
            }
        } catch (ImgException ime) {
            // Parse errors keep their own codes; any other exception raised while parsing is
            // wrapped as 530.
            throw ime;
        } catch (Exception e) {
            throw new ImgException(530,
                e);
        }

        // The source check comes first, so an unknown or null input format fails with 705 before
        // verifyOutputLegal runs and before the DICOM branch below reads inputFormat.
        verifySourceVerbSupport();
        verifyOutputLegal();
        
        // DICOM input needs the decoder parameter to carry the parsed DicomObj. One is created
        // when none exists, and any other parameter type is refused with 716.
        if(inputFormat.equals("dicm"))
        {
            if (decParam == null) decParam = (ImageDecodeParam)(new OrdDicomDecodeParam());
            if ( !(decParam instanceof OrdDicomDecodeParam) )
                throw (new ImgException(716));
            ((OrdDicomDecodeParam)decParam).setDicomObject(dimg);
        }
    }

    //Function for checking the legality of options and values that need image
    //metadata to retrieve the default value
    public void verifyOutputLegal() throws ImgException
    {
        // Scale modes are exclusive: a factor may not be combined with fixedscale or maxscale, and
        // those two may not be combined with each other, all reported as 512.
        if (((hasXScale || hasYScale) && (hasFixedScale || hasMaxScale)) ||
                (hasFixedScale && hasMaxScale))
            throw new ImgException(512);

        if ((hasXScale && xScale <= 0) ||
            (hasYScale && yScale <= 0))
            throw new ImgException(502);

        // Each gamma must be positive; parseGamma has already ensured there are one or three of
        // them.
        if (hasGamma)
            for (int i = 0; i < gammas.length; i++)
                if (gammas[i] <= 0)
                    throw new ImgException(555);

        // Contrast values must be non-negative. When one or three are given they are also capped
        // at 100, while the two- and six-value forms have no upper bound here. So contrast 50
        // passes, contrast 150 fails with 557, and contrast 10,150 passes.
        if (hasContrast)
            for (int i = 0; i < contrasts.length; i++) {
                if (contrasts[i] < 0)
                    throw new ImgException(557);
                if ((contrasts.length == 1 || contrasts.length == 3) && contrasts[i] > 100)
                    throw new ImgException(557);
            }
        
        // Sizes are range-checked only here, so fixedscale 0,100 parses and then fails with 502.
        if ((hasFixedScale || hasMaxScale) && ((xSize <= 0) || (ySize <= 0)))
            throw new ImgException(502);

        if (hasCut)
            if ((x < 0) ||
                (y < 0) ||
                (width < 0) ||
                (height < 0))
                throw new ImgException(545);

        // The two options agree when the interleave code equals the layout code or the content
        // left the layout unspecified; content 24bitbilrgb with interleave BSQ fails with 540.
        if (hasInterleave && hasContent && !((layout == LAYOUT_UNSPEC) ||
                                             (layout == interleave)))
            throw new ImgException(540);

        // Checks compression and content combinations that the tables cannot express, by output
        // format. BMP run-length needs a depth of 4 to 8, RPIX compression needs monochrome
        // content, JPEG inside PICT or TIFF needs 8-bit gray or 24-bit RGB, and the TIFF Huffman
        // and fax schemes need monochrome. Each violation is 583.
        if (hasCompression && hasContent)
            if (outputFormat.equals("bmp")) {
                if (compression == COMPRESS_BMPRLE &&
                    (bitDepth < 4 || bitDepth > 8))
                    throw new ImgException(583);
            } else if (outputFormat.equals("rpix")) {
                if (compression != COMPRESS_NONE && 
                    colorSpace != COLORSPACE_MONO)
                    throw new ImgException(583);
            } else if (outputFormat.equals("pict")) {
                if (compression == COMPRESS_JPEG &&
                    ((bitDepth != 8 || colorSpace != COLORSPACE_GRAY) &&
                     (bitDepth != 24 || colorSpace != COLORSPACE_RGB)))
                    throw new ImgException(583);
            } else if (outputFormat.equals("tiff")) {
                if (compression == COMPRESS_JPEG &&
                    ((bitDepth != 8 || colorSpace != COLORSPACE_GRAY) &&
                     (bitDepth != 24 || colorSpace != COLORSPACE_RGB)))
                    throw new ImgException(583);
                else if ((compression == COMPRESS_HUFFMAN ||
                          compression == COMPRESS_FAX3    ||
                          compression == COMPRESS_FAX4)   &&
                         colorSpace != COLORSPACE_MONO)
                    throw new ImgException(583);
            }

        // Quality has meaning only for JPEG or JPEG 2000 compression, so
        // fileformat=tiff,compressionformat=lzw,compressionquality=lowcomp fails with 584. When no
        // compression is set this check passes, and the end of adjustCvtOptions may reject the
        // case instead.
        if (hasCompression && hasCompressionQuality &&
            !(compression == COMPRESS_JPEG || compression == COMPRESS_JPEG2000))
            throw new ImgException(584);

        // A numeric quality must lie in 0 to 100; 80 is accepted and later becomes a quality of
        // 0.8 or a JPEG 2000 encoding rate of 20.
        if (hasCompressionQuality && compressionQuality == QUALITY_NUMERIC_SPEC &&
            (compQualityNumericSpec < 0 ||
             compQualityNumericSpec > 100))
            throw new ImgException(544);

        // Frame timing applies only to AVI output. Rate and time are alternatives because
        // setupEncodeParam derives a single frame time from either one.
        if ((hasFrameRate || hasFrameTime) && !outputFormat.equals("avi"))
            throw new ImgException(729);
        
        if (hasFrameRate && hasFrameTime)
            throw new ImgException(728);

        // The per-format table checks run last, after the cross-option rules above.
        verifyDestVerbSupport();
    }

    //Funtion for deciding the output parameters that is not specified while
    //the other are provided
    public void adjustCvtOptions(RenderedImage src) throws ImgException
    {
        // Caches the source's content string so the second block can reuse it; it stays null until
        // PropsCore has been asked successfully.
        String imageProp=null;
        // Without a contentformat option, the source image's content is adopted, then relaxed one
        // field per failed verification: layout, alpha, pixel interpretation, color space and
        // finally the content as a whole. For example, a 24bitrgb source converted to GIF fails at
        // every step, because GIF has no RGB depths, so hasContent ends false.
        if (!hasContent) {
            try {
                if(imageProp==null)
                    imageProp=PropsCore.findContentFormat(src);
                parseContent(new StringParser(imageProp));
                // relax the content settings one at a time until the
                // options verify
                for (int i=0; i<5; i++) {
                    try {
                        verifyOutputLegal();
                        break;
                    } catch (ImgException e) {
                        switch (i) {
                        case 0: layout = LAYOUT_UNSPEC; break;
                        case 1: alphaSpec = ALPHA_NONE; break;
                        case 2: pixInterp = PIXINTERP_UNSPEC; break;
                        case 3: colorSpace = COLORSPACE_UNSPEC; break;
                        // The fifth failure abandons the derived content, and no verification
                        // follows it inside this loop.
                        case 4: 
                            bitDepth = 0; 
                            hasContent=false;
                            break;
                        }
                    }
                }
            } catch (ImgException e) {
                // If the source content cannot be read or parsed, the conversion goes on with no
                // content constraint.
                hasContent=false;
            }
        }

        // When hasCompression is false (the defaults set by parseFileFormat count as set) and the
        // format is unchanged, the source compression is copied, but only if the output content
        // equals the source's. The current content fields are saved, overwritten by parsing the
        // source content, compared and then restored, so this block leaves the requested content
        // as it was.
        if (!hasCompression && inputFormat.equals(outputFormat)){
          boolean sameType=true;
          if(hasContent){
            int tmpBitDepth=bitDepth;
            int tmpLayout=layout;
            int tmpPixInterp=pixInterp;
            int tmpColorSpace=colorSpace;
            int tmpAlphaSpec=alphaSpec;
                  
            try {
                if(imageProp==null)
                    imageProp=PropsCore.findContentFormat(src);
                parseContent(new StringParser(imageProp));
                        // save a compression only if content ok
                sameType=(bitDepth==tmpBitDepth &&
                    layout==tmpLayout &&
                    pixInterp==tmpPixInterp &&
                    colorSpace==tmpColorSpace &&
                    alphaSpec==tmpAlphaSpec);
            } catch (ImgException e) {
                        //we dont care bout parsing exception here, 
                        //but be careful with debugPrinter
                debugPrinter.print(e);  
                // An unreadable source content counts as a different type, so no compression is
                // copied.
                sameType=false;
            }
            bitDepth=tmpBitDepth;
            layout=tmpLayout;
            pixInterp=tmpPixInterp;
            colorSpace=tmpColorSpace;
            alphaSpec=tmpAlphaSpec;
        }
         // Source compression names go through the interlace map. A name it lacks, an illegal
         // combination found by verifyOutputLegal, or a missing property all fall back to no
         // compression.
         if(sameType){
            try {
                imageProp = PropsCore.findCompressionFormat(src);
                parseCompression(new StringParser(imageProp), true);
                verifyOutputLegal();
            } catch (ImgException e) {
                //something wrong with compression, so means none
                debugPrinter.print("error getting compression: "
                        +e.getMessage());
                debugPrinter.print(e);
                compression=COMPRESS_NONE;
                hasCompression=false;
            }
        }
      }

        // A quality option still set with no compression left is rejected with 584, for example on
        // a same-format conversion whose source compression could not be copied.
        if (compression == COMPRESS_NONE && hasCompressionQuality){
            throw new ImgException(584);
        }
    }

    /**
     * Builds encParam for the output format from the parsed fields. The format blocks are
     * independent, and at most one matches. Formats without a block, such as png or gif, leave
     * encParam as it was, and an option whose flag is false leaves the encoder's own default in
     * place.
     */
    public void setupEncodeParam() throws ImgException
    {
        s_logger.fine( new Lazy<String>()
        {
            public String force()
            {
                return ( "The output format is " + outputFormat );
            }
        } );
        // BMP refuses run-length compression together with an explicitly normal scanline order.
        // Normal order is written as top-down rows, and compression is on exactly when BMPRLE was
        // chosen.
        if (outputFormat.equals("bmp")) {
            if (hasCompression && COMPRESS_BMPRLE == compression &&
                hasScanlineOrder && SCANLINE_ORDER_NORMAL == scanlineOrder)
                throw new ImgException(583);
            BMPEncodeParam ep = new BMPEncodeParam();
            if (hasCompression)
                ep.setCompressed(compression == COMPRESS_BMPRLE);
            if (hasScanlineOrder)
                ep.setTopDown(scanlineOrder == SCANLINE_ORDER_NORMAL);
            encParam = (ImageEncodeParam) ep;
        }

        // TGA and Sun raster take only an on/off compression flag, which is true only for their
        // own run-length code.
        if (outputFormat.equals("tga")) {
            TGAFEncodeParam ep = new TGAFEncodeParam();
            if (hasCompression)
                ep.setCompressed(compression == COMPRESS_TARGARLE);
            encParam = (ImageEncodeParam) ep;
        }

        if (outputFormat.equals("ras")) {
            RASFEncodeParam ep = new RASFEncodeParam();
            if (hasCompression)
                ep.setCompressed(compression == COMPRESS_SUNRLE);
            encParam = (ImageEncodeParam) ep;
        }
        
        // All PNM variants share one parameter. Raw output is chosen only by COMPRESS_RAW, so
        // ascii or any other code writes the non-raw form.
        if (outputFormat.equals("pbm") || outputFormat.equals("pgm") ||
            outputFormat.equals("ppm") || outputFormat.equals("pnm")) {
            PNMEncodeParam ep = new PNMEncodeParam();
            if (hasCompression)
                ep.setRaw(compression == COMPRESS_RAW);
            encParam = (ImageEncodeParam) ep;
        }
        
        // PICT maps JPEG and PackBits to the encoder's compression codes and leaves other codes
        // unset. Quality keywords pass through as strings; a numeric quality has no case because
        // verifyDestVerbSupport refuses it for PICT.
        if (outputFormat.equals("pict")) {
            PICTEncodeParam ep = new PICTEncodeParam();
            if (hasCompression) {
                switch (compression) {
                case COMPRESS_NONE:
                    break;
                case COMPRESS_JPEG:
                    ep.setCompression(2);
                    break;
                case COMPRESS_PACKBITS:
                    ep.setCompression(1);
                    break;
                }
            }
            if (hasCompressionQuality) {
                switch (compressionQuality) {
                case QUALITY_MAX_INTEGRITY:
                ep.setCompressionQuality("MAXINTEGRITY");
                break;
                case QUALITY_LOW_COMP:
                ep.setCompressionQuality("LOWCOMP");
                break;
                case QUALITY_MED_COMP:
                ep.setCompressionQuality("MEDCOMP");
                break;
                case QUALITY_HIGH_COMP:
                ep.setCompressionQuality("HIGHCOMP");
                break;
                case QUALITY_MAX_COMP_RATIO:
                ep.setCompressionQuality("MAXCOMPRATIO");
                break;
                }
            }
            encParam = (ImageEncodeParam) ep;
        }

        // DICOM output translates compression into the DICOM encoder's settings; NONE is written
        // as RAW, and RAW and deflate both set endian 0. Without a compression flag the parameter
        // keeps its defaults, though parseFileFormat makes JPEG the default whenever
        // fileformat=dicm was given.
        if (outputFormat.equals("dicm")) {
            OrdDicomEncodeParam ep = new OrdDicomEncodeParam();
            JPEGHeadEncodeParam param = null;
            if (hasCompression) {
                switch (compression) {
                case COMPRESS_NONE:
                case COMPRESS_RAW:
                    ep.setCompression(COMPRESS_RAW);
                    ep.setEndian(0);
                    break;
                case COMPRESS_DEFLATE:
                    ep.setCompression(COMPRESS_DEFLATE);
                    ep.setEndian(0);
                    if ( m_has_deflate_level )
                        ep.setDeflateLevel( m_deflate_level );
                    break;
                // The quality keywords map to fixed JPEG qualities from 0.95 down to 0.15, and a
                // number n becomes n/100, so 75 gives 0.75. Without a quality option the JPEG
                // parameter keeps its own default.
                case COMPRESS_JPEG:
                    param = new JPEGHeadEncodeParam();
                    if (hasCompressionQuality) {
                        switch (compressionQuality) {
                        case QUALITY_MAX_INTEGRITY:
                            param.setQuality(0.95f);
                            break;
                        case QUALITY_LOW_COMP:
                            param.setQuality(0.75f);
                            break;
                        case QUALITY_MED_COMP:
                            param.setQuality(0.5f);
                            break;
                        case QUALITY_HIGH_COMP:
                            param.setQuality(0.3f);
                            break;
                        case QUALITY_MAX_COMP_RATIO:
                            param.setQuality(0.15f);
                            break;
                        case QUALITY_NUMERIC_SPEC:
                            param.setQuality(compQualityNumericSpec / 100f);
                            break;
                        }
                    }
                    ep.setCompression(COMPRESS_JPEG);
                    ep.setCompressionParam(param);
                    break;
                // JPEG 2000 inside DICOM writes the bare code stream. Quality becomes an encoding
                // rate: MAX_INTEGRITY uses Double.MAX_VALUE, the other keywords give 4, 2, 1 and
                // 0.25, and a number n gives n/4, so 100 yields 25.0.
                case COMPRESS_JPEG2000:
                    JP2EncodeParam param1 = null;
                    param1 = new JP2EncodeParam();
                    param1.setWriteCodeStreamOnly(true);
                    if (hasCompressionQuality) {
                        switch (compressionQuality) {
                        case QUALITY_MAX_INTEGRITY:
                            param1.setEncodingRate(
                                Double.MAX_VALUE);
                            break;
                        case QUALITY_LOW_COMP:
                            param1.setEncodingRate(4.0d);
                            break;
                        case QUALITY_MED_COMP:
                            param1.setEncodingRate(2.0d);
                            break;
                        case QUALITY_HIGH_COMP:
                            param1.setEncodingRate(1.0d);
                            break;
                        case QUALITY_MAX_COMP_RATIO:
                            param1.setEncodingRate(0.25d);
                            break;
                        case QUALITY_NUMERIC_SPEC:
                            param1.setEncodingRate(compQualityNumericSpec / 4.0d);
                            break;
                        }
                    }
                    ep.setCompression(COMPRESS_JPEG2000);
                    ep.setCompressionParam(param1);
                    break;
                case COMPRESS_DICOMRLE:
                    ep.setCompression(COMPRESS_DICOMRLE);
                    break;
                case COMPRESS_MPEG:
                    ep.setCompression(COMPRESS_MPEG);
                    break;
                // Lossless JPEG and JPEG-LS reuse JPEGHeadEncodeParam and differ only in the
                // compress type set on it; the jpeg block below uses the same values.
                case COMPRESS_JPEGLOSSLESS:
                    param = new JPEGHeadEncodeParam();
                    param.setCompressType(2);
                    ep.setCompressionParam(param);
                    ep.setCompression(COMPRESS_JPEGLOSSLESS);
                    break;
                case COMPRESS_JPEGLS:
                    param = new JPEGHeadEncodeParam();
                    param.setCompressType(1);
                    ep.setCompressionParam(param);
                    ep.setCompression(COMPRESS_JPEGLS);
                    break;
                    
                }
            }
            encParam = (ImageEncodeParam) ep;
        }

        // A frame rate is stored as its reciprocal frame time, so framerate 25 gives 0.04.
        // verifyOutputLegal has ensured that at most one of the two is set and that neither is
        // used for other formats.
        if (outputFormat.equals("avi")) {
            OrdAVIEncodeParam ep = new OrdAVIEncodeParam();
            if (hasFrameRate)
                ep.setFrameTime(1.0f / frameRate );
            else if (hasFrameTime)
                ep.setFrameTime(frameTime);
            encParam = (ImageEncodeParam) ep;
        }

        // TIFF compression codes are converted to the numeric codes the TIFF encoder takes; LZW
        // with horizontal differencing uses the LZW code plus the predictor flag. A code without a
        // case, such as GIFLZW, leaves the encoder default, but the support table has already
        // refused it.
        if (outputFormat.equals("tiff")) {
            TIFFEncodeParam ep = new TIFFEncodeParam();
            if (hasCompression) {
                switch (compression) {
                case COMPRESS_NONE:
                    ep.setCompression(1);
                    break;
                case COMPRESS_JPEG:
                    ep.setCompression(7);
                    break;
                case COMPRESS_LZW:
                    ep.setCompression(5);
                    break;
                case COMPRESS_LZWHDIFF:
                    ep.setCompression(5);
                    ep.setHDiffPredictor(true);
                    break;
                case COMPRESS_HUFFMAN:
                    ep.setCompression(2);
                    break;
                case COMPRESS_FAX3:
                    ep.setCompression(3);
                    break;
                case COMPRESS_FAX4:
                    ep.setCompression(4);
                    break;
                case COMPRESS_PACKBITS:
                    ep.setCompression(32773);
                    break;
                case COMPRESS_DEFLATE:
                    ep.setCompression(32946);
                    break;
                }
            }
            
            if (hasTiling)
                ep.setWriteTiled(true);
            
            // TIFF quality uses the same scale as JPEG: fixed values for the keywords and n/100
            // for a number.
            if (hasCompressionQuality) {
                switch (compressionQuality) {
                case QUALITY_MAX_INTEGRITY:
                    ep.setCompressionQuality(0.95f);
                    break;
                case QUALITY_LOW_COMP:
                    ep.setCompressionQuality(0.75f);
                    break;
                case QUALITY_MED_COMP:
                    ep.setCompressionQuality(0.5f);
                    break;
                case QUALITY_HIGH_COMP:
                    ep.setCompressionQuality(0.3f);
                    break;
                case QUALITY_MAX_COMP_RATIO:
                    ep.setCompressionQuality(0.15f);
                    break;
                case QUALITY_NUMERIC_SPEC:
                    ep.setCompressionQuality(compQualityNumericSpec / 100f);
                    break;
                }
            }
            encParam = (ImageEncodeParam)ep;
        }


        // JPEG output sets a compress type only for the lossless and JPEG-LS codes, leaving
        // baseline JPEG at the parameter default, and maps quality the same way as the TIFF block.
        if (outputFormat.equals("jpeg")) {
        
            JPEGHeadEncodeParam ep = new JPEGHeadEncodeParam();
            if (hasCompression)
            {
                switch (compression) {
                case COMPRESS_JPEGLOSSLESS:
                    ep.setCompressType(2);
                    break;
                case COMPRESS_JPEGLS:
                    ep.setCompressType(1);
                    break;
                }
            }
            if (hasCompressionQuality)
            {
                switch (compressionQuality) {
                case QUALITY_MAX_INTEGRITY:
                    ep.setQuality(0.95f);
                    break;
                case QUALITY_LOW_COMP:
                    ep.setQuality(0.75f);
                    break;
                case QUALITY_MED_COMP:
                    ep.setQuality(0.5f);
                    break;
                case QUALITY_HIGH_COMP:
                    ep.setQuality(0.3f);
                    break;
                case QUALITY_MAX_COMP_RATIO:
                    ep.setQuality(0.15f);
                    break;
                case QUALITY_NUMERIC_SPEC:
                    ep.setQuality(compQualityNumericSpec / 100f);
                    break;
                }
            }
            encParam = (ImageEncodeParam)ep;
        }

        // JP2 output reads only the quality, converted to an encoding rate as in the DICOM JPEG
        // 2000 case; the compression code is not consulted.
        if (outputFormat.equals("jp2")) {
            JP2EncodeParam ep = new JP2EncodeParam();
            
            if (hasCompressionQuality)
            {
                switch (compressionQuality) {
                case QUALITY_MAX_INTEGRITY:
                    ep.setEncodingRate(Double.MAX_VALUE);
                    break;
                case QUALITY_LOW_COMP:
                    ep.setEncodingRate(4.0d);
                    break;
                case QUALITY_MED_COMP:
                    ep.setEncodingRate(2.0d);
                    break;
                case QUALITY_HIGH_COMP:
                    ep.setEncodingRate(1.0d);
                    break;
                case QUALITY_MAX_COMP_RATIO:
                    ep.setEncodingRate(0.25d);
                    break;
                case QUALITY_NUMERIC_SPEC:
                    ep.setEncodingRate(compQualityNumericSpec / 4.0d);
                    break;
                }
            }
            encParam = (ImageEncodeParam)ep;
        }


        
        // RPIX settings are built in setupEncodeParam_rpix, which replaces encParam only when its
        // checks pass.
        if (outputFormat.equals("rpix")) setupEncodeParam_rpix();
    }

    /**
     * Builds the RPIX parameter. Compression, channel permutation, pixel and scanline order and
     * interleave each map to the encoder's numeric codes starting at 1. Fax compression is then
     * checked against every option that would ask for a non-default arrangement.
     */
    private void setupEncodeParam_rpix() throws ImgException
    {
        RPIXEncodeParam ep = new RPIXEncodeParam();
        boolean fax=false;
        if (hasCompression) {
            switch (compression) {
            case COMPRESS_FAX3:
                ep.setCompression(2);
                fax = true;
                break;
            case COMPRESS_FAX4:
                ep.setCompression(3);
                fax = true;
                break;
            // Every code other than the two fax schemes, NONE included, is written as compression
            // code 1.
            default: ep.setCompression(1);
                break;
            }
        }
        // Each order becomes a permutation of channel numbers 1 to 3: BGR, for example, gives 3,
        // 2, 1, and RGB or any unlisted value gives the identity.
        if (hasChannelOrder) {
            switch (channelOrder) {
            case ORDER_RBG:
                ep.setChannels(1, 3, 2);
                break;
            case ORDER_GRB:
                ep.setChannels(2, 1, 3);
                break;
            case ORDER_GBR:
                ep.setChannels(3, 1, 2);
                break;
            case ORDER_BRG:
                ep.setChannels(2, 3, 1);
                break;
            case ORDER_BGR:
                ep.setChannels(3, 2, 1);
                break;
            default:
                ep.setChannels(1, 2, 3);
                break;
            }
        }

        // Reverse pixel order is written as 2 and normal or any other value as 1; scanline order
        // below follows the same rule with INVERSE.
        if (hasPixelOrder)
            switch (pixelOrder) {
            case PIXEL_ORDER_REVERSE:
                ep.setPixelOrder(2);
                break;
            default: ep.setPixelOrder(1);
                break;
            }

        if (hasScanlineOrder)
            switch (scanlineOrder) {
            case SCANLINE_ORDER_INVERSE:
                ep.setScanlineOrder(2);
                break;
            default:
                ep.setScanlineOrder(1);
                break;
            }
        
        // Interleave comes from the content layout unless that layout is unspecified and an
        // interleave option exists. BIP and any other value, LAYOUT_UNSPEC included, give
        // interleave code 1.
        if (hasContent || hasInterleave) {
            int interleaving = layout;
            if (hasInterleave & layout == LAYOUT_UNSPEC)
                interleaving = interleave;
            switch (interleaving) {
            case LAYOUT_BIP:
            default:
                ep.setInterleave(1);
                break;
            case LAYOUT_BIL:
                ep.setInterleave(2);
                break;
            case LAYOUT_BSQ:
                ep.setInterleave(3);
                break;
            }
        }

        // handle errors:
        if (fax) {
            // Fax-compressed RPIX allows only the default arrangement. A BIL or BSQ layout or
            // interleave, any channel order (even RGB), reversed pixels or inverted scanlines all
            // fail with 583, and encParam is then left unchanged.
            if ((hasContent &&
                (layout == LAYOUT_BIL ||
                 layout == LAYOUT_BSQ)) ||
                (hasInterleave &&
                 ((interleave == INTERLEAVE_BIL) ||
                  (interleave == INTERLEAVE_BSQ))) || 
                hasChannelOrder ||
                (hasPixelOrder &&
                 pixelOrder == PIXEL_ORDER_REVERSE) ||
                (hasScanlineOrder &&
                 scanlineOrder == SCANLINE_ORDER_INVERSE))
                throw new ImgException(583);
        }
        // Reached only when the fax checks pass.
        encParam = (ImageEncodeParam) ep;
    }

    /**
     * Runs the three metadata steps on the encParam that setupEncodeParam left. If this ran first,
     * a later setupEncodeParam would replace the JPEG parameter and lose the IPTC data.
     */
    public void encodeMetadata(RenderedImage ri)
    {
        encodeResolutionMetadata(ri);
        encodeIPTCMetadata(ri);
        encodeBitDepthMetadata(ri);
    }

    /**
     * Reads x and y pixels per unit as Float and the unit name as String from the image
     * properties, keeping -1 or null for a property that is missing or has another type.
     */
    private final void encodeResolutionMetadata(RenderedImage ri)
    {
    // First check for resolution metadata
        float xRes = -1f;
        float yRes = -1f;
        String pixelUnits = null;
        
        Object prop = ri.getProperty("x_pixels_per_unit");
        if (null != prop && prop instanceof Float)
            xRes = ((Float)prop).floatValue();
        
        prop = ri.getProperty("y_pixels_per_unit");
        if (null != prop && prop instanceof Float)
            yRes = ((Float)prop).floatValue();
        
        prop = ri.getProperty("pixel_units");
        if (null != prop && prop instanceof String)
            pixelUnits = (String)prop;
        
        if (pixelUnits != null && xRes >= 0 && yRes >= 0) {
            return;
        }
    }

    /**
     * For JPEG output, copies an IPTCMetadata property of the source onto the JPEG parameter. It
     * reuses encParam, which setupEncodeParam always sets to a JPEGHeadEncodeParam for jpeg, and
     * creates one only if encParam is still null.
     */
    private final void encodeIPTCMetadata(RenderedImage ri)
    {
        if (outputFormat.equals("jpeg")) {
            JPEGHeadEncodeParam ep = null;
            if (null != encParam) 
                ep = (JPEGHeadEncodeParam)encParam;
            else
                ep = new JPEGHeadEncodeParam();
            
            Object prop = ri.getProperty("metadata_iptc");
            boolean hasIPTC = (null != prop && prop instanceof IPTCMetadata);
            
            if (hasIPTC) {
                ep.setIPTC((IPTCMetadata)prop);
            }
            
            encParam = ep;
        }
    }

    /**
     * PNG output gets an explicit bit depth only for 4-bit images; other depths return early. An
     * existing encParam is reused, otherwise a default parameter is derived from the image.
     */
    private final void encodeBitDepthMetadata(RenderedImage ri)
    {
        if (outputFormat.equals("png")) {
            if (ImgUtils.imBitDepth(ri) != 4)
                return;
            PNGEncodeParam ep = null;
            if (null != encParam)
                ep = (PNGEncodeParam)encParam;
            else
                ep = PNGEncodeParam.getDefaultEncodeParam(ri);
            
            ep.setBitDepth(ImgUtils.imBitDepth(ri));
            encParam = ep;
        }
    }
    
    /**
     * True when a fileformat was given and none of the listed shaping options was. Compression,
     * deflate level, frame, frame timing and xml are not in the list, so
     * fileformat=png,compressionformat=deflate still counts as a file-format-only command.
     */
    boolean isOnlyFileFormatCommand() {
        return !(hasXScale ||
                 hasYScale ||
                 hasFixedScale ||
                 hasMaxScale || 
                 hasCut ||
                 hasContent ||
                 hasCompressionQuality ||
                 hasChannelOrder ||
                 hasInputChannels ||
                 hasInterleave ||
                 hasPixelOrder ||
                 hasScanlineOrder ||
                 hasTiling ||
                 hasRotation ||
                 hasFlip ||
                 hasMirror ||
                 hasQuantizeMethod ||
                 hasQuantizeArgument ||
                 hasGamma ||
                 hasTParams ||
                 hasContrast)
            && parsedFormat != null;
    }

    ////////////////////////////////
    // token parsing functions
    ////////////////////////////////

    private void parseFileFormat(StringParser p) throws ImgException
    {
        // The value is uppercased and translated to a codec name by
        // DcmCodecs.fileFormatToCodecName.
        parsedFormat = p.nextToken(", ").toUpperCase(Locale.US);
        outputFormat = DcmCodecs.fileFormatToCodecName( parsedFormat );
        // defaults
        if (!hasCompression) {
            // Formats with a natural scheme get it as a default only when no compressionformat
            // came earlier; a later compressionformat overwrites the default, so an explicit
            // choice wins in either order. Because hasCompression then becomes true,
            // adjustCvtOptions will not copy the source compression; fileformat=dicm alone
            // therefore means JPEG.
            if (outputFormat.equals("jpeg")) {
              hasCompression = true;
              compression = COMPRESS_JPEG;
            } else if (outputFormat.equals("cals")) {
              hasCompression = true;
              compression = COMPRESS_FAX4;
            } else if (outputFormat.equals("gif")) {
              hasCompression = true;
              compression = COMPRESS_GIFLZW;
            } else if (outputFormat.equals("png")) {
              hasCompression = true;
              compression = COMPRESS_DEFLATE;
            } else if (outputFormat.equals("jp2")) {
              hasCompression = true;
              compression = COMPRESS_JPEG2000;
            } else if (outputFormat.equals("dicm")) {
              hasCompression = true;
              compression = COMPRESS_JPEG;
           } 
        }
    }
    
    /**
     * Reads frame as ALL, stored as ALL_FRAMES, or as an integer of at least 1; a non-numeric or
     * non-positive value is 559. Unlike the numeric options below, no surplus check follows.
     */
    private void parseFrameNum(StringParser p) throws ImgException
    {
        String str;
        str = p.nextToken(", ").toUpperCase(Locale.US);
        if (str.equalsIgnoreCase("ALL")) 
        {
            frameNum = ALL_FRAMES;
        }
        else {
            try {
                frameNum = Integer.parseInt(str);
            }
            catch (NumberFormatException e) {
                s_logger.fine("Parse failure: no next integer");
                throw new ImgException("Parse failure: no next integer", 
                    559);
            }
        
            if (frameNum <= 0) {
                s_logger.fine("Invalid frame number: < 0");
                throw new ImgException(559);
            }
        }
        
        hasFrameNum = true;
    }

    /**
     * Accepts defaultcompression, bestspeed or bestcompression in any case, or an integer from 1
     * to 9. deflatelevel 6 stores 6, while deflatelevel 0 or a word such as fast fails with 734.
     * The flag is set only on success.
     */
    private void parseDeflateLevel( StringParser p )
        throws ImgException
    {
        String str = p.nextToken(", ").toUpperCase(Locale.US);
        if ( str.equalsIgnoreCase( "defaultcompression" ) )
        {
            m_deflate_level = DEFLATE_LEVEL_DEFAULT_COMPRESSION;
        }
        else if ( str.equalsIgnoreCase( "bestspeed" ) )
        {
            m_deflate_level = DEFLATE_LEVEL_BEST_SPEED;
        }
        else if ( str.equalsIgnoreCase( "bestcompression" ) )
        {
            m_deflate_level = DEFLATE_LEVEL_BEST_COMPRESSION;
        }
        else {
            try {
                m_deflate_level = Integer.parseInt( str );
                if ( m_deflate_level < DEFLATE_LEVEL_BEST_SPEED || 
                     m_deflate_level > DEFLATE_LEVEL_BEST_COMPRESSION )
                {
                    // The log message is built lazily from the rejected level; the exception
                    // thrown next carries only the code.
                    s_logger.fine( new Lazy<String>()
                    {
                        public String force()
                        {
                            return ( "Invalid deflate compression level : "
                                     + m_deflate_level );
                        }
                    } );
                    throw new ImgException( 734 );
                }
            }
            catch ( NumberFormatException e ) {
                s_logger.fine( new Lazy<String>()
                {
                    public String force()
                    {
                        return ( "deflate level parse failure: not integer: "
                                 + str );
                    }
                } );
                throw new ImgException( "deflate level parse failure: not integer: " + str,
                                        734 );
            }
        }
        m_has_deflate_level = true;
    }
    
    /**
     * Reads one positive float; a missing number becomes 726. The second read probes for a surplus
     * number: only its failure with code 530, which this class treats as no number present, sets
     * hasFrameRate. So framerate 25 30 consumes both values and leaves the rate unset.
     */
    private void parseFrameRate(StringParser p) throws ImgException
    {
        try {
          frameRate = p.nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(726);
          else
            throw e;
        }
        
        if (frameRate <= 0) {
            s_logger.fine("Invalid AVI frame rate: <= 0");
            throw new ImgException(726);
        }

        try {
            p.skip(" ,").nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            hasFrameRate = true;
          else
            throw e;
        }
    }

    /**
     * Same shape as parseFrameRate but with code 727: one positive float, then a surplus probe
     * whose 530 failure sets hasFrameTime.
     */
    private void parseFrameTime(StringParser p) throws ImgException
    {
        try {
          frameTime = p.nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(727);
          else
            throw e;
        }
        
        if (frameTime <= 0) {
            s_logger.fine("Invalid AVI frame time: <= 0");
            throw new ImgException(727);
        }

        try {
            p.skip(" ,").nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            hasFrameTime = true;
          else
            throw e;
        }
    }

    /**
     * Stores the next token, uppercased, as the XML name and marks it present, with no further
     * validation.
     */
    private void parseXMLName(StringParser p) throws ImgException
    {
        XMLName = p.nextToken(", ").toUpperCase(Locale.US);
        hasXML = true;
    }

    /**
     * Any float is accepted as a rotation, negative values included; a missing number is 553, and
     * a surplus number leaves hasRotation false.
     */
    private void parseRotation(StringParser p) throws ImgException{
        try {
          rotation = p.nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(553);
          else
            throw e;
        }
        try {
            p.skip(" ,").nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            hasRotation = true;
          else
            throw e;
        }
    }
    
    /**
     * Reads up to three floats, swallowing the error that ends the list, so i counts the values
     * found; one or three are accepted. gamma 1.2 stores {1.2}, gamma 1,2 fails with 556, and a
     * fourth number is caught by the surplus probe and leaves hasGamma false.
     */
    private void parseGamma(StringParser p) throws ImgException {
        float[] values = new float[3];
        int i = 0;
        
        // read as many values as are present
        try {
            for(;i<values.length;i++)
                values[i] = p.skip(" ,").nextFloat();
        }
        catch (ImgException e) {
        }

        if (i == 0 || i == 2)
            throw new ImgException("Must specify 1 or 3 gamma values",
                                   556);

        try {
            p.skip(" ,").nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
          {
            // Only the values read are copied, so gammas has length 1 or 3.
            gammas = new float[i];
            for(int j=0;j<i;j++)
                gammas[j] = values[j];
            hasGamma = true;
          }
          else
            throw e;
        }
    }
    
    /**
     * Same reading scheme with room for six values: counts of 1, 2, 3 and 6 are accepted, and 4 or
     * 5 fail with 558. Range checks happen later, in verifyOutputLegal.
     */
    private void parseContrast(StringParser p) throws ImgException {
        float[] values = new float[6];
        int i = 0;
        
        // read as many values as are present
        try {
            for(;i<values.length;i++)
                values[i] = p.skip(" ,").nextFloat();
        }
        catch (ImgException e) {
        }

        if (i == 0 || i == 4 || i == 5)
            throw new ImgException("Must specify 1, 2, 3 or 6 contrast values",
                                   558);

        try {
            p.skip(" ,").nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530) 
          {
            contrasts = new float[i];
            for(int j=0;j<i;j++)
                contrasts[j] = values[j];
            hasContrast = true;
          }
          else
            throw e;
        }
    }
    
    /**
     * Reads x, y, width and height as integers; a missing one is 505, and a fifth number leaves
     * hasCut false. Negative values are accepted here and refused in verifyOutputLegal.
     */
    private void parseCut(StringParser p) throws ImgException
    {
        try {
          x = p.nextInteger();
          y = p.skip(" ,").nextInteger();
          width = p.skip(" ,").nextInteger();
          height = p.skip(" ,").nextInteger();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(505);
          else
            throw e;
        }

        try {
            p.skip(" ,").nextInteger();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            hasCut = true;
          else
            throw e;
        }
    }
    
    /**
     * A single factor fills both xScale and yScale. It is refused with 512 after xscale or yscale,
     * and xscale or yscale are refused after it for the same reason; a missing number is 502.
     */
    private void parseScale(StringParser p) throws ImgException
    {
        if (hasXScale || hasYScale)
            throw new ImgException(512);
        
        try {
            xScale = p.nextFloat();
            yScale = xScale;
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(502);
          else
            throw e;
        }

        try {
            p.skip(" ,").nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
          {
            hasXScale = true;
            hasYScale = true;
          }
          else
            throw e;
        }
    }
    
    /**
     * Sets only the horizontal factor; a second xscale, or an xscale after scale, fails with 512.
     */
    private void parseXScale(StringParser p) throws ImgException
    {
        if (hasXScale)
            throw new ImgException(512);
        
        try {
          xScale = p.nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(502);
          else
            throw e;
        }

        try {
            p.skip(" ,").nextFloat();
        }
        catch (ImgException e) { 
          if (e.getErrorCode() == 530)
            hasXScale = true;
          else
            throw e;
        }
    }

    /**
     * Sets only the vertical factor; a second yscale, or a yscale after scale, fails with 512.
     */
    private void parseYScale(StringParser p) throws ImgException
    {
        if (hasYScale)
            throw new ImgException(512);
        
        try {
          yScale = p.nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(502);
          else
            throw e;
        }

        try {
            p.skip(" ,").nextFloat();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            hasYScale = true;
          else
            throw e;
        }
    }
    
    /**
     * Reads two integer sizes: a missing first one is 502, a missing second one is 513, and a
     * third number leaves hasFixedScale false. A repeated fixedscale overwrites the sizes.
     */
    private void parseFixedScale(StringParser p) throws ImgException
    {
        try {
          xSize = p.nextInteger();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(502);
          else
            throw e;
        }

        try {
          ySize = p.skip(" ,").nextInteger();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(513);
          else
            throw e;
        }


        try {
            p.skip(" ,").nextInteger();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            hasFixedScale = true;
          else
            throw e;
        }
    }
    
    /**
     * Same reading as parseFixedScale but sets hasMaxScale. Both methods write xSize and ySize,
     * and verifyOutputLegal forbids combining them.
     */
    private void parseMaxScale(StringParser p) throws ImgException
    {
        try {
          xSize = p.nextInteger();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(502);
          else
            throw e;
        }

        try {
          ySize = p.skip(" ,").nextInteger();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            throw new ImgException(513);
          else
            throw e;
        }


        try {
            p.skip(" ,").nextInteger();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
            hasMaxScale = true;
          else
            throw e;
        }
    }
    
    /**
     * Parses one content token, such as monochrome, 8bitgray, 8bitgrayscale, 24bitrgb or
     * 8bitlutrgb, into bitDepth, layout, pixInterp, colorSpace and alphaSpec.
     */
    private void parseContent(StringParser p) throws ImgException
    {
        String cmd = p.nextToken(", ");

        StringParser pp = new StringParser(cmd);

        // monochrome means 1-bit mono with layout and interpretation unspecified. It returns
        // before the alpha step, so alphaSpec keeps its previous value.
        int index = pp.nextPattern(new String[]
            {"monochrome", ""});

        if (index==0) {
            bitDepth = 1;
            colorSpace = COLORSPACE_MONO;
            pixInterp = PIXINTERP_UNSPEC;
            layout = LAYOUT_UNSPEC;
            hasContent = true;
            return;
        } else try {
          // Depth comes first, then the word bit, then an optional layout and interpretation. The
          // empty pattern listed last makes each one optional, and its index equals the matching
          // UNSPEC constant.
          bitDepth = pp.nextInteger();
          index = pp.nextPattern(new String[]
              {"bit"});
          layout = pp.nextPattern(new String[]
              {"bip", "bil", "bsq", ""});
          pixInterp = pp.nextPattern(new String[]
              {"lut", "drct", ""});
          // After lut the color name may be omitted, giving index 3, which maps to RGB, so 8bitlut
          // reads as an RGB lookup table. Without lut there is no empty alternative for the color.
          // grey is folded onto gray.
          if (0==pixInterp)
              colorSpace = pp.nextPattern(new String[]
                  {"gray", "rgb", "grey", ""});
          else
              colorSpace = pp.nextPattern(new String[]
                  {"gray", "rgb", "grey"});
          // map the pattern index ("grey" / unspecified) to a color space
          if (2==colorSpace)
              colorSpace = COLORSPACE_GRAY;
          else if (3==colorSpace)
              colorSpace = COLORSPACE_RGB;
          // gray may be followed by scale, so 8bitgrayscale is read the same as 8bitgray.
          if (COLORSPACE_GRAY==colorSpace)
              pp.nextPattern(new String[]
                  {"scale", ""});
        }
        catch (ImgException e) {
          // we can't extend the exception to specify our type
          throw new ImgException(541);
        }

        // A trailing a or t selects ALPHA_FULL or ALPHA_PIXEL by pattern index; no suffix selects
        // ALPHA_NONE.
        alphaSpec = pp.nextPattern(new String[]
            {"a", "t", ""});

        // Anything other than a space left in the token after the alpha suffix makes the whole
        // content string invalid with 542, so 24bitrgbx is refused.
        if ((pp.getCurrentPos()<pp.getData().length())
            && (pp.getData().charAt(pp.getCurrentPos())!=' ')) {
            throw new ImgException(542);
        }

        hasContent = true;
    }
    
    /**
     * Maps the next token to a compression code, using compressionInterlaceMap when interlace is
     * true and compressionMap otherwise; an unknown name is 543. The command path passes false,
     * and adjustCvtOptions passes true for the source's compression string.
     */
    private void parseCompression(StringParser p, 
                                  boolean interlace) throws ImgException
    {
        String str = p.nextToken(", ");
        debugPrinter.print("compressionStr is "+str);
        if (interlace) {
            compression = mapStringToInt(compressionInterlaceMap, str);
        } else {
            compression = mapStringToInt(compressionMap, str);
        }
        if (compression == -1) {
            throw new ImgException(543);
        }
        hasCompression = true;
    }


    /**
     * A keyword from compQualMap is stored directly. Anything else must read as an integer and is
     * stored as QUALITY_NUMERIC_SPEC, with the 0 to 100 range left to verifyOutputLegal.
     * compressionquality 90 gives a numeric spec of 90, and a word such as best fails with 544.
     */
    private void parseCompressionQuality(StringParser p) throws ImgException
    {
        String str = p.nextToken(", ");

        compressionQuality = mapStringToInt(compQualMap, str);
        if (compressionQuality != -1) {
            hasCompressionQuality = true;
            return;
        }
        try {
            compQualityNumericSpec = (new StringParser(str)).nextInteger(", ");
        }
        catch (ImgException e) {
            throw new ImgException(544);
        }

        compressionQuality = QUALITY_NUMERIC_SPEC;
        hasCompressionQuality = true;
    }


    /**
     * Channel order, interleave, pixel order and scanline order each accept only the names in
     * their map, in any case, and otherwise fail with their own code.
     */
    private void parseChannelOrder(StringParser p) throws ImgException
    {
        String str = p.nextToken(", ");

        channelOrder = mapStringToInt(channelOrderMap, str);
        if (channelOrder != -1) {
            hasChannelOrder = true;
            return;
        }

        throw new ImgException(547);
    }
     

    /**
     * Only BIP, BIL or BSQ are accepted; anything else is 548.
     */
    private void parseInterleave(StringParser p) throws ImgException
    {
        String str = p.nextToken(", ");
        interleave = mapStringToInt(interleaveMap, str);
        if (interleave != -1) {
            hasInterleave = true;
            return;
        }

        throw new ImgException(548);
    }


    private void parsePixelOrder(StringParser p) throws ImgException
    {
        String str = p.nextToken(", ");
        pixelOrder = mapStringToInt(pixelOrderMap, str);
        if (pixelOrder != -1) {
            hasPixelOrder = true;
            return;
        }
        
        throw new ImgException(549);
    }
     

    private void parseScanlineOrder(StringParser p) throws ImgException
    {
        String str = p.nextToken(", ");
        scanlineOrder = mapStringToInt(scanlineOrderMap, str);
        if (scanlineOrder != -1) {
            hasScanlineOrder = true;
            return;
        }

        throw new ImgException(550);
    }
     

    /**
     * Reads a method name, then an argument: optional for median cut, required for threshold (578
     * if absent), and none for the other methods. quantize threshold 128 stores 128; a negative
     * argument is 577.
     */
    private void parseQuantizeMethod(StringParser p) throws ImgException {
        String str = p.nextToken(", ");

        quantizeMethod = mapStringToInt(quantizeMethodMap, str);
        if (quantizeMethod == -1)
            throw new ImgException(551);

        if (quantizeMethod == QUANTIZE_MEDIAN_CUT) {
          try {
            quantizeArgument = p.skip(" ,").nextInteger();
            hasQuantizeArgument = true;
          }
          catch (ImgException e) {
          }
        }
        else if (quantizeMethod == QUANTIZE_THRESHOLD) {
            try {
                quantizeArgument = p.skip(" ,").nextInteger();
                hasQuantizeArgument = true;
            }
            catch (ImgException e) {
                throw new ImgException("Missing quantize argument",
                                       578);
            }
        }

        if (hasQuantizeArgument && quantizeArgument < 0)
            throw new ImgException("Invalid quantize argument", 
                                   577);

        // The final probe must fail with code 530; a surplus integer, or a failure with any other
        // code, ends in 579. For example, quantize errordiffusion 5 is refused because error
        // diffusion takes no argument.
        try {
            p.skip(" ,").nextInteger();
        }
        catch (ImgException e) {
          if (e.getErrorCode() == 530)
          {
            hasQuantizeMethod = true;
            return;
          }
        }
        throw new ImgException("Too many quantize arguments", 
                               579);
    }

    /**
     * Prepares a raw command for the tokenizer in two passes. First every bracket character among
     * ( ) < > becomes a space, so fixedScale(64 64) reads as fixedScale 64 64. Then each
     * double-quoted number is parsed with the number format of the active locale and replaced by
     * its plain form plus a space, while text outside quotes is copied unchanged; with a German
     * locale scale="0,5" becomes scale=0.5.
     */
    private static String NLSReformatCommand(String commandString)
      throws ImgException
    {
        Locale javaLocale = null;
        
        // Client-side runs use the JVM default locale; otherwise the locale comes from the
        // database NLS settings through ImgDBUtils, and a failure to read it is reported as 525.
        if (DcmCvtCore.isClientSide())
            javaLocale = Locale.getDefault();
        else {
          try {
            javaLocale = ImgDBUtils.GetLocaleFromNLS();
          }
          catch (SQLException e) {
            throw new ImgException(525);
          }
        }

        String spacers = "()<>";
            
        StringBuffer space = new StringBuffer(commandString);
            
        for (int i=0;i<space.length();i++) {
            if (spacers.indexOf(space.charAt(i))>-1)
                space.setCharAt(i, ' ');
        }
            
        // remove the parentheses from the option keywords
        commandString=space.toString();

        // quoted numbers are parsed with the locale's number format
        NumberFormat jnf =   NumberFormat.getInstance(javaLocale);
               
        // to be copied...
        String copyResult = "";
            
        StringParser p = new StringParser(commandString);
            
        // Each pass handles either one quoted number or one stretch of unquoted text and appends
        // the result to copyResult.
        while (p.hasMoreTokens()) {
            int i, j; 
            // An opening quote starts a number: leading spaces are skipped, the text up to the
            // next quote is taken, and a missing closing quote is 524.
            if (p.currentChar()=='"') {
            i = p.skip("\" ").getCurrentPos();
            j = p.skipTo("\"").getCurrentPos();
            String strToParse = p.getData().substring(i, j);
            
            if (p.currentChar()!='"') {
                throw new ImgException( 524 );
            }
                
            p.skipChar();
            
            Number val=null;
            try
            {
                // NumberFormat.parse throws on text that does not start with a number, which
                // becomes 525; a number followed by other characters keeps only the leading
                // number.
                val=jnf.parse( strToParse );
            }  
            catch ( Exception e )
            {
                throw new ImgException(525);
            }
                
            // Number.toString gives the plain form, for example 0.5 for a Double or 2 for a Long,
            // and the trailing space keeps it apart from the next keyword.
            if ( null != val )
                copyResult = copyResult + val.toString() + " ";
            }
            else {
            // Unquoted text is copied verbatim up to the next quote or the end.
            i = p.getCurrentPos();
            j = p.skipTo("\"").getCurrentPos();
            copyResult = copyResult + p.getData().substring(i, j);
            }
        }
            
        commandString = copyResult; 
            
        return commandString;
    }  

    /**
     * Checks that inputFormat is one of the supportFormats names. Unlike the output check it does
     * not consult outputSupport, so awt, fpix and pcx are accepted as input. Unknown or null input
     * is 705.
     */
    private void verifySourceVerbSupport() throws ImgException
    {
        int inFormatCode = -1;
        for (int i=0; i<supportFormats.length; i++)
        {
            // Names are matched exactly, so an uppercase name such as DICM is not found.
            if (supportFormats[i].equals(inputFormat)) inFormatCode = i;
        }

        s_logger.fine( new Lazy<String>()
        {
            public String force()
            {
                return ( "The input format is " + inputFormat );
            }
        } );
        if (inFormatCode < 0)
        {
            s_logger.fine( new Lazy<String>()
            {
                public String force()
                {
                    return ( "The input " + inputFormat
                             + " is not supported." );
                }
            } );
            throw new ImgException(705);
        }
    }

    /**
     * Checks the output format and every set option against the support tables, using the row
     * given by the format's position in supportFormats. An unknown output format is 713, and
     * formats flagged false in outputSupport are 580.
     */
    private void verifyDestVerbSupport() throws ImgException
    {
        int fileIndex = -1;
        for (int i=0; i<supportFormats.length; i++)
            if (supportFormats[i].equals(outputFormat))
              fileIndex = i;

        if (fileIndex<0) {

          s_logger.fine( new Lazy<String>()
          {
              public String force()
              {
                  return ( "The output "
                           + outputFormat + " is not supported." );
              }
          }
          );
            
          throw new ImgException(713);
        }
        if (!outputSupport[fileIndex]) 
            throw new ImgException(580);

        // The bit-depth column is LUT_BITS for a lookup table and otherwise follows the color
        // space, and the depth must appear in that cell. So 8bitgray to ppm fails with 581 because
        // its gray cell is empty, while 16bitgray to png passes.
        if (hasContent)
        {
            int colorIndex=UNSPEC_BITS;
            if (pixInterp == PIXINTERP_LUT) colorIndex = LUT_BITS;
            else if (colorSpace == COLORSPACE_MONO) colorIndex = MONO_BITS;
            else if (colorSpace == COLORSPACE_GRAY) colorIndex = GRAY_BITS;
            else if (colorSpace == COLORSPACE_RGB) colorIndex = RGB_BITS;
            else throw new ImgException("No color space specified",
                                        510);
            boolean supportBitDepth = false;
            // The table rows stop at AVI; a later index, which for this array is mpeg, is reported
            // as 599 instead of an array error.
            if (fileIndex>=bitDepthSupport.length)
                throw new ImgException("Format not in support table",
                                       599);
            int[] depths = bitDepthSupport[fileIndex][colorIndex];
            for (int i =0; i<depths.length; i++)
            {
                if (depths[i] == bitDepth) supportBitDepth = true;
            }
            if (!supportBitDepth)
                throw new ImgException(581);
        }

        // Layout and interleave are both checked against layoutSupport, since their codes
        // coincide.
        if (hasContent && !compareSupport(fileIndex, layout, 
                layoutSupport)) 
            throw new ImgException(582); 

        if (hasCompression && !compareSupport(fileIndex, compression, 
                compressionSupport)) 
            throw new ImgException(583);

        if (hasCompressionQuality && !compareSupport(fileIndex, 
                compressionQuality, compQualitySupport))
            throw new ImgException(584); 

        if (hasChannelOrder && !compareSupport(fileIndex, channelOrder,
                channelOrderSupport)) 
            throw new ImgException(585); 

        if (hasInterleave && !compareSupport(fileIndex, interleave,
                layoutSupport)) 
            throw new ImgException(582); 

        if (hasPixelOrder && !compareSupport(fileIndex, pixelOrder,
                pixelOrderSupport)) 
            throw new ImgException(586); 

        if (hasScanlineOrder && !compareSupport(fileIndex, scanlineOrder,
                scanlineOrderSupport)) 
            throw new ImgException(587); 
    }

    /**
     * Looks up a flag in a per-format table. A format past the last row is 599, and a value past
     * the end of its row, including any value in an empty row, counts as unsupported.
     */
    private boolean compareSupport(int format, int value, boolean[][] supportTable)
      throws ImgException
    {
        if (format>=supportTable.length)
            throw new ImgException("Format not in support table",
                                   599);
        if (value>=supportTable[format].length) return false;
        return supportTable[format][value];
    }
    
    /**
     * Linear, case-insensitive search of a name-to-code table that returns the code of the first
     * matching name, or -1 when none matches; the parse methods check for -1.
     */
    public static int mapStringToInt(Object[][] theMap, String str) {
    for (int i = 0; i < theMap.length; i++) {
        if (((String)theMap[i][0]).compareToIgnoreCase(str) == 0) {
        return ((int[])theMap[i][1])[0];
        }
    }
    return -1;
    }
        
}
