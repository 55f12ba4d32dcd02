/*
 * Converts DICOM or other image content from a seekable input stream into the output format named
 * by a command string, writing the result to an output stream. The two public entry points run
 * their work inside AccessController.doPrivileged and turn failures into ImgException.
 * ConvertMethod picks a decoder name, parses the command into a DcmCvtCommand, and tries several
 * shortcut branches: MPEG stream copy, all-frames DICOM, AVI, raw JPEG copy and direct encoding
 * for createDicom. Otherwise it decodes one image, runs it through processSingleImage, encodes it
 * and flushes the shared JAI tile cache. The large-image path accepts only DICOM input and applies
 * scaling before the other operations.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Logger;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.CvtOps;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgUtils;
import oracle.ord.media.img.Operations;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.codec.JPEGHeadCodec;

public class DcmCvtCore
{
  /**
   * Shared JAI instance whose tile cache is flushed in the finally block after each encode, so
   * cached tiles are released even when encoding fails.
   */
  private static final JAI jai = Operations.getDefaultJAIInstance();
  private static LazyLogger s_logger = new LazyLogger(Logger.getLogger("oracle.ord.dicom.img.DcmCvtCore"));
  /**
   * Static flag passed to codec and operation registration; it is global to all callers, so
   * setClientSide should be called before conversions start.
   */
  private static boolean clientSideInvoker = false;

  public DcmCvtCore() {
  }

  /**
   * Checked ImgExceptions from the conversion come back wrapped in PrivilegedActionException,
   * while runtime exceptions pass through doPrivileged unwrapped and reach the later catch
   * clauses.
   */
  public static void Convert(final SeekableStream instr, final DicomObj dcmObject, final OutputStream outstr,
      final DicomObj destObj, final String command, final String headerlessInfo, final String isFrom)
          throws ImgException
  {
    try {
      AccessController.doPrivileged(
          new PrivilegedExceptionAction() {
            @Override
            public Object run() throws ImgException {
              ConvertMethod(instr, dcmObject, outstr, destObj, command, headerlessInfo, isFrom);
              return null;
            }
          });
    } catch (PrivilegedActionException pae) {
      DebugPrinter.staticPrint(1, pae.getException());
      // The cast holds because run declares only ImgException, so that is the only checked
      // exception doPrivileged can wrap here.
      throw (ImgException)pae.getException();
    } catch (RuntimeImgException rie) {
      DebugPrinter.staticPrint(1, rie);
      throw rie.getImgException();
    } catch (DicomRuntimeException de) {
      // DicomRuntimeException is rethrown as is, so it is never wrapped by the catch-all below.
      throw de;
    } catch (OutOfMemoryError err) {
      DebugPrinter.staticPrint(1, err);
      throw new ImgException(3, err);
    } catch (Throwable t) {
      DebugPrinter.staticPrint(1, t);
      for (Throwable runtimeException = t.getCause(); runtimeException != null; runtimeException = runtimeException
          .getCause())
      {
        if ((runtimeException instanceof OutOfMemoryError)) {
          throw new RuntimeImgException("Out of memory when decoding JPEG content in DICOM.", 3);
        }
      }

      throw new ImgException(2, t);
    }
  }

  /**
   * Unlike Convert, only PrivilegedActionException and a direct OutOfMemoryError are handled here,
   * so other runtime exceptions and errors reach the caller unchanged.
   */
  public static void largeImageConvert(final SeekableStream instr, final DicomObj dcmObject,
      final OutputStream outstr, final DicomObj destObj, final String command, final String headerlessInfo)
          throws ImgException
  {
    try
    {
      AccessController.doPrivileged(
          new PrivilegedExceptionAction()
          {
            @Override
            public Object run() throws ImgException {
              DcmCvtCore.largeImageConvertMethod(instr, dcmObject, outstr, destObj, command, headerlessInfo);
              return null;
            }
          });
    } catch (PrivilegedActionException pae) {
      DebugPrinter.staticPrint(1, pae.getException());
      throw (ImgException)pae.getException();
    } catch (OutOfMemoryError err) {
      DebugPrinter.staticPrint(1, err);
      throw new ImgException(3, err);
    }
  }

  public static boolean isClientSide() {
    return clientSideInvoker; }

  public static void setClientSide(boolean invoker) {
    clientSideInvoker = invoker;
  }

  /**
   * Decides between copying the stream, encoding it directly and the full decode, process and
   * encode path. The encoder always closes outstr on success, so callers must not expect to write
   * to it afterwards.
   */
  private static void ConvertMethod(SeekableStream instr, DicomObj dcmObject, OutputStream outstr, DicomObj destObj, String command, String headerlessInfo, String isFrom)
      throws ImgException
  {
    // Codec registration runs on every call here, while largeImageConvertMethod first checks
    // DcmCodecs.isLoaded.
    DcmCodecs.registerCodecs(clientSideInvoker);

    if (!Operations.isLoaded()) {
      Operations.registerOps(clientSideInvoker);
    }

    String[] decoderNames = null;

    String selectedDecoder = null;

    // When headerless information is given, no sniffing is done and the "rpix" decoder is used
    // directly.
    if ((null != headerlessInfo) && (headerlessInfo.length() > 0))
    {
      selectedDecoder = "rpix"; } else {
      decoderNames = null;
      try {
        // The MPEG check runs before generic detection, so an MPEG stream is routed to the "mpeg"
        // decoder whatever ImgUtils reports.
        if (OrdMPEGCodec.isMPEGStream(instr)) {
          decoderNames = new String[] {  "mpeg" } ;
        }
        else decoderNames = ImgUtils.getDecoderNames(instr);
      } catch (IllegalArgumentException iae) {
        throw new ImgException(702, iae);
      } catch (IOException ioe) {
        throw new ImgException(703, ioe);
      }

      // When several decoders match, the first name returned is used.
      if ((null != decoderNames) && (decoderNames.length != 0)) {
        selectedDecoder = decoderNames[0];
      } else {
        // With no decoder found, only createDicom onto a destination with codec 3100 is allowed to
        // go on, using "mpeg"; destObj must be non-null on this path because it is dereferenced
        // here.
        if ((isFrom.equals("createDicom" ) ) && (destObj.getCompressionCodec() == 3100))
        {
          s_logger.warning("try to write an unknown content to a mpeg dicom" );
          selectedDecoder = "mpeg" ;
        }
        else throw new ImgException(705);
      }
    }
    final DcmCvtCommand cpr = new DcmCvtCommand(command, selectedDecoder, dcmObject, headerlessInfo);

    // A dicm output needs destination metadata for its encode parameters, so this fails early with
    // 713.
    if ((destObj == null) && (cpr.outputFormat.equals("dicm" ) )) {
      throw new ImgException("output is dicm but metadata is null" , 713 );
    }

    // DICOM input: the source codec, frame count and pixel attributes choose among the MPEG,
    // multiframe, AVI, JPEG-copy and general paths.
    if (selectedDecoder.equals("dicm" )) {
      int frameNumber = 1;
      final int numOfFrames = dcmObject.getNumberOfFrames();
      s_logger.finest(new Lazy<String>() {
        @Override
        public String force() {
          return "the dicom image has " + numOfFrames + " frames"; } } );

      // A source with codec 3100 can only be copied byte for byte to an "mpeg" output, and only
      // when the command changes nothing but the file format; every other target for it ends in
      // 716 or 717.
      if (dcmObject.getCompressionCodec() == 3100)
      {
        if (cpr.outputFormat.equals("dicm" ) ) {
          if (cpr.compression != 17)
            throw new RuntimeImgException("try to convert to non-mpeg dicom from a mpeg dicom" , 716 );
          throw new RuntimeImgException("try to process a mpeg content" , 717 );
        }
        if (cpr.outputFormat.equals("mpeg" )) {
          if (!cpr.isOnlyFileFormatCommand())
            throw new RuntimeImgException("try to process a mpeg content" , 717 );
          OrdMPEGCodec.copyMPEGstream(instr, dcmObject, outstr);
          return;
        }
        throw new RuntimeImgException("try to convert to non-mpeg format from a mpeg dicom" , 716 );
      }if (cpr.outputFormat.equals("mpeg" )) {
        throw new RuntimeImgException("try to convert to mpeg format from a non-mpeg dicom" , 717 );
      }
      // A frame number of -1 with dicm output and more than one frame means every frame goes into
      // the result through convertMultiframeDicom.
      if ((cpr.outputFormat.equals("dicm" ) ) && (numOfFrames > 1)) if ((cpr.hasFrameNum) && (cpr.frameNum == -1))
        {
          convertMultiframeDicom(instr, dcmObject, outstr, destObj, cpr);
          return;
        }

      if (cpr.outputFormat.equals("avi" )) {
        convertAVI(instr, dcmObject, outstr, cpr);
        return;
      }

      // Frame selection, for example with 10 frames: frameNum 12 gives 559, frameNum 3 selects
      // frame 3, and -1 or a missing frame number leaves the default frame 1. With a single frame,
      // frameNum 1 also stays at frame 1.
      if (cpr.hasFrameNum) { if (cpr.frameNum > numOfFrames) {
          s_logger.warning("Invalid frame number: out of the range of frames" );
          throw new ImgException(559);
        }
        if ((cpr.frameNum > 0) && (numOfFrames > 1)) {
          frameNumber = cpr.frameNum;
          s_logger.finest(new Lazy<String>() {
            @Override
            public String force() {
              return "the current frame number is " + cpr.frameNum;
            }
          });
        }
        else if (cpr.frameNum == -1) {
          s_logger.finest("set frame number to default 1" );
        }
      }
      else {
        s_logger.finest("no frame number is specified: default 1" );
      }
      ((OrdDicomDecodeParam)cpr.decParam).setCurrentFrame(frameNumber);

      // The codec, bracketing, mapping and photometric values gathered below decide whether the
      // JPEG-copy shortcut may skip decoding.
      int codecName = dcmObject.getCompressionCodec();

      boolean doBracket = false;

      // Bracketing is turned on whenever the object asks for it; the window lookups serve only to
      // log a warning when those values are absent.
      if (dcmObject.bracketPixelValues()) {
        doBracket = true;
        try {
          dcmObject.getWindowCenter();
          dcmObject.getWindowWidth();
        } catch (Throwable e) {
          s_logger.warning("Bracket values not exist" );
        }
      }
      boolean doMapping = false;
      // A slope of 1 with intercept 0 leaves values unchanged, so only other values turn mapping
      // on; for example slope 2 with intercept 0 sets doMapping.
      if (dcmObject.mapStoredValues()) {
        try {
          if ((dcmObject.getStoredValueMappingSlope() != 1) || (dcmObject.getStoredValueMappingIntercept() != 0))
            doMapping = true;
        }
        catch (Throwable e) {
          s_logger.warning("Mapping values not exist" );
        }
      }

      int pmi = dcmObject.getPhotometricInterpretation();

      // For codecs 3001 and 3002 the compressed JPEG bytes of the frame are copied out without
      // decoding, but only for a plain format change to jpeg with 8-bit allocation, pixel
      // representation other than 2001, photometric value other than 1, compression other than 18
      // or 19, and no bracketing or mapping. In every other case the switch ends and the general
      // decode below runs.
      switch (codecName) {
      case 3001 :
      case 3002 :
        if ((cpr.outputFormat.equals("jpeg" ) ) && (cpr.isOnlyFileFormatCommand()) && (cpr.compression != 18) && (cpr.compression != 19) && (dcmObject.getBitsAllocated() == 8) && (dcmObject.getPixelRepresentation() != 2001) && (pmi != 1) && (!doBracket) && (!doMapping))
        {
          // Photometric values 11 and 12 are rejected on this shortcut with 705 instead of being
          // copied.
          if ((pmi == 11) || (pmi == 12)) {
            s_logger.warning("YBR_ICT or YBR_RCT is not supported for non-JPEG2000 encoded DICOM" );
            throw new RuntimeImgException("Dicom: unsupported photometric interpretation: " + pmi, 705 );
          }

          OrdDicomImage.copyJPEGstream(instr, dcmObject, frameNumber, outstr);
          s_logger.finest("copy JPEG stream" );
          return;
        }
      }
    } else if ((isFrom.equals("createDicom" ) ) && (cpr.outputFormat.equals("dicm" )))
    {
      boolean bEncodeToDicom = false;

      // A jpeg source with compression 1 is encoded directly only when the destination photometric
      // value is 2, 4 or 9; other values fall through to the general path.
      if ((selectedDecoder.equals("jpeg" ) ) && (cpr.compression == 1))
      {
        switch (destObj.getPhotometricInterpretation())
        {
        case 2 :
        case 4 :
        case 9 :
          bEncodeToDicom = true;
          break;
        default:
          break;
        } } else if (cpr.compression == 17)
      {
        if (!selectedDecoder.equals("mpeg" )) {
          final String decoderName = selectedDecoder;
          s_logger.warning(new Lazy<String>() {
            @Override
            public String force() {
              return "try to write a " + decoderName + " content to a mpeg dicom"; } } );
        }

        bEncodeToDicom = true;
      } else if ((selectedDecoder.equals("mpeg" )) && (cpr.compression != 17)) {
        throw new RuntimeImgException("try to convert a mpeg to a non-mpeg dicom" , 716 );
      }

      // The encoder is given the raw input stream, not a decoded image, so no operations from the
      // command are applied on this path.
      if (bEncodeToDicom) {
        cpr.setupEncodeParam();
        ((OrdDicomEncodeParam)cpr.encParam).setDicomObject(destObj);

        ImageEncoder encoder = ImageCodec.createImageEncoder(cpr.outputFormat, outstr, cpr.encParam);
        try
        {
          long encStart = 0L;
          long encEnd = 0L;
          if (DebugPrinter.staticWillDebugPrint()) {
            encStart = System.currentTimeMillis();
          }
          ((OrdDicomImageEncoder)encoder).encode(instr);
          if (DebugPrinter.staticWillDebugPrint()) {
            encEnd = System.currentTimeMillis();
            DebugPrinter.staticDebugPrint("Encoded image in " + (encEnd - encStart) + " millis" );
          }
          outstr.close();
          return;
        } catch (IOException ioe) {
          throw new ImgException(710, ioe);
        }
      }

    }

    // General path: decode one image, using the page number when the command gives one.
    ImageDecoder decoder = ImageCodec.createImageDecoder(selectedDecoder, instr, cpr.decParam);

    RenderedImage im1 = null;
    try {
      if (cpr.hasPageNum)
        im1 = decoder.decodeAsRenderedImage(cpr.pageNum);
      else
        im1 = decoder.decodeAsRenderedImage();
      // The decoder name is stored as the "codec_name" property on the image.
      im1 = ImgUtils.setProperty(im1, "codec_name" , selectedDecoder);
    } catch (Exception e1) {
      throw new ImgException(703, e1);
    }
    // For dicm output the encode parameters are set up here, before processing, so they can carry
    // the destination object; processSingleImage then skips its own setup for dicm.
    if (cpr.outputFormat.equals("dicm" )) {
      cpr.setupEncodeParam();
      ((OrdDicomEncodeParam)cpr.encParam).setDicomObject(destObj);

      // DICOM to dicm with compression 0, 1, 12 or 14 turns on the mask on the decoded image and
      // marks the source as masked; createDicom marks the source as masked in every case.
      if ((selectedDecoder.equals("dicm" )) && ((cpr.compression == 1) || (cpr.compression == 12) || (cpr.compression == 0) || (cpr.compression == 14)))
      {
        OrdDicomImage oct = (OrdDicomImage)im1;
        oct.setUseMask(true);
        ((OrdDicomEncodeParam)cpr.encParam).setSourceImageMasked(true);
      } else if (isFrom.equals("createDicom" )) {
        ((OrdDicomEncodeParam)cpr.encParam).setSourceImageMasked(true);
      }

    }

    // A DICOM source going to any non-dicm format always has its mask turned on.
    if ((selectedDecoder.equals("dicm" ) ) && (!cpr.outputFormat.equals("dicm" )))
    {
      OrdDicomImage oct = (OrdDicomImage)im1;
      oct.setUseMask(true);
    }

    im1 = processSingleImage(im1, cpr);

    ImageCodec.getCodec(cpr.outputFormat);
    ImageEncoder encoder = ImageCodec.createImageEncoder(cpr.outputFormat, outstr, cpr.encParam);
    try
    {
      long encStart = 0L;
      long encEnd = 0L;
      if (DebugPrinter.staticWillDebugPrint()) {
        encStart = System.currentTimeMillis();
      }
      // After encoding, the output stream is closed and a RenderedOp result is disposed; encode
      // time is measured only when debug printing is on.
      encoder.encode(im1);
      outstr.close();
      if ((im1 instanceof RenderedOp)) {
        ((RenderedOp)im1).dispose();
      }
      if (DebugPrinter.staticWillDebugPrint()) {
        encEnd = System.currentTimeMillis();
        DebugPrinter.staticDebugPrint("Encoded image in " + (encEnd - encStart) + " millis" );
      }
    } catch (IOException ioe) {
      throw new ImgException(710, ioe);
    } finally {
      jai.getTileCache().flush();
    }
  }

  /**
   * Runs the command's operations on one decoded image and returns the final image, attaching
   * encode metadata last. Order matters: quantize properties, crop, gamma, contrast, scale,
   * rotate, flip or mirror, then color space. Crop coordinates therefore refer to the unscaled
   * image and rotation applies to the scaled one.
   */
  private static RenderedImage processSingleImage(RenderedImage imIn, DcmCvtCommand cpr)
      throws ImgException
  {
    RenderedImage image = imIn;

    ImgUtils.verifyImageFields(image);

    // Packed JPEG pixel data is unpacked to interleaved bytes unless the output is jpeg.
    if ((JPEGHeadCodec.isJpegPacked(image)) && (!cpr.outputFormat.equals("jpeg" )))
    {
      image = JPEGHeadCodec.packedIntToInterleavedByte(image);
    }

    RenderedImage op = CvtOps.wrapOpImage(image);

    // Options are adjusted against the wrapped image before any operation is added.
    cpr.adjustCvtOptions(op);

    if (!cpr.outputFormat.equals("dicm" )) {
      cpr.setupEncodeParam();
    }

    if (cpr.hasQuantizeMethod) {
      op = setQuantizeMethod(op, cpr);
    }
    if (cpr.hasCut) {
      op = CvtOps.crop(op, cpr.x, cpr.y, cpr.width, cpr.height);
    }
    if (cpr.hasGamma) {
      op = CvtOps.gammaCorrect(op, cpr.gammas);
    }
    if (cpr.hasContrast) {
      op = CvtOps.contrastEnhance(op, cpr.contrasts);
    }

    // Only one scaling mode runs: explicit factors take precedence over fixed size, which takes
    // precedence over max size.
    if ((cpr.hasXScale) || (cpr.hasYScale))
    {
      op = CvtOps.scaleFactors(op, cpr.xScale, cpr.yScale);
    } else if (cpr.hasFixedScale) {
      op = CvtOps.scaleFixed(op, cpr.xSize, cpr.ySize);
    } else if (cpr.hasMaxScale) {
      op = CvtOps.scaleMax(op, cpr.xSize, cpr.ySize);
    }
    if (cpr.hasRotation) {
      op = CvtOps.rotate(op, cpr.rotation);
    }
    if ((cpr.hasFlip) || (cpr.hasMirror)) {
      op = CvtOps.flipAndMirror(op, cpr.hasFlip, cpr.hasMirror);
    }
    // Color conversion happens only when the command sets content: colorSpace 2 gives monochrome,
    // 0 gives gray, and any other value gives RGB.
    boolean toRGB = cpr.hasContent;

    if (toRGB) {
      if (2 == cpr.colorSpace) {
        op = CvtOps.enforceMonochrome(op);
        toRGB = false;
      }
    }

    if (toRGB) {
      if (0 == cpr.colorSpace) {
        op = CvtOps.enforceGray(op, cpr.bitDepth, cpr.pixInterp, cpr.alphaSpec);
        toRGB = false;
      }
    }

    if (toRGB) {
      op = CvtOps.enforceRGB(op, cpr.bitDepth, cpr.pixInterp, cpr.alphaSpec);

      toRGB = false;
    }

    cpr.encodeMetadata(op);
    if (DebugPrinter.staticWillDebugPrint()) {
      ImgUtils.printProcessChain(op, "**Diagnostic Output:" );
    }
    return op;
  }

  /**
   * Maps the quantize method code to a name stored as the "im_quantize_method" property on the
   * image, with an optional "im_quantize_argument" property. Code 2 is "threshold" and always sets
   * the argument, 3 is "median_cut" and sets it only when one was given, 1 is "ordered_dither",
   * and 0 or any unknown code is "error_diffusion". Case 1 is last, so it needs no break.
   */
  private static RenderedImage setQuantizeMethod(RenderedImage image, DcmCvtCommand cpr) {
    String quantizeMethodName = null;

    Integer quantizeArg = null;

    switch (cpr.quantizeMethod) {
    case 2 :
      quantizeMethodName = "threshold" ;
      quantizeArg = new Integer(cpr.quantizeArgument);
      break;
    case 3 :
      quantizeMethodName = "median_cut" ;
      if (cpr.hasQuantizeArgument)
        quantizeArg = new Integer(cpr.quantizeArgument);
      break;
    case 0 :
      default:
        quantizeMethodName = "error_diffusion" ;
        break;
    case 1 :
      quantizeMethodName = "ordered_dither" ;
    }

    if (quantizeArg != null) {
      image = ImgUtils.setProperty(image, "im_quantize_argument" , quantizeArg);
    }

    image = ImgUtils.setProperty(image, "im_quantize_method" , quantizeMethodName);

    return image;
  }

  /**
   * Unlike ConvertMethod, no MPEG detection is done, and any decoder other than "dicm" ends in
   * ImgException 3, including the "rpix" choice made for headerless input.
   */
  private static void largeImageConvertMethod(SeekableStream instr, DicomObj dcmObject, OutputStream outstr, DicomObj destObj, String command, String headerlessInfo)
      throws ImgException
  {
    if (!DcmCodecs.isLoaded()) {
      DcmCodecs.registerCodecs(clientSideInvoker);
    }
    if (!Operations.isLoaded()) {
      Operations.registerOps(clientSideInvoker);
    }
    String[] decoderNames = null;

    String selectedDecoder = null;

    if ((null != headerlessInfo) && (headerlessInfo.length() > 0))
    {
      selectedDecoder = "rpix";
    } else {
      decoderNames = null;
      try {
        decoderNames = ImgUtils.getDecoderNames(instr);
      } catch (IllegalArgumentException iae) {
        throw new ImgException(702, iae);
      } catch (IOException ioe) {
        throw new ImgException(703, ioe);
      }

      if ((null == decoderNames) || (decoderNames.length == 0)) {
        throw new ImgException(705);
      }
      selectedDecoder = decoderNames[0];
    }

    if (selectedDecoder.equals("dicm" )) {
      largeDicomConvertMethod(instr, dcmObject, outstr, destObj, command, headerlessInfo);
      return;
    }

    throw new ImgException(3);
  }

  /**
   * Large-image DICOM conversion: the decode parameters and the decoded image are both flagged
   * big. Scale factors are worked out from the original size and applied before any other
   * operation, optionally starting from a smaller sampling image. The remaining steps match
   * processSingleImage except that scaling has already been applied.
   */
  private static void largeDicomConvertMethod(SeekableStream instr, DicomObj dcmObject, OutputStream outstr, DicomObj destObj, String command, String headerlessInfo)
      throws ImgException
  {
    String selectedDecoder = "dicm";

    DcmCvtCommand cpr = new DcmCvtCommand(command, selectedDecoder, dcmObject, headerlessInfo);

    ((OrdDicomDecodeParam)cpr.decParam).setIsBig(true);

    ImageDecoder decoder = ImageCodec.createImageDecoder(selectedDecoder, instr, cpr.decParam);

    RenderedImage im1 = null;
    try {
      if (cpr.hasPageNum)
        im1 = decoder.decodeAsRenderedImage(cpr.pageNum);
      else
        im1 = decoder.decodeAsRenderedImage();
      im1 = ImgUtils.setProperty(im1, "codec_name" , selectedDecoder);
    } catch (Exception e1) {
      throw new ImgException(703, e1);
    }

    if (cpr.outputFormat.equals("dicm" )) {
      cpr.setupEncodeParam();
      ((OrdDicomEncodeParam)cpr.encParam).setDicomObject(destObj);

      // Here only compression 1 turns on masking for dicm output.
      if (cpr.compression == 1) {
        OrdDicomImage oct = (OrdDicomImage)im1;
        oct.setUseMask(true);
        ((OrdDicomEncodeParam)cpr.encParam).setSourceImageMasked(true);
      }

    }

    if ((selectedDecoder.equals("dicm" ) ) && (!cpr.outputFormat.equals("dicm" )))
    {
      OrdDicomImage oct = (OrdDicomImage)im1;
      oct.setUseMask(true);
    }

    OrdDicomImage ordOct = null;
    if (selectedDecoder.equals("dicm" )) {
      ordOct = (OrdDicomImage)im1;
      ordOct.setBig(true);
    }

    int orig_height = im1.getHeight();
    int orig_width = im1.getWidth();

    int width = orig_width;
    int height = orig_height;

    float xScale = 1.0F;
    float yScale = 1.0F;

    if (cpr.hasXScale) {
      xScale = cpr.xScale;
    }
    if (cpr.hasYScale) {
      yScale = cpr.yScale;
    }
    if (cpr.hasFixedScale) {
      // Worked example: a 4000x3000 image with a fixed size of 400x300 gives xScale 0.1 and yScale
      // 0.1.
      xScale = (float)cpr.xSize / orig_width;
      yScale = (float)cpr.ySize / orig_height;
    }
    if (cpr.hasMaxScale) {
      // Max scale keeps the aspect ratio: for 4000x3000 into 200x300 the factors are 0.05 and 0.1,
      // so both scales become 0.05.
      xScale = Math.min((float)cpr.xSize / orig_width, (float)cpr.ySize / orig_height);
      yScale = xScale;
    }
    // Upscaling is refused with ImgException 3.
    if ((xScale > 1.0F) || (yScale > 1.0F)) {
      throw new ImgException(3);
    }
    // for strong downscaling start from a subsampled image
    if ((xScale <= 0.1F) && (yScale <= 0.1F))
    {
      // When the sampling image comes back null, the full image is used and width and height keep
      // their original values.
      RenderedImage ri = ordOct.getSamplingImage(xScale, yScale);
      if (ri != null) {
        im1 = ri;
        width = im1.getWidth();
        height = im1.getHeight();
      }
    }

    if ((cpr.hasXScale) || (cpr.hasYScale))
    {
      // Target sizes come from the original dimensions, so a 0.5 factor on a 4000-pixel width
      // gives 2000, whatever image was chosen above.
      int newWidth = (int)(cpr.xScale * orig_width);
      int newHeight = (int)(cpr.yScale * orig_height);
      // Resampling is skipped when the current image, possibly the sampling image, already has the
      // target size.
      if ((newWidth != width) || (newHeight != height)) {
        im1 = CvtOps.scaleFixed(im1, newWidth, newHeight);
      }
    } else if (cpr.hasFixedScale) {
      if ((width != cpr.xSize) || (height != cpr.ySize)) {
        im1 = CvtOps.scaleFixed(im1, cpr.xSize, cpr.ySize);
      }
    }
    else if ((cpr.hasMaxScale) && (
      ((float)cpr.xSize / orig_width < (float)cpr.ySize / orig_height) ? width != cpr.xSize : height != cpr.ySize))
    {
      im1 = CvtOps.scaleMax(im1, cpr.xSize, cpr.ySize);
    }

    ImgUtils.verifyImageFields(im1);

    if ((JPEGHeadCodec.isJpegPacked(im1)) && (!cpr.outputFormat.equals("jpeg" )))
    {
      im1 = JPEGHeadCodec.packedIntToInterleavedByte(im1);
    }

    RenderedImage op = CvtOps.wrapOpImage(im1);
    cpr.adjustCvtOptions(op);

    if (!cpr.outputFormat.equals("dicm" )) {
      cpr.setupEncodeParam();
    }

    if (cpr.hasQuantizeMethod) {
      op = setQuantizeMethod(op, cpr);
    }

    if (cpr.hasCut) {
      op = CvtOps.crop(op, cpr.x, cpr.y, cpr.width, cpr.height);
    }

    if (cpr.hasGamma) {
      op = CvtOps.gammaCorrect(op, cpr.gammas);
    }

    if (cpr.hasContrast) {
      op = CvtOps.contrastEnhance(op, cpr.contrasts);
    }

    if (cpr.hasRotation) {
      op = CvtOps.rotate(op, cpr.rotation);
    }
    if ((cpr.hasFlip) || (cpr.hasMirror)) {
      op = CvtOps.flipAndMirror(op, cpr.hasFlip, cpr.hasMirror);
    }
    boolean toRGB = cpr.hasContent;

    if (toRGB) {
      if (2 == cpr.colorSpace) {
        op = CvtOps.enforceMonochrome(op);
        toRGB = false;
      }
    }

    if (toRGB) {
      if (0 == cpr.colorSpace) {
        op = CvtOps.enforceGray(op, cpr.bitDepth, cpr.pixInterp, cpr.alphaSpec);
        toRGB = false;
      }
    }

    if (toRGB) {
      op = CvtOps.enforceRGB(op, cpr.bitDepth, cpr.pixInterp, cpr.alphaSpec);

      toRGB = false;
    }

    cpr.encodeMetadata(op);

    if (DebugPrinter.staticWillDebugPrint()) {
      ImgUtils.printProcessChain(op, "**Diagnostic Output:" );
    }
    ImageCodec.getCodec(cpr.outputFormat);
    ImageEncoder encoder = ImageCodec.createImageEncoder(cpr.outputFormat, outstr, cpr.encParam);
    try
    {
      long encStart = 0L;
      long encEnd = 0L;
      if (DebugPrinter.staticWillDebugPrint()) {
        encStart = System.currentTimeMillis();
      }
      encoder.encode(op);
      outstr.close();
      if ((op instanceof RenderedOp)) {
        ((RenderedOp)op).dispose();
      }
      if (DebugPrinter.staticWillDebugPrint()) {
        encEnd = System.currentTimeMillis();
        DebugPrinter.staticDebugPrint("Encoded image in " + (encEnd - encStart) + " millis" );
      }
    } catch (IOException ioe) {
      throw new ImgException(710, ioe);
    } finally {
      jai.getTileCache().flush();
    }
  }

  /**
   * Decodes frames 1 to N of the source in turn, each with a new decoder on the same stream,
   * processes each with the same DcmCvtCommand, and encodes all of them in one call. Frame i is
   * stored at index i - 1. A null destination ends in a DicomAssertion after the encode parameters
   * are set up but before any frame is decoded.
   */
  private static void convertMultiframeDicom(SeekableStream instr, DicomObj dcmObject, OutputStream outstr, DicomObj destObj, DcmCvtCommand cpr)
      throws ImgException
  {
    String selectedDecoder = "dicm";
    int numberOfFrames = dcmObject.getNumberOfFrames();

    RenderedImage[] images = new RenderedImage[numberOfFrames];

    cpr.setupEncodeParam();
    if (destObj == null) {
      s_logger.severe("destinatin object is null when encoding multiframe dicom." );
      throw new DicomAssertion("destinatin object is null when encoding multiframe dicom." , 53599 );
    }

    ((OrdDicomEncodeParam)cpr.encParam).setDicomObject(destObj);

    // Compression 1 marks the source as masked and turns on the mask on every decoded frame.
    if (cpr.compression == 1) {
      ((OrdDicomEncodeParam)cpr.encParam).setSourceImageMasked(true);
    }
    for (int i = 1; i <= numberOfFrames; i++) {
      ((OrdDicomDecodeParam)cpr.decParam).setCurrentFrame(i);

      ImageDecoder decoder = ImageCodec.createImageDecoder(selectedDecoder, instr, cpr.decParam);

      RenderedImage im1 = null;
      try {
        if (cpr.hasPageNum)
          im1 = decoder.decodeAsRenderedImage(cpr.pageNum);
        else
          im1 = decoder.decodeAsRenderedImage();
        im1 = ImgUtils.setProperty(im1, "codec_name" , selectedDecoder);
      } catch (Exception e) {
        throw new ImgException(703, e);
      }

      if (cpr.compression == 1) {
        OrdDicomImage oct = (OrdDicomImage)im1;
        oct.setUseMask(true);
      }

      images[(i - 1)] = processSingleImage(im1, cpr);
    }

    ImageCodec.getCodec(cpr.outputFormat);
    ImageEncoder encoder = ImageCodec.createImageEncoder(cpr.outputFormat, outstr, cpr.encParam);
    try
    {
      long encStart = 0L;
      long encEnd = 0L;
      if (DebugPrinter.staticWillDebugPrint()) {
        encStart = System.currentTimeMillis();
      }
      ((OrdDicomImageEncoder)encoder).encode(images);
      outstr.close();
      // Frames are disposed only after the whole array has been encoded and the stream closed.
      for (int i = 0; i < numberOfFrames; i++) {
        if ((images[i] instanceof RenderedOp)) {
          ((RenderedOp)images[i]).dispose();
        }
      }
      if (DebugPrinter.staticWillDebugPrint()) {
        encEnd = System.currentTimeMillis();
        DebugPrinter.staticDebugPrint("Encoded image in " + (encEnd - encStart) + " millis" );
      }
    } catch (IOException ioe) {
      throw new ImgException(710, ioe);
    } finally {
      jai.getTileCache().flush();
    }
  }

  /**
   * Produces AVI output from every frame of the DICOM source, always with the mask on. The encode
   * parameters receive the source object rather than a destination object.
   */
  private static void convertAVI(SeekableStream instr, DicomObj dcmObject, OutputStream outstr, DcmCvtCommand cpr)
      throws ImgException
  {
    String selectedDecoder = "dicm" ;
    int numberOfFrames = dcmObject.getNumberOfFrames();

    RenderedImage[] images = new RenderedImage[numberOfFrames];

    cpr.setupEncodeParam();
    ((OrdAVIEncodeParam)cpr.encParam).setDicomObject(dcmObject);

    for (int i = 1; i <= numberOfFrames; i++) {
      ((OrdDicomDecodeParam)cpr.decParam).setCurrentFrame(i);

      ImageDecoder decoder = ImageCodec.createImageDecoder(selectedDecoder, instr, cpr.decParam);

      RenderedImage im1 = null;
      try {
        if (cpr.hasPageNum)
          im1 = decoder.decodeAsRenderedImage(cpr.pageNum);
        else
          im1 = decoder.decodeAsRenderedImage();
        im1 = ImgUtils.setProperty(im1, "codec_name" , selectedDecoder);
      } catch (Exception e) {
        throw new ImgException(703, e);
      }

      OrdDicomImage oct = (OrdDicomImage)im1;
      oct.setUseMask(true);

      images[(i - 1)] = processSingleImage(im1, cpr);
    }

    ImageCodec.getCodec(cpr.outputFormat);
    ImageEncoder encoder = ImageCodec.createImageEncoder(cpr.outputFormat, outstr, cpr.encParam);
    try
    {
      long encStart = 0L;
      long encEnd = 0L;
      if (DebugPrinter.staticWillDebugPrint()) {
        encStart = System.currentTimeMillis();
      }
      ((OrdAVIVideoEncoder)encoder).encode(images);
      outstr.close();
      for (int i = 0; i < numberOfFrames; i++) {
        if ((images[i] instanceof RenderedOp)) {
          ((RenderedOp)images[i]).dispose();
        }
      }
      if (DebugPrinter.staticWillDebugPrint()) {
        encEnd = System.currentTimeMillis();
        DebugPrinter.staticDebugPrint("Encoded image in " + (encEnd - encStart) + " millis" );
      }
    } catch (IOException ioe) {
      throw new ImgException(710, ioe);
    } finally {
      // This flushes the tile cache of JAI.getDefaultInstance(), not the jai field used by the
      // other methods.
      JAI.getDefaultInstance().getTileCache().flush();
    }
  }
}
