package oracle.ord.dicom.util.io;

/**
 * Closeable with separately shut-down input and output sides.
 */
public interface InputOutputCloseable extends InputCloseable, OutputCloseable { }
