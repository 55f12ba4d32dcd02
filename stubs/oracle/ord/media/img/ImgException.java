/*
 * Stand-in for the imaging library's checked exception (outside code, not available here):
 * an Exception with a numeric error code.
 */
package oracle.ord.media.img;

import java.util.HashMap;
import java.util.Map;

public class ImgException extends Exception {

  /** Error code of a DICOM output whose bits allocated, bits stored or high bit do not fit. */
  public static final int DICOM_OUTPUT_BITS_ERROR = 721;

  private static final Map<Integer, String> messages = new HashMap<Integer, String>();

  static {
    messages.put(2, "internal error in image processing");
    messages.put(3, "out of memory in image processing");
    messages.put(502, "invalid scale value");
    messages.put(505, "invalid cut: four integers are needed");
    messages.put(512, "conflicting scale options");
    messages.put(513, "invalid scale size");
    messages.put(523, "unknown command keyword");
    messages.put(524, "unterminated quoted number in command");
    messages.put(525, "cannot parse a quoted number in the session's locale");
    messages.put(530, "parse failure: no next value");
    messages.put(531, "empty command");
    messages.put(540, "content layout conflicts with interleave");
    messages.put(541, "invalid content format");
    messages.put(542, "unexpected characters after content format");
    messages.put(543, "invalid compression format");
    messages.put(544, "invalid compression quality");
    messages.put(545, "invalid cut region");
    messages.put(547, "invalid channel order");
    messages.put(548, "invalid interleave");
    messages.put(549, "invalid pixel order");
    messages.put(550, "invalid scanline order");
    messages.put(551, "invalid quantize method");
    messages.put(553, "invalid rotation angle");
    messages.put(555, "gamma values must be positive");
    messages.put(557, "invalid contrast value");
    messages.put(558, "wrong number of contrast values");
    messages.put(559, "invalid frame number");
    messages.put(560, "invalid page number");
    messages.put(577, "invalid quantize argument");
    messages.put(578, "missing quantize argument");
    messages.put(579, "too many quantize arguments");
    messages.put(580, "output format not writable");
    messages.put(581, "bit depth not supported by the output format");
    messages.put(582, "layout not supported by the output format");
    messages.put(583, "compression not supported by the output format");
    messages.put(584, "compression quality not supported");
    messages.put(585, "channel order not supported by the output format");
    messages.put(586, "pixel order not supported by the output format");
    messages.put(587, "scanline order not supported by the output format");
    messages.put(599, "internal error");
    messages.put(702, "invalid input stream");
    messages.put(703, "error reading or decoding the image");
    messages.put(705, "unsupported or unrecognized image format");
    messages.put(710, "error encoding the image");
    messages.put(713, "unsupported output format");
    messages.put(716, "invalid conversion");
    messages.put(717, "MPEG content cannot be processed");
    messages.put(719, "output stream is not seekable");
    messages.put(720, "error in encoded data");
    messages.put(721, "bits allocated, bits stored or high bit not supported for DICOM output");
    messages.put(726, "invalid frame rate");
    messages.put(727, "invalid frame time");
    messages.put(728, "frame rate and frame time both given");
    messages.put(729, "frame rate or frame time given for a non-AVI output");
    messages.put(734, "invalid deflate level");
  }

  private final int errorCode;

  public ImgException(int errorCode) {
    super(messageFor(errorCode));
    this.errorCode = errorCode;
  }

  public ImgException(int errorCode, Throwable cause) {
    super(messageFor(errorCode), cause);
    this.errorCode = errorCode;
  }

  public ImgException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  ImgException(String message, int errorCode, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  static String messageFor(int code) {
    String text = messages.get(code);
    return "IMG-" + code + ": " + (text != null ? text : "image processing error");
  }
}
