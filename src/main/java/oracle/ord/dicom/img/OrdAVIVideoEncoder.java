/*
 * Writes a sequence of same-sized images as one uncompressed AVI file. encode(RenderedImage[])
 * reads size and pixel depth from the first image and derives the padded frame size and timing
 * from them. It fills the three inner header objects, then writes the RIFF header, the header
 * list, a movie list of frame chunks and an index list, in that order. writeImageData writes each
 * frame bottom row first: indexed color becomes 24-bit BGR, RGB rows are swapped to BGR, and
 * 16-bit samples are cut to their high byte. The output must be a SeekableOutputStream, and encode
 * closes it at the end.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.RWUtils;
import oracle.ord.media.jai.io.SeekableOutputStream;

public class OrdAVIVideoEncoder extends ImageEncoderImpl
{
  private static LazyLogger s_logger = new LazyLogger(Logger.getLogger(OrdAVIVideoEncoder.class.getName()));

  /**
   * Cast in the constructor, so a param of another type fails there with ClassCastException, while
   * a null param stays null and encode then fails when it reads the frame time.
   */
  private OrdAVIEncodeParam m_param = null;
  public OrdAVIVideoEncoder(OutputStream output, ImageEncodeParam param) {
    super(output, param);
    m_param = (OrdAVIEncodeParam) param;
  }

 /**
  * Precondition: image is non-empty, since image[0] is read at once, and every frame has the first
  * frame's width, height and layout, because all header sizes come from image[0] alone.
  */
 public void encode(RenderedImage[] image) throws IOException
 {
   s_logger.fine("start encoding AVI video");
   int height = image[0].getHeight();
   int width  = image[0].getWidth();               
   int frames = image.length;

   int numBands = image[0].getSampleModel().getNumBands();
   int numComponents = image[0].getColorModel().getNumComponents();
   // Bits per sample is the pixel size divided by the band count, e.g. 24/3 = 8 for RGB and 16/1 =
   // 16 for 16-bit gray.
   int spp = image[0].getColorModel().getPixelSize()/numBands;

   // A 16-bit depth is recorded as 8 to match writeImageData, which keeps only the high byte of
   // each 16-bit sample.
   if (spp == 16)    // write chunk in 8 bit because AVI goes through smallest unit of byte when writing frame
     spp = 8;

   int padding = 0;
   // Rows are padded to a multiple of 4 bytes as bitmap rows require; e.g. width 101 RGB gives 303
   // bytes, 303 % 4 = 3, so padding is 1 and each row takes 304 bytes.
   int scanLineSize = width*numComponents*spp/8;
   if (scanLineSize%4 != 0) 
    padding   = 4-(scanLineSize%4);

   // frameSize includes the padding and is the byte size of every frame chunk; the headers, the
   // chunk sizes and the index offsets all use it.
   int frameSize = height*(scanLineSize+padding);
   float frameTime = m_param.getFrameTime();
   float frameRate = m_param.getFrameRate();

   if (image.length == 1)
   { // force to be one second one frame if only have one frame                                                                                            
     frameTime = 1;
     frameRate = 1;
   }

   // e.g. frameTime 0.04 gives 40000 microseconds; maxBytesPerSec is frameSize times frames per
   // second.
   int microSecPerFrame = Math.round(frameTime*1000000.0F);  // time between frames
   int maxBytesPerSec = Math.round(frameSize*frameRate);   // play back speed

   // create avi main header
   AVIMainHeader aviHeader = new AVIMainHeader();
   aviHeader.setMicroSecPerFrame(microSecPerFrame);
   aviHeader.setMaxBytesPerSec(maxBytesPerSec);
   aviHeader.setTotalFrames(frames);
   aviHeader.setInitialFrames(0);
   aviHeader.setStreams(1);
   aviHeader.setSuggestedBufferSize(frameSize);
   aviHeader.setWidth(width);
   aviHeader.setHeight(height);
   
   // stream header chunk ( currently only support one video stream  )
   AVIStreamHeader streamHeader = new AVIStreamHeader();
   streamHeader.setStreamType(vidstr); // "vids" stream type
   streamHeader.setInitialFrames(0);
   // With a scale of 1000000 the rate is frames per second times a million, so Rate/Scale gives
   // back frameRate, e.g. 25 fps writes 25000000.
   streamHeader.setScale(1000000);
   streamHeader.setRate(Math.round(frameRate*1000000.0F));
   streamHeader.setStart(0);
   streamHeader.setLength(frames);
   streamHeader.setSuggestedBufferSize(frameSize);
   streamHeader.setSampleSize(0);
   streamHeader.setRcFrame((short)0, (short)0, (short)width, (short)height);
   
   // format chunk  (currently we are using uncompress data to aviout, 
   // we also support smallest unit as byte)
   AVIBMStreamFormat aviFormat = new AVIBMStreamFormat();
   aviFormat.setWidth(width);
   aviFormat.setHeight(height);
   // For indexed input numComponents is 3 and spp is 8, so bitCount is 24, matching the BGR bytes
   // that writeImageData expands to; 8-bit gray gives 8, and paletteLen becomes 256*4 = 1024.
   int bitCount = spp*numComponents;
   int paletteLen = 0;
   if (bitCount != 24)
    paletteLen = (1 << bitCount) * 4;
   // setBitCount also grows the format header by the palette size when bitCount is not 24, so the
   // getHeaderSize calls below already include the palette.
   aviFormat.setBitCount ((short)bitCount);
   aviFormat.setSizeImage(frameSize);

   /**************************************
    * Calculate variable value for AVI file 
    *************************************/

   int stream_list_length = streamHeader.getHeaderSize()+8+ aviFormat.getHeaderSize()+8 + 4; 
   s_logger.finest(new Lazy<String>(){ @Override public String force() { return "stream_list_length = "+ stream_list_length; }});
   // Each list size adds the 8-byte tag-and-size prefix of its inner chunks plus the 4-byte list
   // type; for 24-bit frames stream_list_length is 56+8+40+8+4 = 116, and this gives 116+8+56+8+4
   // = 192.
   int header_list_length = stream_list_length + 8+aviHeader.getHeaderSize()+8+4 ; 
   s_logger.finest(new Lazy<String>(){ @Override public String force() { return "header_list_length = "+ header_list_length; }});
   // The movie list holds its 4-byte type plus, for each frame, an 8-byte chunk tag and size ahead
   // of frameSize bytes of pixels.
   int video_frame_length = 4 + (frameSize + 8)*frames;
   s_logger.finest(new Lazy<String>(){ @Override public String force() { return "video_frame_length = "+ video_frame_length; }});
   // Each index entry holds four 4-byte fields, hence 16 bytes per frame.
   int index_list_length = frames * 16;
   s_logger.finest(new Lazy<String>(){ @Override public String force() { return "index_list_length = "+ index_list_length; }});
   // The whole-file size for the RIFF header adds the 8-byte prefixes of the three lists and the
   // 4-byte form type to the list sizes.
   int avi_file_length = header_list_length + 8 + 4 + video_frame_length + 8 + index_list_length + 8;
   s_logger.finest(new Lazy<String>(){ @Override public String force() { return "avi_file_length = "+ avi_file_length; }});

   SeekableOutputStream sos = null;
   // The stream type is checked before any byte is written, so a plain OutputStream gets error 719
   // and nothing is output.
   if (output instanceof SeekableOutputStream)
    sos = (SeekableOutputStream) output;
   else
    throw new RuntimeImgException("Can't get file pointer, not a SeekableOutputStream", 719);
   
   /**************************************
    * Set up MainHeader and Format List
    *************************************/
   sos.write(RIFFform);
   RWUtils.writeUnsignedIntLE(sos, avi_file_length);
   sos.write(AVIform);
   sos.write(LISTform);
   RWUtils.writeUnsignedIntLE(sos, header_list_length);
   sos.write(headlist);
   // The main header must come first, then the nested list holding the stream header and format,
   // all ahead of the movie list, for the sizes computed above to hold.
   aviHeader.writeToStream(sos);
   sos.write(LISTform);
   RWUtils.writeUnsignedIntLE(sos, stream_list_length);
   sos.write(strlist);
   streamHeader.writeToStream(sos);
   aviFormat.writeToStream(sos);

   /**************************************
    * Movie Data List
    *************************************/
   sos.write(LISTform);
   RWUtils.writeUnsignedIntLE(sos, video_frame_length); 
   sos.write(movlist); 
   // Frame i starts 4 + i*(frameSize+8) bytes past the start of the movie list type, the same
   // offset the index writes below.
   for (int i = 0; i < frames; i++)
   {   // use it for writing index later and set up for index length
    sos.write(vidchunk);
    RWUtils.writeUnsignedIntLE(sos, frameSize);

    writeImageData(sos, image[i], padding);  // current only support uncompress in avi
   }
   
   /**************************************
   * Index List - use for positioning the data stream
   *************************************/
   sos.write(idxlist);
   RWUtils.writeUnsignedIntLE(sos, index_list_length);
   
   // Each entry holds the chunk id, flags written as 16, the chunk's offset from the movie list
   // type, and the frame size; e.g. frameSize 1000 places frame 2 at 4 + 2*1008 = 2020.
   for (int j = 0; j < frames; j++)
   {
    sos.write(vidchunk);
    RWUtils.writeUnsignedIntLE(sos, 16L);
    RWUtils.writeUnsignedIntLE(sos, 4+j*(frameSize+8));
    RWUtils.writeUnsignedIntLE(sos, frameSize);
   }
   // Closes the stream that was passed to the constructor.
   sos.close();
  
 }

 /**
  * The single-image form only logs a warning and writes nothing, so callers must pass a frame
  * array.
  */
 @Override
 public void encode(RenderedImage image) throws IOException
 {
  s_logger.warning("wrong code path");
 }

 /**
  * Writes one frame bottom row first, since a bitmap with positive height stores its rows upward,
  * and appends pad zero bytes to every row. Byte data with an indexed RGB model is expanded to
  * three bytes per pixel, other byte data is copied with RGB swapped to BGR, and single-band
  * 16-bit data keeps each sample's high byte. Any other data type, band count or indexed color
  * space throws error 705.
  */
 private void writeImageData(SeekableOutputStream sos, RenderedImage image, int pad) throws IOException
  {
    int rows = image.getHeight();
    int cols = image.getWidth();

    byte[] rawArray=null;	 
    byte[] rgbArray=null;

    // get raster data if it's uncompress and write 
    if (image.getSampleModel().getDataType() ==  DataBuffer.TYPE_BYTE)
	{
      if (image.getColorModel() instanceof IndexColorModel)
      {
       // Only an RGB color space is handled for indexed data; the else branch throws 705.
       if (image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_RGB)
       {
        byte[] bArray = null;
        rgbArray = new byte[cols*3];
        rawArray = new byte[cols];
        ColorModel cm = image.getColorModel();

        for (int rcnt = rows-1; rcnt >=0; rcnt--)
	    {
          // Each row is read as palette indices, and each index is looked up in the color model.
          bArray = (byte[]) image.getData(new Rectangle(0,rcnt,cols,1)).getDataElements(0,rcnt,cols,1,null);

	      for (int ccnt=0; ccnt < cols; ccnt++)
	      {
           int index = bArray[ccnt] & 0xff;
	       // Pixels are stored blue, green, red, the byte order of bitmap pixels.
	       rgbArray[ccnt*3+2] = (byte)(cm.getRed(index) & 0xff);	    	
	       rgbArray[ccnt*3+1] = (byte)(cm.getGreen(index) & 0xff);	    	
	       rgbArray[ccnt*3] = (byte)(cm.getBlue(index) & 0xff);	    	
	      }

          sos.write(rgbArray, 0, rgbArray.length);
          for (int k=0; k < pad; k++)  sos.write(0);
        }
       }
       else
        throw new RuntimeImgException("not handled ColorSpace type for IndexColorModel", 705);
      }
      else
      {
       for (int rcnt = rows-1; rcnt >=0; rcnt--)
	   {
        rgbArray = (byte[]) image.getData(new Rectangle(0,rcnt,cols,1)).getDataElements(0,rcnt,cols,1,null);

        // Non-RGB byte data such as gray is written unchanged and is shown through the gray
        // palette from the format chunk.
        if (image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_RGB)
         switchRGB(rgbArray);
	    sos.write(rgbArray, 0, rgbArray.length);
        for (int k=0; k < pad; k++)  sos.write(0);
       }
	  }
	 }
	 else
	 if (image.getSampleModel().getDataType() ==  DataBuffer.TYPE_USHORT)
	 {
      if (image.getSampleModel().getNumBands() != 1)
        throw new RuntimeImgException("Only one band supported for 16bit image", 705);

      short shortArray[] = null;
      for (int rcnt = rows-1; rcnt >=0; rcnt--)
      {
        shortArray = (short[]) image.getData(new Rectangle(0,rcnt,cols,1)).getDataElements(0,rcnt,cols,1,null);
        // The byte row buffer is sized from the first row read, the bottom one, and reused for the
        // rest.
        if (rcnt == rows-1)   rawArray = new byte[shortArray.length];
        // e.g. 0x12AB becomes 0x12; the low byte is dropped.
        for (int k=0; k < shortArray.length; k++) 
         rawArray[k] = (byte)((shortArray[k] >> 8) & 0xff);   // set up to 8 bit image as uncopress in AVI
        sos.write(rawArray, 0, rawArray.length);
        for (int k=0; k < pad; k++)  sos.write(0);
      }
    }
    else
      throw new RuntimeImgException("DataBuffer Type not supported", 705);

    rgbArray = null;
    rawArray = null;
   }

  /**
   * Swaps the first and third byte of each 3-byte pixel in place, turning RGB into BGR; bytes past
   * the last whole triple are left alone.
   */
  private void switchRGB(byte arrayData[])
  {
   byte temp = 0;
   for (int i=0; i < arrayData.length/3; i++)
   {
    temp = arrayData[3*i];
    arrayData[3*i] = arrayData[3*i+2];
	arrayData[3*i+2] = temp;
   }
  }
  /**
   * Four-byte chunk and list tags, written into the file as they are.
   */
  static final byte[] RIFFform = {0x52, 0x49, 0x46, 0x46};   /* initial {R,I,F,F} */
  static final byte[] AVIform = {0x41, 0x56, 0x49, 0x20}; /* RIFF chunk form type = {A,V,I, } */

  static final byte[] LISTform = {0x4c, 0x49, 0x53, 0x54}; /*  {L,I,S,T -- contains main hdr strl,
                                                                 and movi chunks }
                                                 */
   static final byte[] headlist = {0x68, 0x64, 0x72, 0x6c}; /* header list */
   static final byte[] avihead  = {0x61, 0x76, 0x69, 0x68}; /* AVI main header */
   static final byte[] strlist = {0x73, 0x74, 0x72, 0x6c};  /* stream list */
   static final byte[] strhead = {0x73, 0x74, 0x72, 0x68};  /* AVI Stream Header */
   static final byte[] vidstr  = {0x76, 0x69, 0x64, 0x73};  /* "vids" video stream header */
   static final byte[] strform = {0x73, 0x74, 0x72, 0x66};  /* stream format */
   static final byte[] movlist = {0x6d, 0x6f, 0x76, 0x69};  /* start of movie data  */
   static final byte[] idxlist = {0x69, 0x64, 0x78, 0x31};   /* Index List  */
   /**
    * Written ahead of every frame chunk and at the start of each index entry.
    */
   static final byte[] vidchunk = {0x30, 0x30, 0x64, 0x62};  /* Chunk data  */

 /**
  * Main header chunk: writeToStream emits the tag and size, then ten ints and 16 reserved bytes,
  * 40+16 = 56 bytes, matching DEFAULT_HEADER_SIZE.
  */
 private class AVIMainHeader
  {
    static final int AVIF_HASINDEX = 0x00000010; // Index at end of file?
	static final int AVIF_MUSTUSEINDEX = 0x00000020;
	static final int AVIF_ISINTERLEAVED = 0x00000100;
	static final int AVIF_TRUSTCKTYPE = 0x00000800; // Use CKType to find key frames?
	static final int AVIF_WASCAPTUREFILE = 0x00010000;
	static final int AVIF_COPYRIGHTED = 0x00020000;

    static final int DEFAULT_HEADER_SIZE = 56; 

    private byte[] HeaderName = { 0x61, 0x76, 0x69, 0x68 };      //avih
    private int HeaderSize = DEFAULT_HEADER_SIZE;               // size of header data

    private int MicroSecPerFrame;                   // microseconds between frames = 1/frames per second    
    private int MaxBytesPerSec;                     // approx. max. data rate of the file
    private int PaddingGranularity;                 // pad to this multiple of bytes
    private int Flags;                              // various flags 
    private int TotalFrames;                        // total frames in the file 
    private int InitialFrames;                      // initial frames (used interleaving audio data) 
    private int Streams;                            // streams in  file
    private int SuggestedBufferSize;                // size of one frame
    private int Width;                              // width in pixels 
    private int Height;                             // height in pixels 
    private byte[] Reserved = new byte[16];

    int getHeaderSize() { return HeaderSize; }
    byte[] getHeaderName() { return HeaderName; }
    int getMicroSecPerFrame() { return MicroSecPerFrame; }
    int getMaxBytesPerSec() { return MaxBytesPerSec; }
    int getPaddingGranularity() { return PaddingGranularity; }
    int getFlags() { return Flags; }
    int getTotalFrames() { return TotalFrames; }
    int getInitialFrames() { return InitialFrames; }
    int getStreams() { return Streams; }
    int getSuggestedBufferSize() { return SuggestedBufferSize; }
    int getWidth() { return Width; }
    int getHeight() { return Height; }
    byte[] getReserved() { return Reserved; }
    
    void setHeaderSize(int x) { HeaderSize = x; }
    void setMicroSecPerFrame(int x) { MicroSecPerFrame = x; }
    void setMaxBytesPerSec(int x) { MaxBytesPerSec = x; }
    void setPaddingGranularity(int x) { PaddingGranularity = x; }
    void setFlags(int x) { Flags = x; }
    void setTotalFrames(int x) { TotalFrames = x; }
    void setInitialFrames(int x) { InitialFrames = x; }
    void setStreams(int x) { Streams = x; }
    void setSuggestedBufferSize(int x) { SuggestedBufferSize = x; }
    void setWidth(int x) { Width = x; }
    void setHeight(int x) { Height = x; }
    void setReserved() { for (int k=0; k < 16; k++)  Reserved[0] = 0; }
   
    AVIMainHeader()
     { 
       setHeaderSize(DEFAULT_HEADER_SIZE);
       // The flags combine to 0x10|0x800|0x20000 = 0x20810.
       setFlags(AVIF_HASINDEX|AVIF_TRUSTCKTYPE|AVIF_COPYRIGHTED);
       setPaddingGranularity(0);
       setReserved();
     }	

    void writeToStream(SeekableOutputStream sos) throws IOException
    {
     sos.write(HeaderName);   
     RWUtils.writeUnsignedIntLE(sos, HeaderSize);  
     RWUtils.writeUnsignedIntLE(sos, MicroSecPerFrame);  
     RWUtils.writeUnsignedIntLE(sos, MaxBytesPerSec);  
     RWUtils.writeUnsignedIntLE(sos, PaddingGranularity);  
     RWUtils.writeUnsignedIntLE(sos, Flags);  
     RWUtils.writeUnsignedIntLE(sos, TotalFrames);  
     RWUtils.writeUnsignedIntLE(sos, InitialFrames);  
     RWUtils.writeUnsignedIntLE(sos, Streams);  
     RWUtils.writeUnsignedIntLE(sos, SuggestedBufferSize);  
     RWUtils.writeUnsignedIntLE(sos, Width);  
     RWUtils.writeUnsignedIntLE(sos, Height);  
     sos.write(Reserved);     
    }

  }

  /**
   * Stream header chunk: after the tag and size it writes two 4-byte codes, one int, two shorts,
   * eight ints and four shorts, 4+4+4+4+32+8 = 56 bytes, matching DEFAULT_HEADER_SIZE.
   */
  private class AVIStreamHeader
  {
    static final int AVISF_DISABLED = 0x00000001;
	static final int AVISF_VIDEO_PALCHANGES = 0x00010000;

    static final int DEFAULT_HEADER_SIZE = 56; 

    private byte[] HeaderName = { 0x73, 0x74, 0x72, 0x68 };   // strh
    private int HeaderSize = DEFAULT_HEADER_SIZE;             // size of header data

    private byte[] StreamType = new byte[4];     // currently is "vids"  for video data 
    private byte[] Codec = new byte[4];          // current we use uncompressed format set to "0000"
    private int Flags;
    private short Priority;                      // Priority of stream
    private short Language;                      // language of stream 
    private int InitialFrames;                   // initial frames (used interleaving audio data) 
    private int Scale;                           // FrameRate = Rate/Scale
    private int Rate;
    private int Start;                           // Start time of avi stream, default is 0 second 
    private int Length;                          // Length of stream
    private int SuggestedBufferSize;             // size of one frame
    private int Quality;                         // Suggested to set -1  
    private int SampleSize;
    private short Left;
    private short Top;
    private short Right;
    private short Bottom;

    int getHeaderSize() { return HeaderSize; }
    byte[] getHeaderName() { return HeaderName; }
    byte[] getStreamType() { return StreamType; }
    byte[] getCodec() { return Codec; }
    int getFlags() { return Flags; }
    short getPriority() { return Priority; }
    short getLanguage() { return Language; }
    int getInitialFrames() { return InitialFrames; }
    int getScale() { return Scale; }
    int getRate() { return Rate; }
    int getStart() { return Start; }
    int getLength() { return Length; }
    int getSuggestedBufferSize() { return SuggestedBufferSize; }
    int getQuality() { return Quality; }
    int getSampleSize() { return SampleSize; }
    short[] getRcFrame() { 
      short[] rcFrame = new short[4];   // bounding rectangle                     
      rcFrame[0] = Left;
      rcFrame[1] = Top;
      rcFrame[2] = Right;
      rcFrame[3] = Bottom;
      return rcFrame; }
    
    void setHeaderSize(int x) { HeaderSize = x; }
    void setStreamType (byte[] content) { StreamType = content; }
    /**
     * Takes the first four chars, each cut to a byte; a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    void setCodec (String content) 
    { 
     Codec[0] = (byte)content.charAt(0);
     Codec[1] = (byte)content.charAt(1);
     Codec[2] = (byte)content.charAt(2);
     Codec[3] = (byte)content.charAt(3);
    }
    void setFlags(int x) { Flags = x; }
    void setPriority(short x) { Priority = x; }
    void setLanguage(short x) { Language = x; }
    void setInitialFrames(int x) { InitialFrames = x; }
    void setScale(int x) { Scale = x; }
    void setRate(int x) {  Rate = x; }
    void setStart(int x) { Start = x; }
    void setLength(int x) { Length = x; }
    void setSuggestedBufferSize(int x) { SuggestedBufferSize = x; }
    void setQuality(int x) { Quality = x; }
    void setSampleSize(int x) { SampleSize = x; }
    /**
     * The bounding rectangle, stored as left, top, right and bottom.
     */
    void setRcFrame(short f1, short f2, short f3, short f4) {
     Left = f1;
     Top = f2;
     Right = f3;
     Bottom = f4;
    }
   
    AVIStreamHeader()
     { 
       setHeaderSize(DEFAULT_HEADER_SIZE);
       setCodec("0000");
       setFlags(0);
       setPriority((short)0);
       setLanguage((short)0);
       setQuality(-1);  // set as default value in AVI writer	   	

     }	

    void writeToStream(SeekableOutputStream sos) throws IOException
    {
     sos.write(HeaderName);   
     RWUtils.writeUnsignedIntLE(sos, HeaderSize);  
     sos.write(StreamType);   
     sos.write(Codec);   
     RWUtils.writeUnsignedIntLE(sos, Flags);  
     RWUtils.writeUnsignedShortLE(sos, Priority);  
     RWUtils.writeUnsignedShortLE(sos, Language);  
     RWUtils.writeUnsignedIntLE(sos, InitialFrames);  
     RWUtils.writeUnsignedIntLE(sos, Scale);  
     RWUtils.writeUnsignedIntLE(sos, Rate);  
     RWUtils.writeUnsignedIntLE(sos, Start);  
     RWUtils.writeUnsignedIntLE(sos, Length);  
     RWUtils.writeUnsignedIntLE(sos, SuggestedBufferSize);  
     RWUtils.writeUnsignedIntLE(sos, Quality);  
     RWUtils.writeUnsignedIntLE(sos, SampleSize);  
     RWUtils.writeUnsignedShortLE(sos, Left);  
     RWUtils.writeUnsignedShortLE(sos, Top);  
     RWUtils.writeUnsignedShortLE(sos, Right);  
     RWUtils.writeUnsignedShortLE(sos, Bottom);  
    }

  }

  /**
   * Bitmap format chunk: a 40-byte header of nine ints and two shorts, plus, when BitCount is not
   * 24, a palette of 2^BitCount entries of 4 bytes each.
   */
  private class AVIBMStreamFormat
  {
    static final int DEFAULT_HEADER_SIZE = 40; 

    private byte[] HeaderName = { 0x73, 0x74, 0x72, 0x66 };   // strf
    private int HeaderSize = DEFAULT_HEADER_SIZE;  // size of header data

    /**
     * BMHeaderSize stays 40, while HeaderSize grows with the palette.
     */
    private int BMHeaderSize = DEFAULT_HEADER_SIZE;
    private int Width;
    private int Height;
    private short Planes;
    private short BitCount;
    private int Compression;
    private int SizeImage;
    private int XPixsPerMeter;
    private int YPixsPerMeter;
    private int ColorUsed;
    private int ColorImportant;

    int getHeaderSize() { return HeaderSize; }
    byte[] getHeaderName() { return HeaderName; }
    int getBMHeaderSize() { return BMHeaderSize; }
    int getWidth() { return Width; }
    int getHeight() { return Height; }
    short getPlanes() { return Planes; }
    short getBitCount() { return BitCount; }
    int getCompression() { return Compression; }
    int getSizeImage() { return SizeImage; }
    int getXPixsPerMeter() { return XPixsPerMeter; }
    int getYPixsPerMeter() { return YPixsPerMeter; }
    int getColorUsed() { return ColorUsed; }
    int getColorImportant() { return ColorImportant; }
    
    void setHeaderSize(int x) { HeaderSize = x; }
    void setBMHeaderSize(int x) { BMHeaderSize = x; }
    void setWidth(int x) { Width = x; }
    void setHeight(int x) { Height = x; }
    void setPlanes(short x) { Planes = x; }
    /**
     * Must run before getHeaderSize is used in the list sizes; e.g. 8 bits gives 40 + 256*4 =
     * 1064.
     */
    void setBitCount (short x) 
    { 
     BitCount = x;
     
     if (BitCount != 24)
      setHeaderSize(DEFAULT_HEADER_SIZE+(1 << BitCount) * 4);
    }
    void setCompression(int x) { Compression = x; }
    void setSizeImage(int x) {  SizeImage = x; }
    void setXPixsPerMeter(int x) { XPixsPerMeter = x; }
    void setYPixsPerMeter(int x) { YPixsPerMeter = x; }
    void setColorUsed(int x) { ColorUsed = x; }
    void setColorImportant(int x) { ColorImportant = x; }
   
    AVIBMStreamFormat()
     { 
       setHeaderSize(DEFAULT_HEADER_SIZE);
       setBMHeaderSize(DEFAULT_HEADER_SIZE);
       setPlanes((short)1);
       // Compression 0 marks the pixels as uncompressed.
       setCompression(0);
       setXPixsPerMeter(0);
       setYPixsPerMeter(0);
       setColorUsed(0);
       setColorImportant(0);
     }	

    void writeToStream(SeekableOutputStream sos) throws IOException
    {
     sos.write(HeaderName);   
     RWUtils.writeUnsignedIntLE(sos, HeaderSize);  
     RWUtils.writeUnsignedIntLE(sos, BMHeaderSize);  
     RWUtils.writeUnsignedIntLE(sos, Width);  
     RWUtils.writeUnsignedIntLE(sos, Height);  
     RWUtils.writeUnsignedShortLE(sos, Planes);  
     RWUtils.writeUnsignedShortLE(sos, BitCount);  
     RWUtils.writeUnsignedIntLE(sos, Compression);  
     RWUtils.writeUnsignedIntLE(sos, SizeImage);  
     RWUtils.writeUnsignedIntLE(sos, XPixsPerMeter);  
     RWUtils.writeUnsignedIntLE(sos, YPixsPerMeter);  
     RWUtils.writeUnsignedIntLE(sos, ColorUsed);  
     RWUtils.writeUnsignedIntLE(sos, ColorImportant);  

     // The palette follows the header directly, matching the size set in setBitCount.
     if( BitCount != 24)
      writeGrayPaletteTable(sos, (1 << BitCount)); 
    }

    /**
     * Entry i is (i, i, i, 0), so index 200 shows as gray 200; write keeps the low 8 bits of each
     * value.
     */
    private void writeGrayPaletteTable(SeekableOutputStream sos, int n) throws IOException
    {   // write pallette Table as gray value, total n entries, each entry have 4 bytes,
    	// 3 for each byte of the RGB values and the fourth filler byte with 0 as value
     for (int i=0; i< n; i++)
     {
      for (int j=0; j < 3; j++)
       sos.write((byte) i);
      sos.write(0);
     }
    }
  }
  }
