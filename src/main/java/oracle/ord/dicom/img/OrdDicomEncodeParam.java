package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageEncodeParam;

import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.media.jai.codec.JPEGHeadEncodeParam;

public class OrdDicomEncodeParam implements ImageEncodeParam
{
    /** Little endian byte order. This is the default. */
    public static final int LITTLE_ENDIAN    = 0;
    /** Big endian byte order. */
    public static final int BIG_ENDIAN       = 1;
    /** Use the SUN Encoders for compression. */
    public static final int JAI_CODEC = 0;
    /** Use the Image I/O API Encoders for compression. */
    public static final int IMAGEIO_CODEC = 1;
    /** Indicate encoding codec. JAI Default.
     *  Can also indicate IMAGEIO_CODEC */
    private int encoder_codec = JAI_CODEC;

    /**
     * The compression method. Default value -- <code>1</code>.
     */
    private int compressType = 1;
    /** Endianess, little or big */
    private int endianType = LITTLE_ENDIAN;
    /** Bits allocated. */
    private int bitsAllocated = -1;
    /** Bits stored. */
    private int bitsStored = -1;
    /** High Bit. */
    private int highBit = -1;
    /**
     *  Parameter to be passed to the compression engine for
     *  this compression method
     */
    private ImageEncodeParam compressParam = null;
    /** Image metadata provider for encoding. */
    private DicomImageMetadataProvider dimr = null;
    /** The owning Dicom Object, null if not set. */
    private DicomObj dcmObject = null;
    /** Masking state of the source image. */
    private boolean isSourceMasked = false;
    private int m_deflate_level = -1;

    public OrdDicomEncodeParam()
    {
        compressParam = new JPEGHeadEncodeParam();
    }

    /**
     * Sets the compression codec for this encoder.
     * Of the type JAI_CODEC or IMAGEIO_CODEC codecs.
     */
    public void setEncoderCodec(int codec)
    {
        encoder_codec = codec;
    }

    /**
     * Gets the encoder compression codec for this encoder.
     * Of the type JAI_CODEC or IMAGEIO_CODEC codecs.
     */
    public int getEncoderCodec()
    {
        return encoder_codec;
    }

    /**
     * Gets the compression for this encoder.
     */
    public int getCompression() { return compressType; }

    /**
     * Sets the compression for this encoder.
     */
    public void setCompression(int compression)
    {
        compressType = compression;
    }

    /**
     * Gets the endianess for this encoder.
     */
    public int getEndian() { return endianType; }

    /**
     * Sets the endianess for this encoder.
     */
    public void setEndian(int endian)
    {
        endianType = endian;
    }

    /**
     * Gets the compression parameter for this encoder.
     * This is an ImageEncodeParam.
     */
    public ImageEncodeParam getCompressionParam()
    {
        return compressParam;
    }

    /**
     * Sets the compression parameter for this encoder.
     * This is an ImageEncodeParam.
     */
    public void setCompressionParam(ImageEncodeParam param)
    {
        compressParam = param;
    }

    /**@return The Dicom Object pointer, null if not set. */
    public DicomObj getDicomObject() { return dcmObject; }

    /**@param dcmObject Set the Dicom Object pointer (owner of current
     *           object being constructed */
    public void setDicomObject(DicomObj dcmObject)
    { this.dcmObject = dcmObject; }

    /**@return masking state of source image. */
    public boolean isSourceImageMasked() { return isSourceMasked; }

    /**@param isSourceMasked Set the masking state of this image. */
    public void setSourceImageMasked(boolean isSourceMasked)
    { this.isSourceMasked = isSourceMasked; }

    public void setDeflateLevel(int level) { m_deflate_level = level; }

    public int getDeflateLevel() { return m_deflate_level; }
}
