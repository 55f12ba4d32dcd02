/*
 * Decodes DICOM pixel data into Java 2D rasters and exposes them as a RenderedImage, taking image
 * attributes from a DicomImageMetadataProvider and bytes from a SeekableStream. setup derives the
 * size, tile grid, SampleModel, ColorModel and compression name from the metadata. Big images are
 * cut into full-width horizontal strips, which getTile reads through readTile and keeps in a
 * five-slot round-robin cache. Other images have one tile, which doDecode decodes on first request
 * and keeps in theTile00. Every decoded buffer then goes through postProcess, which shifts signed
 * 8-bit samples, optionally windows 16-bit gray into the full unsigned range and inverts
 * MONOCHROME1. getSamplingImage builds a subsampled copy of a big image without decoding every
 * pixel.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.RasterFactory;

import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.SeekableInputStream;
import oracle.ord.media.jai.codec.ImageIOAdapter;
import oracle.ord.media.jai.codec.JP2Codec;
import oracle.ord.media.jai.codec.JPEGHeadCodec;
import oracle.ord.media.jai.codec.JPEGHeadImage;
import oracle.ord.media.jai.codec.SimpleRenderedImage;
import oracle.ord.media.jai.io.OracleSegmentedSeekableStream;
import oracle.ord.media.jai.io.SeekableInputStreamAdapter;

/**
 * This class implements an general interface to get tile
 * based on the image stream.
 *
 */
public class OrdDicomImage extends SimpleRenderedImage
{
  /**
   * The underlying metadata provider that represents
   * Dicom parser/metadata organizer to provide image
   * related information and data.
   */
  private DicomImageMetadataProvider s_dimr;

  /**
   * The seekable stream from which the DICOM bitstream will
   * be read from/decoded.
   */
  private SeekableStream s_instr = null;

  /**
   * The deflated seekable input stream to retrieve pixel data.
   */
  private SeekableInputStream m_deflated_stream = null;

  /**
   * Maximum 16-bit unsigned value.
   */
  private final static int MAX_USHORT_VAL = 65535;

  /**
   * maximum buffer size of the tile 8M.
   */
  private final static int MAX_BUFFER_SIZE = 8388608;

  /**
   * maximum number of cached tiles.
   */
  private final static int MAX_NUM_OF_CACHED_TILES = 5;

  /**
   * set if this is a big dicom.
   */
  private boolean isBig = false;

  /**
   * set if this need use mask for 16bit Gray.
   */
  private boolean useMask = false;

  /**
   * the writable for the cached tiles board.
   */
  private WritableRaster[] tile = new WritableRaster[MAX_NUM_OF_CACHED_TILES];

  /**
   * the tile index for the cached board.
   */
  private int[] cachedTileNums = new int[MAX_NUM_OF_CACHED_TILES];

  /**
   * the tile number which will be written into next.
   */
  private int beWrittenTileNum;    

  /**
   * set if the tile is already read.
   */
  private boolean isTileRead = false;

  /**
   * the number of tiles in the image.
   */
  private int numOfTiles;

  /**
   * The input source for imageio reader.
   */
  private ImageInputStream source;

  /**
   * The compression type of the image 
   */   
  private String compressType;

  /**
   * The ImageIO reader for ImageIO plugin
   */
   private ImageReader reader = null;
  
   /**
    * The ParamChain to decode JPEG2000
    */    
   private ImageReadParam param = null;

  /**
   * The current frame which will be decoded. 
   */
  private int current_frame = 1;
    
  /**
   * load little endian  
   */
  private boolean isLE = true; 

   /**
    * The java.util.logging logger we will be writing logs to
    */
  private static LazyLogger s_logger = new LazyLogger(Logger.getLogger
                                            ("oracle.ord.dicom.img.OrdDicomImage"));


  /**
   * The small image's only tile
   */
  Raster theTile00 = null;

  /**
   * For RLE - the maximum number of segments is 15
   * where segment 0 is MSBs...segment 14 LSBs
   */
  static final int RLE_MAX_SEGMENTS = 15;
  /**
   * size of an RLE header in unsigned ints
   */
  private static final int RLE_HEADER_SIZE = 16;
  /**
   * starting offset for segment count
   */
  private static final int RLE_SEGMENT_COUNT_OFFSET = 0;
  /**
   * starting offset for indexing segment runs
   */
  private static final int RLE_SEGMENT_START_OFFSET = 1;

  /**
   * Creates an image that decodes from the given stream.
   */
  public OrdDicomImage(SeekableStream s_instr, 
		       OrdDicomDecodeParam param)
    {
      // A missing stream is rejected up front. The decode parameter supplies the DICOM object
      // whose metadata drives setup, the frame to decode and whether the image is cut into strips.
      if (s_instr == null)
      {
	throw new IllegalArgumentException("null seekable stream");
      }

      OrdDicomDecodeParam param_obj = null;

      if (param != null)
      {
	param_obj = param;
      }

      // get the current frame we will decode
      DicomObj dob = param_obj.getDicomObject();
      // current_frame selects which frame's pixel data offset and compressed segments the decoders
      // use later. isBig is assigned on the next lines and must be set before setup, because setup
      // reads it to choose between strips and a single tile.
      this.current_frame = param_obj.getCurrentFrame();      
      // check if the dicom is big
      this.isBig = param_obj.getIsBig();
      this.s_instr = s_instr;

      // the metadata provider is initialized.
      this.setup(dob);
    }

  /**
   * Creates an image from the given metadata provider.
   */
  public OrdDicomImage(DicomImageMetadataProvider s_dimr)
    {
      // No stream is stored here and isBig keeps its default of false, so setup lays out one tile
      // covering the whole image. Decoding that tile reaches doDecode's null-stream check, which
      // fails with code 599.
      s_logger.fine("this is in construct");
      this.setup(s_dimr);
    }


   /**
    * set up the image info for the image
    */
   private void setup(DicomImageMetadataProvider s_dimr)
    {
      // Sizes start at -1 and the models at null. When setup returns early on missing or invalid
      // metadata, these markers stay in place instead of values left over from earlier.
      width          = -1;
      tileWidth      = -1;
      height         = -1;
      tileHeight     = -1;

      sampleModel     = null;
      colorModel      = null;

      // make sure there *is* a metadata provider
      if (s_dimr == null)
      {
        return;
      }

      // set a reference to the metadata provider
      this.s_dimr = s_dimr;

      // get the metadata information
      int nrows = this.s_dimr.getRows();
      // The checks below treat -1 and -2 from these getters as an absent or invalid attribute.
      int ncols = this.s_dimr.getColumns();
      int nbits_per_sample = this.s_dimr.getBitsStored();
      int nphotointerpr = this.s_dimr.getPhotometricInterpretation();
      int samplesPerPixel = this.s_dimr.getSamplesPerPixel();

      // optional metadata, used for validation
      int nbit_allocated = this.s_dimr.getBitsAllocated();

      // check for invalid image size information (DICOM optional):
      //
      if ((nrows == -1) || (nrows == -2) ||
          (ncols == -1) || (ncols == -2))
      {
      }
      else if(this.isBig)
      {
	// Big images are cut into full-width strips whose height keeps each strip at or under
	// MAX_BUFFER_SIZE pixels. With 4096 columns the strip height is 8388608 / 4096 = 2048 rows,
	// and it is capped at the image height for short images.
	this.width  = ncols;
	this.tileWidth = ncols;

	this.height = nrows;        	
	this.tileHeight = MAX_BUFFER_SIZE/this.tileWidth;
	if (this.tileHeight > this.height)
	  this.tileHeight = this.height;

	// Origin and grid offsets are pinned at zero, so strip y starts at row y*tileHeight, as
	// readTile and getBytes(int) assume when they compute regions and offsets. numOfTiles is then
	// taken from the grid just set.
	minX    = 0;
	minY    = 0;
	tileGridXOffset = 0;
	tileGridYOffset = 0;
	// get the number of tiles
	this.numOfTiles = this.getNumYTiles();
      }
      else // not big
	{	
	  // Images that are not big get one tile the size of the whole image, which doDecode serves.
	  this.width  = ncols;
	  this.tileWidth = ncols;

	  this.height = nrows;        	
	  this.tileHeight = nrows;
	}

      // bail now if, assuming unusual conditions, core metdata is borked:
      //
      if ((nrows == -1) || (nrows == -2) ||
          (ncols == -1) || (ncols == -2) ||
          (nbits_per_sample == -1) || (nbits_per_sample == -2) ||
          (nphotointerpr == -1) || (nphotointerpr == -2) ||
          (samplesPerPixel == -1) || (samplesPerPixel == -2))
      {
        // Width and height may already be set at this point, but both models stay null, so the
        // image has no usable layout.
        DebugPrinter.staticDebugPrint("dcm: needed attribute invalid or not present -- ERROR");

        return;
      } // if needed attribute(s) not present ...


      // This catches values that passed the -1/-2 test but are still unusable, such as zero rows
      // or zero bits stored.
      if ( (nbits_per_sample < 1)  ||
           (samplesPerPixel < 1)   ||
           (nrows <= 0)            ||
           (ncols <= 0)
          )
        {
          DebugPrinter.staticDebugPrint("dcm: argument validation check failed -- ERROR");

          return;

        } // if argument val. check failed

      // SampleModel & ColorModel
      int type_width = nbits_per_sample<=8 ? 
        DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;

      // The models describe one tile, so for a big image they cover a strip of tileHeight rows,
      // not the whole image. type_width uses bytes up to 8 bits stored and unsigned shorts above
      // that, so 12 bits stored gives TYPE_USHORT.
      final int ntilehght = this.tileHeight, ntiledwdth = this.tileWidth;

      {
	  s_logger.finest(new Lazy<String>() {
	  		@Override
	  		public String force() {
	  			return "PHOTOMETRIC_INTERPRETATION: " + nphotointerpr;
	  		}
	  });
      }
        // Each branch checks the samples per pixel for its interpretation and then builds the
        // SampleModel and ColorModel. Any rejection returns with both models still null.
        switch (nphotointerpr)
        {
        case 1: // MONOCHROME1
        case 2: // MONOCHROME2
        {
          // One sample per pixel
          if (samplesPerPixel != 1)
          {
            DebugPrinter.staticDebugPrint
              ("dcm: samp/pixel not 1 in monochrome -- ERROR");

            return;

          } // if samp/pixel not 1 in monochrome

          else if (nbits_per_sample > 16)
          {
            DebugPrinter.staticDebugPrint
              ("dcm: bits/samp > 16 not supported in mono -- ERROR");

            return;

          } // else if bits/samp > 16 not supported 

          else if (nbits_per_sample == 1)
          {
            // 1 bit per pixel
            sampleModel = 
              new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, 
                                              ntiledwdth, ntilehght, 
                                              nbits_per_sample);
            // Light is 0 for monochrome2
            colorModel = new IndexColorModel(nbits_per_sample, 2,
                                             new byte[] { (byte)255, 0},
                                             new byte[] { (byte)255, 0},
                                             new byte[] { (byte)255, 0});            
          }
          else
          {
            // Gray samples of 2 to 8 bits use 8-bit components, and 9 to 16 bits use 16-bit ones,
            // matching type_width. For example, 12 bits stored gives a 16-bit gray
            // ComponentColorModel over unsigned shorts.
            int pixel_bits = 
              nbits_per_sample > 8 ? 
              16 : 8;

            sampleModel = 
              new PixelInterleavedSampleModel(type_width, 
                                              ntiledwdth, ntilehght, 
                                              1, ntiledwdth,
                                              new int[] { 0 });

	    colorModel = 
              new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                                      new int[]{pixel_bits}, false, true,
                                      Transparency.TRANSLUCENT, 
                                      type_width);
          }
          
          break;
	}
        case 3: // palette color
        {
          {
            // Palette color stores one index per pixel, and the index is looked up in three
            // per-channel tables taken from the metadata.
            if (samplesPerPixel != 1)
              {
		DebugPrinter.staticDebugPrint("dcm: invalid samplesPerPixel in lut dicom -- ERROR");
		s_logger.warning("dcm: invalid samplesPerPixel in lut dicom -- ERROR");
		return;
              }
	    sampleModel = 
              new PixelInterleavedSampleModel(type_width, 
                                              ntiledwdth, ntilehght, 
                                              samplesPerPixel,
                                              ntiledwdth*samplesPerPixel,
                                              new int[] { 0 });
            // make a new lookup table

            int red_color_LUD[] = this.s_dimr.getRedPaletteColorLookupTableDescriptor();
            int red_color_LUT[] = this.s_dimr.getRedPaletteColorLookupTableData();

            int blue_color_LUD[] = this.s_dimr.getBluePaletteColorLookupTableDescriptor();
            int blue_color_LUT[] = this.s_dimr.getBluePaletteColorLookupTableData();

            int green_color_LUD[] = this.s_dimr.getGreenPaletteColorLookupTableDescriptor();
            int green_color_LUT[] = this.s_dimr.getGreenPaletteColorLookupTableData();

            if ( (red_color_LUD == null) || (red_color_LUT == null) 
                 || (blue_color_LUD == null) || (blue_color_LUT == null)
                 || (green_color_LUD == null) || (green_color_LUT == null) )
              {
		DebugPrinter.staticDebugPrint("ERROR:lookup tables are not available");
		s_logger.warning("ERROR:lookup tables are not available");
		return;
              }

            // Element 0 of each descriptor is taken as the entry count and element 2 as the bits
            // per entry. All three channels must agree on both before a single IndexColorModel is
            // built from them.
            if ( (red_color_LUD[0] != blue_color_LUD[0]) || (red_color_LUD[0] != green_color_LUD[0])
                 || (green_color_LUD[0] != blue_color_LUD[0]) )
              {
		DebugPrinter.staticDebugPrint("ERROR:RGB lookup tables do not have same number of entries");
		s_logger.warning("ERROR:RGB lookup tables do not have same number of entries");
		return;
              }
            final int palette_num = red_color_LUD[0];
            s_logger.fine(new Lazy<String>() {
        		@Override
        		public String force() {
        			return "the number of entries in LUD is " + palette_num;
        		}
            });
            s_logger.fine(new Lazy<String>() {
        		@Override
        		public String force() {
        			return "the number of entries in red LUT is " + red_color_LUT.length;
        		}
            });
            s_logger.fine(new Lazy<String>() {
        		@Override
        		public String force() {
        			return "the number of entries in green LUT is " + green_color_LUT.length;
        		}
            });
            s_logger.fine(new Lazy<String>() {
        		@Override
        		public String force() {
        			return "the number of entries in blue LUT is " + blue_color_LUT.length;
        		}
            });

            // A zero entry count fails here, before any table is indexed.
            if (palette_num == 0)
              {
		DebugPrinter.staticDebugPrint("ERROR:Number of entries of lookup table can not be 0");
		s_logger.warning("ERROR:Number of entries of lookup table can not be 0");
		return;
              }

            if ( (red_color_LUD[2] != blue_color_LUD[2]) || (red_color_LUD[2] != green_color_LUD[2]) 
                 || (green_color_LUD[2] != blue_color_LUD[2]) )
              {
		DebugPrinter.staticDebugPrint("ERROR:RGB lookup table entries do not have same stored bits");
		s_logger.warning("ERROR:RGB lookup table entries do not have same stored bits"); 
		return;
              }

            final int palette_bits = red_color_LUD[2];
            // Only 8-bit or 16-bit entries are accepted.
            if ( (palette_bits != 16) && (palette_bits != 8) )
              {
		DebugPrinter.staticDebugPrint("ERROR:Bits of entries of lookup table can only be 8 or 16");
		s_logger.warning("ERROR:Bits of entries of lookup table can only be 8 or 16");
		return;
              }
            // find out whether the entries live in the low or the high byte
            boolean is_high_byte = true;
            // The color model takes bytes, so the first red entry with a nonzero byte decides
            // which byte carries the color. 0xFF00 selects the high byte, 0x00FF the low byte, and
            // 0x4242 the low byte because both halves match. 0x12AB rejects the table. Zero
            // entries are skipped, and if every red entry is zero the high byte is used.
            for (int i=0; i<palette_num; i++)
              {
		byte low = (byte)(red_color_LUT[i] & 0x00FF);
		byte high = (byte)((red_color_LUT[i]>>8) & 0x00FF);
                
		if ( (low != 0) && (high != 0) && (low != high) )
                  {
                    DebugPrinter.staticDebugPrint("ERROR:can not handle 16bits lookup table");
                    s_logger.warning("ERROR:can not handle 16bits lookup table");                    
                    return;
                  }
		if (low != 0)
		  {
		    is_high_byte = false;
		    break;
		  }
		if (high != 0)
		  {
		    is_high_byte = true;
		    break;
		  }
              }
	    byte red_entries[] = new byte[palette_num];
	    byte green_entries[] = new byte[palette_num];
	    byte blue_entries[] = new byte[palette_num];

	    // The byte chosen from red is extracted from every entry of all three tables, so green and
	    // blue are read from the same byte position as red.
	    if (is_high_byte)
	      {
		for (int i=0; i<palette_num; i++)
                  {
                    red_entries[i] = (byte)((red_color_LUT[i]>>8) & 0x00FF);
                    green_entries[i] = (byte)((green_color_LUT[i]>>8) & 0x00FF);
                    blue_entries[i] = (byte)((blue_color_LUT[i]>>8) & 0x00FF);

                  }
	      }
	    else
	      {
		for (int i=0; i<palette_num; i++)
                  {
                    red_entries[i] = (byte)((red_color_LUT[i]) & 0x00FF);
                    green_entries[i] = (byte)((green_color_LUT[i]) & 0x00FF);
                    blue_entries[i] = (byte)((blue_color_LUT[i]) & 0x00FF);
		  }                    
	      }

	    // The pixel size given to the IndexColorModel is bits stored, so each stored value indexes
	    // directly into the palette_num entries.
	    colorModel = new IndexColorModel (nbits_per_sample ,
					      palette_num, red_entries,
					      green_entries, blue_entries);
            
	    break;
          }
        }
        // Three-sample interpretations need exactly three samples in at most 8 allocated bits. The
        // samples are interleaved at band offsets 0, 1 and 2 under a linear RGB color model
        // without alpha.
        case 4:  // RGB
        case 5:
        case 8:  // YBR_FULL
        case 9:  // YBR_FULL_422
        case 10:
        case 11: // YBR_ICT
        case 12: // YBR_RCT
        {
          // All three samples per pixel
          if ( (samplesPerPixel != 3) || (nbit_allocated > 8) )
          {
            DebugPrinter.staticDebugPrint("dcm: invalid samplesPerPixel in rgb -- ERROR");

            return;

          } // if samplesPerPixel != 3


	  sampleModel = 
	    new PixelInterleavedSampleModel(type_width,
                                            ntiledwdth, ntilehght,
                                            3,
                                            ntiledwdth*3,
                                            new int[] { 0, 1, 2 });

	  int[] nbits = new int[3];

	  for (int ii = 0; ii < nbits.length; ii++)
	  {
	      nbits[ii] = nbits_per_sample;
	  }

	  colorModel = 
	    new ComponentColorModel(

				    ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB),
				    nbits, false, true, Transparency.TRANSLUCENT, type_width);

	  break;

        } // three samples per pixel
        // Four-sample interpretations are interleaved at offsets 0 to 3, and the color model is
        // built with alpha, so the fourth band is treated as alpha.
        case 6: // four samples per pixel
        case 7:
        {
	  if (samplesPerPixel != 4)
          {
	      DebugPrinter.staticDebugPrint("dcm: invalid samplesPerPixel in rgba -- ERROR");

	      return;

          } // if samplesPerPixel != 4

	  int[] nbits = new int[4];
	  for (int ii = 0; ii < nbits.length; ii++)
	  {
	      nbits[ii] = nbits_per_sample;
	  }

	  sampleModel = 
	    new PixelInterleavedSampleModel(type_width,
                                            ntiledwdth, ntilehght,
                                            4, ntiledwdth*4,
                                            new int[] { 0, 1, 2, 3 });

	  colorModel = 
	    new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB),
				    nbits, true, true, 
				    Transparency.TRANSLUCENT, 
				    type_width);

	  break;

        } // four samples per pixel

        default:
        {
	  String errstr = "dcm: unknown pixel interp -- ERROR";

	  DebugPrinter.staticDebugPrint(errstr);

	  return;

        } // default (error!)

      } // switch metadata tag [0028,0004 PhotometricInterpretation] value

      // Input metadata info
    
     final int compress_type = this.s_dimr.getCompressionCodec();
    
	String compress_name;
    
	// Maps the codec code to the name that getTile, readTile and getSamplingImage compare against.
	// isLE, which the 16-bit copy routines read, becomes false only for 3202. Every other code
	// leaves it at true.
	switch(compress_type)
	{
	case 3000: // fall-through
	case 3201:
	    compress_name = "NONE";
	    this.isLE = true;
	    break;
	case 3001: // fall-through
	case 3002:
	case 3003:
	case 3004:
	case 3005:
	case 3006:
	    compress_name = "JPEG";
	    break;
	case 3007: // fall-through
	case 3008:
	    compress_name = "JPEG2000";
	    break;
	case 3100:
	    compress_name = "MPEG2_MM";
	    break;
        case 3200:
	    compress_name = "RLE";
	    break;
	case 3202:
	    compress_name = "NONE";
	    this.isLE = false;
	    break;
	case 3203:
	    compress_name = "DEFLATED";
	    this.isLE = true;
	    break;
	case 3999:
	    compress_name = "OTHER";
	    break;	    
	default:
	    compress_name = "UNKNOWN";
	}
	
	// The same name is also published as the image's compression property.
	setProperty("compression", compress_name);
	this.compressType = compress_name;
	final String compressTypeFinal = compress_name;
	s_logger.fine(new Lazy<String>() {
		@Override
		public String force() {
			return "Input dicom compresssion is " + compressTypeFinal;
		}
	});
    }

   /**
    * get current dicom metadata object
    */
   public DicomImageMetadataProvider getDicomImageMetadataProvider()
   {
       return this.s_dimr;
   }

   /**
    * set if it is a big dicom.
    */
    public void setBig(boolean isBig) 
    {
	// Only the flag changes here. The tile grid and numOfTiles computed in setup are not
	// recomputed.
	this.isBig = isBig;
    }
    public void setUseMask(boolean useMask) 
    {
	// When set, postProcess windows 9 to 16 bit gray samples into the full unsigned 16-bit range,
	// before any MONOCHROME1 inversion.
	this.useMask = useMask;
    }

   /**
    * return a big dicom after scaled
    */ 

     public RenderedImage getSamplingImage(float scaleX, float scaleY)
     {
       // there is only one tile for scaled image.
       this.numOfTiles = 1;

       // determine the sampling steps of the image
       int step_height = (int) (1.0 / scaleY);
       // Scale factors become integer sampling steps by truncating their reciprocals. A scale of
       // 0.25 gives a step of 4, 0.3 gives 3 (1/0.3 = 3.33), and scales just above 0.5 up to 1
       // give 1, which keeps every pixel.
       int step_width = (int) (1.0 / scaleX);
       RenderedImage scaleDicom = null;

       // set the logger for scaling 
       s_logger.fine("scaling large dicom");
       // JPEG and JPEG 2000 are subsampled by the ImageIO reader itself, and uncompressed data by
       // skipping bytes in s_instr. Any other compression, or an uncompressed layout that none of
       // the branches match, returns null, leaving the caller to scale the full image.
       try {
	   // JPEG decode will be done here.
	   if ( (this.compressType.equals("JPEG")) ||
		(this.compressType.equals("JPEG2000")))
	  {
              // Get Image Reader from JAI ImageIO    
              reader = ImageIOAdapter.getImageReaderByFormat(compressType);
      
               if (reader == null)
               { 
      
                   throw new RuntimeImgException("Cannot find imageio " + this.compressType 
                                                 + " reader!", 
                                                 705);
               }
               
               // Reset InputStream to prepare read compressed data
               resetSource();
              
               // Get param chain and set scale parameter for scaling image      
               this.param=reader.getDefaultReadParam();
               // resetSource has just given the reader a fresh forward-only input over this
               // frame's compressed segments. Subsampling starts half a step into the image, so
               // step 4 reads columns 2, 6, 10 and so on, and each kept pixel sits inside its
               // block rather than on its edge.
               param.setSourceSubsampling(step_width, step_height, 
                                          step_width/2, step_height/2);
       
               // Decoding jpeg
               scaleDicom = reader.read(0, param);
	  }
	   else if (this.compressType.equals("NONE"))
	   { //not compressed
	       final int bitsStored = this.s_dimr.getBitsStored();
	       final int bitsAllocated = this.s_dimr.getBitsAllocated();
	       final int highBit = this.s_dimr.getHighBit();
	       final int interpretation = this.s_dimr.getPhotometricInterpretation();
	       final int samplesPerPixel = this.s_dimr.getSamplesPerPixel();
               
	       int h,w;

	       {
		   s_logger.finest(new Lazy<String>() {
		   		@Override
		   		public String force() {
		   			return "the bitsStored is " + bitsStored;
		   		}
		   });
		   s_logger.finest(new Lazy<String>() {
		   		@Override
		   		public String force() {
		   			return "the bitsAllocated is " + bitsAllocated;
		   		}
		   });
		   s_logger.finest(new Lazy<String>() {
		   		@Override
		   		public String force() {
		   			return "the interpretation is " + interpretation;
		   		}
		   });
		   s_logger.finest(new Lazy<String>() {
		   		@Override
		   		public String force() {
		   			return "the samplesPerPixel is " + samplesPerPixel;
		   		}
		   });
	       }
	       
	       // The output size truncates. A 1000-column image at step 3 keeps 333 columns (0, 3,
	       // ..., 996), and the last column is dropped.
	       h = this.height / step_height;
		w = this.width / step_width;

		// get the pixel data offset in the stream
                final long ioff = this.s_dimr.getPixelData(this.current_frame);
                
		// Reads go straight through the shared s_instr, whose position is left wherever the
		// sampling stops.
		SeekableStream ss = this.s_instr;

		ss.seek(ioff);		

		// Only four raw layouts are handled: 8-bit RGB, planar or interleaved, and MONOCHROME1/2
		// with 8 or 16 bits allocated.
		if ((interpretation == 4)
                    &&
                    (bitsAllocated == 8))
                {
                    // planes are stored one after another
                    if (this.s_dimr.getPlanarConfiguration() == 1001)
                    {
                        // Each plane is width*height bytes, so plane i starts at ioff +
                        // i*height*width and is sampled into its own bank of a BandedSampleModel.
                        int numBands = 3;
                        BandedSampleModel sm = new BandedSampleModel(DataBuffer.TYPE_BYTE,w,h,numBands);
                        int len1 = w*h;
                        byte[] redByte = new byte[len1];
                        byte[] greenByte = new byte[len1];
                        byte[] blueByte = new byte[len1];
                        byte[][] data = new byte[3][];
                        data[0]=redByte;
                        data[1]=greenByte;
                        data[2]=blueByte;
                        for (int i=0; i< 3; i++)
                        {
                            ss.seek(ioff+i*this.height*this.width);
                            for (int j=0; j<h; j++)
                            {
                                for (int k=0; k<w; k++)
                                {
                                    int val = ss.read();
                                    byte tvalue = (byte)(val & 0xFF);
                                    data[i][k+j*w]=tvalue;
                                    // After the last kept pixel of a row, the skip runs to the end
                                    // of that row. With width 10 and step 3, the kept pixels are
                                    // 0, 3 and 6. After reading byte 6 the stream is at 7, so
                                    // skipping 10 - 6 - 1 = 3 bytes reaches the next row. Other
                                    // pixels skip the step_width - 1 bytes in between.
                                    if (k == w-1)
                                    {
                                        ss.skip(this.width-k*step_width-1);
                                    }
                                    else
                                    {
                                        ss.skip(step_width-1);
                                    }
                                }
                                // Between kept rows, step_height - 1 whole rows are skipped.
                                // Nothing is skipped after the last kept row, since no more reads
                                // follow.
                                if (j!=h-1)
                                {
                                    ss.skip(this.width*(step_height-1));
                                }
                            }
                        }
                        // The three byte arrays become the three banks of the raster. The new
                        // color model reuses the transparency of the model built in setup.
                        WritableRaster wr = Raster.createWritableRaster(sm, 
                                                new DataBufferByte(data, numBands), new Point(0, 0));
                        ComponentColorModel cm = new ComponentColorModel(
                                                    ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB), false, false,
                                                    this.colorModel.getTransparency(), DataBuffer.TYPE_BYTE);
                        scaleDicom = new BufferedImage(cm, wr, false, null);
                    }
                    else
                    {
                        int val;
                        // Interleaved RGB takes 3 bytes per pixel, packed into 0xRRGGBB for
                        // setRGB, so every skip distance is the planar one multiplied by 3.
                        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
                        
                        for (int j = 0; j < h; j++)
                        {
                            for (int i = 0; i < w; i++)
                            {
                                int red = ss.read();
                                val = (red << 8 | ss.read()) << 8
                                    | ss.read();
                                img.setRGB(i, j,val);
                                if(i==w-1)
                                {
                                    ss.skip((this.width-i*step_width-1)*3);
                                }
                                else
                                {
                                    ss.skip((step_width-1)*3);
                                }
                            }
                            if(j!=h-1)
                            {
                                ss.skip(this.width*(step_height-1)*3);
                            }
                        }
                        scaleDicom = img;
                   }
                }
                else if ((interpretation == 1 || interpretation == 2) &&
                         (bitsAllocated == 8))
                 {                  
                     // 8-bit gray samples are stored as read, one byte per pixel.
                     BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
                     final WritableRaster raster = img.getRaster();
                     
                     for (int j=0;j<h;j++)
                     {
                         for (int i=0;i<w;i++)
                         {
                             int val = ss.read();
                             raster.setSample(i, j, 0, val);
                             
                             if(i==w-1)
                             {
                                 ss.skip(this.width-i*step_width-1);
                             }
                             else
                             {
                                 ss.skip(step_width-1);
                             }
                         }
                         if(j!=h-1)
                         {
                             ss.skip(this.width*(step_height-1));
                         }
                     }
                     scaleDicom = img;
                 }
                else if ((interpretation == 1 || interpretation == 2) &&
                         (bitsAllocated == 16))
                {
                     // Samples take 2 bytes each. When only 8 bits are stored, the value is
                     // shifted so the high bit lands on bit 7: with high bit 11, shift_num is 4
                     // and bits 4 to 11 become the byte. Otherwise the full 16-bit value goes into
                     // a USHORT_GRAY image.
                     final int shift_num = highBit-7;
                     BufferedImage img;

                     if (bitsStored == 8)
                     {
                        img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
                     }
                     else
                     {
                        img = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
                     }
                     final WritableRaster raster = img.getRaster();
                     
                     for (int j=0;j<h;j++)
                     {
                         for (int i=0;i<w;i++)
                         {
                             int val;
                             int temp = ss.read();
                             int temp1 = ss.read();
                             // isLE comes from the codec in setup. Big-endian data swaps which of
                             // the two bytes is the high one.
                             if (isLE)
                             {
                                 val = temp | (temp1<<8);
                             }
                             else
                             {
                                 val = temp1 | (temp<<8);
                             }
                             if (bitsStored == 8)
                             {
                                 if (shift_num > 0)
                                    {
                                        val = (val >> shift_num) & 0xFF;
                                    }    
                             }
                             
                             raster.setSample(i, j, 0, val);
                             
                             if(i==w-1)
                             {
                                 ss.skip((this.width-i*step_width-1)*2);
                             }
                             else
                             {
                                 ss.skip((step_width-1)*2);
                             }
                         }
                         if(j!=h-1)
                         {
                             ss.skip(this.width*(step_height-1)*2);
                         }
                     }
                     scaleDicom = img;
                }
            }

	   // post processing: gray image, change monochrome1 to monochrome2; no sampled image (other
	   // compressions and interpretations) leaves the caller to scale the whole image
	   if (scaleDicom != null)
	       postProcess(((BufferedImage) scaleDicom).getRaster().getDataBuffer());
	   // postProcess runs only on a non-null result. The cast holds because every non-null result
	   // is a BufferedImage, either from ImageReader.read or built in the branches above.
	   return scaleDicom;
	} catch (IOException ie)
	{
            DebugPrinter.staticPrint(1, ie);
            // Any read failure becomes a RuntimeImgException with code 703, and the IOException
            // itself is not attached.
            throw new RuntimeImgException("Error reading DICOM Image data.",
					     703);
	}
    }
   
  /**
   * get tile
   */
  public Raster getTile(int x, int y)
  {
      // read big compressed data.
      if (this.isBig) {
	  // For JPEG strips, the SampleModel is rebuilt on every call: band offsets 2,1,0 for
	  // interpretation 4 and 0,3,2,1 for interpretation 6. Other interpretations keep setup's
	  // model, and other compressions are unaffected.
	  if (this.compressType.equals("JPEG"))
	  {
	      final int bitsStored = this.s_dimr.getBitsStored();
	      final int interpretation = this.s_dimr.getPhotometricInterpretation();
	      int dtype = bitsStored<=8 ? 
		  DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;
	      if (interpretation == 4)
	      {
		  this.sampleModel = 
		      new PixelInterleavedSampleModel(dtype,
			     this.tileWidth, this.tileHeight,
			      3, this.tileWidth*3,
					  new int[] {2, 1, 0}); 
	      } else if (interpretation == 6)
	      {
		  this.sampleModel = 
		      new PixelInterleavedSampleModel(dtype,
			      this.tileWidth, this.tileHeight,
			      4, this.tileWidth*4,
					  new int[] {0, 3, 2, 1}); 
	      }
		  
	  }
	  // read tile for the first time
	  if (!this.isTileRead)
	  {
	      // Get Image Reader from JAI ImageIO    
	      if (this.compressType.equals("JPEG"))
		  {
		      // The reader and its default param are created once, on the first strip request, and
		      // kept in fields for every later readTile call. Uncompressed big images need neither
		      // of them.
		      reader = ImageIOAdapter.getImageReaderByFormat(this.compressType);
		      
		      if (reader == null)
		      { 		      
			  throw new RuntimeImgException("Cannot find imageio " + this.compressType 
						        + " reader!", 
						        705);
		      }
		      // Reset InputStream to prepare read compressed data
		      resetSource();       
		      // Get param chain and set scale parameter for scaling image      
		      this.param = reader.getDefaultReadParam();     
		  }
	      else if (this.compressType.equals("JPEG2000"))
	      {
                  reader = ImageIOAdapter.getImageReaderByFormat(this.compressType);
      
                  if (reader == null)
                  { 
      
                      throw new RuntimeImgException("Cannot find imageio " + this.compressType 
                                                    + " reader!", 
                                                    705);
                  }               
               
                  // Reset InputStream to prepare read compressed data
                  resetSource();
              
                  // Get param chain and set scale parameter for scaling image      
                  this.param=reader.getDefaultReadParam();
	      }
	      // initialize all the cached tiles were not read in.
	      for (int i=0; i< MAX_NUM_OF_CACHED_TILES; i++ )
	      {
		  // Every slot is marked empty with -1, which no strip index can equal, before the first
		  // strip is written into slot 0.
		  this.cachedTileNums[i]=-1;
	      }
	      // always write into 0 tile by the first time
	      this.beWrittenTileNum = 0;
	      // read in tile y
	      readTile(y);
	      // isTileRead keeps this first-call setup from running again. Because the strip just read
	      // is now registered, the cache lookup below always hits on the first request.
	      this.cachedTileNums[this.beWrittenTileNum] = y;
	      this.isTileRead = true;
	  }
	  // A hit returns the cached raster without decoding or touching the stream.
	  int cachedFlag = isCached(y);
	  if (cachedFlag == -1)
	  {
	      // the tile is not cached.

	      // already cached MAX_NUM_OF_CACHED_TILES, have to cover the
	      // oldest tile
	      if (this.beWrittenTileNum < MAX_NUM_OF_CACHED_TILES-1)
	      {
		  // Slots are reused round-robin: 0,1,2,3,4,0 and so on. With five strips cached, the
		  // sixth distinct strip overwrites the slot filled earliest, however recently that strip
		  // was requested.
		  this.beWrittenTileNum ++ ;
	      } else 
	      {
		  this.beWrittenTileNum = 0;
	      }
	      // JPEG 2000 gets a fresh reader input before each newly decoded strip. JPEG keeps
	      // reading from the input set up on the first call.
	      if (this.compressType.equals("JPEG2000"))
		  resetSource();
	      readTile(y);
	      this.cachedTileNums[this.beWrittenTileNum] = y;
	      return this.tile[this.beWrittenTileNum];
	      
	  }
	  return this.tile[cachedFlag];
      } // read small image data
      else if ((x == 0) && (y == 0))
      {
	      try {
		  // Images that are not big have only tile (0,0). doDecode decodes it on the first call
		  // and returns the same raster afterwards. Read errors are wrapped with code 2 and keep
		  // their cause.
		  return this.doDecode(x, y);
	      } catch (IOException ie)
	      {
		  s_logger.fine("Error decoding DICOM Image data!");
		  throw new RuntimeImgException("Error decoding DICOM Image data.",
						2, ie);
	      }
      }
      else
      {
	  throw new IllegalArgumentException
              ("Illegal tile requested from single tile DICOMImage.");
      }
  }

  /**
   * check if the tile is a cached tile.
   */

  private int isCached(int tileNum)
  {
      // Linear scan of the slot table. It returns the slot holding tileNum, or -1 when no slot
      // does.
      for (int i=0; i< MAX_NUM_OF_CACHED_TILES; i++)
      {
	  if (this.cachedTileNums[i] == tileNum)
	  {
	      return i;
	  }
      }
      return -1;
  }

  /**
   * get the current tileNum th tile 
   */

  private void readTile(final int tileNum)
  {
      DataBuffer buff = null;

      s_logger.finest(new Lazy<String>() {
    	  @Override
    	  public String force() {
    		  return "reading " + tileNum + "th tile";
    	  }
      });

      try {
	  if ((this.compressType.equals("JPEG")) ||
	      (this.compressType.equals("JPEG2000")))
	  {
	      Rectangle rect = null;
	      final int imageIndex = 0;
	      // get the region to be decoded
	      if (tileNum < this.numOfTiles-1)
	      {
		  // Strip tileNum covers rows from tileNum*tileHeight onward at full width. The last strip
		  // takes only the remaining rows: with 5000 rows in 2048-row strips, three strips give
		  // 2048, 2048 and 5000 - 2*2048 = 904 rows.
		  rect = new Rectangle(0, tileNum*this.tileHeight,
				       this.tileWidth, this.tileHeight);
	      }
	      if (tileNum == this.numOfTiles -1)
	      { // this is the last tile
		  rect = new Rectangle(0, tileNum*this.tileHeight,
				       this.tileWidth, this.height -
				       (this.numOfTiles-1)*this.tileHeight);
	      } 

	      // Setting the region on the shared param makes the reader decode only this strip of
	      // image 0.
	      this.param.setSourceRegion(rect);
	      // decode jpeg
	      final Raster r = reader.read(imageIndex, param).getRaster();

	      buff = r.getDataBuffer();
	      // Signed 16-bit decoder output is relabelled as unsigned over the same bank data and
	      // size. A sample read as -1 is then treated as 65535 by postProcess and the raster.
	      if (buff.getDataType() == DataBuffer.TYPE_SHORT) {
		  // we need to convert signed sample data to unsigned
		  DataBufferShort sdb = (DataBufferShort) buff;
		  buff = new DataBufferUShort(sdb.getBankData(), sdb.getSize());
	      }

	  }
	  else if (this.compressType.equals("NONE"))
	  {
	      // Uncompressed strips are read from s_instr by getBytes(int). That method does not
	      // post-process its buffer, so postProcess below serves both paths.
	      buff = getBytes(tileNum);
	  }
	  else
	  {
	      // Strips can only be decoded for JPEG, JPEG 2000 and uncompressed data. Any other
	      // compression fails here with code 3.
	      throw new RuntimeImgException("out of memory when put image in one tile",
					    3);
	  }
	  // post processing: gray image, change monochrome1 to monochrome2
	  postProcess(buff);
	  // create a tile
	  if (tileNum < this.numOfTiles-1)
	  {   
	      // The raster is placed at y = tileHeight*tileNum, so its coordinates match the image
	      // grid. The last strip uses a SampleModel sized to its smaller height, matching the
	      // region decoded above.
	      this.tile[beWrittenTileNum] =
	      RasterFactory.createWritableRaster(this.sampleModel, 
						 buff,
						 new Point(0,this.tileHeight*tileNum));
	  }
	  if (tileNum == this.numOfTiles-1)
	  {
	      // last tile may has have different size with others
	      SampleModel sm = this.sampleModel.createCompatibleSampleModel(
			     this.tileWidth, this.height - (this.numOfTiles - 1) * 
							  this.tileHeight);
	      this.tile[beWrittenTileNum] =
	      RasterFactory.createWritableRaster(sm, buff,
						 new Point(0, this.tileHeight*tileNum));
	  }
      } catch (IOException ie)
	  {
	      // An I/O failure becomes code 703, while running out of memory during decode becomes
	      // code 3 and keeps the error as its cause.
	      DebugPrinter.staticPrint(1, ie);
	      
	      throw new RuntimeImgException("Error reading DICOM Image data.",
					    703);
	  }
      catch (OutOfMemoryError err)
      {
	  DebugPrinter.staticPrint(1, err);              
	  throw new RuntimeImgException("out of memory when read tile", 
					3, err);
      }

  }

    /**
     * Resets the source for ImageIO plugin
     */
    private void resetSource()
    {            
        try 
        {
            // Get the segmented stream of the compressed stream which will 
            // be read in by ImageIO plugin  
            if (source != null)
            {
                // The previous input is closed before a new one replaces it.
                source.close();
            }
            // A new ImageInputStream over the frame's compressed segments is built on each call.
            // setInput is given seekForwardOnly true, so the reader may not go back over data it
            // has passed, and metadata is ignored.
            source = ImageIO.createImageInputStream(
                   getSegmentedStream(this.s_dimr.getCompressedImage(this.current_frame), this.s_instr));   
            reader.setInput(source,true, true);
        } 
        catch (IOException ie)
        {
          DebugPrinter.staticPrint(1, ie);              
          throw new RuntimeImgException("Error reading DICOM Image data.",
                                          703);
        }
    }
    
    
    /**
     * copy jpeg stream into an outputStream
     */
    static void copyJPEGstream(SeekableStream s_instr, DicomImageMetadataProvider s_dimr, 
		 int current_frame, OutputStream out)
    {
	try {
	    SeekableStream segmentedStream;
	    // Writes the frame's compressed segments to out, one after another through the segmented
	    // stream, without decoding them.
	    segmentedStream = getSegmentedStream(s_dimr.getCompressedImage(current_frame), s_instr);    
	    copyStreamFull(segmentedStream, out);
	} 
	catch (IOException ie)
	{
	    DebugPrinter.staticPrint(1, ie);              
	    throw new RuntimeImgException("Error reading DICOM Image data.",
					  703);
	}
    }

    static void copyStreamFull(SeekableStream ss, OutputStream out)
	throws IOException
     {
	 // Copies in 32 KB chunks until read returns -1. out is neither flushed nor closed here.
	 byte[] data = new byte[32768];
	 int nread = -1;
	 int total = 0;
	 while ((nread = ss.read(data, 0, data.length)) != -1)
           {
	       out.write(data, 0, nread);
	       total += nread;
           }
	 
     }

  private Raster doDecode(int x, int y) throws IOException
  {
    // The single tile is decoded once and cached in theTile00. Later calls return it without
    // touching the stream.
    if (theTile00 == null) {
      int nbit_per_sample = this.s_dimr.getBitsStored();
      int nbit_allocated = this.s_dimr.getBitsAllocated();
      int nphotointerpr = this.s_dimr.getPhotometricInterpretation();
      int nsamp_per_pix = this.s_dimr.getSamplesPerPixel();
      int compress_type = this.s_dimr.getCompressionCodec();
      
      // Validation runs in a fixed order: interpretation, then its pairing with the codec, bits
      // allocated against bits stored, bit depth, allocation size and finally the codec. The first
      // failure throws with code 705, and the stream is checked only after all of these.
      DataBuffer buff = null;
      
      // check if the image type is supported
      if (!(  (nphotointerpr == 1)
	      || (nphotointerpr == 2)
	      || (nphotointerpr == 3)
	      || (nphotointerpr == 4)
	      || (nphotointerpr == 8) 
	      || (nphotointerpr == 9)
	      || (nphotointerpr == 11)
	      || (nphotointerpr == 12)))
	{ 
	  s_logger.fine(new Lazy<String>() {
		@Override
		public String force() {
			return "Dicom: unsupported photometric interpretation: " 
            + nphotointerpr;
	  	}
	  });

	  throw new RuntimeImgException("Dicom: unsupported photometric interpretation: " 
					+ nphotointerpr, 705);
	}

      // checking YBR_FULL and YBR_FULL_422
      if ((nphotointerpr == 8 || nphotointerpr == 9) && !isJPEGCompressed(compress_type))
	{
          // YBR interpretations 8 and 9 are accepted only with JPEG codecs, and 11 and 12 only
          // with JPEG 2000, so raw YBR samples never reach getBytes.
          s_logger.warning("YBR_FULL or YBR_FULL_422 is not supported for non-JPEG encoded DICOM");
	  throw new RuntimeImgException("Dicom: unsupported photometric interpretation: " 
					+ nphotointerpr, 705);
	}

      if ((nphotointerpr == 11 || nphotointerpr == 12) && !isJPEG2000Compressed(compress_type))
      {
          s_logger.warning("YBR_ICT or YBR_RCT is not supported for non-JPEG2000 encoded DICOM");
          throw new RuntimeImgException("Dicom: unsupported photometric interpretation: " 
                        + nphotointerpr, 705);
      }

      
      // Bits stored must fit within bits allocated and lie between 8 and 16, so the 1-bit layout
      // that setup can build is still rejected here. Bits allocated must be 8, 12 or 16.
      if (nbit_allocated < nbit_per_sample)
          {
          
              s_logger.fine(new Lazy<String>() {
          		@Override
          		public String force() {
          			return "Dicom: fewer bits allocated (" + nbit_allocated  
            + ") than stored (" + nbit_per_sample + ")";
          		}
              });
              throw new RuntimeImgException("Dicom: fewer bits allocated (" + nbit_allocated 
                                            + ") than stored (" + nbit_per_sample 
                                            + ")", 705);
          }
      // checking bit depth
      else if (nbit_per_sample < 8 || nbit_per_sample > 16)
          {
              s_logger.fine(new Lazy<String>() {
          		@Override
          		public String force() {
          			return "Dicom: unsupported bit depth [" + nbit_per_sample  
            + "](8 to 16 bit gray required)";
          		}
              });
              throw new RuntimeImgException("Dicom: unsupported bit depth [" + nbit_per_sample 
                                            + "](8 to 16 bit gray required)", 705);
          }
      
      // checking bits allocated
      else if (nbit_allocated != 8 && nbit_allocated != 12 && nbit_allocated != 16)
          {
              s_logger.fine(new Lazy<String>() {
          		@Override
          		public String force() {
          			return "Dicom: unsupported bits allocated [" + nbit_allocated  
            + "](8, 12 or 16 bits-byte aligned)";
        	  	}
			  });
              throw new RuntimeImgException("Dicom: unsupported bits allocated [" + nbit_allocated + "](8, 12 or 16 bits-byte aligned)",  705);
          }
      
      // check if the jpeg codec is supported
      if (!(isJPEGCompressed(compress_type)
            || isJPEG2000Compressed(compress_type)
            || isRLECompressed(compress_type)
	    || isDeflated(compress_type)
            || isUncompressed(compress_type))) 
        { s_logger.fine(new Lazy<String>() {
		@Override
		public String force() {
			return "Dicom: unsupported compression codec -- " + compress_type  
			+ " (jpeg, jpeg2000, rle, uncompressed are supported)";
		}
          });
            throw new RuntimeImgException("Dicom: unsupported compression codec -- " 
                                          + compress_type + 
                                          " (jpeg, jpeg2000, rle, uncompressed are supported)", 705);
        }
      
      // retrieve the data & decode it to make a DataBuffer
      // from which we will create the tile
      if (this.s_instr == null)
      {
        s_logger.fine("Dicom: null input stream!");
	
        throw new RuntimeImgException("Dicom: null input stream!", 
                                       599);
      }

      
      SeekableInputStream s_iis = null;

      if (isDeflated(compress_type)){
	  s_logger.fine("construct a defated stream");
          // Deflated data is read through an inflating DicomInputStream built over s_instr. The
          // result is kept in m_deflated_stream, where getBytes reads it.
          s_iis = SeekableInputStreamAdapter.getSeekableInputStream(this.s_instr);
	  try{
	      this.m_deflated_stream = DicomInputStream.createInflaterInputStream(
								  new DicomInputStream(s_iis),
								  true);
	  } catch (Throwable t) {
	      throw new RuntimeImgException("create deflated stream error",
					     703, t);
	  }
      }

      // The caller's stream position is saved here and restored after decoding, so the decode
      // leaves s_instr where it found it.
      final long fpointer_save = this.s_instr.getFilePointer();

      final long fpointer = this.s_dimr.getPixelData(this.current_frame);
      
      // A negative pixel data offset for the current frame is rejected with code 703.
      if (fpointer < 0)
      {
	  s_logger.fine("Dicom: pixel data pointer error!");
          throw new RuntimeImgException("Dicom: pixel data pointer error.",
					703);
      }

      if (isDeflated(compress_type)){
	  try{
	      // For deflated data the pixel data offset is applied to the inflated stream, not to
	      // s_instr.
	      this.m_deflated_stream.seek(fpointer);
	  } catch (Throwable t) {
	      throw new RuntimeImgException("seek deflated stream error",
					     703, t);
	  }
      }
      else
	  this.s_instr.seek(fpointer);
      // READY to interpret/decode the image data and determine datatype
      if (isJPEGCompressed(compress_type)) 
        {
            // JPEG and JPEG 2000 decode from the frame's compressed segments. Every other accepted
            // codec goes through getBytes, where RLE also reads the segments and the raw codecs
            // read from the position just set.
            buff = getJPEGBytes();
        }
      else if (isJPEG2000Compressed(compress_type))
        {
            buff = getJPEG2000Bytes();
        }
      else
      {
	  buff = getBytes();
      }
      this.s_instr.seek(fpointer_save);      
      // The tile is laid over setup's SampleModel at origin (0,0), using the buffer just decoded.
      theTile00 = 
        RasterFactory.
        createWritableRaster(this.sampleModel, 
                             buff,
                             new Point(0,0));
    }
    return theTile00;
  }
  
  /**
   * Method to decode JPEG compressed Dicom, and get data buffer
   * @return data buffer
   * @exception IOException an error has been encountered reading from the 
   *            underlying stream
   */   
  private final DataBuffer getJPEGBytes()
        throws IOException
  {
      DataBuffer buff = null;
      try 
      {
	  final long fp = this.s_instr.getFilePointer();

	  // JPEGHeadImage decodes the frame's concatenated compressed segments. When its result is
	  // packed into ints, it is converted to interleaved bytes before the tile is taken.
	  SeekableStream segmentedStream = 
	     getSegmentedStream(this.s_dimr.getCompressedImage(this.current_frame), this.s_instr);

	  RenderedImage op = new JPEGHeadImage(segmentedStream,
					       "jpeg",
					       0, 0);
           if (JPEGHeadCodec.isJpegPacked(op))
           {
               op = JPEGHeadCodec.packedIntToInterleavedByte(op, true);
           }
          
          // Only tile (0,0) of the decoded image is used as the source of the buffer.
          final Raster r = op.getTile(0, 0);

          buff = r.getDataBuffer();
          // post processing: gray image, change monochrome1 to monochrome2
          this.s_instr.seek(fp);
          // The stream position was restored on the line above, before post-processing.
          postProcess(buff);
      } catch (IIOException ie)
      {
	  s_logger.fine(new Lazy<String>() {
		@Override
		public String force() {
			return "Dicom: unsupported jpeg format -- " + ie.getMessage();
	  	}
      });
	  DebugPrinter.staticDebugPrint(ie);

	  // Only IIOException is mapped to code 705 here. Other IOExceptions propagate to doDecode's
	  // caller unchanged.
	  throw new RuntimeImgException("Dicom: unsupported jpeg format -- " + ie.getMessage(), 
					705);
      }
      return buff;
  }

  /**
   * Method to decode JPEG2000 compressed Dicom, and get data buffer
   * @return data buffer
   * @exception IOException an error has been encountered reading from the 
   *            underlying stream
   */
  private final DataBuffer getJPEG2000Bytes()
        throws IOException
  {
      DataBuffer buff = null;
      try
      {
	  final long fp = this.s_instr.getFilePointer();
	  
	  final SeekableStream segmentedStream = 
	  getSegmentedStream(this.s_dimr.getCompressedImage(this.current_frame), this.s_instr);
    
	  // The segments are wrapped in a memory-cached ImageInputStream and read by the JPEG 2000
	  // reader that JP2Codec supplies. A missing plugin fails with code 705.
	  final ImageInputStream iis = new MemoryCacheImageInputStream(
	      segmentedStream);
	  ImageReader reader = JP2Codec.getJPEG2000Decoder();
    
	  if (reader == null) {
	    throw new RuntimeImgException("Dicom: Can't find jpeg2000 plugin",
					  705);
	  }
	  reader.setInput(iis, true, true);
      
	  // Image 0 is read with default parameters and copied whole through getData, so the full
	  // frame is held in memory at once.
	  final RenderedImage op = reader.read(0, null);
	  final Raster r = op.getData();

	  buff = r.getDataBuffer();
	  // Signed 16-bit output is relabelled as unsigned over the same bank data, as in readTile.
	  if (buff.getDataType() == DataBuffer.TYPE_SHORT) {
	    // we need to convert signed sample data to unsigned
	    final DataBufferShort sdb = (DataBufferShort)buff;
	    buff = new DataBufferUShort(sdb.getBankData(), sdb.getSize());
	  }
	  // post processing: gray image, change monochrome1 to monochrome2
      
	  postProcess(buff);
	  // seek it back to the beginning of stream            	
	  this.s_instr.seek(fp);
      } catch (IOException ie)
	  {
	      // Each failure is first checked for an out-of-memory message anywhere in its cause
	      // chain, which turns it into code 3. Otherwise an IOException becomes code 705, and
	      // runtime exceptions and errors are rethrown unchanged.
	      DebugPrinter.staticDebugPrint(ie);
	      checkJ2KOOMmessage(ie);
	      throw new RuntimeImgException("Dicom IO error in jpeg 2000 decode",
					    705);
	  } catch (RuntimeException rte)
	  {
	      DebugPrinter.staticDebugPrint(rte);
	      checkJ2KOOMmessage(rte);
	      throw rte;
	  } catch (Error rte)
	  {
	      DebugPrinter.staticDebugPrint(rte);
		s_logger.warning("error when decoding j2k image");
	      checkJ2KOOMmessage(rte);
	      throw rte;
	  }
      return buff;
  }
    private void checkJ2KOOMmessage(Throwable e)
    {
	// Walks e and then each cause in turn, and throws as soon as one message contains "out of
	// memory" in any letter case. It returns normally when none does.
	while (e != null)
	{
	    if (e.getMessage() != null 
		&&
		e.getMessage().toLowerCase().indexOf("out of memory")>=0)
	    {
			s_logger.warning("out of memory when decoding j2k image");
		throw new RuntimeImgException("out of memory when decoding j2k image",
					    3, e);
	    }
	    e = e.getCause();
	}
    }
    
  /**
   * Method to get data buffer
   * @return data buffer
   * @exception IOException an error has been encountered reading from the 
   *            underlying stream
   */  
  private final DataBuffer getBytes()
    throws IOException 
  {
    
    final int nbit_per_sample = this.s_dimr.getBitsStored();
    final int nbits_alloc = this.s_dimr.getBitsAllocated();
    final int nhigh_bit = this.s_dimr.getHighBit();
    final int compress_type = this.s_dimr.getCompressionCodec();

    DataBuffer buff = null;

    try {
      // The buffer comes from setup's SampleModel, so its type follows bits stored: unsigned
      // shorts above 8 bits and bytes at 8. Running out of memory here becomes code 3.
      buff = this.sampleModel.createDataBuffer();
    } catch (OutOfMemoryError err)
    {
      throw new RuntimeImgException("out of memory when createDataBuffer", 
				    3, err);
    }

    if (this.s_instr == null)
      {
        throw new RuntimeImgException("Null input stream in DICOMImage",
                                      2);
      }

    
    /**
     * read uncompressed data
     */
    short ushort_array[] = null;
    byte ubyte_array[] = null;
    
    // The casts below rely on that same rule. Bits stored below 8 cannot be read by this method.
    if ( (nbit_per_sample <= 16) && (nbit_per_sample > 8) )
      {

          final short temp_array[] =
          ((DataBufferUShort) buff).getData();

          ushort_array = temp_array;    

      } // if 9-16 bit
    else if (nbit_per_sample == 8) {
      
          final byte temp_array[] = ((DataBufferByte) buff).getData();

          ubyte_array = temp_array;    

    }
    else  {
      
          throw new RuntimeImgException
            ("dicom: unknown bits/sample: " + nbit_per_sample, 2);

    }
      
    // Dispatches on the codec. Raw codes 3000, 3201 and 3202 copy from the current s_instr
    // position, 3200 decodes RLE segments and 3203 reads the inflated stream. Any other code
    // leaves the buffer as created, all zeros.
    switch (compress_type)
      {
      case 3000: // uncompressed
      case 3201: 
      case 3202:
        // just read the data values/sample
	  if ( (nbit_per_sample <= 16) && (nbit_per_sample > 8) )
	  {	      
	      copy16BitUncompressed(this.s_instr, ushort_array, nbits_alloc);
	      
	  } // if 9-16 bit
	  if (nbit_per_sample == 8) {
	      final int photoInterpretation = 
		  this.s_dimr.getPhotometricInterpretation();
	      final int planar = this.s_dimr.getPlanarConfiguration();
	      // 8 bits stored in 8 bits allocated is copied directly, with planar RGB reinterleaved.
	      // Any other allocation is narrowed sample by sample through copy16to8BitUncompressed
	      // using the high bit.
	      if (nbits_alloc==8)
	      {
		  copy8BitUncompressed(this.s_instr, ubyte_array,
				       photoInterpretation,
				       planar);
	      }
	      else
		  copy16to8BitUncompressed(this.s_instr, ubyte_array, nbits_alloc,
					   nhigh_bit);
	  }
        break;
      case 3200: // the decoding for RLE
	  {
	      if ( (nbit_per_sample <= 16) && (nbit_per_sample > 8) )
	      {
		  decode16BitRLE(ushort_array);
		  
	      } // if 9-16 bit
	      if (nbit_per_sample == 8) {
		  decode8BitRLE(ubyte_array);
		  
	      }   
	      break;
	  }
      case 3203: { // deflated
	  if (( nbit_per_sample <= 16 ) && ( nbit_per_sample > 8) ){
	      // Deflated data uses the SeekableInputStream overloads, reading from m_deflated_stream
	      // at the position doDecode set.
	      copy16BitUncompressed(this.m_deflated_stream, ushort_array, nbits_alloc);
	  }
	  if ( nbit_per_sample == 8) {
	      copy8BitUncompressed(this.m_deflated_stream, ubyte_array);
	  }
	  break;
      }
      default:
	  break;
      } // switch metadata tag value
    // Unlike getBytes(int), this version post-processes its own buffer before returning it.
    postProcess(buff);
    return buff;
  }

  /**
   * Method to get data buffer
   * @return data buffer
   * @exception IOException an error has been encountered reading from the 
   *            underlying stream
   */
  
  private final DataBuffer getBytes(final int y)
    throws IOException 
  {
    
    final int nbit_per_sample = this.s_dimr.getBitsStored();
    final int nbits_alloc = this.s_dimr.getBitsAllocated();
    final int nhigh_bit = this.s_dimr.getHighBit();    
    final int compress_type = this.s_dimr.getCompressionCodec();
    final int samp_per_pix = this.s_dimr.getSamplesPerPixel();

    SampleModel sm = null;
    // tileSize counts the pixels in one full strip. Strip y's offset multiplies it by the bytes
    // per pixel, which is valid because all earlier strips are full.
    final int tileSize = this.tileWidth*this.tileHeight;
    if (y < this.numOfTiles-1)
    {
	// The last strip gets a SampleModel with only the remaining rows, so its buffer is smaller
	// than tileSize.
	sm = this.sampleModel.createCompatibleSampleModel(this.tileWidth, this.tileHeight);
    }
    if (y == this.numOfTiles-1)
    {
	sm = this.sampleModel.createCompatibleSampleModel(this.tileWidth, this.height -
						    (this.numOfTiles-1)*this.tileHeight);
    }
    final DataBuffer buff = sm.createDataBuffer();

    

    if (this.s_instr == null)
      {
        throw new RuntimeImgException("Null input stream in DICOMImage",
                                      2);
      }
    
    /*
     * read uncompressed data
     */
    short ushort_array[] = null;
    byte ubyte_array[] = null;
    
    // this is the offset of the pixel data
    long ioff = this.s_dimr.getPixelData(this.current_frame);
    if ( (nbit_per_sample <= 16) && (nbit_per_sample > 8) )
      {
          
          final short temp_array[] = 
                ((DataBufferUShort) buff).getData();
          
          ushort_array = temp_array;    
    
      } // if 9-16 bit
    else if (nbit_per_sample == 8) {
      
          final byte temp_array[] = ((DataBufferByte) buff).getData();
          
          ubyte_array = temp_array;    

    }
    else  {
      
          throw new RuntimeImgException
            ("dicom: unknown bits/sample: " + nbit_per_sample, 2);

    }
      
    switch (compress_type)
      {
      case 3000: // uncompressed
      case 3201: 
      case 3202:
        // just read the data values/sample
	  if ( (nbit_per_sample <= 16) && (nbit_per_sample > 8) )
	  {
	      // Two bytes per sample: with 1000 columns and 2048-row strips, strip 3 starts 3 *
	      // 2048000 * 2 = 12288000 bytes past the pixel data.
	      this.s_instr.seek(ioff + y*tileSize*2);
	      copy16BitUncompressed(this.s_instr, ushort_array, nbits_alloc);
	  } // if 9-16 bit
	  if (nbit_per_sample == 8) {
	      final int photoInterpretation = 
		  this.s_dimr.getPhotometricInterpretation();
	      final int planar = this.s_dimr.getPlanarConfiguration();
	      // singleSampSize is the size of one whole color plane, one byte per pixel.
	      final int singleSampSize = 
		  this.s_dimr.getColumns() * 
		  this.s_dimr.getRows();
	      if (nbits_alloc==8)
	      {
		  // Planar RGB stores the red plane first, so strip y's red rows start y*tileSize bytes
		  // in. Interleaved data takes samp_per_pix bytes per pixel.
		  if ((photoInterpretation == 4) &&
		      (planar == 1001))
		  {
		      this.s_instr.seek(ioff + y*tileSize);
		  } else
		  {
		      this.s_instr.seek(ioff+ y*tileSize*samp_per_pix);
		  }
		  copy8BitUncompressedTile(this.s_instr, ubyte_array,
					   photoInterpretation,
					   planar, singleSampSize);
	      }
	      else
	      {
		  // 16-bit allocated samples that are narrowed to 8 bits take 2 bytes each in the stream.
		  this.s_instr.seek(ioff + y*tileSize*2);
		  copy16to8BitUncompressed(this.s_instr, ubyte_array, nbits_alloc,
					   nhigh_bit);
	      }
	  }
	  
        break;
      // Only the raw codes are handled here. readTile calls this method only for the NONE
      // compression name, which setup assigns to the same three codes.
      default:
	  break;
      } // switch metadata tag value
    return buff;
  }
  
  /**
   * the post processing of the image, change monochrome1 to monochrome2
   */
  private final void postProcess(DataBuffer buff)
    throws IOException 
  {
    final int nbit_per_sample = this.s_dimr.getBitsStored();
    final int nbits_alloc = this.s_dimr.getBitsAllocated();
    final int nphotointerpr = this.s_dimr.getPhotometricInterpretation();

    short ushort_array[] = null;
    byte ubyte_array[] = null;
    
    // The array is chosen by the buffer's data type, USHORT or BYTE, separately from the
    // bits-stored tests below.
    switch (buff.getDataType())
      {
      case DataBuffer.TYPE_USHORT:

        final short temp_array[] =
          ((DataBufferUShort) buff).getData();

        ushort_array = temp_array;    
          
          break;
      case DataBuffer.TYPE_BYTE:
          final byte temp1_array[] = ((DataBufferByte) buff).getData();

          ubyte_array = temp1_array;    
          break;

      } // switch data type    


      switch (nphotointerpr)
        {
	// MONOCHROME1 is inverted into the MONOCHROME2 sense. 16-bit data is first windowed when
	// useMask is set, and 8-bit data is first moved from the signed to the unsigned range when
	// signed.
	case 1: { // MONOCHROME1
	    if ( (nbit_per_sample <= 16) && (nbit_per_sample > 8) )
	    {
		if (this.useMask)
		    {
			interpret16BitGray(this.s_dimr, ushort_array);		
			// change it to gray scale
			mapAndBracket16BitGray(this.s_dimr, ushort_array);
		    }
		changeMonochrome1(ushort_array);
	    } // if 9-16 bit
	    
	    if (nbit_per_sample == 8) {
		signShift8Bit(this.s_dimr, ubyte_array);		
		changeMonochrome1(ubyte_array);
	    }
	    break;
	}
	// MONOCHROME2 and palette data get only the optional 16-bit windowing and the 8-bit sign
	// shift, with no inversion.
	case 2: // MONOCHROME2
	case 3: { // palette color
	    if ( (nbit_per_sample <= 16) && (nbit_per_sample > 8) 
		 && this.useMask)
	    {
		interpret16BitGray(this.s_dimr, ushort_array);
		// change it to gray scale
		mapAndBracket16BitGray(this.s_dimr, ushort_array);
	    }
	    if (nbit_per_sample == 8)
                {
                    signShift8Bit(this.s_dimr, ubyte_array);
                }
            break;
        }
	// RGB gets only the 8-bit sign shift. Every other interpretation is left exactly as decoded.
	case 4: { // RGB
	    if (nbit_per_sample == 8)
	    {
		signShift8Bit(this.s_dimr, ubyte_array);
	    }
	    break;
	}

        default:
        } // switch metadata tag value
    return;
  }
  
  //--------------------------------------------------------------------------
  
  /**
   * Reads 16-bit allocated samples and reduces them to 8 bits
   * using the high bit.
   *
   * @exception IOException error
   */
  private final void copy16to8BitUncompressed(final SeekableStream ss,
						     final byte[] data,
						     int bits_alloc,
						     int high_bit)
    
    throws IOException
  {
    final int siz = data.length;
    int i;
    
    // Only 16 bits allocated is accepted. Any other allocation paired with 8 bits stored fails
    // with code 705.
    if (bits_alloc==16)
      {
	// check for EOF
	final long fp_save = ss.getFilePointer();
	
	// The last byte needed, siz*2-1 past the start, is read first, so a short stream fails with
	// EOFException before any sample is written. The position is then restored for the real read.
	ss.seek(fp_save+(long)(siz*2-1));	

	if (ss.read() < 0)
	  {
	    throw new EOFException
	      ("EOF reached in copy8BitUncompressed");
	    
	  } // if EOF
	
	// set to right file position
	ss.seek(fp_save);

	short temporary = 0;
	// A shift of high_bit - 7 moves the stored bits down to bits 0 to 7. High bit 15 gives a shift
	// of 8 and keeps the top byte, while high bit 7 or less keeps the low byte unchanged.
	int shift = high_bit-7;
	for (i = 0; i < siz; i++)
        {
            int temp = ss.read();
            int temp1 = ss.read();

            if (isLE)
            {
                temporary = (short)((temp & 0xFF) | ((temp1 & 0xFF) <<8));
            }
            else
            {
                temporary = (short)((temp1 & 0xFF) | ((temp & 0xFF) <<8));
            }
            if (shift > 0)
            {
                data[i] = (byte)((temporary>>shift)&0xFF);
            }
            else
            {
                data[i] = (byte)(temporary & 0xFF);
            }
        }
      } // if 16 bit allocated
      else
      {
          throw new RuntimeImgException("Dicom: " + bits_alloc + " bits allocated is not expected for 8 bits stored.",
					  705);
      }
  }

  //--------------------------------------------------------------------------

  /**
   * Reads 8 bit samples, interleaving planar RGB data.
   *
   * @exception IOException error
   */
  private static final void copy8BitUncompressed(final SeekableStream ss,
						 final byte[] data,
						 int photoInterpretation,
						 int planar)
    
    throws IOException
  {
      // Planar RGB holds siz = length/3 red bytes, then the green bytes, then the blue. Byte i of
      // plane j goes to data[i*3+j], so the first green byte lands at index 1. Every other layout
      // is already in pixel order and is read in one call.
      if ((photoInterpretation== 4) && (planar==1001))
      {
	  // reinterleaving the data to RGB
	  int siz = data.length/3;
	  for (int j=0; j<3; j++)
	  {
	      for (int i=0; i<siz; i++)
	      {
		  final byte temp = (byte)(ss.read() & 0xFF);
		  data[i*3+j]=temp;
	      }
	      
	  }
      } else
      {
	  ss.readFully(data);
      }
      return ;
  }

  /**
   * Reads 8 bit samples of one tile, interleaving planar RGB data.
   *
   * @exception IOException error
   */
  private static final void copy8BitUncompressedTile(final SeekableStream ss,
						     final byte[] data,
						     int photoInterpretation,
						     int planar,
						     int singleSampSize)
    
    throws IOException
  {
      // Reinterleaves one strip the same way, but the stream starts inside the red plane. After
      // reading siz bytes it skips singleSampSize - siz to reach the same rows in the next plane.
      // With 1000 columns, 10000 rows and 8388-row strips, strip 0 reads 8388000 bytes and skips
      // 1612000. The last strip starts at 8388000, reads 1612000 and skips 8388000, landing at
      // 18388000, where its rows begin in the green plane.
      if ((photoInterpretation== 4) && (planar==1001))
      {
	  // reinterleaving the data to RGB
	  int siz = data.length/3;
	  for (int j=0; j<3; j++)
	  {
	      for (int i=0; i<siz; i++)
	      {
		  final byte temp = (byte)(ss.read() & 0xFF);
		  data[i*3+j]=temp;
	      }
	      // move on to the same region of the next plane
	      ss.skip(singleSampSize-siz);
	  }
      } else
      {
	  ss.readFully(data);
      }
      return ;
  }

  /**
   * Reads 8 bit samples from the deflated stream.
   *
   * @exception IOException error
   */
  private static final void copy8BitUncompressed(final SeekableInputStream sis,
						 final byte[] data)
    
    throws IOException
  {
    try {
      // Any failure, checked or not, becomes code 703 with the cause kept. A short stream leaves
      // the remaining bytes as they were.
      readFully(sis, data);
    } catch (Throwable t){
      throw new RuntimeImgException("read deflated stream error",
					 703, t);
    }
    return ;
  }
  /**
   * Reads from the deflated stream until the array is full or the
   * stream ends.
   */
  private static void readFully(final SeekableInputStream sis,
                                final byte[] b)
    throws Exception
  {
    int off = 0;
    // Loops because a single read may return fewer bytes than asked. A return of 0 or -1 ends the
    // loop early instead of throwing.
    while (off < b.length)
    {
      final int n = sis.read(b, off, b.length - off);
      if (n <= 0)
      {
        break;
      }
      off += n;
    }
  }

  /**
   * Shifts signed 8-bit samples into the unsigned range.
   */
  private static final void signShift8Bit(DicomImageMetadataProvider s_dimr, 
                                   final byte[] bdata)
    
  { 
    int i;

    final boolean isSignedByte = 
      (s_dimr.getPixelRepresentation() ==
       2001);
    
    // Only data with pixel representation 2001 is changed, by adding 128 to each byte. This maps
    // -128 to 0, 0 to 128 and 127 to 255, moving the signed range onto the unsigned byte range in
    // order.
    if (isSignedByte)
    {
        for (i = 0; i < bdata.length; i++)
        {
            final byte b = bdata[i];
            int intval;
            if (b > 127)
            {
                intval = (b - 0xff) + 128;
            }
            else
            {
                intval = b + 128;
                
            } // signed 8 bit shift
            bdata[i] = (byte) intval;
        }
    }
  }
  
  //--------------------------------------------------------------------------

  /**
   * Reads 16-bit or packed 12-bit allocated samples.
   *
   * @exception IOException error
   */
  private final void copy16BitUncompressed(final SeekableStream ss,
                                          final short sdata[],
                                          int bits_alloc)
    
    throws IOException
  {
    final int siz = sdata.length;
    int i;
    
    // With 16 bits allocated, the last needed byte is probed first, then the whole block is read
    // at once. Each byte pair is assembled by isLE: bytes 0x34, 0x12 give 0x1234 little-endian and
    // 0x3412 big-endian.
    if (bits_alloc==16)
      {
	// check for EOF
	final long fp_save = ss.getFilePointer();
	
	ss.seek(fp_save+(long)(siz*2-1));
	
	if (ss.read() < 0)
	  {
	    throw new EOFException
	      ("EOF reached in copy16BitUncompressed");
	    
	  } // if EOF
	
	// set to right file position
	ss.seek(fp_save);

        // read the buffer into the memory at one time
        byte buffer[] = new byte[sdata.length*2];
        ss.readFully(buffer);
	short temporary = 0;
	for (i = 0; i < siz; i++)
	{
            int temp = buffer[i*2];
            int temp1 = buffer[i*2+1];
            if (isLE)
            {
                temporary = (short)((temp & 0xFF) | ((temp1 & 0xFF) <<8));
            }
            else
            {
                temporary = (short)((temp1 & 0xFF) | ((temp & 0xFF) <<8));
            }
            sdata[i]=temporary;            
	}
      } // if 16 bit allocated
    else if (bits_alloc==12)
    {
	long fp_save = ss.getFilePointer();
	int packedByteCount;
	// 12 bits allocated packs two samples into three bytes, and an odd count adds two bytes for
	// the last sample. For 5 samples that is 2*3+2 = 8 bytes, and the EOF probe checks the eighth.
	if ((siz&1)==1)
	{   
	    packedByteCount = (siz-1)/2;
	    packedByteCount = packedByteCount*3+2;
	}
	else
	{
	    packedByteCount = siz/2*3;                
	}
	ss.seek(fp_save + (long)(packedByteCount-1));

	if (ss.read() < 0)
	{
	    throw new EOFException
		("EOF reached in copy16BitUncompressed");
	    
	} // if EOF
	
	ss.seek(fp_save);
        // read all the data once
        byte buffer[] = new byte[packedByteCount];
        ss.readFully(buffer);

	// now copy into the array:
	for (i = 0; i < siz-1; i+=2)
	{
            // For bytes 0x34, 0x12, 0xAB, the first sample is 0x234: the first byte plus the low
            // nibble of the second. The second sample is 0xAB1: the high nibble of the second byte
            // plus the third byte shifted up by 4.
            byte temp = buffer[i/2*3];
            byte temp1 = buffer[i/2*3+1];
            byte temp2 = buffer[i/2*3+2];
	    
            sdata[i] = (short)((temp & 0xFF) | ((temp1 & 0xF)<<8));
            sdata[i+1] = (short)(((temp1 & 0xF0) >> 4) | ((temp2 & 0xFF)<<4));
	}
	if ((siz&1)==1)
	{
	    // An odd last sample takes the second-last byte as its low byte and the low nibble of the
	    // final byte as bits 8 to 11.
	    sdata[siz-1] = (short)((buffer[packedByteCount-2] &0xFF)
				   |((buffer[packedByteCount-1]&0xF)<<8));
	}
    }

  }
  private final void copy16BitUncompressed(final SeekableInputStream sis,
						  final short sdata[],
						  int bits_alloc)
    
    throws IOException
  {
    final int siz = sdata.length;
    int i;
    
    if (bits_alloc==16)
      {

        // Decodes the same way from the inflated stream, but with no EOF probe. readFully stops
        // early on a short stream, leaving the trailing buffer bytes zero, and any read failure
        // becomes code 703.
        byte buffer[] = new byte[sdata.length*2];
	try{
	  readFully(sis, buffer);
	} catch (Throwable t) {
	  throw new RuntimeImgException("read deflated stream error",
					 703, t);
	}
	short temporary = 0;
	for (i = 0; i < siz; i++)
	{
            int temp = buffer[i*2];
            int temp1 = buffer[i*2+1];
            if (isLE)
            {
                temporary = (short)((temp & 0xFF) | ((temp1 & 0xFF) <<8));
            }
            else
            {
                temporary = (short)((temp1 & 0xFF) | ((temp & 0xFF) <<8));
            }
            sdata[i]=temporary;            
	}
      } // if 16 bit allocated
    else if (bits_alloc==12)
    {
	int packedByteCount;
	if ((siz&1)==1)
	{   
	    packedByteCount = (siz-1)/2;
	    packedByteCount = packedByteCount*3+2;
	}
	else
	{
	    packedByteCount = siz/2*3;                
	}
        byte buffer[] = new byte[packedByteCount];
	try{
	  readFully(sis, buffer);
	} catch (Throwable t) {
	    throw new RuntimeImgException("read deflated stream error",
					  703, t);
	}

	// now copy into the array:
	for (i = 0; i < siz-1; i+=2)
	{
            byte temp = buffer[i/2*3];
            byte temp1 = buffer[i/2*3+1];
            byte temp2 = buffer[i/2*3+2];
	    
            sdata[i] = (short)((temp & 0xFF) | ((temp1 & 0xF)<<8));
            sdata[i+1] = (short)(((temp1 & 0xF0) >> 4) | ((temp2 & 0xFF)<<4));
	}
	if ((siz&1)==1)
	{
	    sdata[siz-1] = (short)((buffer[packedByteCount-2] &0xFF)
				   |((buffer[packedByteCount-1]&0xF)<<8));
	}
    }

  }  

  /**
   * Moves the stored bits of 16-bit gray samples down to bit 0
   * according to the high bit.
   */
  private static final void interpret16BitGray(DicomImageMetadataProvider s_dimr,
                                               final short[] sdata)
    throws IOException
  {
    final int nhigh_bit = s_dimr.getHighBit();
    final int nbit_per_sample = s_dimr.getBitsStored();
    s_dimr.getBitsAllocated();
    s_logger.fine(new Lazy<String>() {
		@Override
		public String force() {
			return "the highBit is " + nhigh_bit;
		}
    });
    final int siz = sdata.length;

    // Data with 16 bits stored and high bit 15 already fills the short and is left unchanged.
    if (nhigh_bit == 15 && nbit_per_sample == 16)
      {
        return;
      }

    // shift is how far the stored bits sit above bit 0, and mask keeps only bits stored. High bit
    // 15 with 12 bits stored gives shift 4 and mask 0xFFF, so 0xABC0 becomes 0xABC. High bit 11
    // with 12 bits gives shift 0, and the data is left unchanged.
    final int mask = (1 << nbit_per_sample) - 1;
    final int shift = nhigh_bit + 1 - nbit_per_sample;
    if (shift > 0)
      {
        for (int i = 0; i < siz; i++)
          {
            sdata[i] = (short)((sdata[i] >> shift) & mask);
          }
      }
  }

  /**
   * Maps the stored 16-bit gray values through the rescale slope and
   * intercept and brackets them with the window (or the value range)
   * into the full unsigned 16-bit range.
   */
  private static final void mapAndBracket16BitGray(DicomImageMetadataProvider s_dimr,
                                                   final short[] sdata)
  {
    final boolean isSignedShort =
      (s_dimr.getPixelRepresentation() == 2001);
    s_logger.finest(new Lazy<String>() {
		@Override
		public String force() {
			return "isSignedShort = " + isSignedShort;
		}
    });

    final int nbit_per_sample = s_dimr.getBitsStored();
    // For signed data, range and max_stored_int recover negatives stored in fewer than 16 bits.
    // With 12 bits stored, range is 4096 and max_stored_int is 2047, so a stored 4095 is read as
    // -1.
    final int range = 1 << nbit_per_sample;
    final int max_stored_int = (range >> 1) - 1;
    s_logger.finest(new Lazy<String>() {
		@Override
		public String force() {
			return "max_stored_int = " + max_stored_int;
		}
    });

    // stored value mapping: slope and intercept
    double m;
    double b;
    // Rescale slope and intercept fall back to 1 and 0 when mapping is off or when either getter
    // throws.
    if (s_dimr.mapStoredValues())
      {
        try {
          m = s_dimr.getStoredValueMappingSlope();
          b = s_dimr.getStoredValueMappingIntercept();
        } catch (Throwable t) {
          m = 1.0;
          b = 0.0;
        }
      }
    else
      {
        m = 1.0;
        b = 0.0;
      }

    // window width and center
    double w = -1.0;
    double c = -1.0;
    boolean useWindow = false;
    // A window is used only when bracketing is on and the width is positive. A throwing getter
    // sets the width to -1, which disables the window.
    if (s_dimr.bracketPixelValues())
      {
        try {
          c = s_dimr.getWindowCenter();
          w = s_dimr.getWindowWidth();
        } catch (Throwable t) {
          w = -1.0;
        }
        useWindow = w > 0.0;
      }

    final int siz = sdata.length;

    // without a window, bracket the range of the mapped values
    if (!useWindow)
      {
        // Without a window, one is made to span the mapped values exactly. Values from 100 to 300
        // give centre 200 and width 200. The starting extremes are outside the 16-bit range, so
        // the first value replaces both.
        int minStoredVal = 65536;
        int maxStoredVal = -65536;
        for (int i = 0; i < siz; i++)
          {
            int val;
            if (isSignedShort)
              {
                val = sdata[i];
                if (nbit_per_sample < 16 && val > max_stored_int)
                  {
                    val -= range;
                  }
              }
            else
              {
                val = sdata[i] & 0xffff;
              }
            int mapped = (int)(m * val + b);
            if (mapped < minStoredVal)
              {
                minStoredVal = mapped;
              }
            if (mapped > maxStoredVal)
              {
                maxStoredVal = mapped;
              }
          }
        c = maxStoredVal / 2.0 + minStoredVal / 2.0;
        w = maxStoredVal - minStoredVal;
        s_logger.finest("maxStoredVal = " + maxStoredVal);
        s_logger.finest("minStoredVal = " + minStoredVal);
      }

    // combined scale and offset into the unsigned 16-bit range
    double s;
    double l;
    if (w > 0.0)
      {
        // s and l fold rescale and window into out = s*val + l, so the window's lower edge c - w/2
        // maps to 0 and its upper edge to 65535. With m=1, b=0, c=200 and w=200, s is 327.675 and
        // l is -32767.5, so 100 maps to 0 and 300 to 65535. A width of zero, as when all values
        // are equal, leaves values unscaled apart from clamping.
        s = 65535.0 / w * m;
        l = 65535.0 / w * (b - (c - w / 2.0));
      }
    else
      {
        s = 1.0;
        l = 0.0;
      }

    final double c_f = c;
    final double w_f = w;
    final double m_f = m;
    final double b_f = b;
    final double s_f = s;
    final double l_f = l;
    s_logger.finest(new Lazy<String>() {
		@Override
		public String force() {
			return "c = " + c_f;
		}
    });
    s_logger.finest(new Lazy<String>() {
		@Override
		public String force() {
			return "w = " + w_f;
		}
    });
    s_logger.finest(new Lazy<String>() {
		@Override
		public String force() {
			return "m = " + m_f;
		}
    });
    s_logger.finest(new Lazy<String>() {
		@Override
		public String force() {
			return "b = " + b_f;
		}
    });
    s_logger.finest(new Lazy<String>() {
		@Override
		public String force() {
			return "s = " + s_f;
		}
    });
    s_logger.finest(new Lazy<String>() {
		@Override
		public String force() {
			return "l = " + l_f;
		}
    });

    for (int i = 0; i < siz; i++)
      {
        int val;
        if (isSignedShort)
          {
            val = sdata[i];
            if (nbit_per_sample < 16 && val > max_stored_int)
              {
                val -= range;
              }
          }
        else
          {
            val = sdata[i] & 0xffff;
          }
        // Results are truncated toward zero, clamped to 0..65535 and stored as unsigned bits in
        // the short array.
        int out = (int)(s * val + l);
        if (out < 0)
          {
            out = 0;
          }
        else if (out >= MAX_USHORT_VAL)
          {
            out = MAX_USHORT_VAL;
          }
        sdata[i] = (short)out;
      }
  }
  //------------------------------------------------------------------------
  
  /**
   * Does the compress type indicate jpeg compression?
   */
  static final boolean isJPEGCompressed(final int nctxfer)
  {
      // These six codes are the ones setup names JPEG.
      return ((nctxfer == 3001)
              || (nctxfer == 3002)
              || (nctxfer == 3003)
              || (nctxfer == 3004)
              || (nctxfer == 3005)
              || (nctxfer == 3006));

  }
  
  /**
   * Does the compress type indicate jpeg2000 compression?
   */
  static final boolean isJPEG2000Compressed(final int nctxfer)
  {
                // The two codes setup names JPEG2000.
                return ((nctxfer == 3007)
                        || (nctxfer == 3008));

  }
  
  //--------------------------------------------------------------------------
  
  /**
   * Do we have an uncompressed (big/littleEndian) image?
   *
   * @param   nctxfer [in]             the compressed type
   *
   * @return  boolean                  true if uncompressed else false
   */
  private static final boolean isUncompressed(final int nctxfer)
  {
                  // The three codes setup names NONE. Only 3202 also sets isLE to false.
                  return ((nctxfer == 3000)
                        || (nctxfer == 3201)
                        || (nctxfer == 3202));
  }
  
  private static final boolean isDeflated(final int nctxfer)
  {
      return (nctxfer == 3203);
  }
  //--------------------------------------------------------------------------

  /**
   * Do we have RLE compressed in the Dicom decoder?
   *
   * @param   nctxfer [in]             the compressed type
   *
   * @return  boolean                  true if RLE compressed else false
   */
  private static final boolean isRLECompressed(final int nctxfer)
  {
                  return (nctxfer == 3200);
  }
  
  //--------------------------------------------------------------------------

  
  static final SeekableStream getSegmentedStream(
                             final long segmented_optional_data_[],
                             SeekableStream ss)
    throws IOException
  {
    // The array holds offset and length pairs, one per compressed fragment: {100, 50, 400, 20}
    // becomes offsets {100, 400} and lengths {50, 20}. A null or odd-length array, or any length
    // outside 0..Integer.MAX_VALUE, fails with code 2.
    if (segmented_optional_data_ == null)
      {
          s_logger.fine("Dicom: compressed data array is null");
          
	throw new RuntimeImgException("Dicom: compressed data array is null",
                                      2);
	
      } // if compress data array null
    else if ((segmented_optional_data_.length & 1) == 1)
      {
	throw new RuntimeImgException
          ("Dicom: non-even number of elements in the " +
           "offset/length array for compressed data decode",
           2);
	
      } // else if but if non-even number of array length elements
    else
      {
	// get the offsets and lens to pass as params to segstrm
	
	final int npairs = segmented_optional_data_.length/2;
	final long offsets[] = new long[npairs];
        final int lens[] = new int[npairs];
	
	for (int ii = 0; ii < npairs; ii++)
	  {
	    offsets[ii] = segmented_optional_data_[ii*2];
	    final long lenl = segmented_optional_data_[ii*2+1];
	    
	    if ( (lenl > (long)Integer.MAX_VALUE) || (lenl < 0l) )
	      {
                throw new RuntimeImgException
                  ("Dicom: bad length " + lenl +
                   " in compressed data", 2);
                
	      } // if bad length
            
	    lens[ii] = (int)lenl;
	    
	  } // for number of offset/length pairs ...
	
	// The pairs are handed to OracleSegmentedSeekableStream over ss. The JPEG, JPEG 2000 and RLE
	// decoders then read the result as one stream.
	final SeekableStream segmentedStream =
          new OracleSegmentedSeekableStream
              (ss, offsets, lens);
        return segmentedStream;
      }
  }

  private void changeMonochrome1(final short[] sval)
  {
     // Inverts over the unsigned 16-bit range through wraparound. 0 becomes 65535, and 0x8000,
     // held as -32768, gives 65535 + 32768 = 98303, which casts to 0x7FFF.
     for (int i=0; i<sval.length; i++) {
        sval[i] = (short)(MAX_USHORT_VAL - sval[i]);
     }
  }

  private void changeMonochrome1(final byte[] bval)
  {
     // Inverts bytes the same way: 10 becomes 245, and 200, held as -56, gives 311, which casts to
     // 55.
     for (int i=0; i<bval.length; i++) {
        bval[i] = (byte)(255 - bval[i]);
     }
  }

  private void decode8BitRLE(final byte[] data)
    throws IOException
  {
      // Passing a null short array makes decodeRLE produce byte output.
      decodeRLE(data, null);
  }

  private void decode16BitRLE(final short[]sdata)
    throws IOException
  {
      decodeRLE(null, sdata);
  }
  
  /**
   * Decodes the current frame's RLE segments into whichever array is non-null, then returns
   * s_instr to the position it had on entry.
   */
  private void decodeRLE(final byte[]  bdata,
			 final short[] sdata)
    throws IOException
  {
    // remember the position of the underlying stream
    final long ioff = this.s_instr.getFilePointer();

    // get the segmented compressed stream
    final SeekableStream segmentedStream =
	getSegmentedStream(this.s_dimr.getCompressedImage(this.current_frame),
			   this.s_instr);
    
    // read the RLE header: segment count followed by the segment offsets
    final long oS[] = new long[RLE_HEADER_SIZE];
    
    // The header is 16 little-endian unsigned ints: the segment count, then segment start offsets
    // measured from the start of the frame's compressed segments.
    for (int i=0; i<oS.length; i++)
      {
	oS[i] = segmentedStream.readUnsignedIntLE();
      }
    
    // get the segment count
    final long lcnt = oS[RLE_SEGMENT_COUNT_OFFSET];
    
    // Only 1 to 3 segments are accepted. 16-bit output additionally requires exactly 2.
    if (lcnt > 3 || lcnt < 1)
    {
        throw new RuntimeImgException
          ("dicom: invalid # RLE segments(max of 3):" + lcnt, 2);
    }
    
    final int ecnt = (int)lcnt;
    
    // for the 16-bit case, we must know we have 2 segments

    if ( (sdata != null) && (ecnt != 2) )
      {
        throw new RuntimeImgException("dicom: 2 segment RLE images"
                                      + " -> sdata, not: "+ ecnt, 2);
        
      } // if error
    
    int bufs;
    
    // bufs is the number of bytes each segment produces: one per 16-bit sample, or the byte array
    // split evenly among the segments. For example, 300 bytes over 3 segments gives 100.
    if (sdata != null)
      {
	bufs = sdata.length;
      } // if 16-bit
    else
      {
	bufs = bdata.length/ecnt;
      } // else if 8-bit

    for (int ii = 0; ii < ecnt; ii++)
      {
	// make sure you offset at the segment location
        segmentedStream.seek(oS[RLE_SEGMENT_START_OFFSET + ii]);
	
        int nop = 0;
	
	// process the RLE bytes encoding the output 16 or 8-bit data
	while (nop < bufs)
	  {
	    byte rep_byte = 0;
	    byte rle_byte = segmentedStream.readByte();
	    int run_count;
	    boolean is_run;
	    
	    // Control bytes 0 to 127 introduce that many plus one literal bytes. -1 to -127 repeat the
	    // next byte 1 - n times, so -3 gives four copies. -128 does nothing.
	    if ( (rle_byte >= 0) && (rle_byte <= 127) )
	      {
		// literal byte count + 1
		run_count = rle_byte + 1;
		is_run = false;
	      } // if literal count
	    else if ( (rle_byte <= -1) && (rle_byte >= -127) )
	      {
		// -rle_byte + 1 replications of the next byte
		run_count = -rle_byte + 1;
		rep_byte = segmentedStream.readByte();
		is_run = true;
	      } // else if replication count
	    else
	      {
		// -128 is a no-op
		run_count = 0;
		is_run = false;
	      }

	    // a run never extends past the end of the output segment
	    if (run_count > bufs - nop)
	      {
		run_count = bufs - nop;
	      }

	    if (sdata != null)
	      {
		if (!is_run)
		  {
		    // Segment 0 supplies the high bytes and sets each sample outright. Segment 1 then ORs
		    // in the low bytes, so it relies on segment 0 having been decoded first.
		    if (ii == 0)
		      {
			// high byte in first segment
			for (int jj = 0; jj < run_count; jj++)
			  {
			    sdata[nop] = (short)((segmentedStream.readByte() & 0xff) << 8);
			    nop++;
			  }
		      }
		    else
		      {
			// low byte in second segment
			for (int jj = 0; jj < run_count; jj++)
			  {
			    sdata[nop] |= segmentedStream.readByte() & 0xff;
			    nop++;
			  }
		      }
		  } // if literal bytes
		else
		  {
		    if (ii == 0)
		      {
			for (int jj = 0; jj < run_count; jj++)
			  {
			    sdata[nop] = (short)((rep_byte & 0xff) << 8);
			    nop++;
			  }
		      }
		    else
		      {
			for (int jj = 0; jj < run_count; jj++)
			  {
			    sdata[nop] |= rep_byte & 0xff;
			    nop++;
			  }
		      }
		  } // else run
	      } // if sdata pass
	    else
	      {
		// segments are interleaved into the byte array
		int pixel_index = nop * ecnt + ii;
		// Segment ii fills every ecnt-th byte starting at nop*ecnt + ii, which interleaves the
		// planes into pixel order. In 3-segment RGB, byte 5 of the green segment goes to 5*3 + 1 =
		// 16.
		if (!is_run)
		  {
		    for (int jj = 0; jj < run_count; jj++)
		      {
			bdata[pixel_index] = segmentedStream.readByte();
			pixel_index += ecnt;
		      }
		  } // if literal bytes
		else
		  {
		    for (int jj = 0; jj < run_count; jj++)
		      {
			bdata[pixel_index] = rep_byte;
			pixel_index += ecnt;
		      }
		  } // else run
		// In the byte path nop advances once per run, here. The 16-bit path advances it inside its
		// own loops.
		nop += run_count;
	      } // else bdata
	  }
      } // for each segment

    // set back to the begin position
    this.s_instr.seek(ioff);    
  }

}
