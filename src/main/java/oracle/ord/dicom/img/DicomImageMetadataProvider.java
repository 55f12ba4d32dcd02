package oracle.ord.dicom.img;

/**
 This is a metadata provider for DICOM image. The purpose of this
 interface is to CVT DICOM codec. Outside the CVT DICOM codec,
 this class is not for use.
 */

public interface DicomImageMetadataProvider
{
  int ATTRIBUTE_NOT_PRESENT = -1;
  int ATTRIBUTE_INVALID     = -2;

  int PHOTOMETRIC_INTERPRETATION_MONOCHROME1      = 1;
  int PHOTOMETRIC_INTERPRETATION_MONOCHROME2      = 2;
  int PHOTOMETRIC_INTERPRETATION_PALETTECOLOR     = 3;
  int PHOTOMETRIC_INTERPRETATION_RGB              = 4;
  int PHOTOMETRIC_INTERPRETATION_HSV              = 5;
  int PHOTOMETRIC_INTERPRETATION_ARGB             = 6;
  int PHOTOMETRIC_INTERPRETATION_CMYK             = 7;
  int PHOTOMETRIC_INTERPRETATION_YBR_FULL         = 8;
  int PHOTOMETRIC_INTERPRETATION_YBR_FULL_422     = 9;
  int PHOTOMETRIC_INTERPRETATION_YBR_PARTIAL_422  = 10;
  int PHOTOMETRIC_INTERPRETATION_YBR_ICT          = 11;
  int PHOTOMETRIC_INTERPRETATION_YBR_RCT          = 12;

  int PLANAR_CONFIGURATION_INTERLEAVED         = 1000;
  int PLANAR_CONFIGURATION_PLANEATONCE         = 1001;

  int PIXEL_REPRESENTATION_UNSIGNED            = 2000;
  int PIXEL_REPRESENTATION_2SCOMP              = 2001;

  int PIXEL_COMPRESSION_NONE                   = 3000;
  int PIXEL_COMPRESSION_JPEG_BASELINE          = 3001;
  int PIXEL_COMPRESSION_JPEG_EXTENDED          = 3002;
  int PIXEL_COMPRESSION_JPEG_LOSSLESS_NON_HIER = 3003;
  int PIXEL_COMPRESSION_JPEG_LOSSLESS_DEFAULT  = 3004;
  int PIXEL_COMPRESSION_JPEG_LS_LOSSLESS       = 3005;
  int PIXEL_COMPRESSION_JPEG_LS_LOSSY          = 3006;
  int PIXEL_COMPRESSION_JPEG2000_LOSSLESS      = 3007;
  int PIXEL_COMPRESSION_JPEG2000_LOSSY         = 3008;
  int PIXEL_COMPRESSION_MPEG2_MM               = 3100;

  int PIXEL_COMPRESSION_RLE                    = 3200;
  int PIXEL_COMPRESSION_EXRAW_LE               = 3201;
  int PIXEL_COMPRESSION_EXRAW_BE               = 3202;
  int PIXEL_COMPRESSION_EXDEFLATED_LE          = 3203;

  int PIXEL_COMPRESSION_OTHER                  = 3999;

  /**
   Returns the number of samples per pixel.
   Returns vrNoSpp if SamplesPerPixel is not present.
   @return the number of samples per pixel, or negative value for exception.
   */
  int getSamplesPerPixel();

  /**
   Returns the photometric interpretation PHOTOMETRIC_INTERPRETATION_ value.
   @return the photometric interpretation or negative value for exception.
   */
  int getPhotometricInterpretation();

  /**
   Returns the number of rows of the image pixel data.
   Returns vrNoRows if Rows is not present.
   @return the number of rows, or negative value for exception.
   */
  int getRows();

  /**
   Returns the number of columns of the image pixel data.
   Returns vrNoCols if Columns is not present.
   @return the number of columns, or negative value for exception.
   */
  int getColumns();

  /**
   Returns the number of bits allocated for each pixel in the image pixel data.
   Returns vrNoBits, vrNoSpp, vrNoRows, vrNoCols (in that order) if any of the
   above attributes not present.
   @return the number of bits allocated, or negative value for exception.
   */
  int getBitsAllocated();

  /**
   Returns the number of bits used for each pixel in the image pixel data.
   Returns vrNoBits, vrNoSpp, vrNoRows, vrNoCols (in that order) if any of the
   above attributes not present.
   @return the number of bits actually used, or negative value for exception.
   */
  int getBitsStored();

  /**
   Returns the high bit.
   Returns vrNoHighBit if HighBit is not present.
   @return the high bit, or negative value for exception.
   */
  int getHighBit();

  /**
   Returns the pixel representation.
   Returns vrNoPixRep if it is not present.
   @return PIXEL_REPRESENTATION_ UNSIGNED or 2SCOMP, or negative value
   for exception.
   */
  int getPixelRepresentation();

  /**
   Returns the pixel data.
   Returns the 0x0000:0x0000 value or negative value for exception.
   @return the pixel data sink, or negative value for exception.
   */
  long getPixelData();

  /**
   Returns the pixel data of the given frame.
   Returns the 0x0000:0x0000 value if no frame is given or negative value for
   exception.
   @param frameNo the frame number
   @return the pixel data sink, or negative value for exception.
   */
  long getPixelData(int frameNo);

  /**
   Returns the number of frames specified by the NumberOfFrames attribute.
   Returns vrNoNumberOfFrames if NumberOfFrames is not present.
   @return the number of frames, or negative value for exception.
   */
  int getNumberOfFrames();

  /**
   Should stored values be mapped to to another pixel values using
   RescaleSlope and RescaleIntercept value ?
   Returns false if either RescaleSlope and RescaleIntercept value is
   not present.
   @return true if stored values should be mapped
   */
  boolean mapStoredValues();

  /**
   Returns the rescale slope (RescaleSlope) that should be applied to the
   stored values.
   Returns vrNoRescaleSlope if RescaleSlope value is not present.
   @return the RescaleSlope, or negative value for exception.
   */
  double getStoredValueMappingSlope();

  /**
   Returns the rescale intercept (RescaleIntercept) that should be applied
   to the stored values.
   Returns vrNoRescaleIntercept if RescaleIntercept value is not present.
   @return the RescaleIntercept, or negative value for exception.
   */
  double getStoredValueMappingIntercept();

  /**
   Should pixel values be bracketed using the WindowCenter and WindowWidth
   values ?
   Returns false if either WindowCenter and WindowWidth is not present.
   @return true if pixel value should bracketed.
   */
  boolean bracketPixelValues();

  /**
   Returns the window center (WindowCenter) that should be used to
   bracketed the pixel values.
   Returns vrNoWindowCenter if WindowCenter value is not present.
   @return the window center, or negative value for exception.
   */
  double getWindowCenter();

  /**
   Returns the window width (WindowWidth) that should be used to
   bracketed the pixel values.
   Returns vrNoWindowWidth if WindowWidth value is not present.
   @return the window width, or negative value for exception.
   */
  double getWindowWidth();

  /**
   Does the minimum and maximum pixel value (after mapping and bracketing)
   present in the meta data ?
   Returns false if either the minimum or maximum pixel value
   (after mapping and bracketing) is not present.
   @return true if minimum and mamximum values present
   */
  boolean hasMinMaxValue();

  /**
   Returns the minimum pixel value (after mapping and bracketing).
   Returns vrNoSmallestImagePixelValue if either the minimum pixel value
   (after mapping and bracketing) or SmallestImagePixelValue value is not present.
   @return the minimum pixel value, or negative value for exception
   */
  int getPixelMinValue();

  /**
   Returns the maximum pixel value (after mapping and bracketing).
   Returns vrNoLargestImagePixelValue if either the maximum pixel value
   (after mapping and bracketing) or LargestImagePixelValue value is not present.
   @return the maximum pixel value, or negative value for exception
   */
  int getPixelMaxValue();

  /**
   Returns the planar configuration.
   Returns vrNoPlanarConfiguration if PlanarConfiguration value is not present.
   @return PLANAR_CONFIGURATION_ INTERLEAVED or PLANEATONCE.
   */
  int getPlanarConfiguration();

  /**
   Returns the red palette color lookup table descriptor attribute.
   Return an array of three integers:
   the first integer is the number of entries in the lookup table,
   the second integer is the first stored pixel value mapped by this lookup table,
   the third integer is the number of bits for each entry in the lookup table.
   Return null if RedPaletteColorLookupTableDescriptor is not present or there
   was an error.
   @return the RedPaletteColorLookupTableDescriptor attribute,
   @see #getRedPaletteColorLookupTableData()
   */
  int[] getRedPaletteColorLookupTableDescriptor();

  /**
   Returns the red palette color lookup table data.
   @return the red palette color lookup table data
   @see #getRedPaletteColorLookupTableDescriptor()
   */
  int[] getRedPaletteColorLookupTableData();

  /**
   Returns the blue palette color lookup table descriptor attribute.
   Return an array of three integers:
   the first integer is the number of entries in the lookup table,
   the second integer is the first stored pixel value mapped by this lookup table,
   the third integer is the number of bits for each entry in the lookup table.
   Return null if BluePaletteColorLookupTableDescriptor is not present or there
   was an error.
   @return the BluePaletteColorLookupTableDescriptor attribute,
   @see #getBluePaletteColorLookupTableData()
   */
  int[] getBluePaletteColorLookupTableDescriptor();

  /**
   Returns the blue palette color lookup table data.
   @return the blue palette color lookup table data
   @see #getBluePaletteColorLookupTableDescriptor()
   */
  int[] getBluePaletteColorLookupTableData();

  /**
   Returns the green palette color lookup table descriptor attribute.
   Return an array of three integers:
   the first integer is the number of entries in the lookup table,
   the second integer is the first stored pixel value mapped by this lookup table,
   the third integer is the number of bits for each entry in the lookup table.
   Return null if GreenPaletteColorLookupTableDescriptor is not present or there
   was an error.
   @return the GreenPaletteColorLookupTableDescriptor attribute,
   @see #getGreenPaletteColorLookupTableData()
   */
  int[] getGreenPaletteColorLookupTableDescriptor();

  /**
   Returns the green palette color lookup table data value.
   @return the green palette color lookup table data
   @see #getGreenPaletteColorLookupTableDescriptor()
   */
  int[] getGreenPaletteColorLookupTableData();

  /**
   Returns an array of the size of each compressed frame.
   @return an array of the size of each compressed frame.
   */
  long[] getCompressedImage();

  /**
   Returns the size of the indicated compressed frame.
   @param frame the compressed frame for which to return the size if > 0.
   For all frames, specify -1 or all zeroes.
   @return the size of the compressed frame.
   */
  long[] getCompressedImage(int frame);

  /**
   Returns the PIXEL_COMPRESSION codec to be used.
   @return the PIXEL_COMPRESSION codec to be used.
   */
  int getCompressionCodec();
}
