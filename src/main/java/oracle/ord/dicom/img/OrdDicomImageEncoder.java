/*
 * Writes a DICOM file from a template DicomObj, supplied by OrdDicomEncodeParam, plus pixels taken
 * from one RenderedImage, an array of frames, or an already compressed byte stream. Each encode
 * entry point runs the same steps in the same order. It reads image and DICOM settings into
 * fields, rewrites the image-description attributes and the transfer syntax UID, writes the
 * metadata up to the Pixel Data tag, writes the pixel data in the raw, 12-bit packed, RLE or
 * encapsulated JPEG-family layout chosen by the compression code, and then patches the Pixel Data
 * attribute with the offset and length just written. Every later step reads the fields set by the
 * first one, so the steps cannot be reordered. Raw and packed 16-bit samples pass through
 * preprocessBuffer, which inverts, windows, rescales, signs and shifts them to fit the stored bit
 * layout.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.ImageEncoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.JAI;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomIOException;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.CvtOps;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.codec.ImageIOAdapter;
import oracle.ord.media.jai.codec.JP2EncodeParam;
import oracle.ord.media.jai.codec.JPEGHeadEncodeParam;
import oracle.ord.media.jai.codec.JPEGHeader;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Subclasses the JAI codec ImageEncoderImpl so it can be driven as an ImageEncoder. Each encode
 * call fills the instance fields and leaves m_sos replaced or closed, so an instance carries the
 * state of a single encode.
 */
public class OrdDicomImageEncoder extends ImageEncoderImpl {

  /**
   * Transfer syntax UIDs from the DICOM standard. changeDicomObject writes one of them into
   * (0002,0010) according to the compression code: 1 JPEG baseline, 18 lossless JPEG, 19 JPEG-LS,
   * 15 JPEG 2000, 16 RLE, 12 deflate, and 0 or 14 explicit little or big endian.
   */
  private static final String JPEGTSUID = "1.2.840.10008.1.2.4.50";
  private static final String JPEGLOSSLESSTSUID = "1.2.840.10008.1.2.4.70";
  private static final String JPEGLSTSUID = "1.2.840.10008.1.2.4.80";
  private static final String JPEG2000TSUID = "1.2.840.10008.1.2.4.90";
  private static final String EXRAWLITTLEENDIANTSUID = "1.2.840.10008.1.2.1";
  private static final String EXRAWBIGENDIANTSUID = "1.2.840.10008.1.2.2";
  private static final String RLETSUID = "1.2.840.10008.1.2.5";
  private static final String EXDEFLATELETSUID = "1.2.840.10008.1.2.1.99";
  
  private static final int MAX_USHORT_VAL = 65535;
  private static final int MAX_SSHORT_VAL = 32767;
  private static final int MIN_SSHORT_VAL = -32768;
  private static final int MAX_12BIT_VAL = 4095;
  /**
   * Largest stored sample value. It starts at 65535 and setDicomVariables resets it to
   * (1<<bitsStored)-1, which is 4095 for 12 stored bits. preprocessBuffer and the signed
   * conversion scale samples into 0..MAX_VAL.
   */
  private int MAX_VAL = MAX_USHORT_VAL;
  /**
   * Longest run that one RLE header byte can describe. A replicate header of -127 repeats the
   * following byte 128 times, and a literal header of 127 announces 128 bytes.
   */
  private static final int RLE_MAX_CODING_LENGTH = 128;
  private static final int RLE_HEADER_LENGTH = 64;
  private OrdDicomEncodeParam dp = null;
  
  /**
   * Starts as a DicomOutputStream over the caller's seekable stream. writeObjectToStream replaces
   * it with the object's binary data stream, and all pixel writes and seeks after that go to the
   * replacement. Seeking is needed because lengths and offsets are written as placeholders and
   * patched once the data is out.
   */
  private DicomOutputStream m_sos;  
  private DicomObj dcmObject;
  private int imgHeight;
  private int imgWidth;
  private int numComponents;
  private int numBands;
  private int pixelSize;
  /**
   * Both stay -1 until a pixel writer runs. They record where the pixel value begins (after tag,
   * VR and length) and how many bytes follow, and writeFoot copies them into the Pixel Data
   * attribute.
   */
  private long pixelDataPosition = -1;
  private long pixelByteLength = -1;
  private boolean isMultiframe = false;
  private int numberOfFrames = 1;
  private int bitsAllocated = -1;
  private int bitsStored = -1;
  private int highBit = -1;
  /**
   * True only when 12 bits are allocated and the source has 16-bit samples. It routes single
   * images to encodeExRawPacked and makes multi-frame raw encoding fail.
   */
  private boolean isPacked = false;
  /**
   * Window center and width come from the template only when it asks for bracketing.
   * hasBracketValues is set only for a positive width, and setDicomVariables may later overwrite
   * center and width with 127 and 256.
   */
  private boolean hasBracketValues = false;
  private double windowCenter = -1;
  private double windowWidth = -1;
  /**
   * Set only when the template supplies a slope other than 1 or an intercept other than 0.
   * preprocessBuffer then undoes the stored-value mapping.
   */
  private boolean hasMappingValues = false;
  private double mappingSlope = 1;
  private double mappingIntercept = 0;
  /**
   * isOB picks OB over OW as the Pixel Data VR in writeFoot. writePixelDataTag sets it for 8-bit
   * samples and for every encapsulated layout.
   */
  private boolean isOB = false;
  private boolean isPixelEncapsulated = false;
  private boolean isMonochrome1 = false;
  private int pixelRepresentation = 0;
  private boolean isBracketValueChanged = false;
  private int interpretation = -1;
  private int compressionCodec = -1;
  private boolean isSourceImageIndexColorModel = false;
  private static LazyLogger s_logger =
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.img." +
                                           "OrdDicomImageEncoder"));
  /**
   *
   * @param output   The java.io.OutputStream for the encoded image data.
   * @param param    An ImageEncodeParam object providing encoding
   *                 parameters on the stream.
   */
  public OrdDicomImageEncoder(OutputStream output, ImageEncodeParam param) {
    // The casts require param to be an OrdDicomEncodeParam and output a SeekableOutputStream, and
    // any other type fails with ClassCastException. The template DicomObj is taken once here and
    // changed in place by the encode methods.
    super(output, param);
    dp=(OrdDicomEncodeParam) param;
    m_sos = new DicomOutputStream((SeekableOutputStream)output);
    dcmObject = dp.getDicomObject();
    try{
    	// Little endian is set before any attribute is written. A failure is reported as
    	// RuntimeImgException code 599 instead of the checked DicomIOException.
    	m_sos.setByteOrder(0); //little endian as default
    }
    catch(DicomIOException ex){
    	s_logger.log(Level.CONFIG,"Error when setting dicom output stream byte order",ex);
    	throw new RuntimeImgException("Error when setting dicom output stream byte order",599);
    }
  }

  /**
   *
   * @param image    The frames to encode.
   * @exception java.io.IOException if an I/O error occurs.
   */
  public void encode(RenderedImage[] image) throws IOException {
    s_logger.fine("start encoding multi-frame DICOM image");
    // This must be set before changeDicomObject, which otherwise forces Number of Frames to 1, and
    // before the offset-table writers check it. Sizes, band count and pixel size are read from the
    // first frame only, and every frame is then written with that layout.
    isMultiframe = true;
    setEncodeVariables(image[0]);
    changeDicomObject();
    writeObjectToStream();
    writePixelData(image);
    writeFoot();
    m_sos.close();
  }
  
  /**
  *
  * @param image    A RenderedImage to encode.
  * @exception java.io.IOException if an I/O error occurs.
  */  
  @Override
  public void encode(RenderedImage image) throws IOException {
    s_logger.fine("start encoding DICOM image");

    // isMultiframe stays false here, so a multi-frame template gets Number of Frames set to 1 and
    // the encapsulated writers produce an empty offset table.
    setEncodeVariables(image);
    changeDicomObject();
    writeObjectToStream();
    writePixelData(image);
    writeFoot();
    m_sos.close();

  }
  
  /**
  *
  * @param imageStream    The encoded, byte-oriented stream.
  * @exception java.io.IOException if an I/O error occurs.
  */
  public void encode(SeekableStream imageStream) throws IOException{
  	// Only compression code 1 reads a JPEG header and rewrites the image attributes. For other
  	// codes the template attributes are written unchanged, and writePixelData copies bytes only
  	// for codes 1 and 17.
  	setEncodeVariables(imageStream);
  	if (dp.getCompression()==1){
  		s_logger.fine("start encoding JPEG-encoded DICOM image from a JPEG stream");
  		changeDicomObject();
  	}
  	else{
  		s_logger.fine("start encoding MPEG-encoded DICOM image from a MPEG stream");
  	}
  	writeObjectToStream();
  	writePixelData(imageStream);
  	writeFoot();
  }

  private void setEncodeVariables(RenderedImage image) throws IOException {
    setImageVariables(image);
    setDicomVariables();
  }

  private void setImageVariables(RenderedImage image) throws IOException {
    imgHeight = image.getHeight();
    imgWidth = image.getWidth();
    numBands = image.getSampleModel ().getNumBands ();
    numComponents = image.getColorModel().getNumComponents();
    // Bits per band, for example a 24-bit RGB color model over three bands gives 8, and a 16-bit
    // grey model over one band gives 16. Later checks and the OB/OW choice depend on this value.
    pixelSize = image.getColorModel ().getPixelSize ()/numBands;
    if (image.getColorModel() instanceof IndexColorModel){
    	// Palette images are later expanded through the color model's red, green and blue tables,
    	// so any other color space type is rejected with code 581.
    	if (image.getColorModel().getColorSpace().getType()!=ColorSpace.TYPE_RGB)  throw new RuntimeImgException("not handled ColorSpace type for ColorModel",581);
    	isSourceImageIndexColorModel = true;
    
    }
  }
  
  private void setEncodeVariables(SeekableStream imageStream) throws IOException{
  	setStreamVariables(imageStream);
  	setDicomVariables();
  }
  
  private void setStreamVariables(SeekableStream imageStream) throws IOException{
  	// Rewinds so the header is parsed from the first byte. The same stream is copied again from
  	// its current position by encodeCompressedData, which runs after this.
  	imageStream.seek(0);
  	if (dp.getCompression()==1){   
  		JPEGHeader jpgHead = new JPEGHeader();
  		jpgHead.readHeader(imageStream,"jpeg");
  		imgHeight = jpgHead.getImageHeight();
  		imgWidth = jpgHead.getImageWidth();
  		numComponents = jpgHead.getNumComponents();
  		// For codes other than 1 the dimensions and component count keep their earlier values,
  		// because no header is read.
  		numBands = numComponents;
  	}
  	// Stream input is always written as encapsulated 8-bit data, so writePixelDataTag emits OB
  	// with an undefined length.
  	isPixelEncapsulated = true;
  	pixelSize = 8;
  }

  /**
   * This must run after setImageVariables or setStreamVariables, because its checks read
   * pixelSize. It loads bit layout, frame count, interpretation and codec from the template,
   * adjusts them to the source sample size, and throws DICOM_OUTPUT_BITS_ERROR on layouts the
   * writers cannot produce.
   */
  private void setDicomVariables() throws IOException {
    bitsAllocated = dcmObject.getBitsAllocated();
    bitsStored = dcmObject.getBitsStored();
    highBit = dcmObject.getHighBit();
    numberOfFrames = dcmObject.getNumberOfFrames();
    interpretation = dcmObject.getPhotometricInterpretation();
    compressionCodec = dcmObject.getCompressionCodec();
    // Only template value 2001 selects the signed path (pixelRepresentation 1) in preprocessBuffer
    // and the Pixel Representation attribute. Any other value keeps 0.
    if (dcmObject.getPixelRepresentation() == 2001) pixelRepresentation = 1;
    
    // Codec 3202 forces endian code 1, which makes changeDicomObject choose the big-endian UID for
    // raw output and makes writeExRawSingleFrameShort emit the high byte first.
    if (compressionCodec == 3202) dp.setEndian(1);
    
    s_logger.fine(new Lazy<String>(){
    	public String force(){
    		return ("the frame number is " + numberOfFrames);
    	}
    });
    s_logger.fine(new Lazy<String>(){
    	public String force(){
    		return ("the bitsStored is " + bitsStored);
    	}
    });
    s_logger.fine(new Lazy<String>(){
    	public String force(){
    		return ("the bitsAllocated is " + bitsAllocated);
    	}
    });
    s_logger.fine(new Lazy<String>(){
    	public String force(){
    		return ("the highBit is " + highBit);
    	}
    });

    s_logger.fine(new Lazy<String>(){
    	public String force(){
    		return ("the samplesPerPixel is " + numComponents);
    	}
    });
    s_logger.fine(new Lazy<String>(){
    	public String force(){
    		return ("the endian type is " + dp.getEndian());
    	}
    });
    // Interpretation 1 turns on inversion of every sample in changeMonochrome1 and
    // preprocessImage, and the mirrored min/max in preprocessBuffer.
    if (interpretation == 1) isMonochrome1 = true;

    // If the destination type is YBR_FULL or YBR_FULL_422,
    // but its compression is not of JPEG, then automatically
    // set it to a RGB format.
    if ((interpretation == 8 ||
         interpretation == 9) &&
        !OrdDicomImage.isJPEGCompressed(compressionCodec))
    {
        s_logger.warning("YBR_FULL or YBR_FULL_422 is " +
                          "not supported for non-JPEG encoded DICOM");
        interpretation = 4;
    }
    
    // If the destination type is YBR_ICT or YBR_RCT, but its compression
    // is not JPEG2000, then automatically set it to a RGB format.
    if ((interpretation == 11 ||
         interpretation == 12) &&
        !OrdDicomImage.isJPEG2000Compressed (compressionCodec))
    {
        s_logger.warning("YBR_ICT or YBR_RCT is " +
                          "not supported for non-JPEG2000 encoded DICOM");
        interpretation = 4;
    }

    // Any failure while reading the window, including unchecked ones, just disables bracketing
    // instead of stopping the encode.
    if(this.dcmObject.bracketPixelValues()){
    	try{
    		windowCenter = this.dcmObject.getWindowCenter();
    		windowWidth = this.dcmObject.getWindowWidth();
    		hasBracketValues = (windowWidth>0? true:false);
    	}
    	catch(Throwable wdce){
    		s_logger.warning("Bracket values not exist");
    		hasBracketValues = false;
    	}
    }
    if(this.dcmObject.mapStoredValues()){
    	try{
    		mappingSlope = this.dcmObject.getStoredValueMappingSlope();
    		mappingIntercept = this.dcmObject.getStoredValueMappingIntercept();
    		// An identity mapping (slope 1, intercept 0) leaves hasMappingValues false, so
    		// preprocessBuffer falls through to plain rescaling.
    		if (mappingSlope != 1 || mappingIntercept !=0) hasMappingValues = true;
    	}
    	catch(Throwable vic){
    		s_logger.warning("Mapping values not exist");
    		hasMappingValues = false;
    	}
    }
    s_logger.finest(new Lazy<String>(){
    	public String force(){
    		return ("windowCenter = " + windowCenter);
    	}
    });
    s_logger.finest(new Lazy<String>(){
    	public String force(){
    		return ("windowWidth = " + windowWidth);
    	}
    });
    s_logger.finest(new Lazy<String>(){
    	public String force(){
    		return ("mappingIntercept = " + mappingIntercept);
    	}
    });
    s_logger.finest(new Lazy<String>(){
    	public String force(){
    		return ("mappingSlope = " + mappingSlope);
    	}
    });

    // sanity check
    if (pixelSize==8 && bitsAllocated<8) {
    	s_logger.finest("bitsAllocated should be 8 for sampelSize=8");
    	throw new RuntimeImgException("bitsAllocated should be 8 for sampelSize=8",ImgException.DICOM_OUTPUT_BITS_ERROR);
    }
    if (pixelSize==16 && bitsAllocated!=16 && bitsAllocated !=12 && !OrdDicomImage.isJPEGCompressed(compressionCodec)){
    	s_logger.finest("bitsAllocated should be 16 or 12 for sampleSize=16");
    	throw new RuntimeImgException("bitsAllocated should be 16 or 12 for sampleSize=16",ImgException.DICOM_OUTPUT_BITS_ERROR);
    }
    if (bitsAllocated == 8){
    	if (bitsStored !=8 ||highBit!=7){
    		s_logger.finest("bitsStored should be 8 and highBit should be 7 for bitsAllocated=8");
    		throw new RuntimeImgException("bitsStored should be 8 and highBit should be 7 for bitsAllocated=8",ImgException.DICOM_OUTPUT_BITS_ERROR);
    	}
    }
    else if(bitsAllocated == 16){
    	// For 16 allocated bits, stored bits must fit under the high bit. For example, 12 stored
    	// with high bit 10 fails because 12 > 11, while 12 with high bit 11 or 15 passes.
    	if(bitsStored>16 || highBit>15 || bitsStored>highBit+1){
    		s_logger.finest("bitsStored or highBit error for bitsAllocated=16");
    		throw new RuntimeImgException("bitsStored or highBit error for bitsAllocated=16",ImgException.DICOM_OUTPUT_BITS_ERROR);
    	}
    	// An 8-bit source or JPEG output shrinks the layout to the pixel size. For example,
    	// 16/12/11 with 8-bit samples becomes 8/8/7. When stored bits were not 8, the window is
    	// reset to 127/256, the mapping to identity and the representation to unsigned. The window
    	// values matter only if hasBracketValues was already set.
    	if (pixelSize==8 || dp.getCompression()==1){
    		if (bitsStored != 8){
    			windowCenter = 127;
    			windowWidth = 256;
    			mappingSlope = 1;
    			mappingIntercept = 0;
    			pixelRepresentation = 0;
    		}
    		bitsAllocated = pixelSize;
    		bitsStored = pixelSize;
    		highBit = pixelSize - 1;
    		isBracketValueChanged = true;
    	}
    }
    else if (bitsAllocated == 12){
    	if (bitsStored != 12 || highBit != 11){
    		s_logger.finest("bitsStored should be 12 and highBit should be 11 for bitsAllocated=12");
    		throw new RuntimeImgException("bitsStored should be 12 and highBit should be 11 for bitsAllocated=12",ImgException.DICOM_OUTPUT_BITS_ERROR);
    	}
    	
    	// 12 allocated bits with an 8-bit source collapse to 8/8/7 like the 16-bit case. With a
    	// 16-bit source they take the packed path, and endian code 0 is forced because
    	// encodeExRawPacked accepts no other.
    	if (pixelSize==8){
    		bitsAllocated = pixelSize;
    		bitsStored = pixelSize;
    		highBit = pixelSize - 1;
    		isBracketValueChanged = true;
    		windowCenter = 127;
    	    windowWidth = 256;
    	    mappingSlope = 1;
    	    mappingIntercept = 0;
    	    pixelRepresentation = 0;
    	}
    	else{
    		isPacked = true;
    		dp.setEndian(0);
    	}
    }
    else 
    	throw new RuntimeImgException("bitsAllocated="+ bitsAllocated +" not supported",ImgException.DICOM_OUTPUT_BITS_ERROR);
    // Computed after every adjustment above, so it reflects the final stored bits. For example, 12
    // gives 4095 and 8 gives 255.
    MAX_VAL = (1<<bitsStored)-1;
    s_logger.finest(new Lazy<String>(){
    	public String force(){
    		return ("MAX_VAL = " + MAX_VAL);
    	}
    });
  }

  /**
   * Builds a standard-dictionary attribute for the given group and element, holding the value as
   * decimal text (512 becomes "512"), and hands it to addUnique with true. A DicomException
   * becomes RuntimeImgException code 599.
   */
  private void setObjAttrVal(int g_num, int e_num, int attrVal){
  	try{
  		s_logger.finest(new Lazy<String>(){
  			public String force(){
  				return "update metadata:" 
  				+ String.format("%4X",g_num)
  				+ ":"
  				+ String.format("%4X",e_num)
  				+ ":" + attrVal;
  			}
  		});

  		DicomAttrTag attrTag = DicomAttrTagFactory.createDicomAttrTag(g_num,e_num,"DICOM");
  		DicomAttrValue attrVal_obj = new DicomAttrValue(attrTag);
  		attrVal_obj.addChild(Integer.toString(attrVal));
  		dcmObject.addUnique(attrVal_obj,true);
  	}
  	catch(DicomException ex){
  		s_logger.log(Level.CONFIG,"Error when setting dicom attributes",ex);
  		throw new RuntimeImgException("Error when setting dicom attributes",599);
  	}
  }
  
  /**
   * Same as the int overload, but the string is stored as given. It is used for the photometric
   * text, the frame count and transfer syntax UIDs.
   */
  private void setObjAttrVal(int g_num, int e_num, String attrVal){
  	try{
  		s_logger.finest(new Lazy<String>(){
  			public String force(){
  				return "update metadata:" 
  				+ String.format("%4X",g_num)
  				+ ":"
  				+ String.format("%4X",e_num)
  				+ ":" + attrVal;
  			}
  		});

  		DicomAttrTag attrTag = DicomAttrTagFactory.createDicomAttrTag(g_num,e_num,"DICOM");
  		DicomAttrValue attrVal_obj = new DicomAttrValue(attrTag);
  		attrVal_obj.addChild(attrVal);
  		dcmObject.addUnique(attrVal_obj,true);
  	}
  	catch(DicomException ex){
  		s_logger.log(Level.CONFIG,"Error when setting dicom attributes",ex);
  		throw new RuntimeImgException("Error when setting dicom attributes",599);
  	}
  }
  

  /**
   * Rewrites the image-description attributes: Samples per Pixel, Photometric Interpretation,
   * Planar Configuration, Number of Frames, Rows, Columns, Bits Allocated/Stored, High Bit, Pixel
   * Representation, and the Transfer Syntax UID. It must run before writeObjectToStream so the
   * written header matches the pixels that follow.
   */
  private void changeDicomObject(){
  	setObjAttrVal(0x0028,0x0002,numComponents);
  	// Palette sources are declared RGB because the raw, RLE and JPEG 2000 writers expand each
  	// index into three color bytes.
  	if (this.isSourceImageIndexColorModel)  {
  		setObjAttrVal(0x0028,0x0004,"RGB");
  	}
  	else if (numComponents ==3){
  		if (interpretation == 8 ||
  				interpretation == 9 ||
  				interpretation == 12 ||
  				interpretation == 11){
  			// YBR_FULL-type interpretations 8 and 9 are kept only for JPEG output (code 1), and 11
  			// and 12 only for JPEG 2000 (code 15). Every other three-component case is labelled
  			// RGB.
  			if ((interpretation == 8 ||
  					interpretation == 9)
  					&& dp.getCompression() != 1){    // change to RGB
				setObjAttrVal(0x0028,0x0004,"RGB");
			}
			if ((interpretation == 12 ||
					interpretation == 11)
					&& dp.getCompression() != 15){   // change to RGB
				setObjAttrVal(0x0028,0x0004,"RGB");
			}
  		}
  		else
  			setObjAttrVal(0x0028,0x0004,"RGB");
  		// A template planar configuration of 1001 is rewritten to 0, because the raw writers emit
  		// each row's samples pixel by pixel, in the order getDataElements returns them.
  		if (dcmObject.getPlanarConfiguration() ==1001)
  			setObjAttrVal(0x0028,0x0006,0);
  	}
  	// A single image taken from a multi-frame template would otherwise keep the template's frame
  	// count.
  	if (numberOfFrames>1 && !isMultiframe)
  		setObjAttrVal(0x0028,0x0008,"1");
  	setObjAttrVal(0x0028,0x0010,imgHeight);
  	setObjAttrVal(0x0028,0x0011,imgWidth);
  	switch (dp.getCompression()){
  	case 0:
  	case 12:
  	case 14:
  		setObjAttrVal(0x0028,0x0100,bitsAllocated);
  		setObjAttrVal(0x0028,0x0101,bitsStored);
  		setObjAttrVal(0x0028,0x0102,highBit);
  		setObjAttrVal(0x0028,0x0103,pixelRepresentation);   
  		// The deflate level is set on the current m_sos, which writeObjectToStream uses next for
  		// the metadata.
  		if (dp.getCompression()==12){
  			setObjAttrVal(0x0002,0x0010,EXDEFLATELETSUID);
  			m_sos.setDeflateLevel(dp.getDeflateLevel());
  			s_logger.fine("Output Dicom compression is DEFLATE");
  			s_logger.fine(new Lazy<String>(){
					public String force(){
						return ("Deflate level is " + m_sos.getDeflateLevel());
					}
				});
  		}
  		else{
  			s_logger.fine("Output Dicom compression is RAW");
  			// Endian codes other than 0 or 1 write no transfer syntax UID, leaving the template's
  			// value in place.
  			switch(dp.getEndian()){
  				case 0:
  					setObjAttrVal(0x0002,0x0010,EXRAWLITTLEENDIANTSUID);
  					break;
  				case 1:
  					setObjAttrVal(0x0002,0x0010,EXRAWBIGENDIANTSUID);
  					break;
  			}
  		}
  		break;
  	case 1:
  		s_logger.fine("Output Dicom compression is JPEG");
  		// JPEG output is always declared as 8/8/7, whatever the bit fields hold, matching the
  		// 8-bit JPEG stream.
  		setObjAttrVal(0x0028,0x0100,8);
  		setObjAttrVal(0x0028,0x0101,8);
  		setObjAttrVal(0x0028,0x0102,7);
  		setObjAttrVal(0x0002,0x0010,JPEGTSUID);
  		setObjAttrVal(0x0028,0x0103,pixelRepresentation);
  		isPixelEncapsulated = true;
  		break;
  	case 15:
  		s_logger.fine("Output Dicom compression is JPEG2000");
  		setObjAttrVal(0x0028,0x0100,bitsAllocated);
  		setObjAttrVal(0x0028,0x0101,bitsStored);
  		setObjAttrVal(0x0028,0x0102,highBit);
  		setObjAttrVal(0x0002,0x0010,JPEG2000TSUID);
  		setObjAttrVal(0x0028,0x0103,pixelRepresentation);
  		isPixelEncapsulated = true;
  		break;
  	case 16:
  		s_logger.fine("Output Dicom compression is RLE");
  		setObjAttrVal(0x0028,0x0100,bitsAllocated);
  		setObjAttrVal(0x0028,0x0101,bitsStored);
  		setObjAttrVal(0x0028,0x0102,highBit);
  		setObjAttrVal(0x0002,0x0010,RLETSUID);
  		setObjAttrVal(0x0028,0x0103,pixelRepresentation);
  		isPixelEncapsulated = true;
  		break;
  	case 19:
  		s_logger.fine("Output Dicom compression is JPEGLS");
  		setObjAttrVal(0x0028,0x0100,bitsAllocated);
  		setObjAttrVal(0x0028,0x0101,bitsStored);
  		setObjAttrVal(0x0028,0x0102,highBit);
  		setObjAttrVal(0x0002,0x0010,JPEGLSTSUID);
  		setObjAttrVal(0x0028,0x0103,pixelRepresentation);
  		isPixelEncapsulated = true;
  		break;
  	case 18:
  		s_logger.fine("Output Dicom compression is JPEGLOSSLESS");
  		setObjAttrVal(0x0028,0x0100,bitsAllocated);
  		setObjAttrVal(0x0028,0x0101,bitsStored);
  		setObjAttrVal(0x0028,0x0102,highBit);
  		setObjAttrVal(0x0002,0x0010,JPEGLOSSLESSTSUID);
  		setObjAttrVal(0x0028,0x0103,pixelRepresentation);
  		isPixelEncapsulated = true;
  		break;
  	default:
  		// Unknown codes fail here with code 583. On the RenderedImage paths this comes before
  		// writePixelData, so its do-nothing defaults are not reached for such codes.
  		throw new RuntimeImgException("unsupported compression of DICOM"+ dp.getCompression(),583);
  	}
  }
  
  private void writeObjectToStream(){
  	try{
  		// Writes every attribute that comes before Pixel Data. The stream then switches to the
  		// object's binary data stream, and all pixel bytes and later seeks go there.
  		dcmObject.write(m_sos,DicomAttrTag.PIXEL_DATA);
  		this.m_sos = dcmObject.getBinaryDataOutputStream();
  	}
  	catch(DicomRuntimeException dre){
		// Runtime DICOM errors pass through unchanged. Any other failure is logged and wrapped as
		// RuntimeImgException code 599.
		throw dre;
	}
  	catch(Exception ex){
  		s_logger.log(Level.CONFIG,"Error when writing dicom metadata",ex);
  		throw new RuntimeImgException("Error when writing dicom metadata",599);
  	}
  }
  
  private void writePixelData(RenderedImage[] image) throws IOException{
  	switch (dp.getCompression()){
  	case 0:
  	case 12:
  	case 14:
  		// 12-bit packed data has no multi-frame writer, so such a request fails with code 581
  		// before any pixel bytes are written.
  		if (!isPacked)
			encodeExRaw(image);
  		else
  			throw new RuntimeImgException("packed multiframe encoding is not supported",581);
		break;
  	case 1:
  	case 18:
  	case 19:
  		encodeJPEG(image);
  		break;
  	case 15:
  		encodeJPEG2000(image);
		break;
  	case 16:
  		encodeRLE(image);
  		break;
  	default:
  		break;
 }
  }
  
  /**
   * Dispatches by compression code. Codes 0, 12 and 14 share the native layout (deflate is assumed
   * to be applied by the stream), 1, 18 and 19 go through the JPEG writer, 15 through JPEG 2000
   * and 16 through RLE.
   */
  private void writePixelData(RenderedImage image) throws IOException{
  	switch (dp.getCompression()){
  	case 0:
  	case 12:
  	case 14:
		if (!isPacked)
			encodeExRaw(image);
		else
			encodeExRawPacked(image);
		break;
  	case 1:
  	case 18:
  	case 19:
  		encodeJPEG(image);
  		break;
  	case 15:
  		encodeJPEG2000(image);
		break;
  	case 16:
  		encodeRLE(image);
  		break;
  	default:
  		break;
  	}
  }
  
  /**
   * Only codes 1 and 17 copy the stream. For any other code no pixel element is written, and
   * writeFoot still records the -1 position and length.
   */
  private void writePixelData(SeekableStream imageStream) throws IOException{
  	switch (dp.getCompression()){
  	case 1:
  	case 17:
  		encodeCompressedData(imageStream);
  		break;
  	default:
  		break;
  	}
  	
  	
  }
  
  /**
   * Must run after writePixelData, because it reads the offset, length and VR choice left by the
   * writer. It re-registers the Pixel Data attribute with them, marks big-endian order for endian
   * code 1, and calls removeSignature after the object has been changed.
   */
  private void writeFoot(){
  	DicomAttrValue pixel_attr = dcmObject.getAttrValue(DicomAttrTag.PIXEL_DATA,false);
  	if (isOB) 
  		pixel_attr.setVR("OB");
  	else
  		pixel_attr.setVR("OW");
  	pixel_attr.setByteOffsetIn(pixelDataPosition);
  	pixel_attr.setByteLengthIn(pixelByteLength);
  	if (dp.getEndian() == 1) pixel_attr.setByteOrderIn(false);
  	dcmObject.addUnique(pixel_attr,true);
  	dcmObject.removeSignature();
  }

  private void writePixelDataTag() throws IOException {
    
    // Writes the tag group then element, a two-character VR and two reserved bytes, which is the
    // explicit-VR form followed by a 4-byte length. Raw callers write that length themselves.
    m_sos.writeUnsignedShort(0x7fe0);
    m_sos.writeUnsignedShort(0x0010);

    switch (pixelSize) {
      case 8:
        m_sos.writeString("OB");
        isOB = true;
        break;
      case 16:
        m_sos.writeString("OW");
        break;
      default:
        throw new RuntimeImgException("pixelSize "+pixelSize+" not supported!Only Support 8 or 16",581);
    }
    m_sos.writeUnsignedShort(0); // reserved
    // Encapsulated data uses an undefined length (all bits set) closed later by a sequence
    // delimiter, and is always typed OB even when the samples are 16-bit.
    if (isPixelEncapsulated){
    	m_sos.writeUnsignedInt(0xffffffff);
    	isOB=true;
    }
  }


  /**
   * Packs single-frame 16-bit grey samples as 12-bit values, two samples in three bytes,
   * little-endian only. The element length is unknown in advance, so a placeholder is written
   * first and patched at the end.
   */
  private void encodeExRawPacked(RenderedImage image) throws IOException{
  	if (!(bitsAllocated == 12 && bitsStored == 12 && highBit == 11)) throw new RuntimeImgException("bitsAllocated and bitsStored should be 12" +
				"and highbit should be 11 for 12bit packed Dicom image"
				,ImgException.DICOM_OUTPUT_BITS_ERROR);
  	writePixelDataTag();
  	// add space for pixel data length
  	long headerPosition = m_sos.getFilePointer();
  	m_sos.writeUnsignedInt(0xffffffff);  // will correct it later
  	pixelDataPosition = m_sos.getFilePointer();

  	double minVal, maxVal;
  	byte[] outArray = null;
  	short[] inArray = null;

  	if (image.getSampleModel().getDataType() == DataBuffer.TYPE_USHORT){ // grey scale image
  		if (numBands !=1) throw new RuntimeImgException("Only one band supported for 16bit image",581);
  		minVal = 0;
  		maxVal = MAX_USHORT_VAL;
  		// Unmasked sources are rescaled from their real minimum and maximum. Masked sources keep
  		// the fixed 0..65535 range.
  		if (!dp.isSourceImageMasked()){
  			minVal = getPixelExtreama(image,0);
  			maxVal = getPixelExtreama(image,1);
  		}
  		final double maxValFinal=maxVal,minValFinal=minVal;
  		s_logger.finest(new Lazy<String>(){
  			public String force(){
  				return ("maxVal = " + maxValFinal);
  			}
  		});
  		s_logger.finest(new Lazy<String>(){
  			public String force(){
  				return ("minVal = " + minValFinal);
  			}
  		});
  		if (dp.getEndian() == 0){
  			// two rows at a time: two 12-bit samples are packed into three bytes
  			for (int j=0;j<imgHeight-1; j=j+2){
  				Rectangle tmpRect = new Rectangle(0,j,imgWidth,2);
  				inArray = (short[])image.getData(tmpRect).getDataElements(0,j,imgWidth,2,null);
  				if (j==0) outArray = new byte[inArray.length*3/2];
  				int cp = 0;
  				preprocessBuffer(inArray,maxVal,minVal);
  				for (int i=0;i<inArray.length;i=i+2){
  					// Packing example: samples 0xABC and 0x123 give bytes 0xBC, 0x3A and 0x12. The
  					// first byte is the low byte of the first sample, the middle byte puts its top
  					// nibble low and the second sample's low nibble high, and the last byte holds
  					// the top 8 bits of the second sample.
  					int tmpInt1 = inArray[i]&0xFFF, tmpInt2 = inArray[i+1]&0xFFF;
					outArray[cp++] = (byte)(tmpInt1 & 0xFF);
					outArray[cp++] = (byte)((tmpInt1>>8 & 0x0F) | (tmpInt2<<4 & 0xF0));
					outArray[cp++] = (byte)(tmpInt2>>4 & 0xFF);
  				}
  				m_sos.write(outArray,0,outArray.length);
  			}
  			// An odd height leaves one row that the pair loop skipped. It is packed alone, and a
  			// leftover single sample at the end is written as its low byte followed by a byte with
  			// its top four bits.
  			if ((imgHeight & 1) == 1){ // odd
  				Rectangle tmpRect = new Rectangle(0,imgHeight-1,imgWidth,1);
  				final short[] tempShort = (short[])image.getData(tmpRect).getDataElements(0,imgHeight-1,imgWidth,1,null);
  				byte[] tempBuf=null;
  				if ((tempShort.length & 1) == 1){
  					tempBuf = new byte[tempShort.length*3/2+2];
  				}
  				else{
  					tempBuf = new byte[tempShort.length*3/2];
  				}
  				s_logger.finest(new Lazy<String>(){
  					public String force(){
  						return "the array length is "+tempShort.length;
  					}
  				});
  				int cp = 0;
  				preprocessBuffer(tempShort,maxVal,minVal);
  				final byte[] tempBufFinal = tempBuf;
  				s_logger.finest(new Lazy<String>(){
  					public String force(){
  						return "the packed length is "+tempBufFinal.length;
  					}
  				});
  				for (int i=0;i<tempShort.length-1; i=i+2){
  					int tmpInt1 = tempShort[i]&0xFFF, tmpInt2 = tempShort[i+1]&0xFFF;
  					tempBuf[cp++] = (byte)(tmpInt1 & 0xFF);
  					tempBuf[cp++] = (byte)((tmpInt1>>8 & 0x0F) | (tmpInt2<<4 & 0xF0));
  					tempBuf[cp++] = (byte)(tmpInt2>>4 & 0xFF);
  				}
  				if ((tempShort.length & 1)==1){ // odd length
  					int tmpInt1 = tempShort[tempShort.length-1]&0xFFF;
  					tempBuf[cp++] = (byte)(tmpInt1 & 0xFF);
  					tempBuf[cp++] = (byte)(tmpInt1>>8 &0x0F);
  				}
  				m_sos.write(tempBuf,0,tempBuf.length);

  			}
  			// now write length of data
  			long pos = m_sos.getFilePointer();
  			// The length counts everything after the 4-byte placeholder. An odd count gets a 0xff
  			// pad so the element stays even, then the placeholder is patched and the pointer
  			// returns to the end.
  			int length = (int)(pos - headerPosition - 4);   // (length-4 bytes) for the data length
  			if ((length&1)==1){ 
  				// odd
  				m_sos.write(0xff);   // must be even number of pixel data
  				length++;
  				pos++;
  			}
  			m_sos.seek(headerPosition);
  			m_sos.writeInt(length);
  			m_sos.seek(pos);
  			pixelByteLength = length;
  			inArray = null;
  			outArray = null;

  		}
  		else throw new RuntimeImgException("Endian type error!",720);

  	}

  	else 
  		throw new RuntimeImgException("DataBuffer Type not supported",581);
  }
  
  /**
   * Writes 8-bit rows as they are, inverted for interpretation 1, or expands palette indices to
   * interleaved R,G,B. No windowing or rescaling is applied to byte data.
   */
  private void writeExRawSingleFrameByte(RenderedImage image) throws IOException{
  	byte[] outArray=null;
  	byte[] inArray=null;
  	
  	final int length = 3;
  	if (isSourceImageIndexColorModel){
  		outArray = new byte[imgWidth*3];
   		ColorModel cm = image.getColorModel();
  		for (int j=0;j<imgHeight; j++){
  			Rectangle tmpRect = new Rectangle(0,j,imgWidth,1);
  			inArray = (byte[])image.getData(tmpRect).getDataElements(0,j,imgWidth,1,null);
  			for(int k=0;k<imgWidth;k++){
  				// The byte is masked to an unsigned index before the lookup, so a stored -56 is
  				// looked up as palette entry 200.
  				int rgbaValue = inArray[k]&0x00FF;
  				outArray[k*length+0] = (byte)(cm.getRed(rgbaValue)&0x00FF);
  				outArray[k*length+1] = (byte)(cm.getGreen(rgbaValue)&0x00FF);
  				outArray[k*length+2] = (byte)(cm.getBlue(rgbaValue)&0x00FF);
  			}
  			m_sos.write(outArray,0,outArray.length);
  		}
  	}
  	else{
  		for (int j=0;j<imgHeight; j++){
  			Rectangle tmpRect = new Rectangle(0,j,imgWidth,1);
  			inArray = (byte[])image.getData(tmpRect).getDataElements(0,j,imgWidth,1,null);
  			changeMonochrome1(inArray);
  			m_sos.write(inArray,0,inArray.length);
  		}
  	}
  	outArray=null;
  	inArray=null;	
  }
  
  /**
   * Writes one frame of 16-bit samples row by row after preprocessBuffer. Endian code 0 puts the
   * low byte first and 1 the high byte first, so 0x1234 becomes 34 12 or 12 34. Any other code
   * fails with 720.
   */
  private void writeExRawSingleFrameShort(RenderedImage image, double maxVal, double minVal) throws IOException{
  	byte[] outArray=null;
  	short[] inArray=null;
  	
  	if (dp.getEndian() == 0){
  		for (int j=0;j<imgHeight; j++){
  			Rectangle tmpRect = new Rectangle(0,j,imgWidth,1);
  			inArray = (short[])image.getData(tmpRect).getDataElements(0,j,imgWidth,1,null);
  			if (j==0) outArray = new byte[inArray.length*2];
  			preprocessBuffer(inArray,maxVal,minVal);
  			for (int i=0;i<inArray.length;i++){
  				outArray[i*2] = (byte)(inArray[i]&0x00FF);
  				outArray[i*2+1] = (byte)((inArray[i]>>8)&0x00FF);
  			}
  			m_sos.write(outArray,0,outArray.length);
  		}
  	}
  	else if(dp.getEndian() == 1){
  		for (int j=0;j<imgHeight; j++){
  			Rectangle tmpRect = new Rectangle(0,j,imgWidth,1);
  			inArray = (short[])image.getData(tmpRect).getDataElements(0,j,imgWidth,1,null);
  			if (j==0) outArray = new byte[inArray.length*2];
  			preprocessBuffer(inArray,maxVal,minVal);
  			for (int i=0;i<inArray.length;i++){
  				outArray[i*2+1] = (byte)(inArray[i]&0x00FF);
  				outArray[i*2] = (byte)((inArray[i]>>8)&0x00FF);
  			}
  			m_sos.write(outArray,0,outArray.length);
  		}
  		
  	}
  	else 
  		throw new RuntimeImgException("Endian type error!",720);
  	outArray=null;
  	inArray=null;
  	
  }
  
  /**
   * The element length is computed before any frame is written, as the total for all frames. For
   * example, two 512x512 one-band 16-bit frames give 1048576 bytes. An odd total, such as 3x3x1
   * 8-bit, is declared as 10 and padded with 0xff after the data.
   */
  private void encodeExRaw(RenderedImage[] image) throws IOException{
  	writePixelDataTag();
  	
  	// pixel data length
  	
  	int length=0;
  	int pixelLength = image.length;
  	
  	switch(pixelSize){
  	case 8:
  		if (isSourceImageIndexColorModel){
  			length = imgHeight*imgWidth*3*pixelLength;
  		}
  		else{
  			length = imgHeight*imgWidth*numBands*pixelLength;
  		}
  		break;
  	case 16:
  		if (isSourceImageIndexColorModel){
  			throw new RuntimeImgException("16bit not supported for IndexColorModel",581);
  		}
  		else{
  			length = imgHeight*imgWidth*numBands*2*pixelLength;
  		}
  		break;
  	default:
  		throw new RuntimeImgException("pixelSize "+pixelSize+" not supported!Only Support 8 or 16",581);
  	}
    
  	if ((length&1)==1){
  		m_sos.writeInt(length+1);   // even number
  		pixelByteLength = length + 1;
  	}
  	else {
  		m_sos.writeInt(length); 
  		pixelByteLength = length;
  	}
  	
    pixelDataPosition = m_sos.getFilePointer();

    RenderedImage tmpImage = image[0];
    // The sample type of the first frame chooses the path for every frame.
    if (tmpImage.getSampleModel ().getDataType () == DataBuffer.TYPE_BYTE) {  
    	for (int k=0; k<pixelLength; k++){ // number of frames
    		// write data
    		writeExRawSingleFrameByte(image[k]);
    	}
    }        
    else if (tmpImage.getSampleModel ().getDataType () == DataBuffer.TYPE_USHORT){ 
    	if (numBands !=1) throw new RuntimeImgException("Only one band supported for 16bit image",581);
    	// get the min and max values for all images
    	double minVal = 0, maxVal = MAX_USHORT_VAL;
    	// One minimum and maximum over all frames is used, so every frame gets the same rescale
    	// and a given raw value maps to the same stored value in every frame.
    	if (!dp.isSourceImageMasked()){
    		minVal = getPixelExtreama(tmpImage,0);
    		maxVal = getPixelExtreama(tmpImage,1);
    		for (int k=1; k<pixelLength;k++){
    			double tmpMin = getPixelExtreama(image[k],0);
    			double tmpMax = getPixelExtreama(image[k],1);
    			if (minVal>tmpMin) minVal = tmpMin;
    			if (maxVal<tmpMax) maxVal = tmpMax;
    		}
    	}
    	for (int k=0; k<pixelLength; k++){ // number of frames
    		// write data
    		writeExRawSingleFrameShort(image[k],maxVal,minVal);
    	}
    }
    else 
    	throw new RuntimeImgException("DataBuffer Type not supported",581);
    if ((length&1)==1) m_sos.write(0xff);
  }

  

  /**
   * Single-frame version of the raw writer. The length is derived from width, height, bands and
   * sample size before writing, and is rounded up to even with a trailing 0xff pad.
   */
  private void encodeExRaw(RenderedImage image) throws IOException {
    writePixelDataTag();

    // pixel data length
    int length;
    
    switch(pixelSize){
    case 8:
    	if (isSourceImageIndexColorModel){
    		length = imgHeight*imgWidth*3;
    	}
    	else{
    		length = imgHeight*imgWidth*numBands;
    	}
    	break;
    case 16:
    	if (isSourceImageIndexColorModel){
    		throw new RuntimeImgException("16bit not supported for IndexColorModel",581);
    	}
    	else{
    		length = imgHeight*imgWidth*numBands*2;
    	}
    	break;
    default:
    	throw new RuntimeImgException("pixelSize "+pixelSize+" not supported!Only Support 8 or 16",581);
    }
    
    if ((length&1)==1){
    	m_sos.writeInt(length+1);   // even number
    	pixelByteLength = length + 1;
    }
    else {
    	m_sos.writeInt(length); 
    	pixelByteLength = length;
    }
    pixelDataPosition = m_sos.getFilePointer();

    if (image.getSampleModel ().getDataType () == DataBuffer.TYPE_BYTE) {  
    	writeExRawSingleFrameByte(image);
    }        
    else if (image.getSampleModel ().getDataType () == DataBuffer.TYPE_USHORT){ 
    	if (numBands !=1) throw new RuntimeImgException("Only one band supported for 16bit image",581);
    	// get the min and max values of the image
    	double minVal = 0, maxVal = MAX_USHORT_VAL;
    	if (!dp.isSourceImageMasked()){
    		minVal = getPixelExtreama(image,0);
    		maxVal = getPixelExtreama(image,1);
    	}
    	final double maxValFinal=maxVal,minValFinal=minVal;
    	s_logger.finest(new Lazy<String>(){
    		public String force(){
    			return ("maxVal = " + maxValFinal);
  			}
  		});
    	s_logger.finest(new Lazy<String>(){
    		public String force(){
    			return ("minVal = " + minValFinal);
    		}
    	});
    	writeExRawSingleFrameShort(image,maxVal,minVal);
    }
    else 
    	throw new RuntimeImgException("DataBuffer Type not supported",581);
    if ((length&1)==1) m_sos.write(0xff);
  }

  /**
   * Writes each frame as one JPEG item inside encapsulated pixel data. A basic offset table with
   * one 4-byte slot per frame comes first, and each frame's item length and the next frame's
   * offset are patched once the frame is written.
   */
  private void encodeJPEG(RenderedImage[] image) throws IOException {
    m_sos.getFilePointer();

    writePixelDataTag();
    pixelDataPosition = m_sos.getFilePointer();
    long m_pixelDataPosition = pixelDataPosition;
    // basic offset table item with one offset per frame
    int numframes = image.length;
    m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000); 
    // The table length is 4 per frame. The first offset is always 0, and the zeros written after
    // it are slots for frames 1 to n-1.
    m_sos.writeInt(4*numframes);
    m_sos.writeInt(0);  // the first offset
    // record the position for writing offset;
    long offsetPointer = m_sos.getFilePointer();
    
    for(int i=1;i<numframes;i++) 
    	m_sos.writeInt(0);
    long lastoffset = 0;
    JPEGHeadEncodeParam param = (JPEGHeadEncodeParam)dp.getCompressionParam();
    
    // Interpretation 8 sets the horizontal and vertical subsampling of components 1 and 2 to 1, so
    // the JPEG colour planes are not subsampled.
    if (interpretation == 8){
    	param.setHorizontalSubsampling(1,1);
    	param.setHorizontalSubsampling(2,1);
    	param.setVerticalSubsampling(1,1);
    	param.setVerticalSubsampling(2,1);
    }

    for(int i=0; i<numframes; i++) {
    	// write item for each frame
    	m_sos.writeUnsignedShort(0xfffe);
    	m_sos.writeUnsignedShort(0xe000);
    	long l_pos = m_sos.getFilePointer();  // for changing the item length later on
    	m_sos.writeUnsignedInt(0xffffffff);
    	// Interpretation 1 frames are inverted on a copy before compression, so the JPEG holds the
    	// stored values rather than the displayed ones.
    	RenderedImage frameImg = preprocessImage(image[i]);
    	// Encoder codec 1 uses the ImageIO JPEG writer, and any other value uses the JAI "jpeg"
    	// codec with the shared parameters. Both write to the base class output.
    	if (dp.getEncoderCodec() != 1){
    		ImageEncoder encoder = ImageCodec.createImageEncoder("jpeg", output, param);
    		encoder.encode(frameImg);
    	}
    	else{
    		encodeJPEG_ImageIO(frameImg);
    	}
    	long bodyPointer = m_sos.getFilePointer();
    	// Item length is the distance m_sos moved past the 4-byte placeholder. An odd length gets
    	// a 0xff pad because item lengths must be even.
    	int length = (int)(bodyPointer - l_pos - 4);    //4 is for the length 
    	
    	if ((length&1)==1){ // odd
			m_sos.write(0xff);   // must be even number of pixel data
			length++;
			bodyPointer++;
		}
    	
    	m_sos.seek(l_pos);
    	m_sos.writeInt(length);

    	// Offsets count from the first frame item. Each frame adds its length plus 8 bytes of item
    	// tag and length, so frames of 1000 and 2000 bytes put the second frame at 1008 and a
    	// third at 3016.
    	if (i<numframes-1){ // more than one frame
    		m_sos.seek(offsetPointer + i*4);
    		lastoffset = lastoffset + length + 8;
    		m_sos.writeInt((int)(lastoffset&0xffffffffL));
    		m_sos.seek(bodyPointer);
    	}
    	else{ 
    		m_sos.seek(bodyPointer);
    		// The sequence delimiter item (FFFE,E0DD) with zero length closes the undefined-length
    		// element opened in writePixelDataTag.
    		m_sos.writeUnsignedShort(0xFFFE);
    		m_sos.writeUnsignedShort(0xE0DD);
    		m_sos.writeInt(0);
    	}
    }
    // The recorded length runs from the first offset-table item through the delimiter.
    pixelByteLength = m_sos.getFilePointer() - m_pixelDataPosition;    
  }
  
  /**
   * Single-frame encapsulated JPEG: one offset table, one fragment whose length is patched
   * afterwards, and the closing delimiter.
   */
  private void encodeJPEG(RenderedImage image) throws IOException{
    m_sos.getFilePointer();

    writePixelDataTag();
    pixelDataPosition = m_sos.getFilePointer();
    long m_pixelDataPosition = pixelDataPosition;
    // basic offset table item
    m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000); 
    // With isMultiframe false, the 0 that follows is the item length, giving an empty offset
    // table. With it true, the table is 4 bytes long and holds offset 0.
    if (isMultiframe) m_sos.writeInt(4);
    m_sos.writeInt(0);  // the first offset
   	m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000);
   	long l_pos = m_sos.getFilePointer();  // for changing the item length later on
   	m_sos.writeUnsignedInt(0xffffffff);
    image = preprocessImage(image);
    JPEGHeadEncodeParam param = (JPEGHeadEncodeParam)dp.getCompressionParam();

    if (interpretation == 8){
    	param.setHorizontalSubsampling(1,1);
    	param.setHorizontalSubsampling(2,1);
    	param.setVerticalSubsampling(1,1);
    	param.setVerticalSubsampling(2,1);
    }

    if (dp.getEncoderCodec() != 1){
    	ImageEncoder encoder = ImageCodec.createImageEncoder("jpeg", output, param);
    	encoder.encode(image);
    }
    else{
    	encodeJPEG_ImageIO(image);
    }
    long bodyPointer = m_sos.getFilePointer();
    int length = (int)(bodyPointer - l_pos - 4);    //4 is for the length 
    if ((length&1)==1){ // odd
    	m_sos.write(0xff);   // must be even number of pixel data
    	length++;
    	bodyPointer++;
    }

    m_sos.seek(l_pos);
    m_sos.writeInt(length);
    
    m_sos.seek(bodyPointer);
    m_sos.writeUnsignedShort(0xFFFE);
    m_sos.writeUnsignedShort(0xE0DD);
    m_sos.writeInt(0);
    
    pixelByteLength = m_sos.getFilePointer() - m_pixelDataPosition;
    
    
  }
  
  /**
   * Copies an already encoded stream into a single fragment without decoding it. It uses the same
   * offset table, odd-length padding, length patch and delimiter as the single-frame JPEG writer.
   */
  private void encodeCompressedData(SeekableStream imageStream) throws IOException{
  	m_sos.getFilePointer();

    writePixelDataTag();
    pixelDataPosition = m_sos.getFilePointer();
    long m_pixelDataPosition = pixelDataPosition;
    // basic offset table item
    m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000); 
    if (isMultiframe) m_sos.writeInt(4);
    m_sos.writeInt(0);  // the first offset
   	m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000);
   	long l_pos = m_sos.getFilePointer();  // for changing the item length later on
   	m_sos.writeUnsignedInt(0xffffffff);
    
    OrdDicomImage.copyStreamFull(imageStream,m_sos);
    
    long bodyPointer = m_sos.getFilePointer();
    int length = (int)(bodyPointer - l_pos - 4);    //4 is for the length 
    if ((length&1)==1){ // odd
    	m_sos.write(0xff);   // must be even number of pixel data
    	length++;
    	bodyPointer++;
    }

    m_sos.seek(l_pos);
    m_sos.writeInt(length);
    
    m_sos.seek(bodyPointer);
    m_sos.writeUnsignedShort(0xFFFE);
    m_sos.writeUnsignedShort(0xE0DD);
    m_sos.writeInt(0);
    pixelByteLength = m_sos.getFilePointer() - m_pixelDataPosition;
  }
  
  /**
   * Writes the image with the default parameters of the core ImageIO JPEG writer, so the JAI
   * parameter object is not used here. The finally block disposes the writer and closes its stream
   * even when the write fails.
   */
  private void encodeJPEG_ImageIO(RenderedImage image) throws IOException{
  	ImageWriter iieow = ImageIOAdapter.getImageWriterByFormat("jpeg");
  	if (iieow == null) throw new RuntimeImgException("Cannot find core ImageIO JPEG writer!",583);
  	ImageOutputStream ios = ImageIO.createImageOutputStream(output);
  	iieow.setOutput(ios);
  	try{
  		ImageWriteParam iwp = iieow.getDefaultWriteParam();
  		iieow.write(null,new IIOImage(image,null,null),iwp);
  	}
  	finally{
  		iieow.dispose();
  		ios.close();
  	}
  }
  
  
  /**
   * Multi-frame JPEG 2000 version of the encapsulated layout, with the same offset table and
   * per-frame length patching as the JPEG writer.
   */
  private void encodeJPEG2000(RenderedImage[] image) throws IOException{
  	m_sos.getFilePointer();

    writePixelDataTag();
    pixelDataPosition = m_sos.getFilePointer();
    long m_pixelDataPosition = pixelDataPosition;
    // basic offset table item with one offset per frame
    int numframes = image.length;
    m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000); 
    m_sos.writeInt(4*numframes);
    m_sos.writeInt(0);  // the first offset
    // record the position for writing offset;
    long offsetPointer = m_sos.getFilePointer();
    
    for(int i=1;i<numframes;i++) 
    	m_sos.writeInt(0);
    long lastoffset = 0;
    
    JP2EncodeParam param = (JP2EncodeParam)dp.getCompressionParam();
    // Interpretation 11 switches the codec to the "w9x7" filter on the shared parameter object.
    // The change therefore persists for all frames.
    if (interpretation == 11){
    	param.setFilter("w9x7");
    }
    ImageEncoder encoder =null;
    RenderedImage tobeEncodedImg = null;
    for(int i=0; i<numframes; i++) {
    	// write item for each frame
    	if(this.isSourceImageIndexColorModel) tobeEncodedImg = CvtOps.enforceRGB(image[i], 24, 1, 2);
    	else tobeEncodedImg = image[i];
    	m_sos.writeUnsignedShort(0xfffe);
    	m_sos.writeUnsignedShort(0xe000);
    	long l_pos = m_sos.getFilePointer();  // for changing the item length later on
    	m_sos.writeUnsignedInt(0xffffffff);
    	// A new JAI "jp2" encoder is created for each frame over the same output, so each fragment
    	// is a complete JPEG 2000 stream.
    	encoder = ImageCodec.createImageEncoder("jp2", output, param);
    	tobeEncodedImg = preprocessImage(tobeEncodedImg);
    	encoder.encode(tobeEncodedImg);
    	long bodyPointer = m_sos.getFilePointer();
    	int length = (int)(bodyPointer - l_pos - 4);    //4 is for the length 
    	
    	if ((length&1)==1){ // odd
			m_sos.write(0xff);   // must be even number of pixel data
			length++;
			bodyPointer++;
		}
    	
    	m_sos.seek(l_pos);
    	m_sos.writeInt(length);

    	if (i<numframes-1){ // more than one frame
    		m_sos.seek(offsetPointer + i*4);
    		lastoffset = lastoffset + length + 8;
    		m_sos.writeInt((int)(lastoffset&0xffffffffL));
    		m_sos.seek(bodyPointer);
    	}
    	else{ 
    		m_sos.seek(bodyPointer);
    		m_sos.writeUnsignedShort(0xFFFE);
    		m_sos.writeUnsignedShort(0xE0DD);
    		m_sos.writeInt(0);
    	}
    }
    pixelByteLength = m_sos.getFilePointer() - m_pixelDataPosition;    

  }
  
  
  /**
   * Single-frame JPEG 2000: the palette is converted first, then one fragment is written with its
   * length patched, followed by the delimiter.
   */
  private void encodeJPEG2000(RenderedImage image) throws IOException{
  	if (this.isSourceImageIndexColorModel) image = CvtOps.enforceRGB(image, 24, 1, 2);
  	m_sos.getFilePointer();

    writePixelDataTag();
    pixelDataPosition = m_sos.getFilePointer();
    long m_pixelDataPosition = pixelDataPosition;
    // basic offset table item
    m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000); 
    if (isMultiframe) m_sos.writeInt(4);
    m_sos.writeInt(0);  // the first offset
   	m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000);
   	long l_pos = m_sos.getFilePointer();  // for changing the item length later on
   	m_sos.writeUnsignedInt(0xffffffff);

    JP2EncodeParam param = (JP2EncodeParam)dp.getCompressionParam();
    if (interpretation == 11){
    	param.setFilter("w9x7");
    }
    ImageEncoder encoder = ImageCodec.createImageEncoder("jp2", output, param);
    image = preprocessImage(image);
    encoder.encode(image);
    long bodyPointer = m_sos.getFilePointer();
    int length = (int)(bodyPointer - l_pos - 4);    //4 is for the length 
    if ((length&1)==1){ // odd
    	m_sos.write(0xff);   // must be even number of pixel data
    	length++;
    	bodyPointer++;
    }

    m_sos.seek(l_pos);
    m_sos.writeInt(length);
    
    m_sos.seek(bodyPointer);
    m_sos.writeUnsignedShort(0xFFFE);
    m_sos.writeUnsignedShort(0xE0DD);
    m_sos.writeInt(0);
    
    pixelByteLength = m_sos.getFilePointer() - m_pixelDataPosition;

  }

  /**
   * Multi-frame RLE: each frame becomes one fragment made of an RLE header and segments, with
   * offset table entries built as in the JPEG writer.
   */
  private void encodeRLE(RenderedImage[] image) throws IOException{
  	
  	m_sos.getFilePointer();

    writePixelDataTag();
    pixelDataPosition = m_sos.getFilePointer();
    long m_pixelDataPosition = pixelDataPosition;
    // basic offset table item with one offset per frame
    int numframes = image.length;
    m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000); 
    m_sos.writeInt(4*numframes);
    m_sos.writeInt(0);  // the first offset
    // record the position for writing offset;
    long offsetPointer = m_sos.getFilePointer();
    for(int i=1;i<numframes;i++) 
    	m_sos.writeInt(0);
    long lastoffset = 0;
    for(int i=0; i<numframes; i++) {
    	// write item for each frame
    	m_sos.writeUnsignedShort(0xfffe);
    	m_sos.writeUnsignedShort(0xe000);
    	long l_pos = m_sos.getFilePointer();  // for changing the item length later on
    	m_sos.writeUnsignedInt(0xffffffff);
      
    	encodeRLEframe(image[i]);
    	long bodyPointer = m_sos.getFilePointer();
    	int length = (int)(bodyPointer - l_pos - 4);    //4 is for the length 

    	if ((length&1)==1){ // odd
    		m_sos.write(0xff);   // must be even number of pixel data
    		length++;
    		bodyPointer++;
    	}

    	m_sos.seek(l_pos);
    	m_sos.writeInt(length);

    	if (i<numframes-1){ // more than one frame
    		m_sos.seek(offsetPointer + i*4);
    		lastoffset = lastoffset + length + 8;
    		m_sos.writeInt((int)(lastoffset&0xffffffffL));
    		m_sos.seek(bodyPointer);
    	}
    	else{ 
    		m_sos.seek(bodyPointer);
    		m_sos.writeUnsignedShort(0xFFFE);
    		m_sos.writeUnsignedShort(0xE0DD);
    		m_sos.writeInt(0);
    	}
    }
    pixelByteLength = m_sos.getFilePointer() - m_pixelDataPosition;

  }
  

  private void encodeRLE(RenderedImage image) throws IOException {
    m_sos.getFilePointer();

    writePixelDataTag();
    pixelDataPosition = m_sos.getFilePointer();
    long m_pixelDataPosition = pixelDataPosition;
    // basic offset table item
    m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000); 
    if (isMultiframe) m_sos.writeInt(4);
    m_sos.writeInt(0);  // the first offset
    m_sos.writeUnsignedShort(0xfffe);
    m_sos.writeUnsignedShort(0xe000);
    long l_pos = m_sos.getFilePointer();  // for changing the item length later on
    m_sos.writeUnsignedInt(0xffffffff);

    encodeRLEframe(image);

    long bodyPointer = m_sos.getFilePointer();
    int length = (int)(bodyPointer - l_pos - 4);    //4 is for the length 
    if ((length&1)==1){ // odd
    	m_sos.write(0xff);   // must be even number of pixel data
    	length++;
    	bodyPointer++;
    }

    m_sos.seek(l_pos);
    m_sos.writeInt(length);

    m_sos.seek(bodyPointer);
    m_sos.writeUnsignedShort(0xFFFE);
    m_sos.writeUnsignedShort(0xE0DD);
    m_sos.writeInt(0);

    pixelByteLength = m_sos.getFilePointer() - m_pixelDataPosition;

  }

  /**
   * Chooses the byte or short RLE encoder from the sample type. Any other type fails with code
   * 581.
   */
  private void encodeRLEframe(RenderedImage image) throws IOException{
  	if (image.getSampleModel().getDataType()==DataBuffer.TYPE_BYTE){
  		encodeRLEframe_byte(image);
  	}
  	else if (image.getSampleModel().getDataType()==DataBuffer.TYPE_USHORT){
  		encodeRLEframe_short(image);
  	}
  	else throw new RuntimeImgException("DataBuffer Type not supported",581);
  }
  
  
  /**
   * Writes one RLE fragment: a 64-byte header of 16 ints (segment count, then 15 segment offsets),
   * followed by one PackBits segment per colour or band. Each offset is measured from the header
   * start, so the first segment always sits at 64.
   */
  private void encodeRLEframe_byte(RenderedImage image) throws IOException {
    byte[] tmpArray=null;
    long frameOffset = m_sos.getFilePointer();  // start of the RLE header of this frame
    // RLE header: number of segments followed by 15 segment offsets
    if (isSourceImageIndexColorModel){
    	m_sos.writeInt(3);   // only has 3 data segments (R,G,B)
        for (int j=0;j<15;j++) m_sos.writeInt(0);
    	ColorModel cm = image.getColorModel();
    	int writtenBytes=0;
    	byte[] inArray = null;
    	for (int s=0;s<3;s++){
    		long segmentOffset = m_sos.getFilePointer();
    		int offset = (int)(segmentOffset - frameOffset);
    		// The current position becomes this segment's offset and is written into header slot
    		// s+1, and then the pointer returns to the segment start.
    		m_sos.seek(frameOffset + (s+1)*4);
    		m_sos.writeInt(offset);
    		m_sos.seek(segmentOffset);
    		for (int j=0;j<imgHeight; j++){
    			Rectangle tmpRect = new Rectangle(0,j,imgWidth,1);
    			inArray = (byte[])image.getData(tmpRect).getDataElements(0,j,imgWidth,1,null);
    			for(int k=0;k<imgWidth;k++){
    				int rgbaValue = inArray[k]&0x00FF;
    				switch(s){
    				case 0:
    					inArray[k] = (byte) (cm.getRed(rgbaValue) & 0x00FF);
    					break;
    				case 1:
    					inArray[k] = (byte) (cm.getGreen(rgbaValue) & 0x00FF);
    					break;
    				case 2:
    					inArray[k] = (byte) (cm.getBlue(rgbaValue) & 0x00FF);
    					break;
    				}
    			}
    			// for each row
    			for (int k=0; k<imgWidth; ){
    				int runLength = 1;
    				// A lone final byte gets a literal header of 0 followed by that byte.
    				if (k == imgWidth-1){ // this is the last one
    					m_sos.write(0);
    					m_sos.write(inArray[k]);
    					writtenBytes++;
    					break;
    				}
    				int next = k+1;
    				// A replicate run writes 1-runLength and then the value, so four equal bytes
    				// give header 0xFD (-3) and one data byte.
    				if (inArray[k] == inArray[next]) {
    					// replicate run
    					next++;runLength++;
    					while (next<imgWidth && runLength<RLE_MAX_CODING_LENGTH && inArray[k]==inArray[next]){
    						next++;
    						runLength++;
    					}
    					writtenBytes +=runLength;
    					m_sos.write((byte)((1-runLength)&0x00FF));
    					m_sos.write(inArray[k]);
    				}
    				else {
    					// literal run
    					int last = next;
    					next++;runLength++;
    					while (next<imgWidth && runLength<RLE_MAX_CODING_LENGTH && inArray[last]!=inArray[next]){
    						last = next;
    						next++;
    						runLength++;
    					}
    					writtenBytes+=runLength;
    					m_sos.write((byte)((runLength-1)&0x00FF));
    					for (int i=0;i<runLength;i++) m_sos.write(inArray[k+i]);
    				}
    				k = next;
    			}
    		}
    	}
    	// writtenBytes counts source bytes covered by all runs. Any total other than
    	// width*height*3 means the runs missed or repeated pixels, and the frame is rejected with
    	// code 720.
    	if (writtenBytes!=imgHeight*imgWidth*3) throw new RuntimeImgException("RLE total encoding counts is not correct!",720);	
    	inArray = null;
    }
    
    else{ // non-indexColorModel images
    	// Non-palette rows are pixel-interleaved, so band bandSeg of pixel k sits at
    	// k*numBands+bandSeg. For RGB, green of pixel 2 is element 7. Each band gets its own
    	// segment.
    	m_sos.writeInt(numBands);
    	for (int j=0;j<15;j++) m_sos.writeInt(0);
        int writtenBytes=0;
        for (int bandSeg=0;bandSeg<numBands; bandSeg++){
        	// write band segment offset info
        	long segmentOffset = m_sos.getFilePointer();
        	int offset = (int)(segmentOffset - frameOffset);
        	m_sos.seek(frameOffset + (bandSeg+1)*4);
        	m_sos.writeInt(offset);
        	m_sos.seek(segmentOffset);
        	for (int j=0;j<imgHeight; j++){
        		Rectangle tmpRect = new Rectangle(0,j,imgWidth,1);
        		tmpArray = (byte[])(image.getData(tmpRect).getDataElements(0,j,imgWidth,1,null));
        		changeMonochrome1(tmpArray);
        		for (int k=0; k<imgWidth; ){
        			int runLength = 1;
        			if (k == imgWidth-1){ // this is the last one
        				m_sos.write(0);
        				m_sos.write(tmpArray[k*numBands+bandSeg]);
        				writtenBytes++;
        				break;
        			}
        			int next = k+1;
        			if (tmpArray[k*numBands+bandSeg] == tmpArray[next*numBands+bandSeg]) {
        				// replicate run
        				next++;runLength++;
        				while (next<imgWidth && runLength<RLE_MAX_CODING_LENGTH 
        						&& tmpArray[k*numBands+bandSeg]==tmpArray[next*numBands+bandSeg]){
        					next++;
        					runLength++;
        				}
        				writtenBytes +=runLength;
        				m_sos.write((byte)((1-runLength)&0x00FF));
        				m_sos.write(tmpArray[k*numBands+bandSeg]);
        			}
        			else {
        				// literal run
        				int last = next;
        				next++;runLength++;
        				while (next<imgWidth && runLength<RLE_MAX_CODING_LENGTH 
        						&&tmpArray[last*numBands+bandSeg]!=tmpArray[next*numBands+bandSeg]){
        					last = next;
        					next++;
        					runLength++;
        				}
        				writtenBytes +=runLength;
        				m_sos.write((byte)((runLength-1)&0x00FF));
        				for (int i=0;i<runLength;i++) m_sos.write(tmpArray[(k+i)*numBands+bandSeg]);
        			}
        			k = next;
        		}
        	}
        }
        if (writtenBytes!=imgHeight*imgWidth*numBands) throw new RuntimeImgException("RLE total encoding counts is not correct!",720);	
    }
    tmpArray=null;
  }
        
      
  /**
   * 16-bit RLE uses two segments. Order 0 shifts by 8 to take high bytes and order 1 takes low
   * bytes, and each byte stream is PackBits-encoded like the byte version. Samples are only
   * inverted and, for masked sources, shifted to the high bit, with no windowing or rescaling.
   */
  private void encodeRLEframe_short(RenderedImage image) throws IOException{
  	long frameOffset = m_sos.getFilePointer();  // start of the RLE header of this frame
  	if (numBands !=1) throw new RuntimeImgException("Only one band supported for 16bit image",581);
  	m_sos.writeInt(2); // two data segments: high bytes, then low bytes
    for (int j=0;j<15;j++) m_sos.writeInt(0);
    int writtenBytes = 0;
    int byteNum=2;
    for(int order = 0; order<byteNum; order++){
    	long segmentOffset = m_sos.getFilePointer();
    	int offset = (int)(segmentOffset - frameOffset);
  		m_sos.seek(frameOffset + (order+1)*4);
  		m_sos.writeInt(offset);   //write offset info for data frame
  		m_sos.seek(segmentOffset);
  		for (int j=0;j<imgHeight; j++){
  			Rectangle tmpRect =new Rectangle(0,j,imgWidth,1);
  			short[] inShortArray = (short[])image.getData(tmpRect).getDataElements(0,j,imgWidth,1,null);
  			changeMonochrome1(inShortArray);
  			if (dp.isSourceImageMasked()) moveToHighbit(inShortArray);
  			for (int k=0; k<imgWidth; ){
  				int runLength = 1;
  				if (k == imgWidth-1){ // this is the last one
  					m_sos.write(0);
  					m_sos.write((byte)((inShortArray[k]>>(1-order)*8)&0x00FF));
  					writtenBytes++;
  					break;
  				}
  				int next = k+1;
  				byte curByte = (byte)((inShortArray[k]>>(1-order)*8)&0x00FF);
  				byte nextByte = (byte)((inShortArray[next]>>(1-order)*8)&0x00FF);
  				if (curByte ==nextByte) {
  					// replicate run
  					next++;runLength++;
  					if (next<imgWidth) nextByte = (byte)((inShortArray[next]>>(1-order)*8)&0x00FF);
  					while (next<imgWidth && runLength<RLE_MAX_CODING_LENGTH 
  							&& curByte == nextByte){
  						next++;
  						runLength++;
  						if (next<imgWidth) nextByte = (byte)((inShortArray[next]>>(1-order)*8)&0x00FF);
  					}
  					writtenBytes +=runLength;
  					m_sos.write((byte)((1-runLength)&0x00FF));
  					m_sos.write(curByte);
  				}
  				else {
  					// literal run
  					next++;runLength++;
  					byte lastByte = (byte)((inShortArray[next-1]>>(1-order)*8)&0x00FF);
  					if (next<imgWidth) nextByte = (byte)((inShortArray[next]>>(1-order)*8)&0x00FF);
  					while (next<imgWidth && runLength<RLE_MAX_CODING_LENGTH 
  							&&lastByte!=nextByte){
  						lastByte = nextByte;
  						next++;
  						runLength++;
  						if (next<imgWidth) nextByte = (byte)((inShortArray[next]>>(1-order)*8)&0x00FF);
  					}
  					writtenBytes +=runLength;
  					m_sos.write((byte)((runLength-1)&0x00FF));
  					for (int i=0;i<runLength;i++){
  						byte tmpByte = (byte)((inShortArray[k+i]>>(1-order)*8)&0x00FF);
  						m_sos.write(tmpByte);
  					}
  				}
  				k = next;
  			}
  		}
    }
    if (writtenBytes!=imgHeight*imgWidth*2) throw new RuntimeImgException("RLE total encoding counts is not correct!",720);	
  }
      
  /**
   * Runs the JAI "extrema" operation over every pixel and reads band 0. The property holds minima
   * in row 0 and maxima in row 1, so type 0 returns the minimum and type 1 the maximum.
   */
  private double getPixelExtreama(RenderedImage image, int type){
  			ParameterBlock pb = new ParameterBlock();
  			pb.addSource(image);
  			pb.add(null); // no ROI
  			pb.add(1); // use horizontal sampling rate 1
  			pb.add(1); // use vertical sampling rate 1
  			
  			double[][] extrema = (double[][])JAI.create("extrema", pb).getProperty("extrema");
  			double a = 0;
  			if (type == 0) a = extrema[0][0];
  			else if (type == 1) a = extrema[1][0];
  			else throw new RuntimeImgException("the extreama type invalid",720);
  			final int typeFinal = type;
  			final double a1=a;
  			s_logger.finest(new Lazy<String>(){
  				public String force(){
  					return ("type = " + typeFinal + " extrema = " + a1);
  				}
  			});
  			return a;
  }
 
  
  /**
   * Swaps the lower and upper halves of 0..MAX_VAL so that the short bit pattern reads as signed.
   * With MAX_VAL 4095 (half 2047), 3000 becomes 952 and 100 becomes 2148.
   */
  private void convertToSigned(short[] inArray){
  	int halfMaxVal = MAX_VAL/2;
  	for (int i=0; i<inArray.length; i++){
			int currentVal = inArray[i]&MAX_USHORT_VAL;
			int transformedVal;
			if (currentVal>halfMaxVal){
				transformedVal = currentVal - (halfMaxVal + 1);
			}
			else 
				transformedVal = currentVal + (halfMaxVal + 1);
			inArray[i] = (short)transformedVal;
  	}
  }
  
  /**
   * Maps minValue..maxValue linearly onto newMinVal..newMaxVal and rounds. With 100..4100 onto
   * 0..4095, 2100 becomes 2047.5, which rounds to 2048. Samples are read unsigned unless minValue
   * is negative.
   */
  private void convertValue(short[] inArray, double maxValue, double minValue, double newMaxVal, double newMinVal){
  	for (int i=0; i<inArray.length; i++){
  		double currentVal;
  		if (minValue>=0) 
  			currentVal = (inArray[i]&MAX_USHORT_VAL);
  		else 
  			currentVal = inArray[i];   // already signed 16 bit
  		double dArray = (currentVal-minValue)/(maxValue-minValue)*(newMaxVal-newMinVal)+newMinVal;
  		inArray[i] = (short)Math.round(dArray);
  	}
  }
  
  /**
   * Shifts stored bits up to end at highBit. For example, 12 stored bits with high bit 15 shift
   * left by 4, and a high bit of 11 shifts by 0.
   */
  private void moveToHighbit(short[] inArray){
  	int n=highBit+1-bitsStored;
  	if (n>0){
  		for (int i=0; i<inArray.length;i++){
  			inArray[i] <<= n;
  		}
  	}
  }
  
  /**
   * Linearly maps the data range onto the window, from windowMaxValue = center-width/2+1 up to
   * windowMinValue = center+width/2, truncating instead of rounding. With center 127 and width 256
   * the target is 0..255, so currentMin goes to 0 and currentMax to 255.
   */
  private void bracketValues(short[] inArray, double currentMaxValue, double currentMinValue){
  	double windowMaxValue = windowCenter-windowWidth/2+1;
  	double windowMinValue = windowCenter+windowWidth/2;
  	for (int i=0; i<inArray.length; i++){
  		double currentVal;
  		if (currentMinValue>=0) 
  			currentVal = (inArray[i]&MAX_USHORT_VAL);
  		else 
  			currentVal = inArray[i];   // already signed 16 bit
  		double dArray = (currentVal-currentMinValue)/(currentMaxValue-currentMinValue)*(windowMinValue-windowMaxValue)+windowMaxValue;
  		inArray[i] = (short)(dArray);
  	}
  }
  
  /**
   * Undoes the stored-value mapping after bracketing: first subtract the intercept, then divide by
   * the slope. Each pass reads samples as unsigned when its window bound is non-negative. With
   * center 127, width 256 and intercept -1024, the value 10 becomes 1034.
   */
  private void mappingValues(short[] inArray){
  	double windowMaxValue = windowCenter-windowWidth/2+1;
  	double windowMinValue = windowMaxValue;
  	// first substract map intercept
  	if (mappingIntercept !=0){
  		for (int i=0; i<inArray.length; i++){
  			double currentVal;
  			if (windowMaxValue>=0) 
  				currentVal = (inArray[i]&MAX_USHORT_VAL);
  			else 
  				currentVal = inArray[i];   // already signed 16 bit
  			double dArray = currentVal - mappingIntercept;
  			inArray[i] = (short)(dArray);
  		}
  		windowMinValue -= mappingIntercept;
  	}
  	
  	if (mappingSlope != 1 && mappingSlope != 0){
  		for (int i=0; i<inArray.length; i++){
  			double currentVal;
  			if (windowMinValue>=0) 
  				currentVal = (inArray[i]&MAX_USHORT_VAL);
  			else 
  				currentVal = inArray[i];   // already signed 16 bit
  			double dArray = currentVal / mappingSlope;
  			inArray[i] = (short)(dArray);
  		}
  	}
  }
  
  /**
   * Rescales to the full stored range (0..MAX_VAL, or -MAX_VAL/2-1..MAX_VAL/2 when signed). It
   * then squeezes that range into the stored values whose mapped value lands inside it, clipped to
   * the range. With 4095 unsigned, slope 1 and intercept -1024, the result is 1024..4095.
   */
  private void mappingValues(short[] inArray, double maxValue, double minValue, int signed){
  	double newMaxVal, newMinVal;
  	if (signed == 1){
  		newMaxVal = MAX_VAL/2;
  		newMinVal = -MAX_VAL/2-1;
  	}
  	else{
  		newMaxVal = MAX_VAL;
  		newMinVal = 0;
  	}
  	convertValue(inArray, maxValue, minValue, newMaxVal, newMinVal);
  	double windowMaxValue = newMaxVal - mappingIntercept;
  	double windowMinValue = newMinVal - mappingIntercept;
  	if ((mappingSlope != 1) && (mappingSlope != 0)){
  		if (mappingSlope>0){
  			windowMaxValue = windowMaxValue/mappingSlope;
  			windowMinValue = windowMinValue/mappingSlope;  			
  		}
  		else{
  			// a negative slope swaps the ends of the range
  			double oldMinValue = windowMinValue;
  			// A negative slope reverses order, so the bounds are swapped while dividing to keep
  			// min below max.
  			windowMinValue = windowMaxValue / mappingSlope;
  			windowMaxValue = oldMinValue / mappingSlope;
  		}
  		
  	}
  	if (windowMinValue<newMinVal) windowMinValue = newMinVal;
  	if (windowMaxValue>newMaxVal) windowMaxValue = newMaxVal;
  	// If clipping leaves an empty or inverted range, the second rescale is skipped and the first
  	// result stands.
  	if (windowMinValue<windowMaxValue)
  		convertValue(inArray, newMaxVal, newMinVal, windowMaxValue, windowMinValue);
  }
  
  
  /**
   * Applies the sample pipeline in place: inversion for interpretation 1, then bracketing
   * (optionally followed by unmapping), or inverse mapping alone, or a rescale when the data range
   * exceeds MAX_VAL. Signed conversion is applied where no mapping ran, and a final shift to
   * highBit follows.
   */
  private void preprocessBuffer(short[] inArray, double maxValue, double minValue){
  	if (isMonochrome1){
  		this.changeMonochrome1(inArray);
  		double oldMaxValue = maxValue;
  		// After inversion the range mirrors. For example, min 100 and max 4000 become min 61535
  		// and max 65435, so the later scaling matches the inverted data.
  		maxValue = MAX_USHORT_VAL - minValue;
  		minValue = MAX_USHORT_VAL - oldMaxValue;
  	}
  	if (hasBracketValues){
  		bracketValues(inArray, maxValue, minValue);
  		if (hasMappingValues){
  			mappingValues(inArray);
  		}
  	}
  	else if (hasMappingValues){
  		mappingValues(inArray,maxValue,minValue,this.pixelRepresentation);
  	}
  	else if( maxValue-minValue > MAX_VAL){
  		this.convertValue(inArray,maxValue,minValue,MAX_VAL,0);
  		if (pixelRepresentation == 1) convertToSigned(inArray);
  	}
  	else {
  		if (pixelRepresentation == 1) convertToSigned(inArray);
  	}
		moveToHighbit(inArray);
  }
  
 
  /**
   * Inverts against 65535. The narrowing cast wraps, so the result matches unsigned arithmetic:
   * 0xFFFF read as -1 gives 65536, which casts to 0.
   */
  private void changeMonochrome1(short[] inArray){
  	if (!isMonochrome1) return;
  	for (int i=0; i<inArray.length;i++)
			inArray[i] = (short)(MAX_USHORT_VAL - inArray[i]);
  }
  
  /**
   * Byte form of the inversion against 255. The byte 0xFF read as -1 gives 256, which casts to 0.
   */
  private void changeMonochrome1(byte[] inArray){
  	if (!isMonochrome1) return;
  	for (int i=0; i<inArray.length;i++)
			inArray[i] = (byte)(255 - inArray[i]);
  }
  
  /**
   * For interpretation 1, inverts a full copy of the pixels made by copyData and wraps it in a
   * BufferedImage with the source color model, leaving the caller's image unchanged. Other
   * interpretations return the input as is.
   */
  private RenderedImage preprocessImage(RenderedImage inImage){
  	if (!isMonochrome1) return inImage;
  	byte[] tmpArray = null;
  	short[] tmpShortArray = null;
  	WritableRaster raster = inImage.copyData(null);
  	
  	switch (raster.getDataBuffer().getDataType()){
  	case DataBuffer.TYPE_BYTE:
  		tmpArray = ((DataBufferByte)(raster.getDataBuffer())).getData();
  		changeMonochrome1(tmpArray);
  		break;
  	case DataBuffer.TYPE_USHORT:
  		tmpShortArray = ((DataBufferUShort)(raster.getDataBuffer())).getData();
  		changeMonochrome1(tmpShortArray);
  		break;
  	default:
  		// Only byte and unsigned-short buffers can be inverted. Any other type fails with code
  		// 705.
  		throw new RuntimeImgException("dicom: unknown databuffer type",705);
  	}
  	return new BufferedImage(inImage.getColorModel(), raster, false, null);
  }
  
}
